/*
 * Single-method contract for processing an entity's tree properties per scene.
 */
package com.dornemex.abi.data.model.runtime.process;

import com.dornemex.abi.data.model.designtime.AbstractEntity;

public interface ITreePropertyProcessor {

	/**
	 * 对树形字段进行处理
	 */
	void fixTreeProperty(BoxFixScene fixScene, AbstractEntity entity);

}
