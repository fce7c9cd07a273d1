/*
 * Keeps a cache of design-time data objects for each client, keyed by entity number, so repeated
 * lookups from one client are served from memory. The static get and cache methods find or create
 * the client's cache under a lock on the strong map; when 100 clients are reached, all of its
 * entries spill into a weak map. Each cache schedules itself when created, and run either
 * reschedules while reads keep arriving or removes and clears the cache. A client-close listener,
 * registered in the static block, removes and closes a client's cache at once.
 */
package com.dornemex.abi.data.model.designtime;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.framework.manage.ClientClosedListenerAdapter;
import com.dornemex.abi.common.framework.manage.ClientStateListenerMgr;
import com.dornemex.abi.common.thread.DelayedRunnable;
import com.dornemex.abi.common.thread.GlobalScheduledExecutor;
import com.dornemex.abi.data.model.vo.DesigntimeDataObject;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**********************************************************
 * 用此类作为临时的设计对象缓存
 * 防止终端用户 每次单独调用服务端获取一个实体的实体元数据
 **********************************************************/
public class DesignObjectGlobalJvmCache implements DelayedRunnable {
	/**
	 * 最多缓存的 连接数
	 */
	private static final int MAX_CACHE_SIZE = 100;
	/**
	 * 单位缓存过期时间
	 */
	private static final long EXPIRE_TIME = 180000L;
	private String clientId;
	private long lastUpdateTime = System.currentTimeMillis();
	private Map<String, DesigntimeDataObject> entityDesignObjMap = new HashMap<String, DesigntimeDataObject>();
	private static Map<String, DesignObjectGlobalJvmCache> designObjectCacheMap;

	static{
		//注册监听当终端关闭连接后，及时关闭此缓存
		ClientStateListenerMgr.getInstance().registerListener(new DesignObjectCacheClientCloseListener());
		designObjectCacheMap=new HashMap<String, DesignObjectGlobalJvmCache>(MAX_CACHE_SIZE);
		// This assigns a field declared further down, which Java allows; because that declaration
		// has no initializer, the map set here is kept.
		weakDesignObjectCacheMap=new WeakHashMap<String, DesignObjectGlobalJvmCache>();
	}
	private static Map<String, DesignObjectGlobalJvmCache> weakDesignObjectCacheMap;
	private  volatile boolean closed = false;
	/**
	 * 防止客户端不停的去获取 服务端的对象资源 采用定时器方式，当定时器被定时 启动后就自动停止清空对应资源
	 */
	private DesignObjectGlobalJvmCache(String clientId) {
		this.clientId=clientId;
		GlobalScheduledExecutor.schedule(this);
	}
	/**
	 * 关闭此缓存
	 */
	public void closeCache(){
		synchronized (entityDesignObjMap) {
			// closed is set under the same lock that puts use, so once this returns no later
			// cacheDesignDataObj call can add entries.
			closed=true;
			entityDesignObjMap.clear();
		}
	}
	/**
	 * 获取缓存对象
	 * @param entityNumber
	 * @return
	 */
	public DesigntimeDataObject getDesignDataObj(String entityNumber){
		// Only reads refresh the timestamp; writes through cacheDesignDataObj do not extend the
		// cache's life.
		lastUpdateTime = System.currentTimeMillis();
		DesigntimeDataObject obj=null;
		synchronized (entityDesignObjMap) {
			 obj=entityDesignObjMap.get(entityNumber);
		}
		return obj;
	}
	/**
	 * 缓存的 实体元数据对象
	 * @param entityNumber
	 * @param designtimeDataObject
	 */
	void cacheDesignDataObj(String entityNumber,
			DesigntimeDataObject designtimeDataObject) {
		synchronized (entityDesignObjMap) {
			if (closed){
				return;
			}
			entityDesignObjMap.put(entityNumber, designtimeDataObject);
		}
	}
	public static void cacheDesignDataObj(String clientId,String entityNumber,
			DesigntimeDataObject designtimeDataObject){
		DesignObjectGlobalJvmCache cache=getDesignObjectCache( clientId);
		cache.cacheDesignDataObj(entityNumber, designtimeDataObject);
	}
	public static DesigntimeDataObject getDesignDataObj(String clientId,String entityNumber){
		DesignObjectGlobalJvmCache cache=getDesignObjectCache( clientId);
		return cache.getDesignDataObj( entityNumber);
	}
	private static DesignObjectGlobalJvmCache getDesignObjectCache(String clientId){
		DesignObjectGlobalJvmCache cache=null;
		synchronized (designObjectCacheMap) {
			cache=designObjectCacheMap.get( clientId);
			//当强联接中取出的资源为空时，从weakcache中 取数据
			if (null==cache){
				 cache=weakDesignObjectCacheMap.get( clientId);
			}
			if (null!=cache){
				// A hit from the weak map is put back into the strong map without the size check
				// that new caches go through below.
				designObjectCacheMap.put(clientId, cache);
				return cache;
			}
			cache=new DesignObjectGlobalJvmCache(clientId);
			int currentSize=designObjectCacheMap.size();
			if (currentSize<MAX_CACHE_SIZE){
				 designObjectCacheMap.put( clientId, cache);
			}else{
				// At the limit every strong entry moves to the weak map, where an entry can be
				// dropped once its key string is no longer strongly referenced.
				weakDesignObjectCacheMap.putAll(designObjectCacheMap);
				designObjectCacheMap.clear();
				designObjectCacheMap.put( clientId, cache);
			}
		}
		
		return cache;
	}
	/* (non-Javadoc)
	 * @see com.dornemex.abi.common.thread.DelayedRunnable#getDelayTime()
	 */
	@Override
	public long getDelayTime() {
		// Due EXPIRE_TIME after the last read: the delay from now until then.
		return lastUpdateTime+EXPIRE_TIME-System.currentTimeMillis();
	}
	/* (non-Javadoc)
	 * @see com.dornemex.abi.common.thread.DelayedRunnable#run()
	 */
	@Override
	public void run() {
		long duration=System.currentTimeMillis()-lastUpdateTime;
		// Example: a read 100000 ms ago gives 100000 < 180000, so the check is rescheduled; a
		// closed cache goes straight to cleanup.
		if (duration<EXPIRE_TIME&&!closed){
			GlobalScheduledExecutor.schedule(this);
			return;
		}
		synchronized (designObjectCacheMap){
			designObjectCacheMap.remove( clientId);
		}
		closeCache();
	}
	private static class DesignObjectCacheClientCloseListener extends ClientClosedListenerAdapter{

		@Override
		public void onClientClosed(UserContext userContext, String clientId) {
			synchronized (designObjectCacheMap ) {
				DesignObjectGlobalJvmCache cache=designObjectCacheMap.remove( clientId);
				if (null!=cache){
					cache.closeCache();
				}
			}
		}

		@Override
		public String getListenerKey() {
			
			return DesignObjectGlobalJvmCache.class.getName();
		}
		
	}
	
}
