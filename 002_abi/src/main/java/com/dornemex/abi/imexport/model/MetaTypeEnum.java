/*
 * Lists the two package meta types.
 */
package com.dornemex.abi.imexport.model;

public enum MetaTypeEnum {

    qhf,
    pkg;

    /**
     * valueOf rejects unknown names with IllegalArgumentException and null with
     * NullPointerException.
     */
    public static MetaTypeEnum fromPersistance(String metaType) {
        return MetaTypeEnum.valueOf(metaType);
    }

}
