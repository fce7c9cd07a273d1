/*
 * Closed set of persistent kinds. The private constructor means only the constants below exist,
 * each with an index from 101 up and its own sub-folder, and isTemporary always returns false.
 */
package com.dornemex.abi.filesystem.manager.model;

/**
 * Kinds of persistent files: data files of the data modeling, published data, images, maps,
 * code and font libraries, knowledge files and the data table databases.
 */
public final class PersistentFileType extends AbstractFileType {

    /**
     * Indices here run from 101 to 111 and do not overlap TempFileType's 1 to 6, so among the
     * shown kinds an index identifies exactly one kind.
     */
    public static final PersistentFileType DATAMODELING_QS = new PersistentFileType(101, "datamodelingqs");

    public static final PersistentFileType DATAMODELING_DS = new PersistentFileType(102, "datamodelingds");

    public static final PersistentFileType EMBEDDED_PUB_QS = new PersistentFileType(103, "embeddedpubqs");

    public static final PersistentFileType MAP = new PersistentFileType(104, "map");

    public static final PersistentFileType CARD_THUMBNAIL = new PersistentFileType(105, "cardthumbnail");

    public static final PersistentFileType LAPP_THUMBNAIL = new PersistentFileType(106, "lappthumbnail");

    public static final PersistentFileType IMAGE_LIBRARY = new PersistentFileType(107, "imagelibrary");

    public static final PersistentFileType CODE_LIB = new PersistentFileType(108, "codelib");

    public static final PersistentFileType FONT_LIB = new PersistentFileType(109, "fontlib");

    public static final PersistentFileType KNOWLEDGE = new PersistentFileType(110, "knowledge");

    public static final PersistentFileType DATATABLE_DUCKDB = new PersistentFileType(111, "datatableduckdb");

    /**
     * Private, so no further instances exist. With no equals override in the hierarchy, kinds
     * compare by identity and == agrees with equals.
     */
    private PersistentFileType(int typeIndex, String subFolder) {
        super(typeIndex, subFolder);
    }

    @Override
    public boolean isTemporary() {
        return false;
    }
}
