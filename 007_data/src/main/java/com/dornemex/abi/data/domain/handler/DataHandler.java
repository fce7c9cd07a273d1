/*
 * Contract for turning one row map into several rows, following the entity's column-to-row
 * definitions.
 */
package com.dornemex.abi.data.domain.handler;

import com.dornemex.abi.data.model.runtime.RuntimeEntity;

import java.util.List;
import java.util.Map;

public interface DataHandler {

	/**
	 * 行转列的数据结果封装成实体
	 */
	List<Map<String, Object>> columnToRow(Map<String, Object> rowMap, RuntimeEntity runtimeEntity);

}
