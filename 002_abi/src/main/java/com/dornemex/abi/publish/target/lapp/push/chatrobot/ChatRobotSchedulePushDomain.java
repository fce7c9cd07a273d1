/*
 * Manages scheduled push configurations whose targets are chat robot webhooks, on top of the
 * shared lapp push configuration handled by the inherited lapp domain and DAO. Save, update and
 * delete each run inside one transaction from tx. Each writes the shared configuration first and
 * then the robot webhook rows. Any failure marks the transaction for rollback and rethrows,
 * wrapping some exceptions, and tx.end() always runs. Operation-log entries are written only after
 * the transaction ends without an exception, and logging errors are swallowed. Loading rebuilds
 * robot models by joining the shared configurations with their grouped webhooks and a formatted
 * total file size taken from their push records.
 */
package com.dornemex.abi.publish.target.lapp.push.chatrobot;

import com.dornemex.abi.collaboration.access.SpaceAccessUtil;
import com.dornemex.abi.collaboration.access.SpaceResourceEnum;
import com.dornemex.abi.collaboration.exception.CollaborationSpaceException;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.i18n.model.MultiLangEnumBridge;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.oplog.model.OpLogActionType;
import com.dornemex.abi.oplog.model.OpLogBO;
import com.dornemex.abi.publish.exception.MismatchSourceTypeException;
import com.dornemex.abi.publish.exception.PublishException;
import com.dornemex.abi.publish.lapp.model.LappSchedulePushConfigModel;
import com.dornemex.abi.publish.model.OperCodeEnum;
import com.dornemex.abi.publish.model.PushChatRobotDO;
import com.dornemex.abi.publish.model.PushTargetType;
import com.dornemex.abi.publish.model.SceneType;
import com.dornemex.abi.publish.oplog.PublishOplogEnum;
import com.dornemex.abi.publish.target.lapp.exception.ExecuteSqlException;
import com.dornemex.abi.publish.target.lapp.exception.LappException;
import com.dornemex.abi.publish.target.lapp.model.PushRecord;
import com.dornemex.abi.publish.target.lapp.push.AbstractLappSchedulePushConfigModel;
import com.dornemex.abi.publish.target.lapp.push.AbstractLappSchedulePushDomain;
import com.dornemex.abi.publish.util.PublishUtil;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.OpLogUtil;
import com.dornemex.abi.util.StringUtils;
import com.dornemex.abi.util.pagination.PaginationRequestData;
import com.dornemex.abi.util.pagination.PaginationUtil;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every method that takes an AbstractLappSchedulePushConfigModel casts it to
 * ChatRobotPushConfigModel, so callers must pass models built by parseToModel or loadConfigInfo.
 */
public class ChatRobotSchedulePushDomain extends AbstractLappSchedulePushDomain {
    public ChatRobotSchedulePushDomain(UserContext userContext, ITransactionManagement tx, IDBExecutor dbExecutor,
                                       IScheduleEngine scheduleEngine) {
        super(userContext, tx, dbExecutor, scheduleEngine);
    }

