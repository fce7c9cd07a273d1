/*
 * Chooses a plan converter from the runtime type of the QueryPlan and runs it inside a field-alias
 * context. The alias is entered before conversion, and exitContext runs in finally, so the context
 * is left even when conversion throws. MultiQueryPlan is checked before GrainQueryPlan, so a plan
 * of both types gets the multi converter. Any other plan falls back to the base
 * DslQueryPlanConverter.
 */
package com.dornemex.abi.query.dsl.converter;

import com.dornemex.abi.query.api.common.query.QueryPlan;
import com.dornemex.abi.query.api.utils.analyse.model.GrainQueryPlan;
import com.dornemex.abi.query.api.utils.analyse.result.MultiQueryPlan;
import com.dornemex.abi.query.dsl.DslDirectQueryEngine;
import com.dornemex.abi.query.dsl.util.FieldAliasContextManager;

/**
 * QueryPlan 转换为 DslQuery 的工厂
 */
public class DslQueryPlanConverterFactory {

    public static DslQueryBuilder converter(DslDirectQueryEngine engine, QueryPlan query) throws Exception {
        // Delegates with a null alias; enterContext decides how a null alias is handled.
        return converter(engine, query, null);
    }

    public static DslQueryBuilder converter(DslDirectQueryEngine engine, QueryPlan query,
                                            String alias) throws Exception {
        try {
            FieldAliasContextManager.enterContext(alias);
            return createConverter(engine, query).converter(query);
        } finally {
            FieldAliasContextManager.exitContext();
        }
    }

    private static DslQueryPlanConverter createConverter(DslDirectQueryEngine engine, QueryPlan query) {
        if (query instanceof MultiQueryPlan) {
            return new DslMultiQueryPlanConverter(engine);
        }
        if (query instanceof GrainQueryPlan) {
            return new DslGrainQueryPlanConverter(engine);
        }
        return new DslQueryPlanConverter(engine);
    }
}
