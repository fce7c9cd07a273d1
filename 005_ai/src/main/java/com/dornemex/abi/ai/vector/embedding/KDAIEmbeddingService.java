/*
 * Base for embedding backends that reach the model through AIServiceProxy. embed and batchEmbed
 * funnel into embeds, which splits input into chunks of the tenant's abi.embedding.batch.size
 * (default 16, at least 1). Each chunk becomes one synchronous call carrying {"input": texts} with
 * stream=false. The reply must have errorCode "0" before the subclass's parseResponse turns its
 * result string into vectors, and each vector gets its source text back by index. Checked
 * EmbeddingExceptions leave the public methods wrapped in RuntimeException.
 */
package com.dornemex.abi.ai.vector.embedding;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.dornemex.abi.ai.vector.entity.EmbeddingVector;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.SystemPropertyUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;

public abstract class KDAIEmbeddingService implements EmbeddingService {

    /**
     * Returns null rather than throwing when the service yields no vector; the text is set again
     * on the first vector, although embedsBatch already set it.
     */
    @Override
    public EmbeddingVector embed(String text) {
        try {
            List<EmbeddingVector> vectors = embeds(Collections.singletonList(text));
            if (CollectionUtils.isEmpty(vectors)) {
                return null;
            }
            EmbeddingVector embeddingVector = vectors.get(0);
            embeddingVector.setOriginalText(text);
            return embeddingVector;
        } catch (EmbeddingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public List<EmbeddingVector> batchEmbed(List<String> texts) {
        try{
            // When supportBatch is false, each text goes alone through foreachEmbed, so there is
            // one remote call per text.
            return supportBatch() ? embeds(texts) : foreachEmbed(texts);
        }catch (EmbeddingException e){
            throw new RuntimeException(e.getMessage(),e);
        }

    }

    /**
     * Texts whose call returns nothing are dropped, so the output can be shorter than the input
     * and its positions then no longer line up with the texts.
     */
    private List<EmbeddingVector> foreachEmbed(List<String> texts) throws EmbeddingException {
        List<EmbeddingVector> embeddingVectors = new ArrayList<>(texts.size());
        for (String text : texts) {
            List<EmbeddingVector> result = embeds(Collections.singletonList(text));
            if (CollectionUtils.isNotEmpty(result)) {
                embeddingVectors.add(result.get(0));
            }
        }
        return embeddingVectors;
    }

    protected List<EmbeddingVector> embeds(List<String> texts) throws EmbeddingException {
        int batchSize = getBatchSize();
        // Example with batch size 16: 40 texts make calls for indexes 0-15, 16-31 and 32-39, while
        // 16 or fewer texts go in a single call.
        if (texts.size() <= batchSize) {
            return embedsBatch(texts);
        }
        List<EmbeddingVector> allVectors = new ArrayList<>(texts.size());
        for (int i = 0; i < texts.size(); i += batchSize) {
            List<String> batch = texts.subList(i, Math.min(i + batchSize, texts.size()));
            List<EmbeddingVector> batchResult = embedsBatch(batch);
            if (CollectionUtils.isNotEmpty(batchResult)) {
                allVectors.addAll(batchResult);
            }
        }
        return allVectors;
    }

    private List<EmbeddingVector> embedsBatch(List<String> texts) throws EmbeddingException {
        Map<String, Object> params = buildRequestParams(texts);
        Map<String, String> context = buildContext();

        LogUtil.info("Calling embedding service " + getModelType() + " with " + texts.size() + " texts");
        long startTime = System.currentTimeMillis();
        // getModelType serves as the service number that selects the remote model.
        Map<String, String> result = AIServiceProxy.invokeAICCService(context, getModelType(), SerializationUtils.toJsonString(params));
        long duration = System.currentTimeMillis() - startTime;
        LogUtil.info("Embedding completed using " + getModelType() + " in " + duration + "ms");
        validateResponse(result);
        // By this point any errorCode other than "0" has already been rejected; the vectors come
        // from the reply's "result" entry.
        List<EmbeddingVector> embeddingVectors = parseResponse(result.get("result"));
        if (CollectionUtils.isEmpty(embeddingVectors)) {
            return embeddingVectors;
        }
        // 按下标回填原始文本
        for (int i=0;i<embeddingVectors.size();i++) {
            embeddingVectors.get(i).setOriginalText(texts.get(i));
        }
        return embeddingVectors;
    }

    private Map<String, Object> buildRequestParams(List<String> texts) {
        Map<String, Object> params = new HashMap<>();
        params.put("input", texts);
        return params;
    }

    private Map<String, String> buildContext() {
        Map<String, String> context = new HashMap<>();
        context.put("stream", "false");
        return context;
    }

    /**
     * A missing errorCode counts as a failure, because null never equals "0".
     */
    protected void validateResponse(Map<String, String> result) throws EmbeddingException {
        String errorCode = result.get("errorCode");
        if (!"0".equals(errorCode)) {
            String errMessage = result.get("message");
            throw new EmbeddingException(
                    String.format("Embedding service error (code: %s): %s", errorCode, errMessage),
                    -1
            );
        }
    }

    /**
     * Helper for subclasses whose reply is a JSON object with a data array of objects, each
     * holding an embedding number array. Each entry becomes a vector tagged with modelType and the
     * given dimension rather than the array's own length. With requireUsage set, a reply without a
     * usage key is rejected.
     */
    protected List<EmbeddingVector> parseStandardResponse(String response, String modelType, int dimension, boolean requireUsage)
            throws EmbeddingException {
        JSONObject contentJson = JSON.parseObject(response);
        if (requireUsage && !contentJson.containsKey("usage")) {
            throw new EmbeddingException("Invalid embedding response, missing usage field: " + modelType, -1);
        }
        JSONArray jsonArray = contentJson.getJSONArray("data");
        List<EmbeddingVector> vectors = new ArrayList<>(jsonArray.size());
        for (int i = 0; i < jsonArray.size(); i++) {
            String embeddingString = jsonArray.getJSONObject(i).getString("embedding");
            List<Float> vectorData = JSON.parseObject(embeddingString, new TypeReference<List<Float>>() {});
            EmbeddingVector vector = new EmbeddingVector();
            vector.setVector(vectorData);
            vector.setModel(modelType);
            vector.setDimension(dimension);
            vectors.add(vector);
        }
        return vectors;
    }

    protected abstract List<EmbeddingVector> parseResponse(String response) throws EmbeddingException;

    /**
     * Reads the tenant setting on every call; zero or negative values are raised to 1 so that the
     * chunk loop in embeds always advances.
     */
    private static int getBatchSize() {
        return Math.max(1, SystemPropertyUtil.getTenantInt("abi.embedding.batch.size", 16));
    }
}
