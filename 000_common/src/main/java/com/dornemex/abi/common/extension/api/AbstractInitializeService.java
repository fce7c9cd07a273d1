/*
 * Subclasses implement initialize and may override initializationOrder, which defaults to 0.
 */
package com.dornemex.abi.common.extension.api;

/**
 * Initialisation hook run once when the server starts, in initializationOrder() order (lower first).
 */
public abstract class AbstractInitializeService {

    public abstract void initialize();

    public int initializationOrder() {
        return 0;
    }
}
