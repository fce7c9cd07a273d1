package com.dornemex.abi.ai.recall.data;

import com.dornemex.abi.ai.recall.data.provider.DimMemberKnowledgeDataProvider;
import com.dornemex.abi.ai.recall.data.provider.DimMemberSynonymKnowledgeDataProvider;
import com.dornemex.abi.ai.recall.data.provider.FieldKnowledgeDataProvider;
import com.dornemex.abi.ai.recall.data.provider.FieldSynonymKnowledgeDataProvider;
import com.dornemex.abi.ai.recall.data.provider.GlobalSynonymKnowledgeDataProvider;
import com.dornemex.abi.ai.recall.data.provider.TableKnowledgeDataProvider;
import com.dornemex.abi.ai.recall.data.provider.dc.DCDimMemberKnowledgeDataProvider;
import com.dornemex.abi.ai.recall.data.provider.dc.DCDimMemberSynonymKnowledgeDataProvider;
import com.dornemex.abi.ai.recall.data.provider.dc.DCFieldKnowledgeDataProvider;
import com.dornemex.abi.ai.recall.data.provider.dc.DCFieldSynonymKnowledgeDataProvider;
import com.dornemex.abi.ai.recall.data.provider.dc.DCTableKnowledgeDataProvider;
import com.dornemex.abi.ai.recall.enums.DataSourceType;
import com.dornemex.abi.ai.recall.enums.KnowledgeSourceType;
import com.dornemex.abi.ai.recall.model.RecallContext;
import com.dornemex.abi.common.dao.IDBExecutor;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Factory for creating appropriate KnowledgeDataProvider based on source type and data source type.
 */
public class KnowledgeDataProviderFactory {

    /**
     * Keyed by buildKey. A second registration for the same pair replaces the earlier class.
     */
    private static final Map<String, Class<? extends KnowledgeDataProvider>> PROVIDER_CLASS_MAP = new HashMap<>();

    /**
     * For example, ABI with FIELD gives "ABI:FIELD". Both arguments must be non-null.
     */
    private static String buildKey(DataSourceType dataSourceType, KnowledgeSourceType sourceType) {
        return dataSourceType.name() + ":" + sourceType.name();
    }

    static {
        regist(DataSourceType.ABI, KnowledgeSourceType.FIELD, FieldKnowledgeDataProvider.class);
        regist(DataSourceType.ABI, KnowledgeSourceType.FIELD_SYNONYM, FieldSynonymKnowledgeDataProvider.class);
        regist(DataSourceType.ABI, KnowledgeSourceType.GLOBAL_SYNONYM, GlobalSynonymKnowledgeDataProvider.class);
        regist(DataSourceType.ABI, KnowledgeSourceType.DIM_MEMBER, DimMemberKnowledgeDataProvider.class);
        regist(DataSourceType.ABI, KnowledgeSourceType.DIM_MEMBER_SYNONYM, DimMemberSynonymKnowledgeDataProvider.class);
        regist(DataSourceType.ABI, KnowledgeSourceType.TABLE, TableKnowledgeDataProvider.class);

        // DC has no GLOBAL_SYNONYM entry, so getProvider returns null for that pair and
        // getProviders leaves it out.
        regist(DataSourceType.DC, KnowledgeSourceType.FIELD, DCFieldKnowledgeDataProvider.class);
        regist(DataSourceType.DC, KnowledgeSourceType.FIELD_SYNONYM, DCFieldSynonymKnowledgeDataProvider.class);
        regist(DataSourceType.DC, KnowledgeSourceType.DIM_MEMBER, DCDimMemberKnowledgeDataProvider.class);
        regist(DataSourceType.DC, KnowledgeSourceType.DIM_MEMBER_SYNONYM, DCDimMemberSynonymKnowledgeDataProvider.class);
        regist(DataSourceType.DC, KnowledgeSourceType.TABLE, DCTableKnowledgeDataProvider.class);
    }

