/*
 * Wraps another SourceTableModelReader with a read-through cache in the global session. load first
 * reads a hash entry keyed by subject and table. On a miss or any cache error it falls back to the
 * delegate, then writes the result back with a TTL. serialize and deserialize turn a
 * SourceTableBox into a flat JSON envelope of XML and JSON strings and back again. The static
 * invalidate methods drop one table or a whole subject.
 */
package com.dornemex.abi.ai.recall.data.semantic;

import com.dornemex.abi.common.session.IGlobalSession;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.model.designtime.CalcField;
import com.dornemex.abi.data.model.designtime.FieldSemantic;
import com.dornemex.abi.data.model.designtime.SourceTableBox;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 带全局会话缓存的 SourceTableBox 读取装饰器。
 * <p>
 * 使用 Hash 存储，按 subjectId 聚合所有 tableId，
 * 通过 hGet 精确读取单张表，hRemove 按 tableId 精确失效。
 * <p>
 * 存储格式：
 * <pre>
 * key:   abi:ai:sourceTableBox:{subjectId}
 * field: {tableId}
 * value: {sourceXml: "...", entityXml: "...",
 *         fieldSemanticsJson: "...", calcFieldsJson: "...",
 *         tableId: "...", resourceName: "...", resourceDirectoryId: "..."}
 * </pre>
 */
public class CachingSourceTableModelReader implements SourceTableModelReader {

    /**
     * There is one hash per subject: the key is this prefix plus subjectId, and each field inside
     * it is a tableId.
     */
    private static final String CACHE_KEY_PREFIX = "abi:ai:sourceTableBox:";
    /**
     * TTL, in minutes, passed to every hSet in load.
     */
    private static final int CACHE_TTL_MINUTES = 5;

    /**
     * Called whenever no usable cached entry was found.
     */
    private final SourceTableModelReader delegate;

    public CachingSourceTableModelReader(SourceTableModelReader delegate) {
        this.delegate = delegate;
    }

    @Override
    public SourceTableBox load(String subjectId, String tableId) {
        String hashKey = CACHE_KEY_PREFIX + subjectId;
        try {
            IGlobalSession session = SessionUtil.getGlobalSessionImpl();
            String cached = session.hGet(hashKey, tableId);
            // A null or empty value counts as a miss and goes straight to the delegate.
            if (cached != null && !cached.isEmpty()) {
                try {
                    return deserialize(cached);
                } catch (Exception e) {
                    // 反序列化失败，视为 cache miss 并清理脏数据
                    LogUtil.warn("SourceTableBox cache deserialization failed, removing stale entry. subjectId="
                            + subjectId + ", tableId=" + tableId + ", error=" + e.getMessage());
                    // Dropping the unreadable field keeps later loads from tripping over it if the
                    // write below fails.
                    session.hRemove(hashKey, tableId);
                }
            }
        } catch (Exception e) {
            // Any session error, including a failing hRemove, is only logged, so the cache never
            // stops the delegate load.
            LogUtil.warn("SourceTableBox cache read failed, falling back to DB. subjectId="
                    + subjectId + ", tableId=" + tableId + ", error=" + e.getMessage());
        }

        // Delegate exceptions are not caught and reach the caller. A null result makes serialize
        // throw inside the try below, which is logged as a write failure, and null is still
        // returned.
        SourceTableBox box = delegate.load(subjectId, tableId);

        try {
            String envelope = serialize(box);
            // The session from the read block is scoped to that try, so it is fetched again here.
            // The write is best-effort and only logged on failure.
            SessionUtil.getGlobalSessionImpl()
                    .hSet(hashKey, tableId, envelope, CACHE_TTL_MINUTES, TimeUnit.MINUTES);
        } catch (Exception e) {
            LogUtil.warn("SourceTableBox cache write failed, subjectId=" + subjectId
                    + ", tableId=" + tableId + ", error=" + e.getMessage());
        }
        return box;
    }

    /**
     * 精确失效指定 subjectId + tableId 的缓存。
     */
    public static void invalidateTable(String subjectId, String tableId) {
        try {
            String hashKey = CACHE_KEY_PREFIX + subjectId;
            // Removes only this table's field; the subject's other tables stay cached.
            SessionUtil.getGlobalSessionImpl().hRemove(hashKey, tableId);
        } catch (Exception e) {
            LogUtil.warn("SourceTableBox cache invalidateTable failed, subjectId="
                    + subjectId + ", tableId=" + tableId + ", error=" + e.getMessage());
        }
    }

