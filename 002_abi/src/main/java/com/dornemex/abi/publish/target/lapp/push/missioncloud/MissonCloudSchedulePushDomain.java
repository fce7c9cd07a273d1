/*
 * Saves, loads, updates and deletes the mission cloud variant of scheduled push configs. Each
 * write runs inside one transaction: the generic schedule config goes through the lapp domain,
 * then the mission cloud row goes through the lapp DAO. A caught failure marks the transaction for
 * rollback, and tx.end() always runs in finally. Loading attaches each config's publish source and
 * the summed file size of its push records. Deletion also removes the old card thumbnail and,
 * after success, releases the collaboration locks the domain collected.
 */
package com.dornemex.abi.publish.target.lapp.push.missioncloud;

import com.dornemex.abi.collaboration.exception.CollaborationSpaceException;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.publish.exception.MismatchSourceTypeException;
import com.dornemex.abi.publish.exception.PublishException;
import com.dornemex.abi.publish.model.OperCodeEnum;
import com.dornemex.abi.publish.model.PushTargetType;
import com.dornemex.abi.publish.model.SceneType;
import com.dornemex.abi.publish.target.lapp.exception.ExecuteSqlException;
import com.dornemex.abi.publish.target.lapp.exception.LappException;
import com.dornemex.abi.publish.target.lapp.model.PushRecord;
import com.dornemex.abi.publish.target.lapp.push.AbstractLappSchedulePushConfigModel;
import com.dornemex.abi.publish.target.lapp.push.AbstractLappSchedulePushDomain;
import com.dornemex.abi.publish.util.PublishUtil;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The implement of mission cloud schedule messages
 */
public class MissonCloudSchedulePushDomain extends AbstractLappSchedulePushDomain {

    /**
     * The constructor of this function
     * 
     * @param userContext the user context
     * @param tx the transaction manage
     * @param dbExecutor the database tool class object
     * @param scheduleEngine the schedule task engine class
     */
    public MissonCloudSchedulePushDomain(UserContext userContext, ITransactionManagement tx,
        IDBExecutor dbExecutor, IScheduleEngine scheduleEngine) {
        super(userContext, tx, dbExecutor, scheduleEngine);
    }
    
    @Override
    public void saveConfigInfo(String tag,
        AbstractLappSchedulePushConfigModel pushConfigModel, String modelBookStr,
        ModelBook thumbnailModelBook, String lappEntranceUrl, String dsbPublishId, String scene)
        throws AbstractIntegratedException, PublishException {
        try {
            tx.beginRequired();

            // The operation check runs only for a non-null tag that PublishUtil.isPublish accepts,
            // and only for the Longer and Square scenes; any other scene saves without it.
            if (pushConfigModel.getLappSchedulePushConfigModel().getTagId() != null
                && PublishUtil.isPublish(pushConfigModel.getLappSchedulePushConfigModel().getTagId())) {
                if (SceneType.Longer.name().equals(scene)) {
                    // Longer needs analysis_timepush and Square needs card_timepush on the same
                    // tag and publish id.
                    judgePublishOperAuth(pushConfigModel.getLappSchedulePushConfigModel().getTagId(),
                        dsbPublishId, OperCodeEnum.analysis_timepush);
                }
                if (SceneType.Square.name().equals(scene)) {
                    judgePublishOperAuth(pushConfigModel.getLappSchedulePushConfigModel().getTagId(),
                        dsbPublishId, OperCodeEnum.card_timepush);
                }
            }

            // The generic config is written first, in the same transaction as the mission cloud
            // row, so a failure on either marks both for rollback.
            getLappDomain().saveLappSchedulePushConfigInfo(tag,
                pushConfigModel.getLappSchedulePushConfigModel(), modelBookStr, thumbnailModelBook,
                lappEntranceUrl);
            // The caller must pass a MissionCloudPushConfigModel; parseToModel produces exactly
            // that type.
            MissionCloudPushConfigModel model = (MissionCloudPushConfigModel)pushConfigModel;
            saveMissionCloudSchedulePushConfigInfo(model);
        } catch (AbstractIntegratedException e) {
            tx.markRollback();
            throw e;
        } catch (PublishException e) {
            tx.markRollback();
            throw e;
        } catch (SQLException e) {
            tx.markRollback();
            throw new ExecuteSqlException("fail to save chat robot push config model", e);
        } finally {
            // Runs on success and on every exception, so each beginRequired above is paired with
            // one end.
            tx.end();
        }
        
    }
    
