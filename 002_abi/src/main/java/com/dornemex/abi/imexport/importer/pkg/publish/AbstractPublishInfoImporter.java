/*
 * Imports one exported publish record into the current environment and hands the rebuilt pieces to
 * an overridable save step. savePublishWithoutTx drives the flow: it swaps the exported publish id
 * for the mapped new one, rebuilds permission entries for viewers that exist locally, collects
 * per-type no-operation values and resolves each schema's outside references. Code references go
 * to CodeImporter; map references are imported or looked up by path. It then loads each schema's
 * model book from a temp upload file, builds a fresh PublishPO through a target-specific domain,
 * remaps the parent path and calls doSavePublishInfo. Helper importers, the map domain and the
 * label DAO are created lazily from the user context, executor and transaction, so the setters
 * must run before the first import.
 */
package com.dornemex.abi.imexport.importer.pkg.publish;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.namespace.NameSpace;
import com.dornemex.abi.common.ref.model.PathModel;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.imexport.importer.pkg.model.ImportParamModel;
import com.dornemex.abi.imexport.importer.pkg.source.CodeImporter;
import com.dornemex.abi.imexport.importer.pkg.source.MapImporter;
import com.dornemex.abi.imexport.model.SchemaInfo;
import com.dornemex.abi.imexport.model.SchemaObject;
import com.dornemex.abi.imexport.model.publish.AbstractPublishObject;
import com.dornemex.abi.imexport.model.publish.LongerSquarePublishObject;
import com.dornemex.abi.imexport.model.publish.embedded.EmbeddedPublishObject;
import com.dornemex.abi.manage.exception.EncryptedLicenseCheckException;
import com.dornemex.abi.manage.exception.ImportThemeException;
import com.dornemex.abi.manage.model.ThemeVO;
import com.dornemex.abi.map.domain.MapManageDomain;
import com.dornemex.abi.map.exception.MapException;
import com.dornemex.abi.map.imexport.model.ExportMapModel;
import com.dornemex.abi.publish.dao.PubPermissionLabelDao;
import com.dornemex.abi.publish.exception.PublishException;
import com.dornemex.abi.publish.model.AbstractPublishSourceModel;
import com.dornemex.abi.publish.model.PermissionInfo;
import com.dornemex.abi.publish.model.PermissionObject;
import com.dornemex.abi.publish.model.PermissionTypeEnum;
import com.dornemex.abi.publish.model.PublishOperPermissionsObject;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishSchemaModel;
import com.dornemex.abi.publish.model.PublishTarget;
import com.dornemex.abi.publish.target.AbstractPublishTargetImexportDomain;
import com.dornemex.abi.publish.target.PublishTargetImexportDomainFactory;
import com.dornemex.abi.schema.model.SchemaAttrVO;
import com.dornemex.abi.schema.model.SchemaBO;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.ModelBookUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A concrete class whose doSavePublishInfo body is empty, so calling savePublishWithoutTx on it
 * alone does all the preparation but stores nothing.
 */
public class AbstractPublishInfoImporter {
    
    /**
     * The user context, transaction and executor are passed on to every lazily built helper and
     * are read once, at that helper's first use.
     */
    protected UserContext userContext;
    protected ITransactionManagement tx;
    protected IDBExecutor dbExecutor;
    private PubPermissionLabelDao permissionLabelDao;

    /**
     * Builds the DAO on first call from whatever dbExecutor holds then; a later setDBExecutor call
     * does not replace an already built DAO.
     */
    protected PubPermissionLabelDao getPubPermissionLabelDao() {
        if (permissionLabelDao == null) {
            this.permissionLabelDao = new PubPermissionLabelDao(dbExecutor);
        }
        return permissionLabelDao;
    }

    /**
     * Cached helpers, each created on first use with the user context, executor and transaction
     * current at that moment.
     */
    private MapImporter mapImporter;//地图
    private MapManageDomain mapManageDomain;//地图Domain
    private CodeImporter codeImporter; //代码片段
    

    public UserContext getUserContext() {
        return userContext;
    }

    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    public ITransactionManagement getTx() {
        return tx;
    }