    /**
     * 失效某个 subjectId 下所有表的缓存（整个 Hash）。
     */
    public static void invalidateSubject(String subjectId) {
        try {
            String hashKey = CACHE_KEY_PREFIX + subjectId;
            // Removes the whole hash key, dropping every table cached for the subject.
            SessionUtil.getGlobalSessionImpl().remove(hashKey);
        } catch (Exception e) {
            LogUtil.warn("SourceTableBox cache invalidateSubject failed, subjectId="
                    + subjectId + ", error=" + e.getMessage());
        }
    }

    // ==================== 序列化 ====================

    /**
     * 将 SourceTableBox 序列化为 JSON 信封字符串。
     * <p>
     * sourceXml / entityXml 使用 XmlUtil 序列化，
     * 字段语义与计算字段先编码为 JSON 字符串再放入信封。
     */
    static String serialize(SourceTableBox box) {
        Map<String, String> envelope = new HashMap<>(8);
        envelope.put("sourceXml", XmlUtil.toString(box.toSourceXml()));
        envelope.put("entityXml", XmlUtil.toString(box.toEntityXml()));

        List<FieldSemantic> semantics = box.getFieldSemantics();
        // A null list is stored as a null value, which deserialize treats the same as a missing
        // part.
        envelope.put("fieldSemanticsJson", semantics != null ? JsonUtil.encodeToString(semantics) : null);

        List<CalcField> calcFields = box.getCalcFields();
        envelope.put("calcFieldsJson", calcFields != null ? JsonUtil.encodeToString(calcFields) : null);

        envelope.put("tableId", box.getTableId());
        envelope.put("resourceName", box.getResourceName());
        envelope.put("resourceDirectoryId", box.getResourceDirectoryId());

        // Every value is a string, so the envelope is a string-to-string JSON object, matching the
        // Map read back in deserialize.
        return JsonUtil.encodeToString(envelope);
    }

    /**
     * 从 JSON 信封字符串反序列化为 SourceTableBox。
     * <p>
     * 通过 fromSourceXml / fromEntityXml 重建模型对象。
     */
    static SourceTableBox deserialize(String json) throws Exception {
        // Every value that serialize writes is a string, so the unchecked cast to Map<String,
        // String> holds for envelopes it produced.
        @SuppressWarnings("unchecked")
        Map<String, String> envelope = JsonUtil.decodeFromString(json, Map.class);

        SourceTableBox box = new SourceTableBox();

        String sourceXml = envelope.get("sourceXml");
        // Each part is optional. A null or empty string leaves the new box's defaults for that
        // part untouched.
        if (sourceXml != null && !sourceXml.isEmpty()) {
            IXmlElement sourceElement = XmlUtil.loadRootElement(
                    new ByteArrayInputStream(sourceXml.getBytes("UTF-8")));
            box.fromSourceXml(sourceElement);
        }

        String entityXml = envelope.get("entityXml");
        if (entityXml != null && !entityXml.isEmpty()) {
            IXmlElement entityElement = XmlUtil.loadRootElement(
                    new ByteArrayInputStream(entityXml.getBytes("UTF-8")));
            box.fromEntityXml(entityElement);
        }

        String fieldSemanticsJson = envelope.get("fieldSemanticsJson");
        if (fieldSemanticsJson != null && !fieldSemanticsJson.isEmpty()) {
            List<FieldSemantic> semantics = JsonUtil.decodeFromStringToList(fieldSemanticsJson, FieldSemantic.class);
            box.setFieldSemantics(semantics);
        }

        String calcFieldsJson = envelope.get("calcFieldsJson");
        if (calcFieldsJson != null && !calcFieldsJson.isEmpty()) {
            List<CalcField> calcFields = JsonUtil.decodeFromStringToList(calcFieldsJson, CalcField.class);
            box.setCalcFields(calcFields);
        }

        // The scalar fields are set last, so the returned box carries the envelope's values even
        // if the XML loaders also set them.
        box.setTableId(envelope.get("tableId"));
        box.setResourceName(envelope.get("resourceName"));
        box.setResourceDirectoryId(envelope.get("resourceDirectoryId"));

        return box;
    }
}
