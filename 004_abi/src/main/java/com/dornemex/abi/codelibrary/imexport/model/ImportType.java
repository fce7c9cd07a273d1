/*
 * Lists the three import choices; the enum attaches no behavior to them.
 */
package com.dornemex.abi.codelibrary.imexport.model;

/**
 * 导入选项枚举类
 *
 */
public enum ImportType {
    INITIAL,
    OVERWRITE,
    IGNORE;
}
