package com.dornemex.abi.common.strategy.publish;

import com.dornemex.abi.common.strategy.ICustomStrategy;

/**
 * Host strategy for publishing.
 */
public interface IPublishStrategy extends ICustomStrategy {

    /**
     * Whether a republish of a preset, encrypted theme keeps only the old publish permissions.
     */
    boolean isOnlyKeepOldPubPerm();
}
