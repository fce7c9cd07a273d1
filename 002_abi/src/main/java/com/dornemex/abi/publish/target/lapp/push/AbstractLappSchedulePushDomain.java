/*
 * Base domain for scheduled push configs. Subclasses implement save, load, update, delete and JSON
 * parsing for each push target, while this class supplies lazily built DAO and domain helpers and
 * the shared schema handling. loadPushSchema reads a stored model and reattaches its outside
 * references. updatePushSchema replaces the stored model of both the push config and its thumbnail
 * record inside one transaction, then rechecks the warning rules. Only when no exception occurs
 * does it write an edit op log, after the transaction has ended.
 */
package com.dornemex.abi.publish.target.lapp.push;

import com.dornemex.abi.collaboration.exception.CollaborationSpaceException;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.i18n.model.MultiLangEnumBridge;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.core.model.ModelJsonDecoder;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.core.model.analysis.square.SquareChartType;
import com.dornemex.abi.oplog.model.OpLogActionType;
import com.dornemex.abi.oplog.model.OpLogBO;
import com.dornemex.abi.publish.domain.AbstractPublishManageDomain;
import com.dornemex.abi.publish.exception.CodeNotFoundException;
import com.dornemex.abi.publish.exception.MapNotFoundException;
import com.dornemex.abi.publish.exception.MismatchSourceTypeException;
import com.dornemex.abi.publish.exception.PublishException;
import com.dornemex.abi.publish.exception.PublishNotFoundException;
import com.dornemex.abi.publish.lapp.model.LappSchedulePushConfigModel;
import com.dornemex.abi.publish.model.PushTargetType;
import com.dornemex.abi.publish.oplog.PublishOplogEnum;
import com.dornemex.abi.publish.target.lapp.LappDomain;
import com.dornemex.abi.publish.target.lapp.dao.LappDao;
import com.dornemex.abi.publish.target.lapp.exception.ExecuteSqlException;
import com.dornemex.abi.publish.target.lapp.exception.LappException;
import com.dornemex.abi.publish.target.lapp.model.PushThumbnailInfoModel;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.schedule.exception.ScheduleEngineException;
import com.dornemex.abi.schema.domain.SchemaDomain;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.ModelBookUtil;
import com.dornemex.abi.util.OpLogUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 轻分析消息推送定时配置功能抽象Domain。<br/>
 * 主要功能：推送配置保存/读取/更新
 */
public abstract class AbstractLappSchedulePushDomain extends AbstractPublishManageDomain {

    /**
     * Push target codes matched in addEditOpLog's switch to choose which edit description is
     * logged.
     */
    protected static final int YZJ = 0;     // 云之家机器人
    protected static final int WXQYH = 1;   // 企业微信机器人
    protected static final int DINGDING = 3; // 钉钉机器人

    /**
     * Each helper is built on the first call to its getter and then reused for the lifetime of
     * this domain instance.
     */
    private LappDomain lappDomain;
    private LappDao lappDao;

    private SchemaDomain schemaDomain;

    /**
     * Besides passing the arguments to the superclass, assigns the inherited userContext and
     * dbExecutor fields directly, because the lazy helpers read these fields.
     */
    public AbstractLappSchedulePushDomain(UserContext userContext, ITransactionManagement tx,
                                          IDBExecutor dbExecutor, IScheduleEngine scheduleEngine) {
        super(userContext, tx, dbExecutor, scheduleEngine);
        this.userContext = userContext;
        this.dbExecutor = dbExecutor;
    }

    public abstract void saveConfigInfo(String pushConfigParam, AbstractLappSchedulePushConfigModel pushConfigModel, String spaceId, ModelBook mb, String schemaId, String userId, String analysisId) throws AbstractIntegratedException, PublishException;

    public abstract List<? extends AbstractLappSchedulePushConfigModel> loadConfigInfo(String spaceId, PushTargetType pushTargetType, String analysisId) throws AbstractIntegratedException, ExecuteSqlException, MismatchSourceTypeException;

    public abstract void updateConfigInfo(AbstractLappSchedulePushConfigModel abstractLappSchedulePushConfigModel, String spaceId) throws AbstractIntegratedException, PublishException, PersistentModelParseException, PersistentModelTooModernException, XmlParsingException;

