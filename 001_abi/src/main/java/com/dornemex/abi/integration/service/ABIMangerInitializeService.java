/*
 * Registers this module's request handlers and extension points at startup. Most steps bind a .do
 * request path to a service class in ServiceFactory. The rest register a SQL macro domain, a table
 * field helper and a space app handler for AppType.ABI, a data-source creator lookup for
 * publishing, and the collaboration space permission provider.
 */
package com.dornemex.abi.integration.service;

import com.dornemex.abi.ai.report.service.AiDocService;
import com.dornemex.abi.chart.ChartService;
import com.dornemex.abi.codelibrary.service.CodeLibService;
import com.dornemex.abi.collaborationspace.CollaborationSpaceService;
import com.dornemex.abi.collaborationspace.access.CollaborationSpacePermissionProvider;
import com.dornemex.abi.collaborationspace.handler.ABISpaceAppHandler;
import com.dornemex.abi.collaboration.handler.CollaborationSpaceAppHandlerFactory;
import com.dornemex.abi.collaboration.model.AppType;
import com.dornemex.abi.common.datasource.DataSourceCreatorFactory;
import com.dornemex.abi.common.extension.api.AbstractInitializeService;
import com.dornemex.abi.common.framework.server.dependency.ServiceFactory;
import com.dornemex.abi.data.domain.source.db.QingTableFieldHelper;
import com.dornemex.abi.data.domain.source.db.TableFieldHelper;
import com.dornemex.abi.datasource.SourceManageService;
import com.dornemex.abi.dbmanage.DBManageService;
import com.dornemex.abi.fontlibrary.service.FontLibService;
import com.dornemex.abi.imagelibrary.ImageLibraryService;
import com.dornemex.abi.lock.BizLockService;
import com.dornemex.abi.macro.domain.MacroDomainRegister;
import com.dornemex.abi.macro.domain.SQLMacroDomain;
import com.dornemex.abi.macro.model.MacroType;
import com.dornemex.abi.macro.service.MacroService;
import com.dornemex.abi.message.MessageManageService;
import com.dornemex.abi.newdashboard.DashboardDesignService;
import com.dornemex.abi.newdashboard.PublishDashboardService;
import com.dornemex.abi.newpublish.DataPortalService;
import com.dornemex.abi.newpublish.PublishAppMenuService;
import com.dornemex.abi.newpublish.PublishPermService;
import com.dornemex.abi.newpublish.PublishRecordService;
import com.dornemex.abi.newpublish.domain.support.PublishDataSourceCreatorFactory;
import com.dornemex.abi.publish.PublishServcieFacade;
import com.dornemex.abi.publish.target.analysiscenter.AnalysisCenterManageService;
import com.dornemex.abi.publish.target.analysiscenter.AnalysisCenterRuntimeService;
import com.dornemex.abi.push.email.EmailManageService;
import com.dornemex.abi.resource.ResourcesService;
import com.dornemex.abi.service.CoreService;
import com.dornemex.abi.subject.SubjectService;

public class ABIMangerInitializeService  extends AbstractInitializeService{

	@Override
	public void initialize() {
		// Every path in this list is distinct, and each binds one .do request path to the class
		// that serves it; changing a path string changes the key under which that service is
		// reached.
		ServiceFactory.regist("/abi/subject.do", SubjectService.class);
		ServiceFactory.regist("/abi/subjectResource.do", ResourcesService.class);
		ServiceFactory.regist("/abi/collaborationSpace.do",CollaborationSpaceService.class);
		ServiceFactory.regist("/abi/datasource.do", SourceManageService.class);
		ServiceFactory.regist("/abi/bizLock.do", BizLockService.class);
		ServiceFactory.regist("/abi/dataPortal.do", DataPortalService.class);
		ServiceFactory.regist("/abi/publishRecord.do", PublishRecordService.class);
		ServiceFactory.regist("/abi/publishAppMenu.do", PublishAppMenuService.class);
		ServiceFactory.regist("/abi/publishPerm.do", PublishPermService.class);
		ServiceFactory.regist("/abi/loadAiDoc.do", AiDocService.class);
		ServiceFactory.regist("/abi/chart.do", ChartService.class);
		// ImageLibraryService and BizLockService, bound here, expose public methods that take a
		// Map<String, String> of request parameters and return response bytes.
		ServiceFactory.regist("/abi/imageLibrary.do", ImageLibraryService.class);
		ServiceFactory.regist("/abi/dashboardDesign.do", DashboardDesignService.class);
		ServiceFactory.regist("/abi/publishDashboard.do", PublishDashboardService.class);
		ServiceFactory.regist("/abi/dbManage.do", DBManageService.class);
		ServiceFactory.regist("/abi/macro.do", MacroService.class);
		// This is not a path binding: it links MacroType.SQL to the class that implements SQL
		// macros.
		MacroDomainRegister.regist(MacroType.SQL, SQLMacroDomain.class);
		ServiceFactory.regist("/abi/publish.do", PublishServcieFacade.class);
		ServiceFactory.regist("/abi/analysisCenterManage.do", AnalysisCenterManageService.class);
		ServiceFactory.regist("/abi/analysisCenterRuntime.do", AnalysisCenterRuntimeService.class);
		// Fully qualified because this collaboration.CollaborationSpaceService is a different
		// class from the imported collaborationspace one bound to /abi/collaborationSpace.do.
		ServiceFactory.regist("/abi/spaceManage.do", com.dornemex.abi.collaboration.CollaborationSpaceService.class);
		ServiceFactory.regist("/abi/loadFontFile.do", FontLibService.class);
		ServiceFactory.regist("/abi/codeLib.do", CodeLibService.class);
		ServiceFactory.regist("/abi/messageManage.do", MessageManageService.class);
		ServiceFactory.regist("/abi/emailManage.do", EmailManageService.class);
		ServiceFactory.regist("/abi/core.do", CoreService.class);
		// Registers a ready instance keyed by AppType.ABI, while the next line registers a handler
		// class under the same key.
		TableFieldHelper.register(AppType.ABI, new QingTableFieldHelper());
		CollaborationSpaceAppHandlerFactory.registerConstructor(AppType.ABI, ABISpaceAppHandler.class);
		// Passes the method reference itself, so each creator lookup happens whenever the publish
		// factory calls it, not once during this initialization.
		PublishDataSourceCreatorFactory.register(DataSourceCreatorFactory::getDataSourceCreator);
		CollaborationSpacePermissionProvider.register();
	}

	/**
	 * Fixed rank 2, used to order this initializer among the other AbstractInitializeService
	 * implementations.
	 */
	@Override
	public int initializationOrder() {
		return 2;
	}

}
