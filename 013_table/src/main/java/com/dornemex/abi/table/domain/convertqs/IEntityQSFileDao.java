package com.dornemex.abi.table.domain.convertqs;

import com.dornemex.abi.common.exception.AbstractIntegratedException;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

/**
 * Access to rows that link an original file and entity name to a converted QS file. The
 * implementation returns null, not an empty result, for blank keys or an empty name set.
 */
public interface IEntityQSFileDao {

	/**
	 * 插入元数据和实体关联关系
	 * @param entityQSFilePO
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	void insert(EntityQSFilePO entityQSFilePO) throws AbstractIntegratedException, SQLException;

	/**
	 * 根据原始文件名和实体名称查询
	 * 
	 * @param resourceFileName
	 * @param entityName
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	EntityQSFilePO getEntityFile(String resourceFileName, String entityName)
			throws AbstractIntegratedException, SQLException;	
	
	/**
	 * 根据id删除记录
	 * 
	 * @param fid
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	void deleteById(String fid) throws AbstractIntegratedException, SQLException;
	
	/**
	 * 根据resourceFileNameSet查询记录集合
	 * 
	 * @param resourceFileNameSet
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	List<EntityQSFilePO> queryByResourceFileNameSet(Set<String> resourceFileNameSet)
			throws AbstractIntegratedException, SQLException;
	
}
