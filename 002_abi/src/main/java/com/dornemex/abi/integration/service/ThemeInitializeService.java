/*
 * Registers the integration module's pieces when startup calls initialize. Request paths are bound
 * to service classes. Several resource kinds are mapped to SQL lookups that find their space.
 * Reference handlers and updaters are registered, and factories are filled, keyed by publish type
 * number or by publish source. Four schedule job handlers come last; each one fetches its own
 * transaction and DB executor from the registered ICustomDBStrategy when the job runs, reads
 * String parameters by key and hands them to a domain object. The class keeps no fields, so
 * everything goes to static factory methods and to the shared SpaceAccessStrategy.INSTANCE.
 */
package com.dornemex.abi.integration.service;

import com.dornemex.abi.collaboration.access.SpaceAccessStrategy;
import com.dornemex.abi.collaboration.access.SpaceResourceEnum;
import com.dornemex.abi.collaborationspace.access.SpaceIdConverter;
import com.dornemex.abi.common.extension.api.AbstractInitializeService;
import com.dornemex.abi.common.framework.server.dependency.ServiceFactory;
import com.dornemex.abi.common.schedule.AbiScheduleName;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.strategy.ICustomDBStrategy;
import com.dornemex.abi.common.strategy.TXDBExecutor;
import com.dornemex.abi.common.ref.AbstractSwitchPathAndIdHandler;
import com.dornemex.abi.common.ref.OutsideRefUpdaterFactory;
import com.dornemex.abi.dashboard.DashboardDesignService;
import com.dornemex.abi.dashboard.DashboardRuntimeService;
import com.dornemex.abi.dashboard.EmailPushDsbDesignService;
import com.dornemex.abi.dashboard.LappPushDsbDesignService;
import com.dornemex.abi.dashboard.PublishedDsbDesignService;
import com.dornemex.abi.dashboard.domain.DashboardDesignTimeRefUpdater;
import com.dornemex.abi.dashboard.reference.DesignTimeDSBUpdateRefPathAndIdHandler;
import com.dornemex.abi.dashboard.reference.RunTimeDSBUpdateRefPathAndIdHandler;
import com.dornemex.abi.dashboard.reference.TimedPushLappUpdateRefPathAndIdHandle;
import com.dornemex.abi.dashboard.reference.TimingPushDSBUpdateRefPathAndIdHandler;
import com.dornemex.abi.imexport.importer.pkg.publish.LappPublishImporter;
import com.dornemex.abi.imexport.importer.pkg.publish.PublishImporterFactory;
import com.dornemex.abi.linkage.LinkageService;
import com.dornemex.abi.manage.ThemeService;
import com.dornemex.abi.manage.accessanalysis.AccessAnalysisService;
import com.dornemex.abi.manage.handover.HandOverService;
import com.dornemex.abi.manage.resourcestatistics.StatisticsService;
import com.dornemex.abi.map.MapDesignerServiceImpl;
import com.dornemex.abi.map.MapLoader;
import com.dornemex.abi.map.MapManageService;
import com.dornemex.abi.map.mapload.MapLibraryLoader;
import com.dornemex.abi.preparedata.preparedatacontext.SubjectPrepareDataContext;
import com.dornemex.abi.preparedata.task.FromType;
import com.dornemex.abi.publish.PublishManageDomainFactory;
import com.dornemex.abi.publish.PublishServcieFactory;
import com.dornemex.abi.publish.domain.BillPublishSourceDomain;
import com.dornemex.abi.publish.domain.DashboardPublishSourceDomain;
import com.dornemex.abi.publish.domain.DashboardPublishedRefUpdater;
import com.dornemex.abi.publish.domain.PublishSourceDomainFactory;
import com.dornemex.abi.publish.domain.ReportPublishSourceDomain;
import com.dornemex.abi.publish.domain.SubjectPublishSourceDomain;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.publish.target.PublishTargetDomainFactory;
import com.dornemex.abi.publish.target.PublishTargetImexportDomainFactory;
import com.dornemex.abi.publish.target.analysiscenter.domain.AnalysisCenterManageDomain;
import com.dornemex.abi.publish.target.appmenu.domain.AppMenuPublishTargetDomain;
import com.dornemex.abi.publish.target.analysiscenter.domain.AnalysisCenterPublishTargetDomain;
import com.dornemex.abi.publish.target.analysiscenter.domain.AnalysisCenterPublishTargetImexportDomain;
import com.dornemex.abi.publish.target.card.CardManageService;
import com.dornemex.abi.publish.target.card.CardRuntimeService;
import com.dornemex.abi.publish.target.card.domain.CardManageDomain;
import com.dornemex.abi.publish.target.card.domain.CardPublishTargetDomain;
import com.dornemex.abi.publish.target.card.domain.CardPublishTargetImexportDomain;
import com.dornemex.abi.publish.target.email.EmailPublishManageService;
import com.dornemex.abi.publish.target.email.domain.EmailConfigScheduleExecuteDomain;
import com.dornemex.abi.publish.target.email.domain.EmailPublishTargetDomain;
import com.dornemex.abi.publish.target.lapp.LappDomain;
import com.dornemex.abi.publish.target.lapp.LappPublishManageService;
import com.dornemex.abi.publish.target.lapp.LappPublishTargetDomain;
import com.dornemex.abi.publish.target.lapp.LappPublishTargetImexportDomain;
import com.dornemex.abi.publish.target.lapp.LappRefUpdater;
import com.dornemex.abi.publish.target.lapp.PushScheduleExecuteDomian;
import com.dornemex.abi.schedule.AbstractScheduleEngine;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.schema.SchemaManageService;
import com.dornemex.abi.schema.domain.SchemaRefUpdater;
import com.dornemex.abi.subject.SubjectModelingService;

