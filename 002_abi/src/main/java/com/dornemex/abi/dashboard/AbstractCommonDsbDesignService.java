/*
 * Base for dashboard design request handlers: each public endpoint reads string parameters from a
 * map, delegates to a domain object and returns the bytes from ResponseUtil.output. Results are
 * wrapped in ResponseSuccessWrap, and exceptions thrown inside each try become error output
 * instead of propagating. The user context, transaction manager, DB executor and schedule engine
 * are injected through setters and handed to domain objects that are built lazily on first use, so
 * the setters must run before any endpoint that reaches a domain. Subclasses supply the model,
 * save and app menu endpoints through the abstract methods.
 */
package com.dornemex.abi.dashboard;

import com.dornemex.abi.collaboration.access.CheckSpacePermit;
import com.dornemex.abi.collaboration.access.SpaceAccessUtil;
import com.dornemex.abi.collaboration.access.SpaceResourceEnum;
import com.dornemex.abi.collaboration.domain.CollaborationLockDomain;
import com.dornemex.abi.collaboration.model.CollaborationLock;
import com.dornemex.abi.common.context.IUserContextable;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBAccessable;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.dashboard.domain.CommonDsbDesignDomain;
import com.dornemex.abi.imagelibrary.domain.QingImageLibraryDomain;
import com.dornemex.abi.manage.domain.AbstractThemeManageDomain;
import com.dornemex.abi.manage.model.FolderNode;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.schedule.IScheduleEngineable;
import com.dornemex.abi.schema.domain.SchemaDomain;
import com.dornemex.abi.schema.model.SchemaAttrVO;
import com.dornemex.abi.service.AbstractDashboardService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 仪表盘设计相关的通用 Service
 *
 */
