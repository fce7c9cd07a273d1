/*
 * The handler marks saved entities ADD and removed or theme-deleted entities DELETE.
 */
package com.dornemex.abi.manage.handler.convertQSHandler.model;

public enum  ConvertStateEnum {

    /**
     * 新增
     */
    ADD,
    /**
     * 删除
     */
    DELETE;
}
