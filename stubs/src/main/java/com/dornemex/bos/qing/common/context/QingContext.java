// Stand-in for the host data warehouse's caller context (com.dornemex.bos.qing.common.context):
// who runs a query, with the system variable values of that user.
package com.dornemex.bos.qing.common.context;

import java.util.EnumMap;
import java.util.Map;

import com.dornemex.bos.qing.common.systemvar.SystemVarType;
import com.dornemex.bos.qing.common.systemvar.SystemVarValue;

public class QingContext {

    private String sessionID;
    private String accountId;
    private String tenantId;
    private String userAgent;
    private final Map<SystemVarType, SystemVarValue> systemVars = new EnumMap<SystemVarType, SystemVarValue>(
            SystemVarType.class);

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void addSystemVar(SystemVarType type, SystemVarValue value) {
        systemVars.put(type, value);
    }
}
