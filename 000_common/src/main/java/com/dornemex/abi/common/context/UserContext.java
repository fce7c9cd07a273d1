/*
 * Holds who a request runs for and binds it to the thread: setCurrent puts a context on the
 * running thread and getCurrent reads it back anywhere on that thread. System variables sit in a
 * map keyed by SystemVarType.
 */
package com.dornemex.abi.common.context;

import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.common.systemvar.SystemVarType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The user a request runs for: ids, session, i18n and the user's system variables. The server puts
 * the request's context on its thread, where getCurrent finds it.
 */
public class UserContext {

    /**
     * A plain ThreadLocal, so child threads and pool workers do not see a context set on another
     * thread; work handed elsewhere needs the context set there.
     */
    private static final ThreadLocal<UserContext> CURRENT = new ThreadLocal<UserContext>();

    private String userId;
    private String accountId;
    private String tenantId;
    private String sessionID;
    private String unionId;
    private String userAgent;
    private II18nContext ii18nContext;
    /**
     * Keeps insertion order, so types are listed in the order first set; setting a type again
     * replaces its value but keeps its place.
     */
    private final Map<SystemVarType, Object> systemVars = new LinkedHashMap<SystemVarType, Object>();

    public static UserContext getCurrent() {
        return CURRENT.get();
    }

    public static void setCurrent(UserContext userContext) {
        // Null removes the entry rather than storing null, so clearing at the end of a request
        // leaves no user on a pooled thread.
        if (userContext == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(userContext);
        }
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    /**
     * The id that joins the user across apps; the user id when none is set.
     */
    public String getUnionId() {
        // For example, userId "u1" with no union id gives "u1"; a union id that is set always
        // wins.
        return unionId == null ? userId : unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    /**
     * The User-Agent of the request's client.
     */
    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public II18nContext getIi18nContext() {
        return ii18nContext;
    }

    public void setIi18nContext(II18nContext ii18nContext) {
        this.ii18nContext = ii18nContext;
    }

    public void setSystemVar(SystemVarType type, Object value) {
        systemVars.put(type, value);
    }

    public Object getSystemVar(SystemVarType type) {
        // Null both for a type never set and for one set to null.
        return systemVars.get(type);
    }

    public String getSystemVarStringValue(SystemVarType type) {
        Object value = systemVars.get(type);
        // A missing value gives null, not the text "null" that String.valueOf would make; e.g. 42
        // gives "42".
        return value == null ? null : String.valueOf(value);
    }

    public Set<SystemVarType> getSupportedSystemVarTypes() {
        // A read-only view, not a copy: it follows later setSystemVar calls and throws if a caller
        // tries to change it.
        return Collections.unmodifiableSet(systemVars.keySet());
    }
}
