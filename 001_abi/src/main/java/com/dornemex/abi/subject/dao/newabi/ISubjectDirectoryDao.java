/*
 * Declares the persistence contract for subject directories, which form a tree through a parent id
 * inside a space. Callers save and update directories, where a name clash can surface as
 * SubjectDirectoryDuplicateNameException. They also fetch one directory by space and id, list the
 * children of a parent or every directory in a space, and delete one or many. The remaining
 * methods test a name under a parent while excluding one id, and count the subjects filed in a
 * directory.
 */
package com.dornemex.abi.subject.dao.newabi;

import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.subject.exception.SubjectDirectoryDuplicateNameException;
import com.dornemex.abi.subject.model.SubjectDirectoryPO;
import com.dornemex.abi.subject.model.SubjectDirectoryVO;

import java.sql.SQLException;
import java.util.List;

public interface ISubjectDirectoryDao {

    String saveDirectory(SubjectDirectoryPO directory)
            throws SubjectDirectoryDuplicateNameException, AbstractIntegratedException, SQLException;

    void updateDirectory(SubjectDirectoryPO directory)
            throws SubjectDirectoryDuplicateNameException, AbstractIntegratedException, SQLException;

    SubjectDirectoryPO getById(String spaceId, String id) throws AbstractIntegratedException, SQLException;

    List<SubjectDirectoryVO> listByParent(String spaceId, String parentId)
            throws AbstractIntegratedException, SQLException;

    void deleteDirectory(String spaceId, String id) throws AbstractIntegratedException, SQLException;

    void deleteDirectories(String spaceId, List<String> ids) throws AbstractIntegratedException, SQLException;

    boolean checkNameExist(String spaceId, String parentDirectoryId, String name, String excludeId)
            throws AbstractIntegratedException, SQLException;

    int countSubjectsByDirectory(String spaceId, String directoryId) throws AbstractIntegratedException, SQLException;

    List<SubjectDirectoryVO> listBySpaceId(String spaceId) throws AbstractIntegratedException, SQLException;
}