    /**
     * The permission check runs only when the config has a tag id that PublishUtil reports as
     * published. The Longer scene needs analysis_timepush and the Square scene needs
     * card_timepush. Any other scene skips the check.
     */
    @Override
    public void saveConfigInfo(String tag, AbstractLappSchedulePushConfigModel pushConfigModel, String modelBookStr,
                               ModelBook thumbnailModelBook, String lappEntranceUrl, String dsbPublishId,
                               String scene) throws AbstractIntegratedException, LappException {
        try {
            tx.beginRequired();
            if (pushConfigModel.getLappSchedulePushConfigModel().getTagId() != null
                    && PublishUtil.isPublish(pushConfigModel.getLappSchedulePushConfigModel().getTagId())) {
                if (SceneType.Longer.name().equals(scene)) {
                    judgePublishOperAuth(pushConfigModel.getLappSchedulePushConfigModel().getTagId(), dsbPublishId, OperCodeEnum.analysis_timepush);
                }
                if (SceneType.Square.name().equals(scene)) {
                    judgePublishOperAuth(pushConfigModel.getLappSchedulePushConfigModel().getTagId(), dsbPublishId, OperCodeEnum.card_timepush);
                }
            }
            // The shared configuration is saved before the robot rows, so both writes share the
            // transaction opened above.
            getLappDomain().saveLappSchedulePushConfigInfo(tag, pushConfigModel.getLappSchedulePushConfigModel(),
                    modelBookStr, thumbnailModelBook,
                    lappEntranceUrl);
            ChatRobotPushConfigModel model = (ChatRobotPushConfigModel) pushConfigModel;
            saveChatRobotSchedulePushConfigInfo(model); // 保存定时推送配置
        } catch (AbstractIntegratedException e) {
            tx.markRollback();
            throw e;
        } catch (PublishException e) {
            tx.markRollback();
            throw new LappException(e, e.getErrorCode());
        } catch (SQLException e) {
            tx.markRollback();
            throw new ExecuteSqlException("fail to save chat robot push config model", e);
        } finally {
            tx.end();
        }

        // Reached only when the transaction finished without an exception, because every catch
        // above rethrows.
        addNewOpLog(pushConfigModel);
    }

    /**
     * Records a NEW log entry whose only parameter is the config name. The description is chosen
     * by push target type, and any other type leaves it null. All exceptions are swallowed, so a
     * logging problem can never fail an already committed save.
     */
    public void addNewOpLog(AbstractLappSchedulePushConfigModel pushConfigModel) {
        try {
            List<String> params = new ArrayList<>(1);
            params.add(pushConfigModel.getLappSchedulePushConfigModel().getName());
            MultiLangEnumBridge opDesc = null;
            LappSchedulePushConfigModel configModel = pushConfigModel.getLappSchedulePushConfigModel();
            switch (configModel.getPushTargetType()) {
                case YZJ:
                    opDesc = PublishOplogEnum.NEW_CLOUDHUB_PUSH_CONFIG_SCHEME.getOpDesc();
                    break;
                case WXQYH:
                    opDesc = PublishOplogEnum.NEW_WECOM_PUSH_CONFIG_SCHEME.getOpDesc();
                    break;
                case DINGDING:
                    opDesc = PublishOplogEnum.NEW_DINGTALK_PUSH_CONFIG_SCHEME.getOpDesc();
                    break;
                default: break;
            }
            OpLogUtil.addLog(new OpLogBO(OpLogActionType.NEW, opDesc, params));
        } catch (Exception e) {
        }
    }

    /**
     * A null configId loads every config of the target type in the space. Otherwise only the
     * matching config is loaded. Both SQL and source-type mismatch errors are reported as
     * ExecuteSqlException.
     */
    @Override
    public List<? extends AbstractLappSchedulePushConfigModel> loadConfigInfo(String spaceId,
                                                                              PushTargetType pushTargetType, String configId)
            throws AbstractIntegratedException, ExecuteSqlException {
        List<ChatRobotPushConfigModel> pushConfigModels = new ArrayList<ChatRobotPushConfigModel>();
        try {
            List<LappSchedulePushConfigModel> lappPushModels = configId == null ?
                    getLappDao().loadPushConfigModel(spaceId, pushTargetType) :
                    getLappDao().loadPushConfigModelById(spaceId, pushTargetType, configId);
            // Webhooks for all configs come from one batched query instead of one query per
            // config.
            Map<String, List<String>> chatRobotWebhookMap = getChatRobotWebhookMap(lappPushModels);
            for (LappSchedulePushConfigModel lappPushModel : lappPushModels) {
                ChatRobotPushConfigModel model = new ChatRobotPushConfigModel();
                model.setLappSchedulePushConfigModel(lappPushModel);
                // Configs with no robot rows are absent from the map, so their webhook list is set
                // to null rather than to an empty list.
                model.setWebhookList(chatRobotWebhookMap.get(lappPushModel.getId()));
                // 获取所有推送记录设置每个配置的文件大小
                List<PushRecord> pushRecordList = getLappDomain()
                        .loadPushRecordByStorageSetInfo(lappPushModel.getId());
                setEachPushDetailFileSize(model, pushRecordList);
                // Push records are still loaded with one call per config, so the cost grows with
                // the number of configs.
                getLappDomain().fillPublishSource(lappPushModel);
                pushConfigModels.add(model);
            }

            return pushConfigModels;
        } catch (SQLException e) {
            throw new ExecuteSqlException("fail to load push config model", e);
        } catch (MismatchSourceTypeException e) {
            throw new ExecuteSqlException("fail to load push config model", e);
        }
    }

