/*
 * Holds integer error codes for import and export failures as public static constants, grouped by
 * comments into one general code, export codes and import codes. It has no behaviour of its own,
 * so new codes only need a unique value here.
 */
package com.dornemex.abi.imexport.exception;

public class ImExportErrorCode {

    public static final int EXCEPTION = 9000000;//未知异常

    //导出异常
    public static final int EXPORT_EXCEPTION = 9010000;
    public static final int EXPORT_QS_EXCEPTION = 9010001;
    public static final int CAN_NOT_CONNECT_NETWORK = 9010002;
    //导入异常
    public static final int IMPORT_EXCEPTION = 9020000;//导入未知异常
    public static final int IMPORT_CACHE_NOT_FOUND_EXCEPTION = 9020001; //导入解压缓存丢失
    public static final int IMPORT_META_FILE_EXCEPTION = 9020002;//导入meta读取异常

    public static final int IMPORT_META_TYPE_EXCEPTION = 9020003;// 导入的meta格式不正确

    public static final int PARSE_META_EXCEPTION = 9020004;// 解析meta文件异常

    public static final int IMPORT_SUBJECT_EXCEPTION = 9020005;// 创建专题错误

    public static final int IMPORT_DASHBOARD_EXCEPTION=9002006;//导入仪表盘错误

    public static final int IMPORT_SUBJECT_PUBLISH_EXCEPTION = 9002007;// 导入发布的专题错误

    public static final int IMPORT_DASHBOARD_PUBLISH_EXCEPTION = 9002008;// 导入发布的仪表盘错误

    public static final int IMPORT_NO_INFO_FOUND_EXCEPTION = 9002009;// 导入不存在的专题或仪表盘

}
