// Stand-in for the host platform's request context (kd.bos.context): the tenant, account and user
// of the request this thread serves, taken from the project's UserContext that the start binds.
package kd.bos.context;

import com.dornemex.abi.common.context.UserContext;

public class RequestContext {

    /** The user id callers read as "no user": the thread's user is unknown or not numeric. */
    private static final long NO_USER_ID = -101101L;

    private final String tenantId;
    private final String accountId;
    private final long currUserId;

    private RequestContext(String tenantId, String accountId, long currUserId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.currUserId = currUserId;
    }

    /**
     * Null when no user is bound to this thread.
     */
    public static RequestContext get() {
        UserContext user = UserContext.getCurrent();
        if (user == null) {
            return null;
        }
        long userId = NO_USER_ID;
        try {
            if (user.getUserId() != null) {
                userId = Long.parseLong(user.getUserId());
            }
        } catch (NumberFormatException e) {
            userId = NO_USER_ID;
        }
        return new RequestContext(user.getTenantId(), user.getAccountId(), userId);
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public long getCurrUserId() {
        return currUserId;
    }
}
