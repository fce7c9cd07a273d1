/*
 * Read-only view of one page of results plus totals; PageImpl implements it.
 */
package com.dornemex.abi.lightapp.model.page;

import java.util.List;

/**
 * 一页数据
 */
public interface Page<T> {

    List<T> getContent();

    long getTotalElements();

    int getTotalPages();

    int getNumber();

    int getSize();
}
