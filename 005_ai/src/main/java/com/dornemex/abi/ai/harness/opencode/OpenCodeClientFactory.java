/*
 * Caches one OpenCodeClient per tenant, keyed by the tenant id taken from the current
 * RequestContext. On the first getClient call for a tenant, the client is built from tenant-level
 * username and password. Its base URL comes from the embedded server's endpoint if that server is
 * enabled and ready, and from the tenant-level setting otherwise. reset closes and drops every
 * cached client, so the next getClient call builds a new one.
 */
package com.dornemex.abi.ai.harness.opencode;

import com.dornemex.abi.ai.harness.constant.OpenCodeProperties;
import com.dornemex.abi.ai.harness.opencode.embedded.EmbeddedOpenCodeServer;
import com.dornemex.abi.ai.harness.opencode.sdk.OpenCodeClient;
import com.dornemex.abi.ai.harness.opencode.sdk.OpenCodeConfig;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

/**
 * OpenCode 客户端工厂：按租户维度缓存和管理 OpenCodeClient 实例。
 * <p>
 * 配置（baseUrl、username、password）均从 OpenCodeProperties 的租户级配置获取，
 * 每个租户各自缓存一个 OpenCodeClient。
 */
public class OpenCodeClientFactory {

    /**
     * Shared across threads and requests. Each entry lives until reset.
     */
    private static final ConcurrentHashMap<String, OpenCodeClient> clientMap = new ConcurrentHashMap<>();

    /**
     * 获取当前租户的 OpenCodeClient 实例
     *
     * @return OpenCodeClient 实例
     */
    public static OpenCodeClient getClient() {
        String tenantId = RequestContext.get().getTenantId();
        // computeIfAbsent runs createClientForTenant only when the tenant has no entry, so later
        // calls reuse the same client.
        return clientMap.computeIfAbsent(tenantId, OpenCodeClientFactory::createClientForTenant);
    }

    private static OpenCodeClient createClientForTenant(String tenantId) {
        // The URL is fixed when the client is created. If the embedded server becomes ready later,
        // a cached client keeps its old URL until reset.
        String baseUrl = resolveBaseUrl();
        String username = (String) OpenCodeProperties.USERNAME.getTenantProperty();
        String password = (String) OpenCodeProperties.PASSWORD.getTenantProperty();

        OpenCodeConfig config = OpenCodeConfig.builder()
                .baseUrl(baseUrl)
                .username(username)
                .password(password)
                .build();

        return OpenCodeClient.create(config);
    }

    /**
     * 解析 baseUrl：内嵌服务已启用且就绪时使用其地址，否则使用租户级配置
     */
    private static String resolveBaseUrl() {
        boolean embeddedEnabled = (Boolean) OpenCodeProperties.EMBEDDED_ENABLED.getProperty();
        if (embeddedEnabled) {
            EmbeddedOpenCodeServer server = EmbeddedOpenCodeServer.getInstance();
            if (server.isReady()) {
                return server.getEndpoint();
            }
        }
        return (String) OpenCodeProperties.BASE_URL.getTenantProperty();
    }

    /**
     * 关闭并清空所有租户的客户端缓存
     */
    public static synchronized void reset() {
        // Each client is closed before the map is cleared, so no closed client is returned again.
        clientMap.values().forEach(OpenCodeClient::close);
        clientMap.clear();
    }

}
