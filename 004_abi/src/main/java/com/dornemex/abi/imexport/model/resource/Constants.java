/*
 * Shared names for the import/export package: the meta XML file name, the folder names that make
 * up zip entry paths, and the suffixes added to resource ids to name the exported files.
 */
package com.dornemex.abi.imexport.model.resource;

/**
 * 与导入导出相关的常量类
 */
public class Constants {

    /**
     * Zip entry layout: pictures go under resource/picture and map files under resource/map,
     * joined with '/'.
     */
    public static final String META_FILE_NAME = "package-meta.xml";

    public static final String RESOURCE_FOLDER = "resource";

    public static final String PICTURE_FOLDER = "picture";

    public static final String MAP_FOLDER = "map";

    public static final String THUMBNAIL_FOLDER = "thumbnail";

    /**
     * Each map file kind gets its own suffix added straight to the map id. For example, id m1
     * gives m1.model, m1.svg, m1.config, m1.thumbnail and m1.background-image.
     */
    public static final String MAP_MODEL_FILE_NAME_EXTENSION = ".model";

    public static final String MAP_SVG_FILE_NAME_EXTENSION = ".svg";

    public static final String MAP_CONFIG_FILE_NAME_EXTENSION = ".config";

    public static final String MAP_THUMBNAIL_FILE_NAME_EXTENSION = ".thumbnail";

    public static final String MAP_BACKGROUND_IMAGE_FILE_NAME_EXTENSION = ".background-image";

    public static final String THUMBNAIL_FILE_NAME_EXTENSION = ".png";
}
