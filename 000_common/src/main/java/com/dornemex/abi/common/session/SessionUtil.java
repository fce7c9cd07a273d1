/*
 * Holds every session in memory: one MemorySession shared by all and a map of MemorySessions by
 * session id, each created on first use. A daemon sweeper, started when the class loads, runs
 * every minute to drop expired values and idle user sessions. A call's user session is looked up
 * per thread, first the one bound by setUserSessionImpl, then one keyed by the UserContext's
 * session id or user id.
 */
package com.dornemex.abi.common.session;

import com.dornemex.abi.common.cache.ISessionCacheable;
import com.dornemex.abi.common.context.UserContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The sessions of the server: the global session, shared by all users and threads, and a session
 * per user session id. The static get/set/remove/setCache/getCache work on the current user's
 * session (getUserSessionImpl). A user session that is not used for
 * USER_SESSION_IDLE_MINUTES is dropped.
 */
public class SessionUtil {

    private static final long USER_SESSION_IDLE_MINUTES = 30;

    /** Session id of the requests that carry none (no user context). */
    private static final String ANONYMOUS_SESSION_ID = "";

    private static final MemorySession GLOBAL_SESSION = new MemorySession("global");

    private static final Map<String, MemorySession> USER_SESSIONS = new ConcurrentHashMap<>();

    private static final ThreadLocal<IUserSession> THREAD_USER_SESSION = new ThreadLocal<>();

    static {
        ScheduledExecutorService sweeper = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "abi-session-sweeper");
            // A daemon thread, so the sweeper never keeps the JVM running at shutdown.
            t.setDaemon(true);
            return t;
        });
        // The first run comes one minute after class load, then each run follows one minute after
        // the previous one ends.
        sweeper.scheduleWithFixedDelay(SessionUtil::sweep, 1, 1, TimeUnit.MINUTES);
    }

    private SessionUtil() {
    }

    private static void sweep() {
        GLOBAL_SESSION.removeExpired();
        long idleLimit = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(USER_SESSION_IDLE_MINUTES);
        // With now at 2,000,000 ms the limit is 200,000 ms, and sessions last used before it are
        // removed. A reference still held elsewhere keeps working, but getUserSession then creates
        // a new session for that id.
        USER_SESSIONS.entrySet().removeIf(e -> e.getValue().getLastAccess() < idleLimit);
        for (MemorySession session : USER_SESSIONS.values()) {
            session.removeExpired();
        }
    }

    public static IGlobalSession getGlobalSessionImpl() {
        return GLOBAL_SESSION;
    }

    /**
     * @return the user session bound to this thread by setUserSessionImpl, else the session of the
     *         current request's user
     */
    public static IUserSession getUserSessionImpl() {
        // A bound session wins over the UserContext, even inside a request.
        IUserSession bound = THREAD_USER_SESSION.get();
        if (bound != null) {
            return bound;
        }
        UserContext userContext = UserContext.getCurrent();
        String sessionId = null;
        if (userContext != null) {
            // The session id is preferred; without it the user id is the key, so all requests of
            // that user share one session. With no user context the anonymous session is used.
            sessionId = userContext.getSessionID() != null ? userContext.getSessionID() : userContext.getUserId();
        }
        return getUserSession(sessionId);
    }

    /**
     * Binds the user session to this thread, for tasks that run for a user outside the request
     * (null unbinds it).
     */
    public static void setUserSessionImpl(IUserSession userSession) {
        if (userSession == null) {
            THREAD_USER_SESSION.remove();
        } else {
            THREAD_USER_SESSION.set(userSession);
        }
    }

    public static IUserSession getUserSession(String sessionId) {
        // computeIfAbsent creates at most one session per id, even when first calls run at once;
        // null maps to ANONYMOUS_SESSION_ID because ConcurrentHashMap takes no null keys.
        return USER_SESSIONS.computeIfAbsent(sessionId == null ? ANONYMOUS_SESSION_ID : sessionId,
                MemorySession::new);
    }

    public static String get(String key) {
        return getUserSessionImpl().get(key);
    }

    public static void set(String key, String value) {
        getUserSessionImpl().set(key, value);
    }

    public static void remove(String key) {
        getUserSessionImpl().remove(key);
    }

    public static void setCache(ISessionCacheable cache) {
        getUserSessionImpl().setCache(cache);
    }

    public static <T extends ISessionCacheable> T getCache(String key, Class<T> clz) {
        return getUserSessionImpl().getCache(key, clz);
    }
}
