/*
 * Coordinates map groups and maps for the current user: creating, renaming, deleting, moving and
 * copying them, listing groups, and exporting a map with its stored content into a zip stream.
 * Most write methods follow one pattern. They open a transaction through tx and run the DAO call.
 * On failure they mark rollback and rethrow, with SQL errors wrapped in MapException. They end the
 * transaction in finally. After a map's path changes, outside references of type "Map" are rebound
 * through OutsideRefUpdater instances in a separate transaction whose errors are only logged.
 * Operation log entries are written after the write's transaction has ended, so a write that
 * rethrows records none. The namespace stored on groups and maps is system when the current user
 * is the preset user, otherwise user.
 */
package com.dornemex.abi.map.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.i18n.model.MultiLangEnumBridge;
import com.dornemex.abi.common.namespace.NameSpace;
import com.dornemex.abi.common.ref.OutsideRefUpdater;
import com.dornemex.abi.common.ref.OutsideRefUpdaterFactory;
import com.dornemex.abi.common.ref.model.PathModel;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.stream.ABIInputStream;
import com.dornemex.abi.map.dao.MapManageDao;
import com.dornemex.abi.map.exception.MapDuplicateNameException;
import com.dornemex.abi.map.exception.MapEmptyException;
import com.dornemex.abi.map.exception.MapException;
import com.dornemex.abi.map.exception.MapGroupCanNotNo;
import com.dornemex.abi.map.exception.MapGroupDuplicateNameException;
import com.dornemex.abi.map.exception.MapGroupNotEmptyException;
import com.dornemex.abi.map.exception.MapNotFoundException;
import com.dornemex.abi.map.imexport.model.ExportMapModel;
import com.dornemex.abi.map.model.MapGroupPO;
import com.dornemex.abi.map.model.MapGroupVO;
import com.dornemex.abi.map.model.MapModelContent;
import com.dornemex.abi.map.model.MapPO;
import com.dornemex.abi.map.model.MapVO;
import com.dornemex.abi.map.oplog.MapOpLogEnum;
import com.dornemex.abi.oplog.model.OpLogActionType;
import com.dornemex.abi.oplog.model.OpLogBO;
import com.dornemex.abi.preset.domain.PresetManageDomain;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.util.IOUtil;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.NameUtil;
import com.dornemex.abi.util.OpLogUtil;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MapManageDomain {

	private UserContext userContext;

	/**
	 * Transaction handle shared with the designer and preset helpers built here; each
	 * transactional block brackets its work between beginRequired and end.
	 */
	private ITransactionManagement tx;

	private IDBExecutor dbExecutor;

	/**
	 * Cached DAO, built on first use by getMapManageDao from dbExecutor as it is at that moment.
	 */
	private MapManageDao mapManageDao;
	
	/**
	 * Cached designer helper, built on first use and given the same executor, transaction and user
	 * context.
	 */
	private MapDesignerDomain mapDesignerDomain;
	
	private IScheduleEngine scheduleEngine;
	
	
	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	public void setDBExecutor(IDBExecutor dbExecutor) {
		this.dbExecutor = dbExecutor;
	}

	public void setTx(ITransactionManagement tx) {
		this.tx = tx;
	}
	
	public void setScheduleEngine(IScheduleEngine scheduleEngine) {
		this.scheduleEngine = scheduleEngine;
	}
	
	/**
	 * Builds the DAO once, so setDBExecutor must have run before the first call; a later executor
	 * change does not reach the cached instance.
	 */
	private MapManageDao getMapManageDao() {
		
		if(mapManageDao == null){
			mapManageDao = new MapManageDao();
			mapManageDao.setDBExecutor(dbExecutor);
		}
		
		return mapManageDao;
	}
	
	/**
	 * Asks the factory on each call for the reference updaters of type "Map", the same type string
	 * getOutsideReference sets on new references.
	 */
	private List<OutsideRefUpdater> getAllMapRefUpdater() {
		return OutsideRefUpdaterFactory.getAllRefUpdater(dbExecutor, "Map");
	}
	
	private MapDesignerDomain getMapDesignerDomain() {
		
		if(mapDesignerDomain == null) {
			mapDesignerDomain = new MapDesignerDomain();
			mapDesignerDomain.setDBExecutor(dbExecutor);
			mapDesignerDomain.setTx(tx);
			mapDesignerDomain.setUserContext(userContext);
		}
		return mapDesignerDomain;
	}
	
	/**
	 * Runs inside the caller's transaction: stamps the current user as creator and updater, picks
	 * the namespace, and returns the id the DAO insert gives back.
	 */
	public String saveMapGroupWithoutTx(MapGroupVO mapGroupVO)				
	throws AbstractIntegratedException, SQLException, MapGroupDuplicateNameException {
		MapGroupPO mapGroupPO = mapGroupVO.toMapGroupPO();
		
		//设置创建人
		mapGroupPO.setCreatorId(userContext.getUserId());
		//设置更新人
		mapGroupPO.setUpdaterId(userContext.getUserId());
		//检测命名空间
		NameSpace nameSpace = (userContext.getUserId().equals(IntegratedHelper.getPresetUserId())) ? 
						NameSpace.system : 
						NameSpace.user;
		
		mapGroupPO.setNameSpace(nameSpace);
		return getMapManageDao().saveMapGroup(mapGroupPO);
	}
	
	/**
	 * Transactional wrapper around saveMapGroupWithoutTx; the group name in the log comes from the
	 * VO passed in, not from the stored row.
	 */
	public String saveMapGroup(MapGroupVO mapGroupVO) throws AbstractIntegratedException,
			MapException {

		String id;
		try {
			tx.beginRequired();
			id = saveMapGroupWithoutTx(mapGroupVO);	
		} catch (AbstractIntegratedException e) {
			tx.markRollback();
			throw e;
		} catch (MapGroupDuplicateNameException e) {
			tx.markRollback();
			throw e;
		} catch (SQLException e) {
			tx.markRollback();
			throw new MapException(e);
		} finally {
			tx.end();
		}
		
		List<String> params = new ArrayList<String>(1);
		params.add(mapGroupVO.getMapGroupName());
		OpLogUtil.addLog(new OpLogBO(OpLogActionType.NEW, 
				MapOpLogEnum.NEW_MAP_DIRECTORY.getOpDesc(), 
				params));
		
		return id;
	}

	/**
	 * Looks up a group by name only within the caller's own namespace, so the preset user searches
	 * system groups and any other user searches user groups; runs without a transaction.
	 */
	public MapGroupVO loadMapGroupByName(String mapGroupName)
			throws AbstractIntegratedException, MapException {
		try {
			//检测命名空间
			NameSpace nameSpace = (userContext.getUserId().equals(IntegratedHelper.getPresetUserId())) ? 
					NameSpace.system : 
					NameSpace.user;
			return getMapManageDao().loadMapGroupByName(mapGroupName, nameSpace.getCode());
		} catch (AbstractIntegratedException e) {
			throw e;
		} catch (SQLException e) {
			throw new MapException(e);
		}
	}

	/**
	 * Lists system groups followed by the user's groups, after first running the preset file
	 * import.
	 */
	public List<MapGroupVO> loadAllMapGroupList()
			throws AbstractIntegratedException, MapException {
		//预置
		try {
			PresetManageDomain presetManageDomain = new PresetManageDomain();
			presetManageDomain.setTx(tx);
			presetManageDomain.setDBExecutor(dbExecutor);
			presetManageDomain.setUserContext(userContext);
			presetManageDomain.setScheduleEngine(scheduleEngine);
			// Any exception from the preset import is logged and swallowed, so listing still
			// proceeds.
			presetManageDomain.importFiles();
		} catch (Exception e) {
			LogUtil.error("listMapGroup presetImportFiles error", e);
		}
		
		try {
			//查找系统分类和个人的分类
			List<MapGroupVO> systemMapGroups = getMapManageDao().loadMapGroupList(NameSpace.system.getCode());
			List<MapGroupVO> userOwnMapGroups = getMapManageDao().loadMapGroupList(NameSpace.user.getCode());
			// When the user has no group yet, a default group is created and persisted here, so
			// this read can write.
			if(userOwnMapGroups != null && userOwnMapGroups.isEmpty()) {//没有创建该模块的分类只针对个人用户
				MapGroupVO mapGroupVO = notGroupAddDefaultGroup();
				userOwnMapGroups.add(mapGroupVO);
			}
			//合并分类
			systemMapGroups.addAll(userOwnMapGroups);
			// The system list was extended in place by addAll, so system groups precede the user's
			// groups in the result.
			return systemMapGroups;
		} catch (AbstractIntegratedException e) {
			throw e;
		} catch (SQLException e) {
			throw new MapException(e);
		}
	}
	
	/**
	 * Like loadAllMapGroupList but returns only user-namespace groups and skips the preset import;
	 * it can still create the default group.
	 */
	public List<MapGroupVO> loadMapGroupList()
			throws AbstractIntegratedException, MapException {
		try {
			List<MapGroupVO> userOwnMapGroups = getMapManageDao().loadMapGroupList(NameSpace.user.getCode());
			if(userOwnMapGroups != null && userOwnMapGroups.isEmpty()) {//没有创建该模块的分类只针对个人用户
				MapGroupVO mapGroupVO = notGroupAddDefaultGroup();
				userOwnMapGroups.add(mapGroupVO);
			}
			return userOwnMapGroups;
		} catch (AbstractIntegratedException e) {
			throw e;
		} catch (SQLException e) {
			throw new MapException(e);
		}
	}
	
	//已经登陆没有分类， 添加一个默认分类
	private MapGroupVO notGroupAddDefaultGroup() throws AbstractIntegratedException,
	MapException {
		// The group name comes from the message key defaultGroupName resolved for this user's
		// context.
		String groupName = Messages.getMLS(userContext, "defaultGroupName", "默认分类", Messages.ProjectName.ABI_THEME);
		MapGroupPO newMapGroup = new MapGroupPO();
		newMapGroup.setMapGroupName(groupName);
		newMapGroup.setCreatorId(userContext.getUserId());
		newMapGroup.setUpdaterId(userContext.getUserId());
		try {
			// Runs in its own transaction; the DAO's id is set on the PO before conversion, so the
			// returned VO carries it and can be added straight to a list.
			tx.beginRequired();
			//检测命名空间
			NameSpace nameSpace = (userContext.getUserId().equals(IntegratedHelper.getPresetUserId())) ? 
					NameSpace.system : 
					NameSpace.user;
			
			newMapGroup.setNameSpace(nameSpace);
			String id = getMapManageDao().saveMapGroup(newMapGroup);
			newMapGroup.setMapGroupId(id);
			return newMapGroup.toMapGroupVO();
		} catch (AbstractIntegratedException e) {
			tx.markRollback();
			throw e;
		} catch (MapGroupDuplicateNameException e) {
			tx.markRollback();
			throw e;
		} catch (SQLException e) {
			tx.markRollback();
			throw new MapException(e);
		} finally {
			tx.end();
		}
	}

	/**
	 * Read wrapped in a transaction, so any failure marks rollback; the current group id and the
	 * user namespace code go to the DAO.
	 */
	public List<MapGroupVO> loadMapGroupListForMoveMap(String mapGroupId)
			throws AbstractIntegratedException, MapException {
		try {
			tx.beginRequired();
			return getMapManageDao().loadMapGroupListForMoveMap(mapGroupId, NameSpace.user.getCode());
		}  catch (AbstractIntegratedException e) {
			tx.markRollback();
			throw e;
		} catch (SQLException e) {
			tx.markRollback();
			throw new MapException(e);
		} finally {
			tx.end();
		}
	}

	/**
	 * Renames a group in one transaction, then in a second rebinds outside references of each map
	 * in that group to paths under the new name.
	 */
	public void updateMapGroup(String mapGroupId, String mapGroupName)
			throws AbstractIntegratedException, MapException {

		String oldName = null;
		try {
			tx.beginRequired();
			
			MapGroupVO mapGroupVO = null;
			// The old name is read before the update for the log; if no group matches, oldName
			// stays null and is logged as null.
			if((mapGroupVO = getMapManageDao().loadMapGroupById(mapGroupId)) != null) {
				oldName = mapGroupVO.getMapGroupName();
			}
			
		
			String userId = userContext.getUserId();

			//检测命名空间
			NameSpace nameSpace = (userContext.getUserId().equals(IntegratedHelper.getPresetUserId())) ? 
					NameSpace.system : 
					NameSpace.user;
			
			// The DAO receives the updater id and namespace code along with the new name.
			getMapManageDao().updateMapGroup(mapGroupId, mapGroupName, userId, nameSpace.getCode());
			
		} catch (AbstractIntegratedException e) {
			tx.markRollback();
			throw e;
		} catch (MapGroupDuplicateNameException e) {
			tx.markRollback();
			throw e;
		} catch (SQLException e) {
			tx.markRollback();
			throw new MapException(e);
		} finally {
			tx.end();
		}
		
		try {
			tx.beginRequired();
			 
			// Maps are loaded inside the second transaction; each keeps its own name but is
			// rebound under the new group name.
			List<MapVO> mapList = loadMapList(mapGroupId);
			for(int i = 0; i < mapList.size(); i++) {
				MapVO mapVO = mapList.get(i);
				// A VO holding only the new name is enough, since updateRefToIdWithoutTx reads
				// just the group name.
				MapGroupVO mapGroupVO = new MapGroupVO();
				mapGroupVO.setMapGroupName(mapGroupName);
				updateRefToIdWithoutTx(mapGroupVO, mapVO.toMapPO());
			}
		} finally {
			tx.end();
		}
		
		//写日志
		List<String> params = new ArrayList<String>(2);
		params.add(oldName);
		params.add(mapGroupName);
		OpLogUtil.addLog(new OpLogBO(OpLogActionType.EDIT, 
				MapOpLogEnum.EDIT_MAP_DIRECTORY.getOpDesc(), 
				params));
	}

	/**
	 * Checks run before any transaction: a group that still holds maps cannot be deleted, and
	 * neither can the user's only group.
	 */
	public void deleteMapGroup(String mapGroupId)
			throws AbstractIntegratedException, MapException {

		List<MapVO> mapList = loadMapList(mapGroupId);
		// This call can itself persist a default group when the user has none.
		List<MapGroupVO> mapGroupList = loadMapGroupList();
		
		//分类下有图的时候不能删除的判断
		if(mapList.size() > 0) {
			throw new MapGroupNotEmptyException();
		}
		//处理只有唯一分类的时候不能提出分类为空的判断
		if(mapGroupList.size() == 1) {
			throw new MapGroupCanNotNo();
		}
		
		// The name for the log is taken from the user's group list; an id not found there is still
		// deleted, but no log entry is written.
		MapGroupVO mapGroup = null;
		for(MapGroupVO mapGroupVO : mapGroupList) {
			if(mapGroupId.equals(mapGroupVO.getMapGroupId())) {
				mapGroup = mapGroupVO;
				break;
			}
		}
		
		try {
			tx.beginRequired();
			getMapManageDao().deleteMapGroup(mapGroupId);
		} catch (AbstractIntegratedException e) {
			tx.markRollback();
			throw e;
		} catch (SQLException e) {
			tx.markRollback();
			throw new MapException(e);
		} finally {
			tx.end();
		}
		
		if (mapGroup != null) {
			List<String> params = new ArrayList<String>(2);
			params.add(mapGroup.getMapGroupName());
			OpLogUtil.addLog(new OpLogBO(OpLogActionType.DELETE, MapOpLogEnum.DELETE_MAP_DIRECTORY.getOpDesc(), params));
		}
	}

	/**
	 * A null map id means a new map; any other id updates the existing one.
	 */
	public void saveOrUpdateMap(MapVO mapVO)
			throws AbstractIntegratedException, MapException {

		if(mapVO.getMapId() == null) {//新建Map
			saveMap(mapVO);
		} else {//修改Map
			updateMap(mapVO);
		}
	}
	
	/**
	 * Inserts a map, copies the returned id and create date back onto both VO and PO, then rebinds
	 * references and logs.
	 */
	private void saveMap(MapVO mapVO) throws AbstractIntegratedException, MapException {

		MapPO mapPO = mapVO.toMapPO();
		MapGroupVO mapGroupVO; 
		try {
			tx.beginRequired();
			// The target group is read inside the transaction before the insert, for the reference
			// path and the log.
			mapGroupVO = getMapManageDao().loadMapGroupById(mapPO.getMapGroupId());
			
			String userId = userContext.getUserId();
			Date createDate = new Date();
			mapPO.setMapCreateDate(createDate);
			mapPO.setCreatorId(userId);
			mapPO.setUpdaterId(userId);
			//检测命名空间
			NameSpace nameSpace = (userContext.getUserId().equals(IntegratedHelper.getPresetUserId())) ? 
					NameSpace.system : 
					NameSpace.user;
			mapPO.setNameSpace(nameSpace);
			
			// Reference rebinding after this transaction runs in its own and only logs errors, so
			// it cannot undo the insert.
			String mapId = getMapManageDao().saveMap(mapPO);
			mapVO.setMapId(mapId);
			// The VO gets the create date as its modify date too, while the PO only has the create
			// date set here.
			mapVO.setCreateDate(createDate);
			mapVO.setMapModifyDate(createDate);
			mapPO.setMapId(mapId);
			
		} catch (AbstractIntegratedException e) {
			tx.markRollback();
			throw e;
		} catch (MapDuplicateNameException e) {
			tx.markRollback();
			throw e;
		} catch (SQLException e) {
			tx.markRollback();
			throw new MapException(e);
		} finally {
			tx.end();
		}
		
		//更新引用的mapid
		updateRefWithMapId(mapPO, mapGroupVO);
		
		//写日志
		List<String> params = new ArrayList<String>(2);
		params.add(mapPO.getMapName());
		params.add(mapGroupVO.getMapGroupName());
		OpLogUtil.addLog(new OpLogBO(OpLogActionType.NEW, 
				MapOpLogEnum.NEW_MAP.getOpDesc(), 
				params));
	}

	/**
	 * Updates a map's row; the stored copy is loaded first so a rename can be told apart from
	 * other edits in the log.
	 */
	private void updateMap(MapVO mapVO) throws AbstractIntegratedException,
			MapException {
		MapPO mapPO = mapVO.toMapPO();
		MapGroupVO mapGroupVO; 
		MapVO oldMapVO;
		try {
			tx.beginRequired();
			mapGroupVO = getMapManageDao().loadMapGroupById(mapPO.getMapGroupId());
			oldMapVO = getMapManageDao().loadMap(mapPO.getMapId());
			
			String userId = userContext.getUserId();
			Date modifyDate = new Date();
			mapVO.setMapModifyDate(modifyDate);
			mapPO.setUpdaterId(userId);
			mapPO.setMapModifyDate(modifyDate);
		
			//检测命名空间
			NameSpace nameSpace = (userContext.getUserId().equals(IntegratedHelper.getPresetUserId())) ? 
					NameSpace.system : 
					NameSpace.user;
			
			mapPO.setNameSpace(nameSpace);
			// The name check and the update happen in the single DAO call
			// checkMapNameAndUpdateMap.
			getMapManageDao().checkMapNameAndUpdateMap(mapPO);
			
		} catch (AbstractIntegratedException e) {
			tx.markRollback();
			throw e;
		} catch (MapDuplicateNameException e) {
			tx.markRollback();
			throw e;
		} catch (SQLException e) {
			tx.markRollback();
			throw new MapException(e);
		} finally {
			tx.end();
		}
		
		//更新引用的mapid
		updateRefWithMapId(mapPO, mapGroupVO);

		//写日志
		List<String> params = new ArrayList<String>(3);
		MultiLangEnumBridge opDesc = MapOpLogEnum.EDIT_MAP.getOpDesc();
		// Example: old name "A", new "B" in group "G" logs RENAME_MAP with [A, B, G]; an unchanged
		// name logs EDIT_MAP with [B, G].
		if(!mapVO.getMapName().equals(oldMapVO.getMapName())) {//说明是重命名
			opDesc = MapOpLogEnum.RENAME_MAP.getOpDesc();
			params.add(oldMapVO.getMapName());
		}
		params.add(mapVO.getMapName());
		params.add(mapGroupVO.getMapGroupName());
		OpLogUtil.addLog(new OpLogBO(OpLogActionType.EDIT, 
				opDesc, 
				params));
	}

	/**
	 * Removes the map row and its designer content in one transaction, then writes the map's last
	 * path into references that target its id.
	 */
	public void deleteMap(MapVO mapVO) throws AbstractIntegratedException,
			MapException {
		MapPO mapPO = mapVO.toMapPO();
		MapGroupVO mapGroupVO;
		try {
			tx.beginRequired();
			mapGroupVO = getMapManageDao().loadMapGroupById(mapPO.getMapGroupId());
			getMapManageDao().deteteMap(mapPO);
			// Content is deleted by the VO's id within the same begun transaction, so a failure in
			// either step marks that transaction for rollback.
			getMapDesignerDomain().deleteMapContent(mapVO.getMapId());
		} catch (AbstractIntegratedException e) {
			tx.markRollback();
			throw e;
		} catch (SQLException e) {
			tx.markRollback();
			throw new MapException(e);
		} finally {
			tx.end();
		}
		
		//处理引用
		updateMapRefFullPath(mapPO, mapGroupVO);
		
		//写日志
		List<String> params = new ArrayList<String>(2);
		params.add(mapPO.getMapName());
		// The group may be missing, in which case the log carries only the map name.
		if (mapGroupVO != null) {
			params.add(mapGroupVO.getMapGroupName());
		}
		OpLogUtil.addLog(new OpLogBO(OpLogActionType.DELETE, MapOpLogEnum.DELETE_MAP.getOpDesc(), params));
	}

	/**
	 * Hands each "Map" updater the map id and the JSON form of namespace, group and name via
	 * updateFullPathByRefToId. Does nothing when the group is null, and
	 * AbstractIntegratedException is logged rather than thrown.
	 */
	public void updateMapRefFullPath(MapPO mapPO,
			MapGroupVO mapGroupVO) {
		try {
			tx.beginRequired();
			
			if (mapGroupVO != null) {
				
				PathModel pathModel = new PathModel();
				pathModel.setNameSpace(mapPO.getNameSpace().toPersistance());
				pathModel.setGroupName(mapGroupVO.getMapGroupName());
				pathModel.setName(mapPO.getMapName());
				
				String mapId = mapPO.getMapId();
				List<OutsideRefUpdater> mapRefUpdaters = getAllMapRefUpdater();
				for(int i = 0; i < mapRefUpdaters.size(); i++) {
					
					OutsideRefUpdater mapRefUpdater = mapRefUpdaters.get(i);
					
					mapRefUpdater.updateFullPathByRefToId(mapId, JsonUtil.encodeToString(pathModel));
				}
				
			}
			
		} catch(AbstractIntegratedException e) {
			tx.markRollback();
			LogUtil.error("update map ref fullPath error");
		} finally {
			tx.end();
		}
	}

	/**
	 * Transactional wrapper for updateRefToIdWithoutTx that catches AbstractIntegratedException.
	 * Callers run it after their own write has ended, so a failure here only leaves references
	 * unbound and is logged.
	 */
	public void updateRefWithMapId(MapPO mapPO, MapGroupVO mapGroupVO) {
		try{
			tx.beginRequired();
			updateRefToIdWithoutTx(mapGroupVO, mapPO);
		} catch(AbstractIntegratedException e) {
			tx.markRollback();
			LogUtil.error("update refToId error", e);
		} finally {
			tx.end();
		}
	}
	
	/**
	 * Asks each updater to point references at mapId when their stored path matches either the
	 * slash-joined form or the JSON PathModel form, sending both forms to every updater. Example:
	 * namespace value N, group "Sales" and map "East" give "N/Sales/East" plus the JSON of those
	 * three fields. A null group does nothing.
	 */
	public void updateRefToIdWithoutTx(MapGroupVO mapGroupVO, MapPO mapPO) {
		
		if (mapGroupVO != null) {
			String mapPath = mapPO.getNameSpace().toPersistance() +
				"/" + mapGroupVO.getMapGroupName() + "/" +
					mapPO.getMapName();
			
			PathModel pathModel = new PathModel();
			pathModel.setNameSpace(mapPO.getNameSpace().toPersistance());
			pathModel.setGroupName(mapGroupVO.getMapGroupName());
			pathModel.setName(mapPO.getMapName());
			
			String mapId = mapPO.getMapId();
			List<OutsideRefUpdater> mapRefUpdaters = getAllMapRefUpdater();
			for(int i = 0; i < mapRefUpdaters.size(); i++) {
				
				OutsideRefUpdater mapRefUpdater = mapRefUpdaters.get(i);
				
				mapRefUpdater.updateRefToIdByFullPath(mapId, mapPath);
				
				//同时按JSON格式的路径更新引用
				mapRefUpdater.updateRefToIdByFullPath(mapId, JsonUtil.encodeToString(pathModel));
			}
		}
	}

	/**
	 * Plain read without a transaction; SQL errors become MapException.
	 */
	public List<MapVO> loadMapList(String mapGroupId)
			throws AbstractIntegratedException, MapException {
		try {
			return getMapManageDao().loadMapList(mapGroupId);
		} catch (AbstractIntegratedException e) {
			throw e;
		} catch (SQLException e) {
			throw new MapException(e);
		}
	}

	/**
	 * Moves a map to another group within the current namespace, then logs the map name with the
	 * old and new group names.
	 */
	public void moveMap(MapVO mapVO, String newMapGroupId)
			throws AbstractIntegratedException, MapException {
		try {
			tx.beginRequired();
			MapPO mapPO = mapVO.toMapPO();
			
			//检测命名空间
			NameSpace nameSpace = (userContext.getUserId().equals(IntegratedHelper.getPresetUserId())) ? 
					NameSpace.system : 
					NameSpace.user;
			mapPO.setNameSpace(nameSpace);
			
			getMapManageDao().moveMap(mapPO, newMapGroupId);
		} catch (AbstractIntegratedException e) {
			tx.markRollback();
			throw e;
		} catch (MapDuplicateNameException e) {
			tx.markRollback();
			throw e;
		} catch(SQLException e) {
			tx.markRollback();
			throw new MapException(e);
		} finally {
			tx.end();
		}
		
		//写日志
		try {
			// The VO is not changed by the move, so its group id still names the source group.
			MapGroupVO oldMapGroup = getMapManageDao().loadMapGroupById(mapVO.getMapGroupId()); 
			MapGroupVO newMapGroup = getMapManageDao().loadMapGroupById(newMapGroupId); 
			// The log is skipped if either group is missing, and any exception while logging is
			// ignored, so a completed move does not fail here.
			if(oldMapGroup != null && newMapGroup != null) {
				List<String> params = new ArrayList<String>(2);
				params.add(mapVO.getMapName());
				params.add(oldMapGroup.getMapGroupName());
				params.add(newMapGroup.getMapGroupName());
				OpLogUtil.addLog(new OpLogBO(OpLogActionType.MOVE, 
						MapOpLogEnum.MOVE_MAP.getOpDesc(), 
						params));
			}
		} catch (Exception e) {}
		
	}

	/**
	 * Creates a map named mapName in newMapGroupId with the source's description and type, and
	 * copies the source's designer content to it. It then overwrites and returns the same mapVO
	 * that was passed in.
	 */
	public MapVO copyMap(MapVO mapVO, String newMapGroupId, String mapName)
			throws AbstractIntegratedException, MapException {
		MapPO mapPO = new MapPO();
		MapGroupVO mapGroupVO;
		try {
			tx.beginRequired();
			mapGroupVO = getMapManageDao().loadMapGroupById(newMapGroupId);
			
			String userId = userContext.getUserId();
			Date createDate = new Date();
			NameSpace nameSpace = (userContext.getUserId().equals(IntegratedHelper.getPresetUserId())) ? 
					NameSpace.system : 
					NameSpace.user;
			
			mapPO.setMapDescription(mapVO.getMapDescription());
			mapPO.setMapName(mapName);
			mapPO.setMapGroupId(newMapGroupId);
			mapPO.setMapCreateDate(createDate);
			mapPO.setMapModifyDate(createDate);
			mapPO.setMapType(mapVO.getMapType());
			mapPO.setCreatorId(userId);
			mapPO.setUpdaterId(userId);
			//检测命名空间
			mapPO.setNameSpace(nameSpace);
			String mapId = getMapManageDao().saveMap(mapPO);
			mapPO.setMapId(mapId);
			
			// Content is copied in the same transaction as the insert, once the new id is known.
			getMapDesignerDomain().copyMapContent(mapVO.getMapId(), mapId);
			
			// The caller's VO now describes the copy; its description and type already match the
			// source.
			mapVO.setMapId(mapId);
			mapVO.setMapName(mapName);
			mapVO.setCreateDate(createDate);
			mapVO.setMapGroupId(newMapGroupId);
		} catch (AbstractIntegratedException e) {
			tx.markRollback();
			throw e;
		} catch (MapDuplicateNameException e) {
			tx.markRollback();
			throw e;
		} catch (SQLException e) {
			tx.markRollback();
			throw new MapException(e);
		} finally {
			tx.end();
		}
		
		//更新引用的mapid
		updateRefWithMapId(mapPO, mapGroupVO);
		
		//写日志
		try {
			// Logging failures, including a null group, are ignored so the copy still returns.
			List<String> params = new ArrayList<String>(2);
			params.add(mapPO.getMapName());
			params.add(mapGroupVO.getMapGroupName());
			OpLogUtil.addLog(new OpLogBO(OpLogActionType.NEW, 
					MapOpLogEnum.NEW_MAP.getOpDesc(), 
					params));
		} catch(Exception e) {}
		
		return mapVO;
	}

	/**
	 * Returns a map with "mapGroup" holding all system and user groups and "selectedMap" holding
	 * the map loaded by refToId. Listing the groups runs the preset import and may create a
	 * default group.
	 */
	public Map<String, Object> loadMapGroupWithSelectedMap(String refToId)
			throws MapException, AbstractIntegratedException {
		try {
			Map<String, Object> result = new HashMap<String, Object>();
			List<MapGroupVO> mapGroupVO = loadAllMapGroupList();
			MapVO mapVO = getMapManageDao().loadMap(refToId);
			result.put("mapGroup", mapGroupVO);
			result.put("selectedMap", mapVO);
			return result;
		} catch (SQLException e) {
			throw new MapException(e);
		}
	}

	/**
	 * Builds a new reference to an existing map that has content. A loaded map with a null id
	 * raises MapNotFoundException, and missing content raises MapEmptyException.
	 */
	public OutsideReference getOutsideReference(MapVO mapVO, String mapGroupName)
			throws AbstractIntegratedException, MapException {
		try {
			MapVO vo = getMapManageDao().loadMap(mapVO.getMapId());
			if (vo.getMapId() == null) {
				throw new MapNotFoundException();
			}
			MapModelContent mapModelContent = getMapDesignerDomain().loadMapContent(mapVO.getMapId());
			if (mapModelContent == null) {
				throw new MapEmptyException();
			}
			// The full path is group/name with no namespace prefix, built from the arguments
			// rather than the loaded row, e.g. "Sales/East".
			String fullPath = mapGroupName + "/" + mapVO.getMapName() ;
			
			OutsideReference outerRefer = new OutsideReference();
			// Each call gets a random uid, so two calls for one map give distinct references.
			String uid = UUID.randomUUID().toString();
			outerRefer.setRefToFullPath(fullPath);
			outerRefer.setRefName(mapVO.getMapName());
			outerRefer.setRefToId(mapVO.getMapId());
			outerRefer.setRefType("Map");
			outerRefer.setUid(uid);
			
			return outerRefer;
		} catch (AbstractIntegratedException e) {
			throw e;
		} catch (SQLException e) {
			throw new MapException(e);
		}
	}

	/**
	 * Plain read by group id, name and type without a transaction.
	 */
	public MapVO loadMapByNameAndGroupId(String mapGroupId, String mapName, String mapType)
			throws AbstractIntegratedException, MapException {
		try {
			return getMapManageDao().loadMapByNameAndGroupId(mapGroupId, mapName, mapType);
		} catch (AbstractIntegratedException e) {
			throw e;
		} catch (SQLException e) {
			throw new MapException(e);
		}
	}
	
	/**
	 * Loads a map together with its group name in the export model, without a transaction.
	 */
	public ExportMapModel loadMapWithGroupNameById(String mapId) 
			throws AbstractIntegratedException, MapException {
		try {
			return getMapManageDao().loadMapWithGroupName(mapId);
		} catch (AbstractIntegratedException e) {
			throw e;
		} catch (SQLException e) {
			throw new MapException (e);
		}
	}
	
	/**
	 * Writes one map under mapFolderPath/map/<folder> into the caller's open zip. The property XML
	 * is always written, and content files only when the map has stored content.
	 */
	public void exportMap(String mapFolderPath, ExportMapModel exportMapVO, ZipOutputStream zos)
			throws AbstractIntegratedException, MapException, IOException {
		String monolayerMapFolderPath  = mapFolderPath + File.separator + "map";
		
		// A name not accepted as a file name is replaced by a random UUID folder. The UUID is set
		// on the model before toXml runs, so the property XML is built from the model that carries
		// it. An accepted name such as "East" gives the folder map/East.
		if (!NameUtil.isFileNameAccept(exportMapVO.getMapName())) {
			String exportMapFolderUuid = UUID.randomUUID().toString();
			exportMapVO.setMapFloderUuid(exportMapFolderUuid);
			monolayerMapFolderPath = monolayerMapFolderPath + File.separator + exportMapFolderUuid;
		} else {
			monolayerMapFolderPath = monolayerMapFolderPath + File.separator + exportMapVO.getMapName();
		}
		
		IXmlElement mapPropertyElement = exportMapVO.toXml();
		String mapPropertyPath = monolayerMapFolderPath + File.separator + "qing-map.xml";
		zos.putNextEntry(new ZipEntry(mapPropertyPath));
		XmlUtil.save(mapPropertyElement, zos);
		
		MapModelContent mapModelContent = getMapDesignerDomain().loadMapContent(exportMapVO.getMapId());
		if (mapModelContent != null) {
			String backgroundImageXmlPath = monolayerMapFolderPath + File.separator + "qing-map-background-image";
			String modelXmlPath = monolayerMapFolderPath + File.separator + "qing-map-model.xml";
			String svgXmlPath = monolayerMapFolderPath + File.separator + "qing-map-svg.xml";
			String configXmlPath = monolayerMapFolderPath + File.separator + "qing-map-config.xml";
			String thumbnailPath = monolayerMapFolderPath + File.separator + "qing-map-thumbnail";
			
			// The background image is optional; the other four files are written whenever content
			// exists.
			if (mapModelContent.getImageFileName() != null) {
				writeMapModelContent(backgroundImageXmlPath, mapModelContent.getImageFileName(), zos);
			}
			writeMapModelContent(modelXmlPath, mapModelContent.getMapModelFileName(), zos);
			writeMapModelContent(svgXmlPath, mapModelContent.getMapSvgFileName(), zos);
			writeMapModelContent(configXmlPath, mapModelContent.getMapConfigFileName(), zos);
			writeMapModelContent(thumbnailPath, mapModelContent.getMapThumbnailFileName(), zos);
		}
	}
	
	/**
	 * Opens the stored map file, starts a new zip entry and streams the file into it. The next
	 * putNextEntry closes this entry, and the input is closed in finally even if copying fails.
	 */
	private void writeMapModelContent(String path, String fileName, ZipOutputStream zos) throws IOException {
		ABIInputStream inputStream = FileFactory.newFileVisitor(PersistentFileType.MAP, fileName).getInputStream();
		try {
			zos.putNextEntry(new ZipEntry(path));
			IOUtil.copy(inputStream, zos);
		} finally {
			inputStream.close();
		}
	}

	/**
	 * Removes empty groups for the given user id in a transaction. Unlike the other writers, both
	 * failure kinds are wrapped in MapException, and no log is written.
	 */
	public void cleanEmptyGroupByUserId(String presetUserId) 
			throws MapException {
		try {
			tx.beginRequired();			
			getMapManageDao().cleanEmptyGroupByUserId(presetUserId);
		} catch (AbstractIntegratedException e) {
			tx.markRollback();
			throw new MapException(e);
		} catch (SQLException e) {
			tx.markRollback();
			throw new MapException(e);
		} finally {
			tx.end();
		}
	}
	
	/**
	 * Direct DAO lookup by group name, map name and namespace value, with no transaction;
	 * SQLException is passed through unwrapped.
	 */
	public ExportMapModel loadMapByNameAndGroupName(String mapGroupName, String mapName, String nameSpace)
			throws AbstractIntegratedException, SQLException {
		return getMapManageDao().loadMapByNameAndGroupName(mapGroupName, mapName, nameSpace);
	}
	
}
