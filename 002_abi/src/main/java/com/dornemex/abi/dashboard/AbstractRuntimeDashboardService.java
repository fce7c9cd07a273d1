/*
 * Runtime endpoints for viewing published dashboards. The four setters inject the user context,
 * transaction manager, database executor and schedule engine. The domain helpers are created
 * lazily from whatever those fields hold at first use, so the setters need to run before any
 * request method. Each request method reads string parameters from the map and delegates to
 * DashboardRuntimeDomain, CommonPublishDomain, the image library or the collaboration space
 * domain. It then wraps either the result or any caught exception through ResponseUtil.output.
 * loadPublishedDsbWithOper adds a licence check and a right check before loading. The
 * square/longer methods load, save or reset a per-reference schema.
 */
package com.dornemex.abi.dashboard;

import com.dornemex.abi.access.AccessException;
import com.dornemex.abi.collaboration.domain.CollaborationSpaceDomain;
import com.dornemex.abi.collaboration.model.CollaborationSpacePO;
import com.dornemex.abi.collaboration.model.SpaceType;
import com.dornemex.abi.common.context.IUserContextable;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBAccessable;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.strategy.license.ILicenceChecker;
import com.dornemex.abi.core.model.ModelJsonDecoder;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.dashboard.domain.DashboardRuntimeDomain;
import com.dornemex.abi.dashboard.model.DashboardModel;
import com.dornemex.abi.dashboard.model.ReferenceMap;
import com.dornemex.abi.imagelibrary.domain.QingImageLibraryDomain;
import com.dornemex.abi.publish.domain.CommonPublishDomain;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.schedule.IScheduleEngineable;
import com.dornemex.abi.service.AbstractDashboardService;
import com.dornemex.abi.service.IDashboardService;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractRuntimeDashboardService extends AbstractDashboardService implements IDashboardService,
        IUserContextable, IDBAccessable, IScheduleEngineable {

    /**
     * These four fields are filled only through the setters below and are read by the lazy
     * getters. Subclasses can reach them directly.
     */
    protected UserContext userContext;
    protected ITransactionManagement tx;
    protected IDBExecutor dbExecutor;
    protected IScheduleEngine scheduleEngine;

    public AbstractRuntimeDashboardService() {
    }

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

    @Override
    public void setScheduleEngine(IScheduleEngine scheduleEngine) {
        this.scheduleEngine = scheduleEngine;
    }

    /**
     * Cached runtime helper, built by getDashboardRuntimeDomain on first call.
     */
    private DashboardRuntimeDomain dashboardRuntimeDomain;

    private QingImageLibraryDomain imageLibraryDomain;

    /**
     * Unlike the other helpers, this one uses a no-arg constructor followed by setters, and it
     * receives no schedule engine.
     */
    protected QingImageLibraryDomain getImageLibraryDomain() {
        if (imageLibraryDomain == null) {
            imageLibraryDomain = new QingImageLibraryDomain();
            imageLibraryDomain.setTx(this.tx);
            imageLibraryDomain.setUserContext(this.userContext);
            imageLibraryDomain.setDBExecutor(this.dbExecutor);
        }
        return this.imageLibraryDomain;
    }

    /**
     * Builds the runtime helper once. Later changes to the context fields do not reach it.
     */
    protected DashboardRuntimeDomain getDashboardRuntimeDomain() {
        if (dashboardRuntimeDomain == null) {
            dashboardRuntimeDomain = new DashboardRuntimeDomain(this.userContext, this.tx, this.dbExecutor);
        }
        return this.dashboardRuntimeDomain;
    }

    /**
     * Private here, so subclasses cannot reach this cached instance and must build their own if
     * they need one.
     */
    private CommonPublishDomain commonPublishDomain;

    private CommonPublishDomain getCommonPublishDomain() {
        if (commonPublishDomain == null) {
            commonPublishDomain = new CommonPublishDomain(this.userContext, this.tx, this.dbExecutor);
        }
        return this.commonPublishDomain;
    }
    
    private CollaborationSpaceDomain spaceDomain;
    
    /**
     * The constructor takes its arguments in the order transaction, executor, context, which
     * differs from the other helpers.
     */
    private CollaborationSpaceDomain getSpaceDomain() {
        if(spaceDomain == null) {
            spaceDomain = new CollaborationSpaceDomain(tx, dbExecutor, userContext);
        }
        return spaceDomain;
    }

    /**
     * Returns the bare DashboardModel as the payload. The licence and right checks done in
     * loadPublishedDsbWithOper are not part of this method's body.
     */
    public final byte[] loadPublishedDsb(Map<String, String> params) {
        try {
            String publishId = params.get("dashboardUniqueId");
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(getDashboardRuntimeDomain().loadDsbModel(publishId));
            return ResponseUtil.output(wrap);
        } catch (Exception abe) {
            return ResponseUtil.output(abe);
        }
    }

    public final byte[] loadPublishedDsbWithOper(Map<String, String> params) {
        try {
            // The licence checker is fetched from the strategy registry on every call. If no
            // implementation is registered, a RuntimeException is thrown, and the catch below
            // turns it into an error response.
            ILicenceChecker qingLicenseChecker = (ILicenceChecker) CustomStrategyRegistrar.getStrategy(ILicenceChecker.class);
            if (qingLicenseChecker == null) {
                throw new RuntimeException("Get ILicenceChecker Impl Failed, Please check LicenseChecker is registed.");
            }
            int licenseResult = qingLicenseChecker.checkLicence();
            // Any non-zero licence result is refused, and that same code is carried in the
            // AccessException.
            if (licenseResult != 0) {
                throw new AccessException("no permission!", licenseResult);
            }

            String publishId = params.get("dashboardUniqueId");
            // Boolean.parseBoolean yields false for a missing value and for anything other than
            // "true" in any letter case.
            boolean timedPush = Boolean.parseBoolean(params.get("timedPush"));
            // Existence is checked first, and the returned record is then used for the right
            // check. Both run before any model is loaded.
            PublishPO publishPO = getCommonPublishDomain().checkPublishExist(publishId);
            getCommonPublishDomain().checkRightAndReturnIsAnonymous(publishPO);
            DashboardModel dashboardModel = getDashboardRuntimeDomain().loadDsbModel(publishId);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(dashboardModel);

            // The payload is {"model": dashboardModel, "operation": selfOperations}, with the
            // timedPush flag forwarded to the operation lookup.
            Map<String, Object> result = new HashMap<String, Object>(4);
            result.put("model", dashboardModel);
            result.put("operation", getCommonPublishDomain().loadSelfOperByPublishId(publishId,timedPush));

            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (Exception abe) {
            return ResponseUtil.output(abe);
        }
    }

    public final byte[] squareLoadSchema(Map<String, String> params) {
        String jsonRef = params.get("ref");
        String publishId = params.get("dashboardUniqueId");
        // The reference is decoded outside the try, so malformed JSON propagates to the caller.
        ReferenceMap ref = JsonUtil.decodeFromString(jsonRef, ReferenceMap.class);
        try {
            // This runtime load takes the publish id and the reference but, unlike the design-time
            // variant, no edit-schema flag.
            ModelBook modelBook = getDashboardRuntimeDomain().loadSchema(publishId, ref);
            Map<String, Object> result = new HashMap<String, Object>();
            result.put("model", modelBook);

            // The operations are keyed by the reference's target id, with the last argument fixed
            // to false. longerLoadSchema forwards timedPush in that position instead.
            Map<String, Integer> publishOperMap = getCommonPublishDomain().loadPublishOperList(ref.getRefToId(), null, true, false);
            Map<String, Object> publishOperMapResult = new HashMap<String, Object>(4);
            publishOperMapResult.put("operation", publishOperMap);
            publishOperMapResult.put("scene", "square");
            result.put("operation", publishOperMapResult);

            ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
            return ResponseUtil.output(wrap);
        } catch (Exception abe) {
            return ResponseUtil.output(abe);
        }
    }

    public final byte[] squareSaveSchema(Map<String, String> params) {
        String jsonRef = params.get("ref");
        String jsonModelBook = params.get("model");
        String publishId = params.get("dashboardUniqueId");

        ReferenceMap referenceMap = JsonUtil.decodeFromString(jsonRef, ReferenceMap.class);
        // Both decodes run before the try, so their failures propagate rather than becoming an
        // error response.
        ModelBook modelBook = ModelJsonDecoder.decode(jsonModelBook);
        try {
            // The runtime save is keyed by publish id as well as the reference.
            getDashboardRuntimeDomain().saveSchema(publishId, referenceMap, modelBook);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(Boolean.TRUE);
            return ResponseUtil.output(wrap);
        } catch (Exception abe) {
            return ResponseUtil.output(abe);
        }
    }

    /**
     * Not final, unlike the square variant, so subclasses may override it. It also reads
     * timedPush, which squareLoadSchema does not.
     */
    public byte[] longerLoadSchema(Map<String, String> params) {
        String jsonRef = params.get("ref");
        String publishId = params.get("dashboardUniqueId");
        boolean timedPush = Boolean.parseBoolean(params.get("timedPush"));
        ReferenceMap ref = JsonUtil.decodeFromString(jsonRef, ReferenceMap.class);
        try {
            ModelBook modelBook = getDashboardRuntimeDomain().loadSchema(publishId, ref);
            Map<String, Object> result = new HashMap<String, Object>();
            result.put("model", modelBook);
            Map<String, Object> publishOperMapResult = new HashMap<String, Object>(4);
            // Passes timedPush where squareLoadSchema passes a fixed false. The scene tag is
            // "longer".
            publishOperMapResult.put("operation", getCommonPublishDomain().loadPublishOperList(ref.getRefToId(), null, true, timedPush));
            publishOperMapResult.put("scene", "longer");
            result.put("operation", publishOperMapResult);

            ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
            return ResponseUtil.output(wrap);
        } catch (Exception abe) {
            return ResponseUtil.output(abe);
        }
    }

    /**
     * Same flow as squareSaveSchema, but left overridable.
     */
    public byte[] longerSaveSchema(Map<String, String> params) {
        String jsonRef = params.get("ref");
        String jsonModelBook = params.get("model");
        String publishId = params.get("dashboardUniqueId");
        ReferenceMap referenceMap = JsonUtil.decodeFromString(jsonRef, ReferenceMap.class);
        ModelBook modelBook = ModelJsonDecoder.decode(jsonModelBook);
        try {
            getDashboardRuntimeDomain().saveSchema(publishId, referenceMap, modelBook);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(Boolean.TRUE);
            return ResponseUtil.output(wrap);
        } catch (Exception abe) {
            return ResponseUtil.output(abe);
        }
    }

    /**
     * Resets the schema and returns the resulting one under "model" only, with no operation list.
     */
    public final byte[] squareResetSchema(Map<String, String> params) {
        String jsonRef = params.get("ref");
        String publishId = params.get("dashboardUniqueId");
        ReferenceMap referenceMap = JsonUtil.decodeFromString(jsonRef, ReferenceMap.class);
        try {
            ModelBook modelBook = getDashboardRuntimeDomain().resetAndGetPubSchema(publishId, referenceMap);
            Map<String, Object> result = new HashMap<String, Object>();
            result.put("model", modelBook);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
            return ResponseUtil.output(wrap);
        } catch (Exception abe) {
            return ResponseUtil.output(abe);
        }
    }

    /**
     * Body matches squareResetSchema.
     */
    public final byte[] longerResetSchema(Map<String, String> params) {
        String jsonRef = params.get("ref");
        String publishId = params.get("dashboardUniqueId");
        ReferenceMap referenceMap = JsonUtil.decodeFromString(jsonRef, ReferenceMap.class);
        try {
            ModelBook modelBook = getDashboardRuntimeDomain().resetAndGetPubSchema(publishId, referenceMap);
            Map<String, Object> result = new HashMap<String, Object>();
            result.put("model", modelBook);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
            return ResponseUtil.output(wrap);
        } catch (Exception abe) {
            return ResponseUtil.output(abe);
        }
    }

    public byte[] getPublishDsbRefInfo(Map<String, String> params) {
        // This endpoint reads the id from "publishId", not from "dashboardUniqueId" as the other
        // runtime methods do.
        String publishId = params.get("publishId");
        String jsonRef = params.get("ref");
        ReferenceMap referenceMap = JsonUtil.decodeFromString(jsonRef, ReferenceMap.class);
        try {
            Map<String,String> result = getDashboardRuntimeDomain().getPublishDsbRefInfo(publishId, referenceMap);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
            return ResponseUtil.output(wrap);
        } catch (Exception abe) {
            return ResponseUtil.output(abe);
        }
    }

    public final byte[] getImageSize(Map<String, String> params) {
        String imageFileName = params.get("imageFileName");
        try {
            // The file name is passed to the image library unchanged, and its size result becomes
            // the payload.
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(getImageLibraryDomain().getImageSize(imageFileName));
            return ResponseUtil.output(wrap);
        } catch (Exception abe) {
            return ResponseUtil.output(abe);
        }
    }
    
    /**
     * Returns an empty map when no publish record is found. For a collaboration space the map
     * holds publishUserName, spaceName and spaceCreatorName. For any other space type it holds
     * only publishUserName.
     */
    public byte[] getPublishUsername(Map<String,String> params) {
        String publishId = params.get("publishId");
        try {
            PublishPO publishPO = getCommonPublishDomain().loadPublishInfo(publishId);
            Map<String,String> publishInfo = new HashMap<String, String>();
            if(publishPO != null) {
                // The name reported as publishUserName is resolved from the record's modifier id.
                String originalCreatorId = publishPO.getModifierId();
                publishInfo.put("publishUserName", IntegratedHelper.getUserName(originalCreatorId));
                CollaborationSpacePO spacePO = getSpaceDomain().queryCollaborationSpace(publishPO.getSpaceId());
                // The space type is compared against the numeric value of SpaceType.COLLABORATION,
                // and a null space skips the space fields.
                if(spacePO != null && spacePO.getSpaceType() == SpaceType.COLLABORATION.getValue()) {
                    publishInfo.put("spaceName", spacePO.getName());
                    publishInfo.put("spaceCreatorName", IntegratedHelper.getUserName(spacePO.getCreatorId()));
                }
            }
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(publishInfo);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @Override
    public byte[] runtimeKeepAlive(Map<String, String> params) {
        // Ignores params and touches no state. It always answers with the success payload "Done!".
        return ResponseUtil.output(new ResponseSuccessWrap("Done!"));
    }

    

}
