/*
 * Default domain the factory returns for a bizType with no registered class; it adds nothing to
 * the abstract base.
 */
package com.dornemex.abi.message.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;

public class CommonMessageDomain extends AbstractMessageDomain {

	public CommonMessageDomain(UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx) {
		super(userContext, dbExecutor, tx);
	}

}
