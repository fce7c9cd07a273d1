/*
 * Imports one map (大屏) from an unpacked import package into the database and the persistent file
 * store, for use inside a transaction that the caller owns. doImportWithoutTx finds the package
 * entry whose id matches the old map id and builds a MapVO from it. saveMapWithoutTx then finds or
 * creates the map group and tries to insert the map. On a duplicate name it follows the package's
 * source strategy: rename, overwrite, or reuse the existing map. Map content files are copied from
 * temp upload files, which are keyed by old map id, into persistent MAP files. The copied files
 * are appended to the ImportParamModel's success list, and the files of any overwritten map are
 * appended to its delete list.
 */
package com.dornemex.abi.imexport.importer.pkg.source;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.namespace.NameSpace;
import com.dornemex.abi.filesystem.manager.CopyWriteCall;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.imexport.importer.pkg.model.ImportParamModel;
import com.dornemex.abi.imexport.model.MetaTypeEnum;
import com.dornemex.abi.imexport.model.PackageMeta;
import com.dornemex.abi.imexport.model.resource.QingMap;
import com.dornemex.abi.imexport.model.resource.Resources;
import com.dornemex.abi.imexport.util.ImExportUtil;
import com.dornemex.abi.manage.imexport.model.vo.ExportThemeVO;
import com.dornemex.abi.map.dao.MapDesignerDao;
import com.dornemex.abi.map.dao.MapManageDao;
import com.dornemex.abi.map.domain.MapManageDomain;
import com.dornemex.abi.map.exception.MapDuplicateNameException;
import com.dornemex.abi.map.exception.MapException;
import com.dornemex.abi.map.exception.MapGroupDuplicateNameException;
import com.dornemex.abi.map.imexport.MapImExportDomain;
import com.dornemex.abi.map.model.MapGroupVO;
import com.dornemex.abi.map.model.MapModelContent;
import com.dornemex.abi.map.model.MapPO;
import com.dornemex.abi.map.model.MapType;
import com.dornemex.abi.map.model.MapVO;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MapImporter {

    /**
     * The three collaborators set through the setters below; they must be set before any import
     * call, because the lazily built domain and DAOs copy them when first created.
     */
    private UserContext userContext;
    private ITransactionManagement tx;
    private IDBExecutor dbExecutor;

    private MapManageDomain mapManageDomain;
    private MapDesignerDao mapDesignerDao;
    private MapManageDao mapManageDao;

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
     * Built once, on first use, from the current userContext, dbExecutor and tx; setter calls made
     * after that point do not reach this cached instance.
     */
    private MapManageDomain getMapManageDomin() {
        if (this.mapManageDomain == null) {
            this.mapManageDomain = new MapManageDomain();
            this.mapManageDomain.setDBExecutor(this.dbExecutor);
            this.mapManageDomain.setUserContext(this.userContext);
            this.mapManageDomain.setTx(this.tx);
        }
        return this.mapManageDomain;
    }

    /**
     * Lazily created and cached like the domain above; only the DB executor is passed on.
     */
    private MapDesignerDao getMapDesignerDao() {
        if (this.mapDesignerDao == null) {
            this.mapDesignerDao = new MapDesignerDao();
            this.mapDesignerDao.setDBExecutor(this.dbExecutor);
        }
        return this.mapDesignerDao;
    }

    private MapManageDao getMapManageDao() {
        if (this.mapManageDao == null) {
            this.mapManageDao = new MapManageDao();
            this.mapManageDao.setDBExecutor(this.dbExecutor);
        }
        return this.mapManageDao;
    }

    /**
     * 大屏正式导入
     */
    public String doImportWithoutTx(ImportParamModel importParamModel, String oldMapId)
            throws MapException, AbstractIntegratedException, SQLException {
        // Looks for the package's QingMap entry whose id equals oldMapId; the first match wins.
        PackageMeta meta = importParamModel.getPackageMeta();
        Resources resources = meta.getResources();
        List<QingMap> qingMaps = resources.getQingMaps();
        QingMap importMap = null;
        for (QingMap qingMap : qingMaps) {
            if (oldMapId.equals(qingMap.getId())) {
                importMap = qingMap;
                break;
            }
        }
        // An id that is not in the package yields null, and no id mapping is recorded.
        if(importMap == null){
            return null;
        }
        // Maps imported by the preset user go to the system namespace; every other user writes to
        // the user namespace.
        NameSpace nameSpace = this.userContext.getUserId().equals(IntegratedHelper.getPresetUserId()) ? NameSpace.system : NameSpace.user;
        String groupName = importMap.getCategoryName();
        String name = importMap.getName();
        // Without map permission, a package of type pkg writes nothing: the id of an existing map
        // with the same group and name is returned (or null), and importIds is not updated in this
        // branch.
        if (!IntegratedHelper.checkMapPermission(this.userContext)&&importParamModel.getPackageMeta().getType().equals(MetaTypeEnum.pkg.name())) {
            return this.getMapIdByGroupNameAndMapName(groupName, name);
        }

        String desc = importMap.getDesc();
        String version = importMap.getVersion();
        MapVO mapVO = new MapVO();
        mapVO.setMapDescription(desc);
        mapVO.setMapGroupName(groupName);
        mapVO.setMapName(name);
        mapVO.setMapType(MapType.Map);
        mapVO.setNameSpace(nameSpace.getCode());
        mapVO.setVersion(version);
        // The result may be null, for example under a strategy other than rename or overwrite when
        // no matching existing map is found; that null is still stored as the mapping for
        // oldMapId.
        String mapId = this.saveMapWithoutTx(importParamModel, mapVO, oldMapId);
        importParamModel.getImportIds().put(oldMapId, mapId);
        return mapId;
    }

    /**
     * Resolves a map id in two lookups: the group by name, then the Map-type map by group id and
     * name; a missing group or map gives null.
     */
    private String getMapIdByGroupNameAndMapName(String groupName, String name) throws AbstractIntegratedException, MapException {
        MapGroupVO mapGroupVO = this.getMapManageDomin().loadMapGroupByName(groupName);
        if(mapGroupVO != null){
            MapVO oldMapVO = this.getMapManageDomin().loadMapByNameAndGroupId(mapGroupVO.getMapGroupId(),name,MapType.Map.toPersistance());
            if(oldMapVO != null){
                return oldMapVO.getMapId();
            }
        }
        return null;
    }

    private String saveMapWithoutTx(ImportParamModel importParamModel,MapVO mapVO, String oldMapId) throws MapException,
            AbstractIntegratedException, SQLException {
        String sourceStrategy = importParamModel.getSourceStrategy();
        // Enum.valueOf throws on a null or unknown strategy name, so the package must carry one of
        // the StrategyType constant names.
        ExportThemeVO.StrategyType sourceStrategyEnum = ExportThemeVO.StrategyType.valueOf(sourceStrategy);
        String mapGroupName = mapVO.getMapGroupName();
        String mapGroupId = null;
        MapGroupVO mapGroupVO = null;
        // Reuses the group with this name or creates it. If creation hits a duplicate-name
        // exception, it is only logged and mapGroupId stays null, so the map is then saved with a
        // null group id.
        try {
            mapGroupVO = getMapManageDomin().loadMapGroupByName(mapGroupName);
            if (mapGroupVO == null) {
                mapGroupVO = new MapGroupVO();
                mapGroupVO.setMapGroupName(mapGroupName);
                mapGroupId = getMapManageDomin().saveMapGroupWithoutTx(mapGroupVO);
            } else {
                mapGroupId = mapGroupVO.getMapGroupId();
            }
        } catch (MapGroupDuplicateNameException e) {
            LogUtil.error(e.getMessage(), e);
        }

        NameSpace nameSpace = this.userContext.getUserId().equals(IntegratedHelper.getPresetUserId()) ? NameSpace.system : NameSpace.user;
        String userId = this.userContext.getUserId();
        mapVO.setMapGroupId(mapGroupId);
        Date createDate = new Date();
        // New and overwritten rows alike get the current user as creator and updater, and the same
        // timestamp as create and modify date.
        MapPO mapPO = mapVO.toMapPO();
        mapPO.setMapCreateDate(createDate);
        mapPO.setMapModifyDate(createDate);
        mapPO.setCreatorId(userId);
        mapPO.setUpdaterId(userId);
        String mapId = null;
        mapPO.setNameSpace(nameSpace);

        // 尝试创建
        try {
            mapId = this.getMapManageDao().saveMap(mapPO);
            mapPO.setMapId(mapId);
            this.saveMapContentWithoutTx(importParamModel, oldMapId, mapId);
            this.getMapManageDomin().updateRefToIdWithoutTx(mapGroupVO, mapPO);
        } catch (MapDuplicateNameException e) {
            if (sourceStrategyEnum != null) {
                if (ExportThemeVO.StrategyType.rename == sourceStrategyEnum) {
                    // Rename: the name gets suffixes until it is free, and then the insert and
                    // content save are repeated under the new name, which replaces the name in
                    // mapPO.
                    addNameSuffix(mapVO);
                    mapPO.setMapName(mapVO.getMapName());
                    mapId = this.getMapManageDao().saveMap(mapPO);
                    mapPO.setMapId(mapId);
                    this.saveMapContentWithoutTx(importParamModel, oldMapId, mapId);
                } else if (ExportThemeVO.StrategyType.overwrite == sourceStrategyEnum) {
                    //覆盖导入  数据库中去比版本号
                    MapVO oldMapVO = this.getMapManageDomin().loadMapByNameAndGroupId(mapVO.getMapGroupId(),
                            mapVO.getMapName(), mapVO.getMapType().toPersistance());
                    mapId = oldMapVO.getMapId();
                    mapPO.setMapId(mapId);
                    if (nameSpace == NameSpace.system) {
                        // 大屏只判断版本  数据库中版本小于当前导入版本才更新，否则不更新
                        String dbVersion = oldMapVO.getVersion();
                        String version = mapPO.getVersion();
                        if (!MapImExportDomain.checkMapDBVersionIsNewest(dbVersion, version)) {
                            updateMapAndContent(importParamModel, oldMapId, mapPO, mapId);
                        }
                    } else {
                        updateMapAndContent(importParamModel, oldMapId, mapPO, mapId);
                    }

                } else {
                    // Any other strategy keeps the existing map: nothing is written, and the
                    // existing id is returned if a same-named map is found in the group, otherwise
                    // null.
                    mapId = null;
                    mapGroupVO = getMapManageDomin().loadMapGroupByName(mapGroupName);
                    if (mapGroupVO != null) {
                        //根据大屏名称 分组id去 拿的大屏
                        MapVO oldMapVO = this.getMapManageDomin().loadMapByNameAndGroupId(mapGroupVO.getMapGroupId(),mapVO.getMapName(), MapType.Map.toPersistance());
                        if (oldMapVO != null) {
                            this.getMapManageDomin().updateRefToIdWithoutTx(mapGroupVO, mapPO);
                            mapId = oldMapVO.getMapId();
                        }

                    }
                }
                // Runs after whichever strategy branch handled the duplicate, including the rename
                // path, which skipped this call inside its own branch.
                this.getMapManageDomin().updateRefToIdWithoutTx(mapGroupVO, mapPO);
            }
        }
        return mapId;
    }

    /**
     * The order matters: the old content row is read for its file names before deleteMapContent
     * removes it; after that the new content is saved under the same map id.
     */
    private void updateMapAndContent(ImportParamModel importParamModel, String oldMapId,
                                     MapPO mapPO, String mapId)
            throws AbstractIntegratedException, SQLException, MapException {
        this.addNeedDeleteFile(importParamModel, mapId);
        this.getMapManageDao().updateMap(mapPO);
        this.getMapDesignerDao().deleteMapContent(mapId);
        this.saveMapContentWithoutTx(importParamModel, oldMapId, mapId);
    }

    /**
     * 记录被覆盖大屏原有的附件文件，供后续删除
     */
    private void addNeedDeleteFile(ImportParamModel importParamModel, String mapId)
            throws AbstractIntegratedException, SQLException {
        // Each file name of the existing content row is queued for deletion once. The indexOf
        // check skips names already queued, for example when the same map is overwritten twice in
        // one import, and null names are skipped. A missing content row queues nothing.
        MapModelContent mapModelContent = this.getMapDesignerDao().loadMapContent(mapId);
        if (mapModelContent != null) {
            String modelFileName = mapModelContent.getMapModelFileName();
            String configFileName = mapModelContent.getMapConfigFileName();
            String svgFileName = mapModelContent.getMapSvgFileName();
            String imageFileName = mapModelContent.getImageFileName();
            String thumbnailFileName = mapModelContent.getMapThumbnailFileName();
            if (modelFileName != null) {
                if (importParamModel.getNeedDeleteMapFile().indexOf(modelFileName) == -1) {
                    importParamModel.addNeedDeleteMapFile(modelFileName);
                }
            }
            if (configFileName != null) {
                if (importParamModel.getNeedDeleteMapFile().indexOf(configFileName) == -1) {
                    importParamModel.addNeedDeleteMapFile(configFileName);
                }
            }
            if (svgFileName != null) {
                if (importParamModel.getNeedDeleteMapFile().indexOf(svgFileName) == -1) {
                    importParamModel.addNeedDeleteMapFile(svgFileName);
                }
            }
            if (imageFileName != null) {
                if (importParamModel.getNeedDeleteMapFile().indexOf(imageFileName) == -1) {
                    importParamModel.addNeedDeleteMapFile(imageFileName);
                }
            }
            if (thumbnailFileName != null) {
                if (importParamModel.getNeedDeleteMapFile().indexOf(thumbnailFileName) == -1) {
                    importParamModel.addNeedDeleteMapFile(thumbnailFileName);
                }
            }
        }
    }

    private void saveMapContentWithoutTx(ImportParamModel importParamModel, String oldMapId, String mapId)
            throws MapException, AbstractIntegratedException, SQLException {
        // Temp files are keyed by the old map id plus a suffix; for old id m1 the model file is
        // looked up under m1.model and the background image under m1.background-image.
        Map<String, String> tempFile = importParamModel.getTempFile();
        List<IFile> successImportFiles = importParamModel.getSuccessImportFiles();
        String modelTempFileName = tempFile.get(oldMapId + ".model");
        String svgTempFileName = tempFile.get(oldMapId + ".svg");
        String configTempFileName = tempFile.get(oldMapId + ".config");
        String thumbnailTempFileName = tempFile.get(oldMapId + ".thumbnail");
        String backgroundImageTempFileName = tempFile.get(oldMapId + ".background-image");
        // Each present temp file is copied to a new persistent file before the completeness check
        // below runs.
        IFile imageFile = this.importMapFile(backgroundImageTempFileName);
        IFile modelFile = this.importMapFile(modelTempFileName);
        IFile svgFile = this.importMapFile(svgTempFileName);
        IFile configFile = this.importMapFile(configTempFileName);
        IFile thumbnailFile = this.importMapFile(thumbnailTempFileName);
        // Model, SVG, config and thumbnail are all required for a content row; the background
        // image is optional. If any required file is missing, no row is saved and none of the
        // files is added to the success list.
        if (modelFile != null && svgFile != null && configFile != null && thumbnailFile != null) {
            MapModelContent mapModelContent = new MapModelContent();
            if (imageFile != null) {
                mapModelContent.setImageFileName(imageFile.getName());
                successImportFiles.add(imageFile);
            }
            mapModelContent.setMapConfigFileName(configFile.getName());
            mapModelContent.setMapModelFileName(modelFile.getName());
            mapModelContent.setMapSvgFileName(svgFile.getName());
            mapModelContent.setMapThumbnailFileName(thumbnailFile.getName());
            mapModelContent.setMapId(mapId);
            mapModelContent.setCreateDate(new Date());
            this.getMapDesignerDao().saveMapContent(mapModelContent);
            // Files are added to the success list only after saveMapContent returns, so a failing
            // insert leaves the list unchanged.
            successImportFiles.add(svgFile);
            successImportFiles.add(configFile);
            successImportFiles.add(thumbnailFile);
            successImportFiles.add(modelFile);
        }
    }

    /**
     * Copies a temp upload file into a newly created persistent MAP file and returns that file. A
     * temp file that does not exist gives null. An IOException while copying is rethrown as
     * MapException.
     */
    public IFile importMapFile(String fileName) throws MapException {
        IFileVisitor fileVisitor = FileFactory.newFileVisitor(TempFileType.UPLOAD, fileName);
        if (fileVisitor.exists()) {
            IFile file = FileFactory.newPersistentFile(this.userContext, null, PersistentFileType.MAP);
            try {
                InputStream sis = fileVisitor.getInputStream();
                file.write(new CopyWriteCall(sis, false), true);
                return file;
            } catch (IOException e) {
                throw new MapException(e);
            }
        }
        return null;
    }

    /**
     * Starts from the current name and applies ImExportUtil.rename repeatedly, checking each
     * candidate against the same group, type and namespace until no map with that name exists. The
     * map name on the VO is then replaced with the final name.
     */
    private void addNameSuffix(MapVO mapVO) throws AbstractIntegratedException, SQLException {
        String mapName = mapVO.getMapName();
        String mapGroupId = mapVO.getMapGroupId();
        String mapType = mapVO.getMapType().toPersistance();
        String mapId = mapVO.getMapId();
        NameSpace nameSpace = this.userContext.getUserId().equals(IntegratedHelper.getPresetUserId()) ? NameSpace.system
                : NameSpace.user;
        boolean imageNameDuplicate = getMapManageDao().checkMapNameExist(mapName, mapGroupId, mapType, mapId, nameSpace.getCode());
        while(imageNameDuplicate){
            mapName = ImExportUtil.rename(mapName);
            imageNameDuplicate = getMapManageDao().checkMapNameExist(mapName, mapGroupId, mapType, mapId, nameSpace.getCode());
        }
        mapVO.setMapName(mapName);
    }
}
