/*
 * Robot variant of the timing-push preparer: it loads the robot push configuration for the
 * context's config id from LappDomain and passes its source type, tag, id and owner to
 * createCommonDataSource with source type code 2. Bill loading and schedule closing also go
 * through that same LappDomain.
 */
package com.dornemex.abi.preparedata.handler.timingpush;

import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.preparedata.exception.PrepareDataException;
import com.dornemex.abi.preparedata.preparedatacontext.IPrepareDataContext;
import com.dornemex.abi.publish.lapp.model.LappSchedulePushConfigModel;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.publish.model.TimingPushBillPO;
import com.dornemex.abi.publish.target.lapp.LappDomain;
import com.dornemex.abi.publish.target.lapp.exception.ExecuteSqlException;
import com.dornemex.abi.schedule.exception.ScheduleEngineException;

import java.sql.SQLException;

public class RobotTimingPushPrepareDataHandler extends AbstractTimingPushPrepareDataHandler {

    /**
     * Built eagerly in the constructor from the context given there, including its schedule
     * engine, and shared by every method of this handler.
     */
    private LappDomain lappDomain;

    public RobotTimingPushPrepareDataHandler(IPrepareDataContext extractContext) {
        super(extractContext);
        lappDomain = new LappDomain(extractContext.getUserContext(), extractContext.getTransManagement(), extractContext.getDBExecutor(),
                extractContext.getScheduleEngine());
    }

    @Override
    public void createDataSource() throws PrepareDataException {
        // 提取上下文中的自定义参数
        String tag = getPrepareContext().getTag();
        final TimingPushPrepareDataContext timingPushPrepareDataContext = (TimingPushPrepareDataContext) getPrepareContext();
        String configId = timingPushPrepareDataContext.getConfigId();

        LappSchedulePushConfigModel pushConfigModel = null;
        try {
            // Any exception from the lookup, checked or not, is wrapped as PrepareDataException
            // with the message get config error.
            pushConfigModel = lappDomain.loadConfigInfoById(configId);
        } catch (Exception e) {
            throw new PrepareDataException("get config error", e);
        }
        PublishSourceEnum publishSourceEnum = PublishSourceEnum.valueOf(pushConfigModel.getSourceType());
        // 2 is the robot source type code listed in createCommonDataSource's parameter docs.
        this.createCommonDataSource(publishSourceEnum, tag, pushConfigModel.getTagId(), pushConfigModel.getId(), 2, pushConfigModel.getUserId());
    }

    @Override
    public TimingPushBillPO getBillPO(String configId) throws SQLException, AbstractIntegratedException {
        return lappDomain.loadBillInfo(configId);
    }

    @Override
    public void closeSchedule(String configId) throws SQLException, AbstractIntegratedException, ScheduleEngineException {
        try {
            // The state is set to false with a null third argument for this config id;
            // ExecuteSqlException is rewrapped as ScheduleEngineException to fit the abstract
            // method's throws list.
            lappDomain.updateScheduleState(false, configId, null);
        } catch (ExecuteSqlException e) {
            throw new ScheduleEngineException(e);
        }
    }
}
