/*
 * Produces a SubjectManageHandlers that is ready to use.
 */
package com.dornemex.abi.manage.handler;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;

public class SubjectManageHandlesFactory {
	public static SubjectManageHandlers createHandlers(
			ITransactionManagement tx, IDBExecutor dbExecutor,
			UserContext userContext) {
		SubjectManageHandlers subjectManageHandlers = new SubjectManageHandlers();
		// init must run before returning; without it the list stays empty and every callback does
		// nothing.
		subjectManageHandlers.init(tx,dbExecutor,userContext);
		return subjectManageHandlers;
	}
}
