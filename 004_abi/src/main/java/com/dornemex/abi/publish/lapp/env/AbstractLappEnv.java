package com.dornemex.abi.publish.lapp.env;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.util.StringUtils;

import java.io.InputStream;
import java.util.Map;

/**
 * description: 轻应用环境抽象类
 */
public abstract class AbstractLappEnv {

    /**
     * 轻应用服务器地址
     */
    private static final String LIGHT_APP_SERVER_URL = "abi.lightapp.serverurl";

    /**
     * 公共云appId
     */
    private static final String LIGHT_APP_APP_ID     = "abi.lightapp.appid";

    /**
     * 移动端服务器地址
     */
    private static final String LIGHT_APP_MOBILE_SERVER_URL = "abi.lightapp.mobileserverurl";

    /**
     * 轻应用分析发布地址
     */
    private static final String LIGHTAPP_PUBLISHURL  = "abi.lightapp.publishurl";

    /**
     * 私有云轻应用分享用户账号ID
     */
    public static final String LIGHTAPP_PRIVATE_ACCOUNTIDS  = "abi.lightapp.private.accountids";

    /**
     * 标准版集成微信企业号
     */
    public static final String LIGHTAPP_WXQYH_STANDARD_INTEGRATION  = "abi.lightapp.wxqyh.standard.integration";

    /**
     *  轻应用服务器分析返回树结构的父节点id
     */
    private static final String QING_SCHEDULE_PUSH_LAPP_ANALYSIS_PARENT_ID = "-1";

    /**
     * 轻应用首页地址
     */
    private static final String QING_LAPP_HOME_PAGE_URL = "index.html";

    /**
     * 轻应用目录发布时插入左上角的轻图标截图
     */
    protected static final String QING_SCHEDULE_PUSH_LEFTTOP_ICON_URL    = "qing-lapp/core/resource/icon_qing.png";

    /**
     * 轻应用目录发布时统一插入的图表缩略图
     */
    protected static final String QING_SCHEDULE_PUSH_THUMBNAIL_ICON_URL  = "qing-lapp/core/resource/icon_chart.png";
    /**
     * 轻应用目录发布时统一插入的仪表板缩略图
     */
    protected static final String QING_SCHEDULE_PUSH_DSB_THUMBNAIL_ICON_URL  = "qing-lapp/core/resource/icon_chart_dsb.png";

    /**
     * 获取轻应用服务器地址
     *
     * @return 轻应用服务器地址
     */
    public String getServerHostUrl() {
        // Read from system properties on each call, so a changed property takes effect without a
        // restart. The result is null if the property is unset.
        return System.getProperty(LIGHT_APP_SERVER_URL);
    }

    /**
     * 获取公共云轻应用 appId, 优先取租户级配置
     *
     * @return appId
     */
    public String getAppId() {
        // Requires a current user context, since its tenant id is dereferenced.
        UserContext userContext = UserContext.getCurrent();
        // The tenant key is "<tenantId>_abi.lightapp.appid". For tenant "t1" that is
        // "t1_abi.lightapp.appid". A blank or missing value falls back to the global key.
        String value = System.getProperty(userContext.getTenantId() + "_" + LIGHT_APP_APP_ID);
        if (StringUtils.isBlank(value)) {
            value = System.getProperty(LIGHT_APP_APP_ID);
        }
        return value;
    }


    /**
     * 获取移动端服务器地址
     *
     * @return 移动端服务器地址
     */
    public String getMobileServerHostUrl() {
        String mobileServerUrl = System.getProperty(LIGHT_APP_MOBILE_SERVER_URL);
        // A blank mobile URL falls back to the main server URL.
        if (StringUtils.isBlank(mobileServerUrl)) {
            mobileServerUrl = this.getServerHostUrl();
        }
        return mobileServerUrl;
    }

    /**
     * 获取轻应用分析发布地址配置内容
     *
     * @return 配置内容
     */
    public String getConfiguredPublishUrlPrefix() {
        return System.getProperty(LIGHTAPP_PUBLISHURL);
    }



    /**
     * 获取轻应用服务器分析返回树结构的父节点id
     *
     * @return 轻应用服务器分析父节点id
     */
    public String getLappAnalysisParentId() {
        // The fixed parent id "-1" marks top-level nodes in the analysis tree returned by the
        // server.
        return QING_SCHEDULE_PUSH_LAPP_ANALYSIS_PARENT_ID;
    }

    /**
     * 获取轻应用首页地址
     *
     * @return 轻应用首页地址
     */

    public String getLappHomePageUrl() {
        // "index.html" is appended directly, so the server URL property must end with a path
        // separator. If the property is unset, string concatenation yields "nullindex.html".
        return this.getServerHostUrl() + QING_LAPP_HOME_PAGE_URL;
    }

    /**
     * 获取轻图标url地址
     *
     * @return 轻图标url地址
     */
    public abstract String getLeftTopIconUrl();

    /**
     * 获取缺省的主题图url地址
     *
     * @return 默认的主题图url地址
     */
    public abstract String getDefaultThumbnailIconUrl();

    /**
     * 获取主题图下载地址
     *
     * @param thumbnailFileName 待下载的文件
     * @return 主题图下载地址
     */
    public abstract  String getDownloadThumbnailUrl(String thumbnailFileName);


    /**
     * 获取主题图
     *
     * @return 主题图数据
     */
    public abstract byte[] getDownloadThumbnail(String thumbnailFileName);

    /**
     * 提交json请求
     *
     * @param lappApiEnum 枚举
     * @param headers header
     * @param bodyJson 请求参数
     * @param paramMap rest请求参数
     * @return 请求结果
     */
    public abstract String post(LappApiEnum lappApiEnum, Map<String, String> headers, String bodyJson, Map<String, String> paramMap);

    /**
     * 提交form表单数据
     *
     * @param lappApiEnum 枚举
     * @param headers header
     * @param formParams form参数
     * @param paramMap rest请求参数
     * @return 请求结果
     */
    public abstract String postByForm(LappApiEnum lappApiEnum, Map<String, String> headers, Map<String, String> formParams, Map<String, String> paramMap);

    /**
     * 提交文件
     *
     * @param lappApiEnum 枚举
     * @param headers header
     * @param inputStream 文件流
     * @param fileName 文件名称
     * @return 文件地址
     */
    public abstract String postFile(LappApiEnum lappApiEnum, Map<String, String> headers, InputStream inputStream, String fileName);

    /**
     * 是否可以连接
     *
     * @return 是否可以连接
     */
    public abstract boolean isConnAvailable();
}
