/*
 * Composite handler that keeps a list of ISubjectManageHandler instances and forwards each
 * callback to every one, in registration order. The list starts empty. init adds a
 * ConvertQSFileHandler built from the user context.
 */
package com.dornemex.abi.manage.handler;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.manage.handler.convertQSHandler.ConvertQSFileHandler;

import java.util.ArrayList;
import java.util.List;

public class SubjectManageHandlers implements ISubjectManageHandler{
	List<ISubjectManageHandler> handlers = new ArrayList<ISubjectManageHandler>();
	
	public void init(ITransactionManagement tx, IDBExecutor dbExecutor, UserContext userContext){
		register(new ConvertQSFileHandler(userContext));
	}

	/**
	 * Appends without checking for duplicates, so registering the same handler twice makes it run
	 * twice per callback.
	 */
	public void register(ISubjectManageHandler subjectManageHandler){
		if(handlers != null){
			handlers.add(subjectManageHandler);
		}
	}
	
	private List<ISubjectManageHandler> getHandlers(){
		return handlers;
	}
	
	public void handleAfterSaveModel(String themeId, Box boxModel,Box originalBoxModel){
		List<ISubjectManageHandler> handlers = getHandlers();
		// An exception from one handler stops the loop, so handlers registered later do not run
		// for that call.
		for (ISubjectManageHandler subjectManageHandler : handlers) {
			subjectManageHandler.handleAfterSaveModel(themeId, boxModel, originalBoxModel);
		}
	}
	
	@Override
	public void handleAfterDeleteTheme(Box box, String themeId) {
		List<ISubjectManageHandler> handlers = getHandlers();
		for (ISubjectManageHandler subjectManageHandler : handlers) {
			subjectManageHandler.handleAfterDeleteTheme(box, themeId);
		}
	}
}
