package com.dornemex.abi.ai.vector.vdb;

import kd.ai.vdb.VDBClient;
import kd.ai.vdb.objects.CollectionData;
import kd.ai.vdb.objects.CollectionMeta;

/**
 * VDB客户端包装类
 * 负责统一管理向量数据库的操作，提供参数校验
 */
public class VDBClientWrapper {

    /** VDB客户端实例 */
    private VDBClient vdbClient;
    /** 向量维度 */
    private int dimension;
    /** 向量名称 */
    private String embeddingName;

    /**
     * dimension is the length that inserted and searched vectors must have.
     */
    public VDBClientWrapper(final VDBClient vdbClient, final int dimension,
                            final String embeddingName) {
        this.vdbClient = vdbClient;
        this.dimension = dimension;
        this.embeddingName = embeddingName;
    }

    /**
     * 插入数据至集合
     * @param collectionData 集合数据
     */
    public void insert(CollectionData collectionData) {
        // 验证数据
        validateVectorDimension(collectionData.getData());
        vdbClient.insert(collectionData);
    }

    /**
     * 从集合中删除数据
     * @param collectionName 集合名称
     * @param ids 要删除的ID数组
     */
    public void delete(String collectionName, Object[] ids) {
        // Deletes are passed straight to the client with no local checks.
        vdbClient.delete(collectionName, ids);
    }

    /**
     * 根据条件删除数据
     * @param collectionName 集合名称
     * @param filter 过滤条件
     */
    public long delete(String collectionName, kd.ai.vdb.Filter filter) {
        return vdbClient.delete(collectionName, filter);
    }

    /**
     * 执行向量搜索
     * @param collectionName 集合名称
     * @param destVectorFieldName 目标向量字段名
     * @param destVector 目标向量
     * @param topk 返回结果数量
     * @param selectFields 要查询的字段
     * @return 查询结果
     */
    public CollectionData search(String collectionName,
                                 String destVectorFieldName,
                                 double[] destVector,
                                 int topk,
                                 String[] selectFields) {
        // 验证维度
        validateSearchVector(destVector);
        return vdbClient.search(collectionName, destVectorFieldName,
                destVector, topk, selectFields);
    }

    /**
     * 执行带过滤条件的向量搜索
     * @param collectionName 集合名称
     * @param destVectorFieldName 目标向量字段名
     * @param destVector 目标向量
     * @param topk 返回结果数量
     * @param selectFields 要查询的字段
     * @param filter 过滤条件
     * @return 查询结果
     */
    public CollectionData search(String collectionName,
                                 String destVectorFieldName,
                                 double[] destVector,
                                 int topk,
                                 String[] selectFields,
                                 kd.ai.vdb.Filter filter) {
        // 验证维度
        validateSearchVector(destVector);
        return vdbClient.search(collectionName, destVectorFieldName,
                destVector, topk, selectFields, filter);
    }

    /**
     * 执行通用查询
     * @param parameters 查询参数
     * @return 查询结果
     */
    public CollectionData query(kd.ai.vdb.QueryParameters parameters) {
        return vdbClient.query(parameters);
    }

    /**
     * 创建集合（仅在集合不存在时创建）
     * @param collection 集合元数据
     * @return 调用前集合是否已存在
     */
    public boolean createCollection(CollectionMeta collection) {
        // The existence check and the create are separate client calls. A false return means this
        // call issued the create.
        boolean existsCollection = existsCollection(collection.getName());
        if (!existsCollection) {
            vdbClient.createCollection(collection);
        }
        return existsCollection;
    }

    /**
     * 删除集合
     * @param collectionName 集合名称
     */
    public void dropCollection(String collectionName) {
        vdbClient.dropCollection(collectionName);
    }

    /**
     * 检查集合是否存在
     * @param collectionName 集合名称
     * @return 是否存在
     */
    public boolean existsCollection(String collectionName) {
        return vdbClient.existsCollection(collectionName);
    }

    /**
     * 获取集合中的数据数量
     * @param collectionName 集合名称
     * @return 数据条数
     */
    public long count(String collectionName) {
        return vdbClient.count(collectionName);
    }

    /**
     * 关闭客户端连接
     * @throws Exception 关闭异常
     */
    public void close() throws Exception {
        // A wrapper built without a client can be closed without error.
        if (vdbClient != null) {
            vdbClient.close();
        }
    }

    /**
     * 删除集合中的所有数据
     * @param collectionName 集合名称
     */
    public void deleteAll(String collectionName) {
        vdbClient.deleteAll(collectionName);
    }

    /**
     * 查询集合元数据
     * @param collectionName 集合名称
     * @return 集合元数据
     */
    public CollectionMeta queryMeta(String collectionName) {
        return vdbClient.queryMeta(collectionName);
    }

    /**
     * 获取向量维度
     * @return 向量维度
     */
    public int getDimension() {
        return dimension;
    }

    /**
     * 获取向量名称
     * @return 向量名称
     */
    public String getEmbeddingName() {
        return embeddingName;
    }

    /**
     * 验证集合数据中的向量维度
     * @param data 集合数据
     */
    private void validateVectorDimension(Object[][] data) {
        // Null or empty data is rejected here, before any call to the client.
        if (data == null || data.length == 0) {
            throw new IllegalArgumentException("Collection data cannot be empty");
        }

        for (Object[] row : data) {
            for (Object field : row) {
                // Only fields that are double[] are checked. Vectors held in any other type reach
                // the client without a dimension check.
                if (field instanceof double[]) {
                    double[] vector = (double[]) field;
                    if (vector.length != dimension) {
                        throw new IllegalArgumentException(
                                String.format(
                                        "Vector dimension mismatch. Expected: %d, Found: %d",
                                        dimension, vector.length));
                    }
                }
            }
        }
    }

    /**
     * 验证搜索向量维度
     * @param vector 搜索向量
     */
    private void validateSearchVector(double[] vector) {
        // Mismatched vectors fail locally with IllegalArgumentException rather than reaching the
        // client. For example, a 768-length vector against a 1536 dimension is rejected.
        if (vector == null) {
            throw new IllegalArgumentException("Search vector cannot be null");
        }
        if (vector.length != dimension) {
            throw new IllegalArgumentException(
                    String.format(
                            "Search vector dimension mismatch. Expected: %d, Found: %d",
                            dimension, vector.length));
        }
    }
}
