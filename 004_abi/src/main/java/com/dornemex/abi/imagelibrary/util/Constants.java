/*
 * Fixed names and limits for the image library: a meta file, resource and picture folders, a 300
 * width cap and the png type.
 */
package com.dornemex.abi.imagelibrary.util;

public class Constants {

    public static final String META_FILE_NAME = "package-meta.xml";

    public static final String RESOURCE_FOLDER = "resource";
    
    public static final String PICTURE_FOLDER = "picture";

    public static final int THUNBNAIL_MAX_WIDTH = 300;
    
    public static final String IMAGE_TYPE = "png";
}
