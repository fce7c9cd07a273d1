/*
 * Holds the numeric error codes for the resource statistics module.
 */
package com.dornemex.abi.manage.resourcestatistics.exception;

public class ErrorCode {

    public final static int NO_RESOURCE_STATISTICS_PERM = 1200001; //没有操作“资源统计信息”的权限
    
}
