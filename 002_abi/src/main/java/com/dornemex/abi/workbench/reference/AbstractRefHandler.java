/*
 * Implements the shared workflow for one workbench reference: creating a reference with fresh
 * keys, saving, deleting and resetting it, and loading its model book and data sources. Model
 * content is stored per reference in two versions, 0 for generated content and 1 for user
 * modifications. Loading prefers version 1, then version 0, then a model fetched from the business
 * system. Outside references picked from a model book are stored as separate reference rows, under
 * a key derived from the reference key and the version. Subclasses fill in the protected hooks
 * that read and write extension bytes and fetch business-system models and data sources; the base
 * versions of these hooks do nothing.
 */
package com.dornemex.abi.workbench.reference;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.dashboard.exception.NotSelectMapException;
import com.dornemex.abi.map.dao.MapManageDao;
import com.dornemex.abi.map.model.MapVO;
import com.dornemex.abi.publish.domain.CommonPublishDomain;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.schema.dao.SchemaManageDao;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.workbench.dao.WorkbenchReferenceDao;
import com.dornemex.abi.workbench.model.RefTypeEnum;
import com.dornemex.abi.workbench.model.ReferenceMap;
import com.dornemex.abi.workbench.model.StatisticsInfo;
import com.dornemex.abi.workbench.model.VersionedModelBook;
import com.dornemex.abi.workbench.model.gpt.SceneType;
import com.dornemex.abi.workbench.model.gpt.WorkbenchCard;
import com.dornemex.abi.workbench.model.gpt.WorkbenchDataSource;
import com.dornemex.abi.workbench.reference.datasource.DataSourceBuilder;
import com.dornemex.abi.workbench.utils.WorkbenchModelUtil;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class AbstractRefHandler implements IRefHandler {

    protected UserContext userContext;
    protected ITransactionManagement tx;
    protected IDBExecutor dbExecutor;
    /**
     * Set through setRefType after construction. buildReferenceMap calls refType.name(), so it
     * must be set before createReference or createReferenceMapWithSchemaId is called.
     */
    protected RefTypeEnum refType;
    /**
     * These four fields start null. Their getters build each one on first use, with this handler's
     * dbExecutor (the publish domain also takes userContext and tx), and reuse it afterwards.
     */
    private WorkbenchReferenceDao workbenchReferenceDao;
    private CommonPublishDomain commonPublishDomain;
    private SchemaManageDao schemaManageDao;
    private MapManageDao mapManageDao;

    public AbstractRefHandler(UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx) {
        this.userContext = userContext;
        this.dbExecutor = dbExecutor;
        this.tx = tx;
    }

    /**
     * Hook that parses stored extension bytes into the reference map; it is called only with
     * non-empty content, and the base version ignores the bytes.
     */
    protected void readExtToRefMap(ReferenceMap referenceMap, byte[] content) throws AbstractException {

    }

    /**
     * Hook that serialises extension data; returning null or an empty array, as here, makes
     * saveRefExtToDB write nothing.
     */
    protected byte[] writeExtFromRefMap(ReferenceMap referenceMap) throws AbstractException {
        return null;
    }

    /**
     * Hook that fetches the model from the business system. A null result means createReference
     * adds no model and loadSchema returns null when nothing is stored.
     */
    protected ModelBook loadSchemaFromBizSystem(ReferenceMap referenceMap) throws AbstractException, SQLException {
        return null;
    }

    @Override
    public StatisticsInfo getStatisticsInfo(ReferenceMap referenceMap) throws AbstractException {
        return null;
    }


    /**
     * Hook for business-system data sources; an empty list, as returned here, makes getDataSource
     * build a single data source from the loaded model book.
     */
    protected List<WorkbenchDataSource> loadDataSourceFormBizSystem(ReferenceMap referenceMap) throws AbstractException, SQLException {
        return Collections.emptyList();
    }

    public void setRefType(RefTypeEnum refType) {
        this.refType = refType;
    }

    public WorkbenchReferenceDao getWorkbenchReferenceDao() {
        if (workbenchReferenceDao == null) workbenchReferenceDao = new WorkbenchReferenceDao(dbExecutor);
        return workbenchReferenceDao;
    }

    private CommonPublishDomain getCommonPublishDomain() {
        if (commonPublishDomain == null) commonPublishDomain = new CommonPublishDomain(userContext, tx, dbExecutor);
        return commonPublishDomain;
    }

    private SchemaManageDao getSchemaManageDao() {
        if (schemaManageDao == null) schemaManageDao = new SchemaManageDao(dbExecutor);
        return schemaManageDao;
    }

    protected MapManageDao getMapManageDao() {
        if (mapManageDao == null) {
            mapManageDao = new MapManageDao();
            mapManageDao.setDBExecutor(dbExecutor);
        }
        return mapManageDao;
    }

    @Override
    public Map<String, Object> createReference(Map<String, String> params) throws AbstractException, SQLException {
        // The result holds the new reference under "ref" and, when the business system yields a
        // model, that model under "model".
        Map<String, Object> result = new HashMap<>(8);
        String refToId = params.get("refToId");
        // The reference gets a fresh uid, file key and outer reference key; only refToId is taken
        // from the request.
        ReferenceMap ref = buildReferenceMap(refToId, refType);
        result.put("ref", ref);
        addRefContent(params, result, ref);
        return result;
    }

    /**
     * 保存引用
     */
    @Override
    public void saveOrUpdateReference(String workbenchId, ReferenceMap refMap) throws AbstractException, SQLException {
        String oldRefKey = refMap.getRefKey();
        int originalVersion = 0;
        int modifiedVersion = 1;
        // Both version lists must be read under the old key before deleteOuterRef removes them;
        // they are written back below.
        List<OutsideReference> originalOuterRefList = getOuterRefByVersion(oldRefKey, originalVersion);
        List<OutsideReference> outerRefList = getOuterRefByVersion(oldRefKey, modifiedVersion);

        getWorkbenchReferenceDao().deleteWorkbenchReferenceMap(workbenchId, refMap.getUid());
        deleteOuterRef(oldRefKey);
        getWorkbenchReferenceDao().saveRefInfo(workbenchId, refMap);
        saveRefExtToDB(workbenchId, refMap);
        // The key is read again after saveRefInfo so the outer references are re-attached under
        // whatever key refMap carries once saved, which may differ from oldRefKey.
        String newRefKey = refMap.getRefKey();
        saveOuterRef(originalOuterRefList, newRefKey, originalVersion);
        saveOuterRef(outerRefList, newRefKey, modifiedVersion);
    }

    private ReferenceMap createOutsideReferenceMap(OutsideReference outsideRef) {
        ReferenceMap refMap = new ReferenceMap();
        refMap.setRefToFullPath(outsideRef.getRefToFullPath());
        refMap.setRefToId(outsideRef.getRefToId());
        refMap.setRefType(outsideRef.getRefType());
        refMap.setUid(outsideRef.getUid());
        return refMap;
    }

    /**
     * 删除引用
     */
    @Override
    public void deleteReference(String workbenchId, ReferenceMap refMap) throws AbstractException, SQLException {
        // Removes the workbench row, the outer references of both versions, and any schema tagged
        // with the reference uid.
        getWorkbenchReferenceDao().deleteWorkbenchRef(workbenchId, refMap.getUid());
        deleteOuterRef(refMap.getRefKey());
        getSchemaManageDao().deleteSchemaByBizTag(refMap.getUid());
    }

    /**
     * 加载模型
     */
    @Override
    public VersionedModelBook loadSchema(String workbenchId, ReferenceMap refMap) throws AbstractException, SQLException {
        // Without a workbench id no stored version is looked up. Otherwise the order is modified
        // version 1, then generated version 0, then the business-system model marked as version
        // -1. For example, after resetSchema removes version 1, a stored version 0 is returned.
        if (workbenchId != null) {
            VersionedModelBook schema = loadModifiedSchema(workbenchId, refMap);
            if (schema != null) return schema;
            schema = loadGPTGenerateSchemaGPT(workbenchId, refMap);
            if (schema != null) return schema;
        }
        return loadBIZSchema(refMap);
    }

    /**
     * 模型重置
     */
    @Override
    public void resetSchema(String workbenchId, ReferenceMap refMap) throws AbstractException, SQLException {
        int modifiedVersion = 1;
        // Only the modified version is dropped, both its content and its outer references. Version
        // 0 and the reference row stay, so the next loadSchema falls back to version 0 or to the
        // business system.
        getWorkbenchReferenceDao().deleteWorkbenchRefContentByVersion(workbenchId, refMap.getUid(), modifiedVersion);
        deleteOuterRefByVersion(refMap.getRefKey(), modifiedVersion);
    }


    /**
     * 填充Ref
     */
    @Override
    public void fillRefExt(String workbenchId, ReferenceMap refMap) throws AbstractException, SQLException {
        loadRefExtFormDB(workbenchId, refMap);
        // The name comes from the publish info for refToId and is null when no publish info is
        // found.
        String name = getReferenceName(refMap);
        refMap.setRefName(name);
    }

    protected ReferenceMap buildReferenceMap(String refToId, RefTypeEnum refType) {
        ReferenceMap refMap = new ReferenceMap();
        // uid, fileKey and outerRefKey are three independent random UUIDs.
        String uid = UUID.randomUUID().toString();
        refMap.setUid(uid);
        refMap.setRefToId(refToId);
        refMap.setRefType(refType.name());

        String fileKey = UUID.randomUUID().toString();
        String outerRefKey = UUID.randomUUID().toString();
        refMap.setFileKey(fileKey);
        refMap.put("outerRefKey", outerRefKey);
        return refMap;
    }

    /**
     * 关联模型
     *
     * @param params
     * @param result
     * @param referenceMap
     */
    private void addRefContent(Map<String, String> params, Map<String, Object> result, ReferenceMap referenceMap) throws AbstractException, SQLException {
        String schemaId = params.get("schemaId");
        // Set before loadSchemaFromBizSystem so the hook can use the chosen schema.
        if (schemaId != null) referenceMap.setSchemaId(schemaId);

        ModelBook modelBook = loadSchemaFromBizSystem(referenceMap);
        if (modelBook == null) return;
        result.put("model", modelBook);
    }

    @Override
    public List<WorkbenchDataSource> getDataSource(String workbenchId, ReferenceMap referenceMap) throws SQLException, AbstractException {
        VersionedModelBook versionedModelBook = loadSchema(workbenchId, referenceMap);
        // Put into the map so the data source hook can read the workbench id.
        referenceMap.put("workbenchId", workbenchId);
        List<WorkbenchDataSource> dsList = loadDataSourceFormBizSystem(referenceMap);
        // Fallback: when the hook returns nothing but a model exists, one data source is built
        // from the model book. It is given the referenced id and the workbench scene, and its
        // source type is cleared. If the builder returns null, dsList stays empty.
        if (CollectionUtils.isEmpty(dsList) && versionedModelBook != null) {
            WorkbenchDataSource ds = DataSourceBuilder.buildDataSourceFromModelBook(versionedModelBook.getModelBook());
            if (ds != null) {
                ds.setId(referenceMap.getRefToId());
                ds.setSceneType(SceneType.workbench);
                ds.setSourceType(null);
                dsList = Collections.singletonList(ds);
            }
        }

        // Only the first data source is checked; if it has no cards, one card built from the model
        // book is added.
        if (CollectionUtils.isNotEmpty(dsList) && versionedModelBook != null) {
            WorkbenchDataSource ds = dsList.get(0);
            if (CollectionUtils.isEmpty(ds.getCards())) {
                WorkbenchCard card = DataSourceBuilder.buildCardFromModelBook(versionedModelBook.getModelBook(), ds);
                ds.addCard(card);
            }
        }
        return dsList;
    }

    @Override
    public void saveSchema(String workbenchId, ReferenceMap refMap, ModelBook modelBook) throws SQLException, AbstractException {
        String oldRefKey = refMap.getRefKey();
        int originalVersion = 0;
        int modifiedVersion = 1;
        // Version 0 outer references are kept: they are read before deletion and written back
        // unchanged. Version 1 references are replaced by those picked from the new model book.
        List<OutsideReference> originalOuterRefList = getOuterRefByVersion(oldRefKey, originalVersion);
        getWorkbenchReferenceDao().deleteWorkbenchReferenceMap(workbenchId, refMap.getUid());
        // Only version 1 content is removed; version 0 content stays.
        getWorkbenchReferenceDao().deleteWorkbenchRefContentByVersion(workbenchId, refMap.getUid(), modifiedVersion);

        deleteOuterRef(oldRefKey);
        getWorkbenchReferenceDao().saveRefInfo(workbenchId, refMap);
        saveRefExtToDB(workbenchId, refMap);

        String newRefKey = refMap.getRefKey();
        List<OutsideReference> outsideRefList = modelBook.pickReferences();
        saveOuterRef(outsideRefList, newRefKey, modifiedVersion);
        saveOuterRef(originalOuterRefList, newRefKey, originalVersion);
        // The new model is stored as version 1, so loadSchema returns it ahead of version 0.
        saveSchemaToDB(workbenchId, refMap, modelBook, modifiedVersion);
    }

    @Override
    public void saveGPTGenerateSchema(String workbenchId, ReferenceMap refMap, ModelBook modelBook) throws SQLException, AbstractException {
        // Writes the model as version 0. Old version 0 content is removed and the outer references
        // of both versions are deleted. Only the references picked from this model are saved,
        // under the version 0 key.
        int originalVersion = 0;
        getWorkbenchReferenceDao().deleteWorkbenchReferenceMap(workbenchId, refMap.getUid());
        getWorkbenchReferenceDao().deleteWorkbenchRefContentByVersion(workbenchId, refMap.getUid(), originalVersion);
        deleteOuterRef(refMap.getRefKey());
        getWorkbenchReferenceDao().saveRefInfo(workbenchId, refMap);
        saveRefExtToDB(workbenchId, refMap);
        List<OutsideReference> outsideRef = modelBook.pickReferences();
        saveOuterRef(outsideRef, refMap.getRefKey(), originalVersion);
        saveSchemaToDB(workbenchId, refMap, modelBook, originalVersion);
    }

    private void loadRefExtFormDB(String workbenchId, ReferenceMap refMap) throws AbstractException, SQLException {
        byte[] content = getWorkbenchReferenceDao().loadExtContent(workbenchId, refMap.getUid());
        // When nothing is stored, refMap stays unchanged and the hook is not called.
        if (content == null || content.length == 0) return;
        readExtToRefMap(refMap, content);
    }

    protected void saveRefExtToDB(String workbenchId, ReferenceMap refMap) throws AbstractException, SQLException {
        byte[] data = writeExtFromRefMap(refMap);
        if (data == null || data.length == 0) return;
        getWorkbenchReferenceDao().saveRefExtContent(workbenchId, refMap, data);
    }

    protected void saveSchemaToDB(String workbenchId, ReferenceMap refMap, ModelBook modelBook, int version) throws AbstractIntegratedException, SQLException {
        // The model is stored as the byte form of its XML.
        byte[] bytes = XmlUtil.toByteArray(modelBook.toXml());
        workbenchReferenceDao.saveRefSchemaContent(workbenchId, refMap, version, bytes);
    }

    private VersionedModelBook loadVersionedSchema(String workbenchId, ReferenceMap refMap, int version) throws SQLException, AbstractException {
        ModelBook modelBook = loadSchemaFromDB(workbenchId, refMap, version);
        // Returns null when nothing is stored for this version, which lets loadSchema try the next
        // source.
        if (modelBook == null) return null;
        return new VersionedModelBook(modelBook, version);
    }

    private ModelBook loadSchemaFromDB(String workbenchId, ReferenceMap refMap, int version) throws AbstractException, SQLException {
        byte[] content = getWorkbenchReferenceDao().loadSchemaContent(workbenchId, refMap.getUid(), version); // 内容从库中获取
        if (content == null || content.length == 0) return null;

        ModelBook modelBook = WorkbenchModelUtil.byteToSchemaModel(content);
        // Without a saved reference map or key, the model is returned without its outer references
        // being refreshed.
        ReferenceMap savedRefMap = getWorkbenchReferenceDao().getRefMap(workbenchId, refMap.getUid());
        if (savedRefMap == null || savedRefMap.getRefKey() == null) return modelBook;
        // Uses the stored key, not the one on refMap, to find the outer references saved with this
        // version. Their names are then refreshed and applied to the model.
        String refKey = generateRefKey(savedRefMap.getRefKey(), version);
        List<OutsideReference> outerRefList = getWorkbenchReferenceDao().loadSchemaRef(refKey);
        fixOutSideRefName(outerRefList);//修正名称
        modelBook.fixReferences(outerRefList);
        return modelBook;
    }

    private VersionedModelBook loadBIZSchema(ReferenceMap refMap) throws AbstractException, SQLException {
        ModelBook modelBook = loadSchemaFromBizSystem(refMap);
        if (modelBook == null) return null;
        // Outer references come from the model itself rather than from storage; version -1 marks a
        // model that was not loaded from the workbench tables.
        List<OutsideReference> outerRefList = modelBook.pickReferences();
        fixOutSideRefName(outerRefList);
        modelBook.fixReferences(outerRefList);
        return new VersionedModelBook(modelBook, -1);
    }

    private VersionedModelBook loadGPTGenerateSchemaGPT(String workbenchId, ReferenceMap refMap) throws AbstractException, SQLException {
        // Version 0 holds the generated model.
        return loadVersionedSchema(workbenchId, refMap, 0);
    }

    private VersionedModelBook loadModifiedSchema(String workbenchId, ReferenceMap refMap) throws AbstractException, SQLException {
        // Version 1 holds the user-modified model.
        return loadVersionedSchema(workbenchId, refMap, 1);
    }

    @Override
    public ReferenceMap createReferenceMapWithSchemaId(String refToId) throws AbstractException, SQLException {
        return buildReferenceMap(refToId, refType);
    }


    private void saveOuterRef(List<OutsideReference> outsideRefList, String refKey, int version) throws AbstractException, SQLException {
        // A null list or key writes nothing. An entry without a uid throws NotSelectMapException,
        // and entries earlier in the list have already been saved by then.
        if (outsideRefList == null || refKey == null) return;
        for (OutsideReference outsideRef : outsideRefList) {
            if (outsideRef.getUid() == null) throw new NotSelectMapException();
            ReferenceMap newRefMap = createOutsideReferenceMap(outsideRef);
            // Each outside reference is saved as a reference row keyed by the versioned outer key,
            // in the place where other calls pass a workbench id.
            getWorkbenchReferenceDao().saveRefInfo(generateRefKey(refKey, version), newRefMap);
        }
    }

    private void fixOutSideRefName(List<OutsideReference> outerRefList) throws AbstractIntegratedException, SQLException {
        // Each reference costs one map lookup by refToId, and its name is replaced by the map's
        // current name.
        for (int i = 0; i < outerRefList.size(); i++) {
            OutsideReference outerRef = outerRefList.get(i);
            String mapId = outerRef.getRefToId();
            MapVO mapVO = getMapManageDao().loadMap(mapId);
            outerRef.setRefName(mapVO.getMapName());
        }
    }

    private void deleteOuterRef(String refKey) throws AbstractIntegratedException, SQLException {
        int originalVersion = 0;
        int modifiedVersion = 1;
        // The keys for both versions are removed; a null key does nothing.
        deleteOuterRefByVersion(refKey, originalVersion);
        deleteOuterRefByVersion(refKey, modifiedVersion);
    }

    private void deleteOuterRefByVersion(String refKey, int version) throws AbstractIntegratedException, SQLException {
        if (refKey != null) getWorkbenchReferenceDao().deleteOuterRef(generateRefKey(refKey, version));
    }

    private List<OutsideReference> getOuterRefByVersion(String refKey, int version) throws AbstractIntegratedException, SQLException {
        // A null key yields an empty list, so callers can pass the result straight to
        // saveOuterRef.
        if (refKey == null) return Collections.emptyList();
        return getWorkbenchReferenceDao().loadSchemaRef(generateRefKey(refKey, version));
    }

    // version 0 gets its own key suffix; other versions share the base key
    private String generateRefKey(String refKey, int version) {
        // For refKey "k", version 0 gives "k0", while versions 1 and -1 both give "k".
        if (version == 0) return refKey + version;
        return refKey;
    }

    protected String getReferenceName(ReferenceMap referenceMap) throws AbstractException, SQLException {
        // Publish info is looked up by refToId; when no record exists, the name is null.
        PublishPO po = getCommonPublishDomain().loadPublishInfo(referenceMap.getRefToId());
        if (po != null) return po.getName();
        return null;
    }
}