/**
 * 集成服务工程的初始化
 *
 */
public class ThemeInitializeService extends AbstractInitializeService {

	/**
	 * The publish type numbers tie the factories together: card's 5 is used in four of them and
	 * the app menu's 0 in only one. A new publish type therefore needs an unused number,
	 * registered under that same value in every factory it takes part in.
	 */
	public void initialize() {
		// 主题工程的服务
		ServiceFactory.regist("/abi/theme.do", ThemeService.class);
		ServiceFactory.regist("/abi/subjectModeling.do", SubjectModelingService.class);
		ServiceFactory.regist("/abi/handOver.do", HandOverService.class);
		ServiceFactory.regist("/abi/accessAnalysis.do", AccessAnalysisService.class);
		ServiceFactory.regist("/abi/resourceStatistics.do", StatisticsService.class);
		ServiceFactory.regist("/abi/mapManage.do", MapManageService.class);
		ServiceFactory.regist("/abi/mapDesigner.do", MapDesignerServiceImpl.class);
		// This is the one setup step here that is neither keyed by a request path nor by a type;
		// the loader goes to MapLoader through a static setter.
		MapLoader.setMapLibraryLoader(new MapLibraryLoader());
		ServiceFactory.regist("/abi/schemaManage.do", SchemaManageService.class);
		// 方案的业务标识即发布ID，由发布记录查出所在空间
		SpaceAccessStrategy.INSTANCE.addIdConverter(SpaceResourceEnum.BIZ_TAG, new SpaceIdConverter(SpaceResourceEnum.BIZ_TAG,
				"SELECT FSPACEID FROM T_ABI_PUBLISH WHERE FID = ?"));
		ServiceFactory.regist("/abi/linkage.do", LinkageService.class);
		ServiceFactory.regist("/abi/cardRuntime.do", CardRuntimeService.class);
		ServiceFactory.regist("/abi/cardManage.do", CardManageService.class);
		ServiceFactory.regist("/abi/emailPublishManage.do", EmailPublishManageService.class);
		// The card, email and lapp manage services are bound to a request path here. Just below,
		// the lapp, card and email services are also bound to publish type numbers, so each is
		// reachable both ways.
		ServiceFactory.regist("/abi/lappPublishManage.do", LappPublishManageService.class);
		// 发布服务门面（/abi/publish.do）按发布类型所选的服务：轻应用（2）、卡片（5）、邮件（6）
		PublishServcieFactory.registPublishServcie(2, LappPublishManageService.class);
		PublishServcieFactory.registPublishServcie(5, CardManageService.class);
		// Only types 2, 5 and 6 get a PublishServcieFactory service; the analysis center (1) and
		// the app menu (0) get none.
		PublishServcieFactory.registPublishServcie(6, EmailPublishManageService.class);
		ServiceFactory.regist("/abi/dashboardRuntime.do", DashboardRuntimeService.class);
		ServiceFactory.regist("/abi/dsbDesign.do", DashboardDesignService.class);
		ServiceFactory.regist("/abi/publishedDsbDesign.do", PublishedDsbDesignService.class);
		ServiceFactory.regist("/abi/emailPushDsbDesign.do", EmailPushDsbDesignService.class);
		ServiceFactory.regist("/abi/lappPushDsbDesign.do", LappPushDsbDesignService.class);
		// 发布、邮件推送与轻应用推送的ID由各自记录查出所在空间
		SpaceAccessStrategy.INSTANCE.addIdConverter(SpaceResourceEnum.PUBLISH, new SpaceIdConverter(SpaceResourceEnum.PUBLISH,
				"SELECT FSPACEID FROM T_ABI_PUBLISH WHERE FID = ?"))
				.addIdConverter(SpaceResourceEnum.EMAIL_PUSH, new SpaceIdConverter(SpaceResourceEnum.EMAIL_PUSH,
						"SELECT FSPACEID FROM T_ABI_PUB_EMAIL_CONF WHERE FID = ?"))
				.addIdConverter(SpaceResourceEnum.LAPP_PUSH, new SpaceIdConverter(SpaceResourceEnum.LAPP_PUSH,
						"SELECT FSPACEID FROM T_ABI_PUSH_CONFIG_INFO WHERE FID = ?"));
		// 卡片组与邮件发件人的ID由各自记录查出所在空间
		SpaceAccessStrategy.INSTANCE.addIdConverter(SpaceResourceEnum.CARD_GROUP, new SpaceIdConverter(SpaceResourceEnum.CARD_GROUP,
				"SELECT FSPACEID FROM T_ABI_PUBLISH_GROUP WHERE FID = ?"))
				.addIdConverter(SpaceResourceEnum.EMAIL_SENDER, new SpaceIdConverter(SpaceResourceEnum.EMAIL_SENDER,
						"SELECT FSPACEID FROM T_ABI_PUB_EMAIL_SENDER WHERE FID = ?"));

		// 注册更新引用路径和id的处理器
		AbstractSwitchPathAndIdHandler.registUpdateRefPathAndIdHandler(DesignTimeDSBUpdateRefPathAndIdHandler.class);
		// Handlers are registered by class, not by instance: four in all, for design-time and
		// runtime dashboards, timed dashboard pushes and timed lapp pushes.
		AbstractSwitchPathAndIdHandler.registUpdateRefPathAndIdHandler(RunTimeDSBUpdateRefPathAndIdHandler.class);
		AbstractSwitchPathAndIdHandler.registUpdateRefPathAndIdHandler(TimingPushDSBUpdateRefPathAndIdHandler.class);
		AbstractSwitchPathAndIdHandler.registUpdateRefPathAndIdHandler(TimedPushLappUpdateRefPathAndIdHandle.class);
		
		// 添加异动处理器
		OutsideRefUpdaterFactory.addRefUpdater(SchemaRefUpdater.class);
		// As with the path handlers, updaters are added as classes; the four cover schemas,
		// design-time dashboards, published dashboards and lapps.
		OutsideRefUpdaterFactory.addRefUpdater(DashboardDesignTimeRefUpdater.class);
		OutsideRefUpdaterFactory.addRefUpdater(DashboardPublishedRefUpdater.class);
		OutsideRefUpdaterFactory.addRefUpdater(LappRefUpdater.class);
		
		// 轻应用（发布类型 2）
		PublishManageDomainFactory.registPublishManageDomain(2, LappDomain.class);
		PublishTargetDomainFactory.registPublishTargetDomain(2,
				LappPublishTargetDomain.class);
		// PublishTargetImexportDomainFactory also names its method registPublishTargetDomain, so
		// only the factory name tells this call apart from the target registration above it.
		PublishTargetImexportDomainFactory.registPublishTargetDomain(2,
				LappPublishTargetImexportDomain.class);
		// PublishImporterFactory receives only type 2 in this method, so no importer is registered
		// here for any other publish type.
		PublishImporterFactory.regist(2, LappPublishImporter.class);
		
		// 分析中心（发布类型 1）
		PublishManageDomainFactory.registPublishManageDomain(1,
				AnalysisCenterManageDomain.class);
		// Analysis center follows the same pattern with key 1. Email (6) is registered only as a
		// publish target; card (5) is registered in all three, below.
		PublishTargetDomainFactory.registPublishTargetDomain(1,
				AnalysisCenterPublishTargetDomain.class);
		PublishTargetImexportDomainFactory.registPublishTargetDomain(1,
				AnalysisCenterPublishTargetImexportDomain.class);
		// 邮件（发布类型 6）
		PublishTargetDomainFactory.registPublishTargetDomain(6,
				EmailPublishTargetDomain.class);
		
		// 卡片（发布类型 5）
		PublishManageDomainFactory.registPublishManageDomain(5, CardManageDomain.class);
		// Type 5 gets a manage, a target and an import/export domain, added to the
		// PublishServcieFactory service registered earlier.
		PublishTargetDomainFactory.registPublishTargetDomain(5, CardPublishTargetDomain.class);
		PublishTargetImexportDomainFactory.registPublishTargetDomain(5,
				CardPublishTargetImexportDomain.class);
		// 应用菜单（发布类型 0）：宿主的菜单，发布记录即其全部数据
		PublishTargetDomainFactory.registPublishTargetDomain(0, AppMenuPublishTargetDomain.class);
		// 单据
		PublishSourceDomainFactory.registPublishSourceDomain(PublishSourceEnum.bill, BillPublishSourceDomain.class);
		// 主题模型
		PublishSourceDomainFactory.registPublishSourceDomain(PublishSourceEnum.subject, SubjectPublishSourceDomain.class);
		// 仪表盘
		PublishSourceDomainFactory.registPublishSourceDomain(PublishSourceEnum.dashboard, DashboardPublishSourceDomain.class);
		// 报表
		PublishSourceDomainFactory.registPublishSourceDomain(PublishSourceEnum.report, ReportPublishSourceDomain.class);
		// 控件，与单据共用同一处理类
		PublishSourceDomainFactory.registPublishSourceDomain(PublishSourceEnum.control, BillPublishSourceDomain.class);

		// 定时萃取主题数据：参数为保存主题模型时放入的 themeId
		AbstractScheduleEngine.registJobHandler(AbiScheduleName.EXTRACT_THEME_DATA, (userContext, params) -> {
			// The strategy is looked up inside the lambda, so the transaction and DB executor are
			// obtained for each run rather than captured when initialize runs.
			TXDBExecutor txDb = CustomStrategyRegistrar.getStrategy(ICustomDBStrategy.class).getTXAndDBExecutor();
			// A params map without themeId gives null here, and that null goes on to setThemeId
			// and into the task name below.
			String themeId = (String) params.get("themeId");
			SubjectPrepareDataContext context = new SubjectPrepareDataContext();
			context.setThemeId(themeId);
			// The fourth argument is always null. The task name joins the EXTRACT_THEME_DATA
			// constant, "_subject_" (an enum's name() is its constant name) and the theme ID. For
			// themeId t42 it reads EXTRACT_THEME_DATA's value followed by _subject_t42, or by
			// _subject_null when the key is missing.
			context.extractBySchedule(userContext, txDb.getTx(), txDb.getDBExecutor(), null,
					AbiScheduleName.EXTRACT_THEME_DATA + "_" + PublishSourceEnum.subject.name() + "_" + themeId, FromType.subject);
		});
		// 定时推送到轻应用、邮件推送与更新轻应用缩略图：参数为保存配置时放入的 pkId（配置id）等
		AbstractScheduleEngine.registJobHandler(AbiScheduleName.PUSH_EXECUTE, (userContext, params) -> {
			// Unlike the email and thumbnail jobs, this domain is filled through setters; the user
			// context, DB executor, transaction and schedule engine are all set before executePush
			// is called.
			TXDBExecutor txDb = CustomStrategyRegistrar.getStrategy(ICustomDBStrategy.class).getTXAndDBExecutor();
			PushScheduleExecuteDomian domain = new PushScheduleExecuteDomian();
			domain.setUserContext(userContext);
			domain.setDBExecutor(txDb.getDBExecutor());
			domain.setTx(txDb.getTx());
			domain.setScheduleEngine(CustomStrategyRegistrar.getStrategy(IScheduleEngine.class));
			// Both values are cast to String, and an absent paramPathPrefix key reaches
			// executePush as null.
			domain.executePush((String) params.get("pkId"), (String) params.get("paramPathPrefix"));
		});
		// Reads the same pkId key as the push job, plus publishedRuntimeUrl. It passes the user
		// context, transaction, executor and schedule engine through the constructor instead of
		// setters.
		AbstractScheduleEngine.registJobHandler(AbiScheduleName.EMAIL_PUBLISH_EXECUTE, (userContext, params) -> {
			TXDBExecutor txDb = CustomStrategyRegistrar.getStrategy(ICustomDBStrategy.class).getTXAndDBExecutor();
			new EmailConfigScheduleExecuteDomain(userContext, txDb.getTx(), txDb.getDBExecutor(),
					CustomStrategyRegistrar.getStrategy(IScheduleEngine.class))
					.executeEmailPush((String) params.get("pkId"), (String) params.get("publishedRuntimeUrl"));
		});
		AbstractScheduleEngine.registJobHandler(AbiScheduleName.UPDATE_LAPP_THUMBNAIL, (userContext, params) -> {
			TXDBExecutor txDb = CustomStrategyRegistrar.getStrategy(ICustomDBStrategy.class).getTXAndDBExecutor();
			// Takes analysisId and publishId rather than pkId. Both are cast to String, so a
			// non-String value under either key throws ClassCastException inside the job.
			new LappDomain(userContext, txDb.getTx(), txDb.getDBExecutor(), CustomStrategyRegistrar.getStrategy(IScheduleEngine.class))
					.updateLappThumbnail((String) params.get("analysisId"), (String) params.get("publishId"));
		});
	}

}
