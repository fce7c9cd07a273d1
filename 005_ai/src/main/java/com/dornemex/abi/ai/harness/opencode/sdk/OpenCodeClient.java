package com.dornemex.abi.ai.harness.opencode.sdk;

import com.dornemex.abi.ai.harness.opencode.sdk.api.AgentApi;
import com.dornemex.abi.ai.harness.opencode.sdk.api.AppApi;
import com.dornemex.abi.ai.harness.opencode.sdk.api.AuthApi;
import com.dornemex.abi.ai.harness.opencode.sdk.api.CommandApi;
import com.dornemex.abi.ai.harness.opencode.sdk.api.ConfigApi;
import com.dornemex.abi.ai.harness.opencode.sdk.api.EventApi;
import com.dornemex.abi.ai.harness.opencode.sdk.api.FileApi;
import com.dornemex.abi.ai.harness.opencode.sdk.api.FindApi;
import com.dornemex.abi.ai.harness.opencode.sdk.api.GlobalApi;
import com.dornemex.abi.ai.harness.opencode.sdk.api.PathApi;
import com.dornemex.abi.ai.harness.opencode.sdk.api.PermissionApi;
import com.dornemex.abi.ai.harness.opencode.sdk.api.ProjectApi;
import com.dornemex.abi.ai.harness.opencode.sdk.api.QuestionApi;
import com.dornemex.abi.ai.harness.opencode.sdk.api.SessionApi;
import com.dornemex.abi.ai.harness.opencode.sdk.api.SkillApi;
import com.dornemex.abi.ai.harness.opencode.sdk.api.TuiApi;

/**
 * Main client for OpenCode SDK.
 *
 * <p>Usage examples:</p>
 * <pre>{@code
 * // Create with default configuration
 * OpenCodeClient client = OpenCodeClient.create();
 *
 * // Create with custom base URL
 * OpenCodeClient client = OpenCodeClient.create("http://localhost:4096");
 *
 * // Create with full configuration
 * OpenCodeClient client = OpenCodeClient.create(
 *     OpenCodeConfig.builder()
 *         .baseUrl("http://localhost:4096")
 *         .build()
 * );
 *
 * // Use API
 * HealthResponse health = client.global().health();
 * }</pre>
 */
public class OpenCodeClient {
    private final OpenCodeConfig config;
    private final GlobalApi globalApi;
    private final AuthApi authApi;
    private final EventApi eventApi;
    private final PathApi pathApi;
    private final AppApi appApi;
    private final AgentApi agentApi;
    private final FindApi findApi;
    private final FileApi fileApi;
    private final ConfigApi configApi;
    private final CommandApi commandApi;
    private final ProjectApi projectApi;
    private final PermissionApi permissionApi;
    private final QuestionApi questionApi;
    private final SessionApi sessionApi;
    private final SkillApi skillApi;
    private final TuiApi tuiApi;

    /**
     * Creates a new OpenCodeClient with the given configuration.
     *
     * @param config SDK configuration
     */
    public OpenCodeClient(OpenCodeConfig config) {
        // Every API module below reads its HTTP client and JSON serializer from this one config
        // object. A null config fails at the first module, when BaseApi calls
        // config.getHttpClient().
        this.config = config;

        // Initialize API modules
        this.globalApi = new GlobalApi(config);
        this.authApi = new AuthApi(config);
        this.eventApi = new EventApi(config);
        this.pathApi = new PathApi(config);
        this.appApi = new AppApi(config);
        this.agentApi = new AgentApi(config);
        this.findApi = new FindApi(config);
        this.fileApi = new FileApi(config);
        this.configApi = new ConfigApi(config);
        this.commandApi = new CommandApi(config);
        this.projectApi = new ProjectApi(config);
        this.permissionApi = new PermissionApi(config);
        this.questionApi = new QuestionApi(config);
        this.sessionApi = new SessionApi(config);
        this.skillApi = new SkillApi(config);
        this.tuiApi = new TuiApi(config);
    }

    /**
     * Creates a new OpenCodeClient with default configuration.
     *
     * @return new OpenCodeClient instance
     */
    public static OpenCodeClient create() {
        // Each call builds a fresh config from the builder's defaults, so clients made this way
        // never share a config object.
        return new OpenCodeClient(OpenCodeConfig.builder().build());
    }

    /**
     * Creates a new OpenCodeClient with the given base URL.
     *
     * @param baseUrl OpenCode server URL
     * @return new OpenCodeClient instance
     */
    public static OpenCodeClient create(String baseUrl) {
        // Only the base URL differs from the defaults. A trailing slash is accepted because
        // buildUrl removes one before it appends the path.
        return new OpenCodeClient(OpenCodeConfig.builder().baseUrl(baseUrl).build());
    }

    /**
     * Creates a new OpenCodeClient with the given configuration.
     *
     * @param config SDK configuration
     * @return new OpenCodeClient instance
     */
    public static OpenCodeClient create(OpenCodeConfig config) {
        // This is equivalent to the constructor. The caller keeps the config reference, so the
        // caller's later close() acts on the same HTTP client.
        return new OpenCodeClient(config);
    }

    // API accessors

    public GlobalApi global() {
        // The accessors return the instances created in the constructor. The fields are final, so
        // repeated calls return the same module.
        return globalApi;
    }

    public AuthApi auth() {
        return authApi;
    }

    public EventApi event() {
        return eventApi;
    }

    public PathApi path() {
        return pathApi;
    }

    public AppApi app() {
        return appApi;
    }

    public AgentApi agent() {
        return agentApi;
    }

    public FindApi find() {
        return findApi;
    }

    public FileApi file() {
        return fileApi;
    }

    /**
     * This returns the ConfigApi module, not the OpenCodeConfig held in the config field.
     */
    public ConfigApi config() {
        return configApi;
    }

    public CommandApi command() {
        return commandApi;
    }

    public ProjectApi project() {
        return projectApi;
    }

    public PermissionApi permission() {
        return permissionApi;
    }

    public QuestionApi question() {
        return questionApi;
    }

    public SessionApi session() {
        return sessionApi;
    }

    public SkillApi skill() {
        return skillApi;
    }

    public TuiApi tui() {
        return tuiApi;
    }

    /**
     * Closes the client and releases resources.
     * Call this method when done using the SDK.
     */
    public void close() {
        // This closes the HTTP client held by the shared config. Every module took its client from
        // that config, so do not use the modules after this call.
        config.getHttpClient().close();
    }
}
