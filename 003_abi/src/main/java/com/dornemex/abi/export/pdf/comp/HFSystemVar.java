package com.dornemex.abi.export.pdf.comp;

/**
 * PDF导出中页眉页脚内支持的系统变量
 * 系统变量利用正则&\[[a-zA-Z]+\]匹配
 */
public enum HFSystemVar {
	PAGE,//页码
	PAGECOUNT,//总页数
	DATE, //打印日期
	TIME;//打印时间
	
	/**
	 * Token as written in header or footer text, e.g. PAGE gives &[PAGE].
	 */
	public String getName(){
		return "&["+name()+"]";
	}
}