    public abstract void deleteConfigInfo(String pushConfigModel, String spaceId) throws AbstractIntegratedException, PublishException;

    public abstract AbstractLappSchedulePushConfigModel parseToModel(String json);

    protected LappDomain getLappDomain() {
        if(lappDomain == null) {
            // Shares this domain's user context, transaction, executor and schedule engine.
            lappDomain = new LappDomain(userContext, tx, dbExecutor, scheduleEngine);
        }
        return lappDomain;
    }

    protected LappDao getLappDao() {
        if(lappDao == null) {
            lappDao = new LappDao(dbExecutor);
        }
        return lappDao;
    }

    /**
     * Unlike the other helpers, this one is configured through setters with the executor and
     * transaction only, and gets no user context or schedule engine.
     */
    private SchemaDomain getSchemaDomain() {
        if (schemaDomain != null) {
            return schemaDomain;
        }

        schemaDomain = new SchemaDomain();
        schemaDomain.setDBExecutor(dbExecutor);
        schemaDomain.setTx(tx);
        return schemaDomain;
    }

    /**
     * Stores a schema-to-reference row for each outside reference, keyed by schemaId, and fails on
     * the first reference that does not resolve. References saved before that failure stay written
     * unless the caller rolls back the transaction, as updatePushSchema does.
     */
    protected void saveSchemaRef(ModelBook mb, List<OutsideReference> outsideRefList, String schemaId) throws AbstractIntegratedException, SQLException, PublishException {
        // An ECharts-display model with no outside references counts as missing its code, so an
        // empty list is rejected for that chart type only.
        if(CollectionUtils.isEmpty(outsideRefList) && SquareChartType.EChartsDisplayer.equals(ModelBookUtil.getSquareChartType(mb))) {
            throw new CodeNotFoundException();
        }
        for (int i = 0; i < outsideRefList.size(); i++){
            OutsideReference oc = outsideRefList.get(i);
            // A null uid means the referenced object was not found; the reference type decides
            // which error is raised: "Code" gives CodeNotFoundException, and any other type gives
            // MapNotFoundException.
            if(oc.getUid() != null){
                getLappDao().saveSchemaRef(oc, schemaId);
            } else {
                //不存在的外部引用直接失败
               if("Code".equals(oc.getRefType())) {
                   throw new CodeNotFoundException();
               } else {
                   throw new MapNotFoundException();
               }
            }
        }
    }

    /**
     * 加载定时推送配置的schema
     * @param pushId 定时推送的ID
     * @return modelbook实例
     */
    public ModelBook loadPushSchema(String pushId) throws AbstractIntegratedException, SQLException, LappException {
        // Reads the raw stored model bytes for this push config.
        byte[] xmlBytes = getLappDao().getSchemaContent(pushId);
        try {
            ModelBook model = ModelBookUtil.fromByte(xmlBytes);
            List<OutsideReference> outsideRef = getLappDao().loadSchemaRef(pushId);
            // Names are filled in on the references before fixReferences runs, so the model is
            // relinked with named references.
            getSchemaDomain().setOutSideRefName(outsideRef);
            model.fixReferences(outsideRef);
            return model;
        } catch (PersistentModelParseException e) {
            throw new LappException(e);
        } catch (PersistentModelTooModernException e) {
            throw new LappException(e);
        } catch (XmlParsingException e) {
            throw new LappException(e);
        }catch (IOException e) {
            throw new LappException(e);
        }
    }

