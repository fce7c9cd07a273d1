/*
 * Holds the numeric error codes that the theme management exceptions pass to their base class.
 * Codes 10100xx cover theme, group and space errors, 10201xx import, 10202xx export and 10300xx
 * license. 1099000 is the fallback for unknown program errors.
 */
package com.dornemex.abi.manage.exception;

/**
 * Package-private, so only exception classes in this package can reference these codes directly.
 */
class ErrorCode {
    
    //专题目录重名
    public static final int THEME_GROUP_DUPLICATE_NAME = 1010001;
    //专题目录非空
    public static final int THEME_GROUP_NOT_EMPTY = 1010002;
    //专题名称重复
    public static final int THEME_ITEM_DUPLICATE_NAME = 1010003;
    //专题不存在
    public static final int THEME_ITEM_NOT_FOUND = 1010004;
    //文件数超限
    public static final int THEME_FILE_LIMIT = 1010005;
    //目录不存在
    public static final int THEME_GROUP_NOT_FOUND = 1010006;
    //不存在目录空间
    public static final int THEME_SPACE_NOT_FOUND = 1010009;
    //目录空间 - 不支持的操作类型
    public static final int THEME_OPERATE_NOT_SUPPORTED = 1010010;
    //没有操作权限
    public static final int THEME_NO_PERMISSION = 1010011;
    //专题名字长度超限
    public static final int THEME_NAME_LIMIT_LENGTH = 1010012;
    //仪表盘不存在
    public static final int DASHBOARD_NOT_FOUND = 1010013;
    
    //导入专题
    public static final int IMPORT_THEME = 1020100;
    //导入专题-文件太大
    public static final int IMPORT_THEME_FILE_SIZE_LIMIT = 1020101;
    //导入专题-文件解析错误
    public static final int IMPORT_THEME_FILE_PARSE = 1020102;
    
    //导出专题
    public static final int EXPORT_THEME = 1020200;
    
    //license相关
    //加密license检查报错
    public static final int ENCRYPTED_LICENSE_CHECK_EXCEPTION = 1030001;
    
    //程序错误 - 专题发生未知的错误
    public static final int THEME_PROGRAM_EXCEPTION = 1099000;
}
