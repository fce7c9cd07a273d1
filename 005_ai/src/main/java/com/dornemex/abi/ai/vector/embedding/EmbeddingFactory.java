/*
 * Chooses and builds the embedding service for the current tenant. A service passed to register
 * overrides lookup until reset. Otherwise getEmbeddingModel reads the tenant property
 * abi.ai.embedding.default as JSON and takes its indexservice, falling back to
 * abi.ai.embedding.model. getEmbeddingService(model) then maps the model name to a new service
 * built with the dimension from getDimension. For CHATBI_EMBEDDING the same JSON also supplies
 * dimension, url, model, auth_type and auth. Unless a service is registered, a new service object
 * is built on each call and nothing is cached.
 */
package com.dornemex.abi.ai.vector.embedding;

import com.alibaba.fastjson.JSONObject;
import com.dornemex.abi.ai.vector.embedding.service.baidu.BaiduBgeLargeZhEmbeddingService;
import com.dornemex.abi.ai.vector.embedding.service.baidu.BaiduEmbeddingService;
import com.dornemex.abi.ai.vector.embedding.service.baidu.BaiduTao8KEmbeddingService;
import com.dornemex.abi.ai.vector.embedding.service.chatbi.ChatBIEmbeddingService;
import com.dornemex.abi.ai.vector.embedding.service.chatbi.KingdeeChatBIEmbeddingService;
import com.dornemex.abi.ai.vector.embedding.service.doubao.DoubaoEmbeddingService;
import com.dornemex.abi.ai.vector.embedding.service.doubao.DoubaoLargeEmbeddingService;
import com.dornemex.abi.ai.vector.embedding.service.kingdee.KingdeeEmbeddingService;
import com.dornemex.abi.ai.vector.embedding.service.kingdeenew.KingdeeEmbedingNewService;
import com.dornemex.abi.ai.vector.embedding.service.openai.OpenAIEmbeddingService;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;
import com.dornemex.abi.util.SystemPropertyUtil;

public class EmbeddingFactory {

    /**
     * 系统配置：默认向量模型配置（JSON格式），如 {"indexservice":"KINGDEE_CHATBI_EMBEDDING","url":"...","model":"..."}
     */
    private static final String ENV_EMBEDDING_DEFAULT = "abi.ai.embedding.default";

    /**
     * 系统配置：默认向量模型（备选配置）
     */
    private static final String ENV_EMBEDDING_MODEL = "abi.ai.embedding.model";

    /**
     * Keys read from the abi.ai.embedding.default JSON; the indexservice value must exactly equal
     * an EmbeddingModel constant name.
     */
    private static final String KEY_INDEX_SERVICE = "indexservice";
    private static final String KEY_URL = "url";
    private static final String KEY_MODEL = "model";
    private static final String KEY_AUTH = "auth";
    private static final String KEY_AUTH_TYPE = "auth_type";
    private static final String KEY_DIMENSION = "dimension";

    /**
     * volatile so that a service registered on one thread is seen by getEmbeddingService() on
     * other threads without locking.
     */
    private static volatile EmbeddingService registeredInstance;

    /**
     * Installs a process-wide override returned by the no-argument getEmbeddingService regardless
     * of tenant config; the overload taking a model ignores it, and reset clears it.
     */
    public static void register(EmbeddingService instance) {
        registeredInstance = instance;
    }

    public static void reset() {
        registeredInstance = null;
    }

    /**
     * Returns false instead of throwing when no model is configured, a name is invalid or a
     * service constructor fails; it builds a whole service just to answer.
     */
    public static boolean isEmbeddingAvailable() {
        try {
            return getEmbeddingService() != null;
        } catch (Exception e) {
            return false;
        }
    }

    public static EmbeddingService getEmbeddingService() {
        if (registeredInstance != null) {
            return registeredInstance;
        }
        return getEmbeddingService(getEmbeddingModel());
    }

