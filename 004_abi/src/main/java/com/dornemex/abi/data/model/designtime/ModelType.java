package com.dornemex.abi.data.model.designtime;

/**
 * The lowercase constant names are what name() and valueOf use.
 */
public enum ModelType {
		/**
		 * 报表 dw_model
		 */
		dw_model,
		/**
		 * 标签模型 tag_model
		 */
		tag_model
	
}
