/*
 * Relative endpoint paths of the light-app server, one per operation. LappPublicEnv appends the
 * path directly to the configured server URL. LappPrivateEnv sends "/" plus the path,
 * Base64-encoded, as serviceType. For both routes to work, the paths carry no leading slash.
 */
package com.dornemex.abi.publish.lapp.env;

/**
 * description: 轻分析api枚举
 */
public enum LappApiEnum {

    /**
     * 同步删除轻应用分析, 仅根据发布id去删除同租户内的分析和分享
     */
    QING_SCHEDULE_PUSH_DELETE_ANALYSIS_URL("lappAnalysisMgr/deleteAnalysisAndShareById"),
    /**
     * 同步删除轻应用分析
     */
    QING_SCHEDULE_PUSH_DELETE_ANALYSISLIST_URL("lappAnalysisMgr/deleteAnalysisAndShare"),
    /**
     * 同步轻应用分析
     */
    QING_SCHEDULE_PUSH_SAVE_ANALYSIS_URL("lappAnalysisMgr/saveOrUpdateLappAnalysis"),
    /**
     * 同步轻应用分享
     */
    QING_SCHEDULE_PUSH_ADD_SHARE_URL("sharing/add"),
    /**
     * 异步同步轻应用分析
     */
    QING_SCHEDULE_PUSH_SAVE_ANALYSIS_LIST_URL("lappAnalysisMgr/saveLappAnalysisList"),
    /**
     * 校验分析名是否重名
     */
    QING_CHECK_ANALYSIS_NAME_LIST_DUPLICATE_URL("lappAnalysisMgr/isNameListDuplicate"),
    /**
     * 获取登陆用户的轻分析
     */
    QING_GET_LAPP_LOAD_ANALYSIS_URL("lappAnalysisMgr/loadOwnByPublishIds"),
    /**
     * 获取空间下的分析
     */
    QING_GET_LAPP_LOAD_ANALYSIS_URL_IN_SPACE("lappAnalysisMgr/loadByPublishIds"),
    /**
     * 关联分析轻应用id回滚接口
     */
    QIMG_GET_LAPP_ROLL_BACK_URL("lappAnalysisMgr/rollBack"),

    /**
     * 删除轻分析大缩略图接口
     */
    QIMG_GET_LAPP_DELETE_LARGE_THUMB_URL(("lappAnalysisMgr/deleteLargeThumb")),
    /**
     * 更新轻应用缩略图
     */
    QING_LAPP_UPDATE_URL("lappAnalysisMgr/updateThumbnail"),
    /**
     * 发布分析上传图片
     */
    QING_LAPP_UPLOAD_URL("image/uploadImage"),
    /**
     * 获取主题图下载地址接口
     */
    QING_LAPP_DOWMLOAD_URL("image/downloadImage"),
    /**
     * 根据发布id获取分析信息的接口
     */
    QING_LOAD_ANALYSIS_BY_ID_URL("lappAnalysisMgr/getAnalysisInfosByPublishIds");

        LappApiEnum(String lappApi) {
            this.lappApi = lappApi;
        }

        private String lappApi;


    /**
     * Returns the stored path unchanged; e.g. QING_LAPP_UPLOAD_URL gives image/uploadImage, which
     * LappPublicEnv also uses for its connection probe.
     */
    public String getLappApi() {
        return lappApi;
    }
}
