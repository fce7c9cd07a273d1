/*
 * Imports a package's analyses published to light apps in three steps. First it converts every
 * long-square and dashboard publish object into an ImportAnalysisModel, uploading each bundled
 * thumbnail along the way. Then it sends the whole list to the duplicate check, and finally sends
 * the same list to the save call. Results land in the ImportParamModel instead of a return value:
 * duplicateMap and needOverwritePublishId come from the check, and analysisIdMap from the save.
 * post turns a missing reply or a reply without data into a LappException, which stops the import
 * before any later step.
 */
package com.dornemex.abi.imexport.importer.pkg.publish;

import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.imexport.importer.pkg.model.ImportParamModel;
import com.dornemex.abi.imexport.model.publish.AbstractPublishObject;
import com.dornemex.abi.imexport.model.publish.LongerSquarePublishObject;
import com.dornemex.abi.imexport.model.publish.dashboard.DsbPublishObject;
import com.dornemex.abi.imexport.model.publish.target.PublishToLapp;
import com.dornemex.abi.publish.lapp.env.LappApiEnum;
import com.dornemex.abi.publish.lapp.model.HttpRequestErrorResult;
import com.dornemex.abi.publish.lapp.model.HttpRequestSuccessResult;
import com.dornemex.abi.publish.lapp.model.ImportAnalysisModel;
import com.dornemex.abi.publish.lapp.model.LappUserContext;
import com.dornemex.abi.publish.lapp.model.PublishConflictModel;
import com.dornemex.abi.publish.lapp.model.ViewTypeEnum;
import com.dornemex.abi.publish.lapp.util.LappHelper;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.target.lapp.exception.LappException;
import com.dornemex.abi.publish.thumbnail.ThumbnailHelper;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.URLUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 轻应用分析包导入：把包中发布到轻应用的分析存到轻应用服务器（重名的按发布的覆盖选择覆盖或跳过），
 * 并记下各新发布ID的重名、需覆盖的原发布ID与轻应用分析ID，供之后保存发布、回滚与删除大缩略图使用
 */
public class LappPublishImporter extends AbstractPublishImporter {

    /**
     * Appended to rootPath; tag and accountId are then added as query parameters to form each
     * analysis entry URL.
     */
    private static final String LAPP_ENTRANCE = "/abi/lappEntrance.do";

    @Override
    public String getScene() {
        // Read from the system property on every call, and null when the property is unset.
        return System.getProperty("abi.lightapp.scene");
    }

