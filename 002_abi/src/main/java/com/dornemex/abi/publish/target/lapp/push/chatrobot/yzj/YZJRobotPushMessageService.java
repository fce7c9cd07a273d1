/*
 * Supplies the YZJ robot variant of the chat robot push service, with its own model and result
 * types. The link a pushed message opens is the app entrance URL with appid and eid query
 * parameters added, and no OAuth2 step. The eid comes from the registered ILappStrategy. After the
 * superclass builds the model, this class stamps it with the app ID from LappHelper, replacing the
 * model's preset light app ID.
 */
package com.dornemex.abi.publish.target.lapp.push.chatrobot.yzj;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.publish.lapp.util.LappHelper;
import com.dornemex.abi.publish.target.lapp.model.AbstractPushMessageModel;
import com.dornemex.abi.publish.target.lapp.push.AbstractLappSchedulePushConfigModel;
import com.dornemex.abi.publish.target.lapp.push.AbstractPushMessageResult;
import com.dornemex.abi.publish.target.lapp.push.chatrobot.AbstractChatRobotMessageService;
import com.dornemex.abi.publish.target.lapp.strategy.ILappStrategy;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.util.URLUtil;

public class YZJRobotPushMessageService extends AbstractChatRobotMessageService{
	private ILappStrategy lappStrategy;
	
	public YZJRobotPushMessageService(UserContext userContext, ITransactionManagement tx, IDBExecutor dbExecutor, IScheduleEngine scheduleEngine) {
		super(userContext, tx, dbExecutor, scheduleEngine);
	}

	@Override
	public AbstractPushMessageModel getPushModel() {
		return new YZJRobotPushMessageModel();
	}

	@Override
	public AbstractPushMessageResult getPushResult() {
		return new YZJRobotPushMessageResult();
	}
	@Override
	public String getWebpageUrl(AbstractLappSchedulePushConfigModel model,
			String lappEntranceUrl) {
		// Parameters are appended in order, appid first and then eid, each through
		// URLUtil.appendParamToUrl applied to the previous result.
		lappEntranceUrl = URLUtil.appendParamToUrl(lappEntranceUrl, "appid",
				LappHelper.getAppId());
		lappEntranceUrl = URLUtil.appendParamToUrl(lappEntranceUrl, "eid",
				this.getLappStrategyImpl().getYzjEid());
		return lappEntranceUrl;
	}
	@Override
	protected AbstractPushMessageModel getPushModel(
			AbstractLappSchedulePushConfigModel model, String lappEntranceUrl,String thumbnailFileName) {
		// The cast succeeds only when the superclass returns a YZJRobotPushMessageModel; any other
		// type throws ClassCastException.
		YZJRobotPushMessageModel pushMessageModel = (YZJRobotPushMessageModel) super.getPushModel(model, lappEntranceUrl,thumbnailFileName);
		pushMessageModel.setLightAppId(LappHelper.getAppId());
		return pushMessageModel;
	}
	
	/**
	 * Looked up fresh on each call. It throws a RuntimeException when no ILappStrategy is
	 * registered, which makes getWebpageUrl fail.
	 */
	private ILappStrategy getLappStrategyImpl() {
		this.lappStrategy = CustomStrategyRegistrar.getStrategy(ILappStrategy.class);
		if(this.lappStrategy == null)
			throw new RuntimeException("cannot found the implement of ILappStrategy.");
		return this.lappStrategy;
	}
}
