package com.dornemex.abi.data.model.designtime;

/**原始值比较  or 指定值比较 */
public enum CompareType {
	//原始值比较
	RAW,
	//指定值比较
	APPOINTED;
	
}
