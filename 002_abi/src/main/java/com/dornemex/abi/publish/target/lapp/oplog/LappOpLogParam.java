/*
 * Holds the placeholder text used as the default op-log parameter description.
 */
package com.dornemex.abi.publish.target.lapp.oplog;

public class LappOpLogParam {

    /**
     * 操作日志dirDesc有且只有一个参数修改
     */
    public static final String SINGLE_PARAM = "“$param”";

}