    public void setTx(ITransactionManagement tx) {
        this.tx = tx;
    }

    public IDBExecutor getDBExecutor() {
        return dbExecutor;
    }

    public void setDBExecutor(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    /*
     * 方法: getMapImporter 
     * 描述: 获取地图导入对象
     * @return
     */
    private MapImporter getMapImporter(){
        // Created once and reused, so map imports for all schemas of this importer share one
        // MapImporter.
        if(mapImporter == null) {
            mapImporter = new MapImporter();
            mapImporter.setDBExecutor(dbExecutor);
            mapImporter.setUserContext(userContext);
            mapImporter.setTx(tx);
        }
        return mapImporter;
    }
    
    /*
     * 方法: getMapManageDomain 
     * 描述: 获取地图domain对象
     * @return
     */
    private MapManageDomain getMapManageDomain(){
        if(mapManageDomain == null) {
            mapManageDomain = new MapManageDomain();
            mapManageDomain.setDBExecutor(dbExecutor);
            mapManageDomain.setUserContext(userContext);
            mapManageDomain.setTx(tx);
        }
        return mapManageDomain;
    }
    
    /*
     * 方法: getCodeImporter 
     * 描述: 获取代码导入对象
     * @return
     */
    private CodeImporter getCodeImporter() {
        if(codeImporter == null) {
            // Same lazy pattern as the map helpers, but the three shared values go in through the
            // constructor instead of setters.
            codeImporter = new CodeImporter(userContext, dbExecutor, tx);
        }
        return codeImporter;
    }

    /**
     * Entry point for one publish object. The import parameters must map the exported publish id
     * in getNewPublishIdMap; otherwise the id becomes null. The importIds map is updated as a side
     * effect of map imports.
     */
    public void savePublishWithoutTx(AbstractPublishObject publishObj, ThemeVO subjectVO, ImportParamModel importParamModel) throws IOException,
            AbstractException, SQLException, XmlParsingException {
        
        // importIds maps exported object ids to their imported ids and is shared across calls;
        // tempFile maps content-file names from the package to their extracted temp paths.
        Map<String,String> importIds = importParamModel.getImportIds();
        Map<String,String> tempFile = importParamModel.getTempFile();

        //权限对象
        List<PermissionObject> permissionObjs = publishObj.getPermissionObjs();
        //操作权限对象
        List<PublishOperPermissionsObject> publishOperPermissionsObjects = publishObj.getPublishOperPermissionsObjects();
        //发布目标
        PublishTarget publishTarget = publishObj.getPublishTarget();
        //发布建模对象
        List<SchemaObject> publishSchemaObjs = new ArrayList<>(10);
        if(publishObj instanceof LongerSquarePublishObject) {
            publishSchemaObjs = ((LongerSquarePublishObject) publishObj).getSchemaObjs();
        } else if(publishObj instanceof EmbeddedPublishObject) {
            publishSchemaObjs = ((EmbeddedPublishObject) publishObj).getSchemaObjs();
        }
        //导入的发布数据封装到对象
        PublishPO publishPO = publishObj.getPublishPO();
        // The exported id is kept before publishPO's id is overwritten, because the preset-user
        // branch and doSavePublishInfo still need it.
        final String exportPublishId = publishPO.getId();
        
        String newPublishId = importParamModel.getNewPublishIdMap().get(exportPublishId); //获取newPublishId 
        // Mutates the caller's PublishPO in place, so the object inside publishObj carries the new
        // id from here on.
        publishPO.setId(newPublishId);
        
        // Permission entries are built before the empty-schema check, so their lookups run even
        // when nothing is saved afterwards.
        List<PermissionInfo> permInfos = getPermInfos(permissionObjs, newPublishId, publishPO.getSpaceId());
        //视图操作权限
        Map<String, Integer> noOperValueMap = new HashMap<>(16);
        // If two operation-permission entries share a type, the later one overwrites the earlier
        // value in the map.
        if(publishOperPermissionsObjects != null) {
            for(PublishOperPermissionsObject publishOperPermissionsObject : publishOperPermissionsObjects) {
                noOperValueMap.put(publishOperPermissionsObject.getPublishOperPermissionsPO().getType(), publishOperPermissionsObject.getPublishOperPermissionsPO().getNoOperAuthValue());
            }
        }
        
        // 没有建模对象则不导入
        if(CollectionUtils.isEmpty(publishSchemaObjs)) {
            // Returning here skips outside-reference imports, publish creation and the save hook
            // entirely for publish objects without schemas.
            return;
        }
        
        //发布数据源                
        List<AbstractPublishSourceModel> publishSchemaModelList = getSchemaModels(publishSchemaObjs,tempFile,importIds,importParamModel);
        // The domain is chosen by the target type; getNewPublishPO accepts a null domain and then
        // starts from an empty PublishPO.
        AbstractPublishTargetImexportDomain publishTargetImexportDomain = PublishTargetImexportDomainFactory.createPublishTargetImexportDomain
                (userContext, tx, dbExecutor, null, publishTarget.getTargetType());
        //预置用户沿用导出的发布ID
        PublishPO newPublishPO;
        // Preset user keeps the exported id. Example: exported "p1" maps to "p9"; the preset user
        // gets a new PublishPO and permissions with "p1", any other user gets "p9". publishPO
        // itself keeps "p9" in both cases.
        if(IntegratedHelper.getPresetUserId().equals(userContext.getUserId())) {
            newPublishPO = getNewPublishPO(publishTargetImexportDomain, publishTarget, tempFile, publishPO,exportPublishId,noOperValueMap);
            for(PermissionInfo permissionInfo: permInfos) {
                permissionInfo.setPublishId(exportPublishId);
            }
        }else {
            newPublishPO = getNewPublishPO(publishTargetImexportDomain, publishTarget, tempFile, publishPO,newPublishId,noOperValueMap);
        }

        //处理父级全路径 
        modifyParentFullPath(publishPO, importParamModel, newPublishPO);
        
        // Both the original PublishPO (now carrying the mapped id) and the rebuilt one are passed,
        // together with the exported id, so the hook can relate old and new records.
        doSavePublishInfo(publishObj, subjectVO, importParamModel, exportPublishId,
                permInfos, publishSchemaModelList, publishPO, newPublishPO);
    }

    /**
     * 方法: doSavePublishInfo 
     * 描述: 保存发布信息，由子类实现
     * @param publishObj
     * @param subjectVO
     * @param importParamModel
     * @param exportPublishId
     * @param permInfos
     * @param publishSchemaModelList
     * @param publishPO
     * @param newPublishPO
     */
    public void doSavePublishInfo(AbstractPublishObject publishObj, ThemeVO subjectVO, ImportParamModel importParamModel, String exportPublishId,
            List<PermissionInfo> permInfos, List<AbstractPublishSourceModel> publishSchemaModelList, PublishPO publishPO, PublishPO newPublishPO)
            throws IOException, PublishException, SQLException, AbstractIntegratedException, ImportThemeException, EncryptedLicenseCheckException,
            PersistentModelParseException, PersistentModelTooModernException, XmlParsingException {

    }

    // 将发布的所有对象按照其父级全路径长度进行正序排序
    public void sortPublishObjs(List<AbstractPublishObject> publishObjects) {

        // Sorts the list in place and stably. Example: paths "a,b" (length 3) and "a,b,c" (length
        // 5) order as 3 before 5; a missing PublishPO or path counts as length 0 and comes first.
        Collections.sort(publishObjects, new Comparator<AbstractPublishObject>() {
            @Override
            public int compare(AbstractPublishObject object1, AbstractPublishObject object2) {
                int object1Size = 0, object2Size = 0;
                if (object1.getPublishPO() != null && object1.getPublishPO().getParentPublishIdFullPath() != null) {
                    object1Size = object1.getPublishPO().getParentPublishIdFullPath().length();
                }

                if (object2.getPublishPO() != null && object2.getPublishPO().getParentPublishIdFullPath() != null) {
                    object2Size = object2.getPublishPO().getParentPublishIdFullPath().length();
                }
                return object1Size - object2Size;

            }
        });

    }

    /**
     * Creates fresh permission entries with new UUIDs and the current time, pointing at
     * newPublishId. Entries whose role, user or label cannot be found locally are dropped
     * silently, as are entries of any other type.
     */
    private List<PermissionInfo> getPermInfos(List<PermissionObject> permissionObjs, String newPublishId,String spaceId) throws
            AbstractIntegratedException, SQLException {
        // 权限对象封装处理
        List<PermissionInfo> permInfos = new ArrayList<>(10);
        if(permissionObjs != null) {
            for(PermissionObject permissionObj : permissionObjs) {
                PermissionInfo permissionInfo = permissionObj.getPermissionInfo();
                String viewId = permissionInfo.getViewerId();
                // Roles and users keep their exported viewer id, which is checked against local
                // names; a null name lookup means the viewer is skipped.
                if(permissionInfo.getType() == PermissionTypeEnum.role.getType() && IntegratedHelper.getRoleName(viewId) != null) {
                    //角色
                    PermissionInfo rolePermissionInfo = new PermissionInfo();
                    String roleUuid = UUID.randomUUID().toString();
                    rolePermissionInfo.setCreateTime(new Date());
                    rolePermissionInfo.setId(roleUuid);
                    rolePermissionInfo.setPublishId(newPublishId);
                    rolePermissionInfo.setType(1);
                    rolePermissionInfo.setViewerId(viewId);
                    permInfos.add(rolePermissionInfo);
                }else if(permissionInfo.getType() == PermissionTypeEnum.user.getType() && IntegratedHelper.getUserName(viewId) != null) {
                    //用户
                    PermissionInfo userPermissionInfo = new PermissionInfo();
                    String userUuid = UUID.randomUUID().toString();
                    userPermissionInfo.setCreateTime(new Date());
                    userPermissionInfo.setId(userUuid);
                    userPermissionInfo.setPublishId(newPublishId);
                    userPermissionInfo.setType(0);
                    userPermissionInfo.setViewerId(viewId);
                    permInfos.add(userPermissionInfo);
                }else if (permissionInfo.getType() == PermissionTypeEnum.perm_label.getType()) {
                    // Labels are matched by viewer name within the publish's space rather than by
                    // id, and the local label id replaces the exported one.
                    String permLabelId = getPubPermissionLabelDao().loadPermLabelIdByName(permissionObj.getViewerName(), spaceId);
                    if (StringUtils.isNotEmpty(permLabelId)) {
                        // 标签
                        PermissionInfo labelPermissionInfo = new PermissionInfo();
                        String id = UUID.randomUUID().toString();
                        labelPermissionInfo.setCreateTime(new Date());
                        labelPermissionInfo.setId(id);
                        labelPermissionInfo.setPublishId(newPublishId);
                        labelPermissionInfo.setType(4);
                        labelPermissionInfo.setViewerId(permLabelId);
                        permInfos.add(labelPermissionInfo);
                    }

                }
            }
        }
        return permInfos;
    }

    /**
     * Builds one source model per schema, in list order. Each schema's outside references are
     * resolved and rewritten before its model book is loaded and fixed, so fixReferences sees the
     * local ids.
     */
    private List<AbstractPublishSourceModel> getSchemaModels(List<SchemaObject> publishSchemaObjs, Map<String,String> tempFile, Map<String,String> importIds,
            ImportParamModel importParamModel) throws
            AbstractException, SQLException, XmlParsingException, IOException {
        List<AbstractPublishSourceModel> publishSchemaModelList = new ArrayList<>(publishSchemaObjs.size());
        for(int i = 0; i < publishSchemaObjs.size(); i++) {
            SchemaObject schemaObj = publishSchemaObjs.get(i);
            SchemaInfo schemaInfo = schemaObj.getSchemaInfo();
            SchemaBO schemaBO = schemaInfo.getSchemaBO();
            List<OutsideReference> outSideRefs = schemaObj.getOutSideRefs(); // 外部引用
            //对于外部引用 的处理
            if(CollectionUtils.isNotEmpty(outSideRefs)) {
                for(OutsideReference outsideReference : outSideRefs) {
                    // Only the exact string "Code" goes to the code importer; every other value,
                    // null included, is handled as a map reference.
                    if("Code".equals(outsideReference.getRefType())) {
                        getCodeImporter().importOutSideReference(importIds, importParamModel, outsideReference);
                    }else { // 地图引用
                        importMapOutsideReference(importIds, importParamModel, outsideReference);
                    }
                }
            }
            // The schema content file name is looked up in tempFile to find the extracted upload
            // file from which the model book is read.
            ModelBook modelBook = ModelBookUtil.fromFile(TempFileType.UPLOAD, tempFile.get(schemaInfo.getSchemaContentFile()));

            PublishSchemaModel publishSchemaModel = getImportSource(modelBook, schemaBO, outSideRefs);
            publishSchemaModelList.add(publishSchemaModel);
        }
        return publishSchemaModelList;
    }

    /**
     * Resolves one map reference. It uses importIds first so the same map is imported once.
     * Example: two schemas both refer to "m1"; the first imports it and stores "m1"→"m7", the
     * second reuses "m7" without importing again.
     */
    private void importMapOutsideReference(Map<String, String> importIds, ImportParamModel importParamModel,
            OutsideReference outsideReference) throws
            AbstractIntegratedException, SQLException, MapException {
        // The reference type is rewritten to "Map" whatever value it arrived with.
        outsideReference.setRefType("Map");
        String oldMapId = outsideReference.getRefToId();

        //根据oldMapId 获取导入后的地图ID
        String newMapId = null;
        if(importIds.get(oldMapId) != null) {
            newMapId = importIds.get(oldMapId);
        }else if(oldMapId != null) {
            // Imports the map inside the caller's transaction. A null result means no imported
            // map, and the reference falls back to a lookup by path below.
            newMapId = getMapImporter().doImportWithoutTx(importParamModel,oldMapId);
            /*将ID入map */
            if(newMapId != null) {
                importIds.put(oldMapId, newMapId);
            }

        }
        //  对于外部引用数据进行处理
        if(newMapId != null) {
            // Once a local id is known, the full path is cleared so the reference is resolved by
            // id alone.
            outsideReference.setRefToFullPath(null);
            outsideReference.setRefToId(newMapId);
            importIds.put(oldMapId, newMapId);
        }else {
            // No imported id: try to find an existing local map by the exported path.
            setOutsideReferenceRefId(outsideReference); // 地图配置id转换 
        }
    }

    /*
     * 方法: setOutsideReferenceRefId 
     * 描述: 地图配置id转换
     * @param outsideReference
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    private void setOutsideReferenceRefId(OutsideReference outsideReference) throws
            AbstractIntegratedException, SQLException {
        String mapFullPath = outsideReference.getRefToFullPath();
        if(StringUtils.isNotEmpty(mapFullPath)) {
            PathModel pathModel = JsonUtil.decodeFromString(mapFullPath, PathModel.class);
            if(pathModel != null) {
                String nameSpace = NameSpace.valueOf(pathModel.getNameSpace()).getCode();
                // Argument order is group name, then map name, then the namespace code derived
                // from the path's namespace name.
                ExportMapModel exportMapModel = getMapManageDomain().loadMapByNameAndGroupName(pathModel.getGroupName(), pathModel.getName(), nameSpace);
                if(exportMapModel != null) {
                    outsideReference.setRefToFullPath(null);
                    outsideReference.setRefToId(exportMapModel.getMapId());
                }else {
                    outsideReference.setRefToId(null);
                }
            }else {
                outsideReference.setRefToId(null);
            }
        }else {
            outsideReference.setRefToId(null);
        }
    }

    /**
     * Wraps a schema for publishing: six attributes are copied from the exported SchemaBO, and the
     * model book is kept together with the resolved references.
     */
    private PublishSchemaModel getImportSource(ModelBook modelBook, SchemaBO schemaBO, List<OutsideReference> outSideRefist) {
        PublishSchemaModel importSubjectSource = new PublishSchemaModel();
        SchemaAttrVO schemaAttrVO = new SchemaAttrVO();
        schemaAttrVO.setfId(schemaBO.getfId());
        schemaAttrVO.setSchemaName(schemaBO.getSchemaName());
        schemaAttrVO.setIsDefault(schemaBO.IsDefault());
        schemaAttrVO.setSource(schemaBO.getSource());
        schemaAttrVO.setSeq(schemaBO.getSeq());
        schemaAttrVO.setSchemaType(schemaBO.getSchemaType());
        importSubjectSource.setSchemaAttr(schemaAttrVO);
        
        if(CollectionUtils.isNotEmpty(outSideRefist)) {
            // Rewrites references inside the model book using the already resolved outside
            // references; it is skipped when there are none.
            modelBook.fixReferences(outSideRefist);
        }
        importSubjectSource.setSchemaContent(modelBook);
        
        return importSubjectSource;
    }

    /**
     * Starts from the target domain's PublishPO, or from an empty one if the domain is null, and
     * then overwrites ownership, timestamps, import flags, id and copied source attributes.
     */
    private PublishPO getNewPublishPO(AbstractPublishTargetImexportDomain publishTargetImexportDomain, PublishTarget publishTarget,
            Map<String,String> tempFile, PublishPO publishPO, String newPublishId, Map<String, Integer> noOperValueMap)
            throws AbstractIntegratedException, SQLException {
        PublishPO newPublishPO = new PublishPO();
        if(publishTargetImexportDomain != null) {
            //获取发布目标
            tempFile.put("spaceId",  publishPO.getSpaceId());
            newPublishPO = publishTargetImexportDomain.loadNewPublishPO(publishTarget,tempFile);
            tempFile.remove("spaceId");
        }
        // These values are set after the domain load, so they override anything the domain filled
        // into the same fields.
        newPublishPO.setCreatorId(userContext.getUserId());
        newPublishPO.setModifierId(userContext.getUserId());
        newPublishPO.setCreateTime(new Date());
        newPublishPO.setUpdateTime(new Date());
        newPublishPO.setSchemaId("currentAnalysisState");
        newPublishPO.setImport(true);
        newPublishPO.setTagId(publishPO.getTagId());
        newPublishPO.setTimingPush(false);
        // The id passed in is either the exported id (preset user) or the mapped new id, depending
        // on the caller's branch.
        newPublishPO.setId(newPublishId);
        newPublishPO.setOverwrite(publishPO.isOverwrite());
        // Old permissions are not carried over; only the entries rebuilt in getPermInfos apply.
        newPublishPO.setAddOldPermission(false);
        newPublishPO.setPublishTargetType(publishTarget.getTargetType());
        
        //复制发布对象属性
        newPublishPO.setCanAnalysis(publishPO.isCanAnalysis());
        newPublishPO.setCarryData(publishPO.isCarryData());
        newPublishPO.setName(publishPO.getName());
        newPublishPO.setPublishSourceType(publishPO.getPublishSourceType());
        newPublishPO.setFailedUserIds(publishPO.getFailedUserIds());
        newPublishPO.setNoOperValueMap(noOperValueMap);
        newPublishPO.setSpaceId(publishPO.getSpaceId());
        return newPublishPO;
    }

    /**
     * Maps each comma-separated exported parent id through getOverwriteFinalPublishIdMap and drops
     * ids without a mapping. Example: "a,b,c" with a→x and c→z becomes "x,z". A null exported path
     * leaves newPublishPO's path as the target domain set it.
     */
    private void modifyParentFullPath(PublishPO publishPO, ImportParamModel importParamModel, PublishPO newPublishPO) {
        if(publishPO.getParentPublishIdFullPath() != null) {
            String[] oldParentPublishIds = publishPO.getParentPublishIdFullPath().split(",");
            List<String> newParentPublishIdFullPath = new ArrayList<>(oldParentPublishIds.length);
            for(String oldParentPublishId : oldParentPublishIds) {
                if(importParamModel.getOverwriteFinalPublishIdMap().get(oldParentPublishId) != null) {
                    newParentPublishIdFullPath.add(importParamModel.getOverwriteFinalPublishIdMap().get(oldParentPublishId));
                }
            }
            newPublishPO.setParentPublishIdFullPath(StringUtils.join(newParentPublishIdFullPath.toArray(), ','));
        }
    }
}
