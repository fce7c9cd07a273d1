package com.dornemex.abi.ai.vector.vdb;

import com.dornemex.abi.ai.vector.embedding.EmbeddingFactory;
import com.dornemex.abi.ai.vector.embedding.EmbeddingModel;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.util.SystemPropertyUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.vdb.VDBManager;

/**
 * Factory for creating and managing VDBService instances.
 * 
 * Provides centralized access to vector database services by embedding model
 * and tenant, with support for both in-memory and client-backed VDB implementations
 * based on system configuration.
 */
public class VDBServiceFactory {

    private static final String ENV_VDB_IN_MEMORY = "abi.ai.vdb.inmemory";
    /**
     * One service per collection name, which means one per tenant, model and dimension.
     */
    private static final Map<String, VDBService> SERVICE_MAP = new ConcurrentHashMap<>();
    /**
     * When set, only the no-argument getVdbService returns it, and the overload taking a model
     * ignores it. reset clears it but does not close it.
     */
    private static volatile VDBService registeredInstance;

    public static void register(VDBService instance) {
        registeredInstance = instance;
    }

    public static void reset() {
        registeredInstance = null;
        // Cached services are closed before the map is cleared. References that callers already
        // hold point to closed services.
        SERVICE_MAP.values().forEach(VDBService::close);
        SERVICE_MAP.clear();
    }

    /**
     * Get VDBService instance for current tenant and default embedding model.
     * Returns the registered instance if one is set.
     * 
     * @return VDBService instance for the current tenant and embedding model
     */
    public static VDBService getVdbService() {
        if (registeredInstance != null) {
            return registeredInstance;
        }
        return getVdbService(EmbeddingFactory.getEmbeddingModel());
    }

    /**
     * Get VDBService instance for specific embedding model and current tenant.
     * Extracts tenantId from UserContext and uses the specified embedding model.
     * The VDBService instance is cached by collection name.
     * 
     * @param embeddingModel The embedding model to use
     * @return VDBService instance for the tenant and specified embedding model
     */
    public static VDBService getVdbService(EmbeddingModel embeddingModel) {
        String tenantId = UserContext.getCurrent().getTenantId();
        String collectionName = buildCollectionName(tenantId, embeddingModel);
        // computeIfAbsent creates at most one service per collection name, even when callers
        // arrive at the same time.
        return SERVICE_MAP.computeIfAbsent(collectionName,
                k -> createService(collectionName, embeddingModel));
    }

    /**
     * Build collection name based on tenantId and embedding model.
     * 
     * @param tenantId Tenant ID
     * @param embeddingModel Embedding model
     * @return Collection name in format: ABI_{tenantId}_{embeddingModelName}_{dimension}
     */
    static String buildCollectionName(String tenantId, EmbeddingModel embeddingModel) {
        // For example, tenant "t1" and a model of dimension 1024 give "ABI_t1_" + the model name +
        // "_1024".
        return String.format("ABI_%s_%s_%s", tenantId, embeddingModel.name(), EmbeddingFactory.getDimension(embeddingModel));
    }

    /**
     * Create VDBService instance based on system configuration.
     * Returns in-memory implementation if abi.ai.vdb.inmemory is true,
     * otherwise returns a service backed by the default VDB client.
     * 
     * @param collectionName The collection name
     * @param embeddingModel The embedding model
     * @return VDBService instance
     */
    static VDBService createService(String collectionName, EmbeddingModel embeddingModel) {
        // Boolean.parseBoolean enables the in-memory service only for "true", in any letter case.
        // A missing property falls back to false.
        if (Boolean.parseBoolean(SystemPropertyUtil.getString(ENV_VDB_IN_MEMORY, Boolean.FALSE.toString()))) {
            return new InMemoryVDBService(EmbeddingFactory.getDimension(embeddingModel), collectionName);
        } else {
            return new VDBService(new VDBClientWrapper(VDBManager.getDefaultClient(), EmbeddingFactory.getDimension(embeddingModel), embeddingModel.name()),
                    collectionName);
        }
    }
}
