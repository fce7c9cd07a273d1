/*
 * Static handlers shared by the dashboard design services. Each service passes itself in to supply
 * its user context, transaction, database executor and schedule engine. Every handler wraps its
 * result with ResponseUtil and turns exceptions raised inside its try into an error response
 * rather than rethrowing. Handlers for copies receive the copy type and a Source, which the
 * calling service implements by looking up its own publish or push configuration.
 */
package com.dornemex.abi.dashboard;

import com.dornemex.abi.collaboration.access.SpaceAccessUtil;
import com.dornemex.abi.collaboration.access.SpaceResourceEnum;
import com.dornemex.abi.dashboard.domain.DashboardDesignDomain;
import com.dornemex.abi.dashboard.model.DashboardModel;
import com.dornemex.abi.dashboard.model.ModelJsonDecoder;
import com.dornemex.abi.manage.domain.AbstractThemeManageDomain;
import com.dornemex.abi.manage.domain.ThemeGroupDomain;
import com.dornemex.abi.manage.domain.impl.ThemeMangeDomainFactory;
import com.dornemex.abi.manage.model.ThemePO;
import com.dornemex.abi.publish.dao.PublishInfoDao;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;

import java.util.Map;

/**
 * 仪表盘设计各服务共用的处理：应用菜单（发布类型 0）的路径与发布；发布副本与定时推送副本还有：
 * 把副本的模型同步回来源仪表盘或新建的仪表盘，列出可选的主题分组，查看来源仪表盘的协作锁。
 * 副本的ID在请求参数 dashboardUniqueId 中。
 */
final class DsbDesignHooks {

    /** 发布到应用菜单的发布类型 */
    static final int APP_MENU = 0;

    /** 执行副本的类型：0 发布，1 定时推送 */
    static final int PUBLISHED = 0;
    static final int TIMED_PUSH = 1;

    /** 由副本ID得到其来源仪表盘ID */
    interface Source {
        /**
         * An exception thrown here is caught by the calling handler and returned as an error
         * response.
         */
        String dsbId(String copyId) throws Exception;
    }

    private DsbDesignHooks() {
    }

    /** 应用菜单树：当前用户发布到应用菜单的各路径 */
    static byte[] loadAppMenuTree(AbstractCommonDsbDesignService service) {
        try {
            // The user id comes from the service's context, so no request parameter can choose
            // whose paths are listed.
            return ResponseUtil.output(new ResponseSuccessWrap(new PublishInfoDao(service.dbExecutor)
                    .loadAllPublishPath(service.userContext.getUserId(), APP_MENU)));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /** 应用菜单某路径（path）下、某空间（spaceId）中某来源（publishSourceType）的发布 */
    static byte[] loadAppmenuPublish(AbstractCommonDsbDesignService service, Map<String, String> params) {
        try {
            // A missing parameter reaches the DAO as null, since params.get returns null for an
            // absent key.
            return ResponseUtil.output(new ResponseSuccessWrap(new PublishInfoDao(service.dbExecutor)
                    .loadPublishInfo(APP_MENU, params.get("path"), params.get("spaceId"), params.get("publishSourceType"))));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    static byte[] syncModelToDsbSource(DashboardDesignDomain design, Map<String, String> params, int type, Source source) {
        String copyId = params.get("dashboardUniqueId");
        // Decoding sits outside the try, so anything the decoder throws reaches the caller instead
        // of becoming an error response.
        DashboardModel model = ModelJsonDecoder.decode(params.get("model"));
        try {
            String dsbId = source.dsbId(copyId);
            // The space id is derived from the source dashboard id as a THEME resource. The copy
            // id and its type (0 published, 1 timed push) are passed on unchanged.
            design.syncToDsbAndReferences(SpaceAccessUtil.convertToSpaceId(dsbId, SpaceResourceEnum.THEME), dsbId, model, copyId, type);
            // Answers with the source dashboard id so the client knows where the model went.
            return ResponseUtil.output(new ResponseSuccessWrap(dsbId));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 在 spaceId 空间的 themeGroupID 分组中新建名为 themeName 的仪表盘，再把副本的模型同步过去
     */
    static byte[] syncModelToNewDsb(AbstractCommonDsbDesignService service, DashboardDesignDomain design,
            Map<String, String> params, int type) {
        String spaceId = params.get("spaceId");
        DashboardModel model = ModelJsonDecoder.decode(params.get("model"));
        // The theme is built with themeType "1", matching the "1" given to
        // ThemeMangeDomainFactory.create, and its owner is always the current user.
        ThemePO theme = new ThemePO();
        theme.setGroupID(params.get("themeGroupID"));
        theme.setThemeName(params.get("themeName"));
        theme.setThemeType("1");
        theme.setUserID(service.userContext.getUserId());
        try {
            // The theme is saved first because the id it returns is the sync target. Unlike
            // syncModelToDsbSource, the space id here is the request's spaceId rather than one
            // derived from the dashboard id.
            String dsbId = ThemeMangeDomainFactory.create("1", service.userContext, service.tx, service.dbExecutor,
                    service.scheduleEngine).saveOrUpdateTheme(spaceId, theme);
            design.syncToDsbAndReferences(spaceId, dsbId, model, params.get("dashboardUniqueId"), type);
            return ResponseUtil.output(new ResponseSuccessWrap(dsbId));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    static byte[] listUnpresetThemeGroup(AbstractCommonDsbDesignService service, Map<String, String> params) {
        // The domain is wired by hand with the service's user context, transaction and executor
        // before any query runs.
        ThemeGroupDomain domain = new ThemeGroupDomain();
        domain.setUserContext(service.userContext);
        domain.setTx(service.tx);
        domain.setDBExecutor(service.dbExecutor);
        try {
            return ResponseUtil.output(new ResponseSuccessWrap(domain.listUnpresetThemeGroup(params.get("spaceId"))));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 来源仪表盘的协作锁：同步回来源时，他人持有该锁则不能同步
     */
    static byte[] checkResourceLockStatus(AbstractCommonDsbDesignService service, Map<String, String> params, Source source) {
        try {
            String dsbId = source.dsbId(params.get("dashboardUniqueId"));
            // The lock is read by the source dashboard's THEME space id and its dashboard lock
            // key, then converted with lockToVO for the response.
            return ResponseUtil.output(new ResponseSuccessWrap(AbstractThemeManageDomain.lockToVO(service.getCollaborationLockDomain()
                    .getLockInfo(SpaceAccessUtil.convertToSpaceId(dsbId, SpaceResourceEnum.THEME),
                            AbstractThemeManageDomain.getDashboardLockedKey(dsbId)))));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
}
