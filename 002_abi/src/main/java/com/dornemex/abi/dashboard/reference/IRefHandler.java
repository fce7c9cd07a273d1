package com.dornemex.abi.dashboard.reference;

import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.ref.ISwitchPathAndIdHandler;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.dashboard.exception.DashboardException;
import com.dornemex.abi.dashboard.model.ReferenceMap;
import com.dornemex.abi.manage.domain.AbstractThemeManageDomain;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Lifecycle of a reference definition: create, save, copy, delete, the preset check, and the
 * design-time path lookup. In AbstractRefHandler, createReference always returns the map with
 * "ref" set. It adds widgetSourcePath and isPreset to that reference only when loadRefFullPath and
 * isRefPreset both succeed; a SQLException there is logged, not thrown. copyReference and
 * copyExecutionReference take a rollbacks list from the caller. getSwitchPathAndIdHandler supplies
 * the handler that switches ids and paths to the runtime ones.
 */
public interface IRefHandler {
	
	/**
	 * Create a Ref definition
	 * 
	 * @param elements, refId, refToId, refType, parentId, sort, dashboardId
	 * @return Dashboard widget definition Ref, widget definition ModelBook; widget instance definition ModelBook; widget runtime data
	 * @throws AbstractException
	 */
	public Map<String, Object> createReference(Map<String, String> elements) throws AbstractException;
	
	/**
	 * Save a Ref definition, new or update
	 * 
	 * @param fullPath
	 * @param refMap
	 * @throws AbstractIntegratedException 
	 * @throws DashboardException 
	 */
	public void saveOrUpdateReference(String fullPath, ReferenceMap refMap) throws  DashboardException, AbstractIntegratedException, SQLException;
	
	/**
	 * 复制ref定义
	 * 
	 * @param fullPath
	 * @param newId
	 * @param refMap
	 * @param rollbacks
	 * @throws AbstractIntegratedException 
	 */
	public void copyReference(String fullPath, String newId, ReferenceMap refMap, List<AbstractThemeManageDomain.IFileRollback> rollbacks) throws AbstractIntegratedException, SQLException;
	
	/**
	 * Copy the control's content to a runtime model (modelBook)
	 * 复制控件的内容到一个runtime模型中 (modelBook)
	 * 
	 * @param fullPath
	 * @param newId
	 * @param refMap
	 * @param rollbacks
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public void copyExecutionReference(String fullPath, String newId,
			ReferenceMap refMap, List<AbstractThemeManageDomain.IFileRollback> rollbacks, int executionType)
			throws AbstractIntegratedException, SQLException, PersistentModelParseException, PersistentModelTooModernException;
	
	/**
	 * Delete a Ref definition; if it is a dashboard, recursively delete the group and widget definitions within this dashboard
	 * 删除ref定义；如果为dsb，递归删除该DSB内部group和widget定义
	 * 
	 * @param fullPath
	 * @param refMap
	 * @throws AbstractIntegratedException 
	 */
	public void deleteReference(String fullPath, ReferenceMap refMap) throws AbstractIntegratedException, SQLException;
	
	
	/**
	 * Security check to determine whether the widget is preset
	 * 安全校验，判断控件是否为预制
	 * @param refId
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public boolean isRefPreset(String refId) throws AbstractIntegratedException, SQLException;
		
	/**
	 * Get the path for the widget during design time
	 * 获取widget的设计时对应的路径
	 * @param ref
	 * @param currentUserId
	 * @return
	 */
	public String loadRefFullPath(ReferenceMap ref,String currentUserId) throws AbstractIntegratedException, SQLException;
	
	/**Obtained in the handler to switch Id and path to runtime Id and Path of corresponding widget**/
	public ISwitchPathAndIdHandler getSwitchPathAndIdHandler();

}
