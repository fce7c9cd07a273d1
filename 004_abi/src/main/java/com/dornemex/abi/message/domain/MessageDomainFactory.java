/*
 * Picks the message domain class by bizType. regist stores, per bizType, the class's public
 * constructor taking (UserContext, IDBExecutor, ITransactionManagement), and createMessageDomain
 * calls that constructor with the caller's collaborators. A bizType must be registered before
 * creation, or the common domain is returned.
 */
package com.dornemex.abi.message.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class MessageDomainFactory {
	private static Map<String, Constructor<? extends IMessageDomain>> MESSAGE_DOMAIN_CLASS_MAP;
	static {
		MESSAGE_DOMAIN_CLASS_MAP = new HashMap<String, Constructor<? extends IMessageDomain>>();
	}

	public static IMessageDomain createMessageDomain(UserContext userContext, IDBExecutor dbExecutor,
			ITransactionManagement tx, String bizType) {
		Constructor<? extends IMessageDomain> constructor = MESSAGE_DOMAIN_CLASS_MAP.get(bizType);
		// An unregistered bizType falls back to CommonMessageDomain instead of failing.
		if (constructor == null) {
			return new CommonMessageDomain(userContext, dbExecutor, tx);
		}
		try {
			return constructor.newInstance(userContext, dbExecutor, tx);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void regist(String bizType, Class<? extends IMessageDomain> clazz) {
		try {
			// Throws a RuntimeException here if the class has no such public constructor;
			// registering the same bizType again replaces the earlier entry.
			Constructor<? extends IMessageDomain> constructor = clazz.getConstructor(UserContext.class,
					IDBExecutor.class, ITransactionManagement.class);
			MESSAGE_DOMAIN_CLASS_MAP.put(bizType, constructor);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
}
