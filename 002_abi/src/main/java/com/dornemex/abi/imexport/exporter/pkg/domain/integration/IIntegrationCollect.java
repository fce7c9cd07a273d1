/*
 * Callback that adds data to a PackageMeta; IntegrationCollectHelper invokes every registered one.
 */
package com.dornemex.abi.imexport.exporter.pkg.domain.integration;

import com.dornemex.abi.imexport.model.PackageMeta;

/**
 * 把集成类型，添加到PackageMeta中去
 */
public interface IIntegrationCollect {

	void collect(PackageMeta packageMeta);
	
}
