/*
 * Registers a DuckDB engine client, built by the factory, with the shared strategy registrar
 * during initialization, reporting initialization order 100.
 */
package com.dornemex.abi.duckdb.starter;

import com.dornemex.abi.common.extension.api.AbstractInitializeService;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;

/**
 * ABI初始化服务
 */
public class ABIDuckDBInitializeService extends AbstractInitializeService {

    @Override
    public int initializationOrder() {
        return 100;
    }

    @Override
    public void initialize() {
        CustomStrategyRegistrar.register(DuckDBClientFactory.create());
    }
}
