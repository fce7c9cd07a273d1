/*
 * Static facade over the light-app environment: every public method asks getLappEnv for an
 * AbstractLappEnv and delegates to it. Host URLs, app id, thumbnails and remote calls therefore
 * all follow the same environment choice. That choice is made again on each call from isPrivate,
 * which checks the current user's account id against a system property. As a result, the private
 * or the public environment is used depending on the user context in force at that moment. Only
 * post has a unit-test bypass.
 */
package com.dornemex.abi.publish.lapp.util;

import com.dornemex.abi.common.constants.SystemProperties;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.publish.lapp.env.AbstractLappEnv;
import com.dornemex.abi.publish.lapp.env.LappApiEnum;
import com.dornemex.abi.publish.lapp.env.LappEnvFactory;
import com.dornemex.abi.util.StringUtils;
import com.dornemex.abi.util.SystemPropertyUtil;

import java.io.InputStream;
import java.util.Map;

/**
 * Description: 轻应用工具类
 *
 */
public class LappHelper {


    /**
     * 服务器域名
     *
     * @return
     */
    public static String getServerHostUrl() {
        return getLappEnv().getServerHostUrl();
    }


    public static String getAppId() {
        return getLappEnv().getAppId();
    }

    /**
     * 获取移动端服务器域名
     *
     * @return
     */
    public static String getMobileServerHostUrl() {
        return getLappEnv().getMobileServerHostUrl();
    }


    /**
     * 配置的发布路径前缀。
     *
     * @return
     */
    public static String getConfiguredPublishUrlPrefix() {
        return getLappEnv().getConfiguredPublishUrlPrefix();
    }

    /**
     * 当前用户的租户是否在配置的私有化租户列表中。
     */
    public static boolean isPrivate() {
        // The property holds comma-separated account ids; a blank or missing value means no tenant
        // is private, and the user context is never read.
        String accountIdsStr = System.getProperty("abi.lightapp.private.accountids");
        if (StringUtils.isNotBlank(accountIdsStr)) {
            // Entries are not trimmed, so "a1, b2" yields " b2" and account "b2" would not match;
            // the ids must be listed without spaces.
            String[] accountIds = accountIdsStr.split(",");
            UserContext userContext = UserContext.getCurrent();
            for (String accountId : accountIds) {
                // Comparison is exact and case-sensitive, and the first match ends the scan.
                if (userContext.getAccountId().equals(accountId)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * 获取轻应用分析列表下的父级文件夹的Id。
     *
     * @return
     */
    public static String getLappAnalysisParentId() {
        return getLappEnv().getLappAnalysisParentId();
    }


    /**
     * 轻应用的首页链接地址
     */
    public static String getLappHomePageUrl() {
        return getLappEnv().getLappHomePageUrl();
    }

    /**
     * 轻应用首页左上角Icon地址
     *
     * @return
     */
    public static String getLeftTopIconUrl() {
        return getLappEnv().getLeftTopIconUrl();
    }

    /**
     * 发布结果的默认缩略图地址
     *
     * @return
     */
    public static String getDefaultThumbnailIconUrl() {
        return getLappEnv().getDefaultThumbnailIconUrl();
    }

    /**
     * 缩略图的下载URL
     *
     * @param thumbnailFileName
     * @return
     */
    public static String getDownloadThumbnailUrl(String thumbnailFileName) {
        return getLappEnv().getDownloadThumbnailUrl(thumbnailFileName);
    }


    /**
     * 获取下载上传的缩略图
     *
     * @param thumbnailFileName
     * @return
     */
    public static byte[] getDownloadThumbnail(String thumbnailFileName) {
        return getLappEnv().getDownloadThumbnail(thumbnailFileName);
    }

    /**
     * 调用轻应用接口，单元测试开关开启时直接返回 null
     *
     * @param lappApiEnum
     * @param headerParams
     * @param bodyJsonStr
     * @param paramMap
     * @return
     */
    public static String post(LappApiEnum lappApiEnum, Map<String, String> headerParams, String bodyJsonStr, Map<String, String> paramMap) {

        // With the unit-test switch on, the call returns null before any environment is resolved,
        // so callers must accept a null response.
        if (SystemPropertyUtil.getBoolean(SystemProperties.UNITTEST_LIGHT_APP_ENABLE)) {
            return null;
        }

        return getLappEnv().post(lappApiEnum, headerParams, bodyJsonStr, paramMap);
    }

    /**
     * Unlike post, this makes no unit-test check, so it always reaches the environment.
     */
    public static String postByForm(LappApiEnum lappApiEnum, Map<String, String> headerParams,
                                    Map<String, String> formParams, Map<String, String> paramMap) {
        return getLappEnv().postByForm(lappApiEnum, headerParams, formParams, paramMap);
    }


    /**
     * 上传文件
     *
     * @param lappApiEnum
     * @param headerParams
     * @param inputStream
     * @param fileFullName
     * @return
     */
    public static String postFile(LappApiEnum lappApiEnum, Map<String, String> headerParams, InputStream inputStream, String fileFullName) {
        return getLappEnv().postFile(lappApiEnum, headerParams, inputStream, fileFullName);
    }

    public static boolean isConnAvailable() {
        return getLappEnv().isConnAvailable();
    }


    /**
     * Resolved anew on every call rather than cached, because the private flag depends on
     * whichever user context is current.
     */
    private static AbstractLappEnv getLappEnv() {
        return LappEnvFactory.getLappEnv(isPrivate());
    }

}
