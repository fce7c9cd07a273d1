/*
 * Constants for the open API data source: the path suffixes for row-count and data requests, the
 * request parameter names for table, page number, page size and selected fields, and the page-size
 * bounds.
 */
package com.dornemex.abi.data.domain.source.api.constant;

public class OpenAPIConstant {

	public static final int DATACOUNT_LIMIT = 2000;
	
	public static final String ROW_COUNT = "/row_count";
	
	public static final String DATA = "/data";
	
	public static final String TABLE = "table";
	
	public static final String PAGE_NO = "pageNo";
	
	public static final String PAGE_SISE = "pageSize";
	
	public static final String SELECTED_FIELDS = "selectedFields";
	
	public static final String SLASH = "/";
	
	/**
	 * Restful api 默认边界
	 */
	public static final Integer MIN_PAGESIZE = 2000;
	
	/**
	 * Restful api 最大值边界
	 */
	public static final Integer MAX_PAGESIZE = 20000;
	
}
