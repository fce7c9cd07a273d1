/*
 * Holds the shared names used when a package is imported or exported: the metadata file name,
 * folder names, file extensions, a separator character, keys for the initial and final schema IDs,
 * and two internal schema sequence numbers. Every member is a compile-time constant, so the class
 * is only read and never instantiated.
 */
package com.dornemex.abi.imexport.model;

public class Constants {

    public static final String META_FILE_NAME = "package-meta.xml";

    /**
     * Bare folder names with no separator, so a path needs SEPARATE_SIGN or another joiner between
     * parts.
     */
    public static final String MODEL_FOLDER = "model";
    public static final String SCHEMA_FOLDER = "schema";
    public static final String DS_FOLDER = "ds";
    public static final String QS_FOLDER = "qs";
    public static final String RESOURCE_FOLDER = "resource";
    public static final String PICTURE_FOLDER = "picture";
    public static final String MAP_FOLDER = "map";

    public static final String THUMBNAIL_FOLDER = "thumbnail";
    /**
     * The filter folder is named "bill", while filter files use the ".filter" extension.
     */
    public static final String FILTER_FOLDER = "bill";

    // 自助分析的主题建模
    public static final String SUBJECT_MODEL_FILE_EXTENSION = ".dm";
    // 可视化展现的数据集
    public static final String DSB_MODEL_FILE_EXTENSION = ".dsb";
    // 快速查询
    public static final String QS_FILE_EXTENSION = ".qs";
    /**
     * Each extension includes its leading dot, so appending one to a base name such as "abc" gives
     * "abc.schema" with no extra dot.
     */
    public static final String SCHEMA_FILE_EXTENSION= ".schema";
    public static final String THUMBNAIL_FILE_NAME_EXTENSION = ".png";
    public static final String FILTER_FILE_NAME_EXTENSION = ".filter";
    public static final String MAP_MODEL_FILE_NAME_EXTENSION = ".model";
    public static final String MAP_SVG_FILE_NAME_EXTENSION = ".svg";
    public static final String MAP_CONFIG_FILE_NAME_EXTENSION = ".config";
    public static final String MAP_THUMBNAIL_FILE_NAME_EXTENSION = ".thumbnail";
    public static final String MAP_BACKGROUND_IMAGE_FILE_NAME_EXTENSION = ".background-image";
    public static final String TRACE = "trace"; // 切片统计
    public static final String TRACE_FILE_EXTENSION = ".trace";
    
    
    public static final char SEPARATE_SIGN = '/';

    /**
     * String keys for the initial and final schema IDs of the longer and square variants; they are
     * separate from the integer sequence numbers below.
     */
    public static final String LONGER_INIT_SCHEMA_ID = "longerInitSchemaId";
    public static final String SQUARE_INIT_SCHEMA_ID = "squareInitSchemaId";

    public static final String LONGER_FINAL_SCHEMA_ID = "longerFinalSchemaId";
    public static final String SQUARE_FINAL_SCHEMA_ID = "squareFinalSchemaId";

    /** 初始Schema的序列号(内部变量) */
    public static final int INIT_SCHEMA_SEQ = -1;
    /** 最终Schema的序列号(内部变量) */
    public static final int FINAL_SCHEMA_SEQ = -2;

}
