/*
 * Lists the supported embedding models, each with a default vector dimension, a lookup name and a
 * description. EmbeddingFactory resolves a constant with valueOf from tenant config, then switches
 * on its model name to choose a service class, so a new constant needs a matching case there. Each
 * constant's model name equals its enum name, which keeps valueOf and the switch in agreement.
 */
package com.dornemex.abi.ai.vector.embedding;

public enum EmbeddingModel {
    AZURE_EMBEDDING_ADA_002(1536, "AZURE_EMBEDDING_ADA_002", "repo file chunk aure 1536 dimension vector."),
    BAIDU_EMBEDDING_V1(384, "BAIDU_EMBEDDING_V1", "repo file chunk baidu 384 dimension vector."),
    BAIDU_EMBEDDING_BGE_LARGE_ZH(1024, "BAIDU_EMBEDDING_BGE_LARGE_ZH", "repo file chunk baidu large zh 1024 dimension vector. "),
    BAIDU_EMBEDDING_TAO_8K(1024, "BAIDU_EMBEDDING_TAO_8K", "repo file chunk baidu tao 1024 dimension vector. "),
    KINGDEE_EMBEDDING(768, "KINGDEE_EMBEDDING", "repo file chunk aure 768 dimension vector. "),
    KINGDEE_EMBEDDING_NEW(1024, "KINGDEE_EMBEDDING_NEW", "repo file chunk aure 768 dimension vector. "),
    DOUBAO_EMBEDDING(2560, "DOUBAO_EMBEDDING", "repo file chunk aure 2560 dimension vector. "),
    DOUBAO_EMBEDDING_LARGE(2048, "DOUBAO_EMBEDDING_LARGE", "repo file chunk aure 2048 dimension vector. "),
    CHATBI_EMBEDDING(1024, "CHATBI_EMBEDDING", "repo file chunk aure 1024 dimension vector. "),
    KINGDEE_CHATBI_EMBEDDING(1024, "KINGDEE_CHATBI_EMBEDDING", "repo file chunk aure 1024 dimension vector. ")

    ;

    /**
     * This is not final, but the tenant config does not write it: a tenant's CHATBI_EMBEDDING
     * dimension comes from EmbeddingFactory.getDimension.
     */
    private int dimension;

    /**
     * Matched against the case labels in EmbeddingFactory.getEmbeddingService.
     */
    private final String modelName;

    private final String desc;

    EmbeddingModel(int dimension, String modelName, String desc) {
        this.dimension = dimension;
        this.modelName = modelName;
        this.desc = desc;
    }

    public int getDimension() {
        return dimension;
    }

    /**
     * An enum constant is one shared instance, so this changes the value that every caller in the
     * JVM sees.
     */
    public void setDimension(int dimension) {
        this.dimension = dimension;
    }

    public String getModelName() {
        return modelName;
    }
    public String getDesc() {
        return desc;
    }

}