    /**
     * Groups webhook rows by their config id, and each list keeps the order the DAO returned. An
     * empty or null input returns an empty map without querying.
     */
    private Map<String, List<String>> getChatRobotWebhookMap(List<LappSchedulePushConfigModel> lappPushModels)
            throws AbstractIntegratedException, SQLException {
        if (CollectionUtils.isEmpty(lappPushModels)) {
            return new HashMap<>();
        }
        Map<String, List<String>> chatRobotWebhookMap = new HashMap<>();
        List<String> configIdList = new ArrayList<>(lappPushModels.size());
        for (LappSchedulePushConfigModel lappPushModel : lappPushModels) {
            configIdList.add(lappPushModel.getId());
        }
        List<PushChatRobotDO> pushChatRobotDOList = getLappDao().getPushChatRobot(configIdList);
        List<String> webhookList;
        for (PushChatRobotDO pushChatRobotDO : pushChatRobotDOList) {
            webhookList = chatRobotWebhookMap.get(pushChatRobotDO.getConfigId());
            if (webhookList == null) {
                webhookList = new ArrayList<>();
                chatRobotWebhookMap.put(pushChatRobotDO.getConfigId(), webhookList);
            }
            webhookList.add(pushChatRobotDO.getWebhook());
        }

        return chatRobotWebhookMap;
    }

    /**
     * Each fileSize must end in a two-character unit, and the text before it must parse as a
     * double. Only "MB" and "KB" add to the byte total, and any other unit contributes nothing.
     * The size is stored after every record, so the value left at the end reflects the sum of all
     * records. A null or empty record list gives "0KB".
     */
    private void setEachPushDetailFileSize(ChatRobotPushConfigModel pushConfigModel,
                                           List<PushRecord> pushRecordList) throws AbstractIntegratedException, SQLException {
        if (pushRecordList != null && pushRecordList.size() > 0) {
            double sumFileSize = 0;

            for (int i = 0; i < pushRecordList.size(); i++) {
                PushRecord pushRecord = pushRecordList.get(i);
                String fileSize = pushRecord.getFileSize();
                double fileSizeVal = Double
                        .parseDouble(fileSize.substring(0, fileSize.length() - 2));
                String fileSizeUnit = fileSize.substring(fileSize.length() - 2, fileSize.length());
                if ("MB".equals(fileSizeUnit)) {
                    sumFileSize += fileSizeVal * 1024 * 1024;
                } else if ("KB".equals(fileSizeUnit)) {
                    sumFileSize += fileSizeVal * 1024;
                }
                // The cut-off is 1048576 bytes (1 MB). At or below it the total is shown in KB
                // with two decimals rounded half-up, and a zero total prints as "0KB". Example: a
                // single "512KB" record gives 524288 bytes, which becomes "512.00KB".
                if (sumFileSize <= 1048576) {
                    BigDecimal bigDecimal = BigDecimal.valueOf(sumFileSize).divide(new BigDecimal(1024), 2, BigDecimal.ROUND_HALF_UP);
                    pushConfigModel.getLappSchedulePushConfigModel().setFileSize((sumFileSize == 0 ? 0 : bigDecimal) + "KB");
                } else {
                    // Example: records "512KB" and "0.75MB" give 524288 + 786432 = 1310720 bytes.
                    // That is over the cut-off, so 1310720 / 1048576 gives "1.25MB".
                    BigDecimal bigDecimal = BigDecimal.valueOf(sumFileSize).divide(new BigDecimal(1048576), 2, BigDecimal.ROUND_HALF_UP);
                    pushConfigModel.getLappSchedulePushConfigModel().setFileSize(bigDecimal + "MB");
                }
            }
        } else {
            pushConfigModel.getLappSchedulePushConfigModel().setFileSize("0KB");
        }
    }

