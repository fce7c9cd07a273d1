/*
 * Contract for building a published item's data source from its loaded publish record, in the edit
 * or the view scene.
 */
package com.dornemex.abi.preparedata.handler.publish;

import com.dornemex.abi.preparedata.exception.PrepareDataException;
import com.dornemex.abi.publish.model.PublishPO;

/**
 * 已发布数据准备接口
 * 
 */
public interface IPublishDataPrepareHandler {
	public void createPublishDataSource(PublishPO publishPO, boolean isEditScene) throws PrepareDataException;
}
