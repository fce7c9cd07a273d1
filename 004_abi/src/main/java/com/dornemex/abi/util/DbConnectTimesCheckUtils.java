/*
 * Throttles database connections per user and data source with a counter in the global session
 * store, keyed by the Base64 form of user id, database type, address and optional user name;
 * sources that are not DBSource pass through untouched.
 */
package com.dornemex.abi.util;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.data.exception.ConnectTimesExceedException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.source.DBSource;

import java.util.concurrent.TimeUnit;

public class DbConnectTimesCheckUtils {

	/**
	 * 限定每分钟指定数据库连接次数
	 */
	public static void checkAndLimitDbConnectTime(AbstractSource source, UserContext userContext) throws ConnectTimesExceedException {
		if (source instanceof DBSource) {// 限定数据库访问次数
			String userId = userContext.getUserId();
			String dbLoginKey = userId.concat(((DBSource) source).getDbType().toString()).concat(((DBSource) source).getDbAddress());
			if (!StringUtils.isEmpty(((DBSource) source).getUserName())) {
				dbLoginKey = dbLoginKey.concat(((DBSource) source).getUserName());
			}
			String dbLoginKeyEncode = StringUtils.encodeToBase64String(dbLoginKey);
			String curLogTimesEncode = SessionUtil.getGlobalSessionImpl().get(dbLoginKeyEncode);
			// Each accepted call rewrites the counter with a fresh 60-second expiry, so the window
			// restarts from the latest accepted call. Trace: calls 1 to 21 store 1 to 21, and the
			// 22nd reads 21 and throws without touching the counter.
			if (curLogTimesEncode == null) {
				SessionUtil.getGlobalSessionImpl().set(dbLoginKeyEncode, "1", 60, TimeUnit.SECONDS);
			} else {
				int times = Integer.parseInt(curLogTimesEncode);
				if (times > 20) {
					String defaultMsg = Messages.getMLS(userContext, "connectTimeExceed", "连接次数超出限制！", Messages.ProjectName.ABI_DATA);
					throw new ConnectTimesExceedException(defaultMsg);
				} else {
					times = times + 1;
					SessionUtil.getGlobalSessionImpl().set(dbLoginKeyEncode, String.valueOf(times), 60, TimeUnit.SECONDS);
				}
			}
			// Session中设置相应key及value、过期时间（1min）
		}
	}
}
