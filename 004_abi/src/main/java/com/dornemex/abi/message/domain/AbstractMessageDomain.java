/*
 * Builds the detail view of one message as one receiver sees it. It copies the message's fields
 * and merges in that receiver's read state, which it looks up through a receiver-relation DAO
 * created on first use. The user context, DB executor and transaction handle arrive through the
 * constructor and can be replaced later through the setters. Subclasses can call setBaseMessageVo
 * to fill their own detail view types the same way.
 */
package com.dornemex.abi.message.domain;

import com.dornemex.abi.common.context.IUserContextable;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBAccessable;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.message.dao.MessageReceiverRelDaoImpl;
import com.dornemex.abi.message.model.MessageReadFlagEnum;
import com.dornemex.abi.message.model.po.MessagePO;
import com.dornemex.abi.message.model.po.MessageReceiverRelPO;
import com.dornemex.abi.message.model.vo.AbstractMessageDetailVO;
import com.dornemex.abi.message.model.vo.BaseMessageDeailVO;

import java.sql.SQLException;

public abstract class AbstractMessageDomain implements IDBAccessable,IUserContextable,IMessageDomain{
	protected UserContext userContext;
	protected ITransactionManagement tx;
	protected IDBExecutor dbExecutor;
	/**
	 * Created from the current dbExecutor on the first call to getMessageReceiverRelDao and reused
	 * after that, so a later setDBExecutor is not passed on to it.
	 */
	private MessageReceiverRelDaoImpl messageReceiverRelDao;
	
	@Override
	public void setDBExecutor(IDBExecutor iDBExecutor) {
		this.dbExecutor = iDBExecutor;
		
	}
	
	@Override
	public void setTx(ITransactionManagement iTransactionManagement) {
		
		this.tx=iTransactionManagement;
	}
	@Override
	public void setUserContext(UserContext userContext) {
		this.userContext=userContext;
		
	}
	public AbstractMessageDomain(UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx) {
		this.userContext = userContext;
		this.tx = tx;
		this.dbExecutor = dbExecutor;
	}
	protected MessageReceiverRelDaoImpl getMessageReceiverRelDao(){
		if(null == messageReceiverRelDao) {
			messageReceiverRelDao = new MessageReceiverRelDaoImpl(dbExecutor);
		}
		return messageReceiverRelDao;
	}
	@Override
	public AbstractMessageDetailVO queryMessageDetailById(MessagePO messagePO, String userId)
			throws AbstractIntegratedException, SQLException {
		// Null here means this user has no relation row for the message, and the branch below
		// handles that case.
		MessageReceiverRelPO messageReceiverRelPO =  getMessageReceiverRelDao().getByMessageIdAndReceiverId(messagePO.getMessageId(), userId);
		BaseMessageDeailVO baseMessageDeailVo = new BaseMessageDeailVO();
		baseMessageDeailVo.setMessageId(messagePO.getMessageId());
		baseMessageDeailVo.setMessageLevel(messagePO.getMessageLevel());
		baseMessageDeailVo.setMessageTitle(messagePO.getMessageTitle());
		baseMessageDeailVo.setMessageType(messagePO.getMessageType());
		baseMessageDeailVo.setMessageContent(messagePO.getMessageContent());
		baseMessageDeailVo.setBizId(messagePO.getBizId());
		baseMessageDeailVo.setBizType(messagePO.getBizType());
		// With no relation row the message counts as unread ("0") and the caller's userId becomes
		// the receiver; the read date stays unset.
		if(messageReceiverRelPO == null) {
			baseMessageDeailVo.setIsRead(MessageReadFlagEnum.UNREAD.getIsRead());
			baseMessageDeailVo.setReceiverId(userId);
		}else {
			baseMessageDeailVo.setIsRead(messageReceiverRelPO.getIsRead());
			baseMessageDeailVo.setReadDate(messageReceiverRelPO.getReadDate());
			baseMessageDeailVo.setReceiverId(messageReceiverRelPO.getReceiverId());
		}
		return baseMessageDeailVo;
	}
	
	/**
	 * Fills a view the caller supplies, in place. Unlike queryMessageDetailById it also copies
	 * sendDate. With no relation row it leaves the read flag, read date, receiver and formatted
	 * send date unset instead of defaulting to unread.
	 */
	protected void setBaseMessageVo(AbstractMessageDetailVO resultVo,MessagePO messagePO,String userId) throws AbstractIntegratedException, SQLException{
		
		MessageReceiverRelPO messageReceiverRelPO =  getMessageReceiverRelDao().getByMessageIdAndReceiverId(messagePO.getMessageId(), userId);
		resultVo.setMessageId(messagePO.getMessageId());
		resultVo.setMessageLevel(messagePO.getMessageLevel());
		resultVo.setMessageTitle(messagePO.getMessageTitle());
		resultVo.setMessageType(messagePO.getMessageType());
		resultVo.setMessageContent(messagePO.getMessageContent());
		resultVo.setBizId(messagePO.getBizId());
		resultVo.setBizType(messagePO.getBizType());
		resultVo.setSendDate(messagePO.getSendDate());
		if(messageReceiverRelPO != null) {
			resultVo.setIsRead(messageReceiverRelPO.getIsRead());
			resultVo.setReadDate(messageReceiverRelPO.getReadDate());
			resultVo.setReceiverId(messageReceiverRelPO.getReceiverId());
			resultVo.setSendDateFormatStr(messagePO.getSendDate());
		}
	}

	

}
