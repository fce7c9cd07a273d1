/*
 * Read-only view shared by the flat and tree option lists, so a consumer can walk options and
 * their selected flags without knowing which kind of list it has.
 */
package com.dornemex.abi.core.model.exhibition.common.filter;

import java.util.List;

/**
 * 离散的可选值：一组可选项
 */
public interface IDiscretePreparedValue {

    List<? extends IDiscreteItem> getValues();

    /**
     * 一个可选项
     */
    interface IDiscreteItem {

        String getValue();

        String getText();

        boolean isSelected();
    }
}
