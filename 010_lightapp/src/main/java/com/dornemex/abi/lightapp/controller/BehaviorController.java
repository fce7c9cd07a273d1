/*
 * Gives the caller what it needs to post a behavior log itself: the endpoint URL with the client
 * credentials in its query, the log type from system properties, and a message naming the current
 * user, corp and app with the current time.
 */
package com.dornemex.abi.lightapp.controller;

import com.dornemex.abi.lightapp.context.ContextManager;
import com.dornemex.abi.lightapp.model.behavior.BehaviorMessage;
import com.dornemex.abi.lightapp.response.ResponseResult;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.lightapp.response.ResponseUtil;
import com.dornemex.abi.lightapp.thirdapp.AbstractUserContext;
import com.dornemex.abi.lightapp.util.SystemPropertyUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 行为日志共享Controller
 *
 */
public class BehaviorController extends AbstractController {

	public void getBehaviorContext(Map<String, String[]> reqParameterMap, ResponseResult response) throws IOException {
		// Requires a LappContext with a user context on this thread; otherwise this line throws
		// NullPointerException.
		AbstractUserContext userContext = ContextManager.get().getUserContext();
		BehaviorMessage behaviorMessage = new BehaviorMessage();
		behaviorMessage.setLappUserId(userContext.getExternalUserId());
		behaviorMessage.setCorpId(userContext.getCorpid());
		behaviorMessage.setAppName(userContext.getThirdAppName());
		behaviorMessage.setTime(System.currentTimeMillis());

		String url = SystemPropertyUtil.getProperty("abi.behavior.url");
		String clientId = SystemPropertyUtil.getProperty("abi.behavior.client.id");
		String clientSecret = SystemPropertyUtil.getProperty("abi.behavior.client.secret");
		String logtype = SystemPropertyUtil.getProperty("abi.behavior.logtype");

		// For example, url "base" with id "a" and secret "b" becomes
		// "base?client_id=a&client_secret=b". The values are not URL-encoded, and the configured
		// url is expected to have no query of its own.
		url += "?client_id=" + clientId + "&client_secret=" + clientSecret;

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("url", url);
		result.put("logtype", logtype);
		result.put("message", behaviorMessage);

		ResponseUtil.writeResponse(response, new ResponseSuccessWrap(result));
	}
}
