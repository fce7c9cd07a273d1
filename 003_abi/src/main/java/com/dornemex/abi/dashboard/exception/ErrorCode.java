/*
 * Package-private error codes for dashboard exceptions, each an offset from PREFIX; for example
 * MODEL_PARSE is 900000 + 1001 = 901001, and the catch-all DASHBOARD is 999000.
 */
package com.dornemex.abi.dashboard.exception;

class ErrorCode {
	final static int PREFIX = 900_000;
	final static int DASHBOARD = PREFIX + 99_000;

	final static int MODEL_PARSE = PREFIX + 1001;//Dashboard父异常
	final static int MODEL_TOO_MODERN = PREFIX + 1002;//当前版本过老，无法解析（子异常）

	final static int FILTER_PREPARED_VALUE = PREFIX + 2001; //筛选值预处理异常
	final static int FILTER_PREPARED_VALUE_TOO_MANY_ITEMS = PREFIX + 2002; //筛选值预处理异常，超过最大的指定数量
}
