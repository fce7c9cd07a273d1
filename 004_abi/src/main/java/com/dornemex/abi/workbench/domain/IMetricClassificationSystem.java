package com.dornemex.abi.workbench.domain;

import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.workbench.model.IListItem;

import java.util.List;

/**
 * 获取指标分类体系列表接口
 * 
 *
 */
public interface IMetricClassificationSystem {
	
	/**
	 * 获取指标分类体系列表
	 * @return
	 * @throws AbstractException
	 */
	List<IListItem> loadMetricSystems() throws AbstractException;
}
