/*
 * Reads an entity's error state and description, treating absent error info as no error.
 */
package com.dornemex.abi.data.util;

import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.EntityErrorInfo;
import com.dornemex.abi.data.model.designtime.EntityErrorState;

/**
 *        实体对象校验错误实用类
 */
public class EntityErrorHelper {

    /**
     * 是否存在错误
     */
    public static boolean isErrorExist(AbstractEntity entity) {
        // True only when a state is present; error info with a null state counts as no error.
        return getErrorState(entity) != null;
    }

    /**
     * 获取实体对象的错误状态
     */
    public static EntityErrorState getErrorState(AbstractEntity entity) {
        EntityErrorInfo errors = entity.getErrorInfo();
        if (errors == null) {
            return null;
        }
        return errors.getErrorState();
    }

    /**
     * 获取实体对象的错误描述
     */
    public static String getErrorDesc(AbstractEntity entity) {
        EntityErrorInfo errors = entity.getErrorInfo();
        if (errors == null) {
            // No error info means no description; the entity itself must be non-null.
            return null;
        }
        return errors.getErrorDesc();
    }
}
