/*
 * Stores and maintains publish records whose source is a bill. Each publish gets bill rows holding
 * a control key, filter bytes and, optionally, a copied data file, plus a set of schema rows with
 * their outside references. The save paths write bill data first and then insert schemas through
 * packageInfoToSchemaModel. The overwrite paths replace the schemas, read the old bills, insert
 * the new bill, and then delete the old bills and any files no other bill still uses. The edit
 * path compares the incoming schema list with the stored system-user schemas by fId, then
 * recomputes the publish's schema id; the DAOs and SchemaDomain are built on first use over the
 * inherited executor, transaction and user context.
 */
package com.dornemex.abi.publish.domain;

import com.dornemex.abi.common.cache.FormDataSource;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.model.ModelJsonDecoder;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.core.model.analysis.square.SquareChartType;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileUpdater;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.FileResourceInfo;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.manager.model.ResourceFromType;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.publish.dao.BillManagerDao;
import com.dornemex.abi.publish.exception.CodeNotFoundException;
import com.dornemex.abi.publish.exception.MapNotFoundException;
import com.dornemex.abi.publish.exception.PublishException;
import com.dornemex.abi.publish.exception.PublishSourcePublishNotExistException;
import com.dornemex.abi.publish.model.AbstractPublishSourceModel;
import com.dornemex.abi.publish.model.BillModel;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishSchemaModel;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.publish.model.PublishVO;
import com.dornemex.abi.publish.util.PublishUtil;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.schema.dao.SchemaManageDao;
import com.dornemex.abi.schema.domain.SchemaDomain;
import com.dornemex.abi.schema.model.SchemaAttrVO;
import com.dornemex.abi.schema.model.SchemaBO;
import com.dornemex.abi.schema.model.SchemaModel;
import com.dornemex.abi.schema.model.SchemaVO;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.ModelBookUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class BillPublishSourceDomain extends AbstractPublishSourceDomain implements IBillPublishSourceDomain {

    /**
     * Session key prefixes with the publish tag appended, e.g. "qing_ctrl_tag_" + tag;
     * savePersistentFileAndData reads them only when the publish's tagId is not itself a publish
     * id.
     */
    public static final String QING_CTRL_KEY = "qing_ctrl_tag_";
    public static final String QING_FILTER_KEY = "qing_filter_";

    /**
     * These three helpers stay null until their getters below build them; code should reach them
     * through the getters, not the fields.
     */
    private SchemaManageDao schemaManageDao;
    private BillManagerDao billManagerDao;
    private SchemaDomain schemaDomain;

    public BillPublishSourceDomain(UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx) {
        super(userContext, dbExecutor, tx);
    }

    /**
     * Built over the inherited dbExecutor on the first call and reused by every later call on this
     * instance.
     */
    private SchemaManageDao getSchemaManageDao() {
        if (schemaManageDao == null) {
            schemaManageDao = new SchemaManageDao(dbExecutor);
        }
        return schemaManageDao;
    }

    /**
     * Same lazy pattern as getSchemaManageDao: one BillManagerDao per domain instance, sharing the
     * inherited executor.
     */
    private BillManagerDao getBillManagerDao() {
        if (billManagerDao == null) {
            billManagerDao = new BillManagerDao(dbExecutor);
        }
        return billManagerDao;
    }

    @Override
    public AbstractPublishSourceModel parsePublishSourceModel(String modelJsonString) {
        SchemaVO schemaVO = ModelJsonDecoder.decode(modelJsonString, SchemaVO.class);
        PublishSchemaModel importSubjectSource = new PublishSchemaModel();
        importSubjectSource.setSchemaAttr(schemaVO.getSchemaAttr());
        importSubjectSource.setSchemaContent(schemaVO.getSchemaContent());
        return importSubjectSource;
    }

    @Override
    public PublishPO savePublish(String tag, String bizTag, PublishPO publishInfo, List<AbstractPublishSourceModel> abstractPublishSourceModelList, List<IFile> savedQingFiles) throws PublishException, AbstractIntegratedException {
        try {
            savePersistentFileAndData(tag, publishInfo, savedQingFiles);
            return saveSchema(publishInfo, abstractPublishSourceModelList);
        } catch (SQLException e) {
            throw new PublishException(e);
        } catch (IOException e) {
            throw new PublishException(e);
        }
    }

    @Override
    public PublishPO savePublishWithCtrlKey(PublishPO publishInfo, List<AbstractPublishSourceModel> abstractPublishSourceModelList, Map<String, Object> billContent) throws PublishException, AbstractIntegratedException {
        try {
            saveBillContent(publishInfo, billContent);
            return saveSchema(publishInfo, abstractPublishSourceModelList);
        } catch (SQLException e) {
            throw new PublishException(e);
        }
    }

    @Override
    public void overwritePublishWithCtrlKey(PublishPO publishInfoNew, PublishPO publishInfoOld, List<AbstractPublishSourceModel> abstractPublishSourceModelList, Map<String, Object> billContent) throws AbstractIntegratedException, PublishException {
        try {
            updateSchema(publishInfoNew, publishInfoOld, abstractPublishSourceModelList, true);
            List<BillModel> billModels = getBillManagerDao().findBillsByPublishId(publishInfoOld.getId());
            saveBillContent(publishInfoNew, billContent);
            deletePersistentFileAndData(billModels);
            return;
        } catch (SQLException e) {
            throw new PublishException(e);
        }
    }

    /**
     * Expects "ctrlKey" to hold a String and "filterContent" a byte array; a missing key leaves
     * that field null, and a value of another type fails the cast. No data file name or extract
     * time is set on this bill.
     */
    private void saveBillContent(PublishPO publishInfo, Map<String, Object> billContent) throws AbstractIntegratedException, SQLException {
        String publishId = publishInfo.getId();
        String ctrlKey = (String) billContent.get("ctrlKey");
        byte[] filterContent = (byte[]) billContent.get("filterContent");
        BillModel billModel = new BillModel();
        billModel.setCtrKey(ctrlKey);
        billModel.setPublishId(publishId);
        billModel.setFilterContent(filterContent);
        getBillManagerDao().insertBill(billModel);
    }

    @Override
    public void deletePublishInfo(PublishPO publishInfo) throws PublishException, AbstractIntegratedException {
        try {
            String publishId = publishInfo.getId();
            List<BillModel> billModels = getBillManagerDao().findBillsByPublishId(publishId);
            deletePersistentFileAndData(billModels);
            getSchemaManageDao().deleteSchemaByBizTag(publishId);
            return;
        } catch (SQLException e) {
            throw new PublishException(e);
        }
    }

    @Override
    public void updatePublish(int updateType, PublishPO publishInfoNew, PublishPO publishInfoOld, List<AbstractPublishSourceModel> abstractPublishSourceModelList) throws PublishException, AbstractIntegratedException {
        try {
            // Only update types 4 and 6 touch schemas, and then in edit mode (isOverride false);
            // every other value returns with nothing written.
            switch (updateType) {
                case 4:
                case 6:
                    updateSchema(publishInfoNew, publishInfoOld, abstractPublishSourceModelList, false);
                    break;
                default:
                    break;
            }
            return;
        } catch (SQLException e) {
            throw new PublishException(e);
        }
    }

    /**
     * Reads the bill and then its filter bytes with a second query, and the second result replaces
     * whatever filterContent the first query set.
     */
    public BillModel loadBillInfo(String publishId) throws AbstractIntegratedException, SQLException {
        BillModel billModel = getBillManagerDao().findBillByPublishId(publishId);
        byte[] filterContentBytes = getBillManagerDao().loadFilterContent(publishId);
        billModel.setFilterContent(filterContentBytes);
        return  billModel;
    }

    @Override
    public void overwritePublish(String tag, PublishPO publishInfoNew, PublishPO publishInfoOld, List<AbstractPublishSourceModel> abstractPublishSourceModelList, List<IFile> savedQingFiles) throws AbstractIntegratedException, PublishException {
        try {
            updateSchema(publishInfoNew, publishInfoOld, abstractPublishSourceModelList, true);
            List<BillModel> billModels = getBillManagerDao().findBillsByPublishId(publishInfoOld.getId());
            savePersistentFileAndData(tag, publishInfoNew, savedQingFiles);
            deletePersistentFileAndData(billModels);
            return;
        } catch (SQLException e) {
            throw new PublishException(e);
        } catch (IOException e) {
            throw new PublishException(e);
        }
    }

    @Override
    public void queryPublishInfo(List<PublishVO> publishVOList, boolean forDetail) throws PublishException {
        return;
    }

    /**
     * Override mode rebuilds every schema row from the incoming list with fresh ids and descending
     * seq, and hands them to updateSchemaBoList under the old id. Edit mode compares the incoming
     * list with the stored system-user schemas (findSchemaByBiztag with "SystemUser" and 0) and
     * deletes, updates, keeps or inserts by fId.
     */
    private void updateSchema(PublishPO publishInfoNew, PublishPO publishInfoOld, List<AbstractPublishSourceModel> abstractPublishSourceModelList, boolean isOverride) throws AbstractIntegratedException, SQLException, PublishException {
        if (isOverride) {
            List<SchemaModel> schemaModelList = packageInfoToSchemaModel(abstractPublishSourceModelList, publishInfoNew, false);
            getSchemaManageDao().updateSchemaBoList(publishInfoOld.getId(), schemaModelList);
        } else {
            // Collects the resulting schema attributes in the order updated, then matching, then
            // newly inserted; updateSchemaIdForPublishInfo picks the default from this list.
            List<SchemaAttrVO> existPublishSchema = new ArrayList<SchemaAttrVO>(abstractPublishSourceModelList.size());
            List<SchemaBO> existPublishSchemaList = getSchemaManageDao().findSchemaByBiztag(publishInfoOld.getId(), "SystemUser", 0);
            // Seq is rewritten on the incoming attributes before the comparison, so the attributes
            // returned by the obtain methods below already carry the new order values.
            this.adjustPublishSchemaSeq(abstractPublishSourceModelList, existPublishSchemaList);

            // Stored ids that no incoming entry names, e.g. stored {A, B, C} with incoming {B, D}
            // yields A and C.
            List<String> deletePublishSchemaIdList = obtainDeletePublishSchema(abstractPublishSourceModelList, existPublishSchemaList);
            if (deletePublishSchemaIdList.size() > 0) {
                getSchemaManageDao().deletePublishSchemaInfoById(deletePublishSchemaIdList);
            }

            // Incoming attributes whose stored row has a different name or default flag; seq
            // changes alone do not land here.
            List<SchemaAttrVO> updatePublishSchemaList = obtainUpdatePublishSchema(abstractPublishSourceModelList, existPublishSchemaList);
            if (updatePublishSchemaList.size() > 0) {
                existPublishSchema.addAll(updatePublishSchemaList);
                getSchemaManageDao().updateSchemaAttrList(updatePublishSchemaList);
            }
            // Every incoming attribute whose fId is stored is returned here, including ones
            // already in the update list, so a changed entry appears in both lists.
            List<SchemaAttrVO> samePublishSchemaList = obtainSamePublishSchema(abstractPublishSourceModelList, existPublishSchemaList);
            if (samePublishSchemaList.size() > 0) {
                // The index equals the current size, since the list started empty and only the
                // update list was added, so this appends.
                existPublishSchema.addAll(updatePublishSchemaList.size(), samePublishSchemaList);
            }
            // Entries with no stored fId are packaged with isEditPublishInfo true, so they keep
            // the seq set by adjustPublishSchemaSeq rather than getting a new one.
            List<AbstractPublishSourceModel> newPublishSchemaList = obtainNewPublishSchema(abstractPublishSourceModelList, existPublishSchemaList);
            if (newPublishSchemaList.size() > 0) {
                List<SchemaModel> schemaModelList = packageInfoToSchemaModel(newPublishSchemaList, publishInfoNew, true);
                // Packaging drops entries whose content cannot be found, so this list can be empty
                // even when new entries were passed in.
                if (schemaModelList.size() > 0) {
                    List<SchemaAttrVO> schemaAttrVOList = packageInfoToSchemaAttrVO(schemaModelList);
                    // Again the index is the current size, so the new attributes go at the end.
                    existPublishSchema.addAll(updatePublishSchemaList.size() + samePublishSchemaList.size(), schemaAttrVOList);
                    getSchemaManageDao().insertSchemaList(schemaModelList);
                }
            }
            updateSchemaIdForPublishInfo(existPublishSchema, publishInfoNew, publishInfoOld);
        }
    }


    //update the schemaId field for the current publishInfo
    private void updateSchemaIdForPublishInfo(List<SchemaAttrVO> schemaAttrVOList, PublishPO publishInfoNew, PublishPO publishInfoOld) throws AbstractIntegratedException, SQLException {
        // An empty list leaves schemaId unchanged. The first default entry wins, otherwise the
        // first entry: [A, B(default)] gives B, and [A, B] with neither default gives A.
        if (schemaAttrVOList.size() > 0) {
            String defaultPublishSchema = findSetDefaultPublishSchema(schemaAttrVOList);

            publishInfoNew.setSchemaId(defaultPublishSchema != null ? defaultPublishSchema : schemaAttrVOList.get(0).getfId());
            // Relations change only when the default differs from the old schemaId: the old id's
            // system-user relation is set to "0", and a non-null new default is then promoted;
            // with no default, the old one is demoted and none is promoted.
            if (!Objects.equals(defaultPublishSchema, publishInfoOld.getSchemaId())) {
                getSchemaManageDao().updateSchemaRelation(publishInfoOld.getSchemaId(), "0", "SystemUser");
                if (defaultPublishSchema != null) {
                    updateCustomSetDefaultSchema(defaultPublishSchema, publishInfoNew);
                }
            }
        }
    }

    /**
     * Copies only the id and default flag, which is all updateSchemaIdForPublishInfo reads from
     * these attributes.
     */
    private List<SchemaAttrVO> packageInfoToSchemaAttrVO(List<SchemaModel> schemaModelList) {
        List<SchemaAttrVO> schemaAttrVOList = new ArrayList<SchemaAttrVO>(schemaModelList.size());
        for (SchemaModel schemaModel : schemaModelList) {
            SchemaAttrVO schemaAttrVO = new SchemaAttrVO();
            schemaAttrVO.setfId(schemaModel.getSchemaBO().getfId());
            schemaAttrVO.setIsDefault(schemaModel.getSchemaBO().IsDefault());
            schemaAttrVOList.add(schemaAttrVO);
        }
        return schemaAttrVOList;
    }


    //adjust the schema display order
    private void adjustPublishSchemaSeq(List<AbstractPublishSourceModel> abstractPublishSourceModelList, List<SchemaBO> existPublishSchemaList) throws AbstractIntegratedException, SQLException {
        // Seq counts down in list order, so three entries get 2, 1, 0 and the first entry has the
        // highest value; the incoming attributes are changed in place.
        int schemaSeq = abstractPublishSourceModelList.size() - 1;
        for (AbstractPublishSourceModel abstractPublishSourceModel : abstractPublishSourceModelList) {
            PublishSchemaModel publishSourceModel = (PublishSchemaModel) abstractPublishSourceModel;
            publishSourceModel.getSchemaAttr().setSeq(schemaSeq--);
        }
        // Only entries that already have stored rows get their seq written here; new entries get
        // theirs when they are inserted.
        List<SchemaAttrVO> updateSchemaSeq = obtainSamePublishSchema(abstractPublishSourceModelList, existPublishSchemaList);
        if (updateSchemaSeq.size() > 0) {
            getSchemaManageDao().updatePublishSchemaSeq(updateSchemaSeq);
        }
    }

    private List<SchemaAttrVO> obtainSamePublishSchema(final List<AbstractPublishSourceModel> abstractPublishSourceModelList, final List<SchemaBO> existPublishSchemaList) {
        // Output follows the stored list's order, not the incoming order. Each stored schema adds
        // at most its first match, and the items added are the incoming attribute objects
        // themselves, so their new seq values are what gets written.
        List<SchemaAttrVO> samePublishSchema = new ArrayList<SchemaAttrVO>(existPublishSchemaList.size());
        for (SchemaBO schemaBO : existPublishSchemaList) {
            for (AbstractPublishSourceModel abstractPublishSourceModel : abstractPublishSourceModelList) {
                PublishSchemaModel publishSchemaModel = (PublishSchemaModel) abstractPublishSourceModel;
                if (Objects.equals(schemaBO.getfId(), publishSchemaModel.getSchemaAttr().getfId())) {
                    samePublishSchema.add(publishSchemaModel.getSchemaAttr());
                    break;
                }
            }
        }
        return samePublishSchema;
    }

    private void updateCustomSetDefaultSchema(String updateDefaultSchemaId, PublishPO publishPO) throws AbstractIntegratedException, SQLException {
        // With no existing default relation for this publish, a new system-user relation marked
        // default is inserted for the id; otherwise the existing relation for this id is set to
        // "1".
        List<String> defaultPlanUserId = getSchemaManageDao().findSetDefaultPlanUserId(publishPO);
        if (defaultPlanUserId.size() == 0) {
            SchemaBO schemaBO = new SchemaBO();
            schemaBO.setfId(updateDefaultSchemaId);
            schemaBO.setUserId("SystemUser");
            schemaBO.setIsDefault(true);
            getSchemaManageDao().insertSchemaRelation(schemaBO);
        } else {
            getSchemaManageDao().updateSchemaRelation(updateDefaultSchemaId, "1", "SystemUser");
        }
    }


    private static List<String> obtainDeletePublishSchema(final List<AbstractPublishSourceModel> importSubjectSourceList, final List<?> existPublishSchemaList) {
        // Each stored id is marked 1 and raised to 2 when an incoming entry names it, and ids
        // still at 1 are returned. Stored items may be SchemaBO or SchemaModel and other types are
        // ignored; duplicate stored ids collapse into one key, and the result follows HashMap
        // iteration order.
        List<String> deleteSchemaIdList = new ArrayList<String>(existPublishSchemaList.size());
        Map<String, Integer> existSchemaId = new HashMap<String, Integer>(existPublishSchemaList.size());
        for (int i = 0; i < existPublishSchemaList.size(); i++) {
            if (existPublishSchemaList.get(i) instanceof SchemaBO) {
                SchemaBO schemaBO = (SchemaBO) existPublishSchemaList.get(i);
                existSchemaId.put(schemaBO.getfId(), 1);
            }
            if (existPublishSchemaList.get(i) instanceof SchemaModel) {
                SchemaModel schemaModel = (SchemaModel) existPublishSchemaList.get(i);
                existSchemaId.put(schemaModel.getSchemaBO().getfId(), 1);
            }
        }
        for (int i = 0; i < importSubjectSourceList.size(); i++) {
            PublishSchemaModel publishSourceModel = (PublishSchemaModel) importSubjectSourceList.get(i);
            String editPublishSchemaId = publishSourceModel.getSchemaAttr().getfId();
            if (existSchemaId.containsKey(editPublishSchemaId)) {
                existSchemaId.put(editPublishSchemaId, 2);
            }
        }
        for (Map.Entry<String, Integer> entry : existSchemaId.entrySet()) {
            // The Integer value is unboxed here, so the comparison is numeric.
            if (entry.getValue() == 1) {
                deleteSchemaIdList.add(entry.getKey());
            }
        }
        return deleteSchemaIdList;
    }


    private static List<SchemaAttrVO> obtainUpdatePublishSchema(final List<AbstractPublishSourceModel> importSubjectSourceList, final List<SchemaBO> existPublishSchemaList) {
        // Checks every stored and incoming pair: same fId and either a different name or a
        // different default flag. For example, stored A named "x" with incoming A named "y" adds
        // A; two incoming entries with the same fId are each added.
        List<SchemaAttrVO> updateSchemaAttrList = new ArrayList<SchemaAttrVO>(existPublishSchemaList.size());
        for (int i = 0; i < existPublishSchemaList.size(); i++) {
            SchemaBO schemaBO = existPublishSchemaList.get(i);
            for (int j = 0; j < importSubjectSourceList.size(); j++) {
                PublishSchemaModel publishSchemaModel = (PublishSchemaModel) importSubjectSourceList.get(j);
                SchemaAttrVO updatePublishSchemaAttr = publishSchemaModel.getSchemaAttr();
                if (Objects.equals(schemaBO.getfId(), updatePublishSchemaAttr.getfId()) &&
                        (!Objects.equals(schemaBO.getSchemaName(), updatePublishSchemaAttr.getSchemaName()) || (schemaBO.IsDefault() != updatePublishSchemaAttr.IsDefault()))) {
                    updateSchemaAttrList.add(updatePublishSchemaAttr);
                }
            }
        }
        return updateSchemaAttrList;
    }

    private static String findSetDefaultPublishSchema(final List<?> schemaList) {
        // Returns the id of the first item in list order whose default flag is set, or null for an
        // empty list or when none is set. It handles four item types, and any
        // AbstractPublishSourceModel is cast to PublishSchemaModel.
        for (int i = 0; i < schemaList.size(); i++) {
            if (schemaList.get(i) instanceof SchemaBO) {
                SchemaBO schemaBO = (SchemaBO) schemaList.get(i);
                if (schemaBO.IsDefault()) {
                    return schemaBO.getfId();
                }
            }
            if (schemaList.get(i) instanceof AbstractPublishSourceModel) {
                PublishSchemaModel publishSchemaModel = (PublishSchemaModel) schemaList.get(i);
                if (publishSchemaModel.getSchemaAttr().IsDefault()) {
                    return publishSchemaModel.getSchemaAttr().getfId();
                }
            }
            if (schemaList.get(i) instanceof SchemaAttrVO) {
                SchemaAttrVO schemaAttrVO = (SchemaAttrVO) schemaList.get(i);
                if (schemaAttrVO.IsDefault()) {
                    return schemaAttrVO.getfId();
                }
            }
            if (schemaList.get(i) instanceof SchemaModel) {
                SchemaModel schemaModel = (SchemaModel) schemaList.get(i);
                if (schemaModel.getSchemaBO().IsDefault()) {
                    return schemaModel.getSchemaBO().getfId();
                }
            }

        }
        return null;
    }

    private static List<AbstractPublishSourceModel> obtainNewPublishSchema(List<AbstractPublishSourceModel> importSubjectSourceList, final List<SchemaBO> existPublishSchemaList) {
        // Keeps the incoming order and returns entries whose fId matches no stored schema.
        // Objects.equals treats two null ids as a match, and the flag is set once a stored match
        // is found.
        List<AbstractPublishSourceModel> NewSchemaList = new ArrayList<AbstractPublishSourceModel>(importSubjectSourceList.size());
        for (int i = 0; i < importSubjectSourceList.size(); i++) {
            boolean bNewDefaultSchema = false;
            PublishSchemaModel publishSchemaModel = (PublishSchemaModel) importSubjectSourceList.get(i);
            SchemaAttrVO updatePublishSchemaAttr = publishSchemaModel.getSchemaAttr();
            for (int j = 0; j < existPublishSchemaList.size(); j++) {
                SchemaBO schemaBO = existPublishSchemaList.get(j);
                if (Objects.equals(schemaBO.getfId(), updatePublishSchemaAttr.getfId())) {
                    bNewDefaultSchema = true;
                    break;
                }
            }
            if (!bNewDefaultSchema) {
                NewSchemaList.add(publishSchemaModel);
            }
        }
        return NewSchemaList;
    }

    private void checkOutsideReferenceExist(ModelBook schemaContent, List<OutsideReference> outerRefList, PublishPO publishInfo) throws PublishException {
        // Imported publishes skip all checks. Otherwise, an empty or null reference list with
        // content whose chart type is the ECharts displayer fails as CodeNotFoundException.
        if (publishInfo.isImport()) {
            return;
        }
        if (CollectionUtils.isEmpty(outerRefList) && SquareChartType.EChartsDisplayer.equals(ModelBookUtil.getSquareChartType(schemaContent))) {
            throw new CodeNotFoundException();
        }
        for (int i = 0; i < outerRefList.size(); i++) {
            String refToId = outerRefList.get(i).getRefToId();
            // A reference without a target id fails as CodeNotFoundException when its type is
            // "Code" and as MapNotFoundException for any other type.
            if (refToId == null) {
                if ("Code".equals(outerRefList.get(i).getRefType())) {
                    throw new CodeNotFoundException();
                } else {
                    throw new MapNotFoundException();
                }
            }
            // The full path is cleared on each passing reference before updateSchemaRef stores it.
            outerRefList.get(i).setRefToFullPath(null);
        }
    }

    private void savePersistentFileAndData(String tag, PublishPO publishInfo, List<IFile> savedQingFiles) throws AbstractIntegratedException, SQLException, PublishSourcePublishNotExistException, IOException {

        // The bill fields come from one of two sources: the earlier publish's bill when tagId is a
        // publish id, or the session keys for this tag otherwise.
        String publishId = publishInfo.getId();
        String bizTag = publishInfo.getTagId();
        byte[] fFilter = null;
        String ctrKey = null;
        if (PublishUtil.isPublish(bizTag)) {
            // bizTag is replaced by the earlier publish's own tagId, so the display name below
            // uses the underlying tag rather than the publish id.
            PublishPO oldInfo = getPublishInfoDao().getPublishInfoByInfoId(bizTag);
            if (oldInfo == null) {
                throw new PublishSourcePublishNotExistException();
            }
            bizTag = oldInfo.getTagId();
            fFilter = getBillManagerDao().loadFilterContent(oldInfo.getId());
            ctrKey = getBillManagerDao().getBillCtrKey(oldInfo.getId());
        } else {
            String filterStr = SessionUtil.get(QING_FILTER_KEY + tag);
            if (filterStr != null) {
                // An encoding failure is only logged, leaving the filter null while the bill is
                // still inserted.
                try {
                    fFilter = filterStr.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    LogUtil.error(e.getMessage(), e);
                }
            }
            ctrKey = SessionUtil.get(QING_CTRL_KEY + tag);
        }
        BillModel billModel = new BillModel();
        billModel.setCtrKey(ctrKey);
        billModel.setPublishId(publishId);
        billModel.setFilterContent(fFilter);
        // For data-carrying publishes the data file named in the session's FormDataSource is
        // copied into a new persistent file.
        if (publishInfo.isCarryData()) {
            FormDataSource formDataSource = SessionUtil.getCache(FormDataSource.getCacheKey(tag), FormDataSource.class);
            String qsFileName = formDataSource.getFileName();
            IFileVisitor qsTempFile = FileFactory.newFileVisitor(TempFileType.TEMP_QS, qsFileName);
            if (!qsTempFile.exists()) {
                // When no temporary file exists, the persistent embedded file with the same name
                // is used as the copy source.
                qsTempFile = FileFactory.newFileVisitor(PersistentFileType.EMBEDDED_PUB_QS, qsFileName);
            }

            FileResourceInfo resourceInfo = new FileResourceInfo();
            // A bizTag of "F1" and a ctrKey of "K" give the display name "F1K"; a null ctrKey
            // gives "F1".
            resourceInfo.setDisplayName(ctrKey == null ? bizTag : bizTag + ctrKey);
            resourceInfo.setFromId(publishId);
            resourceInfo.setSpaceId(publishInfo.getSpaceId());
            if (publishInfo.isTimingPush()) {
                resourceInfo.setFromType(ResourceFromType.TIMINGPUSH);
            } else {
                resourceInfo.setFromType(ResourceFromType.PUBLISHED);
            }

            IFile qsPersistentFile = FileFactory.newPersistentFile(userContext, resourceInfo, PersistentFileType.EMBEDDED_PUB_QS);
            FileFactory.copy(qsTempFile, qsPersistentFile, true);
            // The caller's list receives the new persistent file, and the bill records its name
            // and the extract time converted from the cached value.
            savedQingFiles.add(qsPersistentFile);
            billModel.setQsFileName(qsPersistentFile.getName());
            billModel.setExtractDataTime(new Date(formDataSource.getExtractDataTime()));
        }
        getBillManagerDao().insertBill(billModel);
    }

    private PublishPO saveSchema(PublishPO publishInfo, List<AbstractPublishSourceModel> abstractPublishSourceModelList) throws AbstractIntegratedException, SQLException, PublishException {
        // Packages in new-publish mode, so seq counts down from size minus one, and inserts every
        // row kept; publishInfo is returned with any schemaId set during packaging.
        List<SchemaModel> schemaModelList = packageInfoToSchemaModel(abstractPublishSourceModelList, publishInfo, false);
        getSchemaManageDao().insertSchemaList(schemaModelList);
        return publishInfo;
    }

    public List<SchemaModel> packageInfoToSchemaModel(List<AbstractPublishSourceModel> importSubjectSourceList, PublishPO publishInfo, boolean isEditPublishInfo) throws SQLException, AbstractIntegratedException, PublishException {
        // Turns incoming schema entries into new schema rows with fresh ids. Entries without their
        // own content reuse the stored bytes and references of their fId, and every entry's
        // references are checked and rewritten under the new id. Default or user-defined entries
        // with content also get a relation row, and entries whose content resolves to null are
        // left out of the result.
        List<SchemaModel> schemaModelList = new ArrayList<SchemaModel>(importSubjectSourceList.size());
        byte[] modelBookContent = null;
        List<OutsideReference> outerRefList = null;
        int schemaSeq = importSubjectSourceList.size() - 1;
        List<String> schemaIdList = new ArrayList<String>(importSubjectSourceList.size());
        // schemas without content reuse stored content, collect their ids to load it at once
        for (int i = 0; i < importSubjectSourceList.size(); i++) {
            PublishSchemaModel publishSchemaModel = (PublishSchemaModel) importSubjectSourceList.get(i);
            if (publishSchemaModel.getSchemaContent() == null) {
                SchemaAttrVO schemaAttrVO = publishSchemaModel.getSchemaAttr();
                if (!schemaIdList.contains(schemaAttrVO.getfId())) {
                    schemaIdList.add(schemaAttrVO.getfId());
                }
            }
        }
        Map<String, byte[]> existSchemaContentMap = new HashMap<String, byte[]>(schemaIdList.size());
        // With no ids to load, the empty map makes every later lookup return null.
        if (schemaIdList.size() != 0) {
            existSchemaContentMap = getSchemaManageDao().loadSchemaContentList(schemaIdList);
        }

        for (int i = 0; i < importSubjectSourceList.size(); i++) {
            SchemaBO schemaBO = new SchemaBO();
            PublishSchemaModel publishSourceModel = (PublishSchemaModel) importSubjectSourceList.get(i);
            SchemaAttrVO schemaAttrVO = null;
            ModelBook schemaContent = null;
            if (publishSourceModel.getSchemaContent() == null) {
                schemaAttrVO = publishSourceModel.getSchemaAttr();
                // modelBookContent and outerRefList are reassigned in both branches on every pass,
                // so no value carries over from the previous entry.
                modelBookContent = existSchemaContentMap.get(schemaAttrVO.getfId());
                schemaIdList.add(schemaAttrVO.getfId());
                // References for reused content are read from the entry's own fId.
                outerRefList = getSchemaManageDao().loadSchemaRef(schemaAttrVO.getfId());
            } else {
                schemaAttrVO = publishSourceModel.getSchemaAttr();
                schemaContent = publishSourceModel.getSchemaContent();
                outerRefList = schemaContent.pickReferences();
                modelBookContent = XmlUtil.toByteArray(schemaContent.toXml());
            }

            // The check runs before the id is generated and the references are written for this
            // entry; for reused content, schemaContent is null here.
            checkOutsideReferenceExist(schemaContent, outerRefList, publishInfo);

            // Each entry gets a new id even when it reuses stored content, so an edit inserts
            // fresh rows rather than changing the old ones.
            String newSchemaFid = getSchemaManageDao().genSchemaId();
            updateSchemaRef(outerRefList, newSchemaFid);

            schemaBO.setfId(newSchemaFid);
            // A null name falls back to the localized "systemDefaultSchema" message for the theme
            // project.
            schemaBO.setSchemaName(schemaAttrVO.getSchemaName() == null ?
                    Messages.getMLS(userContext, "systemDefaultSchema", "\u7cfb\u7edf\u9ed8\u8ba4\u65b9\u6848", Messages.ProjectName.ABI_THEME) : schemaAttrVO.getSchemaName());
            schemaBO.setSource(schemaAttrVO.getSource());
            schemaBO.setBizTag(publishInfo.getId());

            // Only a default entry of system type is owned by "SystemUser"; all other entries are
            // owned by the current user.
            schemaBO.setUserId(schemaAttrVO.IsDefault() && schemaAttrVO.getSchemaType() == SchemaAttrVO.SCHEMATYPE_SYSTEM ? "SystemUser" : userContext.getUserId());
            schemaBO.setIsDefault(schemaAttrVO.IsDefault());
            schemaBO.setSchemaType(schemaAttrVO.getSchemaType());
            int seq;
            // Edit mode keeps the seq already on the attribute; otherwise seq counts down, e.g. 2,
            // 1, 0 for three entries.
            if (isEditPublishInfo) {
                seq = schemaAttrVO.getSeq();
            } else {
                seq = schemaSeq;
                schemaSeq--;
            }
            schemaBO.setSeq(seq);

            // A relation row is written only when content exists; when several entries are
            // default, the last one processed sets schemaId.
            if ((schemaBO.IsDefault() || schemaBO.getSchemaType() == SchemaAttrVO.SCHEMATYPE_USERDEFINED) && modelBookContent != null) {
                if (schemaBO.IsDefault()) {
                    publishInfo.setSchemaId(newSchemaFid);
                }
                getSchemaManageDao().insertSchemaRelation(schemaBO);
            }

            SchemaModel schemaModel = new SchemaModel();
            schemaModel.setSchemaBO(schemaBO);
            schemaModel.setSchemaContent(modelBookContent);
            if (modelBookContent != null) {
                schemaModelList.add(schemaModel);
            }
        }
        // If no default set schemaId, or it holds "currentAnalysisState", the first kept row's id
        // is used, e.g. kept rows [S1, S2] give S1.
        if (!schemaModelList.isEmpty()
                && (publishInfo.getSchemaId() == null || Objects.equals(publishInfo.getSchemaId(), "currentAnalysisState"))) {
            publishInfo.setSchemaId(schemaModelList.get(0).getSchemaBO().getfId());

        }
        return schemaModelList;

    }

    /**
     * Replaces all references stored for schemaId: existing ones are deleted first, then each
     * listed reference is saved. Any exception, including one from a null list, becomes a
     * PublishException with a fixed message.
     */
    public void updateSchemaRef(List<OutsideReference> outerRefList, String schemaId) throws PublishException {

        try {
            getSchemaManageDao().deleteSchemaRef(schemaId);
            for (int i = 0; i < outerRefList.size(); i++) {
                OutsideReference outerRef = outerRefList.get(i);
                getSchemaManageDao().saveSchemaRef(outerRef, schemaId);
            }
        } catch (Exception e) {
            throw new PublishException("save outsideRef error");
        }
    }

    private void deletePersistentFileAndData(List<BillModel> billModels) throws AbstractIntegratedException, SQLException {
        // Null entries are skipped. Each bill row is deleted before the path lookup, so the bill
        // being removed is not counted among the file's remaining users.
        for (BillModel billModel : billModels) {
            if (billModel != null) {
                getBillManagerDao().deleteBillById(billModel.getId());
                String qsFileName = billModel.getQsFileName();
                List<BillModel> otherBillModels = getBillManagerDao().findBillsByPath(qsFileName);
                // The file is deleted only when its name is non-empty and no other bill names it;
                // otherwise it stays for the bills still using it.
                if (qsFileName != null && !"".equals(qsFileName) && otherBillModels.size() == 0) {
                    IFileUpdater fileUpdater = FileFactory.newFileUpdater(userContext, PersistentFileType.EMBEDDED_PUB_QS, qsFileName);
                    fileUpdater.deleteIgnoreUserId();
                }
            }
        }
    }

    @Override
    public void addPublicSchemaInfo(Map<String, String> result) throws AbstractIntegratedException, SQLException {
        String schemaId = result.get("schemaId");
        SchemaManageDao schemaDao = getSchemaManageDao();
        int schemaSource = schemaDao.findSchemaById(schemaId).getSource(); //0:longer, 1:square
        String schemaType = schemaSource == 0 ? "longer" : "square";
        result.put("schemaType", schemaType);
    }

    @Override
    public String getPublishSourceName(String bizTag, String publishSourceType) throws SQLException, AbstractIntegratedException {
        return IntegratedHelper.queryFormDisplayName(bizTag);
    }

    @Override
    public String getPublishSourceGroupName(String bizTag, String publishSourceType) throws SQLException, AbstractIntegratedException {
        return IntegratedHelper.queryFormFullPath(bizTag);
    }

    @Override
    public PublishSourceEnum confirmSourceTypeByPublishInfo(PublishPO publishInfo) throws AbstractIntegratedException, SQLException {
        String publishId = publishInfo.getId();
        String tagId = publishInfo.getTagId();
        BillModel billModel = getBillManagerDao().findBillById(tagId);
        if (billModel != null) {
            return PublishSourceEnum.bill;
        }
        List<BillModel> billModels = getBillManagerDao().findBillsByPublishId(publishId);
        if (billModels != null && !billModels.isEmpty()) {
            return PublishSourceEnum.bill;
        }
        return null;
    }

    /**
     * Built once and given the same user context, transaction and executor as this domain.
     */
    private SchemaDomain getSchemaDomain() {
        if (schemaDomain == null) {
            schemaDomain = new SchemaDomain();
            schemaDomain.setUserContext(userContext);
            schemaDomain.setTx(tx);
            schemaDomain.setDBExecutor(dbExecutor);
        }
        return schemaDomain;
    }

    @Override
    public byte[] getAllSchemaAttrs(String bizTag, int source, String userId, boolean isEditPublishInfo) {
        try {
            String publishSourceId = bizTag;
            if (PublishUtil.isPublish(bizTag)) {
                if (isEditPublishInfo) {
                    publishSourceId = getSchemaDomain().getLastBizTagByFId(bizTag);
                }
            }
            List<SchemaAttrVO> schemaAttrVOS = getSchemaDomain().loadSchemaAttrs(publishSourceId, userId, source);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(schemaAttrVOS);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @Override
    public byte[] setPublicPlanDefaultAttr(String bizTag, String modelJsonString, String userId) {
        // Source comes from the decoded JSON. Decoding happens before the try block, so a decode
        // error is thrown rather than returned as response bytes.
        SchemaAttrVO vo = JsonUtil.decodeFromString(modelJsonString, SchemaAttrVO.class);
        int source = vo.getSource();
        try {
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(getSchemaDomain().setSchemaDefaultAttr(bizTag, userId, source, vo));
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @Override
    public byte[] getSchemaAttrByPublishId(String fid, String userId, int source) {
        try {
            List<SchemaAttrVO> schemaAttrVOList = getSchemaDomain().getSchemaAttrByPublishId(fid, userId, source);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(schemaAttrVOList);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @Override
    public boolean checkBeforeEditAndPublishInfo(PublishPO publishPO, List<AbstractPublishSourceModel> abstractPublishSourceModelList) throws PublishException, SQLException, AbstractIntegratedException {
        // Edit-and-publish uses the same test as checkBeforeEditPublishInfo.
        return checkBeforeEditPublishInfo(publishPO, abstractPublishSourceModelList);
    }

    @Override
    public boolean checkBeforeMovingRight(PublishPO publishPO, List<AbstractPublishSourceModel> abstractPublishSourceModelList) throws AbstractIntegratedException, SQLException, PublishException {
        // Bill sources never report a reason to stop moving rights.
        return false;
    }

    @Override
    public void checkPublishSourceExist(PublishPO publishPO) throws AbstractIntegratedException, SQLException, PublishException {
        // Bill sources do no existence check here.
        return;
    }

    /**
     * True only when every stored system-user schema would be deleted and no new entry would
     * produce a row. For example, stored {A} with incoming {B}, where B has no content and none is
     * stored, gives 1 == 1 and a count of 0, so true; reference checks can also throw.
     */
    public boolean checkBeforeEditPublishInfo(PublishPO publishInfoNew, List<AbstractPublishSourceModel> importSubjectSourceList) throws SQLException, PublishException, AbstractIntegratedException {
        List<SchemaBO> existPublishSchemaList = getSchemaManageDao().findSchemaByBiztag(publishInfoNew.getId(), "SystemUser", 0);
        List<String> deletePublishSchemaIdList = obtainDeletePublishSchema(importSubjectSourceList, existPublishSchemaList);
        List<AbstractPublishSourceModel> newPublishSchemaList = obtainNewPublishSchema(importSubjectSourceList, existPublishSchemaList);
        int newSchemaCount = countPackagedSchema(newPublishSchemaList, publishInfoNew);
        return deletePublishSchemaIdList.size() == existPublishSchemaList.size() && newSchemaCount == 0;
    }

    /**
     * Counts the entries that packageInfoToSchemaModel would keep, running the same reference
     * checks, without generating ids or writing any rows.
     */
    private int countPackagedSchema(List<AbstractPublishSourceModel> importSubjectSourceList, PublishPO publishInfo) throws SQLException, AbstractIntegratedException, PublishException {
        List<String> schemaIdList = new ArrayList<String>(importSubjectSourceList.size());
        for (AbstractPublishSourceModel model : importSubjectSourceList) {
            PublishSchemaModel publishSchemaModel = (PublishSchemaModel) model;
            if (publishSchemaModel.getSchemaContent() == null && !schemaIdList.contains(publishSchemaModel.getSchemaAttr().getfId())) {
                schemaIdList.add(publishSchemaModel.getSchemaAttr().getfId());
            }
        }
        // Loads the stored bytes in one query, just as packaging does, so the null test below
        // matches its result.
        Map<String, byte[]> existSchemaContentMap = schemaIdList.isEmpty() ? new HashMap<String, byte[]>() : getSchemaManageDao().loadSchemaContentList(schemaIdList);
        int count = 0;
        for (AbstractPublishSourceModel model : importSubjectSourceList) {
            PublishSchemaModel publishSchemaModel = (PublishSchemaModel) model;
            ModelBook schemaContent = publishSchemaModel.getSchemaContent();
            String fId = publishSchemaModel.getSchemaAttr().getfId();
            // Reused entries check the references stored under their own fId, matching the
            // packaging step.
            List<OutsideReference> outerRefList = schemaContent == null ? getSchemaManageDao().loadSchemaRef(fId) : schemaContent.pickReferences();
            checkOutsideReferenceExist(schemaContent, outerRefList, publishInfo);
            // An entry counts when it has its own content or stored bytes exist for its fId.
            if (schemaContent != null || existSchemaContentMap.get(fId) != null) {
                count++;
            }
        }
        return count;
    }

    @Override
    protected List<String> getPublishInfoLockedKeys(PublishPO info) throws AbstractIntegratedException, SQLException {
        // One lock key per schema published under the publish id, built by
        // SchemaDomain.getSchemaLockedKey from each schema's fId.
        return getSchemaDomain().getPublishedSchemaByTag(info.getId()).stream()
                .map(schemaBO -> SchemaDomain.getSchemaLockedKey(schemaBO.getfId())).collect(Collectors.toList());
    }
}
