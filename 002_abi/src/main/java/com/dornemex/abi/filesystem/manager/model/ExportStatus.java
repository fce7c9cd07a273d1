/*
 * For key k the three session keys are "abi.export.status.k", "abi.export.errorcode.k" and
 * "abi.export.errormessage.k". Their distinct prefixes keep them apart.
 */
package com.dornemex.abi.filesystem.manager.model;

/**
 * 导出（缓存写文件）的状态，以 name() 存在会话中；各键由缓存键派生
 */
public enum ExportStatus {

    EXPORTING,

    FINISH,

    EXCEPTION;

    private static final String KEY_PREFIX = "abi.export.";

    public static String getExportStatusKey(String key) {
        return KEY_PREFIX + "status." + key;
    }

    public static String getExportErrorCodeKey(String key) {
        return KEY_PREFIX + "errorcode." + key;
    }

    public static String getExportErrorMessageKey(String key) {
        return KEY_PREFIX + "errormessage." + key;
    }
}
