/*
 * Base for macro failures: constructors add ErrorCode.MACRO_ERROR (2013000) to the sub-code, so
 * 601 becomes 2013601. The exception can also carry per-parameter messages keyed by parameter
 * name.
 */
package com.dornemex.abi.data.exception;

import java.util.HashMap;
import java.util.Map;

public class AbstractMacroException extends AbstractSourceException {
    private static final long serialVersionUID = 7796983165502257246L;
    private Map<String, String> exceptionMassageMap;

    /**
     * 添加异常信息
     * 
     * @param name 参数名
     * @param message 信息
     */
    public void putExceptionMassageMap(String name, String message) {
        getExceptionMassageMap().put(name, message);
    }

    /**
     * 获取异常信息
     * 
     * @return Map<String,String>
     */
    public Map<String, String> getExceptionMassageMap() {
        // The map is created on the first read or write, so callers never get null and
        // putExceptionMassageMap and the getter share one map; a repeated name replaces its
        // earlier message.
        if (exceptionMassageMap == null) {
            exceptionMassageMap = new HashMap<>();
        }
        return exceptionMassageMap;
    }

    /**
     * @param e .
     * @param errorCode
     */
    protected AbstractMacroException(Throwable e, int errorCode) {
        super(e, ErrorCode.MACRO_ERROR + errorCode);
    }

    /**
     * @param errorCode
     */
    protected AbstractMacroException(int errorCode) {
        super(ErrorCode.MACRO_ERROR + errorCode);
    }
    
    /**
     * @param messages
     * @param errorCode
     */
    protected AbstractMacroException(String messages, int errorCode) {
        super(messages, ErrorCode.MACRO_ERROR + errorCode);
    }
}
