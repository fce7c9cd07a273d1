/*
 * Set on DSParentChildDimension, where the setting stays null until set.
 */
package com.dornemex.abi.datasource.meta;

/**
 * Whether a parent-child dimension must be shown (Indispensable) or may be represented by its root.
 */
public enum DSDimensionNecessary {
    Indispensable, RootRepresented
}
