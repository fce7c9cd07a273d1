/*
 * Config query prefix ending at IN, awaiting an appended placeholder list.
 */
package com.dornemex.abi.config.dao;

public class SQLConstant {

    public static final String GET_CONFIG_BY_KEYS = "SELECT FKEY, FVALUE FROM T_ABI_CONFIG WHERE FKEY IN ";
}
