package com.dornemex.abi.common.strategy.environment;

import com.dornemex.abi.common.strategy.ICustomStrategy;

/**
 * Host strategy that tells the environment the program runs in.
 */
public interface IEnvironmentStrategy extends ICustomStrategy {

    /**
     * Whether the program runs inside the host platform.
     */
    boolean isCosmicEnv();

    /**
     * The host platform's own URL (scheme, host, port and context path).
     */
    String getDomainContextUrl();
}