public abstract class AbstractCommonDsbDesignService extends AbstractDashboardService
        implements IUserContextable, IDBAccessable, IScheduleEngineable {

    /**
     * Set through the interface setters below. The domains built by the getters receive whatever
     * these hold at first use, so replacing one afterwards does not reach an already built domain.
     */
    protected UserContext userContext;
    protected ITransactionManagement tx;
    protected IDBExecutor dbExecutor;
    protected IScheduleEngine scheduleEngine;
    /**
     * Cached domains, null until their getter first runs. The image library and schema domains are
     * private, and the design domain is private but reachable through its protected getter.
     */
    private QingImageLibraryDomain imageLibraryDomain;
    private SchemaDomain schemaDomain;
    private CommonDsbDesignDomain dsbDesignDomain;
    protected CollaborationLockDomain collaborationLockDomain;

    /**
     * Left to subclasses, with the same parameter map in and byte array out as the handlers below.
     */
    public abstract byte[] loadModel(Map<String, String> params);

    public abstract byte[] saveModel(Map<String, String> params);

    public abstract byte[] loadAppMenuTree(Map<String, String> params);

    public abstract byte[] loadAppmenuPublish(Map<String, String> params);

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
     * Builds the design domain from the current context, transaction, executor and schedule engine
     * on the first call, and returns the same instance afterwards.
     */
    protected CommonDsbDesignDomain getDsbDesignDomain() {
        if (dsbDesignDomain == null) {
            dsbDesignDomain = new CommonDsbDesignDomain(userContext, tx, dbExecutor, scheduleEngine);
        }
        return dsbDesignDomain;
    }

    /**
     * Unlike the design domain, this one is configured through setters after construction and gets
     * no schedule engine.
     */
    private QingImageLibraryDomain getImageLibraryDomain() {
        if (imageLibraryDomain == null) {
            imageLibraryDomain = new QingImageLibraryDomain();
            imageLibraryDomain.setTx(tx);
            imageLibraryDomain.setUserContext(userContext);
            imageLibraryDomain.setDBExecutor(dbExecutor);
        }

        return imageLibraryDomain;
    }

    /**
     * Receives only the transaction and executor. The user id it needs is passed per call by
     * getPublishSchema and checkPublishInfoAndPermission.
     */
    private SchemaDomain getSchemaDomain() {
        if (schemaDomain == null) {
            schemaDomain = new SchemaDomain();
            schemaDomain.setTx(tx);
            schemaDomain.setDBExecutor(dbExecutor);
        }
        return schemaDomain;
    }

    /**
     * Same lazy pattern, but the field is protected, so a subclass reading it directly instead of
     * calling this getter may see null.
     */
    protected CollaborationLockDomain getCollaborationLockDomain() {
        if (collaborationLockDomain == null) {
            collaborationLockDomain = new CollaborationLockDomain(tx, dbExecutor, userContext);
        }
        return collaborationLockDomain;
    }

    @CheckSpacePermit(type = SpaceResourceEnum.THEME, pattern = "dashboardUniqueId")
    public byte[] getAllSubject(Map<String, String> params) {
        try {
            String dsbId = params.get("dashboardUniqueId");
            // The dashboard id is mapped to its space id as a THEME resource, and the subject tree
            // is loaded for that space.
            String spaceId = SpaceAccessUtil.convertToSpaceId(dsbId, SpaceResourceEnum.THEME);
            FolderNode root = getDsbDesignDomain().getAllSubject(spaceId);

            ResponseSuccessWrap wrap = new ResponseSuccessWrap(root);

            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 获取主题下的业务模型即Schema属性
     *
     * @param params
     *            请求参数
     *            themeId 主题id
     *            source 业务模型的来源
     * @return
     */
    @CheckSpacePermit(type = SpaceResourceEnum.THEME, pattern = "themeId")
    public final byte[] loadSubjectSchemaAttrs(Map<String, String> params) {
        String themeID = params.get("themeId");
        // Parsed before the try, so a missing or non-numeric source throws NumberFormatException
        // out of this method instead of producing an error response.
        int source = Integer.parseInt(params.get("source"));
        try {
            String spaceId = SpaceAccessUtil.convertToSpaceId(themeID, SpaceResourceEnum.THEME);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(
                    getDsbDesignDomain().loadSubjectSchemaAttrs(spaceId, themeID, source));
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 获取业务标签的业务模型
     *
     * @param params
     * @return
     */
    public final byte[] loadBizSchemaAttrs(Map<String, String> params) {
        try {
            String userId = userContext.getUserId();
            String bizTagId = params.get("bizTag");
            // Here the parse sits inside the try, so a bad source comes back as an error response.
            int source = Integer.parseInt(params.get("source"));
            return ResponseUtil.output(new ResponseSuccessWrap(
                    getDsbDesignDomain().loadSchemaAttrs(userId, bizTagId, source)));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 获取可添加的Subject图表组件信息
     *
     * @param params
     * @return
     */
    @CheckSpacePermit(type = SpaceResourceEnum.THEME, pattern = "refToId")
    public final byte[] getSubjectReferenceMap(Map<String, String> params) {
        RefTypeEnum refType = RefTypeEnum.subject;
        try {
            // The whole parameter map goes to the domain. Only the reference type differs between
            // the subject, card and picture variants.
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(
                    getDsbDesignDomain().getReferenceMap(params, refType));
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 获取可添加的Card组件信息
     *
     * @param params
     * @return
     */
    public final byte[] getCardReferenceMap(Map<String, String> params) {
        RefTypeEnum refType = RefTypeEnum.card;
        try {
            Map<String, Object> result = getDsbDesignDomain().getReferenceMap(params, refType);
            // The domain's operation value is nested under a new map with scene set to square. For
            // example, {operation: X} becomes {operation: {operation: X, scene: square}}. The
            // returned map must accept put, or the failure is returned as an error.
            Map<String, Object> publishOperMapResult = new HashMap<>(4);
            publishOperMapResult.put("operation", result.get("operation"));
            publishOperMapResult.put("scene", "square");
            result.put("operation", publishOperMapResult);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 获取可添加的Picture组件信息
     *
     * @param params
     * @return
     */
    public final byte[] getPictureReferenceMap(Map<String, String> params) {
        RefTypeEnum refType = RefTypeEnum.picture;
        try {

            ResponseSuccessWrap wrap = new ResponseSuccessWrap(
                    getDsbDesignDomain().getReferenceMap(params, refType));
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 获取可添加的发布的组件信息
     *
     * @param params
     * @return
     */
    public final byte[] getPublishReferenceMap(Map<String, String> params) {
        // Read before the try; a missing publishType reaches the domain as null.
        String publishType = params.get("publishType");
        try {

            ResponseSuccessWrap wrap = new ResponseSuccessWrap(
                    getDsbDesignDomain().getPublishReferenceMap(params, publishType));
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 获取图片的大小
     *
     * @param params
     * @return
     */
    public byte[] getImageSize(Map<String, String> params) {
        String imageFileName = params.get("imageFileName");
        try {
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(
                    getImageLibraryDomain().getImageSize(imageFileName));
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 获取分析中心分组数据
     *
     * @param params
     * @return
     */
    public final byte[] loadQingcenterGroup(Map<String, String> params) {
        try {
            // Uses no request parameter; the group data depends only on the injected context.
            Map<String, Object> result = getDsbDesignDomain().loadAnalysisCenterGroupForDsb();
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 根据发布Id获取可用的schema
     *
     * @param params
     * @return
     */
    public final byte[] getPublishSchema(Map<String, String> params) {
        try {
            // 先校验发布是否可用再加载数据
            String publishId = params.get("publishId");
            Map<String, Boolean> result = getDsbDesignDomain().checkPublishCanUseOrNot(publishId);
            // Only the presence of a canUse entry is tested, not its value, so even a false value
            // goes on to load schemas. Without the entry, the check map itself is returned.
            if (result.get("canUse") != null) {
                // Fixed at 0 here, whereas loadBizSchemaAttrs reads source from the request.
                int source = 0;
                String userId = userContext.getUserId();

                ArrayList<SchemaAttrVO> schemaAttrVOs = getSchemaDomain().loadSchemaAttrsForDsb(publishId,userId,source);
                ResponseSuccessWrap wrap = new ResponseSuccessWrap(schemaAttrVOs);
                return ResponseUtil.output(wrap);
            } else {
                ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
                return ResponseUtil.output(wrap);
            }
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 校验发布的有效性和权限
     *
     * @param params
     * @return
     */
    public byte[] checkPublishInfoAndPermission(Map<String, String> params) {
        String publishId = params.get("publishId");
        String modelJsonString = params.get("selectModel");
        // Read outside the try, so a null userContext throws out of the method rather than
        // becoming an error response.
        String userId = userContext.getUserId();

        try {
           Map<String,String> checkResultMap =  getSchemaDomain().checkPublishInfoAndPermission(publishId,modelJsonString,userId);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(checkResultMap);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 空方法，用于保持连接存活
     *
     * @param params
     * @return
     */
    public byte[] runtimeKeepAlive(Map<String, String> params) {
        // Touches no domain or injected field, so it answers even before the setters run.
        return ResponseUtil.output(new ResponseSuccessWrap("Done!"));
    }

    /**
     * 获取协作锁。
     *
     * @param params "spaceId": 工作空间ID <br>
     *               "dsbId": 被锁定仪表盘Id <br>
     *               "isExplicitLock": 是否显式锁 <br>
     * @return
     */
    @CheckSpacePermit
    public byte[] acquireLock(Map<String, String> params) {
        String spaceId = params.get("spaceId");
        String dsbId = params.get("dsbId");
        // Boolean.parseBoolean treats a missing or unrecognised value as false, so the lock is
        // implicit unless the value is true in any letter case.
        boolean isExplicitLock = Boolean.parseBoolean(params.get("isExplicitLock"));
        try {
            // The lock key is derived from the dashboard id. acquireLock takes the key, the
            // explicit flag and then the space id, while releaseLock takes the space id first.
            CollaborationLock lockInfo = getCollaborationLockDomain().acquireLock(AbstractThemeManageDomain.getDashboardLockedKey(dsbId), isExplicitLock, spaceId);
            return ResponseUtil.output(new ResponseSuccessWrap(AbstractThemeManageDomain.lockToVO(lockInfo)));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }

    }

    /**
     * 释放协作锁。
     *
     * @param params "dsbId": 被锁定仪表盘Id <br>
     *               "spaceId": 工作空间ID <br>
     *               "isExplicitLock": 是否显式锁 <br>
     * @return
     */
    @CheckSpacePermit
    public byte[] releaseLock(Map<String, String> params) {
        String spaceId = params.get("spaceId");
        String dsbId = params.get("dsbId");
        boolean isExplicitLock = Boolean.parseBoolean(params.get("isExplicitLock"));
        try {
            // Uses the same key derivation as acquireLock, so both address the same lock. The
            // reply is TRUE once releaseLock returns without throwing.
            getCollaborationLockDomain().releaseLock(spaceId, AbstractThemeManageDomain.getDashboardLockedKey(dsbId), isExplicitLock);
            return ResponseUtil.output(new ResponseSuccessWrap(Boolean.TRUE));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

}
