/*
 * Reads and writes a user's per-type ordering and hidden flags for workbench paths in
 * T_ABI_WB_PUBLISH_ORDER, all through the injected IDBExecutor. Rows are keyed by creator, type
 * and path. Save only inserts, with new UUIDs, so rows already stored for the same user and type
 * stay unless deleteWorkbenchPublishOrder removes them first. Load merges an ordered read with a
 * read of hidden rows, and update changes only the hidden flag by path.
 */
package com.dornemex.abi.workbench.dao;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.sqlcondition.InSqlConditionBuilder;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.workbench.model.WorkbenchPublishOrder.WorkbenchPublishOrderItem;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 工作台排序数据库交互
 *
 */
public class WorkbenchPublishOrderDao {

	private IDBExecutor dbExecutor;

	public WorkbenchPublishOrderDao(IDBExecutor dbExecutor) {
		this.dbExecutor = dbExecutor;
	}

	/**
	 * 删除排序数据
	 *
	 * @param currentUserId 当前登录用户
	 * @throws SQLException
	 */
	public void deleteWorkbenchPublishOrder(String currentUserId, String type) throws AbstractIntegratedException,
		SQLException {
		// Deletes all of this user's rows for one type; rows of other types are kept.
		String sql = "DELETE T_ABI_WB_PUBLISH_ORDER WHERE FCREATORID=? and FTYPE = ?";
		dbExecutor.execute(sql, new Object[]{currentUserId, type});
	}

	/**
	 * 保存排序数据
	 *
	 * @param currentUserId 当前登录用户
	 * @param arrGroup      排序数据
	 * @param orderReset    是否重置排序
	 * @throws SQLException
	 */
	public void saveWorkbenchPublishOrder(String currentUserId, String type,
										  List<WorkbenchPublishOrderItem> arrGroup,
										  boolean orderReset)
		throws AbstractIntegratedException, SQLException {
		// An empty list inserts nothing.
		if (CollectionUtils.isEmpty(arrGroup)) {
			return;
		}
		String sql = "INSERT INTO T_ABI_WB_PUBLISH_ORDER(FID,FCREATORID,FPATH,FPATHINDEX,FTYPE,FHIDDEN) VALUES(?,?,?,?,?,?)";
		List<Object[]> params = new ArrayList<>(arrGroup.size());
		Object[] param;
		// Indices count down from size+1, so the first item ranks highest: three items get 4, 3
		// and 2. With orderReset every index is 0 instead.
		int index = arrGroup.size() + 1;
		for (WorkbenchPublishOrderItem workbenchPublishOrderItem : arrGroup) {
			param = new Object[6];
			param[0] = UUID.randomUUID().toString();
			param[1] = currentUserId;
			param[2] = workbenchPublishOrderItem.getFullPath();
			if (!orderReset) {
				param[3] = index;
			} else {
				param[3] = 0;
			}
			param[4] = type;
			// Hidden is stored as the character '1' or '0', matching the '1' that load and update
			// compare against.
			param[5] = workbenchPublishOrderItem.isHidden() ? '1' : '0';
			index--;
			params.add(param);
		}
		dbExecutor.executeBatch(sql, params);
	}

