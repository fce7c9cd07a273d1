/*
 * Subclasses override onClientClosed as needed and must supply getListenerKey, which the manager
 * uses as the registration key.
 */
package com.dornemex.abi.common.framework.manage;

import com.dornemex.abi.common.context.UserContext;

/**
 * 终端（客户端）关闭监听：终端断开后，清理为它保留的资源。按监听键注册，同一键只保留一个监听
 */
public abstract class ClientClosedListenerAdapter {

	/**
	 * 终端关闭后调用，默认什么也不做
	 */
	public void onClientClosed(UserContext userContext, String clientId) {
	}

	public abstract String getListenerKey();
}
