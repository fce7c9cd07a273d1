/*
 * Closed set of temporary kinds with indices 1 to 6. The private constructor allows no others, and
 * isTemporary always returns true.
 */
package com.dornemex.abi.filesystem.manager.model;

/**
 * Kinds of temporary files: uploads, exports, intermediate data files and caches.
 */
public final class TempFileType extends AbstractFileType {

    /**
     * Index and folder are fixed here, and toString of each constant gives the folder name, for
     * example "tempqs" for TEMP_QS.
     */
    public static final TempFileType UPLOAD = new TempFileType(1, "upload");

    public static final TempFileType EXPORT = new TempFileType(2, "export");

    public static final TempFileType TEMP_QS = new TempFileType(3, "tempqs");

    public static final TempFileType DS_CACHE = new TempFileType(4, "dscache");

    public static final TempFileType DSB_CACHE = new TempFileType(5, "dsbcache");

    public static final TempFileType EXHIBITION = new TempFileType(6, "exhibition");

    private TempFileType(int typeIndex, String subFolder) {
        super(typeIndex, subFolder);
    }

    @Override
    public boolean isTemporary() {
        return true;
    }
}
