/*
 * One shared instance keeps listeners by key in registration order. Registering under a key
 * already present replaces the old listener, which keeps its original position. Firing works on a
 * snapshot taken under the lock, so listeners run without holding it and may register others
 * meanwhile.
 */
package com.dornemex.abi.common.framework.manage;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.util.LogUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 终端状态监听的注册与通知
 */
public class ClientStateListenerMgr {

	private static final ClientStateListenerMgr INSTANCE = new ClientStateListenerMgr();

	/**
	 * Guarded by this object's monitor: both registration and the snapshot lock on it.
	 */
	private final Map<String, ClientClosedListenerAdapter> listeners = new LinkedHashMap<String, ClientClosedListenerAdapter>();

	private ClientStateListenerMgr() {
	}

	public static ClientStateListenerMgr getInstance() {
		return INSTANCE;
	}

	public synchronized void registerListener(ClientClosedListenerAdapter listener) {
		listeners.put(listener.getListenerKey(), listener);
	}

	/**
	 * 通知所有监听某终端已关闭；一个监听出错不影响其余监听
	 */
	public void fireClientClosed(UserContext userContext, String clientId) {
		List<ClientClosedListenerAdapter> current;
		synchronized (this) {
			// A listener registered while the loop below runs is not called for this client.
			current = new ArrayList<ClientClosedListenerAdapter>(listeners.values());
		}
		for (ClientClosedListenerAdapter listener : current) {
			try {
				listener.onClientClosed(userContext, clientId);
			} catch (RuntimeException e) {
				LogUtil.error("client closed listener " + listener.getListenerKey() + " failed", e);
			}
		}
	}
}
