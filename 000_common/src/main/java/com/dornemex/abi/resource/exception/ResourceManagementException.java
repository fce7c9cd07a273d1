/*
 * Wraps any cause as a system exception that always carries the RESOURCE_PROGRAM_EXCEPTION error
 * code.
 */
package com.dornemex.abi.resource.exception;

import com.dornemex.abi.common.exception.AbstractSystemException;

/**
 * 资源管理（资源信息的查询、移交、重命名等）中的程序异常
 */
public class ResourceManagementException extends AbstractSystemException {

    private static final long serialVersionUID = -1843226754170093251L;

    public ResourceManagementException(Throwable e) {
        super(e, ErrorCode.RESOURCE_PROGRAM_EXCEPTION);
    }
}
