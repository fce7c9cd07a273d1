package com.dornemex.abi.manage.dao;

import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.table.domain.convertqs.EntityQSFilePO;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

/**
 * 逻辑实体问号文件服务接口
 */
public interface IEntityQSFileDao {
	/**
	 * 保存逻辑实体问号文件信息
	 * @param entityQSFilePO
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	void insert(EntityQSFilePO entityQSFilePO) throws AbstractIntegratedException,SQLException;
	/**
	 * 根据原始文件名和被映射的实体名查询信息
	 * @param filename
	 * @param entityname
	 * @return PO或null
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	EntityQSFilePO getEntityFile(String filename,String entityname)throws AbstractIntegratedException,SQLException;
	/**
	 * 根据ID删除问号文件信息
	 * @param fid
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	void deleteById(String fid)throws AbstractIntegratedException,SQLException;

	/**
	 * 批量查询出与文件名集合相匹配的数据
	 * @param resourceFileNameSet
	 * @return
	 */
	List<EntityQSFilePO> queryByResourceFileNameSet(Set<String> resourceFileNameSet) throws AbstractIntegratedException, SQLException;

}
