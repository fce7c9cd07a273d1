/*
 * Private-cloud environment that routes calls through a strategy registered with
 * CustomStrategyRegistrar instead of over HTTP. Resource URLs start with the strategy's path
 * prefix, and thumbnails are read from persistent file storage. API calls become a String[]
 * parameter map that goes to the strategy with the current UserContext, and uploads land in a
 * local temp file. The strategy is looked up on each use, so a missing registration fails at call
 * time.
 */
package com.dornemex.abi.publish.lapp.env;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.filesystem.manager.CopyWriteCall;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.publish.lapp.strategy.ILappPrivateStrategy;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * @description:  私有云环境实现类
 */
public class LappPrivateEnv extends AbstractLappEnv {

    /**
     * 仪表板缩略图名称
     */
    private static final String LAPP_TIMINGPUSH_DASHBOARD_THUMBNAIL  = "dashboard_thumbnail.png";

    /**
     * 轻分析的前缀
     */
    private static final String LAPP_RESOURCE_PREFIX = "/qinganalysis/lightapp-private/";

    /**
     * 获取轻应用策略类实现类
     *
     * @return ILappPrivateStrategy的实现类
     */
    private ILappPrivateStrategy getLappStrategyImpl() {
        // With no registered implementation, every URL or post method that needs the strategy
        // throws this RuntimeException.
        ILappPrivateStrategy lappPrivateStrategy = CustomStrategyRegistrar.getStrategy(ILappPrivateStrategy.class);
        if (lappPrivateStrategy == null) {
            throw new RuntimeException("cannot found the implement of ILappStrategy.");
        }
        return lappPrivateStrategy;
    }

    /**
     *  获取轻分析的根路径
     *
     * @return 根路径
     */
    private String getLappResourcePrefix() {
        // E.g. a strategy prefix of /ctx gives /ctx/qinganalysis/lightapp-private/, and the
        // left-top icon becomes that plus qing-lapp/core/resource/icon_qing.png.
        return getLappStrategyImpl().getLappPathPrefix() + LAPP_RESOURCE_PREFIX;
    }


    /**
     * 获取轻应用左上角图标url
     *
     * @return 轻应用左上角图标url
     */
    @Override
    public String getLeftTopIconUrl() {
        return getLappResourcePrefix() + QING_SCHEDULE_PUSH_LEFTTOP_ICON_URL;
    }

    /**
     * 获取轻应用默认图表缩略图
     *
     * @return 轻应用默认图表缩略图
     */
    @Override
    public String getDefaultThumbnailIconUrl() {
        return getLappResourcePrefix() + QING_SCHEDULE_PUSH_THUMBNAIL_ICON_URL;
    }

    /**
     * 获取缩略图
     *
     * @param thumbnailFileName 图片的文件名称
     * @return 对应下载的地址
     */
    @Override
    public String getDownloadThumbnailUrl(String thumbnailFileName) {
        // The dashboard thumbnail name maps to a bundled static icon. Any other name, even null,
        // is appended unencoded to the loadLappImg.do URL under the strategy prefix.
        if (LAPP_TIMINGPUSH_DASHBOARD_THUMBNAIL.equals(thumbnailFileName)) {
            return getLappResourcePrefix() + QING_SCHEDULE_PUSH_DSB_THUMBNAIL_ICON_URL;
        }
        // 通过文件下载服务获取缩略图
        return getLappStrategyImpl().getLappPathPrefix() + "/auth/abi/loadLappImg.do?fileName=" + thumbnailFileName + "&fileType=lapp-thumbnail";
    }

    @Override
    public byte[] getDownloadThumbnail(String thumbnailFileName) {
        // On an IOException the error is logged and an empty array is returned, so callers get
        // zero bytes instead of an exception.
        byte[] result = null;
        try {
           result = FileFactory.getFileContent(PersistentFileType.LAPP_THUMBNAIL, thumbnailFileName);
        } catch (IOException e){
            LogUtil.error("private lightapp downloadFile() occours an exception!", e);
            result = new byte[0];
        }
        return result;
    }

    /**
     * 调用私有云策略提供的接口, 转换request参数
     *
     * @param lappApiEnum           接口枚举
     * @param headers               header参数
     * @param bodyJson              请求body的json数据
     * @param paramMap              rest请求参数
     * @return 返回的response的数据
     */
    @Override
    public String post(LappApiEnum lappApiEnum, Map<String, String> headers, String bodyJson, Map<String, String> paramMap) {
        // The endpoint is sent as the Base64 form of "/" plus the path, e.g.
        // "/lappAnalysisMgr/saveOrUpdateLappAnalysis"; headers are not used on this route.
        String serviceType = StringUtils.encodeToBase64String("/" + lappApiEnum.getLappApi());
        Map<String, String[]> parameterMap = new HashMap<>(16);
        parameterMap.put("serviceType", new String[]{serviceType});
        // The body goes under a key chosen by the strategy, and every value is wrapped in a
        // one-element array, servlet-parameter style.
        parameterMap.put(getLappStrategyImpl().getLappBodyJsonKey(), new String[]{bodyJson});
        // paramMap must be non-null; its entries are added last, so a key equal to serviceType or
        // to the body key replaces that value.
        for (Map.Entry<String, String> entry : paramMap.entrySet()) {
            parameterMap.put(entry.getKey(), new String[]{entry.getValue()});
        }

        // The strategy receives the current UserContext and returns raw bytes, which are decoded
        // here as UTF-8.
        byte[] result = getLappStrategyImpl().doLappPrivateInfo(UserContext.getCurrent(), parameterMap);
        return new String(result, StandardCharsets.UTF_8);
    }

    /**
     * 调用私有云策略提供的接口, 转换request参数
     *
     * @param lappApiEnum           接口枚举
     * @param headers               header参数
     * @param formParams            form表单参数
     * @param paramMap              rest请求参数
     * @return 返回的response的数据
     */
    @Override
    public String postByForm(LappApiEnum lappApiEnum, Map<String, String> headers, Map<String, String> formParams, Map<String, String> paramMap) {
        // Same Base64 serviceType as in post, but with no body key; headers are again unused.
        String serviceType = StringUtils.encodeToBase64String("/" + lappApiEnum.getLappApi());
        Map<String, String[]> parameterMap = new HashMap<>(16);
        parameterMap.put("serviceType", new String[]{serviceType});
        for (Map.Entry<String, String> entry : paramMap.entrySet()) {
            parameterMap.put(entry.getKey(), new String[]{entry.getValue()});
        }
        // Form fields are written after paramMap, so on a shared key the form value wins; both
        // maps must be non-null.
        for (Map.Entry<String, String> entry : formParams.entrySet()) {
            parameterMap.put(entry.getKey(), new String[]{entry.getValue()});
        }
        byte[] result = getLappStrategyImpl().doLappPrivateInfo(UserContext.getCurrent(), parameterMap);
        return new String(result, StandardCharsets.UTF_8);
    }

    @Override
    public String postFile(LappApiEnum lappApiEnum, Map<String, String> headers, InputStream inputStream, String fileName) {
        try {
            // The stream is copied into a new temp upload file, and that file's generated name is
            // returned; the fileName argument is not used. An IOException is logged and yields
            // null.
            IFile qingFile = FileFactory.newTempFile(TempFileType.UPLOAD);
            qingFile.write(new CopyWriteCall(inputStream, false), true);
            return qingFile.getName();
        } catch (IOException e){
            LogUtil.error("private lightapp postFile() occours an exception!", e);
            return null;
        }
    }

    @Override
    public boolean isConnAvailable() {
        // Reports true without any check.
        return true;
    }
}
