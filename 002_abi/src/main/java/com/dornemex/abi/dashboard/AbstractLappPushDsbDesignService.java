/*
 * Handles the lapp-push variant of dashboard design requests. Parameters are read from the map and
 * the work goes to a lazily created LappDomain or to the inherited design domain. The outcome, or
 * a caught exception, is serialized to bytes by ResponseUtil. Unlike the email variant, schema
 * loads also fetch the publish operations tied to the reference's target id through
 * CommonPublishDomain and return them with a scene tag. Getters build their domains on first use
 * from the inherited context fields, which must already be set by then.
 */
package com.dornemex.abi.dashboard;

import com.dornemex.abi.collaboration.access.CheckSpacePermit;
import com.dornemex.abi.collaboration.access.SpaceAccessUtil;
import com.dornemex.abi.collaboration.access.SpaceResourceEnum;
import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.dashboard.domain.DashboardDesignDomain;
import com.dornemex.abi.dashboard.model.DashboardModel;
import com.dornemex.abi.dashboard.model.ModelJsonDecoder;
import com.dornemex.abi.dashboard.model.ReferenceMap;
import com.dornemex.abi.manage.model.FolderNode;
import com.dornemex.abi.publish.domain.CommonPublishDomain;
import com.dornemex.abi.publish.target.lapp.LappDomain;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractLappPushDsbDesignService extends AbstractCommonDsbDesignService {

    /**
     * Cached LappDomain shared by model load and save, schema load and save, and the cache copy.
     */
    private LappDomain lappDomain;

    /**
     * Protected, so a subclass may assign it; getCommonPublishDomain only creates one while it is
     * null.
     */
    protected CommonPublishDomain commonPublishDomain;

    private DashboardDesignDomain dashboardDesignDomain;

    /**
     * Passes null as the fourth constructor argument where the other domains receive the inherited
     * scheduleEngine.
     */
    protected LappDomain getLappDomain() {
        if (lappDomain == null) {
            lappDomain = new LappDomain(userContext, tx, dbExecutor, null);
        }
        return lappDomain;
    }

    protected DashboardDesignDomain getDashboardDesignDomain() {
        if (dashboardDesignDomain == null) {
            dashboardDesignDomain = new DashboardDesignDomain(userContext, tx, dbExecutor, scheduleEngine);
        }
        return dashboardDesignDomain;
    }

    /**
     * Takes only the user context, transaction and executor, and is reused for every
     * publish-operation lookup.
     */
    protected CommonPublishDomain getCommonPublishDomain() {
        if (commonPublishDomain == null) {
            commonPublishDomain = new CommonPublishDomain(userContext, tx, dbExecutor);
        }
        return commonPublishDomain;
    }

    /**
     * The permission pattern names the dashboard id key, and the same id is converted to a space
     * id with the LAPP_PUSH resource type.
     */
    @CheckSpacePermit(type = SpaceResourceEnum.LAPP_PUSH, pattern = "dashboardUniqueId")
    @Override
    public byte[] getAllSubject(Map<String, String> params) {

        try {
            // 参数
            String dsbId = params.get("dashboardUniqueId");

            // 业务处理
            String spaceId = SpaceAccessUtil.convertToSpaceId(dsbId, SpaceResourceEnum.LAPP_PUSH);

            FolderNode root = getDsbDesignDomain().getAllSubject(spaceId);

            // response
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(root);

            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CheckSpacePermit(type = SpaceResourceEnum.LAPP_PUSH, pattern = "configId")
    @Override
    public byte[] loadModel(Map<String, String> params) {
        String configId = params.get("configId");

        try {
            // Uses the lapp domain's edit loader with a fixed second argument of 2, where the
            // email variant has a dedicated loader.
            DashboardModel dsbModel = this.getLappDomain().loadDashboardModelForEdit(configId, 2);
            return ResponseUtil.output(new ResponseSuccessWrap(dsbModel));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CheckSpacePermit(type = SpaceResourceEnum.LAPP_PUSH, pattern = "dashboardUniqueId")
    @Override
    public byte[] saveModel(Map<String, String> params) {
        String configId = params.get("dashboardUniqueId");
        String dsbModel = params.get("model");

        // Decodes with the dashboard ModelJsonDecoder before handing the model to
        // saveTimedPushDsbModel.
        DashboardModel model = ModelJsonDecoder.decode(dsbModel);

        try {
            this.getLappDomain().saveTimedPushDsbModel(configId, model);
            // The reply carries only true.
            return ResponseUtil.output(new ResponseSuccessWrap(true));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }

    }

    // 广场加载模型
    public byte[] squareLoadSchema(Map<String, String> params) {
        String configId = params.get("dashboardUniqueId");
        String jsonRef = params.get("ref");
        String editSchema = params.get("editSchema");

        ReferenceMap referenceMap = JsonUtil.decodeFromString(jsonRef, ReferenceMap.class);

        try {
            // Two calls follow, the schema load and the publish-operation lookup; if either
            // throws, the catch block returns an error response and nothing partial is sent.
            ModelBook modelBook = getLappDomain().loadDsbRefSchema(configId, referenceMap, editSchema);

            Map<String, Object> rs = new HashMap<>();
            rs.put("model", modelBook);

            //将与该模型关联的发布操作列表一起传递过去
            Map<String, Integer> publishOperMap = getCommonPublishDomain()
                    .loadPublishOperList(referenceMap.getRefToId(), null, true, false);

            // With the default load factor of 0.75, capacity 4 gives a resize threshold of 3,
            // enough for the two entries added below.
            Map<String, Object> publishOperMapResult = new HashMap<>(4);
            publishOperMapResult.put("operation", publishOperMap);
            //用于标注适用于哪个场景
            publishOperMapResult.put("scene", "square");
            // The response ends up as model mapped to the ModelBook and operation mapped to a map
            // holding the Integer-valued operation map and scene set to square.
            rs.put("operation", publishOperMapResult);

            return ResponseUtil.output(new ResponseSuccessWrap(rs));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }

    }

    // 广场保存模型
    public byte[] squareSaveSchema(Map<String, String> params) {

        String jsonRef = params.get("ref");
        String jsonModelBook = params.get("model");

        // ref is a JSON ReferenceMap and model is decoded with the core package's
        // ModelJsonDecoder, named in full because of the imported dashboard decoder.
        ReferenceMap referenceMap = JsonUtil.decodeFromString(jsonRef, ReferenceMap.class);
        ModelBook modelBook = com.dornemex.abi.core.model.ModelJsonDecoder.decode(jsonModelBook);

        try {
            // The square save calls saveSchema, and the editor save below calls longerSaveSchema,
            // both on LappDomain.
            getLappDomain().saveSchema(referenceMap, modelBook);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(Boolean.TRUE);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    // 编辑器加载模型
    public byte[] longerLoadSchema(Map<String, String> params) {
        String configId = params.get("dashboardUniqueId");
        String jsonRef = params.get("ref");
        String editSchema = params.get("editSchema");

        ReferenceMap referenceMap = JsonUtil.decodeFromString(jsonRef, ReferenceMap.class);

        try {
            // Same schema load and operation lookup as squareLoadSchema; only the scene tag
            // differs.
            ModelBook modelBook = getLappDomain().loadDsbRefSchema(configId, referenceMap, editSchema);

            Map<String, Object> rs = new HashMap<>();
            rs.put("model", modelBook);

            //将与该模型关联的发布操作列表一起传递过去
            Map<String, Object> publishOperMapResult = new HashMap<>(4);
            // The operation list is stored without a local variable, so the response has the same
            // shape as the square load.
            publishOperMapResult.put("operation", getCommonPublishDomain().loadPublishOperList(referenceMap.getRefToId(), null,
                    true, false));
            //用于标注适用于哪个场景
            publishOperMapResult.put("scene", "longer");
            // Example shape: model maps to the ModelBook, and operation maps to a map of operation
            // and scene, with scene set to longer.
            rs.put("operation", publishOperMapResult);
            return ResponseUtil.output(new ResponseSuccessWrap(rs));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    // 编辑器保存模型
    public byte[] longerSaveSchema(Map<String, String> params) {

        String jsonRef = params.get("ref");
        String jsonModelBook = params.get("model");

        ReferenceMap referenceMap = JsonUtil.decodeFromString(jsonRef, ReferenceMap.class);
        ModelBook modelBook = com.dornemex.abi.core.model.ModelJsonDecoder.decode(jsonModelBook);

        try {
            // The editor save goes through longerSaveSchema rather than saveSchema.
            getLappDomain().longerSaveSchema(referenceMap, modelBook);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(Boolean.TRUE);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    // 获取外部引用
    public byte[] getCopyReferenceMap(Map<String, String> params) {
        // Turns the persisted refType string into the enum passed to getReferenceMap.
        RefTypeEnum refType = RefTypeEnum.fromPersistance(params.get("refType"));

        try {
            Map<String, Object> result = getDsbDesignDomain().getReferenceMap(params, refType);

            // The lookup result must hold a ReferenceMap under ref, and the full result map is
            // what the client receives.
            ReferenceMap refMap = (ReferenceMap) result.get("ref");

            // 把外部引用和模型数据写到缓存里
            getLappDomain().copyOuterRefAndSchemaToCache(refMap, params);

            // The cache copy has already run by this point, so a copy failure returns an error
            // response instead of this result.
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);

            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    public abstract byte[] syncModelToDsbSource(Map<String, String> params);

    public abstract byte[] syncModelToNewDsb(Map<String, String> params);

    public abstract byte[] listUnpresetThemeGroup(Map<String, String> params);

    public abstract byte[] checkResourceLockStatus(Map<String, String> params);

    /**
     * Lapp-specific existence check, in place of the email variant's checkEmailConfigsExist.
     */
    public abstract byte[] checkLappConfigExist(Map<String, String> params);
}
