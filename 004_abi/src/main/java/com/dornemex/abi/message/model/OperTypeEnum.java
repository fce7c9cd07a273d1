package com.dornemex.abi.message.model;

/**
 * 共享操作类型
 */
public enum OperTypeEnum {
	
	/**
	 * Grant and revoke come in pairs, each DEL_ constant reversing the one before it.
	 */
	AUTH_PUBLIC_DB,	//授权公共数据库
	DEL_AUTH_PUBLIC_DB, //删除授权公共数据库

	AUTH_PUBLIC_SQ,	//所有人可见
	DEL_AUTH_PUBLIC_SQ; //回收授权
}
