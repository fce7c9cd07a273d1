/*
 * Supplies the Wxqyh robot variant of the chat robot push service. Each call returns a fresh
 * news-type model or a fresh PushMessageResult. It also builds the link that a pushed article
 * opens. Unlike the DingDing variant, it passes the entrance URL unchanged to the registered
 * ILappStrategy, which turns it into an OAuth2 URL using this service's dbExecutor; the result is
 * logged and returned.
 */
package com.dornemex.abi.publish.target.lapp.push.chatrobot.wxqyh;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.publish.target.lapp.model.AbstractPushMessageModel;
import com.dornemex.abi.publish.target.lapp.push.AbstractLappSchedulePushConfigModel;
import com.dornemex.abi.publish.target.lapp.push.AbstractPushMessageResult;
import com.dornemex.abi.publish.target.lapp.push.PushMessageResult;
import com.dornemex.abi.publish.target.lapp.push.chatrobot.AbstractChatRobotMessageService;
import com.dornemex.abi.publish.target.lapp.strategy.ILappStrategy;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.util.LogUtil;

public class WxqyhRobotPushMessageService extends AbstractChatRobotMessageService {
	private ILappStrategy lappStrategy;
	
	public WxqyhRobotPushMessageService(UserContext userContext, ITransactionManagement tx, IDBExecutor dbExecutor, IScheduleEngine scheduleEngine) {
		super(userContext, tx, dbExecutor, scheduleEngine);
	}

	@Override
	public AbstractPushMessageModel getPushModel() {
		return new WxqyhRobotPushMessageModel();
	}

	@Override
	public AbstractPushMessageResult getPushResult() {
		return new PushMessageResult();
	}
	@Override
	public String getWebpageUrl(AbstractLappSchedulePushConfigModel model, String lappEntranceUrl) {
		String oAuth2Url = this.getLappStrategyImpl().genWxqyhOAuth2Url(lappEntranceUrl, this.dbExecutor); 
		LogUtil.info("WxqyhRobotPushUrl:" + oAuth2Url);
		return oAuth2Url;
	}
	/**
	 * Fetches the strategy again on each call, replacing the stored field, and throws a
	 * RuntimeException when none is registered.
	 */
	private ILappStrategy getLappStrategyImpl() {
		this.lappStrategy = CustomStrategyRegistrar.getStrategy(ILappStrategy.class);
		if(this.lappStrategy == null)
			throw new RuntimeException("cannot found the implement of ILappStrategy.");
		return this.lappStrategy;
	}
	
}
