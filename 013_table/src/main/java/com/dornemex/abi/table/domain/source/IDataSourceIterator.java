/*
 * Pull-style row cursor over a source, where each row is a map from column name to value, and
 * close ends the iteration.
 */
package com.dornemex.abi.table.domain.source;

import com.dornemex.abi.data.exception.AbstractSourceException;

import java.util.Map;

public interface IDataSourceIterator {

	boolean hasNext() throws InterruptedException, AbstractSourceException;

	Map<String, Object> next() throws AbstractSourceException;

	void close();

}
