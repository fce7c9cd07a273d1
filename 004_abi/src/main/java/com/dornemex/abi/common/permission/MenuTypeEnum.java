/*
 * Lists the menus the deciders check. NONE has no case in checkPermission, and only the method
 * decider grants it.
 */
package com.dornemex.abi.common.permission;

/**
 * 菜单类型
 */
public enum MenuTypeEnum {
    
    MACRO,
    
    DB_MANAGE,
    
    IMAGE_LIBRARY,
    
    FONT_LIBRARY,
    
    CODE_LIBRARY,
    
    PUBLISH_PERM,
    
    QING_RESOURCE_STATISTICS,
    
    QING_ACCESS_ANALYSIS,
    
    NONE,
    
    DATA_CONNECTION

}