    @Override
    public List<? extends AbstractLappSchedulePushConfigModel> loadConfigInfo(String spaceId,
        PushTargetType pushTargetType, String configId)
        throws AbstractIntegratedException, ExecuteSqlException {
        List<MissionCloudPushConfigModel> pushConfigModels = null;
        try {
            // A null configId loads every config for the space and target type; otherwise only the
            // one with that id is loaded, still as a list.
            pushConfigModels = configId == null
                ? getLappDao().loadMissionCloudConfigInfo(spaceId, pushTargetType)
                : getLappDao().loadMissionCloudConfigInfoById(spaceId, pushTargetType, configId);
            for (MissionCloudPushConfigModel pushConfigModel : pushConfigModels) {
                // Push records are looked up by the generic config's id and are used only to
                // compute the displayed file size.
                List<PushRecord> pushRecordList = getLappDomain()
                    .loadPushRecordByStorageSetInfo(
                        pushConfigModel.getLappSchedulePushConfigModel().getId());
                setEachPushDetailFileSize(pushConfigModel, pushRecordList);
                getLappDomain().fillPublishSource(pushConfigModel.getLappSchedulePushConfigModel());
            }
        } catch (SQLException e) {
            throw new ExecuteSqlException("fail to load push config model", e);
        } catch (MismatchSourceTypeException e) {
            throw new ExecuteSqlException("fail to load push config model", e);
        }
        return pushConfigModels;
    }
    
    private void setEachPushDetailFileSize(
        MissionCloudPushConfigModel pushConfigModel, List<PushRecord> pushRecordList)
            throws AbstractIntegratedException, SQLException {
        // Each file size must be a number followed by a two-letter unit. A null or shorter string
        // throws, and a non-numeric prefix throws NumberFormatException.
        if (pushRecordList != null && pushRecordList.size() > 0) {
            double sumFileSize = 0;
            for (int i = 0; i < pushRecordList.size(); i++) {
                PushRecord pushRecord = pushRecordList.get(i);
                String fileSize = pushRecord.getFileSize();
                double fileSizeVal = Double
                    .parseDouble(fileSize.substring(0, fileSize.length() - 2));
                String fileSizeUnit = fileSize.substring(
                    fileSize.length() - 2, fileSize.length());
                // Totals are kept in bytes; a unit other than MB or KB is parsed but adds nothing.
                if ("MB".equals(fileSizeUnit)) {
                    sumFileSize += fileSizeVal * 1024 * 1024;
                } else if ("KB".equals(fileSizeUnit)) {
                    sumFileSize += fileSizeVal * 1024;
                }
                // The size is rewritten after every record, so only the running total over all
                // records remains. Example: "512KB" gives 524288 bytes, which is written as
                // "512.00KB". Adding "1.5MB" brings the total to 2097152 bytes, above the 1048576
                // limit, which is written as "2.00MB". A total of exactly 1048576 bytes stays in
                // KB as "1024.00KB".
                if (sumFileSize <= 1024 * 1024) {
                    BigDecimal bigDecimal = BigDecimal.valueOf(sumFileSize)
                        .divide(new BigDecimal(1024), 2, BigDecimal.ROUND_HALF_UP);
                    pushConfigModel.getLappSchedulePushConfigModel().setFileSize(
                        (sumFileSize == 0 ? 0 : bigDecimal) + "KB");
                } else {
                    BigDecimal bigDecimal = BigDecimal.valueOf(sumFileSize)
                        .divide(new BigDecimal(1024 * 1024), 2, BigDecimal.ROUND_HALF_UP);
                    pushConfigModel.getLappSchedulePushConfigModel().setFileSize(
                        bigDecimal + "MB");
                }
            }
        } else {
            // With no records, the size is written as "0MB".
            pushConfigModel.getLappSchedulePushConfigModel().setFileSize("0MB");
        }
    }

