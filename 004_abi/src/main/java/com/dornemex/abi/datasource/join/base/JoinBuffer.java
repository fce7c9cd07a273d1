/*
 * In-memory buffer of rows grouped by join key. getNextValue walks the rows of a key with a single
 * shared index and records the key as visited; pollUnvisitedValue then drops all visited keys and
 * hands out the remaining rows one at a time, so a caller can emit rows that never matched.
 */
package com.dornemex.abi.datasource.join.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * join缓存
 *
 */
public final class JoinBuffer {

	/**
	 * 访问数据的游标索引
	 */
	private Integer visitingDataIndex = 0;
	
	/**
	 * 已经访问过的key
	 */
	private Set<Object> visitedKey;
	
	/**
	 * 内存数据源
	 */
	private Map<Object, List<Map<String, Object>>> memoryDatas;
	
	public JoinBuffer() {
		visitedKey = new HashSet<Object>();
		memoryDatas =  new HashMap<Object, List<Map<String, Object>>>();
	}
	
	public void addValues(Object key, Map<String, Object> rowData) {
		List<Map<String, Object>> values = memoryDatas.get(key);
		if (values == null) {
			values = new ArrayList<Map<String, Object>>();
			memoryDatas.put(key, values);
		}
		values.add(rowData);
	}

	/**
	 * 获取不可修改的数据集合
	 * 
	 * @return 不可修改的数据集合
	 */
	public Map<Object, List<Map<String, Object>>> getMemoryDatas() {
		return Collections.unmodifiableMap(memoryDatas);
	}
	
	public Set<Object> keyset() {
		return memoryDatas.keySet();
	}
	
	public boolean containsKey(Object key) {
		return memoryDatas.containsKey(key);
	}
	
	/**
	 * 获取当前key满足条件的下一行
	 * 
	 * @param key 关键字
	 * @return 当前key满足条件的下一行
	 */
	public Map<String, Object> getNextValue(Object key) {
		// A null key never matches and is not recorded as visited.
		if (key == null) {
			return null;
		}
		visitedKey.add(key);
		List<Map<String, Object>> values = memoryDatas.get(key);
		
		if (values == null || values.isEmpty()) {
			return null;
		}
		// The index is shared by every key, so resetVisitingDataIndex must run before walking
		// another key's list; for a key with 3 rows, calls return rows 0, 1 and 2 and then null.
		if (visitingDataIndex >= values.size()) {
			return null;
		}
		return values.get(visitingDataIndex++);
	}
	
	public boolean isEmpty() {
		return memoryDatas.isEmpty();
	}
	
	/**
	 * 重置正在访问的数据索引
	 */
	public void resetVisitingDataIndex() {
		visitingDataIndex = 0;
	}
	
	/**
	 * 移除已访问的key后，取一个未访问的值
	 * 
	 * @return 未访问的值
	 */
	public Map<String, Object> pollUnvisitedValue() {
		Map<String, Object> value = null;
		// Every key looked up through getNextValue is purged here before polling, even one that
		// had no rows.
		if (!visitedKey.isEmpty()) {
			for (Object key : visitedKey) {
				memoryDatas.remove(key);
			}
			visitedKey.clear();
		}
		
		// HashMap order decides which key is drained first; once the buffer is empty this returns
		// null.
		Iterator<Map.Entry<Object, List<Map<String, Object>>>> iterator = memoryDatas.entrySet().iterator();
		if (iterator.hasNext()) {
			Map.Entry<Object, List<Map<String, Object>>> entry = iterator.next();
			List<Map<String, Object>> values = entry.getValue();
			value = values.remove(0);				
			if (values.isEmpty()) {
				memoryDatas.remove(entry.getKey());
			}
		}
		return value;
	}
}
