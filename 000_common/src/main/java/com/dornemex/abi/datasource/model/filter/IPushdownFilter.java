package com.dornemex.abi.datasource.model.filter;

import com.dornemex.abi.datasource.meta.DSFieldKey;

import java.util.Set;

/**
 * A filter that a data source applies while reading its rows.
 */
public interface IPushdownFilter {

    /**
     * The fields the filter reads.
     */
    Set<DSFieldKey> getAssociatedFields();
}
