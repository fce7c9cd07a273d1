/*
 * Keeps one integer state per user in T_ABI_Theme_Sys_Pkg_State through the injected IDBExecutor,
 * using parameterized SQL. insert and update are separate, so the caller must choose between them.
 * An UPDATE for a user with no row matches nothing, so that user needs insert first.
 */
package com.dornemex.abi.manage.imexport.dao;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.manage.model.ThemeSysPkgStatePO;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ThemeSysPkgStateDaoImpl implements IThemeSysPkgStateDao {

	private IDBExecutor dbExecutor;

	public ThemeSysPkgStateDaoImpl(IDBExecutor dbExecutor) {
		this.dbExecutor = dbExecutor;
	}

	@Override
	public ThemeSysPkgStatePO findData(String userID) throws AbstractIntegratedException, SQLException {
		String sql = "SELECT FUserID, FState FROM T_ABI_Theme_Sys_Pkg_State WHERE FUserID=?";
		return dbExecutor.query(sql, new Object[] { userID }, new ResultHandler<ThemeSysPkgStatePO>() {

			@Override
			public ThemeSysPkgStatePO handle(ResultSet rs) throws SQLException {
				// Only the first matching row is mapped; any further rows for the same user ID are
				// ignored. No row gives null, which callers can use to decide between insert and
				// update.
				if (rs.next()) {
					ThemeSysPkgStatePO themeSample = new ThemeSysPkgStatePO();
					themeSample.setUserID(rs.getString("FUserID"));
					themeSample.setState(rs.getInt("FState"));
					return themeSample;
				}

				return null;
			}
		});
	}

	@Override
	public void update(String userID, int state) throws AbstractIntegratedException, SQLException {
		String sql = "UPDATE T_ABI_Theme_Sys_Pkg_State SET FState=? WHERE FUserID=?";
		// The parameter order follows the placeholders, state first and then userID, which is the
		// reverse of insert.
		dbExecutor.execute(sql, new Object[] { state, userID });
	}

	@Override
	public void insert(String userID, int state) throws AbstractIntegratedException, SQLException {
		String sql = "INSERT INTO T_ABI_Theme_Sys_Pkg_State (FUserID, FState) VALUES (?,?)";
		dbExecutor.execute(sql, new Object[] { userID, state });
	}

}