	/**
	 * 根据用户读取排序数据;
	 */
	public Map<String, WorkbenchPublishOrderItem> loadWorkbenchPublishOrder(String currentUserId,
			List<String> typeList) throws AbstractIntegratedException, SQLException {

		// Parameters follow placeholder order: the creator id first, then each type for the FTYPE
		// IN condition.
		List<String> paramList = new ArrayList<>(typeList.size()+1);
		paramList.add(currentUserId);
		paramList.addAll(typeList);

		//根据用户Id获取排序信息
		String sql = "SELECT FPATH, FPATHINDEX, FHIDDEN, FTYPE FROM T_ABI_WB_PUBLISH_ORDER WHERE FCREATORID = ? AND "
				+ new InSqlConditionBuilder(typeList.size()).build("FTYPE") + "ORDER BY FTYPE ASC";
		// First read covers rows of the requested types, with path indices. A path present under
		// several types keeps the row that sorts first by FTYPE, because the helper keeps only the
		// first row per path.
		Map<String, WorkbenchPublishOrderItem> workbenchGroupItemMap = dbExecutor.query(sql,
				paramList.toArray(), new ResultHandler<Map<String, WorkbenchPublishOrderItem>>() {
			@Override
			public Map<String, WorkbenchPublishOrderItem> handle(ResultSet rs) throws SQLException {
				return getStringWorkbenchPublishOrderItemMap(rs, true);
			}
		});

		//获取隐藏菜单
		String queryHideItmSql = "SELECT FPATH, FPATHINDEX, FHIDDEN, FTYPE FROM T_ABI_WB_PUBLISH_ORDER WHERE FCREATORID = ? AND FHIDDEN = '1'";
		// Second read covers this user's hidden rows across all types, without path indices, so a
		// path hidden under any type is found.
		Map<String, WorkbenchPublishOrderItem> workbenchGroupHiddenItemMap = dbExecutor.query(queryHideItmSql,
				Collections.singletonList(currentUserId).toArray(), new ResultHandler<Map<String, WorkbenchPublishOrderItem>>() {
					@Override
					public Map<String, WorkbenchPublishOrderItem> handle(ResultSet rs) throws SQLException {
						return getStringWorkbenchPublishOrderItemMap(rs, false);
					}
				});

		//比较
		if (workbenchGroupItemMap.isEmpty()) {
			return workbenchGroupHiddenItemMap;
		}
		for (Map.Entry<String, WorkbenchPublishOrderItem> stringWorkbenchPublishOrderItemEntry : workbenchGroupItemMap.entrySet()) {
			// A path hidden under any type is marked hidden in the result, even if its row for the
			// requested type says shown.
			if (workbenchGroupHiddenItemMap.containsKey(stringWorkbenchPublishOrderItemEntry.getKey())) {
				workbenchGroupItemMap.get(stringWorkbenchPublishOrderItemEntry.getKey()).setHidden(true);
			}
		}

		return workbenchGroupItemMap;
	}

	/**
	 * Maps rows by FPATH and keeps only the first row seen for each path; when needSetPathIndex is
	 * false the index is left unset.
	 */
	private static Map<String, WorkbenchPublishOrderItem> getStringWorkbenchPublishOrderItemMap(ResultSet rs,
																							   boolean needSetPathIndex) throws SQLException {
		Map<String, WorkbenchPublishOrderItem> workbenchGroupItemMap = new HashMap<>();
		while (rs.next()) {
			WorkbenchPublishOrderItem workbenchPublishOrderItem = new WorkbenchPublishOrderItem();
			final String fullPath = rs.getString("FPATH");
			workbenchPublishOrderItem.setFullPath(fullPath);
			if (needSetPathIndex) {
				workbenchPublishOrderItem.setPathIndex(rs.getInt("FPATHINDEX"));
			}
			workbenchPublishOrderItem.setHidden("1".equals(rs.getString("FHIDDEN")));
			workbenchPublishOrderItem.setMenuType(rs.getInt("FTYPE"));
			if (!workbenchGroupItemMap.containsKey(fullPath)) {
				workbenchGroupItemMap.put(fullPath, workbenchPublishOrderItem);
			}
		}
		return workbenchGroupItemMap;
	}

	/**
	 * 更新排序表
	 * @param currentUserId
	 * @param arrGroup
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public void updateWorkbenchPublishOrder(String currentUserId, List<WorkbenchPublishOrderItem> arrGroup)
			throws AbstractIntegratedException, SQLException {
		if (CollectionUtils.isEmpty(arrGroup)) {
			return;
		}
		// Both lists start with the user id so that each array matches its statement's
		// placeholders; a size above 1 means at least one path was added.
		List<String> hideList = new ArrayList<>(arrGroup.size());
		List<String> showList = new ArrayList<>(arrGroup.size());
		hideList.add(currentUserId);
		showList.add(currentUserId);
		for (WorkbenchPublishOrderItem workbenchPublishOrderItem : arrGroup) {
			if (workbenchPublishOrderItem.isHidden()) {
				hideList.add(workbenchPublishOrderItem.getFullPath());
			} else {
				showList.add(workbenchPublishOrderItem.getFullPath());
			}
		}

		if (hideList.size() > 1) {
			// The IN condition is sized to the paths only, hence the size minus the leading user
			// id.
			String hideSql = "UPDATE T_ABI_WB_PUBLISH_ORDER SET FHIDDEN = '1' WHERE FCREATORID = ? AND " + new InSqlConditionBuilder(hideList.size() - 1).build("FPATH");
			dbExecutor.execute(hideSql, hideList.toArray());
		}

		if (showList.size() > 1) {
			String showSql = "UPDATE T_ABI_WB_PUBLISH_ORDER SET FHIDDEN = '0' WHERE FCREATORID = ? AND " + new InSqlConditionBuilder(showList.size() - 1).build("FPATH");
			dbExecutor.execute(showSql, showList.toArray());
		}
	}

}
