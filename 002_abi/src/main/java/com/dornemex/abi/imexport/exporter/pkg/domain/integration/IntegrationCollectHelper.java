/*
 * Static registry holding one IIntegrationCollect per IntegratedType; collect passes the same
 * PackageMeta to every registered collector in ConcurrentHashMap iteration order, which is
 * unspecified, and does nothing when the map is empty.
 */
package com.dornemex.abi.imexport.exporter.pkg.domain.integration;

import com.dornemex.abi.imexport.model.PackageMeta;
import com.dornemex.abi.imexport.model.integration.IntegratedType;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class IntegrationCollectHelper {

	private static ConcurrentMap<IntegratedType, IIntegrationCollect> collectors = new ConcurrentHashMap<>();

	private IntegrationCollectHelper() {

	}

	public static void collect(PackageMeta meta) {
		if (collectors.isEmpty()) {
			return;
		}
		Set<Map.Entry<IntegratedType, IIntegrationCollect>> entrys = collectors.entrySet();
		for (Map.Entry<IntegratedType, IIntegrationCollect> entry : entrys) {
			entry.getValue().collect(meta);
		}
	}

	public static void regist(IntegratedType type, IIntegrationCollect collector) {
		// putIfAbsent keeps the first collector registered for a type and silently ignores any
		// later one.
		collectors.putIfAbsent(type, collector);
	}

}
