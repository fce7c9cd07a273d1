/*
 * Exports maps to a zip archive and imports them back into the map store. Export loads each
 * selected map, writes one XML property entry for each group folder and has the map manage domain
 * write the map's files. Import reads the archive once into models keyed by a namespace/group/name
 * path, saves each chosen map inside one transaction, and then has updateMapRef point stored
 * references for each path at the saved map id. parseMapZipFile and getExportMapFolder build
 * FolderNode trees of group nodes holding map nodes, from an archive or from the database. Helper
 * domains and DAOs are built lazily from the injected executor, user context and transaction, so
 * the setters must run before any other call.
 */
package com.dornemex.abi.map.imexport;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.i18n.model.MultiLangEnumBridge;
import com.dornemex.abi.common.namespace.NameSpace;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.dashboard.dao.DashboardDao;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.api.IFileWriter;
import com.dornemex.abi.manage.imexport.collector.util.ImportUtil;
import com.dornemex.abi.manage.imexport.domain.ImExportDomain;
import com.dornemex.abi.manage.imexport.model.vo.ExportThemeVO;
import com.dornemex.abi.map.dao.MapDesignerDao;
import com.dornemex.abi.map.dao.MapManageDao;
import com.dornemex.abi.map.domain.MapDesignerDomain;
import com.dornemex.abi.map.domain.MapManageDomain;
import com.dornemex.abi.map.exception.MapDuplicateNameException;
import com.dornemex.abi.map.exception.MapException;
import com.dornemex.abi.map.exception.MapGroupDuplicateNameException;
import com.dornemex.abi.map.imexport.collector.IMapCollectable;
import com.dornemex.abi.map.imexport.collector.MapCollectorFactory;
import com.dornemex.abi.map.imexport.exception.ImExportException;
import com.dornemex.abi.map.imexport.exception.ImportMapFileParseException;
import com.dornemex.abi.map.imexport.model.ExportMapGroupModel;
import com.dornemex.abi.map.imexport.model.ExportMapModel;
import com.dornemex.abi.map.imexport.model.FolderNode;
import com.dornemex.abi.map.imexport.model.ImportMapModel;
import com.dornemex.abi.map.model.MapGroupVO;
import com.dornemex.abi.map.model.MapModelContent;
import com.dornemex.abi.map.model.MapPO;
import com.dornemex.abi.map.model.MapType;
import com.dornemex.abi.map.model.MapVO;
import com.dornemex.abi.map.oplog.MapOpLogEnum;
import com.dornemex.abi.oplog.model.OpLogActionType;
import com.dornemex.abi.oplog.model.OpLogBO;
import com.dornemex.abi.publish.dao.DashboardPublishDao;
import com.dornemex.abi.schema.dao.SchemaManageDao;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.NameUtil;
import com.dornemex.abi.util.OpLogUtil;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class MapImExportDomain {

	/**
	 * Injected through the setters. Each lazily built helper receives these when it is created, so
	 * a helper that already exists keeps the values it got.
	 */
	private UserContext userContext;
	private ITransactionManagement tx;
	private IDBExecutor dbExecutor;
	/**
	 * Cached helpers. Each stays null until its getter below first builds it.
	 */
	private MapManageDomain mapManageDomain;
	private MapDesignerDomain mapDesignerDomain;
	private MapDesignerDao mapDesignerDao;
	private MapManageDao mapManageDao;
	private SchemaManageDao schemaManageDao;
	private DashboardDao dashboardDao;
	private DashboardPublishDao dashboardPublishDao;
	
	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	public void setDBExecutor(IDBExecutor dbExecutor) {
		this.dbExecutor = dbExecutor;
	}
	
	public void setTx(ITransactionManagement tx) {
		this.tx = tx;
	}
	
	/**
	 * Builds the manage domain on first call from the current executor, user context and
	 * transaction, then returns that same instance on later calls.
	 */
	private MapManageDomain getMapManageDomin() 
	{
		if (mapManageDomain == null) {
			mapManageDomain = new MapManageDomain();
			mapManageDomain.setDBExecutor(dbExecutor);
			mapManageDomain.setUserContext(userContext);
			mapManageDomain.setTx(tx);
		}
		return mapManageDomain;
	}
	
	/**
	 * Same lazy pattern as the manage domain. The designer domain also shares the import
	 * transaction.
	 */
	private MapDesignerDomain getMapDesignerDomain()
	{
		if (mapDesignerDomain == null) {
			mapDesignerDomain = new MapDesignerDomain();
			mapDesignerDomain.setDBExecutor(dbExecutor);
			mapDesignerDomain.setUserContext(userContext);
			mapDesignerDomain.setTx(tx);
		}
		return mapDesignerDomain;
	}
	
	/**
	 * DAOs need only the executor. They run inside whatever transaction the domain methods have
	 * begun.
	 */
	private MapDesignerDao getMapDesignerDao()
	{
		if (mapDesignerDao == null) {
			mapDesignerDao = new MapDesignerDao();
			mapDesignerDao.setDBExecutor(dbExecutor);
		}
		return mapDesignerDao;
	}
	
	private MapManageDao getMapManageDao()
	{
		if (mapManageDao == null) {
			mapManageDao = new MapManageDao();
			mapManageDao.setDBExecutor(dbExecutor);
		}
		return mapManageDao;
	}
	
	private SchemaManageDao getSchemaManageDao()
	{
		if (schemaManageDao == null) {
			schemaManageDao = new SchemaManageDao(dbExecutor);
		}
		return schemaManageDao;
	}
	
	private DashboardDao getDashboardDao()
	{
		if (dashboardDao == null) {
			dashboardDao = new DashboardDao(dbExecutor);
		}
		return dashboardDao;
	}
	
	private DashboardPublishDao getDashboardPublishDao()
	{
		if (dashboardPublishDao == null) {
			dashboardPublishDao = new DashboardPublishDao(dbExecutor);
		}
		return dashboardPublishDao;
	}
	
	/**
	 * Writes every map in mapList into zipFile with no root folder, then logs one export entry. An
	 * exception caught here is passed to the writer's close so it can react to the failure. Map
	 * and I/O errors are wrapped in ImExportException, while integrated errors are rethrown
	 * unchanged.
	 */
	public void doExportMap(List<ExportMapModel> mapList,IFile zipFile) throws AbstractIntegratedException, ImExportException, IOException
	{
		IFileWriter zipFileWriter = null;
		OutputStream fos = null;
		ZipOutputStream zos = null;
		Exception exception = null;
		try 
		{
			zipFileWriter = zipFile.createWriter();
			fos = zipFileWriter.getOutputStream();
			zos = new ZipOutputStream(fos);
			compressMapZipFile(mapList,null,zos);
		} 
		catch (AbstractIntegratedException e) 
		{
			exception = e;
			throw e;
		} 
		catch (MapException e) 
		{
			exception = e;
			throw new ImExportException(e);
		} 
		catch (IOException e) 
		{
			exception = e;
			throw new ImExportException(e);
		}
		finally 
		{
			// The zip stream is closed before the writer, so the archive is finished in the
			// writer's stream before that stream is released.
			CloseUtil.close(new Closeable[]{zos});
			if (zipFileWriter != null) 
			{
				zipFileWriter.close(exception);
				zipFileWriter = null;
			}
		}
		// mapList must hold at least one map, because the log entry takes its name and group from
		// the first element.
		ExportMapModel mapModel = mapList.get(0);
		List<String> params = new ArrayList<String>(3);
		params.add(mapModel.getMapName());
		params.add(mapModel.getMapGroupName());
		MultiLangEnumBridge opDesc = MapOpLogEnum.EXPORT_MAP.getOpDesc();
		// With more than one map, the count is added as a third parameter and the plural text is
		// used. For example, three maps give the name, the group and "3".
		if(mapList.size()>1)
		{
			params.add(mapList.size()+"");
			opDesc = MapOpLogEnum.EXPORT_MAPS.getOpDesc();
		}
		OpLogUtil.addLog(new OpLogBO(  
				OpLogActionType.EXPORT,opDesc,params)
);  
	}
	
	/**
	 * For each path-to-id pair, asks the schema, dashboard and published-dashboard DAOs for the
	 * reference ids tied to that path. It then sets each reference's target to the map id. The
	 * keys are the paths built in saveMap.
	 */
	public void updateMapRef(Map<String,String> mapIdMap) throws AbstractIntegratedException, SQLException
	{
		for (Map.Entry<String, String> mapPath : mapIdMap.entrySet()) 
		{
			  String mapId=mapPath.getValue();
			  
			  // MapType.valueOf("Map") resolves the Map constant, so only its persisted type code
			  // is matched here.
			  List<String> outSideRefList = getSchemaManageDao().loadRefToIdIsNullOutSideRef(mapPath.getKey(),MapType.valueOf("Map").toPersistance());
			  for(int i=0;i<outSideRefList.size();i++)
			  {
				  String fId = outSideRefList.get(i);
				  getSchemaManageDao().updateRefToId(fId, mapId);
			  }
			  
			  List<String> dsbOutSideRefList = getDashboardDao().loadRefListByFullPathWidthoutUserId(mapPath.getKey(),"Map");
			  for(int i=0;i<dsbOutSideRefList.size();i++)
			  {
				  String fId = dsbOutSideRefList.get(i);
				  getDashboardDao().updateRefToIdByRefId(fId, mapId);
			  }
			  
			  List<String> dsbPublishOutSideRefList = getDashboardPublishDao().loadRefListByFullPathWidthoutUserId(mapPath.getKey(),"Map");
			  for(int i=0;i<dsbPublishOutSideRefList.size();i++)
			  {
				  String fId = dsbPublishOutSideRefList.get(i);
				  getDashboardPublishDao().updateRefToIdByRefId(fId, mapId);
			  }
		}

	}
	
	/**
	 * Saves only the maps listed in importMapModelList, each with its own strategy, and then
	 * repoints references. It returns the maps whose names clashed while no strategy was set, so
	 * the caller can decide how to resolve them.
	 */
	public List<ExportMapModel> importMap(IFileVisitor zipFile,List<ExportMapModel> importMapModelList) throws AbstractIntegratedException, IOException, ImExportException, ModelParseException, XmlParsingException, SQLException, MapException
	{
		Map<String,ImportMapModel> allMapModel = collectAllMapInfo(zipFile,importMapModelList);
		List<ExportMapModel> conflictExportMapModel = new ArrayList<ExportMapModel>();
		Map<String,String> mapIdMap = doImportMap(importMapModelList, allMapModel,conflictExportMapModel);
		updateMapRef(mapIdMap);
		
		return conflictExportMapModel;
	}
	
	/**
	 * Same flow as importMap, but it returns the path-to-id map of saved maps instead of a
	 * conflict list.
	 */
	public Map<String,String> importMapForThemeImport(IFileVisitor zipFile,List<ExportMapModel> importMapModelList) throws AbstractIntegratedException, IOException, ImExportException, ModelParseException, XmlParsingException, SQLException, MapException
	{
		Map<String,ImportMapModel> allMapModel = collectAllMapInfo(zipFile,importMapModelList);
		Map<String,String> mapIdMap = doImportMap(importMapModelList, allMapModel,null);
		updateMapRef(mapIdMap);
		return mapIdMap;
	}
	
	/**
	 * A null selection list makes collectAllMapInfo keep every map in the archive, and doImportMap
	 * then saves each one with the overwrite strategy.
	 */
	public void doImportForPreset(IFileVisitor zipFile) throws ModelParseException, IOException, XmlParsingException, ImExportException, MapException, AbstractIntegratedException, SQLException {
		Map<String,ImportMapModel> allMapModel = collectAllMapInfo(zipFile,null);
		Map<String,String> mapIdMap = doImportMap(null, allMapModel,null);
		updateMapRef(mapIdMap);
	}
	
	/**
	 * All saves run in one transaction. An SQL, map or integrated error marks it for rollback, and
	 * end() runs in every case. With a null list, every collected map is saved with the overwrite
	 * strategy. Otherwise, each listed map is looked up by its path and skipped when the archive
	 * did not hold it. The method returns the path-to-id pairs recorded by saveMap.
	 */
	public Map<String,String> doImportMap(List<ExportMapModel> impotrMapModelList,Map<String,ImportMapModel> allMapModel,List<ExportMapModel> conflictExportMapModel) throws AbstractIntegratedException, ImExportException, MapException
	{
		Map<String,String> mapIdMap = new HashMap<String,String>();
		// The preset user imports into the system namespace and every other user into the user
		// namespace. The same choice prefixes the lookup keys below.
		NameSpace nameSpace = userContext.getUserId().equals(IntegratedHelper.getPresetUserId()) ? NameSpace.system : NameSpace.user;
		try 
		{
			tx.beginRequired();
			if(impotrMapModelList == null)
			{
			    for(Map.Entry<String, ImportMapModel> entry : allMapModel.entrySet())
				{
					String key = entry.getKey();
					ImportMapModel importMapModel = allMapModel.get(key);
					importMapModel.setStrategy(ExportThemeVO.StrategyType.overwrite.name());
					saveMap(importMapModel,mapIdMap,conflictExportMapModel,nameSpace);
				}
			}
			else
			{
				for(int i=0;i<impotrMapModelList.size();i++)
				{
					ExportMapModel exportMapModel = impotrMapModelList.get(i);
					// This key must equal the one collectAllMapInfo built from the entry's
					// namespace, group and map name, or the map is skipped.
					String path = nameSpace.toString()+"/"+exportMapModel.getMapGroupName()+"/"+exportMapModel.getMapName();
					ImportMapModel importMapModel = allMapModel.get(path);
					if(importMapModel != null)
					{
						importMapModel.setStrategy(exportMapModel.getStrategy());
						saveMap(importMapModel,mapIdMap,conflictExportMapModel,nameSpace);
					}
				}
			}
		} 
		catch (SQLException e) 
		{
			tx.markRollback();
			throw new ImExportException(e);
		}
		catch (MapException e) 
		{
			tx.markRollback();
			throw new ImExportException(e);
		}
		catch (AbstractIntegratedException e) 
		{
			tx.markRollback();
			throw e ;
		}
		finally 
		{
			tx.end();
		}
		return mapIdMap;
	}

	/**
	 * Saves one map and its content files under its group, creating the group if it is missing,
	 * and records the path and id in mapIdMap. On a duplicate name the strategy decides what
	 * happens. A null strategy lists the map as a conflict and stops. Rename saves it under a
	 * suffixed name. Overwrite replaces the stored record and content. Any other value only
	 * records the existing map's id.
	 */
	private void saveMap(ImportMapModel importMapModel,Map<String,String> mapIdMap,List<ExportMapModel> conflictExportMapModel,NameSpace nameSpace) throws MapException, AbstractIntegratedException, SQLException
	{
		MapVO mapVO = importMapModel.toMapVO();
		String mapGroupName = importMapModel.getMapGroupName();
		String mapName = mapVO.getMapName();
		// This path, built from the namespace's persisted form, is the key that updateMapRef later
		// receives.
		String mapPath = nameSpace.toPersistance()+"/"+mapGroupName+"/"+mapName;
		MapPO mapPO = mapVO.toMapPO();
		// Create and modify dates are both set to now, and creator and updater are set to the
		// importing user, whatever the archive held.
		Date createDate = new Date();
		mapPO.setMapCreateDate(createDate);
		mapPO.setMapModifyDate(createDate);
		String userId = userContext.getUserId();
		mapPO.setCreatorId(userId);
		mapPO.setUpdaterId(userId);
		mapPO.setNameSpace(nameSpace);
		// Without map permission, nothing new is written. An existing map with the same group and
		// name only has its id recorded and its references refreshed. A missing group or map
		// records nothing.
		if (!IntegratedHelper.checkMapPermission(userContext)) {
			MapGroupVO mapGroupVO = getMapManageDomin().loadMapGroupByName(mapGroupName);
			if(mapGroupVO != null)
			{
				MapVO oldMapVO = getMapManageDomin().loadMapByNameAndGroupId(mapGroupVO.getMapGroupId(),mapName,MapType.Map.toPersistance());
				if(oldMapVO != null)
				{
					mapIdMap.put(mapPath, oldMapVO.getMapId());
					mapPO.setMapId(oldMapVO.getMapId());
					getMapManageDomin().updateRefToIdWithoutTx(mapGroupVO, mapPO);
				}
			}
			return;
		}

		String mapGroupId = null;
		MapGroupVO mapGroupVO = null;
		try
		{
			mapGroupVO = getMapManageDomin().loadMapGroupByName(mapGroupName);
			if(mapGroupVO == null)
			{
				mapGroupVO = new MapGroupVO();
				mapGroupVO.setMapGroupName(mapGroupName);
				mapGroupId = getMapManageDomin().saveMapGroup(mapGroupVO);
			}
			else
			{
				mapGroupId = mapGroupVO.getMapGroupId();
			}
		}
		catch (MapGroupDuplicateNameException e) 
		{
			LogUtil.error(e.getMessage(), e);
		}
		mapVO.setMapGroupId(mapGroupId);
		mapPO.setMapGroupId(mapGroupId);
		importMapModel.setMapGroupId(mapGroupId);
		
		String mapId = null;
		try
		{
			// A MapDuplicateNameException from any step in this block sends control to the
			// strategy handling below.
			mapId = getMapManageDao().saveMap(mapPO);
			mapPO.setMapId(mapId);
			saveMapContent(importMapModel, mapId);
			getMapManageDomin().updateRefToIdWithoutTx(mapGroupVO, mapPO);
			mapIdMap.put(mapPath, mapId);
		} 
		catch (MapDuplicateNameException e) 
		{
			if(importMapModel.getStrategy() == null)
			{
				ExportMapModel conflictMapModel = new ExportMapModel();
				conflictMapModel.setMapGroupName(mapGroupName);
				conflictMapModel.setMapName(mapName);
				conflictExportMapModel.add(conflictMapModel);
				return;
			}
			// The strategy must be the name of a StrategyType constant, because valueOf throws
			// IllegalArgumentException for any other text.
			if(ExportThemeVO.StrategyType.rename == ExportThemeVO.StrategyType.valueOf(importMapModel.getStrategy()))
			{
				addNameSuffix(mapVO);
				mapPO.setMapName(mapVO.getMapName());
				mapId = getMapManageDao().saveMap(mapPO);
				mapPO.setMapId(mapId);
				saveMapContent(importMapModel, mapId);
			}
			else if(ExportThemeVO.StrategyType.overwrite == ExportThemeVO.StrategyType.valueOf(importMapModel.getStrategy()))
			{
				// Looks up the stored map with the same group, name and type so that its id can be
				// reused.
				MapVO oldMapVO = getMapManageDomin().loadMapByNameAndGroupId(mapVO.getMapGroupId(),mapVO.getMapName(),mapVO.getMapType().toPersistance());
				mapId = oldMapVO.getMapId();
				mapPO.setMapId(mapId);

				// In the system namespace, the stored map is replaced only when
				// checkMapDBVersionIsNewest returns false. A stored version equal to or newer than
				// the incoming one is kept, while a missing version on either side counts as
				// older. User-namespace imports always replace.
				if (nameSpace == NameSpace.system) {
					String dbVersion = oldMapVO.getVersion();
					String version = mapPO.getVersion();
					if (!checkMapDBVersionIsNewest(dbVersion, version)) {
						getMapManageDao().updateMap(mapPO);
						// The old content is deleted before the new files are saved under the same
						// id.
						getMapDesignerDomain().deleteMapContent(oldMapVO.getMapId());
						saveMapContent(importMapModel, mapId);
					}

				} else {
					getMapManageDao().updateMap(mapPO);
					getMapDesignerDomain().deleteMapContent(oldMapVO.getMapId());
					saveMapContent(importMapModel, mapId);
				}
			}
			else
			{
				// Any other strategy keeps the stored map and records its id. If the group or the
				// map can no longer be found, it records null.
				mapId=null;
				mapGroupVO = getMapManageDomin().loadMapGroupByName(mapGroupName);
				if(mapGroupVO != null){
					MapVO oldMapVO = getMapManageDomin().loadMapByNameAndGroupId(mapGroupVO.getMapGroupId(),mapName,MapType.Map.toPersistance());
					if(oldMapVO!=null){
						mapId=oldMapVO.getMapId();
					}
				}
			}
			// Every strategy that reaches here records the path and refreshes references. After a
			// rename, mapPO carries the suffixed name.
			mapIdMap.put(mapPath, mapId);
			getMapManageDomin().updateRefToIdWithoutTx(mapGroupVO, mapPO);
		}
		// The import is logged only when a group object is known. A group created above still has
		// the name that was set on it.
		List<String> params = new ArrayList<String>(2);
		params.add(mapPO.getMapName());
		if(mapGroupVO != null){
			params.add(mapGroupVO.getMapGroupName());
			OpLogUtil.addLog(new OpLogBO(  
					OpLogActionType.IMPORT,MapOpLogEnum.IMPORT_MAP.getOpDesc(),params)
	);  
		}
	}

	/**
	 * 检查底图数据库里相同路径是否比新导入的底图新
	 * @param dbVersion 数据库中底图的version
	 * @param version 新导入的底图version
	 * @return true or false
	 */
	public static boolean checkMapDBVersionIsNewest(String dbVersion, String version) {

		// Both values are decimal long strings. For example, stored 5 and incoming 5 give true,
		// while stored 4 and incoming 5 give false. Text that is not a number throws
		// NumberFormatException.
		if (dbVersion == null || version == null) {
			return false;
		}
		if (Long.parseLong(dbVersion) >= Long.parseLong(version)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Appends or increments an _N suffix until the name is free for this group, type, id and
	 * namespace. For example, Regions becomes Regions_1 and Regions_1 becomes Regions_2. Area_East
	 * becomes Area_1, because the text after the last underscore is dropped when it is not a
	 * number.
	 */
	private void addNameSuffix(MapVO mapVO) throws AbstractIntegratedException, SQLException
	{
		String mapName = mapVO.getMapName();
		String mapGroupId = mapVO.getMapGroupId();
		String mapType = mapVO.getMapType().toPersistance();
		String mapId = mapVO.getMapId();
		// The namespace is chosen by the same preset-user rule as in doImportMap.
		NameSpace nameSpace = userContext.getUserId().equals(
				IntegratedHelper.getPresetUserId()) ? NameSpace.system
				: NameSpace.user;
		boolean imageNameDuplicate = getMapManageDao().checkMapNameExist(mapName,mapGroupId,mapType,mapId,nameSpace.getCode());
		while(imageNameDuplicate)
		{
			// A name whose only underscore is its first character falls through to the else
			// branch, so _x becomes _x_1.
			if(mapName.lastIndexOf("_") > 0)
			{
				String indexStr = mapName.substring(mapName.lastIndexOf("_")+1, mapName.length());
				mapName = mapName.substring(0, mapName.lastIndexOf("_"));
				try
				{
					Integer index = Integer.parseInt(indexStr);
					index++;
					mapName = mapName + "_" + index;
					
				}
				catch(NumberFormatException e)
				{
					mapName = mapName + "_1";
				}
			}
			else
			{
				mapName = mapName + "_1";
			}
			imageNameDuplicate = getMapManageDao().checkMapNameExist(mapName,mapGroupId,mapType,mapId,nameSpace.getCode());
		}
		mapVO.setMapName(mapName);
	}
	
	/**
	 * Imports all five files through the designer domain. A content row is stored only when the
	 * model, SVG, config and thumbnail each got a file name, while the background image may be
	 * null. If any of those four is missing, no row is written and no error is raised.
	 */
	private void saveMapContent(ImportMapModel importMapModel,String mapId) throws MapException, AbstractIntegratedException, SQLException
	{
		String imageFileName = getMapDesignerDomain().importMapFile(importMapModel.getBackgeroudImage());
		String modelFileName = getMapDesignerDomain().importMapFile(importMapModel.getMapModel());
		String svgFileName = getMapDesignerDomain().importMapFile(importMapModel.getMapSvg());
		String configFileName = getMapDesignerDomain().importMapFile(importMapModel.getMapConfig());
		String thumbnailFileName = getMapDesignerDomain().importMapFile(importMapModel.getThumbnail());
		
		if(modelFileName != null && svgFileName != null && configFileName != null && thumbnailFileName != null)
		{
			MapModelContent mapModelContent = new MapModelContent();
			mapModelContent.setImageFileName(imageFileName);
			mapModelContent.setMapConfigFileName(configFileName);
			mapModelContent.setMapModelFileName(modelFileName);
			mapModelContent.setMapSvgFileName(svgFileName);
			mapModelContent.setMapThumbnailFileName(thumbnailFileName);
			mapModelContent.setMapId(mapId);
			mapModelContent.setCreateDate(new Date()); 
			getMapDesignerDao().saveMapContent(mapModelContent);
		}
	}
	
	
	/**
	 * Loads each map by id and writes only maps found in the user namespace; all others are
	 * skipped without notice. The first map of each group name writes the group's property entry.
	 * Later maps of the same group reuse that group's folder. When rootPath is not null, it
	 * prefixes every entry path.
	 */
	public void compressMapZipFile(List<ExportMapModel> mapList,String rootPath,ZipOutputStream zos) throws AbstractIntegratedException, IOException, MapException, ImExportException {
		 // Maps each group name to its folder name. The map lives only for this call, so each
		 // archive gets its own folder names.
		 Map<String,String> mapGroupFloder = new HashMap<String,String>();
		 // One timestamp is shared by every map exported in this call.
		 Date createDate = new Date();
		 for (int i=0;i<mapList.size();i++) {
			ExportMapModel exportMapVO = getMapManageDomin().loadMapWithGroupNameById(mapList.get(i).getMapId());
			NameSpace nameSpace = exportMapVO == null ? null : NameSpace.getNameSpace(exportMapVO.getNameSpace());
			if (exportMapVO!=null && nameSpace == NameSpace.user) {
				
				exportMapVO.setCreateDate(createDate);
				
				String mapGroupName = exportMapVO.getMapGroupName();
				ExportMapGroupModel mapGroupModel = new ExportMapGroupModel();
				String mapGroupPropertyPath = null;
				
				if(mapGroupFloder.get(mapGroupName)==null){
					String mapGroupFolderUuid = null;
					// A group name that is not acceptable as a file name gets a random UUID
					// folder. Import later maps that folder back to the group name through the
					// property entry.
					if(!NameUtil.isFileNameAccept(mapGroupName)){
						mapGroupFolderUuid = UUID.randomUUID().toString();
						mapGroupPropertyPath = mapGroupFolderUuid.toString()+File.separator + "qing-map-group.xml";
					} else {
						mapGroupFolderUuid = mapGroupName;
						mapGroupPropertyPath = mapGroupName + File.separator+"qing-map-group.xml";
					}
					
					if(rootPath!=null){
						mapGroupPropertyPath = rootPath+File.separator+mapGroupPropertyPath;
					}
					
					mapGroupModel.setId(mapGroupFolderUuid);
					mapGroupModel.setName(mapGroupName);
					mapGroupModel.setNameSpace(exportMapVO.getMapGroupNameSpace());
					mapGroupFloder.put(mapGroupName,mapGroupFolderUuid);
					IXmlElement propertyElement = mapGroupModel.toXml();
					// Entry names use File.separator, so their separator depends on the platform.
					// parseEntryNameToList accepts either slash form.
					zos.putNextEntry(new ZipEntry(mapGroupPropertyPath));
					XmlUtil.save(propertyElement, zos);
					zos.flush();
				}
				
				
				String mapGroupFolderPath = mapGroupFloder.get(mapGroupName);
			
				if(rootPath!=null){
					mapGroupFolderPath = rootPath+File.separator+mapGroupFolderPath; 
				}
				try
				{
					// The manage domain writes the map's own entries into the group folder. A
					// missing file aborts the export, and the map's name is attached to the error.
					getMapManageDomin().exportMap(mapGroupFolderPath,exportMapVO,zos);
				}
				catch(FileNotFoundException e)
				{
					LogUtil.error("Failed to export map.", e);
					throw new com.dornemex.abi.map.imexport.exception.FileNotFoundException(e,exportMapVO.getMapName());
				}
				
			
			}
			
		}
		
	}
	
	/**
	 * Reads the archive in one pass using one mutable ImportMapModel. A group entry sets its
	 * namespace. A map entry fills it and stores a copy under its path when that map is selected.
	 * Each entry is also handed to the collector for its path, along with this model and the
	 * result map. Because state carries from entry to entry, the order of entries decides which
	 * group and map a file is attached to.
	 */
	private Map<String,ImportMapModel> collectAllMapInfo(IFileVisitor zipFile,List<ExportMapModel> importMapModelList) throws IOException, XmlParsingException, ModelParseException
	{
		InputStream in = zipFile.getInputStream();
		ZipInputStream zis = new ZipInputStream(in);
		try
		{
		ZipEntry zipEntry = null;
		ImportMapModel mapModel = new ImportMapModel();
		Map<String,ImportMapModel> allMapModel = new HashMap<String,ImportMapModel>();
		// needImport keeps the value set by the most recent map entry, so entries after an
		// unselected map are skipped until the next selected one.
		boolean needImport = true;
		while ((zipEntry = zis.getNextEntry()) != null)
		{
			String zipEntryName = zipEntry.getName();
			String[] zipEntryPath = ImExportDomain.parseEntryNameToList(zipEntryName);
            // Entry names with no slash of either kind are ignored entirely.
            if(zipEntryPath == null){
                continue;
            }
            
			if(zipEntryName.endsWith("qing-map-group.xml"))
			{
				ByteArrayInputStream byteArrayInputStream = ImExportDomain.getInputStreamFromZipInputStream(zis);
				ExportMapGroupModel mapGroupProperty = parseMapGroupModelFromZipFile(byteArrayInputStream);
				mapModel.setNameSpace( mapGroupProperty.getNameSpace());
			}
			
			if(zipEntryName.endsWith("qing-map.xml"))
			{
				ByteArrayInputStream byteArrayInputStream = ImExportDomain.getInputStreamFromZipInputStream(zis);
				ExportMapModel mapProperty = parseMapModelFromZipFile(byteArrayInputStream);
				mapModel.fromImportMapModel(mapProperty);
				ImportMapModel copyMapModel = mapModel.copy();
				String path = copyMapModel.getNameSpace()+"/"+copyMapModel.getMapGroupName()+"/"+copyMapModel.getMapName();
				// Selection compares the copy's getPath() with each requested map's getMapPath().
				// A null request list selects every map.
				if(checkMapNeedCollect(importMapModelList,copyMapModel.getPath()))
				{
					needImport = true;
					allMapModel.put(path,copyMapModel);
				}
				else
				{
					needImport = false;
				}
			}
			
			if(!needImport)
				continue;
			
			IMapCollectable collector = MapCollectorFactory.getCollector(zipEntryPath);
			if(collector!=null)
			{
				collector.collect(zis, mapModel, allMapModel);
			}
		}
		
		return allMapModel;
		}
		finally
		{
			CloseUtil.close(new Closeable[]{zis});
		}
	}
	
	/**
	 * Returns true at the first requested map whose path equals mapPath. An empty list selects
	 * nothing, while a null list selects everything.
	 */
	private boolean checkMapNeedCollect(List<ExportMapModel> importMapModelList,String mapPath)
	{
		if(importMapModelList == null)
			return true;
		for(int i = 0;i<importMapModelList.size();i++)
		{
			ExportMapModel mapModel = importMapModelList.get(i);
			if(mapModel.getMapPath().equals(mapPath))
				return true;
		}
		return false;
	}
	
	/**
	 * Parses the entry's bytes as XML and fills a group model from the root element.
	 */
	private ExportMapGroupModel parseMapGroupModelFromZipFile(ByteArrayInputStream is) throws XmlParsingException, IOException
	{
		IXmlElement element = XmlUtil.loadRootElement(is);
		ExportMapGroupModel mapGroupProperty = new ExportMapGroupModel();
		mapGroupProperty.fromXml(element);
		return mapGroupProperty;
	}
	
	/**
	 * Parses the entry's bytes as XML and fills a map model from the root element.
	 */
	private ExportMapModel parseMapModelFromZipFile(ByteArrayInputStream is) throws XmlParsingException, IOException, ModelParseException
	{
		IXmlElement element = XmlUtil.loadRootElement(is);
		ExportMapModel mapProperty = new ExportMapModel();
		mapProperty.fromXml(element);
		return mapProperty;
	}

	/**
	 * Builds a two-level tree of the user namespace. There is one node for each group that has at
	 * least one map, and each group node holds a node for every map with its id and type. A group
	 * node stores the group id in its map id field.
	 */
	public final FolderNode getExportMapFolder() throws AbstractIntegratedException,ImExportException
	{
		FolderNode root = new FolderNode();
		List<MapGroupVO> mapGroupList = null;
		try {
			mapGroupList = getMapManageDao().loadMapGroupList(NameSpace.user.getCode());
			for(int i=0;i<=mapGroupList.size()-1;i++)
			{
				MapGroupVO mapGroupVO = mapGroupList.get(i);
				List<MapVO> mapVOList = getMapManageDomin().loadMapList(mapGroupVO.getMapGroupId());
				if(mapVOList.size()>0){
					FolderNode mapGroupNode = new FolderNode();
					mapGroupNode.setName(mapGroupVO.getMapGroupName());
					mapGroupNode.setMapId(mapGroupVO.getMapGroupId());
					root.addChild(mapGroupNode);
					for(int j=0;j<mapVOList.size();j++){
						MapVO mapVO = mapVOList.get(j);
						FolderNode mapNode = new FolderNode();
						mapNode.setName(mapVO.getMapName());
						mapNode.setMapId(mapVO.getMapId());
						mapNode.setMapType(mapVO.getMapType().toString());
						mapGroupNode.addChild(mapNode);
					}
				}
					
			}
		} catch (MapException e) {
			throw new ImExportException(e);
		} catch (SQLException e) {
			throw new ImExportException(e);
		}
		return root;
	}
	
	/**
	 * Builds the same group/map tree from an archive without saving anything. Each group property
	 * entry maps its folder id to the group's name, so a map under a known folder id is shown
	 * under the group name instead. This only works when the group entry comes before its maps.
	 * Any failure, including a checked parse error, becomes ImportMapFileParseException.
	 */
	public FolderNode parseMapZipFile(IFileVisitor zipFile) throws ImportMapFileParseException
	{
		Map<String,String> mapGroupUuidMap = new HashMap<String,String>();
		FolderNode root = new FolderNode();
		InputStream in = null;
		ZipInputStream zis = null;
		try 
		{
			in = zipFile.getInputStream();
			zis = new ZipInputStream(in);
			ZipEntry zipEntry = null;
			while ((zipEntry = zis.getNextEntry()) != null)
			{
				String zipEntryName = zipEntry.getName();
				String[] zipEntryPath = parseEntryNameToList(zipEntryName);  
				if(zipEntryName.endsWith("qing-map-group.xml"))
				{
					ByteArrayInputStream byteArrayInputStream = ImportUtil.getInputStreamFromZipInputStream(zis);
					ExportMapGroupModel mapGroupProperty = parseMapGroupModelFromZipFile(byteArrayInputStream);
					if(mapGroupProperty.getId() != null && mapGroupProperty.getName() != null)
						mapGroupUuidMap.put(mapGroupProperty.getId(), mapGroupProperty.getName());
				}
				if(zipEntryName.endsWith("qing-map.xml"))
				{
					ByteArrayInputStream byteArrayInputStream = ImportUtil.getInputStreamFromZipInputStream(zis);
					ExportMapModel mapProperty = parseMapModelFromZipFile(byteArrayInputStream);
					if(zipEntryPath != null && mapGroupUuidMap.get(zipEntryPath[0]) != null)
					{
						zipEntryPath[0] = mapGroupUuidMap.get(zipEntryPath[0]);
					}
					// A map entry whose name has no slash gets a null group name.
					String mapGroupName = null;
					if(zipEntryPath != null){
						mapGroupName = zipEntryPath[0];
					}
					addMapFloderNode(root, mapProperty, mapGroupName);
				}				
				
			}
		} 
		catch (Exception e) 
		{
			throw new ImportMapFileParseException(e);
		}
		finally
		{
			CloseUtil.close(new Closeable[]{zis});
		}
		
		return root;
	}
	
	/**
	 * Reuses the root child whose name equals mapGroupName. Otherwise it adds a new group node
	 * that takes its id from the map's group id. It then adds a node for the map under that group.
	 */
	private void addMapFloderNode(FolderNode root,ExportMapModel mapProperty,String mapGroupName) throws AbstractIntegratedException, SQLException
	{
		FolderNode mapGroupFolderNode = new FolderNode();
		mapGroupFolderNode.setName(mapGroupName);

		if(root.getChildCount() != 0 && root.containChild(mapGroupFolderNode))
		{
			for(int i=0; i<root.getChildCount();i++)
			{
				FolderNode child = root.getChildren().get(i);
				if(child.getName().equals(mapGroupName))
				{
					mapGroupFolderNode = child;
					break;
				}
			}

		}
		else
		{
			mapGroupFolderNode.setMapId(mapProperty.getMapGroupId());
			root.addChild(mapGroupFolderNode);
		}

		
		FolderNode mapFolderNode = new FolderNode();
		mapFolderNode.setName(mapProperty.getMapName());
		mapFolderNode.setMapId(mapProperty.getMapId());
		mapFolderNode.setMapType(mapProperty.getMapType().toString());
		mapGroupFolderNode.addChild(mapFolderNode);
	}
	
	/**
	 * Splits on backslashes when the name has one, otherwise on forward slashes, and otherwise
	 * returns null. For example, Sales/Regions/x.xml gives Sales, Regions and x.xml, while top.xml
	 * gives null. A name containing both kinds is split only on backslashes.
	 */
	public static String[] parseEntryNameToList(String zipEntryName){  
		String[] zipEntryPath = null;
		if(zipEntryName.contains("\\"))
        {
			zipEntryPath = zipEntryName.split("\\\\");
        }
        else if(zipEntryName.contains("/"))
        {
        	zipEntryPath = zipEntryName.split("/");
        }
        
        return zipEntryPath;
    }
}
