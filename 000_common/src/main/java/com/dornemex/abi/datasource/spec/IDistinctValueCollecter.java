/*
 * Callback for IDataSourceVisitor.collectDistinctValue; each map uses field full names as keys.
 */
package com.dornemex.abi.datasource.spec;

import java.util.Map;

/**
 * Receives the distinct values of fields, one map (field full name to value) at a time, until it
 * says to stop.
 */
public interface IDistinctValueCollecter {

    void collect(Map<String, Object> values);

    boolean isBreak();
}