    /**
     * The old config is read inside the transaction before it is changed, so the edit log can
     * compare names afterward.
     */
    @Override
    public void updateConfigInfo(AbstractLappSchedulePushConfigModel pushConfigModel, String lappEntranceUrl)
            throws AbstractIntegratedException, LappException, PersistentModelParseException, PersistentModelTooModernException, XmlParsingException {
        LappSchedulePushConfigModel curConfigModel = pushConfigModel.getLappSchedulePushConfigModel();
        LappSchedulePushConfigModel oldConfigModel;
        try {
            // The space id is derived from the config id rather than taken from the caller, and
            // this happens before the transaction begins.
            curConfigModel.setSpaceId(SpaceAccessUtil.convertToSpaceId(curConfigModel.getId(), SpaceResourceEnum.LAPP_PUSH));
            tx.beginRequired();
            oldConfigModel = getLappDomain().loadConfigInfoById(curConfigModel.getId(), curConfigModel.getSpaceId());
            // The lapp domain returns the thumbnail path being replaced, and a non-empty path
            // means that file is deleted here.
            String oldThumbnailPath = getLappDomain().updateConfigInfo(curConfigModel, lappEntranceUrl);
            if (StringUtils.isNotEmpty(oldThumbnailPath)) {
                FileFactory.newFileUpdater(userContext, PersistentFileType.CARD_THUMBNAIL, oldThumbnailPath).delete();
            }
            ChatRobotPushConfigModel model = (ChatRobotPushConfigModel) pushConfigModel;
            // The robot rows are replaced as a whole: all rows for the config are deleted, then
            // the current webhook list is inserted.
            updateChatRobotSchedulePushConfigInfo(model);
        } catch (AbstractIntegratedException e) {
            tx.markRollback();
            throw e;
        } catch (PublishException e) {
            tx.markRollback();
            throw new LappException(e, e.getErrorCode());
        } catch (SQLException e) {
            tx.markRollback();
            throw new ExecuteSqlException("fail to save chat robot push config model", e);
        } catch (PersistentModelParseException e) {
            tx.markRollback();
            throw e;
        } catch (PersistentModelTooModernException e) {
            tx.markRollback();
            throw e;
        } catch (XmlParsingException e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
        }
        addEditAndRenameOpLog(oldConfigModel, curConfigModel);
    }

    /**
     * If the name changed, a rename entry is logged with parameters [old name, new name].
     * Otherwise an edit entry is logged with [new name]. The target type is read from the old
     * config, an unknown type leaves the description null, and exceptions are swallowed.
     */
    public void addEditAndRenameOpLog(LappSchedulePushConfigModel oldConfigModel, LappSchedulePushConfigModel newConfigModel) {
        if (oldConfigModel == null) {
            return;
        }
        try {
            MultiLangEnumBridge opDesc = null;
            int pushTargetType = oldConfigModel.getPushTargetType();
            List<String> params = new ArrayList<>(2);
            if (!oldConfigModel.getName().equals(newConfigModel.getName())) {
                switch (pushTargetType) {
                    case YZJ:
                        opDesc = PublishOplogEnum.RENAME_CLOUDHUB_PUSH_CONFIG.getOpDesc();
                        break;
                    case WXQYH:
                        opDesc = PublishOplogEnum.RENAME_WECOM_PUSH_CONFIG.getOpDesc();
                        break;
                    case DINGDING:
                        opDesc = PublishOplogEnum.RENAME_DINGTALK_PUSH_CONFIG.getOpDesc();
                        break;
                    default: break;
                }
                params.add(oldConfigModel.getName());
            } else {
                switch (pushTargetType) {
                    case YZJ:
                        opDesc = PublishOplogEnum.EDIT_CLOUDHUB_PUSH_CONFIG_INFO.getOpDesc();
                        break;
                    case WXQYH:
                        opDesc = PublishOplogEnum.EDIT_WECOM_PUSH_CONFIG_INFO.getOpDesc();
                        break;
                    case DINGDING:
                        opDesc = PublishOplogEnum.EDIT_DINGTALK_PUSH_CONFIG_INFO.getOpDesc();
                        break;
                    default: break;
                }
            }
            params.add(newConfigModel.getName());
            OpLogUtil.addLog(new OpLogBO(OpLogActionType.EDIT, opDesc, params));
        } catch (Exception e) {
        }
    }

