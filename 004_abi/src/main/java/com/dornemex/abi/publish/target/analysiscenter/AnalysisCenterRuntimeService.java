/*
 * Request handlers that read the published analysis center groups and save their order, returning
 * serialized response bytes. The four collaborators arrive through setters, and the domain object
 * is built from them on first use. All setters must therefore run before the first handler call,
 * and setter calls made later do not reach a domain that is already built.
 */
package com.dornemex.abi.publish.target.analysiscenter;

import com.dornemex.abi.common.context.IUserContextable;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBAccessable;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.publish.target.analysiscenter.domain.AnalysisCenterRuntimeDomain;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.schedule.IScheduleEngineable;
import com.dornemex.abi.util.JsonUtil;

import java.util.List;
import java.util.Map;

public class AnalysisCenterRuntimeService implements IUserContextable, IDBAccessable, IScheduleEngineable {

    private UserContext userContext;
    private IDBExecutor dbExecutor;
    private ITransactionManagement tx;
    private IScheduleEngine scheduleEngine;

    private AnalysisCenterRuntimeDomain analysisCenterRuntimeDomain;

    @Override
    public void setTx(ITransactionManagement tx) {
        this.tx = tx;
    }

    @Override
    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    @Override
    public void setDBExecutor(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    public void setScheduleEngine(IScheduleEngine scheduleEngine) {
        this.scheduleEngine = scheduleEngine;
    }

    /**
     * Created lazily once and reused afterwards, so it keeps whichever collaborators were set at
     * the time of the first call.
     */
    private AnalysisCenterRuntimeDomain getAnalysisCenterRuntimeDomain() {
        if (analysisCenterRuntimeDomain == null) {
            analysisCenterRuntimeDomain = new AnalysisCenterRuntimeDomain(userContext, tx, dbExecutor, scheduleEngine);
        }
        return analysisCenterRuntimeDomain;
    }

    public byte[] loadAnalysisCenterGroupPubished(Map<String, String> param) {
        try {
            // On success the domain's result is wrapped, and any exception becomes an error
            // response through ResponseUtil.output.
            return ResponseUtil.output(new ResponseSuccessWrap(getAnalysisCenterRuntimeDomain().loadAnalysisCenterGroupPubished()));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    public byte[] saveAnalysisCenterGroupPubishedOrder(Map<String, String> param) {
        // Decoded outside the try, so malformed JSON propagates to the caller. The list keeps the
        // order of the JSON array and is handed to the domain unchanged.
        List<String> arrCenterGroupId = (List<String>) JsonUtil.decodeFromString(param.get("arrCenterGroupId"), List.class);
        try {
            getAnalysisCenterRuntimeDomain().saveAnalysisCenterGroupPubishedOrder(arrCenterGroupId);
            // The domain call returns nothing, so success is reported as true.
            return ResponseUtil.output(new ResponseSuccessWrap(Boolean.valueOf(true)));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
}
