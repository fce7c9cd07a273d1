package com.dornemex.abi.data.model.runtime.db;

/**
 * 针对DW驱动的过滤器
 */
public class DWDBLogicalFilter extends DBLogicalFilter {

}