    /**
     * 保存分析主题
     * @param pushId
     * @param xmlStr
     * @throws LappException
     */
    public void updatePushSchema(String pushId, String xmlStr) throws LappException, PublishNotFoundException, ScheduleEngineException {
        // Decoding runs before the transaction begins, so a malformed model fails without opening
        // a transaction.
        ModelBook model = ModelJsonDecoder.decode(xmlStr);
        LappSchedulePushConfigModel lappPushConfig;
        try {
            // Joins an existing transaction or starts one; every catch below marks it for
            // rollback, and the finally block always ends it.
            tx.beginRequired();
            lappPushConfig = getLappDao().loadPushConfigById(pushId);

            //不存在提示不存在的错误
            if(lappPushConfig == null || lappPushConfig.getId() == null) {
                throw new PublishNotFoundException();
            }
            //校验数据资源是否被加锁，若被加锁则不能进行保存操作
            getCollaborationSpaceDomain().checkSpaceResourceLock(lappPushConfig.getSpaceId(), LappDomain.getConfigLockedKey(pushId));

            // The model is serialized and its references collected only once; the same bytes and
            // list are then written for both the push config and the thumbnail record.
            byte[] modelContent = ModelBookUtil.toByte(model);
            List<OutsideReference> outsideRefList = model.pickReferences();
            // Old references and schema are removed before the new ones are written, so each id
            // keeps a single schema and a current reference set.
            getLappDao().deleteSchemaRef(pushId);
            getLappDao().deleteSchemaByConfigId(pushId);
            getLappDao().saveSchema(pushId, modelContent);
            saveSchemaRef(model, outsideRefList, pushId);

            // The thumbnail record has its own id and schema row, and it receives the same content
            // as the push config.
            PushThumbnailInfoModel pushThumbnailInfoModel = getLappDao().loadThumbnailInfo(pushId);

            String pushThumbnailInfoId = pushThumbnailInfoModel.getId();
            getLappDao().deleteSchemaRef(pushThumbnailInfoId);
            getLappDao().deleteSchemaByConfigId(pushThumbnailInfoId);
            getLappDao().saveSchema(pushThumbnailInfoId, modelContent);
            saveSchemaRef(model, outsideRefList, pushThumbnailInfoId);


            // Recomputes the warning rule status against the new model. For example, a stored
            // status of false and a new status of true switches warning on; a new status of false
            // disables both schedule and warning and deletes the scheduled job. When both are
            // true, nothing changes.
            boolean wringRuleStatus = LappDomain.checkWarningRuleStatus(lappPushConfig, model);
            if (!lappPushConfig.getWarningRuleStatus() && wringRuleStatus) {
                getLappDao().updateWarningState(true, lappPushConfig.getId());
            }

            if(!wringRuleStatus) {
                getLappDao().updateScheduleAndWarningState(false, false,
                        lappPushConfig.getId());
                // The job is removed under pushId, which is the same id used for the schema rows.
                scheduleEngine.deleteJob(userContext, null, pushId);

            }

            // Records the current user as the last modifier of the schema.
            getLappDao().updateSchemaTimeAndModifierId(pushId, userContext.getUserId());

        } catch (AbstractIntegratedException e) {
            tx.markRollback();
            throw new LappException(e);
        } catch (SQLException e) {
            tx.markRollback();
            throw new LappException(e);
        } catch (PublishException | CollaborationSpaceException e) {
            tx.markRollback();
            throw new LappException(e.getMessage(), e.getErrorCode());
        } catch (ScheduleEngineException e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
        }

        // Reached only when no exception was thrown, and runs outside the transaction.
        addEditOpLog(lappPushConfig);
    }


    /**
     * 保存分析主题_添加操作日志
     * @param lappPushConfig
     */
    public void addEditOpLog(LappSchedulePushConfigModel lappPushConfig) {
        // The log carries one parameter, the config name. Any exception here is discarded, so a
        // logging failure never reaches the caller of updatePushSchema.
        try {
            List<String> params = new ArrayList<>(1);
            params.add(lappPushConfig.getName());
            MultiLangEnumBridge dirDesc = null;
            switch (lappPushConfig.getPushTargetType()) {
                case YZJ:
                    dirDesc = PublishOplogEnum.EDIT_CLOUDHUB_PUSH_CONFIG_SCHEME.getOpDesc();
                    break;
                case WXQYH:
                    dirDesc = PublishOplogEnum.EDIT_WECOM_PUSH_CONFIG_SCHEME.getOpDesc();
                    break;
                case DINGDING:
                    dirDesc = PublishOplogEnum.EDIT_DINGTALK_PUSH_CONFIG_SCHEME.getOpDesc();
                    break;
                // For an unmatched target, dirDesc stays null and the log entry is still built
                // with it.
                default:
                    break;
            }
            OpLogBO opLogBO = new OpLogBO(OpLogActionType.EDIT, dirDesc, params);
            OpLogUtil.addLog(opLogBO);
        } catch (Exception e) {}

    }

}
