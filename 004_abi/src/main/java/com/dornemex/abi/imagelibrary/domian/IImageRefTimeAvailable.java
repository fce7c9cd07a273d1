/*
 * Declares one operation, refTime, mapping an id string to an int and allowed to throw SQL and
 * integrated exceptions.
 */
package com.dornemex.abi.imagelibrary.domian;

import com.dornemex.abi.common.exception.AbstractIntegratedException;

import java.sql.SQLException;

public  interface IImageRefTimeAvailable {

	public int refTime(String fid) throws AbstractIntegratedException, SQLException;
}
