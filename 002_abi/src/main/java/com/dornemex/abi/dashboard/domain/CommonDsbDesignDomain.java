/*
 * Serves dashboard design-time requests by combining subject/theme, schema, publish, map and
 * analysis-center services, and stores dashboard model books as XML bytes. Every collaborator is
 * built lazily from the user context, transaction manager and DB executor passed to the
 * constructor, then reused for the life of the instance. Callers use it to build the theme folder
 * tree, load schema attributes after confirming a subject model has entities, and build reference
 * maps through one handler per reference type. When the target id is a publish id, the publish
 * operation list is added to the map. It also reports whether a publish's source theme can be
 * used, and caches model books under the reference map's file key.
 */
package com.dornemex.abi.dashboard.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.dashboard.cache.DashboardModelBookCache;
import com.dornemex.abi.dashboard.dao.DashboardDao;
import com.dornemex.abi.dashboard.exception.DashboardEncryptedLicenseException;
import com.dornemex.abi.dashboard.exception.DashboardException;
import com.dornemex.abi.dashboard.exception.ModelBookTemporaryStorageException;
import com.dornemex.abi.dashboard.exception.NotSelectMapException;
import com.dornemex.abi.dashboard.model.DashboardModelUtil;
import com.dornemex.abi.dashboard.model.ReferenceMap;
import com.dornemex.abi.dashboard.reference.IRefHandler;
import com.dornemex.abi.dashboard.reference.impl.RefHandlerFactory;
import com.dornemex.abi.data.exception.SubjectDataModelingException;
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.manage.domain.ThemeDomain;
import com.dornemex.abi.manage.domain.ThemeGroupDomain;
import com.dornemex.abi.manage.domain.impl.SubjectManageDomain;
import com.dornemex.abi.manage.exception.EncryptedLicenseCheckException;
import com.dornemex.abi.manage.model.FolderNode;
import com.dornemex.abi.manage.model.ThemeGroupVO;
import com.dornemex.abi.manage.model.ThemePO;
import com.dornemex.abi.manage.model.ThemeVO;
import com.dornemex.abi.map.dao.MapManageDao;
import com.dornemex.abi.map.model.MapVO;
import com.dornemex.abi.publish.dao.PublishInfoDao;
import com.dornemex.abi.publish.domain.CommonPublishDomain;
import com.dornemex.abi.publish.model.PublishInfoWithPersonName;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.publish.target.analysiscenter.domain.AnalysisCenterRuntimeDomain;
import com.dornemex.abi.publish.target.analysiscenter.exception.AnalysisCenterException;
import com.dornemex.abi.publish.target.analysiscenter.model.QingCenterMenuVO;
import com.dornemex.abi.publish.util.PublishUtil;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.schema.dao.SchemaManageDao;
import com.dornemex.abi.schema.model.SchemaAttrVO;
import com.dornemex.abi.schema.model.SchemaBO;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.LogUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonDsbDesignDomain {
    
    /**
     * Declared protected so subclasses can reach them. Every lazy getter below passes some of
     * these four values to the objects it creates.
     */
    protected UserContext userContext;
    protected ITransactionManagement tx;
    protected IDBExecutor  dbExecutor;
    protected IScheduleEngine scheduleEngine;
    
    /**
     * Null until getSchemaManageDao first runs. The field carries the same name as its type, so
     * inside this class a bare SchemaManageDao refers to the field.
     */
    private SchemaManageDao SchemaManageDao;
    private SubjectManageDomain subjectManageDomain;
    private PublishInfoDao publishInfoDao;
    private ThemeDomain themeDomain;
    private ThemeGroupDomain themeGroupDomain;
    private AnalysisCenterRuntimeDomain analisiCenterRuntimeDomain;
    private MapManageDao mapManageDao;
    private DashboardDao dashboardDao;
    
    private CommonPublishDomain commonPublishDomain;
    
    /**
     * Caches reference handlers by type. It stays null until the first getRefHandler call, and
     * each entry is created only once.
     */
    private Map<RefTypeEnum, IRefHandler> refHandlerMap;
    
    /**
     * Only stores the shared collaborators. No DAO or domain object is built until its getter is
     * first called.
     */
    public CommonDsbDesignDomain(UserContext userContext, ITransactionManagement tx, IDBExecutor dbExecutor,
            IScheduleEngine scheduleEngine) {
        super();
        this.userContext = userContext;
        this.tx = tx;
        this.dbExecutor = dbExecutor;
        this.scheduleEngine = scheduleEngine;
    }
    
    /**
     * Built on first use with the no-arg constructor. The DB executor is then set through a
     * setter, unlike the other DAOs, which take it in their constructor.
     */
    protected MapManageDao getMapManageDao() {
        if(mapManageDao==null) {
            mapManageDao = new MapManageDao();
            mapManageDao.setDBExecutor(this.dbExecutor);
        }
        return mapManageDao;
    }
    
    protected SchemaManageDao getSchemaManageDao() {
        if(SchemaManageDao==null) {
            SchemaManageDao = new SchemaManageDao(this.dbExecutor);
        }
        return SchemaManageDao;
    }
    
    protected DashboardDao getDashboardDao() {
        if(dashboardDao==null) {
            dashboardDao = new DashboardDao(this.dbExecutor);
        }
        return dashboardDao;
    }
    
    /**
     * Built once with the shared context, transaction and executor, and null as the fourth
     * constructor argument.
     */
    private SubjectManageDomain getSubjectManageDomain() {
        if(subjectManageDomain==null) {
            subjectManageDomain = new SubjectManageDomain(this.userContext, 
                    this.tx, 
                    this.dbExecutor, 
                    null);
        }
        return subjectManageDomain;
    }
    
    protected PublishInfoDao getPublishInfoDao() {
        if(publishInfoDao==null) {
            publishInfoDao =  new PublishInfoDao(this.dbExecutor);
        }
        return publishInfoDao;
    }
    
    private ThemeDomain getThemeDomain() {
        if(themeDomain==null) {
            themeDomain = new ThemeDomain(this.userContext, 
                    this.dbExecutor);
        }
        return themeDomain;
    }
    
    private CommonPublishDomain getCommonPublishDomain() {
        if(commonPublishDomain==null) {
            commonPublishDomain = new CommonPublishDomain(this.userContext, this.tx, this.dbExecutor);
        }
        return commonPublishDomain;
    }
    
    /**
     * Keeps one handler per RefTypeEnum. On a cache miss the factory builds the handler from the
     * shared context, which is then stored, so later calls with the same type return the same
     * instance.
     */
    protected IRefHandler getRefHandler(RefTypeEnum refType) {
        if(refHandlerMap==null) {
            refHandlerMap = new EnumMap<RefTypeEnum, IRefHandler>(RefTypeEnum.class);
        }
        IRefHandler refHandler = refHandlerMap.get(refType);
        if (refHandler == null) {
            refHandler = RefHandlerFactory.createHandler(refType, this.dbExecutor, this.userContext, this.tx);
            refHandlerMap.put(refType, refHandler);
        }
        return refHandler;
    }
    
    /**
     * Configured through setters rather than a constructor, and created only once per instance.
     */
    private ThemeGroupDomain getThemeGroupDomain(){
        if(themeGroupDomain==null){
            themeGroupDomain = new ThemeGroupDomain();
            themeGroupDomain.setDBExecutor(this.dbExecutor);
            themeGroupDomain.setUserContext(this.userContext);
            themeGroupDomain.setTx(this.tx);
        }
        return themeGroupDomain;
    }
    private AnalysisCenterRuntimeDomain getAnalisiCenterRuntimeDomain() {
        if(analisiCenterRuntimeDomain==null) {
            analisiCenterRuntimeDomain = new AnalysisCenterRuntimeDomain(this.userContext, this.tx, this.dbExecutor, this.scheduleEngine);
        }
        return analisiCenterRuntimeDomain;
    }
    
    /**
     * Builds a two-level tree: root, then visible theme groups, then each group's themes from
     * listThemesUnionPreset. For example, if group A has two themes and group B has none, the root
     * gets one child (A) with two children, and B is dropped. SQLException is wrapped in
     * DashboardException.
     */
    public FolderNode getAllSubject(String spaceId) throws AbstractIntegratedException, DashboardException {
        FolderNode root = new FolderNode();
        try {
            List<ThemeGroupVO> themeGroupList = getThemeGroupDomain().getUserVisibleThemeGroups(spaceId);
            for (int i = 0; i < themeGroupList.size(); i++) {
                ThemeGroupVO themeGroupVO = themeGroupList.get(i);
                FolderNode themeGroupNode =new  FolderNode();
                themeGroupNode.setName(themeGroupVO.getThemeGroupName());
                themeGroupNode.setPreset(themeGroupVO.isPreset());
                List<ThemeVO> themeVOList = getThemeDomain().listThemesUnionPreset(spaceId, themeGroupVO.getThemeGroupID(),"0");// 0代表的是启用
                for (int j = 0; j < themeVOList.size(); j++) {
                    FolderNode themeNode = new FolderNode();
                    themeNode.setName(themeVOList.get(j).getThemeName());
                    themeNode.setThemeId(themeVOList.get(j).getThemeID());
                    themeNode.setPreset(themeVOList.get(j).isPreset());
                    themeGroupNode.addChild(themeNode);
                }
                // Adds a group node only after its themes are collected, so groups with no themes
                // never appear in the tree.
                if(themeVOList.size()>0) {
                    root.addChild(themeGroupNode);
                }
            }
            return root;
        } catch (SQLException e) { 
            
            throw new DashboardException(e);
        }
    }
    
    /**
     * Returns null, not an empty list, when the subject model is missing or has no entities.
     * Otherwise it loads attributes for the current user, passing themeID as the bizTag.
     */
    public  ArrayList<SchemaAttrVO> loadSubjectSchemaAttrs(String spaceId,String themeID, int source) throws AbstractIntegratedException, DashboardException {
        try {
            String userId = userContext.getUserId();
            //判断当前时候有该schema数据权限
            Box box = getSubjectManageDomain().loadModel(spaceId, themeID);
            if(box==null||(box!=null && box.getEntities().size()==0)) {
                return null;
            }
            return loadSchemaAttrs(userId, themeID, source);
        } catch (SubjectDataModelingException e) {
            throw new DashboardException(e);
        } catch (EncryptedLicenseCheckException e) {
            // The license failure becomes DashboardEncryptedLicenseException, which keeps the
            // original message and error code so callers can tell it apart from other dashboard
            // errors.
            throw new DashboardEncryptedLicenseException(e.getMessage(),e.getErrorCode());
        }
    }
    
    /**
     * Copies five fields from each SchemaBO into a new SchemaAttrVO, keeping the DAO's order. If
     * the DAO returns no rows, an empty list comes back.
     */
    public ArrayList<SchemaAttrVO> loadSchemaAttrs(String userId, String bizTag, int source) throws AbstractIntegratedException, DashboardException
    {
        try {
            ArrayList<SchemaBO> listBO=  getSchemaManageDao().loadSchemaAttrs(bizTag, userId, source);
            ArrayList<SchemaAttrVO> listVO = new ArrayList<SchemaAttrVO>();
            for (SchemaBO schemaBO : listBO) {
                SchemaAttrVO schemaAttrVO = new SchemaAttrVO();
                schemaAttrVO.setfId(schemaBO.getfId());
                schemaAttrVO.setSchemaName(schemaBO.getSchemaName());
                schemaAttrVO.setSchemaType(schemaBO.getSchemaType());
                schemaAttrVO.setIsDefault(schemaBO.IsDefault());
                schemaAttrVO.setSource(schemaBO.getSource());
                listVO.add(schemaAttrVO);
            }
            return listVO;
        } catch (SQLException e) {
            throw new DashboardException(e);
        }
    }
    
    /**
     * The handler for refType builds the base map. An "operation" entry is added only when params
     * holds a refToId that PublishUtil treats as a publish id. The map the handler returns must be
     * mutable for that put to work.
     */
    public Map<String, Object> getReferenceMap(Map<String, String> params, RefTypeEnum refType) throws AbstractException{
        Map<String, Object> result = getRefHandler(refType).createReference(params);
        String refToId = params.get("refToId");
        if(refToId!=null && PublishUtil.isPublish(refToId)){
            try {
                result.put("operation", getCommonPublishDomain().loadPublishOperList(refToId,null,true,false));
            } catch (SQLException e) {
                // A failure to load the operation list is only logged, so the caller still gets
                // the map, just without "operation".
                LogUtil.error("load publish oper auth error",e);
            }
        }
        return result;
    }
    
    /**
     * Returns an empty map when no publish record matches refToId. A subject-sourced publish is
     * checked first: a missing theme gives "noTheme" and an empty model gives "noModeling".
     * Otherwise, like every non-subject source, it is delegated to getReferenceMap.
     */
    public Map<String , Object> getPublishReferenceMap(Map<String, String> params,String publishType) throws DashboardException,AbstractException, PersistentModelParseException, PersistentModelTooModernException{
        Map<String, Object> result=new HashMap<String, Object>();
        String refToId = params.get("refToId");
        try {
            PublishPO publishPO = getPublishInfoDao().getPublishInfoByInfoId(refToId);
            if (publishPO != null) {
                if (PublishSourceEnum.subject == publishPO.getPublishSourceType()) {
                    ThemePO themePO = getThemeDomain().getThemeByID(publishPO.getTagId());
                    if (themePO != null) {
                        Box box = getSubjectManageDomain().loadModel(publishPO.getSpaceId(), publishPO.getTagId());
                        if(box==null||(box!=null && box.getEntities().size()==0)) {
                            result.put("noModeling", Boolean.TRUE);
                        } else {
                            // RefTypeEnum.valueOf throws IllegalArgumentException when publishType
                            // does not exactly match an enum constant name.
                            result = getReferenceMap(params, RefTypeEnum.valueOf(publishType));
                        }
                    }else{
                        result.put("noTheme", Boolean.TRUE);
                    }
                    
                }else{
                    // Non-subject sources skip the theme and model checks entirely.
                    result = getReferenceMap(params, RefTypeEnum.valueOf(publishType));
                }
                
                //将后台map使用数据进行回传给前台
                if(PublishUtil.isPublish(refToId)) {
                    Map<String, Object> publishOperMapResult = new HashMap<String, Object>(4);
                    publishOperMapResult.put("operation",  getCommonPublishDomain().loadPublishOperList(refToId,null,true,false));
                    publishOperMapResult.put("scene", "longer");
                    result.put("operation", publishOperMapResult);
                }
            }
            return result;
        } catch (SQLException e) {
            throw new DashboardException(e);
        } catch (SubjectDataModelingException e) {
            throw new DashboardException(e);
        }
    }
    
    /**
     * Delegates with the fixed argument "square". AnalysisCenterException is wrapped in
     * DashboardException.
     */
    public Map<String,Object> loadAnalysisCenterGroupForDsb() throws AbstractIntegratedException, DashboardException {
        try {
            return getAnalisiCenterRuntimeDomain().loadAnalysisCenterGroupForDsb("square");
        } catch (AnalysisCenterException e) {
            throw new DashboardException(e);
        }
    }
    
    /**
     * Pairs each menu VO with its publisher's user name and keeps the input order. The VOs in the
     * caller's list are changed in place, so their userId is gone after this call.
     */
    public List<PublishInfoWithPersonName>loadSubjectPublishInfo(List<QingCenterMenuVO> qingCenterMenuVOs) throws AbstractIntegratedException, DashboardException{
        List<PublishInfoWithPersonName> publishInfoWithPersonNames = new ArrayList<PublishInfoWithPersonName>(qingCenterMenuVOs.size());
        for (int i = 0; i < qingCenterMenuVOs.size(); i++) {
            QingCenterMenuVO qingCenterMenuVO = qingCenterMenuVOs.get(i);
            PublishInfoWithPersonName publishInfoWithPersonName = new PublishInfoWithPersonName();
            String userId = qingCenterMenuVO.getUserId();
            // The name is looked up before the userId is cleared. Reversing these two steps would
            // pass null to getUserName.
            String publishPersonName = IntegratedHelper.getUserName(userId);
            qingCenterMenuVO.setUserId(null); //对于前端将其userId置为null
            publishInfoWithPersonName.setQingCenterMenuVO(qingCenterMenuVO);
            publishInfoWithPersonName.setPublishPersonName(publishPersonName);
            publishInfoWithPersonNames.add(publishInfoWithPersonName);
        }
        return publishInfoWithPersonNames;
        
    }
    
    /**
     * Applies the same theme and model checks as getPublishReferenceMap but returns only flags.
     * Exactly one of "canUse", "noModeling" or "noTheme" is set, or the map is empty when the
     * publish record does not exist.
     */
    public Map<String , Boolean> checkPublishCanUseOrNot(String publishId) throws DashboardException, AbstractIntegratedException{

        try {
            Map<String, Boolean> result = new HashMap<String, Boolean>();
            PublishPO publishPO = getPublishInfoDao().getPublishInfoByInfoId(publishId);
            if (publishPO != null) {
                if (PublishSourceEnum.subject == publishPO.getPublishSourceType()) {
                    ThemePO themePO = getThemeDomain().getThemeByID(publishPO.getTagId());
                    if (themePO != null) {
                        Box box = getSubjectManageDomain().loadModel(publishPO.getSpaceId(), publishPO.getTagId());
                        if(box==null||(box!=null && box.getEntities().size()==0)) {
                            result.put("noModeling", Boolean.TRUE);
                        } else {
                            result.put("canUse", Boolean.TRUE);
                            
                        }
                    }else{
                        result.put("noTheme", Boolean.TRUE);
                    }
                    
                }else{
                    result.put("canUse", Boolean.TRUE);
                    
                }
            }
            return result;
        } catch (SQLException e) {
            throw new DashboardException(e);
        } catch (SubjectDataModelingException e) {
            throw new DashboardException(e);
        } catch (EncryptedLicenseCheckException e) {
            // Like loadSubjectSchemaAttrs, this keeps the license error's message and code in a
            // dashboard-specific exception.
            throw new DashboardEncryptedLicenseException(e.getMessage(),e.getErrorCode());
        }
        
    }
    
    /**
     * 缓存广场内容
     * @param referenceMap
     * @param modelBook 
     * @throws ModelBookTemporaryStorageException 
     * @throws NotSelectMapException 
     */
    public void cacheSquareSchema(ReferenceMap referenceMap, ModelBook modelBook) throws ModelBookTemporaryStorageException, NotSelectMapException{
        // The reference map's file key names the cache entry, so two calls with the same key write
        // to the same entry.
        String fileKey = referenceMap.getFileKey();
        //校验广场模型是否选择分析地图
        // =====================================begin===================================
        List<OutsideReference> outsideRef =  modelBook.pickReferences();

        // Any outside reference without a uid stops the method before anything is cached. No outer
        // references are stored and no bytes are written.
        for (int i = 0; i < outsideRef.size(); i++) {
            String uid = outsideRef.get(i).getUid();
            if(uid==null){
                throw new NotSelectMapException();
              }
        }
        // =====================================end===================================
        if(modelBook.pickReferences()!=null){
            DashboardModelUtil.cacheOuterRef(referenceMap, modelBook.pickReferences());
        }
        // The cached value is the model book's XML turned into bytes. It is written only when
        // save() is called.
        DashboardModelBookCache dashboardCache  =  new DashboardModelBookCache(fileKey);
        byte[] byteContent = XmlUtil.toByteArray(modelBook.toXml());
        dashboardCache.setValue(byteContent);
        try {
            dashboardCache.save();
        } catch (IOException e) {
            // An IOException from save is rethrown as ModelBookTemporaryStorageException, so
            // callers see a storage failure rather than a raw I/O error.
            throw new ModelBookTemporaryStorageException(e);
        }
    }
    
    /**
     * 缓存长处风景内容
     * @param referenceMap
     * @param modelBook 
     * @throws ModelBookTemporaryStorageException
     */
    public void cacheLongerSchema(ReferenceMap referenceMap, ModelBook modelBook) throws ModelBookTemporaryStorageException {
        // Follows the same serialize-and-save steps as cacheSquareSchema but skips the uid check
        // and outer-reference caching, so references are neither validated nor recorded.
        String fileKey = referenceMap.getFileKey();
        // 进行缓存
        DashboardModelBookCache dashboardCache  =  new DashboardModelBookCache(fileKey);
        byte[] byteContent = XmlUtil.toByteArray(modelBook.toXml());
        dashboardCache.setValue(byteContent);
        try {
            dashboardCache.save();
        } catch (IOException e) {
            throw new ModelBookTemporaryStorageException(e);
        }
    }
    
    /**
     * Treats each reference's refToId as a map id, loads that map and overwrites the reference's
     * refName with the map name. The list items are changed in place, each reference costs one DAO
     * call, and SQLException reaches the caller.
     */
    public void fixOutSideRefName(List<OutsideReference> outerRefList) throws AbstractIntegratedException, SQLException{
        for (int i = 0; i < outerRefList.size(); i++) {
            OutsideReference outerRef = outerRefList.get(i);
            String mapId = outerRef.getRefToId();
            MapVO mapVO = getMapManageDao().loadMap(mapId);
            outerRef.setRefName(mapVO.getMapName());
        }
    }
    
    
    
}
