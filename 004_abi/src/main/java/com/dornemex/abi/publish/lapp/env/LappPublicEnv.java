/*
 * Public-cloud environment that talks to the light-app server over HTTP. Every URL is the
 * abi.lightapp.serverurl property with an LappApiEnum path appended directly, so the property must
 * end with "/" (server URL plus "sharing/add"). JSON and form posts add paramMap as query
 * parameters and return the response text. File uploads return the path read from the JSON reply.
 */
package com.dornemex.abi.publish.lapp.env;

import com.dornemex.abi.util.HttpUtil;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.URLUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * @description:  公有云环境实现类
 */
public class LappPublicEnv extends AbstractLappEnv {

    /**
     * 获取轻应用左上角图标url
     *
     * @return 轻应用左上角图标url
     */
    @Override
    public String getLeftTopIconUrl() {
        return this.getServerHostUrl() + QING_SCHEDULE_PUSH_LEFTTOP_ICON_URL;
    }

    /**
     * 获取轻应用默认图表缩略图地址
     *
     * @return 轻应用默认图表缩略图地址
     */
    @Override
    public String getDefaultThumbnailIconUrl() {
        return this.getServerHostUrl() + QING_SCHEDULE_PUSH_THUMBNAIL_ICON_URL;
    }


    /**
     * 获取缩略图下载地址
     *
     * @param thumbnailFileName 下载文件名称
     * @return 图片url的地址
     */
    @Override
    public String getDownloadThumbnailUrl(String thumbnailFileName) {
        // The file name is appended unencoded as the path query parameter.
        return this.getServerHostUrl() + LappApiEnum.QING_LAPP_DOWMLOAD_URL.getLappApi() + "?path=" + thumbnailFileName;
    }

    /**
     * 获取图片资源
     *
     * @param thumbnailFileName 下载文件名称
     * @return 图片资源
     */
    @Override
    public byte[] getDownloadThumbnail(String thumbnailFileName) {
        String url = this.getDownloadThumbnailUrl(thumbnailFileName);
        // The whole image is buffered in memory before being returned.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        HttpUtil.downloadFile(url, null, baos);
        return baos.toByteArray();
    }

    /**
     * 调用轻应用服务器接口提交json数据
     *
     * @param lappApiEnum    接口枚举
     * @param headers        header参数
     * @param bodyJson       请求body的json数据
     * @param paramMap       rest请求参数
     * @return 返回的response的数据
     */
    @Override
    public String post(LappApiEnum lappApiEnum, Map<String, String> headers, String bodyJson, Map<String, String> paramMap) {
        String url = this.getServerHostUrl() +  lappApiEnum.getLappApi();
        // paramMap becomes the query string; headers and body are passed to HttpUtil unchanged.
        url = URLUtil.appendMultipleParamsToUrl(url, paramMap);
        return HttpUtil.post(url, headers, bodyJson);
    }

    /**
     * 调用轻应用服务器接口提交form表单
     *
     * @param lappApiEnum    接口枚举
     * @param headers        header参数
     * @param formParams     form表单参数
     * @param paramMap       rest请求参数
     * @return 返回的response的数据
     */
    @Override
    public String postByForm(LappApiEnum lappApiEnum, Map<String, String> headers, Map<String, String> formParams,  Map<String, String> paramMap) {
        String url = this.getServerHostUrl() +  lappApiEnum.getLappApi();
        url = URLUtil.appendMultipleParamsToUrl(url, paramMap);
        return HttpUtil.postByForm(url, headers, formParams);
    }

    @Override
    public String postFile(LappApiEnum lappApiEnum, Map<String, String> headers, InputStream inputStream, String fileName) {
        String url = this.getServerHostUrl() +  lappApiEnum.getLappApi();
        String result = HttpUtil.postFile(url, headers, inputStream, fileName);
        // Expects a reply shaped like {"data":{"path":"..."}} and returns that path; null comes
        // back when the reply does not decode or has no data object.
        Map<String, Object> resultObj = (Map<String, Object>) JsonUtil.decodeFromString(result, HashMap.class);
        if (null != resultObj) {
            Map<String, Object> resultTemp = (Map<String, Object>) resultObj.get("data");
            if (null != resultTemp) {
                return (String) resultTemp.get("path");
            }
        }
        return null;
    }

    @Override
    public boolean isConnAvailable() {
        try {
            // Probes the upload endpoint with 1-second connect and read timeouts. A true result
            // means only that a connection opened. Any exception, such as a malformed URL when the
            // server property is unset, yields false.
            URL url = new URL(this.getUploadurl());
            URLConnection conn = url.openConnection();
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setConnectTimeout(1000);
            conn.setReadTimeout(1000);
            conn.connect();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private String getUploadurl() {
        return this.getServerHostUrl() + LappApiEnum.QING_LAPP_UPLOAD_URL.getLappApi();
    }

}
