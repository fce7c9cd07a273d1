/*
 * Integer error codes for the code-library module. 40280001–40280003 cover reading and writing
 * import/export packages and importing code, 4028001x cover single codes, and 4028002x cover
 * categories. ReadPackageErrorException and WritePackageErrorException use the first two, and
 * CodeLibException takes any of them.
 */
package com.dornemex.abi.codelibrary.exception;

public class ErrorCode {

    /**
     * 导入时，读取导入包发生异常
     */
    public static final int READ_PACKAGE_ERROR = 40280001;

    /**
     * 写入导出包发生异常
     */
    public static final int WRITE_PACKAGE_ERROR = 40280002;

    /**
     * 导入代码时异常
     */
    public static final int IMPORT_CODE_ERROR = 40280003;

    /**
     * 目标代码不存在
     */
    public static final int CODE_NOT_EXISTS = 40280010;

    /**
     * 重复的代码
     */
    public static final int CODE_DUPLICATED = 40280011;

    /**
     * 不允许操作预置代码
     */
    public static final int OPERATE_PRESET_CODE_NOT_ALLOWED = 40280012;

    /**
     * 目标类别不存在
     */
    public static final int CATEGORY_NOT_EXISTS = 40280020;

    /**
     * 重复的类别
     */
    public static final int CATEGORY_DUPLICATED = 40280021;

    /**
     * 不合法的分类名称
     */
    public static final int CATEGORY_NAME_INVALID = 40280022;

    /**
     * 分类层级超过最大限制
     */
    public static final int CATEGORY_LEVEL_EXCEEDED = 40280023;

    /**
     * 不能删除非空的分类
     */
    public static final int DELETE_NON_EMPTY_CATEGORY_NOT_ALLOWED = 40280024;

}
