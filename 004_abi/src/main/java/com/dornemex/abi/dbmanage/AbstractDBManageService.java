/*
 * Serves database-connection management requests: its request operations take a map of string
 * parameters and return a serialized response as bytes. Connection records are saved, loaded,
 * updated, deleted and permissioned through one DBConnectionDomain, built lazily from the injected
 * executor, transaction manager and user context, so those setters must run before the first such
 * call. Connection tests, database lists and schema lists instead decode a source from JSON and
 * build a JDBC adapter for it on each call. Results are wrapped in a success wrapper, and caught
 * exceptions are turned into an error response by ResponseUtil. Subclasses supply the permission
 * check, the OpenAPI pre-check and the product check.
 */
package com.dornemex.abi.dbmanage;

import com.dornemex.abi.common.context.IUserContextable;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBAccessable;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.permission.CheckMethodMenuPermission;
import com.dornemex.abi.common.permission.MenuTypeEnum;
import com.dornemex.abi.data.domain.source.db.AbstractDBSourceJDBCAdapter;
import com.dornemex.abi.data.domain.source.db.IConnectionFactory;
import com.dornemex.abi.data.exception.UnSupportDataSourceException;
import com.dornemex.abi.data.exception.api.OpenAPIException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.data.util.SourceFactory;
import com.dornemex.abi.dbmanage.domain.DBConnectionDomain;
import com.dornemex.abi.dbmanage.model.DBConnection;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.util.DbConnectTimesCheckUtils;
import com.dornemex.abi.util.JsonUtil;

import java.util.List;
import java.util.Map;

/**
 * 提供数据库管理服务的基本方法，如连接测试，保存数据库连接等
 */
public abstract class AbstractDBManageService implements IDBAccessable, IUserContextable {

	/**
	 * Set through setDBExecutor; read only when the domain object is first built.
	 */
	private IDBExecutor dbExecutor;

	private ITransactionManagement tx;

	/**
	 * Visible to subclasses; passed to the domain, the connect-times check and the JDBC adapter
	 * calls below.
	 */
	protected UserContext userContext;

	/**
	 * Created lazily by getDBConnectionDomain and reused for every later call.
	 */
	private DBConnectionDomain dbConnectionDomain;

	@Override
	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	@Override
	public void setDBExecutor(IDBExecutor dbExecutor) {
		this.dbExecutor = dbExecutor;
	}

	@Override
	public void setTx(ITransactionManagement tx) {
		this.tx = tx;
	}

	/**
	 * 获取dbConnectionDomain
	 * 
	 * @return dbConnectionDomain
	 */
	private DBConnectionDomain getDBConnectionDomain() {
		// Built once from whatever executor, transaction manager and user context are set at that
		// moment; setter calls made afterwards do not reach this existing domain.
		if (dbConnectionDomain == null) {
			dbConnectionDomain = new DBConnectionDomain(dbExecutor, tx, userContext);
		}

		return dbConnectionDomain;
	}

