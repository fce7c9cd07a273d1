/*
 * Handles the email-push variant of dashboard design requests. Each implemented public method
 * reads string parameters from the map and hands the work to a domain object. It then returns
 * either the result or a caught exception, serialized to bytes by ResponseUtil. The three getters
 * build their domain on first use from the inherited userContext, tx, dbExecutor and
 * scheduleEngine, so those fields must be set before the first request. Subject-tree and
 * reference-map lookups use the inherited getDsbDesignDomain, while model and schema work goes
 * through the email-push domain. Remaining operations are left abstract for subclasses.
 */
package com.dornemex.abi.dashboard;

import com.dornemex.abi.collaboration.access.CheckSpacePermit;
import com.dornemex.abi.collaboration.access.SpaceAccessUtil;
import com.dornemex.abi.collaboration.access.SpaceResourceEnum;
import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.dashboard.domain.DashboardDesignDomain;
import com.dornemex.abi.dashboard.domain.EmailPushDsbDesignDomain;
import com.dornemex.abi.dashboard.model.DashboardModel;
import com.dornemex.abi.dashboard.model.ModelJsonDecoder;
import com.dornemex.abi.dashboard.model.ReferenceMap;
import com.dornemex.abi.manage.model.FolderNode;
import com.dornemex.abi.publish.target.email.domain.EmailConfigManageDomain;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractEmailPushDsbDesignService extends AbstractCommonDsbDesignService {

    /**
     * Cached instance built by getEmailPushDsbDesignDomain and reused by the model, schema and
     * cache-copy methods below.
     */
    private EmailPushDsbDesignDomain emailPushDsbDesignDomain;

    /**
     * Protected, so a subclass may assign it directly; getPublishManageDomain only creates one
     * while it is still null, so a value set earlier is kept.
     */
    protected EmailConfigManageDomain emailConfigManageDomain;

    /**
     * Built by getDashboardDesignDomain and kept apart from the inherited getDsbDesignDomain that
     * getAllSubject and getCopyReferenceMap use.
     */
    private DashboardDesignDomain dashboardDesignDomain;

    /**
     * Builds the domain on the first call; later calls return the same instance even if the
     * inherited context fields have changed since.
     */
    protected EmailPushDsbDesignDomain getEmailPushDsbDesignDomain() {
        if (emailPushDsbDesignDomain == null) {
            emailPushDsbDesignDomain = new EmailPushDsbDesignDomain(userContext, tx, dbExecutor, scheduleEngine);
        }
        return emailPushDsbDesignDomain;
    }

    protected DashboardDesignDomain getDashboardDesignDomain() {
        if (dashboardDesignDomain == null) {
            dashboardDesignDomain = new DashboardDesignDomain(userContext, tx, dbExecutor, scheduleEngine);
        }
        return dashboardDesignDomain;
    }

    /**
     * Same lazy pattern for the email config domain, stored in the protected field.
     */
    protected EmailConfigManageDomain getPublishManageDomain() {
        if (emailConfigManageDomain == null) {
            emailConfigManageDomain = new EmailConfigManageDomain(userContext, tx, dbExecutor, scheduleEngine);
        }
        return emailConfigManageDomain;
    }

    /**
     * The pattern names the parameter key holding the dashboard id; the same id is converted below
     * to a space id with the EMAIL_PUSH resource type.
     */
    @CheckSpacePermit(type = SpaceResourceEnum.EMAIL_PUSH, pattern = "dashboardUniqueId")
    @Override
    public byte[] getAllSubject(Map<String, String> params) {

        try {
            // 参数
            String dsbId = params.get("dashboardUniqueId");

            // 业务处理
            String spaceId = SpaceAccessUtil.convertToSpaceId(dsbId, SpaceResourceEnum.EMAIL_PUSH);

            // The root FolderNode of the space's subject tree becomes the success payload as is.
            FolderNode root = getDsbDesignDomain().getAllSubject(spaceId);

            // response
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(root);

            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            // A failure in conversion or lookup becomes an error response instead of propagating
            // to the caller.
            return ResponseUtil.output(e);
        }
    }

    /**
     * The permission pattern and the lookup both use configId here, while saveModel reads its id
     * from dashboardUniqueId; callers must send the key each method expects.
     */
    @CheckSpacePermit(type = SpaceResourceEnum.EMAIL_PUSH, pattern = "configId")
    @Override
    public byte[] loadModel(Map<String, String> params) {
        String configId = params.get("configId");
        try {
            DashboardModel dsbModel = this.getEmailPushDsbDesignDomain().loadEmailPushDsbDesignModel(configId);
            return ResponseUtil.output(new ResponseSuccessWrap(dsbModel));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CheckSpacePermit(type = SpaceResourceEnum.EMAIL_PUSH, pattern = "dashboardUniqueId")
    @Override
    public byte[] saveModel(Map<String, String> params) {
        String configId = params.get("dashboardUniqueId");
        String dsbModel = params.get("model");

        // The model arrives as a JSON string and is decoded with the dashboard ModelJsonDecoder,
        // not the core decoder used by the schema saves.
        DashboardModel model = ModelJsonDecoder.decode(dsbModel);

        try {
            this.getEmailPushDsbDesignDomain().saveEmailPushDsbModel(configId, model);
            // The reply carries only true; the saved model is not sent back.
            return ResponseUtil.output(new ResponseSuccessWrap(true));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }

    }

    // 广场加载模型
    public byte[] squareLoadSchema(Map<String, String> params) {
        // Square and editor loads read the same three parameters and make the same loadSchema
        // call; ref is a JSON ReferenceMap and editSchema is passed on unparsed.
        String configId = params.get("dashboardUniqueId");
        String jsonRef = params.get("ref");
        String editSchema = params.get("editSchema");

        ReferenceMap referenceMap = JsonUtil.decodeFromString(jsonRef, ReferenceMap.class);

        try {
            ModelBook modelBook = getEmailPushDsbDesignDomain().loadSchema(configId, referenceMap, editSchema);

            // The model book goes under the key model inside a map, not as the payload itself.
            Map<String, Object> rs = new HashMap<>();
            rs.put("model", modelBook);

            return ResponseUtil.output(new ResponseSuccessWrap(rs));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }

    }

    // 广场保存模型
    public byte[] squareSaveSchema(Map<String, String> params) {

        String jsonRef = params.get("ref");
        String jsonModelBook = params.get("model");

        ReferenceMap referenceMap = JsonUtil.decodeFromString(jsonRef, ReferenceMap.class);
        // The core package's ModelJsonDecoder is named in full because the dashboard decoder with
        // the same simple name is imported.
        ModelBook modelBook = com.dornemex.abi.core.model.ModelJsonDecoder.decode(jsonModelBook);

        try {
            // The square save calls saveSchema, whereas the editor save below calls
            // longerSaveSchema on the same domain.
            getEmailPushDsbDesignDomain().saveSchema(referenceMap, modelBook);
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
            ModelBook modelBook = getEmailPushDsbDesignDomain().loadSchema(configId, referenceMap, editSchema);

            Map<String, Object> rs = new HashMap<>();
            rs.put("model", modelBook);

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
            getEmailPushDsbDesignDomain().longerSaveSchema(referenceMap, modelBook);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(Boolean.TRUE);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    // 获取外部引用
    public byte[] getCopyReferenceMap(Map<String, String> params) {
        // Turns the persisted refType string into the enum that getReferenceMap takes.
        RefTypeEnum refType = RefTypeEnum.fromPersistance(params.get("refType"));

        try {
            Map<String, Object> result = getDsbDesignDomain().getReferenceMap(params, refType);

            // The lookup result must hold a ReferenceMap under ref; the whole result map, not only
            // that entry, is returned to the client.
            ReferenceMap refMap = (ReferenceMap) result.get("ref");

            // 把外部引用和模型数据写到缓存里
            getEmailPushDsbDesignDomain().copyOuterRefAndSchemaToCache(refMap, params);

            // The cache copy runs before the response is built, so if the copy fails the client
            // gets an error response even though the lookup succeeded.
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
     * Email-specific existence check, in place of the lapp variant's checkLappConfigExist.
     */
    public abstract byte[] checkEmailConfigsExist(Map<String, String> params);
}
