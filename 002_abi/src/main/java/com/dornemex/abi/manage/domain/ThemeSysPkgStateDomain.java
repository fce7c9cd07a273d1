/*
 * Reads and writes a per-user theme system package state through a DAO. The executor and
 * transaction handle come from setters, which must run before findData or save; the DAO is built
 * once from the executor set at first use, so a later setDBExecutor call does not reach it.
 */
package com.dornemex.abi.manage.domain;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.manage.imexport.dao.IThemeSysPkgStateDao;
import com.dornemex.abi.manage.imexport.dao.ThemeSysPkgStateDaoImpl;
import com.dornemex.abi.manage.model.ThemeSysPkgStatePO;
import com.dornemex.abi.util.LogUtil;

import java.sql.SQLException;

public class ThemeSysPkgStateDomain {

	private IDBExecutor dbExecutor;
	private ITransactionManagement tx;
	private IThemeSysPkgStateDao iThemeSysPkgStateDao;

	private IThemeSysPkgStateDao getThemeSysPkgStateDao() {
		if (iThemeSysPkgStateDao == null) {
			iThemeSysPkgStateDao = new ThemeSysPkgStateDaoImpl(this.dbExecutor);
		}
		return iThemeSysPkgStateDao;
	}

	public void setDBExecutor(IDBExecutor dbExecutor) {
		this.dbExecutor = dbExecutor;
	}

	public void setTx(ITransactionManagement tx) {
		this.tx = tx;
	}

	public ThemeSysPkgStatePO findData(String userID)
			throws AbstractIntegratedException, SQLException {
		return getThemeSysPkgStateDao().findData(userID);
	}

	/**
	 * Inserts when isCreate is true, otherwise updates, inside a required transaction; any
	 * exception marks rollback and is logged, not passed to the caller, and the transaction is
	 * ended in every case.
	 */
	public void save(String userID, int state, boolean isCreate) {
		try {
			tx.beginRequired(); 
			if (isCreate) {
				getThemeSysPkgStateDao().insert(userID, state);
			} else {
				getThemeSysPkgStateDao().update(userID, state);
			}
		} catch (Exception e) {
			tx.markRollback();
			LogUtil.error("ExportThemeSample SQL Error:"+e.getMessage(), e);
		} finally {
			tx.end();
		}
	}

}
