package com.dornemex.abi.integration.service;

import com.dornemex.abi.collaborationspace.CollaborationSpaceService;
import com.dornemex.abi.common.extension.api.AbstractInitializeService;
import com.dornemex.abi.common.framework.server.dependency.ServiceFactory;
import com.dornemex.abi.datasource.SourceManageService;
import com.dornemex.abi.lock.BizLockService;
import com.dornemex.abi.newpublish.DataPortalService;
import com.dornemex.abi.newpublish.PublishAppMenuService;
import com.dornemex.abi.newpublish.PublishRecordService;
import com.dornemex.abi.resource.ResourcesService;
import com.dornemex.abi.subject.SubjectService;

public class ABIMangerInitializeService  extends AbstractInitializeService{

	@Override
	public void initialize() {
		ServiceFactory.regist("/abi/subject.do", SubjectService.class);
		ServiceFactory.regist("/abi/subjectResource.do", ResourcesService.class);
		ServiceFactory.regist("/abi/collaborationSpace.do",CollaborationSpaceService.class);
		ServiceFactory.regist("/abi/datasource.do", SourceManageService.class);
		ServiceFactory.regist("/abi/bizLock.do", BizLockService.class);
		ServiceFactory.regist("/abi/dataPortal.do", DataPortalService.class);
		ServiceFactory.regist("/abi/publishRecord.do", PublishRecordService.class);
		ServiceFactory.regist("/abi/publishAppMenu.do", PublishAppMenuService.class);
	}

	/**
	 * Order value this initializer reports to the framework.
	 */
	@Override
	public int initializationOrder() {
		return 2;
	}

}
