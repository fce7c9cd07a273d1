/*
 * Fixed list of file origins, each persisted as its constant name.
 */
package com.dornemex.abi.filesystem.manager.model;

/**
 * Where a persistent file comes from; stored by name in T_ABI_FILE_RESOURCE.FFROMTYPE.
 */
public enum ResourceFromType {

    PUBLISHED, CARDTHUMBNAIL, TIMINGPUSH, THEME, THEMESCHEDULE, THEMESOURCECONVERT, IMAGELIBRARY,
    FONTLIBRARY, CODELIBRARY, MACRO;

    /**
     * Returns name(), so renaming a constant changes the stored value.
     */
    public String toPersistance() {
        return name();
    }
}