    @Override
    public void updateConfigInfo(AbstractLappSchedulePushConfigModel pushConfigModel,
        String lappEntranceUrl) throws AbstractIntegratedException, LappException,
            PersistentModelParseException, PersistentModelTooModernException, XmlParsingException {
        try {
            tx.beginRequired();
            // The domain returns the replaced thumbnail's path, or an empty value when nothing
            // needs removing.
            String oldThumbnailPath = getLappDomain().updateConfigInfo(
                pushConfigModel.getLappSchedulePushConfigModel(), lappEntranceUrl);
            if (StringUtils.isNotEmpty(oldThumbnailPath)) {
                FileFactory.newFileUpdater(userContext, PersistentFileType.CARD_THUMBNAIL,
                    oldThumbnailPath).delete();
            }
            MissionCloudPushConfigModel model = (MissionCloudPushConfigModel)pushConfigModel;
            updateMissionCloudSchedulePushConfigInfo(model);
        } catch (AbstractIntegratedException e) {
            tx.markRollback();
            throw e;
        } catch (PublishException e) {
            tx.markRollback();
            // PublishException is wrapped with its error code kept; the parse and XML exceptions
            // below are rethrown unchanged after the rollback mark.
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
    }

    @Override
    public void deleteConfigInfo(String configId, String spaceId)
        throws AbstractIntegratedException, LappException {
        // The domain fills this list with the collaboration lock keys it took while deleting.
        List<String> schemaLockedKeys = new ArrayList<>(4);
        boolean deleted = false;
        try {
            tx.beginRequired();
            String oldThumbnailPath = getLappDomain().deleteConfigInfo(configId, spaceId,
                schemaLockedKeys);
            // Only null is checked here, so an empty path would still reach the file updater.
            if (oldThumbnailPath != null) {
                FileFactory.newFileUpdater(userContext, PersistentFileType.CARD_THUMBNAIL,
                    oldThumbnailPath).delete();
            }
            deleteMissionCloudSchedulePushConfigInfo(configId);
            // Set only after both deletes succeed, so the locks are released on the success path
            // only.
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
            // A release failure is only logged, so it cannot replace the method's outcome; the
            // locks are released before tx.end() runs.
            if (deleted && schemaLockedKeys.size() > 0) {
                try {
                    getCollaborationLockDomain().batchReleaseLock(spaceId,
                        schemaLockedKeys);
                } catch (Exception e) {
                    LogUtil.error("Failed to batchReleaseLock.", e);
                }
            }
            tx.end();
        }
    }

    @Override
    public AbstractLappSchedulePushConfigModel parseToModel(String modelStr) {
        // Decoding straight into MissionCloudPushConfigModel lets the casts in saveConfigInfo and
        // updateConfigInfo hold for models built here.
        AbstractLappSchedulePushConfigModel pushConfigModel = (MissionCloudPushConfigModel)JsonUtil
            .decodeFromString(modelStr, MissionCloudPushConfigModel.class);
        return pushConfigModel;
    }
    
    /**
     * Add mission cloud push configuration information
     * 
     * @param model the mission cloud config model
     * @throws AbstractIntegratedException AbstractIntegratedException
     * @throws SQLException SQLException
     */
    private void saveMissionCloudSchedulePushConfigInfo(MissionCloudPushConfigModel model)
        throws AbstractIntegratedException, SQLException {
        getLappDao().saveMissionCloudSchedulePushConfigInfo(model);
    }
    
    /**
     * Update mission cloud push configuration information
     * 
     * @param model the mission cloud config model
     * @throws AbstractIntegratedException AbstractIntegratedException
     * @throws SQLException SQLException
     */
    private void updateMissionCloudSchedulePushConfigInfo(MissionCloudPushConfigModel model)
        throws AbstractIntegratedException, SQLException {
        getLappDao().updateMissionCloudSchedulePushConfigInfo(model);
    }
    
    /**
     * Delete mission cloud push configuration information
     * 
     * @param configId the config id
     * @throws AbstractIntegratedException AbstractIntegratedException
     * @throws SQLException    SQLException
     */
    private void deleteMissionCloudSchedulePushConfigInfo(String configId)
        throws AbstractIntegratedException, SQLException {
        // The row is removed by configId alone; spaceId is used only by the domain's delete.
        getLappDao().deleteMissionCloudSchedulePushConfigInfo(configId);
    }

}
