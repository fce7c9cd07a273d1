/*
 * Lists the user system variables and records for each whether it holds many values or one.
 */
package com.dornemex.abi.common.systemvar;

/**
 * The user's system variables that formulas, permissions and filters can name. The start fills
 * them into the request's UserContext.
 */
public enum SystemVarType {

    USER_NAME(false),

    ORG_ID(false),

    ORG_NAME(false);

    /**
     * All three constants pass false, so isCollectionType returns false for each of them.
     */
    private final boolean collectionType;

    SystemVarType(boolean collectionType) {
        this.collectionType = collectionType;
    }

    /**
     * Whether the variable holds a collection of values rather than one value.
     */
    public boolean isCollectionType() {
        return collectionType;
    }
}
