/*
 * Request handlers for a space's mail sender settings. Each reads string parameters and delegates
 * to a lazily built EmailSenderManageDomain. It returns the result, or any caught exception, as
 * bytes from ResponseUtil. The context, transaction and executor setters must run before the first
 * handler call, because the domain captures those three values once when it is created and later
 * setter calls do not reach it.
 */
package com.dornemex.abi.push.email;

import com.dornemex.abi.behavior.impl.BehaviorService;
import com.dornemex.abi.common.context.IUserContextable;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBAccessable;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.push.email.domain.EmailSenderManageDomain;
import com.dornemex.abi.push.email.exception.CronExpressionParseException;
import com.dornemex.abi.push.email.model.EmailSenderVO;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.schedule.AbstractScheduleEngine;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.StringUtils;

import java.text.ParseException;
import java.util.List;
import java.util.Map;

/**
 * 推送邮件相关服务
 *
 */
public class EmailManageService extends BehaviorService implements IUserContextable, IDBAccessable {
	protected UserContext userContext;
	protected ITransactionManagement tx;
	protected IDBExecutor dbExecutor;

	@Override
	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	@Override
	public void setTx(ITransactionManagement tx) {
		this.tx = tx;
	}

	@Override
	public void setDBExecutor(IDBExecutor dbExecutor) {
		this.dbExecutor = dbExecutor;
	}

	private EmailSenderManageDomain emailSenderManageDomain;

	private EmailSenderManageDomain getEmailSenderManageDomain() {
		// The domain is created on first use and reused by every later handler call on this
		// instance.
		if (emailSenderManageDomain == null) {
			emailSenderManageDomain = new EmailSenderManageDomain(userContext, tx,
					dbExecutor);
		}
		return emailSenderManageDomain;
	}

	/**
	 * 查询当前空间的用户邮箱发送者，未传spaceId时使用当前用户id
	 */
	public byte[] getUserEmailSender(Map<String, String> params) {
		String spaceId = params.get("spaceId");
		try {
			if (StringUtils.isEmpty(spaceId)) {
				// With no spaceId, the current user's id serves as the lookup key instead of a
				// space id.
				spaceId = userContext.getUserId();
			}
			ResponseSuccessWrap wrap = new ResponseSuccessWrap(getEmailSenderManageDomain().getUserEmailSender(spaceId));
			// Success responses go through the inherited interestInBehavior before output in the
			// three sender handlers; cronExpression skips this step.
			interestInBehavior(wrap, 0L, null);
			return ResponseUtil.output(wrap);
		} catch (Exception e) {
			// Any exception, including a failed lookup, is returned as an error response instead
			// of being thrown.
			return ResponseUtil.output(e);
		}
	}

	public byte[] saveEmailSender(Map<String, String> params) {
		try {
			String emailSenderStr = params.get("emailSender");
			// The emailSender parameter carries the sender as JSON; a decode failure is caught
			// below and returned as an error. On success the response holds the id from the
			// domain.
			EmailSenderVO emailSender = JsonUtil.decodeFromString(emailSenderStr, EmailSenderVO.class);
			String id = getEmailSenderManageDomain().saveEmailSender(emailSender);
			ResponseSuccessWrap wrap = new ResponseSuccessWrap(id);
			interestInBehavior(wrap, 0L, null);
			return ResponseUtil.output(wrap);
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * 邮件连接测试
	 */
	public byte[] connectTest(Map<String, String> params) {
		try {
			String emailSenderStr = params.get("emailSender");
			EmailSenderVO emailSender = JsonUtil.decodeFromString(emailSenderStr, EmailSenderVO.class);
			// True is reported only when connectTest returns without throwing.
			getEmailSenderManageDomain().connectTest(emailSender);
			ResponseSuccessWrap wrap = new ResponseSuccessWrap(true);
			interestInBehavior(wrap, 0L, null);
			return ResponseUtil.output(wrap);
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}

	}

	/**
	 * cron表达式解析结果
	 */
	public byte[] cronExpression(Map<String, String> params) {
		String cronExpression = params.get("cron");

		try {
			// Only ParseException is caught here and wrapped in CronExpressionParseException for
			// the response; other runtime exceptions propagate to the caller.
			List<String> result = AbstractScheduleEngine.cronExpression(cronExpression);
			ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
			return ResponseUtil.output(wrap);
		} catch (ParseException e) {
			CronExpressionParseException exception = new CronExpressionParseException(e);
			return ResponseUtil.output(exception);
		}
	}

}