    @Override
    public void doImport(String rootPath, ImportParamModel paramModel, List<LongerSquarePublishObject> longerSquarePublishObject,
                         List<DsbPublishObject> dsbPublishObject) throws IOException, AbstractException {
        // Long-square objects come first, then dashboards, and the models are sent in this order.
        // Thumbnails are uploaded during this conversion, before either remote call.
        List<AbstractPublishObject> publishObjects = new ArrayList<AbstractPublishObject>(longerSquarePublishObject);
        publishObjects.addAll(dsbPublishObject);
        List<ImportAnalysisModel> models = new ArrayList<ImportAnalysisModel>(publishObjects.size());
        for (AbstractPublishObject publishObject : publishObjects) {
            models.add(toImportAnalysisModel(rootPath, paramModel, publishObject));
        }

        // The same map is posted to both calls, so the save receives exactly the models the
        // duplicate check saw.
        Map<String, String> paramMap = new HashMap<String, String>(8);
        paramMap.put("lappUserId", userContext.getUserId());
        paramMap.put("lappUserType", LappUserContext.UserType.YZJ_OPENID.toPersistance());
        paramMap.put("spaceId", paramModel.getSpaceId());
        paramMap.put("model", JsonUtil.encodeToString(models));

        // 重名校验：重名且选择覆盖的，保存发布时覆盖轻应用上原分析的发布
        PublishConflictModel conflict = JsonUtil.decodeFromString(
                post(LappApiEnum.QING_CHECK_ANALYSIS_NAME_LIST_DUPLICATE_URL, paramMap), PublishConflictModel.class);
        // Every checked ID gets a duplicate flag. An overwrite target is recorded only when both
        // duplicate and overwrite are "1", so a duplicate with overwrite "0" is flagged but gets
        // no target.
        for (ImportAnalysisModel checked : conflict.getData()) {
            boolean duplicate = "1".equals(checked.getDuplicate());
            paramModel.getDuplicateMap().put(checked.getPublishId(), duplicate);
            if (duplicate && "1".equals(checked.getOverwrite())) {
                paramModel.getNeedOverwritePublishId().put(checked.getPublishId(), checked.getNeedOverwritePublishId());
            }
        }

        // <发布ID，轻应用分析ID>
        HttpRequestSuccessResult saved = JsonUtil.decodeFromString(
                post(LappApiEnum.QING_SCHEDULE_PUSH_SAVE_ANALYSIS_LIST_URL, paramMap), HttpRequestSuccessResult.class);
        // The data is read as a map from publish ID to light-app analysis ID. String.valueOf
        // stores the entries as text and turns a null value into "null".
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) saved.getData()).entrySet()) {
            paramModel.getAnalysisIdMap().put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
    }

    private ImportAnalysisModel toImportAnalysisModel(String paramPathPrefix, ImportParamModel paramModel,
                                                      AbstractPublishObject publishObject) throws IOException {
        PublishPO publishPO = publishObject.getPublishPO();
        PublishToLapp publishToLapp = (PublishToLapp) publishObject.getPublishTarget();

        ImportAnalysisModel model = new ImportAnalysisModel();
        // The remote side receives the new publish ID mapped from the package's ID, or null when
        // the map lacks it.
        model.setPublishId(paramModel.getNewPublishIdMap().get(publishPO.getId()));
        model.setName(publishPO.getName());
        model.setTagId(publishPO.getTagId());
        model.setOverwrite(publishPO.isOverwrite() ? "1" : "0");
        model.setScene(getScene());
        model.setDescription(publishToLapp.getDesc());
        model.setDirectoryName(publishToLapp.getPath());
        model.setFullPathName(publishToLapp.getFullPathName());
        model.setLayoutType(publishToLapp.getLayout_type());
        model.setLandscape(publishToLapp.getLandscape());
        model.setBottomAnnotation(publishToLapp.getBottomAnnotation());
        model.setDisplayStyle(publishToLapp.getDisplayStyle());
        model.setAppType(publishToLapp.getAppType());
        model.setThemeName(publishToLapp.getThemeName());
        // A themeType of "1" gives DASHBOARD, and any other value, null included, gives LONGER.
        model.setThemeType(publishToLapp.getThemeType());
        // 主题为"0"，看板为"1"
        model.setViewType(("1".equals(publishToLapp.getThemeType()) ? ViewTypeEnum.DASHBOARD : ViewTypeEnum.LONGER).toPersistance());
        // 轻应用保存时再追加 publishId
        String url = URLUtil.appendParamToUrl(paramPathPrefix + LAPP_ENTRANCE, "tag", publishPO.getTagId());
        model.setUrl(URLUtil.appendParamToUrl(url, "accountId", userContext.getAccountId()));

        // 包中的轻应用图标重新上传到轻应用
        String thumbnailFile = paramModel.getTempFile().get(publishToLapp.getTempThumbnailFile());
        // getTempFile maps the package's thumbnail name to the extracted upload file; when there
        // is no entry, largeThumb stays unset.
        if (thumbnailFile != null) {
            model.setLargeThumb(ThumbnailHelper.upload(
                    FileFactory.newFileVisitor(TempFileType.UPLOAD, thumbnailFile).getInputStream()));
        }
        return model;
    }

    /**
     * 调用轻应用接口，返回其应答；轻应用拒绝时抛出其错误
     */
    private String post(LappApiEnum lappApiEnum, Map<String, String> paramMap) throws LappException {
        String result = LappHelper.post(lappApiEnum, null, null, paramMap);
        // No reply at all becomes error 4300104 with a localized message.
        if (result == null) {
            throw new LappException(Messages.getMLS(userContext, "failToSendRequest",
                    "发送请求失败", Messages.ProjectName.ABI_THEME), 4300104);
        }
        // Success is judged only by a non-null data field. Otherwise the same text is decoded
        // again as an error result, and its code and message are thrown.
        if (JsonUtil.decodeFromString(result, HttpRequestSuccessResult.class).getData() == null) {
            HttpRequestErrorResult errorResult = JsonUtil.decodeFromString(result, HttpRequestErrorResult.class);
            throw new LappException(errorResult.getErrorMessage(), errorResult.getErrorCode());
        }
        return result;
    }
}
