/*
 * Declares the storage operations for subjects: whole-subject deletion, saving and loading a
 * subject's Box model, per-user recent-used-source lists, data records with their file paths and
 * schedule box files, and raw stream lookups. Every method may throw AbstractIntegratedException
 * and SQLException. The model methods also declare ModelParseException, ModelPersistenceException
 * or EncryptedLicenseCheckException, the same exceptions BoxSerializationUtil.toModel and toBytes
 * throw, so callers of those methods must also handle parse, persistence and license failures.
 */
package com.dornemex.abi.subject.dao;

import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.exception.ModelPersistenceException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.data.model.vo.RecentUsedSources;
import com.dornemex.abi.data.model.vo.Sources;
import com.dornemex.abi.manage.exception.EncryptedLicenseCheckException;
import com.dornemex.abi.subject.model.SubjectBO;
import com.dornemex.abi.subject.model.SubjectDataBO;
import com.dornemex.abi.subject.model.SubjectDetailVO;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ISubjectDao {
	
	public void deleteSubject(String subjectId) throws AbstractIntegratedException, SQLException;
	////////////////////////////////////////////////////////////////////////////////////////////////////
	//  主题模型操作相关方法
	////////////////////////////////////////////////////////////////////////////////////////////////////
	public void saveSubjectModel(String subjectId, Box model, InputStream table2DataSourceMapStream) throws AbstractIntegratedException, SQLException, EncryptedLicenseCheckException, ModelPersistenceException;
	
	/**
	 * Finds the subject by space name and subject group name, where loadSubjectModel takes a
	 * subject ID instead.
	 */
	public Box loadSubjectModelIncludePreset(String spaceName, String subjectGroupName) throws ModelParseException, AbstractIntegratedException, SQLException, EncryptedLicenseCheckException;

	/**
	 * Unlike loadSubjectModelStreamByThemeID, this returns a parsed Box, so it can fail with
	 * ModelParseException or EncryptedLicenseCheckException.
	 */
	public Box loadSubjectModel(String subjectId) throws ModelParseException, AbstractIntegratedException, SQLException, EncryptedLicenseCheckException;
	////////////////////////////////////////////////////////////////////////////////////////////////////
	//  主题最近使用过的数据源资源操作相关方法
	////////////////////////////////////////////////////////////////////////////////////////////////////
	public RecentUsedSources loadUserRecentUsedSourceList(String spaceName, String userName, Sources sources, boolean isRemoveUnknownSourceNames) throws AbstractIntegratedException, SQLException, ModelParseException;
	
	/**
	 * The CRC32 value is passed as a String. Only AbstractIntegratedException and SQLException are
	 * declared, so no model parsing is part of this call's contract.
	 */
	public boolean getFromToUserRecentUsedSourceFlag(String spaceName, String userId, String subjectId, String subjectGroupId, String CRC32Value) throws AbstractIntegratedException, SQLException;

	/**
	 * Takes the whole list of sources for one user and one subject in a single call.
	 */
	public void saveUserRecentUsedSource(String spaceName, String userName, List<AbstractSource> recentUsedSources, String subjectId) throws AbstractIntegratedException, SQLException;

	/**
	 * Unlike deleteUserRecentUsedSources, this takes no user name, so it filters only by hash
	 * codes, subject and space.
	 */
	public void deleteSpaceRecentUsedSources(Set<String> hashCodes, String subjectId, String spaceName) throws AbstractIntegratedException, SQLException;

	/**
	 * An empty hashCodes set gives no hash codes to match on.
	 */
	public void deleteUserRecentUsedSources(Set<String> hashCodes, String userName, String subjectId, String spaceName) throws AbstractIntegratedException, SQLException;
	
	////////////////////////////////////////////////////////////////////////////////////////////////////
	//  主题调度表、主题数据相关方法
	////////////////////////////////////////////////////////////////////////////////////////////////////
	public String saveSubjectDataBO(String subjectId, SubjectDataBO subjectDataBO) throws AbstractIntegratedException, SQLException;

	/**
	 * Returns data IDs as Strings for one subject and one user.
	 */
	public List<String> findAllSubjectDataIds(String subjectId, String user) throws AbstractIntegratedException, SQLException;

	public Map<String, String> findDataPathMap(String subjectId) throws AbstractIntegratedException, SQLException;

	/**
	 * Returns a single SubjectDataBO for the subject and user, not a list.
	 */
	public SubjectDataBO findNewData(String subjectId, String user) throws AbstractIntegratedException, SQLException;

	/**
	 * Removes one data record by its own ID. deleteSubjectDataByThemeId below removes every record
	 * under a subject.
	 */
	public void deleteSubjectData(String subjectDataId) throws AbstractIntegratedException, SQLException;

	public void deleteSubjectDataByThemeId(String subjectId) throws AbstractIntegratedException, SQLException;

	/**
	 * This overload and the next both take one reference-type argument, so findAllDataPath(null)
	 * is ambiguous and will not compile without a cast.
	 */
	public List<String> findAllDataPath(String subjectId) throws AbstractIntegratedException, SQLException;

	/**
	 * Looks up paths by a list of data IDs rather than by subject ID.
	 */
	public List<String> findAllDataPath(List<String> needDeleteSubjectDataIds) throws AbstractIntegratedException, SQLException;

	/**
	 * Returns one box file for a single data ID. findAllScheduleBoxFile returns a list for a
	 * subject and user.
	 */
	public String findScheduleBoxFile(String subjectDataId) throws AbstractIntegratedException, SQLException;
	
	public List<String> findAllScheduleBoxFile(String subjectId, String user) throws AbstractIntegratedException, SQLException;

	/**
	 * Returns the unparsed stream, so no ModelParseException is declared. This is the raw
	 * counterpart to the Box-returning loaders.
	 */
	public InputStream loadSubjectModelStream(String name, String subjectGroupName) throws AbstractIntegratedException, SQLException;

	/**
	 * 根据主题ID，查询主题的模型
	 * @param subjectId 主题ID
	 */
	public InputStream loadSubjectModelStreamByThemeID(String subjectId) throws AbstractIntegratedException, SQLException;

	/**
	 * 获取空间下所有主题
	 * @param spaceName : 空间名称
	 * @param type : 主题类型
	 */
	public List<SubjectDetailVO> listSubjectDetail(String spaceName, Integer type) throws AbstractIntegratedException, SQLException;

	/**
	 * Takes only a space name, with no user, subject or hash code parameter to narrow the
	 * deletion.
	 */
	public void deleteUserRecentUsedSourceBySpaceId(String spaceName) throws AbstractIntegratedException, SQLException;
	
	/**
	 * 根据工作空间获取空间下的所有主题
	 */
	public List<SubjectBO> getSubjectBySpaceId(String spaceName) throws AbstractIntegratedException, SQLException;

	/**
	 * Looks up by a single fid and returns a list of Strings.
	 */
	public List<String> getTableInfoByTableId(String fid) throws AbstractIntegratedException, SQLException;

	/**
	 * Takes the same fid key as getTableInfoByTableId but returns a raw stream.
	 */
	public InputStream loadDataTableStream(String fid) throws AbstractIntegratedException, SQLException;
}
