/*
 * Base of the file kinds. Each kind carries an index and a sub-folder name, both fixed at
 * construction, and subclasses decide only whether the kind is temporary.
 */
package com.dornemex.abi.filesystem.manager.model;

/**
 * A kind of file kept in the data folder. Each kind has its own sub-folder, and a type index that
 * is stored in place of the object (see the "typeIndex" of the JSON form).
 */
public abstract class AbstractFileType {

    private final int typeIndex;

    private final String subFolder;

    protected AbstractFileType(int typeIndex, String subFolder) {
        this.typeIndex = typeIndex;
        this.subFolder = subFolder;
    }

    public int getTypeIndex() {
        return typeIndex;
    }

    public String getSubFolder() {
        return subFolder;
    }

    /**
     * Temporary files live under the temp folder of the data folder and may be cleared at any
     * time; persistent files stay until deleted.
     */
    public abstract boolean isTemporary();

    /**
     * Printing a kind gives its folder name, for example "upload" for TempFileType.UPLOAD.
     */
    @Override
    public String toString() {
        return subFolder;
    }
}
