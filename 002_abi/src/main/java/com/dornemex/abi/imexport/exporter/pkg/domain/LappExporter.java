/*
 * Exports Lapp publish targets through three methods linked by per-publish info maps.
 * loadAllLappPublishInfo fetches analysis info from the Lapp service for each configured Lapp
 * user. dowmloadImage saves each large thumbnail to a temp file and writes that file's name into
 * the entry's "thumbnail" key. doExport copies one entry and its thumbnail model into a
 * PublishToLapp on the publish object, so the download must come first for the file name to be
 * exported. Helpers and the config list are built lazily from the injected fields.
 */
package com.dornemex.abi.imexport.exporter.pkg.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.filesystem.manager.CopyWriteCall;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.imexport.model.PackageMeta;
import com.dornemex.abi.imexport.model.publish.AbstractPublishObject;
import com.dornemex.abi.imexport.model.publish.target.PublishToLapp;
import com.dornemex.abi.publish.lapp.env.LappApiEnum;
import com.dornemex.abi.publish.lapp.model.PublishLappConfigVO;
import com.dornemex.abi.publish.lapp.util.LappHelper;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.target.lapp.strategy.ILappStrategy;
import com.dornemex.abi.publish.thumbnail.domain.ThumbnailDomain;
import com.dornemex.abi.publish.thumbnail.model.ThumbnailInfo;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.schema.dao.SchemaManageDao;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LappExporter{
    private UserContext userContext;

    private IDBExecutor dbExecutor;

    private ITransactionManagement tx;

    private IScheduleEngine scheduleEngine;

    private ThumbnailDomain thumbnailDomain;

    /**
     * Filled on first use and then cached for the exporter's lifetime.
     */
    private List<PublishLappConfigVO> publishLappConfigVOs;

    private SchemaManageDao schemaManageDao;

    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    public void setDBExecutor(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    public void setTx(ITransactionManagement tx) {
        this.tx = tx;
    }

    public void setScheduleEngine(IScheduleEngine scheduleEngine) {
        this.scheduleEngine = scheduleEngine;
    }

    private ThumbnailDomain getThumbnailDomain() {

        if (thumbnailDomain == null) {
            thumbnailDomain = new ThumbnailDomain(userContext, tx, dbExecutor, null);
        }
        return thumbnailDomain;
    }
    /**
     * Built once. The registered ILappStrategy fills a new list using the injected context,
     * executor, transaction and schedule engine, so all setters must run before the first call.
     * With no strategy registered it throws.
     */
    private List<PublishLappConfigVO> getPublishLappConfigVOs() {
        if (publishLappConfigVOs == null) {
            ILappStrategy lappStrategy = CustomStrategyRegistrar.getStrategy(ILappStrategy.class);
            if (lappStrategy == null) {
                throw new RuntimeException("cannot found the implement of ILappStrategy.");
            }
            publishLappConfigVOs = new ArrayList<>();
            lappStrategy.getLappUserContext(publishLappConfigVOs, userContext, dbExecutor, tx, scheduleEngine);
        }
        return publishLappConfigVOs;
    }


    public SchemaManageDao getSchemaManageDao() {
        if (schemaManageDao == null) {
            schemaManageDao = new SchemaManageDao(dbExecutor);
        }
        return schemaManageDao;
    }

    /**
     * 分析流水导出
     */
    public void doExport(AbstractPublishObject publishObject, PublishPO publishPO,
                         PackageMeta meta, Map<String, String> lappAnalysisInfo)
            throws SQLException, AbstractException, IOException, XmlParsingException {

        PublishToLapp publishToLapp = new PublishToLapp();

        //记录分析流水信息
        publishToLapp.setTargetType(publishPO.getPublishTargetType());
        // A missing key just gives a null field, but lappAnalysisInfo itself must not be null.
        publishToLapp.setDesc(lappAnalysisInfo.get("description"));
        publishToLapp.setPath(lappAnalysisInfo.get("directoryName"));
        String fullPathName = lappAnalysisInfo.get("fullPathName");
        // fullPathName holds a JSON array of strings, e.g. ["A","B"] becomes the list A, B. A
        // blank or absent value leaves the field unset.
        if (StringUtils.isNotBlank(fullPathName)) {
            publishToLapp.setFullPathName(JsonUtil.decodeFromStringToList(fullPathName, String.class));
        }

        publishToLapp.setLayout_type(lappAnalysisInfo.get("layoutType"));
        publishToLapp.setLandscape(lappAnalysisInfo.get("landscape"));
        publishToLapp.setBottomAnnotation(lappAnalysisInfo.get("bottomAnnotation"));
        publishToLapp.setDisplayStyle(lappAnalysisInfo.get("displayStyle"));
        publishToLapp.setAppType(lappAnalysisInfo.get("appType"));
        // dowmloadImage writes this key with the temp file name of a saved thumbnail; otherwise it
        // holds whatever the service response carried, possibly null.
        publishToLapp.setTempThumbnailFile(lappAnalysisInfo.get("thumbnail"));

        //缩略图导出 --模型导出
        ThumbnailInfo thumbnailInfo = getThumbnailDomain().loadThumbnailInfoForExport(publishPO.getId());
        if (thumbnailInfo != null) {
            byte[] schemaContent = getSchemaManageDao().loadSchemaContent(thumbnailInfo.getSchemaId());
            IXmlElement element = XmlUtil.loadRootElement(new ByteArrayInputStream(schemaContent));

            ModelBook modelBook = new ModelBook();
            modelBook.fromXml(element);
            thumbnailInfo.setModelBook(modelBook);
            publishToLapp.setThumbnailInfo(thumbnailInfo);
        }
        publishObject.setPublishTarget(publishToLapp);
    }

    /**
     * Maps each publish id to its analysis info. Each config with a non-blank Lapp user id is
     * asked, in list order, only about ids still unresolved. Answered ids are removed, so an
     * earlier user's answer wins. Example: with ids p1, p2, p3, if the first user returns p1, the
     * second is asked only for p2 and p3.
     */
    public Map<String, Map<String, String>> loadAllLappPublishInfo(List<PublishPO> publishPOs) {
        List<String> publishIds = new ArrayList<>(10);
        Map<String, Map<String, String>> analysisInfos = new HashMap<>(16);
        for (PublishPO publishPO : publishPOs) {
            publishIds.add(publishPO.getId());
        }

        // An empty input returns an empty map without loading configs or calling the service.
        if (publishIds.isEmpty()) {
            return analysisInfos;
        }

        try {
            List<PublishLappConfigVO> publishLappConfigVOList = getPublishLappConfigVOs();
            for (PublishLappConfigVO publishLappConfigVO : publishLappConfigVOList) {
                Map<String, Map<String, String>> tmps = null;
                // Once every id is resolved, the remaining configs send no request.
                if (!publishIds.isEmpty() && StringUtils.isNotBlank(publishLappConfigVO.getLappUserId())) {
                    Map<String, String> paramMap = new HashMap<>();
                    paramMap.put("lappUserId", publishLappConfigVO.getLappUserId());
                    paramMap.put("lappUserType", publishLappConfigVO.getLappUserType());
                    String result = LappHelper.post(LappApiEnum.QING_GET_LAPP_LOAD_ANALYSIS_URL_IN_SPACE, null, JsonUtil.encodeToString(publishIds), paramMap);
                    // The response must decode to a JSON object keyed by publish id, with string
                    // maps as values.
                    tmps = JsonUtil.decodeFromString(result, Map.class);
                }
                if (tmps != null) {
                    for (Map.Entry<String, Map<String, String>> entry : tmps.entrySet()) {
                        Map<String, String> analysisInfo = entry.getValue();
                        // An entry without appType takes the app type of the config that answered.
                        analysisInfo.computeIfAbsent("appType", k -> String.valueOf(publishLappConfigVO.getAppType().toString()));
                        analysisInfos.put(entry.getKey(), analysisInfo);
                        //移除已经获取到信息的publishId
                        publishIds.remove(entry.getKey());
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing strategy, is only logged, and the infos gathered so
            // far are returned instead of an exception.
            LogUtil.error("向轻应用发送请求失败！", e);
        }
        return analysisInfos;
    }

    /**
     * 下载轻应用图标
     */
    public void dowmloadImage(Map<String, Map<String, String>> analysisInfoMap, PackageMeta meta) throws IOException {
        for (Map.Entry<String, Map<String, String>> entry : analysisInfoMap.entrySet()) {
            Map<String, String> lappAnalysisInfo = entry.getValue();
            // Entries without a largeThumb value are skipped.
            if (lappAnalysisInfo.get("largeThumb") != null) {
                //查询图片字节流
                byte[] thumbnailByteArray = LappHelper.getDownloadThumbnail(lappAnalysisInfo.get("largeThumb"));
                // An empty download writes no file and leaves thumbnail unset. Otherwise the bytes
                // go to a new upload temp file, whose name is added to the package's image
                // resources and stored in the entry for doExport.
                if (thumbnailByteArray.length > 0) {
                    final IFile qingFile = FileFactory.newTempFile(TempFileType.UPLOAD);
                    qingFile.write(new CopyWriteCall(new ByteArrayInputStream(thumbnailByteArray), false), true);
                    meta.getResources().getLappImagePaths().add(qingFile.getName());
                    lappAnalysisInfo.put("thumbnail", qingFile.getName());
                }
            }
        }
    }

    /**
     * 输入流转字节数组
     */
    public static byte[] getBytesFromInputStream(InputStream inputStream) throws IOException {
        // Reads to end of stream in chunks of up to 1024 bytes and returns all bytes read; the
        // stream is not closed here.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = inputStream.read(buffer)) > -1) {
            baos.write(buffer, 0, len);
        }
        baos.flush();

        return baos.toByteArray();
    }
}
