/*
 * Defines persistence for one integer state per user, keyed by user ID: read the record, change
 * its state, or add a new one.
 */
package com.dornemex.abi.manage.imexport.dao;

import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.manage.model.ThemeSysPkgStatePO;

import java.sql.SQLException;

public interface IThemeSysPkgStateDao {

	public ThemeSysPkgStatePO findData(String userID) throws AbstractIntegratedException, SQLException;

	public void update(String userID, int state) throws AbstractIntegratedException, SQLException;

	public void insert(String userID, int state) throws AbstractIntegratedException, SQLException;
}
