/*
 * Serves map designer requests: loadMap returns the model for a mapId, and saveMap decodes a JSON
 * model and stores it under a mapId. Both go through one lazily built MapDesignerDomain. Results,
 * and any exception raised inside either handler, are encoded into response bytes by ResponseUtil.
 */
package com.dornemex.abi.map;

import com.dornemex.abi.common.context.IUserContextable;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBAccessable;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.MenuPermissionException;
import com.dornemex.abi.map.designer.model.DesigntimeMapModel;
import com.dornemex.abi.map.domain.MapDesignerDomain;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.service.MapDesignerService;
import com.dornemex.abi.util.AssertUtil;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.JsonUtil;

import java.util.Map;

public class MapDesignerServiceImpl extends MapDesignerService implements IUserContextable, IDBAccessable {
    private UserContext userContext;
    private ITransactionManagement tx;
    private IDBExecutor dbExecutor;
    private MapDesignerDomain mapDomain;

    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    public void setDBExecutor(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    public void setTx(ITransactionManagement tx) {
        this.tx = tx;
    }

    /**
     * The domain is created on the first call with the executor, transaction manager and user
     * context held at that moment. The setters must run before then, because later changes are not
     * passed to a domain that already exists.
     */
    private MapDesignerDomain getMapDomain() {
        if (mapDomain == null) {
            mapDomain = new MapDesignerDomain();
            mapDomain.setDBExecutor(dbExecutor);
            mapDomain.setTx(tx);
            mapDomain.setUserContext(userContext);
        }
        return mapDomain;
    }

    /**
     * Makes no permission check; a missing mapId reaches the domain as null.
     */
    public byte[] loadMap(Map<String, String> requestParams) {
        try {
            String mapId = requestParams.get("mapId");
            return ResponseUtil.output(new ResponseSuccessWrap(getMapDomain().loadMap(mapId)));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    public byte[] saveMap(Map<String, String> requestParams) {
        try {
            // Checks map permission against UserContext.getCurrent(), not the injected userContext
            // field. A failed check throws MenuPermissionException, which the catch encodes as an
            // error response.
            AssertUtil.check(IntegratedHelper.checkMapPermission(UserContext.getCurrent()), MenuPermissionException.class);
            String mapModelString = requestParams.get("model");
            String mapId = requestParams.get("mapId");
            DesigntimeMapModel mapModel = JsonUtil.decodeFromString(mapModelString, DesigntimeMapModel.class);
            getMapDomain().saveMap(mapModel, mapId);
            // Answers true once saveMap returns without throwing.
            return ResponseUtil.output(new ResponseSuccessWrap(true));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

}
