/*
 * Builds the detail view of a handover message. It loads the message's unread handover operation
 * records through a HandOverDomain that is created lazily. It puts the records into a
 * HandOverMessageDetailVO and fills the shared message fields through the inherited
 * setBaseMessageVo.
 */
package com.dornemex.abi.manage.handover.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.handover.exception.HandOverException;
import com.dornemex.abi.handover.model.HandOverMessageDetailVO;
import com.dornemex.abi.handover.model.HandOverRecordOperationVO;
import com.dornemex.abi.message.domain.AbstractMessageDomain;
import com.dornemex.abi.message.model.po.MessagePO;
import com.dornemex.abi.message.model.vo.AbstractMessageDetailVO;
import com.dornemex.abi.util.LogUtil;

import java.sql.SQLException;
import java.util.List;

/**
 * 交接消息的缺省消息域实现
 */
public class HandlerOverMessageDomain extends AbstractMessageDomain {
    
    private HandOverDomain handOverDomain;
    
    public HandlerOverMessageDomain(UserContext userContext, IDBExecutor dbExecutor,
            ITransactionManagement tx) {
        super(userContext, dbExecutor, tx);
    }

    /**
     * Creates the HandOverDomain on the first call, from this domain's user context, transaction
     * and executor. Later calls reuse that instance, so one HandOverDomain serves every query made
     * through this object.
     */
    private HandOverDomain getHandOverDomain() {
        if (handOverDomain == null) {
            handOverDomain = new HandOverDomain(userContext, tx, dbExecutor, null);
        }
        return handOverDomain;
    }
    
    /**
     * 根据消息获取交接消息详情，加载失败时仅记录日志
     */
    public AbstractMessageDetailVO queryMessageDetailById(MessagePO messagePO,
            String userId) throws AbstractIntegratedException, SQLException {
        List<HandOverRecordOperationVO> handOverRecordOperationVOS = null;
        // A HandOverException is only logged. The detail is still built and returned, with its
        // record list left null.
        try {
            handOverRecordOperationVOS = getHandOverDomain()
                    .loadUnReadHandOverOperationRecord(messagePO.getMessageId(), null);
        } catch (HandOverException e) {
            LogUtil.error(e.getMessage());
        }
        HandOverMessageDetailVO resultVo = new HandOverMessageDetailVO();
        resultVo.setHandOverRecordOperationVOS(handOverRecordOperationVOS);
        setBaseMessageVo(resultVo, messagePO, userId);
        return resultVo;
    }
}