	/**
	 * 保存数据连接
	 * 
	 * @param params model：json-DBConnection，passwordUpdated：是否修改过密码，appID：页面的appID
	 */
	@CheckMethodMenuPermission(type = MenuTypeEnum.DB_MANAGE, checkLicence = true)
	public byte[] saveDBConnection(Map<String, String> params) {
		try {
			String jsonDBConnection = params.get("model");
			// parseBoolean gives false for a missing value or for anything other than "true" in
			// any case, so an absent flag means the password is treated as unchanged.
			boolean isPwdUpdated = Boolean.parseBoolean(params.get("passwordUpdated"));
			String appID = params.get("appID");

			DBConnection dbConnection = SourceFactory.decodeFromJson(jsonDBConnection, DBConnection.class);
			// Connections saved through this method are always marked not shared, whatever the
			// incoming JSON holds.
			dbConnection.setShared(false);

			// The response carries the object the domain returns, not the one decoded from the
			// request.
			dbConnection = getDBConnectionDomain().saveDBConnection(dbConnection, isPwdUpdated, appID);

			return ResponseUtil.output(new ResponseSuccessWrap(dbConnection));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	@CheckMethodMenuPermission(type = MenuTypeEnum.DB_MANAGE, checkLicence = true)
	public byte[] loadDBConnections(Map<String, String> params) {
		try {
			List<DBConnection> dbConnections = getDBConnectionDomain().loadDBConnWithoutDBCenter();

			// Only this operation serializes with DBConnection's custom JSON parser instead of the
			// default output.
			return ResponseUtil.output(DBConnection.getCustomJsonParser(), new ResponseSuccessWrap(dbConnections));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * 删除dbconnection
	 */
	@CheckMethodMenuPermission(type = MenuTypeEnum.DB_MANAGE, checkLicence = true)
	public byte[] deleteDBConnection(Map<String, String> params) {
		try {
			String dbInfoId = params.get("id");
			String appID = params.get("appID");

			// A missing id or appID is passed on as null; the payload is always true when no
			// exception occurs.
			getDBConnectionDomain().deleteDBConnection(dbInfoId, appID);

			return ResponseUtil.output(new ResponseSuccessWrap(true));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * 删除多个dbconnection
	 */
	@Deprecated
	@CheckMethodMenuPermission(type = MenuTypeEnum.DB_MANAGE, checkLicence = true)
	public byte[] deleteDBConnections(Map<String, String> params) {
		// Parameters and the id list are read before the try, so a failure decoding dbIds
		// propagates to the caller instead of becoming an error response.
		String jsonIds = params.get("dbIds");
		String appID = params.get("appID");

		List<String> ids = JsonUtil.decodeFromString(jsonIds, List.class);

		try {
			getDBConnectionDomain().deleteDBConnectionsWithoutTx(ids, appID);
			return ResponseUtil.output(new ResponseSuccessWrap(true));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * 修改dbconnection
	 */
	@CheckMethodMenuPermission(type = MenuTypeEnum.DB_MANAGE, checkLicence = true)
	public byte[] updateDBConnection(Map<String, String> params) {
		String jsonDBConnection = params.get("model");
		String appID = params.get("appID");
		boolean isPwdUpdated = Boolean.parseBoolean(params.get("passwordUpdated"));

		// Decoded outside the try, so malformed model JSON escapes as an exception rather than an
		// error response.
		DBConnection dbConnection = SourceFactory.decodeFromJson(jsonDBConnection, DBConnection.class);
		try {
			// Unlike saveDBConnection, the shared flag is left as decoded.
			return ResponseUtil.output(
					new ResponseSuccessWrap(getDBConnectionDomain().updateDBConnection(dbConnection, isPwdUpdated, appID)));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	@CheckMethodMenuPermission(type = MenuTypeEnum.DB_MANAGE, checkLicence = true)
	public byte[] checkConnection(Map<String, String> params) {
		try {
			String jsonSource = params.get("source");
			String dbConnectId = params.get("dbConnectId");
			boolean isPwdUpdated = Boolean.parseBoolean(params.get("passwordUpdated"));
			
			AbstractSource source = SourceFactory.instancefromJson(jsonSource);
			//未修改密码时，取回已保存连接的实际密码
			if (!isPwdUpdated) {
				getDBConnectionDomain().getActualPassword(source,dbConnectId);
			}
			
			// These are derived from source only after the optional password step, so they see the
			// source as that step left it; the factory must be set on the adapter before
			// checkConnection runs.
			DBSource dbSource = AbstractDBSourceJDBCAdapter.createDBSourceBySource(source);
			IConnectionFactory connFactory = AbstractDBSourceJDBCAdapter.createConnFactoryBySource(source);
			AbstractDBSourceJDBCAdapter jdbcAdapter = AbstractDBSourceJDBCAdapter.newInstance(dbSource);
			jdbcAdapter.setConnectionFactory(connFactory);
			boolean result = jdbcAdapter.checkConnection(userContext, source);
			
			ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
			return ResponseUtil.output(wrap);
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}
	
	/**
	 * 加载数据库连接的引用信息
	 */
	@CheckMethodMenuPermission(type = MenuTypeEnum.DB_MANAGE, checkLicence = true)
	public byte[] loadDBRefInfo(Map<String, String> params) {
		try {
			String id = params.get("id");
		
			return ResponseUtil.output(new ResponseSuccessWrap(getDBConnectionDomain().loadDBRefInfo(id)));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}
	
	/**
	 * 加载数据库连接的引用信息的条数
	 */
	@CheckMethodMenuPermission(type = MenuTypeEnum.DB_MANAGE, checkLicence = true)
	public byte[] loadDBRefInfoTimes(Map<String, String> params) {
		try {
			String id = params.get("id");
			// The count is obtained by loading the full reference list and taking its size.
			return ResponseUtil.output(new ResponseSuccessWrap(getDBConnectionDomain().loadDBRefInfo(id).size()));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}
	
	/**
	 * 获取数据库服务器下的数据库名称列表
	 */	
	@CheckMethodMenuPermission(type = MenuTypeEnum.DB_MANAGE, checkLicence = true)
	public byte[] getDatabaseNameList(Map<String, String> params) {
		try {
			String jsonSource = params.get("source");
			String dbConnectId = params.get("dbConnectId");
			boolean isPwdUpdated = Boolean.parseBoolean(params.get("passwordUpdated"));
			AbstractSource source = SourceFactory.instancefromJson(jsonSource);
			//check db limit
			DbConnectTimesCheckUtils.checkAndLimitDbConnectTime(source,userContext);
			if (!isPwdUpdated) {
				getDBConnectionDomain().getActualPassword(source,dbConnectId);
			}
			DBSource dbSource = AbstractDBSourceJDBCAdapter.createDBSourceBySource(source);
			IConnectionFactory connFactory = AbstractDBSourceJDBCAdapter.createConnFactoryBySource(source);
			AbstractDBSourceJDBCAdapter jdbcAdapter = AbstractDBSourceJDBCAdapter.newInstance(dbSource);
			jdbcAdapter.setConnectionFactory(connFactory);
			List<String> result = jdbcAdapter.getDatabaseNameList(source);
			ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
			return ResponseUtil.output(wrap);
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	@CheckMethodMenuPermission(type = MenuTypeEnum.DB_MANAGE, checkLicence = true)
	public byte[] getUsableSchemas(Map<String, String> params) {
		try {
			String jsonSource = params.get("source");
			AbstractSource source = SourceFactory.instancefromJson(jsonSource);
			DBSource dbSource = AbstractDBSourceJDBCAdapter.createDBSourceBySource(source);
			// Unlike checkConnection and getDatabaseNameList, no saved password is restored and no
			// connection factory is set; the adapter gets the user context and DBSource directly.
			AbstractDBSourceJDBCAdapter jdbcAdapter = AbstractDBSourceJDBCAdapter.newInstance(dbSource);
			Map<String, String> result = jdbcAdapter.getUsableSchemas(userContext, dbSource);
			ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
			return ResponseUtil.output(wrap);
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * 更新数据库信息授权信息
	 */
	@CheckMethodMenuPermission(type = MenuTypeEnum.DB_MANAGE, checkLicence = true)
	public byte[] saveOrUpdateDBPermissionInfo(Map<String, String> params) {
		try {
			String jsonDBConnection = params.get("model");
			// Same parseBoolean rule as above: a missing or non-"true" value is false.
			boolean bAuthToAll = Boolean.parseBoolean(params.get("authToAll"));
			String appId = params.get("appID");
			
			DBConnection dbConnection = SourceFactory.decodeFromJson(jsonDBConnection, DBConnection.class);
			getDBConnectionDomain().saveOrUpdateDBPermissionInfo(dbConnection, bAuthToAll, appId);
			ResponseSuccessWrap wrap = new ResponseSuccessWrap(true);
			return ResponseUtil.output(wrap);
		} catch (Exception ex) {
			return ResponseUtil.output(ex);
		}
		
	}

	/**
	 * 获取数据库授权信息
	 */
	@CheckMethodMenuPermission(type = MenuTypeEnum.DB_MANAGE, checkLicence = true)
	public byte[] loadDBPermissionInfo(Map<String, String> params) {
		try {
			String jsonDBConnection = params.get("model");
			DBConnection dbConnection = SourceFactory.decodeFromJson(jsonDBConnection, DBConnection.class);
			getDBConnectionDomain().loadDBPermissionInfo(dbConnection);
			// The response wraps the decoded request object itself, after loadDBPermissionInfo has
			// been called with it; no separate result is taken from the domain.
			ResponseSuccessWrap wrap = new ResponseSuccessWrap(dbConnection);
			return ResponseUtil.output(wrap);
		} catch (Exception ex) {
			return ResponseUtil.output(ex);
		}
	}

	/**
	 * 检查当前用户是否具有数据库管理权限
	 */
	public byte[] checkDBManagePermission(Map<String, String> params) {
		try {
			// Carries no menu-permission annotation, unlike the connection operations; the
			// decision comes entirely from the subclass implementation.
			boolean flag = checkDBManagePermImpl(params);
			ResponseSuccessWrap wrap = new ResponseSuccessWrap(flag);
			return ResponseUtil.output(wrap);
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}
	
	/**
	 * openapi连接预先check
	 */
	public byte[] checkOpenAPIConnection(Map<String,String> params) throws UnSupportDataSourceException, OpenAPIException {
		// No try here, so exceptions from the subclass check propagate to the caller instead of
		// becoming an error response.
		return openAPIInitialCheck(params);
	}
	
	/**
	 * openapi预先进行连接check
	 */
	protected abstract byte[] openAPIInitialCheck(Map<String, String> map) throws OpenAPIException, UnSupportDataSourceException;
	
	/**
	 * 具体的检查当前用户是否具有数据库管理权限的实现
	 */
	protected abstract boolean checkDBManagePermImpl(Map<String, String> params);
	
	/**
	 * 检查是否为Cosmic K3Cloud正式产品
	 */
	public byte[] checkIsCosmicK3CloudFormalProduct(Map<String, String> params) {
		try {
			// The product check itself is left to the subclass; an exception from it becomes an
			// error response.
			return ResponseUtil.output(new ResponseSuccessWrap(isCosmicK3CloudFormalProduct()));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}
	
	/**
	 * 是否为Cosmic K3Cloud正式产品
	 */
	protected abstract boolean isCosmicK3CloudFormalProduct();
}