    /**
     * 获取向量模型
     * <p>优先级：系统配置(abi.ai.embedding.default) > 系统配置(abi.ai.embedding.model)</p>
     *
     * @return 向量模型
     */
    public static EmbeddingModel getEmbeddingModel() {
        // 1. 从默认配置获取
        String defaultConfig = SystemPropertyUtil.getTenantProperty(ENV_EMBEDDING_DEFAULT);
        // A broken default config or an empty indexservice is logged or skipped and falls through
        // to the second property rather than failing; for example
        // {"indexservice":"CHATBI_EMBEDDING"} yields CHATBI_EMBEDDING.
        if (StringUtils.isNotEmpty(defaultConfig)) {
            try {
                JSONObject configJson = JSONObject.parseObject(defaultConfig);
                String indexService = configJson.getString(KEY_INDEX_SERVICE);
                if (StringUtils.isNotEmpty(indexService)) {
                    EmbeddingModel embeddingModel = EmbeddingModel.valueOf(indexService);
                    LogUtil.info("Resolved embedding model from " + ENV_EMBEDDING_DEFAULT + ": " + indexService);
                    return embeddingModel;
                }
            } catch (IllegalArgumentException e) {
                LogUtil.error("Invalid embedding model name in " + ENV_EMBEDDING_DEFAULT, e);
            } catch (Exception e) {
                LogUtil.error("Failed to parse " + ENV_EMBEDDING_DEFAULT + " config", e);
            }
        }

        // 2. 备选：从 embedding.model 获取
        String modelName = SystemPropertyUtil.getTenantProperty(ENV_EMBEDDING_MODEL);
        // Unlike the default config, an invalid name here is fatal: the EmbeddingException is
        // wrapped in an unchecked RuntimeException.
        if (StringUtils.isNotEmpty(modelName)) {
            try {
                EmbeddingModel embeddingModel = EmbeddingModel.valueOf(modelName);
                LogUtil.info("Resolved embedding model from " + ENV_EMBEDDING_MODEL + ": " + modelName);
                return embeddingModel;
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(new EmbeddingException("Invalid embedding model name: " + modelName, -1));
            }
        }

        // Reached when neither property is set, or when the default config gave nothing usable and
        // the second property is empty.
        throw new RuntimeException(new EmbeddingException("Embedding model not configured, please set "
                + ENV_EMBEDDING_DEFAULT + " or " + ENV_EMBEDDING_MODEL, -1));
    }

    /**
     * Builds a fresh service on each call, and embeddingModel must not be null. The switch is on
     * getModelName rather than on the constant, so each case label must match the name string
     * passed to the enum constructor.
     */
    public static EmbeddingService getEmbeddingService(EmbeddingModel embeddingModel) {
        String modelName = embeddingModel.getModelName();
        int dimension = getDimension(embeddingModel);
        switch (modelName) {
            case "AZURE_EMBEDDING_ADA_002":
                return new OpenAIEmbeddingService(dimension);
            case "BAIDU_EMBEDDING_V1":
                return new BaiduEmbeddingService(dimension);
            case "BAIDU_EMBEDDING_BGE_LARGE_ZH":
                return new BaiduBgeLargeZhEmbeddingService(dimension);
            case "BAIDU_EMBEDDING_TAO_8K":
                return new BaiduTao8KEmbeddingService(dimension);
            case "KINGDEE_EMBEDDING":
                return new KingdeeEmbeddingService(dimension);
            case "KINGDEE_EMBEDDING_NEW":
                return new KingdeeEmbedingNewService(dimension);
            case "CHATBI_EMBEDDING":
                return createChatBIEmbeddingService(dimension);
            case "DOUBAO_EMBEDDING":
                return new DoubaoEmbeddingService(dimension);
            case "DOUBAO_EMBEDDING_LARGE":
                return new DoubaoLargeEmbeddingService(dimension);
            case "KINGDEE_CHATBI_EMBEDDING":
                return new KingdeeChatBIEmbeddingService(dimension);
            default:
                // Each current constant has a case, so this branch is reached only if a constant
                // is added without one.
                throw new RuntimeException(new EmbeddingException("Unsupported embedding type: " + modelName, -1));
        }
    }

    /**
     * Parses the default config again on each call rather than reusing getEmbeddingModel's parse;
     * returns null when the property is empty or unparsable.
     */
    private static JSONObject getChatBIConfig() {
        // 从ENV_EMBEDDING_DEFAULT提取ChatBI配置
        String defaultConfig = SystemPropertyUtil.getTenantProperty(ENV_EMBEDDING_DEFAULT);
        if (StringUtils.isNotEmpty(defaultConfig)) {
            try {
                return JSONObject.parseObject(defaultConfig);
            } catch (Exception e) {
                LogUtil.error("Failed to parse ChatBI config from " + ENV_EMBEDDING_DEFAULT, e);
            }
        }
        return null;
    }

    /**
     * The model's own dimension, or for CHATBI_EMBEDDING the positive dimension that the tenant's
     * abi.ai.embedding.default names; the shared enum constant is never written.
     */
    public static int getDimension(EmbeddingModel embeddingModel) {
        // For example, a config of {"dimension":768} gives 768, while a missing, zero or negative
        // dimension gives the enum's 1024.
        JSONObject config = EmbeddingModel.CHATBI_EMBEDDING == embeddingModel ? getChatBIConfig() : null;
        Integer dimension = config == null ? null : config.getInteger(KEY_DIMENSION);
        return dimension != null && dimension > 0 ? dimension : embeddingModel.getDimension();
    }

    /**
     * Reads the config a second time after getDimension already did. A missing config still yields
     * a service, with url, model, auth type and auth all null.
     */
    private static EmbeddingService createChatBIEmbeddingService(int dimension) {
        JSONObject config = getChatBIConfig();
        if (config != null) {
            return new ChatBIEmbeddingService(
                    dimension,
                    config.getString(KEY_URL),
                    config.getString(KEY_MODEL),
                    config.getString(KEY_AUTH_TYPE),
                    config.getString(KEY_AUTH)
            );
        }
        LogUtil.warn("ChatBI embedding config not found, creating service with empty config");
        return new ChatBIEmbeddingService(dimension, null, null, null, null);
    }

}
