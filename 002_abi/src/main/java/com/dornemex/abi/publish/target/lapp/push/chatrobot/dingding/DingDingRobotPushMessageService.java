/*
 * Supplies the DingDing robot variant of the chat robot push service. Each call returns a fresh
 * actionCard model or a fresh PushMessageResult. It also builds the link that a pushed card opens.
 * That link is the app entrance URL tagged with an offline app type, then passed with this
 * service's dbExecutor to the registered ILappStrategy, which turns it into an OAuth2 URL that is
 * logged and returned.
 */
package com.dornemex.abi.publish.target.lapp.push.chatrobot.dingding;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.publish.lapp.model.LappUserContext;
import com.dornemex.abi.publish.target.lapp.model.AbstractPushMessageModel;
import com.dornemex.abi.publish.target.lapp.push.AbstractLappSchedulePushConfigModel;
import com.dornemex.abi.publish.target.lapp.push.AbstractPushMessageResult;
import com.dornemex.abi.publish.target.lapp.push.PushMessageResult;
import com.dornemex.abi.publish.target.lapp.push.chatrobot.AbstractChatRobotMessageService;
import com.dornemex.abi.publish.target.lapp.strategy.ILappStrategy;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.URLUtil;

public class DingDingRobotPushMessageService extends AbstractChatRobotMessageService {
	private ILappStrategy lappStrategy;
	
	public DingDingRobotPushMessageService(UserContext userContext, ITransactionManagement tx, IDBExecutor dbExecutor, IScheduleEngine scheduleEngine) {
		super(userContext, tx, dbExecutor, scheduleEngine);
	}

	@Override
	public AbstractPushMessageModel getPushModel() {
		return new DingDingRobotPushMessageModel();
	}

	@Override
	public AbstractPushMessageResult getPushResult() {
		return new PushMessageResult();
	}
	@Override
	public String getWebpageUrl(AbstractLappSchedulePushConfigModel model,
			String lappEntranceUrl) {
		// appType=dingdingoffline is appended before the OAuth2 step, so it is part of the source
		// URL that the strategy receives.
		String sourceUrl = URLUtil.appendParamToUrl(lappEntranceUrl, "appType",
				LappUserContext.AppType.dingdingoffline.toString());
		String oAuth2Url = this.getLappStrategyImpl().genDingDingOAuth2Url(sourceUrl, this.dbExecutor); 
		LogUtil.info("DingDingRobotPushUrl:" + oAuth2Url);
		return oAuth2Url;
	}
	/**
	 * Looks the strategy up again on every call and overwrites the field. It throws a
	 * RuntimeException when no ILappStrategy implementation is registered, so getWebpageUrl cannot
	 * complete without one.
	 */
	private ILappStrategy getLappStrategyImpl() {
		this.lappStrategy = CustomStrategyRegistrar.getStrategy(ILappStrategy.class);
		if(this.lappStrategy == null)
			throw new RuntimeException("cannot found the implement of ILappStrategy.");
		return this.lappStrategy;
	}
	
}