    /**
     * Register a provider implementation for a specific data source and knowledge source type.
     *
     * @param dataSourceType  The data source type (ABI or DC)
     * @param sourceType      The knowledge source type
     * @param providerClass   The provider implementation class
     */
    public static void regist(DataSourceType dataSourceType, KnowledgeSourceType sourceType, Class<? extends KnowledgeDataProvider> providerClass) {
        PROVIDER_CLASS_MAP.put(buildKey(dataSourceType, sourceType), providerClass);
    }

    /**
     * Register a provider implementation for a knowledge source type (defaults to ABI data source).
     */
    public static void regist(KnowledgeSourceType sourceType, Class<? extends KnowledgeDataProvider> providerClass) {
        regist(DataSourceType.ABI, sourceType, providerClass);
    }

    /**
     * Create a KnowledgeDataProvider instance based on data source and knowledge source type.
     *
     * @param dataSourceType  The data source type (ABI or DC)
     * @param sourceType      The knowledge source type
     * @param dbExecutor      The database executor
     * @return                The appropriate KnowledgeDataProvider implementation, or null if not found
     */
    public static KnowledgeDataProvider getProvider(DataSourceType dataSourceType, KnowledgeSourceType sourceType, IDBExecutor dbExecutor) {
        java.util.Objects.requireNonNull(sourceType, "sourceType");
        // A null data source counts as ABI, here and in getProviders.
        DataSourceType resolvedType = dataSourceType != null ? dataSourceType : DataSourceType.ABI;
        Class<? extends KnowledgeDataProvider> providerClass = PROVIDER_CLASS_MAP.get(buildKey(resolvedType, sourceType));
        // An unregistered pair returns null instead of throwing, so callers must check the result.
        if (providerClass == null) {
            return null;
        }

        // The data source decides which constructor is looked up. DC classes need a public no-arg
        // constructor; all others need a public one taking IDBExecutor, which receives dbExecutor
        // as given, even if null. A missing constructor, or an exception thrown inside one, comes
        // out as the RuntimeException below.
        try {
            // DC providers don't need dbExecutor
            if (resolvedType == DataSourceType.DC) {
                Constructor<? extends KnowledgeDataProvider> ctor = providerClass.getConstructor();
                return ctor.newInstance();
            } else {
                // ABI providers need dbExecutor
                Constructor<? extends KnowledgeDataProvider> ctor = providerClass.getConstructor(IDBExecutor.class);
                return ctor.newInstance(dbExecutor);
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to create provider instance for type: " + resolvedType + ":" + sourceType, e);
        }
    }

    /**
     * Create a KnowledgeDataProvider instance for ABI data source.
     */
    public static KnowledgeDataProvider getProvider(KnowledgeSourceType sourceType, IDBExecutor dbExecutor) {
        return getProvider(DataSourceType.ABI, sourceType, dbExecutor);
    }

    /**
     * Create providers for a RecallContext.
     *
     * @param context    The recall context with dataSourceType and queryTypes
     * @param dbExecutor The database executor
     * @return           List of providers for all source types required by the query types
     */
    public static List<KnowledgeDataProvider> getProviders(RecallContext context, IDBExecutor dbExecutor) {
        Objects.requireNonNull(context, "context");
        // Provider order follows the resolver's embedding order, with duplicate source types
        // already merged, not the order of the query types.
        List<KnowledgeSourceType> sourceTypes = KnowledgeSourceTypeResolver.resolve(context.getQueryTypes());
        DataSourceType dataSourceType = context.getDataSourceType() != null ? context.getDataSourceType() : DataSourceType.ABI;

        List<KnowledgeDataProvider> providers = new ArrayList<>(sourceTypes.size());
        for (KnowledgeSourceType sourceType : sourceTypes) {
            KnowledgeDataProvider provider = getProvider(dataSourceType, sourceType, dbExecutor);
            // Unregistered source types are skipped without notice. The list can be shorter than
            // sourceTypes, and it is empty when there are no query types.
            if (provider != null) {
                providers.add(provider);
            }
        }
        return providers;
    }
}