    /**
     * schemaLockedKeys is handed to the lapp domain's delete, which fills it. The keys collected
     * are released only after every delete step has succeeded.
     */
    @Override
    public void deleteConfigInfo(String configId, String spaceId)
            throws AbstractIntegratedException, LappException {
        List<String> schemaLockedKeys = new ArrayList<>(4);
        boolean deleted = false;
        LappSchedulePushConfigModel configModel;
        try {
            tx.beginRequired();
            // The config is loaded before deletion so its name and target type are still available
            // for the delete log.
            configModel = getLappDomain().loadConfigInfoById(configId, spaceId);
            String oldThumbnailPath = getLappDomain().deleteConfigInfo(configId, spaceId, schemaLockedKeys);
            if (oldThumbnailPath != null) {
                FileFactory.newFileUpdater(userContext, PersistentFileType.CARD_THUMBNAIL, oldThumbnailPath)
                        .delete();
            }

            // 删除机器人推送配置
            deleteChatRobotSchedulePushConfigInfo(configId);

            // Set only after every step has succeeded. The finally block relies on it so that
            // locks are not released when the delete failed.
            deleted = true;
        } catch (AbstractIntegratedException e) {
            tx.markRollback();
            throw e;
        } catch (PublishException | CollaborationSpaceException e) {
            tx.markRollback();
            throw new LappException(e, e.getErrorCode());
        } catch (SQLException e) {
            tx.markRollback();
            throw new ExecuteSqlException("fail to save chat robot push config model", e);
        } finally {
            // Locks are released before tx.end(). A failed release is logged and swallowed, so it
            // does not hide the outcome of the delete.
            if (deleted && schemaLockedKeys.size() > 0) {
                try {
                    getCollaborationLockDomain().batchReleaseLock(spaceId, schemaLockedKeys);
                } catch (Exception e) {
                    LogUtil.error("Failed to batchReleaseLock.", e);
                }
            }
            tx.end();
        }
        addDeleteOpLog(configModel);
    }

    /**
     * Logs a DELETE entry with the config name, choosing the description by target type. A null
     * config writes nothing, and exceptions are swallowed.
     */
    public void addDeleteOpLog(LappSchedulePushConfigModel configModel) {
        if (configModel == null) {
            return;
        }
        try {
            MultiLangEnumBridge opDesc = null;
            List<String> params = new ArrayList<>(1);
            params.add(configModel.getName());
            switch (configModel.getPushTargetType()) {
                case YZJ:
                    opDesc = PublishOplogEnum.DELETE_CLOUDHUB_PUSH_CONFIG.getOpDesc();
                    break;
                case WXQYH:
                    opDesc = PublishOplogEnum.DELETE_WECOM_PUSH_CONFIG.getOpDesc();
                    break;
                case DINGDING:
                    opDesc = PublishOplogEnum.DELETE_DINGTALK_PUSH_CONFIG.getOpDesc();
                    break;
                default: break;
            }
            OpLogUtil.addLog(new OpLogBO(OpLogActionType.DELETE, opDesc, params));
        } catch (Exception e) {
        }
    }

    /**
     * Decodes the JSON straight into the robot-specific subtype, so the webhook list travels with
     * the shared configuration fields.
     */
    @Override
    public AbstractLappSchedulePushConfigModel parseToModel(String modelStr) {
        AbstractLappSchedulePushConfigModel pushConfigModel =
                (ChatRobotPushConfigModel) JsonUtil.decodeFromString(modelStr, ChatRobotPushConfigModel.class);
        return pushConfigModel;
    }

