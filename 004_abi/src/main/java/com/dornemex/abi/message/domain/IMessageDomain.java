/*
 * Contract for turning a stored message into its detail view for one given user;
 * AbstractMessageDomain supplies the shared implementation.
 */
package com.dornemex.abi.message.domain;

import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.message.model.po.MessagePO;
import com.dornemex.abi.message.model.vo.AbstractMessageDetailVO;

import java.sql.SQLException;

public interface IMessageDomain {

	AbstractMessageDetailVO queryMessageDetailById(MessagePO messagePO,String currentUser) throws AbstractIntegratedException, SQLException;

}
