/*
 * Declares the persistence contract for subjects: one save-or-update entry that returns the
 * subject's id, lookups by id, id list, name and directory, single and batch deletes scoped to a
 * space, a name-uniqueness check, a modified-time touch, and moves that change both space and
 * directory. Every method can raise SQLException alongside the project's integrated exception.
 */
package com.dornemex.abi.subject.dao.newabi;

import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.subject.model.SubjectPO;
import com.dornemex.abi.subject.model.SubjectVO;

import java.sql.SQLException;
import java.util.List;

public interface ISubjectDao {

    String saveOrUpdateSubject(SubjectPO subjectPO) throws AbstractIntegratedException, SQLException;

    SubjectPO getById(String subjectId) throws AbstractIntegratedException, SQLException;

    List<SubjectPO> listByIds(List<String> subjectIds) throws AbstractIntegratedException, SQLException;

    List<SubjectVO> listSubjects(String spaceId, String subjectDirectoryId) throws AbstractIntegratedException, SQLException;

    SubjectPO getByName(String spaceId, String name) throws AbstractIntegratedException, SQLException;

    void deleteSubject(String spaceId, String id) throws AbstractIntegratedException, SQLException;

    void deleteSubjects(String spaceId, List<String> ids) throws AbstractIntegratedException, SQLException;

    /**
     * In SubjectDaoImpl an empty excludeId counts every same-named subject in the directory, while
     * a set one leaves that subject out so an update can keep its own name.
     */
    boolean checkNameExist(String spaceId, String subjectDirectoryId, String name, String excludeId)
            throws AbstractIntegratedException, SQLException;

    void updateModifyDate(String subjectId) throws AbstractIntegratedException, SQLException;

    void moveSubject(String targetSpaceId, String id, String targetDirectoryId) throws AbstractIntegratedException, SQLException;

    void batchMoveSubjects(String targetSpaceId, List<String> ids, String targetDirectoryId) throws AbstractIntegratedException, SQLException;

    boolean existById(String id) throws AbstractIntegratedException, SQLException;
}
