/*
 * Holds a shared spaceId string used for the common-folder space.
 */
package com.dornemex.abi.collaboration.model;

public abstract class Constant {

    // 常用文件夹的默认spaceId,常用文件的spaceId = 0
    public static String SPACE_COMMON_ID =  "0";

}
