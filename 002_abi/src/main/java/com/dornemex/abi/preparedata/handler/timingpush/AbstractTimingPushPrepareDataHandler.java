/*
 * Prepares the data source for a scheduled push: the shared step settles which business tag to
 * push and hands the work to a handler chosen by publish source type. Subclasses read their own
 * push configuration, then call createCommonDataSource with its tag, id, owner and a fixed source
 * type code. When the tag names a publish, the publish record and the user's right are checked
 * first, and on failure the subclass's closeSchedule stops that configuration's schedule before
 * the error is raised.
 */
package com.dornemex.abi.preparedata.handler.timingpush;

import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.preparedata.exception.PrepareDataException;
import com.dornemex.abi.preparedata.exception.PublishedNotExistPrepareDataException;
import com.dornemex.abi.preparedata.handler.AbstractPrepareDataHandler;
import com.dornemex.abi.preparedata.handler.timingpush.source.TimingPushSourcePrepareDataHandlerFactory;
import com.dornemex.abi.preparedata.handler.timingpush.source.impl.AbstractTimingPushSourcePrepareDataHandler;
import com.dornemex.abi.preparedata.preparedatacontext.IPrepareDataContext;
import com.dornemex.abi.publish.domain.CommonPublishDomain;
import com.dornemex.abi.publish.exception.PublishNoPermissionException;
import com.dornemex.abi.publish.exception.PublishSourcePublishNotExistException;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.publish.model.TimingPushBillPO;
import com.dornemex.abi.publish.util.PublishUtil;
import com.dornemex.abi.schedule.exception.ScheduleEngineException;

import java.sql.SQLException;

public abstract class AbstractTimingPushPrepareDataHandler extends AbstractPrepareDataHandler {

    /**
     * Built on first use by getCommonPublishDomain from the prepare context's user, transaction
     * manager and database executor, then reused for the life of this handler.
     */
    private CommonPublishDomain commonPublishDomain;

    public AbstractTimingPushPrepareDataHandler(IPrepareDataContext extractContext) {
        super(extractContext);
    }

    private CommonPublishDomain getCommonPublishDomain() {
        if (commonPublishDomain == null) {
            commonPublishDomain = new CommonPublishDomain(getPrepareContext().getUserContext(),
                    getPrepareContext().getTransManagement(), getPrepareContext().getDBExecutor());
        }
        return commonPublishDomain;
    }

    /**
     * 获取推送计划单信息
     * 
     * @return
     * @throws SQLException
     * @throws AbstractIntegratedException
     */
    public abstract TimingPushBillPO getBillPO(String configId) throws SQLException, AbstractIntegratedException;

    /**
     * 关闭调度
     * 
     * @throws SQLException
     * @throws AbstractIntegratedException
     * @throws ScheduleEngineException
     */
    public abstract void closeSchedule(String configId) throws SQLException, AbstractIntegratedException, ScheduleEngineException;
    
    /**
     * 创建数据源
     * 
     * @param publishSourceEnum 推送源类型
     * @param tag 一条调度记录的标识
     * @param bizTag 推送配置标识
     * @param sourceId 推送配置号
     * @param sourceType 推送来源类型,如 2-机器人,6-邮件
     * @param creatorId 推送配置所属用户
     * @throws PrepareDataException
     */
    protected void createCommonDataSource(PublishSourceEnum publishSourceEnum, String tag, String bizTag, final String sourceId, int sourceType,
            String creatorId)
            throws PrepareDataException {
        // Error mapping: a missing publish and a missing permission both become
        // PublishedNotExistPrepareDataException, a PrepareDataException passes through unchanged,
        // and anything else, including the UnsupportedOperationException the factory throws for an
        // unregistered source type, is wrapped in PrepareDataException.
        try {
            // 如果是发布类型,判断发布是否存在和是否有权限
            if (PublishUtil.isPublish(bizTag)) {
                // The publish tag is swapped for the tag of the source it was published from, so
                // the source handler works on that source; if the check fails, the schedule is
                // closed inside the call and the exception skips the rest of this block.
                bizTag = checkPublishPermissionAndGetSourceBizTag(sourceId, bizTag);
            }
            // The cast requires the context given to the constructor to be a
            // TimingPushPrepareDataContext, which is also the type the factory passes to the
            // source handler's constructor.
            TimingPushPrepareDataContext timingPushPrepareDataContext = (TimingPushPrepareDataContext) getPrepareContext();
            AbstractTimingPushSourcePrepareDataHandler handler = TimingPushSourcePrepareDataHandlerFactory.createHandler(
                    publishSourceEnum, timingPushPrepareDataContext);
            // This handler goes along as the prepareDataHandler argument, giving the source
            // handler access to the subclass's getBillPO and closeSchedule.
            handler.createTimingPushDataSource(tag, sourceId, sourceType, bizTag, creatorId, this);

        } catch (PublishSourcePublishNotExistException e) {
            throw new PublishedNotExistPrepareDataException(e);
        } catch (PublishNoPermissionException e) {
            throw new PublishedNotExistPrepareDataException(e);
        } catch (PrepareDataException e) {
            throw e;
        } catch (Exception e) {
            throw new PrepareDataException(e);
        }
    }

    /**
     * 判断发布是否存在和是否有权限
     * 
     * @param sourceId
     * @param bizTag
     * @return 返回发布源的业务标识
     * @throws AbstractIntegratedException
     * @throws SQLException
     * @throws ScheduleEngineException
     * @throws PublishSourcePublishNotExistException
     * @throws PublishNoPermissionException
     */
    private String checkPublishPermissionAndGetSourceBizTag(final String sourceId, String bizTag)
            throws AbstractIntegratedException, SQLException, ScheduleEngineException, PublishSourcePublishNotExistException,
            PublishNoPermissionException {
        final PublishPO originalPublishInfo = getCommonPublishDomain().loadPublishInfo(bizTag);

        // A null record means the publish no longer exists: the schedule for sourceId is closed
        // and PublishSourcePublishNotExistException is thrown.
        if (originalPublishInfo != null) {
            try {
                // Only the thrown PublishNoPermissionException matters here; the returned
                // anonymous flag is not used. The schedule is closed before rethrowing so it stops
                // for a user without the right.
                getCommonPublishDomain().checkRightAndReturnIsAnonymous(originalPublishInfo);
            } catch (PublishNoPermissionException e) {
                closeSchedule(sourceId);
                throw e;
            }
            // Example: a bizTag naming a publish whose record has tagId S makes this method return
            // S, which replaces bizTag in createCommonDataSource.
            bizTag = originalPublishInfo.getTagId();
        } else {
            closeSchedule(sourceId);
            throw new PublishSourcePublishNotExistException();
        }
        return bizTag;
    }
}