    private void saveChatRobotSchedulePushConfigInfo(ChatRobotPushConfigModel model)
            throws AbstractIntegratedException, SQLException {
        getLappDao().saveChatRobotSchedulePushConfigInfo(model);
    }

    /**
     * Order matters here: deleting first keeps the old webhooks from surviving next to the new
     * ones.
     */
    private void updateChatRobotSchedulePushConfigInfo(ChatRobotPushConfigModel model)
            throws AbstractIntegratedException, SQLException {
        deleteChatRobotSchedulePushConfigInfo(model.getLappSchedulePushConfigModel().getId());
        saveChatRobotSchedulePushConfigInfo(model);
    }

    private void deleteChatRobotSchedulePushConfigInfo(String configId)
            throws AbstractIntegratedException, SQLException {
        getLappDao().deleteChatRobotSchedulePushConfigInfo(configId);
    }

    /**
     * Paging applies only when both targetPage and pageSize are given. The count comes first and
     * is used to correct the requested page through PaginationUtil. The result map then holds
     * totalRow, currentPage, pageSize and data. Without paging, every matching config is loaded
     * and only data is returned, with no publish source or user name filled in.
     */
    public Map<String, Object> loadLappPushConfigInfos(PushTargetType pushTargetType, String searchText, String filterType, Integer targetPage, Integer pageSize) throws AbstractIntegratedException, SQLException, MismatchSourceTypeException, ExecuteSqlException {
        List<LappSchedulePushConfigModel> pushConfigModels = null;
        Map<String, Object> map = new HashMap<String, Object>();
        if (targetPage != null && pageSize != null) {
            Integer lappConfigCount = getLappDao().getLappPushConfigInfosCountByType(pushTargetType, searchText, filterType);
            PaginationRequestData requestData = PaginationUtil.getCorrectRequestData(lappConfigCount, targetPage, pageSize);
            if (requestData.getTotalRow() > 0) {
                // Example: a corrected page 3 with page size 20 gives offset (3 - 1) * 20 = 40.
                Integer offset = (requestData.getTargetPage() - 1) * requestData.getPageSize();
                pushConfigModels = getLappDao().loadLappPushConfigInfosByType(pushTargetType, searchText, filterType, offset, pageSize);
                // Collecting the user ids in a set means each distinct user is looked up once, in
                // a single batch call below.
                Set<Long> userIds = new HashSet<>(pushConfigModels.size());
                for (LappSchedulePushConfigModel pushConfigModel : pushConfigModels) {
                    getLappDomain().fillPublishSource(pushConfigModel);
                    userIds.add(Long.valueOf(pushConfigModel.getUserId()));
                }
                Map<String, Map<String, Object>> userAndNameMap = IntegratedHelper.getUserAndName(new ArrayList<>(userIds));
                for (LappSchedulePushConfigModel lappSchedulePushConfigModel : pushConfigModels) {
                    Map<String, Object> UserNameMap = userAndNameMap.get(lappSchedulePushConfigModel.getUserId());
                    // The display name is built as "name(username)" from the batched user lookup.
                    lappSchedulePushConfigModel.setUserName(UserNameMap.get("name") + "(" + UserNameMap.get("username") + ")");
                }
            }
            map.put("totalRow", requestData.getTotalRow());
            map.put("currentPage", requestData.getTargetPage());
            map.put("pageSize", requestData.getPageSize());
        } else {
            pushConfigModels = getLappDao().loadLappPushConfigInfosByType(pushTargetType, searchText, filterType, null, null);
        }
        // When paging finds no rows, data stays null rather than becoming an empty list.
        map.put("data", pushConfigModels);
        return map;
    }

    /**
     * Returns the DAO's per-category counts for the same search text and filter used by the list
     * query.
     */
    public Map<String, Integer> getLappPushConfigCount(String searchText, String filterType) throws AbstractIntegratedException, SQLException {
        Map<String, Integer> lappPushConfigCount = getLappDao().getLappPushConfigCount(searchText, filterType);
        return lappPushConfigCount;
    }

}
