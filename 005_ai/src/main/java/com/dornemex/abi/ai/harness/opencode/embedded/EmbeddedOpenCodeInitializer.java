/*
 * Registers an AI config sync strategy, an extract-data listener and the AiOpenApiService handler
 * for "/abi/aiOpenApi.do", then starts the embedded OpenCode server only when the tenant-level
 * enabled property is true.
 */
package com.dornemex.abi.ai.harness.opencode.embedded;

import com.dornemex.abi.ai.AiOpenApiService;
import com.dornemex.abi.ai.harness.constant.OpenCodeProperties;
import com.dornemex.abi.ai.recall.AiConfigSyncExtractDataListener;
import com.dornemex.abi.ai.recall.AiConfigSyncStrategyImpl;
import com.dornemex.abi.common.extension.api.AbstractInitializeService;
import com.dornemex.abi.common.framework.server.dependency.ServiceFactory;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.table.event.ExtractDataListenerRegistry;
import com.dornemex.abi.util.LogUtil;

/**
 * 内嵌的OpenCode初始化器
 * @see OpenCodeProperties#EMBEDDED_ENABLED
 */
public class EmbeddedOpenCodeInitializer extends AbstractInitializeService {
    @Override
    public void initialize() {
        CustomStrategyRegistrar.register(new AiConfigSyncStrategyImpl());
        ExtractDataListenerRegistry.register(new AiConfigSyncExtractDataListener());
        ServiceFactory.regist("/abi/aiOpenApi.do", AiOpenApiService.class);
        // The registrations above run whether or not this flag is set, so a disabled tenant still
        // gets them.
        boolean enabled = OpenCodeProperties.EMBEDDED_ENABLED.getTenantProperty();
        if (!enabled) {
            return;
        }
        LogUtil.info("Embedded OpenCode server is enabled, starting async initialization...");
        // Returns at once because startup runs on a daemon thread, and any call made after the
        // state has left NOT_STARTED is skipped.
        EmbeddedOpenCodeServer.getInstance().startAsync();
    }

    @Override
    public int initializationOrder() {
        return 200;
    }
}
