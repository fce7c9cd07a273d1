/*
 * Holds a cached data source's session state (tag, timing, creator, linkage context and extract
 * trace spans) and turns it to and from JSON through one shared static parser. toJson first writes
 * the trace spans to a DS_CACHE temp file and records the file's name, then encodes the object
 * itself. getExtractDataTraceSpans later reloads the spans from that file when the in-memory list
 * is absent. fromJson decodes through the decoder registered for AbstractDataSource, which picks a
 * concrete subclass from the JSON attributes that are present. The cache key is "Datasource."
 * followed by the tag.
 */
package com.dornemex.abi.common.cache;

import com.google.gson.reflect.TypeToken;
import com.dornemex.abi.common.trace.TraceSpan;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IWriteCall;
import com.dornemex.abi.filesystem.manager.model.AbstractFileType;
import com.dornemex.abi.filesystem.manager.model.FileTypeUtil;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.util.IOUtil;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AbstractDataSource implements ISessionCacheable, Serializable {
	private static final long serialVersionUID = -7570082834126838445L;
	private static final String KEY = "Datasource.";
    /**
     * One parser is shared by every instance. fromJson and getExtractDataTraceSpans both read
     * through it, so a decoder registered here affects every later decode in the JVM.
     */
    private static JsonUtil.CustomJsonParser customJsonParser = new JsonUtil.CustomJsonParser();
    private String tag;

    /**
     * Adds a decoder to the shared static parser. Register any extra subclass decoders before the
     * first decode that needs them.
     */
    public static void addCustomDecoder(Class<?> clz, JsonUtil.AbstractJsonDecoder<?> decoder) {
        customJsonParser.addCustomDecoder(clz, decoder);
    }

    static {
        // Without these two decoders, fromJson could not return a concrete subclass, and
        // AbstractFileType fields could not be rebuilt from their typeIndex.
        customJsonParser.addCustomDecoder(AbstractFileType.class, new AbstractFileTypeJsonDecoder());
        customJsonParser.addCustomDecoder(AbstractDataSource.class, new DefaultDataSourceJsonDecoder());
    }

    private long lastVisitTime; //当前缓存最后在会话中被使用的时间

    private long extractDataTime; //取数时间

    private String originalCreatorId; //初始创建者

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public long getLastVisitTime() {
        return lastVisitTime;
    }

    public void setLastVisitTime(long lastVisitTime) {
        this.lastVisitTime = lastVisitTime;
    }

    public long getExtractDataTime() {
        return extractDataTime;
    }

    public void setExtractDataTime(long extractDataTime) {
        this.extractDataTime = extractDataTime;
    }

    public String getOriginalCreatorId() {
        return originalCreatorId;
    }

    public void setOriginalCreatorId(String originalCreatorId) {
        this.originalCreatorId = originalCreatorId;
    }


    /**
     * Stays false unless MultiFileDataSource.setBox finds an entity with a direct model.
     */
    private boolean hasDirectModeTable = false;

    public boolean hasDirectModeTable() {
        return hasDirectModeTable;
    }

    public void setHasDirectModeTable(boolean hasDirectModeTable) {
        this.hasDirectModeTable = hasDirectModeTable;
    }

    private LinkageContext linkageContext = new LinkageContext();

    /**
     * Transient, so Java serialization drops this list. After that, only extractDataTraceSpansFile
     * remains to recover the spans.
     */
    private transient List<TraceSpan> extractDataTraceSpans;

    private String extractDataTraceSpansFile;

    public String getExtractDataTraceSpansFile() {
        return extractDataTraceSpansFile;
    }

    public void addLinkageFormInfo(String entityName, LinkageFormInfo formInfo){
        linkageContext.addLinkageFormInfo(entityName,formInfo);
    }

    public void addAllLinkageFormInfo(Map<String,LinkageFormInfo> linkFormInfo){
        linkageContext.addAllLinkageFormInfo(linkFormInfo);
    }

    public void setEmbedLinkage(boolean isEmbedLinkage) {
        linkageContext.setEmbed(isEmbedLinkage);
    }

    public LinkageContext getLinkageContext() {
        return linkageContext;
    }

    public String getCacheKey() {
        return KEY + tag;
    }

    public static String getCacheKey(String tag) {
        return KEY + tag;
    }

    /**
     * Fixed at 60 seconds; none of the subclasses shown override it.
     */
    public int getTimeoutSeconds() {
        return 60;
    }

    /**
     * Returns the in-memory list first, then the spans parsed from the recorded file, and
     * otherwise an empty list. A read or parse failure is logged and also gives an empty list. The
     * loaded list is not stored back in the field, so each call without an in-memory list reads
     * the file again.
     */
    public List<TraceSpan> getExtractDataTraceSpans() {
        if (extractDataTraceSpans != null) {
            return extractDataTraceSpans;
        }
        if (extractDataTraceSpansFile == null) {
            return Collections.emptyList();
        }
        try {
            byte[] bytes = FileFactory.getFileContent(TempFileType.DS_CACHE, extractDataTraceSpansFile);
            String json = new String(bytes, StandardCharsets.UTF_8);
            List<TraceSpan> spans = customJsonParser.getGson().fromJson(json, new TypeToken<List<TraceSpan>>() {
            }.getType());
            if (spans != null) {
                return spans;
            }
        } catch (Exception e) {
            LogUtil.error(e.getMessage(), e);
        }
        return Collections.emptyList();
    }

    public void setExtractDataTraceSpans(List<TraceSpan> extractDataTraceSpans) {
        this.extractDataTraceSpans = extractDataTraceSpans;
    }

    /**
     * The base class always reports the metadata as unchanged; the multi-file and single-file
     * subclasses override this.
     */
    public boolean isMetaChanged(AbstractDataSource dataSource) throws AbstractDataSourceException {
        return false;
    }

    /**
     * The spans file is written only while no file name is recorded, so repeated calls reuse the
     * first file. If the write fails, the name stays null and the next call tries again. The name
     * must be set before the object is encoded so that it appears in the JSON.
     */
    public String toJson() {
        if (extractDataTraceSpansFile == null) {
            IFile qingFile = FileFactory.newTempFile(TempFileType.DS_CACHE);
            try {
                qingFile.write(new IWriteCall() {
                    @Override
                    public void call(OutputStream outputStream) throws IOException {
                        InputStream inputStream = new ByteArrayInputStream(JsonUtil.encodeToString(extractDataTraceSpans).getBytes(StandardCharsets.UTF_8));
                        IOUtil.copy(inputStream, outputStream);
                    }
                }, true);
                extractDataTraceSpansFile = qingFile.getName();
            } catch (IOException e) {
                LogUtil.error(e.getMessage(), e);
            }
        }
        return JsonUtil.encodeToString(this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public AbstractDataSource fromJson(String json) {
        return JsonUtil.decodeFromString(customJsonParser, json, AbstractDataSource.class);
    }


    /**
     * Used when no attribute rule matches. It throws instead of guessing, whereas
     * ReportDataSource's decoder returns a ReportDataSource in that case.
     */
    public static class DefaultDataSourceJsonDecoder extends AbstractDataSourceJsonDecoder {
        @Override
        protected AbstractDataSource doOtherDecode(JsonUtil.AbstractJsonDecoder.Json json) {
            throw new RuntimeException("Unknown AbstractDataSource.");
        }
    }

    /**
     * AbstractDataSource的默认解码
     */
    public static abstract class AbstractDataSourceJsonDecoder extends JsonUtil.AbstractJsonDecoder<AbstractDataSource> {

        protected abstract AbstractDataSource doOtherDecode(JsonUtil.AbstractJsonDecoder.Json json);

        /**
         * The order of the checks decides the type. fileName wins first, then boxXMLModelFile
         * together with formId, then with boxId, and then boxXMLModelFile without
         * reportDataSourceTag. For example, JSON with boxXMLModelFile and reportDataSourceTag but
         * no formId or boxId reaches doOtherDecode.
         */
        @Override
        protected AbstractDataSource decode(JsonUtil.AbstractJsonDecoder.Json json) {
            if (json.hasAttr("fileName")) {
                return fromJson(json, FormDataSource.class);
            }
            if (json.hasAttr("boxXMLModelFile") && json.hasAttr("formId")) {
                return fromJson(json, NocodeCardDataSource.class);
            }
            if (json.hasAttr("boxXMLModelFile") && json.hasAttr("boxId")) {
                return fromJson(json, BoxDataSource.class);
            }
            if (json.hasAttr("boxXMLModelFile") && !json.hasAttr("reportDataSourceTag")) {
                return fromJson(json, ThemeDataSource.class);
            }
            return doOtherDecode(json);
        }
    }

    /**
     * AbstractFileType的解码
     */
    private static class AbstractFileTypeJsonDecoder extends JsonUtil.AbstractJsonDecoder<AbstractFileType> {
        @Override
        protected AbstractFileType decode(JsonUtil.AbstractJsonDecoder.Json json) {
            // typeIndex must be an integer string; any other value makes Integer.parseInt throw
            // NumberFormatException.
            return FileTypeUtil.getInstanceByTypeIndex(Integer.parseInt(json.getAttrValue("typeIndex")));
        }
    }
}
