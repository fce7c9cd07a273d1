/*
 * Design-time endpoints for published dashboards. Each public method reads string parameters from
 * the map, hands them to a domain helper that is built on first use, and turns the result, or a
 * caught exception, into response bytes through ResponseUtil.output. The helpers take the
 * userContext, tx, dbExecutor and scheduleEngine values that the instance holds at that first call
 * and keep them afterwards. The "square" and "longer" load methods pair the loaded ModelBook with
 * the publish operation list. Subclasses supply syncing, theme-group listing, lock checks and
 * publish existence checks.
 */
package com.dornemex.abi.dashboard;

import com.dornemex.abi.collaboration.access.CheckSpacePermit;
import com.dornemex.abi.collaboration.access.SpaceAccessUtil;
import com.dornemex.abi.collaboration.access.SpaceResourceEnum;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.dashboard.domain.DashboardDesignDomain;
import com.dornemex.abi.dashboard.domain.PublishedDsbDesignDomain;
import com.dornemex.abi.dashboard.model.DashboardModel;
import com.dornemex.abi.dashboard.model.ModelJsonDecoder;
import com.dornemex.abi.dashboard.model.ReferenceMap;
import com.dornemex.abi.manage.model.FolderNode;
import com.dornemex.abi.publish.domain.CommonPublishDomain;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractPublishedDsbDesignService extends AbstractCommonDsbDesignService {
    
    /**
     * Cached helper, null until getPublishedDsbDesignDomain is first called.
     */
    private PublishedDsbDesignDomain publishedDsbDesignDomain;
    
    /**
     * Builds the helper once from the inherited context, transaction, executor and schedule
     * engine. Later calls return the same instance even if those fields have been reassigned
     * since.
     */
    protected PublishedDsbDesignDomain getPublishedDsbDesignDomain() {
        if (publishedDsbDesignDomain == null) {
            publishedDsbDesignDomain = new PublishedDsbDesignDomain(this.userContext, this.tx, this.dbExecutor, this.scheduleEngine);
        }
        return this.publishedDsbDesignDomain;
    }
    
    /**
     * Protected, so subclasses can read it directly, but it stays null until
     * getCommonPublishDomain has run once.
     */
    protected CommonPublishDomain commonPublishDomain;
    
    /**
     * Same lazy pattern as the published-dashboard helper, without the schedule engine.
     */
    protected CommonPublishDomain getCommonPublishDomain() {
        if (commonPublishDomain == null) {
            commonPublishDomain = new CommonPublishDomain(this.userContext, this.tx, this.dbExecutor);
        }
        return this.commonPublishDomain;
    }

    @Override
    @CheckSpacePermit(type = SpaceResourceEnum.PUBLISH, pattern = "publishId")
    public byte[] loadModel(Map<String, String> params) {
        // The key read here matches the "publishId" pattern of the permission annotation. Any
        // exception from loading, checked or runtime, is returned as an error response.
        String publishId = params.get("publishId");
        try {
            DashboardModel dashboardModel = getPublishedDsbDesignDomain().loadPublishedDsbModel(publishId);
            return ResponseUtil.output(new ResponseSuccessWrap(dashboardModel));
        } catch(Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @Override
    @CheckSpacePermit(type = SpaceResourceEnum.PUBLISH, pattern = "dashboardUniqueId")
    public byte[] saveModel(Map<String, String> params) {
        // In this method the publish id arrives under "dashboardUniqueId", which is the key the
        // annotation checks.
        String publishId = params.get("dashboardUniqueId");
        String dsbModel = params.get("model");
        // Decoding runs before the try, and only AbstractException is caught, so a decoding error
        // or any other runtime exception propagates to the caller instead of becoming an error
        // response.
        DashboardModel model = ModelJsonDecoder.decode(dsbModel);
        try {
            getPublishedDsbDesignDomain().savePublishedDsbModel(publishId, model);
            return ResponseUtil.output(new ResponseSuccessWrap(Boolean.TRUE));
        } catch (AbstractException abe) {
            return ResponseUtil.output(abe);
        }
    }

    public byte[] squareLoadSchema(Map<String, String> params) {
        String publishId = params.get("dashboardUniqueId");
        String jsonRef = params.get("ref");
        String editSchema = params.get("editSchema");
        // The reference JSON is decoded outside the try, so a decoding failure propagates rather
        // than being wrapped.
        ReferenceMap referenceMap = JsonUtil.decodeFromString(jsonRef, ReferenceMap.class);
        try {
            ModelBook modelBook = getPublishedDsbDesignDomain().loadSchema(publishId, referenceMap, editSchema);
            Map<String, Object> rs = new HashMap<String, Object>();
            rs.put("model", modelBook);

            // The operation list is looked up by the reference's target id, not by the publish id.
            // The null, true and false arguments are passed through unchanged.
            Map<String, Integer> publishOperMap = getCommonPublishDomain().loadPublishOperList(referenceMap.getRefToId(), null, true, false);
            // The response payload has the shape {"model": modelBook, "operation": {"operation":
            // operMap, "scene": "square"}}.
            Map<String, Object> publishOperMapResult = new HashMap<String, Object>(4);
            publishOperMapResult.put("operation", publishOperMap);
            publishOperMapResult.put("scene", "square");
            rs.put("operation", publishOperMapResult);

            return ResponseUtil.output(new ResponseSuccessWrap(rs));
        } catch (Exception abe) {
            return ResponseUtil.output(abe);
        }
    }

    public byte[] squareSaveSchema(Map<String, String> params) {
        String jsonRef = params.get("ref");
        String jsonModelBook = params.get("model");
        ReferenceMap referenceMap = JsonUtil.decodeFromString(jsonRef, ReferenceMap.class);
        // A schema is a ModelBook, so this uses the core ModelJsonDecoder rather than the
        // dashboard decoder that saveModel uses.
        ModelBook modelBook = com.dornemex.abi.core.model.ModelJsonDecoder.decode(jsonModelBook);
        try {
            // Only the reference map and the schema are passed. No publish id is read for this
            // save.
            getPublishedDsbDesignDomain().saveSchema(referenceMap, modelBook);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(Boolean.TRUE);
            return ResponseUtil.output(wrap);
        } catch (Exception abe) {
            return ResponseUtil.output(abe);
        }
    }

    /**
     * Same flow as squareLoadSchema. Only the "scene" tag differs, and here it is "longer".
     */
    public byte[] longerLoadSchema(Map<String, String> params) {
        String publishId = params.get("dashboardUniqueId");
        String jsonRef = params.get("ref");
        String editSchema = params.get("editSchema");
        ReferenceMap referenceMap = JsonUtil.decodeFromString(jsonRef, ReferenceMap.class);
        try {
            ModelBook modelBook = getPublishedDsbDesignDomain().loadSchema(publishId, referenceMap, editSchema);
            Map<String, Object> rs = new HashMap<String, Object>();
            rs.put("model", modelBook);

            Map<String, Object> publishOperMapResult = new HashMap<String, Object>(4);
            publishOperMapResult.put("operation", getCommonPublishDomain().loadPublishOperList(referenceMap.getRefToId(), null, true, false));
            publishOperMapResult.put("scene", "longer");
            rs.put("operation", publishOperMapResult);

            return ResponseUtil.output(new ResponseSuccessWrap(rs));
        } catch (Exception abe) {
            return ResponseUtil.output(abe);
        }
    }

    /**
     * Body matches squareSaveSchema exactly.
     */
    public byte[] longerSaveSchema(Map<String, String> params) {
        String jsonRef = params.get("ref");
        String jsonModelBook = params.get("model");
        ReferenceMap referenceMap = JsonUtil.decodeFromString(jsonRef, ReferenceMap.class);
        ModelBook modelBook = com.dornemex.abi.core.model.ModelJsonDecoder.decode(jsonModelBook);
        try {
            getPublishedDsbDesignDomain().saveSchema(referenceMap, modelBook);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(Boolean.TRUE);
            return ResponseUtil.output(wrap);
        } catch (Exception abe) {
            return ResponseUtil.output(abe);
        }
    }

    public abstract byte[] syncModelToDsbSource(Map<String, String> params);
    

    public abstract byte[] syncModelToNewDsb(Map<String, String> params);
    

    public abstract byte[] listUnpresetThemeGroup(Map<String, String> params);
    
    public byte[] getCopyReferenceMap(Map<String, String> params) {
        // The reference type is parsed before the try, so a parse failure propagates to the
        // caller.
        RefTypeEnum refType = RefTypeEnum.fromPersistance(params.get("refType"));
        try {
            // The inherited getDsbDesignDomain builds the result map. Its "ref" entry is cast to
            // ReferenceMap and then copied with its schema into the cache. A missing entry or a
            // wrong type is caught below, and the whole map is returned to the client.
            Map<String, Object> result = getDsbDesignDomain().getReferenceMap(params, refType);
            ReferenceMap refMap = (ReferenceMap) result.get("ref");
            getPublishedDsbDesignDomain().copyOuterRefAndSchemaToCache(refMap, params);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
            return ResponseUtil.output(wrap);
        } catch(Exception e) {
            return ResponseUtil.output(e);
        }
    }
    
    private DashboardDesignDomain dashboardDesignDomain;

    /**
     * Lazily built with the same four values as the published-dashboard helper.
     */
    protected DashboardDesignDomain getDashboardDesignDomain() {
        if (dashboardDesignDomain == null) {
            dashboardDesignDomain = new DashboardDesignDomain(this.userContext, this.tx, this.dbExecutor, this.scheduleEngine);
        }
        return this.dashboardDesignDomain;
    }
    
    @Override
    @CheckSpacePermit(type = SpaceResourceEnum.PUBLISH, pattern = "dashboardUniqueId")
    public byte[] getAllSubject(Map<String, String> params) {
        try {
            String dsbId = params.get("dashboardUniqueId");
            // Maps the dashboard unique id to a space id of the PUBLISH resource type. The subject
            // tree returned is rooted at that space.
            String spaceId = SpaceAccessUtil.convertToSpaceId(dsbId, SpaceResourceEnum.PUBLISH);
            FolderNode root = getDsbDesignDomain().getAllSubject(spaceId);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(root);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    public abstract byte[] checkResourceLockStatus(Map<String, String> params);
    
    public abstract byte[] checkPublishExist(Map<String, String> params);
    


}
