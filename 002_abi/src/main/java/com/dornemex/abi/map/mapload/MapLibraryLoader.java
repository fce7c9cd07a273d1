/*
 * Supplies the two hooks the base map loader needs: the URL prefix of this service, and a database
 * executor taken from the registered DB strategy.
 */
package com.dornemex.abi.map.mapload;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.strategy.ICustomDBStrategy;
import kd.bos.url.UrlService;

/**
 * 
 * <pre>
 * Description: 地图库加载器，从本服务的地图库读取地图文件
 * </pre>
 */
public class MapLibraryLoader extends AbstractMapLibraryLoader {

	@Override
	protected String getServicePrefixUrl() {
		String contextUrl = UrlService.getDomainContextUrl();
		// Drops one trailing slash, so "/ctx/" becomes "/ctx" and "/ctx" stays unchanged.
		return contextUrl.endsWith("/") ? contextUrl.substring(0, contextUrl.length() - 1) : contextUrl;
	}

	@Override
	protected IDBExecutor getDBExecutor() {
		return CustomStrategyRegistrar.getStrategy(ICustomDBStrategy.class).getDBExecutor();
	}
}
