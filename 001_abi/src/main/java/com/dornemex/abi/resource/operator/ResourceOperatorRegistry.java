/*
 * Static, process-wide table from resource type to content operator, filled through register and
 * read through getOperator. Registering a null operator is ignored, and registering a type again
 * replaces its operator. An unregistered type yields null.
 */
package com.dornemex.abi.resource.operator;

import com.dornemex.abi.resource.model.ResourceType;

import java.util.HashMap;
import java.util.Map;

/**
 * 资源操作器注册表
 * <p>
 * 维护 ResourceType → ResourceContentOperator 的映射。
 * </p>
 */
public class ResourceOperatorRegistry {

	private static final Map<ResourceType, ResourceContentOperator> OPERATOR_MAP = new HashMap<>(4);

	/**
	 * 注册资源类型对应的操作器，操作器为 null 时忽略
	 */
	public static void register(ResourceType resourceType, ResourceContentOperator operator) {
		if (operator != null) {
			OPERATOR_MAP.put(resourceType, operator);
		}
	}

	/**
	 * 获取操作器
	 */
	public static ResourceContentOperator getOperator(ResourceType resourceType) {
		return OPERATOR_MAP.get(resourceType);
	}

}
