package com.dornemex.abi.data.model.designtime;

/**
 * 字段扩展属性键值常量
 * 
 */
public class FieldExtendKeysConstant {

	/**
	 * 表述字段数据精度
	 */
	public static final String precision = "precision";

}
