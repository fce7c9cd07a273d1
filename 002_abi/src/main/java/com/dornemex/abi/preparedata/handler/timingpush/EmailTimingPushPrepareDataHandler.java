/*
 * Email variant of the timing-push preparer: it loads the email push configuration named by the
 * context's config id and feeds its publish source type, tag, id and owner into the shared
 * createCommonDataSource with source type code 6. Bill lookup and schedule closing go to two email
 * domain objects, each built lazily from the prepare context on first use and then cached on this
 * handler.
 */
package com.dornemex.abi.preparedata.handler.timingpush;

import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.preparedata.exception.PrepareDataException;
import com.dornemex.abi.preparedata.preparedatacontext.IPrepareDataContext;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.publish.model.TimingPushBillPO;
import com.dornemex.abi.publish.target.email.domain.EmailBillManageDomain;
import com.dornemex.abi.publish.target.email.domain.EmailConfigScheduleExecuteDomain;
import com.dornemex.abi.publish.target.email.model.EmailConfig;
import com.dornemex.abi.schedule.exception.ScheduleEngineException;

import java.sql.SQLException;

public class EmailTimingPushPrepareDataHandler extends AbstractTimingPushPrepareDataHandler {
    /**
     * Lazily created by getEmailBillManageDomain and used only by getBillPO.
     */
    private EmailBillManageDomain emailBillManageDomain;
    /**
     * Lazily created by getEmailConfigScheduleExecuteDomain; unlike the bill domain it also needs
     * the context's schedule engine, and it serves both the config lookup and closeSchedule.
     */
    private EmailConfigScheduleExecuteDomain emailConfigScheduleExecuteDomain;

    public EmailTimingPushPrepareDataHandler(IPrepareDataContext extractContext) {
        super(extractContext);
    }

    private EmailBillManageDomain getEmailBillManageDomain() {
        if (emailBillManageDomain == null) {
            emailBillManageDomain = new EmailBillManageDomain(getPrepareContext().getUserContext(), getPrepareContext().getTransManagement(),
                    getPrepareContext().getDBExecutor());
        }
        return emailBillManageDomain;
    }

    private EmailConfigScheduleExecuteDomain getEmailConfigScheduleExecuteDomain() {
        if (emailConfigScheduleExecuteDomain == null) {
            emailConfigScheduleExecuteDomain = new EmailConfigScheduleExecuteDomain(getPrepareContext().getUserContext(),
                    getPrepareContext().getTransManagement(), getPrepareContext().getDBExecutor(), getPrepareContext().getScheduleEngine());
        }
        return emailConfigScheduleExecuteDomain;
    }

    @Override
    public void createDataSource() throws PrepareDataException {
        // 提取上下文中的自定义参数
        final String tag = getPrepareContext().getTag();

        final TimingPushPrepareDataContext timingPushPrepareDataContext = (TimingPushPrepareDataContext) getPrepareContext();
        final String emailConfigId = timingPushPrepareDataContext.getConfigId();
        EmailConfig emailConfig = null;
        // Only AbstractIntegratedException and SQLException are wrapped, each with the message get
        // config error; the lookup must return a config, since its fields are read below without a
        // check.
        try {
            emailConfig = getEmailConfigScheduleExecuteDomain().getEmailConfigById(emailConfigId);
        } catch (AbstractIntegratedException e) {
            throw new PrepareDataException("get config error", e);
        } catch (SQLException e) {
            throw new PrepareDataException("get config error", e);
        }
        PublishSourceEnum publishSourceEnum = emailConfig.getPublishSourceType();
        // 6 is the email source type code listed in createCommonDataSource's parameter docs; the
        // configuration's own id goes in as sourceId, so a failed publish check closes this email
        // schedule.
        this.createCommonDataSource(publishSourceEnum, tag, emailConfig.getTagId(), emailConfig.getId(), 6, emailConfig.getUserId());
    }

    @Override
    public TimingPushBillPO getBillPO(String configId) throws SQLException, AbstractIntegratedException {
        return getEmailBillManageDomain().loadBillInfo(configId);
    }

    @Override
    public void closeSchedule(String configId) throws AbstractIntegratedException, SQLException, ScheduleEngineException {
        // Called by the shared publish check when the publish is missing or access is denied.
        getEmailConfigScheduleExecuteDomain().closeSchedule(configId);
    }

}
