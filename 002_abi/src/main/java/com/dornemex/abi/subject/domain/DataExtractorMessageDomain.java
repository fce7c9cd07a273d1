/*
 * Builds the detail view of a data-extraction message. queryMessageDetailById looks up the theme
 * whose ID is the message's business ID and copies its name, group path and space into a
 * ScheduleExecuteVO. It then looks up that theme's collaboration space for its name, type and
 * creator. Sender, business type and send date come from the message itself, and the result is
 * wrapped in a PreparedateMessageVO that the inherited setBaseMessageVo completes. The theme and
 * space domains are created on first use and reused by later calls on the same instance.
 */
package com.dornemex.abi.subject.domain;

import com.dornemex.abi.collaboration.domain.CollaborationSpaceDomain;
import com.dornemex.abi.collaboration.model.CollaborationSpacePO;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.strategy.integrated.IIntegratedHelperStrategy;
import com.dornemex.abi.manage.domain.ThemeDomain;
import com.dornemex.abi.manage.model.ThemePO;
import com.dornemex.abi.message.domain.AbstractMessageDomain;
import com.dornemex.abi.message.model.po.MessagePO;
import com.dornemex.abi.message.model.vo.AbstractMessageDetailVO;
import com.dornemex.abi.schedule.model.ScheduleExecuteVO;
import com.dornemex.abi.subject.model.PreparedateMessageVO;

import java.sql.SQLException;
import java.util.Date;

public class DataExtractorMessageDomain extends AbstractMessageDomain {
    private ThemeDomain themeDomain;
    private CollaborationSpaceDomain spaceDomain;

    public DataExtractorMessageDomain(
            UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx) {
        super(userContext, dbExecutor, tx);
    }

    /**
     * Creates the theme domain from this instance's user context and DB executor on the first
     * call, then returns the same object on every later call.
     */
    private ThemeDomain getThemeDomain() {
        if (themeDomain == null) {
            themeDomain = new ThemeDomain(this.userContext, this.dbExecutor);
        }
        return themeDomain;
    }

    private CollaborationSpaceDomain getSpaceDomain() {
        if (spaceDomain == null) {
            spaceDomain = new CollaborationSpaceDomain(this.tx, this.dbExecutor, this.userContext);
        }
        return spaceDomain;
    }


    /**
     * Fills the schedule view from the message and the theme it refers to, then lets the base
     * class add the common fields for userId; only the theme and space lookups read the database.
     */
    @Override
    public AbstractMessageDetailVO queryMessageDetailById(MessagePO messagePO, String userId) throws AbstractIntegratedException, SQLException {
        PreparedateMessageVO messageVO = new PreparedateMessageVO();
        ScheduleExecuteVO scheduleExecuteVO = new ScheduleExecuteVO();
        //主题信息
        ThemePO themePO = getThemeDomain().getThemeByID(messagePO.getBizId());
        // When no theme has the message's business ID, the source and space fields stay unset, but
        // the ID, sender, state and time below are still filled.
        if(themePO != null) {
            scheduleExecuteVO.setSourceName(themePO.getThemeName());
            scheduleExecuteVO.setSourceId(themePO.getThemeID());
            // The path is the group name, a slash, then the theme name, e.g. group Sales and theme
            // Q1 give Sales/Q1.
            scheduleExecuteVO.setSourcePathName(themePO.getThemeGroupName() + "/" + themePO.getThemeName());
            scheduleExecuteVO.setSpaceId(themePO.getSpaceId());
            //空间信息
            CollaborationSpacePO collaborationSpacePO = getSpaceDomain().queryCollaborationSpace(themePO.getSpaceId());
            scheduleExecuteVO.setSpaceName(collaborationSpacePO.getName());
            scheduleExecuteVO.setSpaceType(collaborationSpacePO.getSpaceType());
            scheduleExecuteVO.setSpaceCreatorId(collaborationSpacePO.getCreatorId());//创建者ID
        }
        scheduleExecuteVO.setId(messagePO.getBizId()); //任务中心跳转ID是主题ID
        scheduleExecuteVO.setUserId(messagePO.getSenderId());
        // bizType must hold a decimal integer, e.g. "2" gives state 2; any other text makes
        // Integer.parseInt throw NumberFormatException.
        scheduleExecuteVO.setExecuteState(Integer.parseInt(messagePO.getBizType()));//消息类型跟数据抽取的状态是一致的
        IIntegratedHelperStrategy IntegratedHelper = CustomStrategyRegistrar.getStrategy(IIntegratedHelperStrategy.class);
        // The send date is kept as epoch milliseconds and also formatted by the registered helper
        // strategy, so both fields describe the same instant.
        long executeTime = messagePO.getSendDate().getTime();
        scheduleExecuteVO.setExecuteTime(executeTime);
        //格式化时间
        String executeTimeFormat = IntegratedHelper.formatDateTime(new Date(executeTime));
        scheduleExecuteVO.setExecuteTimeFormat(executeTimeFormat);
        messageVO.setScheduleExecuteVO(scheduleExecuteVO);
        setBaseMessageVo(messageVO, messagePO, userId);
        return messageVO;
    }
}
