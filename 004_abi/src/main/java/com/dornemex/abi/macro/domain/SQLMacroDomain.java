/*
 * Stores, checks and runs SQL macros, where each macro holds a SQL statement and a reference to a
 * database connection. Save and update check the connection permission and the SQL, resolve the
 * real password, write the connection references and the macro row, then mask the password with a
 * UUID again. Every run goes through the generic executeMacro. It checks the reject list and the
 * permission status, prepares a JDBC adapter and tagged SQL, and hands them to a DBSourceExecutor
 * callback that reads the ResultSet for a preview, values or field names. The checkMacro overloads
 * share per-call caches keyed by modifier and connection, so a batch asks for each permission only
 * once.
 */
package com.dornemex.abi.macro.domain;

import com.dornemex.abi.common.constants.SystemProperties;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.data.domain.source.db.AbstractDBSourceJDBCAdapter;
import com.dornemex.abi.data.domain.source.db.IConnectionFactory;
import com.dornemex.abi.data.domain.source.db.util.DataTypeUtil;
import com.dornemex.abi.data.exception.AbstractDBSourceException;
import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.exception.UnSupportDataSourceException;
import com.dornemex.abi.data.exception.db.AbstractDBConnectException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.DBConnectionType;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.data.model.designtime.source.SuperQuerySource;
import com.dornemex.abi.datasource.meta.DataType;
import com.dornemex.abi.dbmanage.exception.DBManageException;
import com.dornemex.abi.dbmanage.model.DBConnection;
import com.dornemex.abi.dbmanage.model.RefFromType;
import com.dornemex.abi.imexport.model.resource.ExportDBConnInfo;
import com.dornemex.abi.imexport.model.resource.ExportMacro;
import com.dornemex.abi.imexport.model.resource.ExportSQLMacro;
import com.dornemex.abi.imexport.model.resource.Resources;
import com.dornemex.abi.macro.dao.SQLMacroDao;
import com.dornemex.abi.macro.exception.ErrorCode;
import com.dornemex.abi.macro.exception.MacroDBConnectionNoExistException;
import com.dornemex.abi.macro.exception.MacroDbCenterException;
import com.dornemex.abi.macro.exception.MacroException;
import com.dornemex.abi.macro.exception.MacroExecuteException;
import com.dornemex.abi.macro.exception.MacroNoAuthorityException;
import com.dornemex.abi.macro.exception.MacroNotFoundException;
import com.dornemex.abi.macro.exception.MacroRejectExecuteException;
import com.dornemex.abi.macro.model.MacroStatus;
import com.dornemex.abi.macro.model.PackageMeta;
import com.dornemex.abi.macro.model.po.SQLMacroPO;
import com.dornemex.abi.macro.model.vo.Macro;
import com.dornemex.abi.macro.model.vo.MacroCheckResult;
import com.dornemex.abi.macro.model.vo.MacroValue;
import com.dornemex.abi.macro.model.vo.PreviewData;
import com.dornemex.abi.macro.model.vo.SQLMacro;
import com.dornemex.abi.macro.oplog.MacroOpLogEnum;
import com.dornemex.abi.macro.strategy.IMacroCheckPermission;
import com.dornemex.abi.oplog.model.OpLogActionType;
import com.dornemex.abi.oplog.model.OpLogBO;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.DateUtils;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.MacroCheckPermissionUtil;
import com.dornemex.abi.util.OpLogUtil;
import com.dornemex.abi.util.StringUtils;
import com.dornemex.abi.util.SystemPropertyUtil;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SQL-specific macro domain. dbExecutor, userContext, getDBConnectionDomain and
 * getMacroCheckPermission all come from AbstractMacroDomain.
 */
public class SQLMacroDomain extends AbstractMacroDomain{

	/**
	 * Template for a SQL block comment put in front of every executed statement. The first
	 * placeholder takes the account id and the second takes the macro fid, so each statement sent
	 * to the database carries both ids.
	 */
	private static final String KSQL_MACRO = "/*abi_marco-%s-%s*/";
	/**
	 * Created lazily by getSQLMacroDao. Always go through that getter, because this field is null
	 * until the first call.
	 */
	private SQLMacroDao sqlMacroDao;
	
	public SQLMacroDomain(IDBExecutor dbExecutor, ITransactionManagement tx, UserContext userContext) {
		super(dbExecutor, tx, userContext);
	}
	
	/**
	 * Builds the DAO on the inherited dbExecutor at first use and returns the same instance on
	 * every later call.
	 */
	private  SQLMacroDao getSQLMacroDao(){
		if(sqlMacroDao == null){
			sqlMacroDao = new SQLMacroDao(dbExecutor);
		}
		return sqlMacroDao;
	}
	
	/**
	 * Checks the current user, not the macro's modifier, and throws on the first failed check
	 * instead of returning a status the way checkMacro does.
	 */
	private void checkDBPermission(DBConnection dbConnect) throws AbstractIntegratedException, SQLException, MacroDBConnectionNoExistException,
    	MacroNoAuthorityException {
		// 当超级查询是公共查询时跳过数据源 和 数据中心 权限检查
		boolean isPublicSuperQuerySource = false;
		// A non-public super query needs schema permission. A public super query skips that check
		// and goes through the ordinary data-source checks below, alongside real data sources.
		if (dbConnect.getDbSource().getDBConnectionType() == DBConnectionType.SuperQuery) {
			SuperQuerySource superQuerySource = (SuperQuerySource)dbConnect.getDbSource();
			isPublicSuperQuerySource = superQuerySource.isPublic();
			if (!isPublicSuperQuerySource) {
				// 检查超级查询的 scheme 权限
				boolean isHasSchema = MacroCheckPermissionUtil.checkSuperQuerySchema(userContext, getMacroCheckPermission(), superQuerySource, userContext.getUserId());
				if (!isHasSchema) {
					throw new MacroNoAuthorityException();
				}
			}
		}
		// 如果数据源是数据中心，那么需要检查数据中心是否有权限
		if (dbConnect.isDBSource() || isPublicSuperQuerySource) {
			// 1.宏所在的租户是否有此数据源
			List<String> dbConnIds = getDBConnectionDomain().loadAllDBConnIdsWithBizMeta();
			// The connection must be among the ids returned by loadAllDBConnIdsWithBizMeta.
			// Otherwise the macro points at a connection that does not exist here, which is
			// reported as MacroDBConnectionNoExistException, not as an authority failure.
			if (!dbConnIds.contains(dbConnect.getId())) {
				throw new MacroDBConnectionNoExistException();
			}
			// 2.数据源是否对当前用户有权限
			if (!getDBConnectionDomain().isDBConnHasPermission(userContext.getUserId(), dbConnect.getId())) {
				throw new MacroNoAuthorityException();
			}
		}else if(dbConnect.isDBCenterSource() && MacroCheckPermissionUtil.macroCheckDBCenterSourceNoPermission(getMacroCheckPermission(),dbConnect, userContext.getUserId())){
			throw new MacroNoAuthorityException();
		}
	}
		
	@Override
	protected Macro saveWithoutTx(Macro macro, boolean checkExecutable) throws AbstractIntegratedException, SQLException, MacroException {
		SQLMacro sqlMacro = (SQLMacro)macro;
		try {
			DBConnection dbConnect = sqlMacro.getDBInfo();
			if (dbConnect != null) {
				// When checkExecutable is false, both this permission check and checkSQLValid are
				// skipped, so the macro is stored exactly as given.
				if(checkExecutable){
					// 只校验用户是否有连接数据源的权限
					checkDBPermission(dbConnect);
				}
				// Resolves the stored password into the source so that checkSQLValid can open a
				// real connection. replacePasswordWithUUID masks it again after the connection
				// references are saved.
				getDBConnectionDomain().getActualPassword(dbConnect.getDbSource(), dbConnect.getId());
			}
			// checkSQLValid reads getDBInfo without a null check, so calling save with
			// checkExecutable true requires the macro to carry a connection.
			if (checkExecutable) {
				checkSQLValid(sqlMacro);
			}
			SQLMacroPO macroPO = sqlMacro.toSQLMacroPO();
			if(dbConnect != null){
				// Links the connection to the macro through the fid taken from the PO, the same id
				// used to store the macro row below.
				getDBConnectionDomain().saveConnAndUpdateRefWithoutTx(sqlMacro.getDBInfo(), macroPO.getFid(), RefFromType.Macro);
				getDBConnectionDomain().replacePasswordWithUUID(dbConnect.getDbSource());
			}else if(sqlMacro.getRefDBHashCode() != null){
				// SQL宏中的数据库不存在时，要创建数据库与宏的关联关系
				getDBConnectionDomain().saveDBRefByHashCodeWithoutTx(macroPO.getFid(), RefFromType.Macro, sqlMacro.getRefDBHashCode());
			}
			// The macro row is written after the connection references. On a DAO failure the
			// caller sees the SQLException unchanged through the catch below.
			getSQLMacroDao().saveSQLMacro(macroPO);
			return sqlMacro;
		} catch (AbstractIntegratedException e) {
			throw e;
		} catch (SQLException e) {
			throw e;
		} catch (MacroDBConnectionNoExistException e) {
			throw e;
		} catch (MacroNoAuthorityException e) {
			throw e;
		} catch (Exception e) {
			throw new MacroException(e);
		}
	}

	/**
	 * Unlike save, update always checks permission and SQL validity. Both checks run before the
	 * old row is looked up, so a failing check blocks the update even for a macro that no longer
	 * exists.
	 */
	@Override
	protected Macro updateWithoutTx(Macro newMacro, Macro oldMacro) throws AbstractIntegratedException, SQLException, MacroException {
		SQLMacro newSqlMacro = (SQLMacro)newMacro;
		try {
			DBConnection dbConnect = newSqlMacro.getDBInfo();
			if (dbConnect != null) {
				// 先校验数据源权限
				checkDBPermission(dbConnect);
				// 获取数据源的真实密码
				getDBConnectionDomain().getActualPassword(dbConnect.getDbSource(), dbConnect.getId());
			}
			// Needs a non-null getDBInfo, for the same reason as in saveWithoutTx.
			checkSQLValid(newSqlMacro); // 检查sql是否正确
			SQLMacroPO oldSQLMacroPO = getSQLMacroDao().loadMacro(oldMacro.getFid());
			// 旧宏存在时才更新
			if (oldSQLMacroPO != null) {
				DBConnection newDBConnection = newSqlMacro.getDBInfo();
				// 1.更新连接和连接关联关系
				getDBConnectionDomain().saveConnAndUpdateRefWithoutTx(newDBConnection, newSqlMacro.getFid(), RefFromType.Macro);
				// 2.更新宏
				SQLMacroPO po = newSqlMacro.toSQLMacroPO();
				getSQLMacroDao().updateSQLMacro(po);
			}
			if (dbConnect != null) {
				getDBConnectionDomain().replacePasswordWithUUID(dbConnect.getDbSource());
			}
			return newSqlMacro;
		} catch (AbstractIntegratedException e) {
			throw e;
		} catch (SQLException e) {
			throw e;
		} catch (MacroDBConnectionNoExistException e) {
			throw e;
		} catch (MacroNoAuthorityException e) {
			throw e;
		} catch (Exception e) {
			throw new MacroException(e);
		}
	}

	/**
	 * Deleting a missing id does nothing. Connection references are removed before the macro row,
	 * and only failures in reference removal get wrapped. An SQLException from the final row
	 * delete propagates as it is.
	 */
	@Override
	protected void deleteWithoutTx(String macroId) throws AbstractIntegratedException, SQLException, MacroException {
		
		SQLMacroPO sqlMacroPO = getSQLMacroDao().loadMacro(macroId);
		if(sqlMacroPO == null){
			return;
		}

		try {
			SQLMacro sqlMacro = sqlMacroPO.toSQLMacro();
			getDBConnectionDomain().deleteDBConnRefWithoutTx(sqlMacro.getFid(), RefFromType.Macro);
		} catch (AbstractIntegratedException e) {
			throw e;
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw new MacroException(e);
		}
		
		getSQLMacroDao().deleteSQLMacroByMacroId(sqlMacroPO.getFid());
	}
	
	/**
	 * Batch delete: loads each macro to record its name and drop its connection references, then
	 * deletes all the rows in one DAO call. Log entries are written only after the whole try block
	 * has succeeded.
	 */
	@Override
	protected void deleteWithoutTx(List<String> macroIds, String appID) throws AbstractIntegratedException, SQLException, MacroException {
		
		List<String> dbConnsToDel = new ArrayList<String>(10);
		List<String> macroNames = new ArrayList(macroIds.size());
		
		try {
			for (String macroId : macroIds) {
				// Each id is expected to exist. A missing row makes the name lookup throw, and the
				// generic catch turns that into a MacroException before any row is deleted.
				SQLMacroPO sqlMacroPO = getSQLMacroDao().loadMacro(macroId);
				macroNames.add(sqlMacroPO.getName());
				SQLMacro sqlMacro = sqlMacroPO.toSQLMacro();
				getDBConnectionDomain().deleteDBConnRefWithoutTx(sqlMacro.getFid(), RefFromType.Macro);
			}
			
			getSQLMacroDao().deleteSQLMacrosByMacroIds(macroIds);
	    	
	    	getDBConnectionDomain().deleteDBConnectionsWithoutTx(dbConnsToDel, appID);
		} catch (AbstractIntegratedException e) {
			throw e;
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw new MacroException(e);
		}
		
		// 记录日志
		List<String> params = new ArrayList(1);
		// Writes one DELETE log entry per macro name. The single params list is cleared and
		// refilled for each name.
		for (int i=0; i<macroNames.size(); i++) {
			params.clear();
			params.add(macroNames.get(i));
			OpLogUtil.addLog(new OpLogBO(OpLogActionType.DELETE, MacroOpLogEnum.DeleteMacro.getOpDesc(), params), appID);
		}
	}

	/**
	 * Loads a macro and fills in the creator and modifier names, computes its status with
	 * checkMacro, and masks the connection password. Any non-integration failure is wrapped in
	 * MacroException.
	 */
	@Override
	public Macro loadMacro(String macroId) throws AbstractIntegratedException, MacroException {
		
		try {
			SQLMacroPO sqlMacroPO = getSQLMacroDao().loadMacro(macroId);                            
			SQLMacro sqlMacro = sqlMacroPO.toSQLMacro();
			
			// The set collapses identical creator and modifier ids, so a macro edited by its own
			// creator asks for one user name, not two.
			Set<String> userIds = new HashSet(2);
			userIds.add(sqlMacro.getCreatorId());
			userIds.add(sqlMacro.getModifierId());
			Map<String, String> userNames = IntegratedHelper.getUserNamesByUserIds(new ArrayList(userIds));

			
			sqlMacro.setCreatorName(userNames.get(sqlMacro.getCreatorId()));
			sqlMacro.setModifierName(userNames.get(sqlMacro.getModifierId()));
			MacroCheckResult checkResult = checkMacro(sqlMacro);
			sqlMacro.setMacroStatus(checkResult.getMacroStatus());
			if (sqlMacro.getDBInfo()!=null) {
				getDBConnectionDomain().replacePasswordWithUUID(sqlMacro.getDBInfo().getDbSource());
			}
			return sqlMacro;
		} catch (AbstractIntegratedException e) {
			throw e;
		} catch (Exception e) {
			throw new MacroException(e);
		}
	}
	
	/**
	 * Returns true only when checkMacro yields AVAILABLE. Reject, missing connection and every
	 * permission or data-center status give false, and any exception is wrapped in MacroException.
	 */
	@Override
	public boolean checkMacroPermissionByUid(String macroUid) throws MacroException {
		
		try {
			SQLMacroPO sqlMacroPO = getSQLMacroDao().loadSQLMacroByUid(macroUid);
			SQLMacro sqlMacro = sqlMacroPO.toSQLMacro();
			MacroCheckResult checkResult = checkMacro(sqlMacro);	
			return checkResult.getMacroStatus() == MacroStatus.AVAILABLE;
		} catch (Exception e) {
			throw new MacroException(e);
		} 
	}
	
	private void processDbPermission(SQLMacro sqlMacro) throws AbstractIntegratedException, SQLException{

		MacroStatus macroStatus = sqlMacro.getMacroStatus();
		if(macroStatus == MacroStatus.AVAILABLE){
			getDBConnectionDomain().replacePasswordWithUUID(sqlMacro.getDBInfo().getDbSource());
		}else if(macroStatus == MacroStatus.WITHOUT_DB_PERMISSION){
			sqlMacro.setConnAuthorized(false);
		}else if(macroStatus == MacroStatus.WITHOUT_DB_CENTER_PERMISSION){
			sqlMacro.setDbCenterAuthorized(false);
		}else if(macroStatus == MacroStatus.WITHOUT_SCHEMA_PERMISSION){
			sqlMacro.setSchemaAuthorized(false);
		}
	}
	
	private boolean checkMacroDBSourcePermission(String modifierId, SQLMacro sqlMacro) throws AbstractIntegratedException, SQLException{
		DBConnection dbInfo = sqlMacro.getDBInfo();
		
		return getDBConnectionDomain().isDBConnHasPermission(modifierId, dbInfo.getId());
	}

	@Override
	public PreviewData getPreviewData(Macro macro,boolean isEditMacro) throws MacroException, DBManageException, SQLException, AbstractIntegratedException {
		SQLMacro sqlMacro = (SQLMacro)macro;
		AbstractSource source = sqlMacro.getDBInfo() == null ? null : sqlMacro.getDBInfo().getDbSource();
		// When editing, the current user becomes the modifier, so all permission checks in
		// executeMacro run against the editor rather than the last saver.
		if(isEditMacro){
			sqlMacro.setModifierId(UserContext.getCurrent().getUserId());
		}
		// For a saved macro previewed as is, the super-query source is run as the macro's modifier
		// by setting the owner id.
		if(!isEditMacro && source instanceof SuperQuerySource) {
			((SuperQuerySource) source).setOwnerId(macro.getModifierId());
		}
		
		if (checkMacroReject(sqlMacro.getFid())) {
			throw new MacroRejectExecuteException(sqlMacro.getName(), ErrorCode.MACRO_REJECT_EXECUTE);
		}
		
		// Caps the rows read at PREVIEW_ROW_LIMIT. The callback turns column-major values into
		// preview rows and keeps a full row count.
		return executeMacro(sqlMacro, PREVIEW_ROW_LIMIT, new DBSourceExecutor<PreviewData>() {
			@Override
			public PreviewData execute(AbstractDBSourceJDBCAdapter jdbcAdapter, DBSource dbSource, String sql, DBSource.UserSQL.SQLType sqlType, boolean multiValued, int limitRows) throws AbstractDBSourceException, SQLException {
				return jdbcAdapter.query(userContext, dbSource, sql, sqlType, new AbstractDBSourceJDBCAdapter.QueryResultHandler<PreviewData>() {
					@Override
					public PreviewData handle(ResultSet rs) throws SQLException {

						// 构造返回结果
						PreviewData previewData = new PreviewData();
						List<List<Object>> allColumnValuesList = new ArrayList(10);
						
						ResultSetMetaData meta = rs.getMetaData();
						int columnCount = meta.getColumnCount();
						// A statement with no result columns yields a PreviewData with no fields,
						// no rows and no row count.
						if (columnCount >= 1) {
							List<String> allColumnNameList = new ArrayList(columnCount);
							List<DataType> columnDataTypes = new ArrayList(columnCount);
							for (int i = 1; i <= columnCount; i++) {
								String columnName = meta.getColumnLabel(i);
								int type = meta.getColumnType(i);
								String className = meta.getColumnClassName(i);
								
								
								// 1.解析SQL类型
								DataType dataType = null;
								// The JDBC type code is used when DataTypeUtil recognizes it.
								// Otherwise the column's Java class name is tried. A column that
								// neither resolves is dropped from both the field list and the
								// values.
								if(DataTypeUtil.checkSqlTypes(type)){
									dataType = DataTypeUtil.parseDataType(type);
								}else{
									dataType = DataTypeUtil.parseDataType(className);
								}
									
								// 2.只保留能识别类型的列
								if (dataType != null) {
									allColumnNameList.add(columnName);
									previewData.addField(columnName);
									columnDataTypes.add(dataType);
								}
							}
							
							// 展示宏所有字段的第一条数据
							if (rs.next()) {
								for (int i = 0; i < allColumnNameList.size(); i++) {
									List<Object> columnValueList = new ArrayList(10);
									columnValueList.add(getPreviewText(columnDataTypes.get(i), allColumnNameList.get(i), rs));
									allColumnValuesList.add(columnValueList);
								}

								// The first row has already been read, so counting starts at 1. A
								// single-valued macro reports 1 even when the query returns more
								// rows.
								int totalCount = 1;							
								// 多条数据的宏最多读取limitRows条，但统计全部行数
								if (multiValued) {
									while (rs.next()) {
										// Values are stored only while fewer than limitRows have
										// been kept, but the loop counts every row. With limitRows
										// 100 and 250 result rows, each column keeps 100 values
										// and totalRowCount becomes 250.
										if (totalCount < limitRows) {
											int cols = allColumnNameList.size();
											for (int i = 0; i < cols; i++) {
												DataType dataType = columnDataTypes.get(i);
												String columnName = allColumnNameList.get(i);
												allColumnValuesList.get(i).add(getPreviewText(dataType, columnName, rs));
											}
										} 
										totalCount++;
									}
								}
								previewData.setTotalRowCount(totalCount);
							}
							
							// Pivots the column lists into rows: row i takes element i of every
							// column. Two columns holding three values each become three rows of
							// two columns. The first column's size sets the row count, since all
							// columns get the same number of values.
							if(allColumnValuesList.size()>0){
								List<Object> columnValueList = allColumnValuesList.get(0);
								int size = columnValueList.size();
								for(int i =0;i<size;i++){
									PreviewData.Row row = previewData.createRow();
									int allColumnSize = allColumnValuesList.size();
									for(int j = 0;j<allColumnSize;j++){
										PreviewData.Column column = row.createColumn();
										column.setValue(allColumnValuesList.get(j).get(i));
									}
								}
							}
						}
						return previewData;
					}
				});
			}
		});
	}

	@Override
	public PreviewData getPreviewDataByID(String macroId) throws MacroException, AbstractIntegratedException, SQLException, DBManageException  {
		
		// loadMacro returns the macro with its password masked. executeMacro resolves the real
		// password again before connecting.
		Macro macro = loadMacro(macroId);
		if (macro == null) {
			return new PreviewData();
		}
		
		// Passing false keeps the stored modifier, so the preview runs with the saver's
		// permissions rather than the viewer's.
		PreviewData previewData = getPreviewData(macro,false);
		return previewData;
	}
	
	/**
	 * Rebuilds macros from exported XML. The connection entries are parsed first, so each macro
	 * can be given the connection whose DB hash code matches its stored hash.
	 */
	@Override
	public List<Macro> getMacrosFromXML(List<IXmlElement> macroElements, IXmlElement dbInfosElement, String version) {
		// A null or empty element list returns an empty list without reading the connection
		// element.
		if (CollectionUtils.isEmpty(macroElements)) {
			return new ArrayList();
		}

		// 1.获取数据连接
		List<DBConnection> importedDBConn = null;
		if (dbInfosElement != null) {
			List<IXmlElement> dbInfoElements = dbInfosElement.getChildren();
			importedDBConn = new ArrayList(dbInfoElements.size());
			for (IXmlElement element : dbInfoElements) {
				ExportDBConnInfo exportModel = new ExportDBConnInfo();
				exportModel.fromXml(element, version);
				DBConnection dbConn = exportModel.toDBConnInfo();
				importedDBConn.add(dbConn);
			}
		}

		// 2.解析xml中的sqlMacro并添加数据连接
		List<Macro> macros = new ArrayList(macroElements.size());
		for (IXmlElement element : macroElements) {
			ExportSQLMacro exportMacro = new ExportSQLMacro();
			exportMacro.fromXml(element, version);
			SQLMacro sqlMacro = (SQLMacro) exportMacro.toMacro();
			// 为宏添加数据库哈希
			String refDBHashcode = exportMacro.getRefDBHashcode();
			// The hash is kept even when no connection matches, so saveWithoutTx can still create
			// the reference by hash code.
			sqlMacro.setRefDBHashCode(refDBHashcode);
			// 如果数据连接不为空，那么添加到宏中
			if (CollectionUtils.isNotEmpty(importedDBConn)) {
				for (DBConnection dbConn : importedDBConn) {
					// Every connection is compared, so if several share the hash, the last match
					// in element order wins. A macro with a null hash matches nothing.
					if (dbConn.getDBHashCode().equals(refDBHashcode)) {
						sqlMacro.setDBInfo(dbConn);
					}
				}
			}
			macros.add(sqlMacro);
		}
		return macros;
	}

	@Override
	public List<MacroCheckResult> checkMacro(List<Macro> macros) throws AbstractIntegratedException, SQLException, MacroException {
		
		// A null or empty input returns an empty list, not null.
		if(CollectionUtils.isEmpty(macros)){
			return new ArrayList(1);
		}

		List<MacroCheckResult> macroCheckResultList = new ArrayList(macros.size());
		// These caches live for this one call and are shared by all macros in it. Ten macros from
		// one modifier on one connection cause a single permission lookup.
		Map<String, Boolean> dbCenterSourcePermissionCache = new HashMap();
		Map<String, Boolean> dbSourcePermissionCache = new HashMap();
		Map<String, Boolean> superQuerySchemaCache = new HashMap();
		IMacroCheckPermission macroCheckPermission = CustomStrategyRegistrar.getStrategy(IMacroCheckPermission.class);
		for (Macro macro : macros) {
			MacroCheckResult macroCheckResult = checkMacro( (SQLMacro)macro, dbCenterSourcePermissionCache, dbSourcePermissionCache, macroCheckPermission, superQuerySchemaCache);
			macroCheckResultList.add(macroCheckResult);
		}
		
		return macroCheckResultList;
		
	}
	
	/**
	 * Each call gets fresh caches, so nothing is reused between separate calls. Use the list
	 * overload for batches.
	 */
	public MacroCheckResult checkMacro(Macro macro) throws AbstractIntegratedException, SQLException {
		Map<String, Boolean> dbCenterSourcePermissionCache = new HashMap();
		Map<String, Boolean> dbSourcePermissionCache = new HashMap();
		Map<String, Boolean> superQuerySchemaCache = new HashMap();
		IMacroCheckPermission macroCheckPermission = CustomStrategyRegistrar.getStrategy(IMacroCheckPermission.class);
		MacroCheckResult macroCheckResult = checkMacro( (SQLMacro)macro, dbCenterSourcePermissionCache, dbSourcePermissionCache, macroCheckPermission, superQuerySchemaCache);
		return macroCheckResult;
	}

    /**
     * Decides a macro's status from its modifier's permissions. The checks run in this order: null
     * macro gives NOT_EXIST, reject list gives MACRO_REJECT, missing connection gives
     * DB_NOT_EXIST, then the schema, data-source or data-center checks. The first three return at
     * once. A later failing check overwrites an earlier failure status, so only the last failure
     * is reported. The authorized flags are also cleared on the macro itself.
     */
    public MacroCheckResult checkMacro(SQLMacro sqlMacro, Map<String, Boolean> dbCenterSourcePermissionCache,
                                       Map<String, Boolean> dbSourcePermissionCache, IMacroCheckPermission macroCheckPermission,
                                       Map<String, Boolean> superQuerySchemaCache) throws AbstractIntegratedException,
            SQLException {
        MacroCheckResult macroCheckResult = new MacroCheckResult();
        // AVAILABLE is the default and is kept when no later check fails.
        macroCheckResult.setMacroStatus(MacroStatus.AVAILABLE);
        if (sqlMacro == null) {
            macroCheckResult.setMacroStatus(MacroStatus.NOT_EXIST);
            return macroCheckResult;
        }

        macroCheckResult.setMacroId(sqlMacro.getFid());

        if (checkMacroReject(sqlMacro.getFid())) {
            macroCheckResult.setMacroStatus(MacroStatus.MACRO_REJECT);
            return macroCheckResult;
        }

        DBConnection dbInfo = sqlMacro.getDBInfo();
        if (dbInfo == null) {
	        macroCheckResult.setMacroStatus(MacroStatus.DB_NOT_EXIST);
	        return macroCheckResult;
		}

        // 当超级查询是公共查询时跳过数据源 和 数据中心 权限检查
        boolean isPublicSuperQuerySource = false;
	    if (dbInfo.getDbSource().getDBConnectionType() == DBConnectionType.SuperQuery) {
            SuperQuerySource superQuerySource = (SuperQuerySource)dbInfo.getDbSource();
            isPublicSuperQuerySource = superQuerySource.isPublic();
            if (!isPublicSuperQuerySource) {
                //结合缓存检验此宏scheme权限
                String cacheKey = sqlMacro.getModifierId()+dbInfo.getId();
                Boolean isHasSchema = superQuerySchemaCache.get(cacheKey);
                // Boolean.FALSE is a cached answer, so only null triggers a lookup.
                if (isHasSchema==null) {
                    // 检查超级查询的 scheme 权限
                    isHasSchema = MacroCheckPermissionUtil.checkSuperQuerySchema(userContext, macroCheckPermission, superQuerySource, sqlMacro.getModifierId());
                    superQuerySchemaCache.put(cacheKey, isHasSchema);
                }
                if (!isHasSchema) {
                    macroCheckResult.setMacroStatus(MacroStatus.WITHOUT_SCHEMA_PERMISSION);
                    sqlMacro.setSchemaAuthorized(false);
                }
            }
        }

		/**判断所属数据源是否为数据中心或数据源**/
		if (dbInfo.isDBSource() || isPublicSuperQuerySource) {
			/**判断宏修改人是否有数据源权限**/
			String cacheKey = sqlMacro.getModifierId()+dbInfo.getId();
			Boolean isDBConnHasPermission = dbSourcePermissionCache.get(cacheKey);
			if(isDBConnHasPermission == null){
				isDBConnHasPermission = getDBConnectionDomain().isDBConnHasPermission(sqlMacro.getModifierId(), dbInfo.getId());
				dbSourcePermissionCache.put(cacheKey, isDBConnHasPermission);
			}
			if (!isDBConnHasPermission) {		
				macroCheckResult.setMacroStatus(MacroStatus.WITHOUT_DB_PERMISSION);
				sqlMacro.setConnAuthorized(false);
			}
		} else if (dbInfo.isDBCenterSource()) {
			/** 判断宏修改人是否有数据中心权限**/
			Boolean isPermission = dbCenterSourcePermissionCache.get(sqlMacro.getModifierId());
			// Data-center permission depends on the modifier alone, so this cache is keyed by
			// modifier id only and is reused across all of that user's connections.
			if(isPermission == null){
				isPermission = MacroCheckPermissionUtil.checkDBCenterSourcePermission(macroCheckPermission, sqlMacro.getModifierId());
				dbCenterSourcePermissionCache.put(sqlMacro.getModifierId(),isPermission);
			}
			if (isPermission) {
				try {
					// The app-usability check runs only for a permitted modifier. checkAppUsable
					// signals an unusable app by throwing, and a normal return leaves the status
					// as it was.
					macroCheckPermission.checkAppUsable(dbInfo);
				} catch (AbstractException e) {
					// The app number is recorded only for this exception type. The generic catch
					// below leaves it unset.
					macroCheckResult.setAppNumber(macroCheckPermission.getAppNumber(dbInfo));
					int errorCode =  e.getErrorCode();

					final int NUMBER_EMPTY_ERROR_CODE = 3009001; 	// 数据源appNumber（agentId）为空
					final int APP_CLOUD_DISABLED_ERROR_CODE = 3009002; // 数据中心启用的应用服务关闭
					final int APP_DISABLED_ERROR_CODE = 3009003; 		// 数据中心应用停用
					final int NO_APP_ERROR_CODE = 3009004;			// 数据中心不存在对应number的应用

					switch (errorCode) {
						case NUMBER_EMPTY_ERROR_CODE:
							macroCheckResult.setMacroStatus(MacroStatus.DB_CENTER_NO_APP_METADATA);
							break;
						case APP_CLOUD_DISABLED_ERROR_CODE:
							macroCheckResult.setMacroStatus(MacroStatus.DB_CENTER_APP_CLOUD_DISABLED);
							break;
						case APP_DISABLED_ERROR_CODE:
							macroCheckResult.setMacroStatus(MacroStatus.DB_CENTER_APP_DISABLED);
							break;
						case NO_APP_ERROR_CODE:
							macroCheckResult.setMacroStatus(MacroStatus.DB_CENTER_NO_APP);
							break;
						// Any error code not listed above is treated as a disabled app.
						default :
							macroCheckResult.setMacroStatus(MacroStatus.DB_CENTER_APP_DISABLED);
					}
				} catch(Exception e){ // 调用数据中心发生异常一律处理为数据中心不可用
					macroCheckResult.setMacroStatus(MacroStatus.DB_CENTER_APP_DISABLED);
				}

			} else {
				macroCheckResult.setMacroStatus(MacroStatus.WITHOUT_DB_CENTER_PERMISSION);
				sqlMacro.setDbCenterAuthorized(false);
			}
		}
		
		return macroCheckResult;
		
	}
	
	/**
	 * Validates the SQL by building a throw-away DBSource, connection factory and adapter from the
	 * macro's connection, then asking the adapter whether the SQL is executable. Only
	 * AbstractSourceException is turned into MacroExecuteException.
	 */
	private void checkSQLValid(SQLMacro sqlMacro) throws MacroExecuteException {

		DBConnection dbConnection = sqlMacro.getDBInfo();
		AbstractSource source = dbConnection.getDbSource();
		// Expects the real password to be resolved already, which both callers do before calling
		// this.
		DBSource dbSource = AbstractDBSourceJDBCAdapter.createDBSourceBySource(source);
		IConnectionFactory connFactory = AbstractDBSourceJDBCAdapter.createConnFactoryBySource(source);
		AbstractDBSourceJDBCAdapter jdbcAdapter = null;
		try {
			jdbcAdapter = AbstractDBSourceJDBCAdapter.newInstance(dbSource);
			jdbcAdapter.setConnectionFactory(connFactory);
			jdbcAdapter.checkSQLExecutable(userContext, dbSource, sqlMacro.getSQLType(), sqlMacro.getContent()); // 校验
		} catch (AbstractSourceException e) {
			throw new MacroExecuteException(e);
		}
	}
	
	/**
	 * Runs the macro, then keeps only the requested fields in the requested order and drops
	 * unknown names. With columns [A,B,C] and fields [C,X,A], the result holds names [C,A] and
	 * their value lists.
	 */
	@Override
	public MacroValue getMacroExecuteResult(String macroId, List<String> fieldNames, int limitRows) throws MacroException {

		try {
			MacroValue macroValue = executeMacro(macroId, limitRows);
			// A null or empty field list returns the full, unfiltered result.
			if (CollectionUtils.isEmpty(fieldNames)) {
				return macroValue;
			}
			
			int fieldCount = fieldNames.size();
			List<String> columnNames = new ArrayList(fieldCount);
			List<List<Object>> columnValues = new ArrayList(fieldCount);
			if (macroValue != null && CollectionUtils.isNotEmpty(macroValue.getColumnNames())) {
				List<String> macroColumnNames = macroValue.getColumnNames();
				List<List<Object>> macroColumnValues = macroValue.getColumnValues();
				for (int i = 0; i < fieldCount; i++) {
					String fieldName = fieldNames.get(i);
					int index = macroColumnNames.indexOf(fieldName);
					if (index >= 0) {
						columnNames.add(fieldName);
						columnValues.add(macroColumnValues.get(index));
					}
				}
			}
			
			MacroValue result = new MacroValue();
			result.setColumnNames(columnNames);
			result.setColumnValues(columnValues);
			
			return result;
					
		} catch (MacroExecuteException e) {
			throw e;
		} catch(Exception e){
			throw new MacroExecuteException(e);
		}
		
	}

	/**
	 * Returns only the first recognized column of the result, or empty lists when the macro has no
	 * recognized columns.
	 */
	@Override
	public MacroValue getMacroFirstFieldValue(String macroId, int limitRows) throws MacroException {
		try {
			MacroValue macroValue = executeMacro(macroId, limitRows);
			
			List<String> columnNames = new ArrayList(1);
			List<List<Object>> columnValues = new ArrayList(1);
			if (macroValue != null && CollectionUtils.isNotEmpty(macroValue.getColumnNames())) {
				columnNames.add(macroValue.getColumnNames().get(0));
				columnValues.add(macroValue.getColumnValues().get(0));
			}
			
			MacroValue result = new MacroValue();
			result.setColumnNames(columnNames);
			result.setColumnValues(columnValues);
			
			return result;
		} catch (MacroExecuteException e) {
			throw e;
		} catch(Exception e){
			throw new MacroExecuteException(e);
		}
	}
	

	/**
	 * Loads a macro by id and runs it, returning column-major values. A missing row gives
	 * MacroNotFoundException, other load failures give MacroException, and a rejected macro fails
	 * before any connection is made.
	 */
	private MacroValue executeMacro(String macroId, int limitRows) throws MacroException {
		
		SQLMacro sqlMacro;
		try {
			SQLMacroPO macroPO = getSQLMacroDao().loadMacro(macroId);
			if(macroPO == null){
				throw new MacroNotFoundException();
			}
			sqlMacro = macroPO.toSQLMacro();
		} catch (MacroNotFoundException e) {
			throw e;
		} catch (Exception e) {
			throw new MacroException(e);
		}
		
		if (checkMacroReject(sqlMacro.getFid())) {
			throw new MacroRejectExecuteException(sqlMacro.getName(), ErrorCode.MACRO_REJECT_EXECUTE);
		}
		
		return executeMacro(sqlMacro, limitRows, new DBSourceExecutor<MacroValue>() {
			@Override
			public MacroValue execute(AbstractDBSourceJDBCAdapter jdbcAdapter, DBSource dbSource, String sql, DBSource.UserSQL.SQLType sqlType, boolean multiValued, int limitRows) throws SQLException, AbstractDBSourceException {
				return jdbcAdapter.query(userContext, dbSource, sql, sqlType, new AbstractDBSourceJDBCAdapter.QueryResultHandler<MacroValue>() {
					@Override
					public MacroValue handle(ResultSet rs) throws SQLException {

						// 构造返回结果
						MacroValue rsMacroValue = new MacroValue();
						List<String> allColumnNames = new ArrayList(10);
						List<List<Object>> allColumnValues = new ArrayList(10);

						List<DataType> columnDataTypes = new ArrayList(10);
						ResultSetMetaData meta = rs.getMetaData();  
						int columnCount = meta.getColumnCount();
						// A statement with no result columns returns a MacroValue whose name and
						// value lists are both empty.
						if (columnCount >= 1) {
							for (int i = 1; i <= columnCount; i++) {
								
								int type = meta.getColumnType(i);
								String className = meta.getColumnClassName(i);
								
								// 1.解析SQL类型
								DataType dataType;
								if(DataTypeUtil.checkSqlTypes(type)){
									dataType = DataTypeUtil.parseDataType(type);
								}else{
									dataType = DataTypeUtil.parseDataType(className);
								}
									
								// 2.只保留能识别类型的列
								if (dataType != null) {
									allColumnNames.add(meta.getColumnLabel(i));
									allColumnValues.add(new ArrayList(10));
									columnDataTypes.add(dataType);
								}
							}
							
							// 1.读取第一条数据
							int rowCounts = 0;
							// When no column is recognized, the cursor still moves to the first
							// row, but nothing is read and the result stays empty.
							if (rs.next() && CollectionUtils.isNotEmpty(allColumnNames)) {
								for (int i=0; i<allColumnNames.size(); i++) {
									List<Object> oneColumnValues = allColumnValues.get(i);
									oneColumnValues.add(getExecuteValue(columnDataTypes.get(i), allColumnNames.get(i), rs));		
								}
								rowCounts++;
							
								// 2.多条数据的宏最多读取limitRows条，limitRows不大于0时不限制
								if (multiValued) {
									// A limitRows of 0 or less reads every row. Otherwise the
									// post-increment stops reading after limitRows rows in all.
									// With limit 3 the counter goes 1, 2, 3 and the fourth
									// rs.next() ends the loop. The counter only moves when the
									// limit is positive, because of the short-circuit.
									while (rs.next() && (limitRows<=0 || rowCounts++<limitRows)) {
										int cols = allColumnNames.size();
										for (int i = 0; i < cols; i++) {
											List<Object> oneColumnValues = allColumnValues.get(i);
											oneColumnValues.add(getExecuteValue(columnDataTypes.get(i), allColumnNames.get(i), rs));		
										}
									}
								}
							}
						}
						
						rsMacroValue.setColumnNames(allColumnNames);
						rsMacroValue.setColumnValues(allColumnValues);
						
						return rsMacroValue;
					}
				});
			}
		});
		
	}
	
	/**
	 * Dates and timestamps are formatted as strings, and a null date becomes an empty string. Any
	 * other type returns the raw JDBC object, so a SQL NULL stays null, unlike getPreviewText.
	 */
	private Object getExecuteValue(DataType dataType,String columnName,ResultSet rs) throws SQLException{
		switch(dataType){
		case DATE:
			Date date = rs.getDate(columnName);
			return date == null ? "" : DateUtils.DateToString(date);
		case DATETIME:
			Date ts = rs.getTimestamp(columnName);
			return ts == null ? "" : DateUtils.DateTimeToString(ts);
		default:
			return rs.getObject(columnName);
		}
	}
	
	
	/**
	 * Shared execution path. It rechecks the macro's status, turns each failing status into an
	 * exception, builds the tagged SQL and a ready JDBC adapter, then hands everything to the
	 * callback. Statuses not listed in the switch, including AVAILABLE, let execution continue.
	 */
	public <T> T executeMacro(SQLMacro sqlMacro, int limitRows, DBSourceExecutor<T> dbSourceExecutor) throws MacroException {
		
		if (sqlMacro == null) {
			throw new MacroNotFoundException();
		}
		
		DBConnection dbConnection = sqlMacro.getDBInfo();
		String modifierId = sqlMacro.getModifierId();
		boolean isUsable = false;
		MacroStatus macroStatus;

		try {
			   // checkMacro runs with fresh caches, so each execution queries permissions again.
			   MacroCheckResult checkResult = checkMacro(sqlMacro);
			   macroStatus = checkResult.getMacroStatus();
		} catch (Exception e) {
			throw new MacroException(e);
		}

		switch (macroStatus) {
			case DB_NOT_EXIST:
				throw new MacroDBConnectionNoExistException();

			case WITHOUT_DB_PERMISSION:
			case WITHOUT_DB_CENTER_PERMISSION:
			case WITHOUT_SCHEMA_PERMISSION:
				throw new MacroNoAuthorityException();

			case DB_CENTER_NO_APP_METADATA:
				throw new MacroDbCenterException(ErrorCode.MACRO_DB_CENTER_NO_APP_METADATA);
			case DB_CENTER_APP_CLOUD_DISABLED:
				throw new MacroDbCenterException(ErrorCode.MACRO_DB_CENTER_APP_CLOUD_DISABLED);
			case DB_CENTER_APP_DISABLED:
				throw new MacroDbCenterException(ErrorCode.MACRO_DB_CENTER_APP_DISABLED);
			case DB_CENTER_NO_APP:
				throw new MacroDbCenterException(ErrorCode.MACRO_DB_CENTER_NO_APP);
		}

		AbstractSource source = dbConnection.getDbSource();

		String sql = sqlMacro.getContent();
		// For account a1 and macro m7, the executed text starts with the filled-in block comment,
		// followed directly by the macro SQL.
		sql = String.format(KSQL_MACRO, userContext.getAccountId(), sqlMacro.getFid()) + sql;
		DBSource dbSource = AbstractDBSourceJDBCAdapter.createDBSourceBySource(source);
		
		try {
			// Replaces the masked password on the source with the real one before the connection
			// factory is built from it.
			getDBConnectionDomain().getActualPassword(source, sqlMacro.getDBInfo().getId());
		} catch (Exception e) {
			throw new MacroException(e);
		}
		IConnectionFactory connFactory;
		// For a FLYDB source with no address and a known modifier, the owner id is set on the
		// derived DBSource and the factory is built from it. Every other case builds the factory
		// from the original source.
		if(StringUtils.isNotEmpty(modifierId) && dbSource.getDbType() == DBSource.DBType.FLYDB &&
				StringUtils.isEmpty(dbSource.getDbAddress())) {
			// 当宏的修改人不为空且当前飞天数据库地址为空时，以宏修改人作为ownerId
			dbSource.setOwnerId(modifierId);
			connFactory = AbstractDBSourceJDBCAdapter.createConnFactoryBySource(dbSource);
		}else{
			connFactory = AbstractDBSourceJDBCAdapter.createConnFactoryBySource(source);
		}
		
		AbstractDBSourceJDBCAdapter jdbcAdapter = null;
		try {
			jdbcAdapter = AbstractDBSourceJDBCAdapter.newInstance(dbSource);
			jdbcAdapter.setConnectionFactory(connFactory);
		} catch (UnSupportDataSourceException e) {
			throw new MacroException(e);
		}

		// Connection and SQL failures become MacroException, while other source failures become
		// MacroExecuteException, so callers can tell execution errors apart.
		try {
			boolean multiValued = sqlMacro.isMultiValued();
			return dbSourceExecutor.execute(jdbcAdapter, dbSource, sql, sqlMacro.getSQLType(), multiValued, limitRows);
		} catch (AbstractDBConnectException e) {
			throw new MacroException(e);
		} catch (SQLException e) {
			throw new MacroException(e);
		} catch (AbstractSourceException e) {
			throw new MacroExecuteException(e);
		}
	}
	
	/**
	 * Reads a system property holding a JSON map from account id to a list of rejected macro ids.
	 * A blank property, an unknown account or an unlisted id gives false. For example, a map that
	 * lists m2 under acc1 rejects m2 only when the current account is acc1.
	 */
	private boolean checkMacroReject(String fid) {

		String rejectIdsMap = SystemPropertyUtil.getString(SystemProperties.MACRO_REJECT_IDS);
		if (StringUtils.isNotBlank(rejectIdsMap)) {
			Map<String, List<String>> map = JsonUtil.decodeFromString(rejectIdsMap, Map.class);
			List<String> rejectIds = map.get(userContext.getAccountId());
			if (rejectIds != null && rejectIds.contains(fid)) {
				return true;
			}
		}
		
		return false; 
	}
	
	/**
	 * Callback for executeMacro. It receives the ready adapter, the derived source, the tagged
	 * SQL, the SQL type, the macro's multi-valued flag and the row limit, and produces the
	 * caller's result type.
	 */
	private static interface DBSourceExecutor<T> {
		T execute(AbstractDBSourceJDBCAdapter jdbcAdapter, DBSource dbSource, String sql, DBSource.UserSQL.SQLType sqlType, boolean multiValued, int limitRows) throws AbstractDBSourceException, SQLException;
	}

	/**
	 * Same conversion as getExecuteValue, except that every value becomes a string and a SQL NULL
	 * of any type becomes an empty string.
	 */
	private String getPreviewText(DataType dataType, String columnName, ResultSet rs) throws SQLException {
		switch (dataType) {
		case DATE:
			Date date = rs.getDate(columnName);
			return date == null ? "" : DateUtils.DateToString(date);
		case DATETIME:
			Date ts = rs.getTimestamp(columnName);
			return ts == null ? "" : DateUtils.DateTimeToString(ts);
		default:
			Object obj = rs.getObject(columnName);
			return obj == null ? "" : obj.toString();
		}
	}
	


	/**
	 * Completes caller-supplied macros in place from their stored rows. It loads all rows in one
	 * DAO call, copies the SQL type, connection and content, computes each status with shared
	 * caches, and masks passwords. Note that an empty input returns null, not an empty list.
	 */
	@Override
	public List<Macro> buildMacroInfo(List<Macro> macros) throws AbstractIntegratedException, SQLException, MacroException {
		try {
			if(CollectionUtils.isEmpty(macros)){
				return null;
			}
			
			Map<String,SQLMacroPO> sqlMacroPOMap = new HashMap<>(macros.size());
			List<Macro> sqlMacros = new ArrayList<>(macros.size());
			//批量查询sqlmacropo
			List<String> macroIds = new ArrayList<>(macros.size());
			for(Macro macro : macros){
				macroIds.add(macro.getFid());
			}
			List<SQLMacroPO> sqlMacroPOS = getSQLMacroDao().loadSQLMacros(macroIds);
			for(SQLMacroPO sqlMacroPOItem : sqlMacroPOS){
				sqlMacroPOMap.put(sqlMacroPOItem.getFid(), sqlMacroPOItem);
			}
			
			IMacroCheckPermission macroCheckPermission = getMacroCheckPermission();
			Map<String, Boolean> dbCenterSourcePermissionCache = new HashMap<String, Boolean>(16);
			Map<String, Boolean> dbConnectionsCache = new HashMap<String, Boolean>(16);
			Map<String, Boolean> superQuerySchemaCache = new HashMap<String, Boolean>(16);
			
			for (Macro macroItem : macros) {
				SQLMacro sqlMacro = (SQLMacro) macroItem; 
				SQLMacroPO sqlMacroPO = sqlMacroPOMap.get(macroItem.getFid());
				// A macro with no stored row keeps its incoming fields and is checked as given. If
				// it has no connection, that gives DB_NOT_EXIST.
				if (sqlMacroPO != null) {
					SQLMacro sqlMacroInfo = sqlMacroPO.toSQLMacro();
					sqlMacro.setSQLType(sqlMacroInfo.getSQLType());
					sqlMacro.setDBInfo(sqlMacroInfo.getDBInfo());
					sqlMacro.setContent(sqlMacroInfo.getContent());
				}
				//校验
				MacroCheckResult checkResult =  checkMacro(sqlMacro, dbCenterSourcePermissionCache, dbConnectionsCache, macroCheckPermission, superQuerySchemaCache);
				sqlMacro.setMacroStatus(checkResult.getMacroStatus());
				if (sqlMacro.getDBInfo()!=null) {
					getDBConnectionDomain().replacePasswordWithUUID(sqlMacro.getDBInfo().getDbSource());
				}
				sqlMacros.add(sqlMacro);
			}
			return sqlMacros;

		} catch (AbstractIntegratedException e) {
			throw e;
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw new MacroException(e);
		}
	}
	

	/**
	 * The macro is always added to the package. Its connection is added only for a non-public
	 * super query or a data-center source. Other connection types travel only as the embedded info
	 * and hash inside the exported macro.
	 */
	@Override
	public void packageMacro(Macro macro, PackageMeta packageMeta) {
		ExportSQLMacro exportSQLMacro = convertExportSQLMacro((SQLMacro)macro);
		ExportDBConnInfo exportDBConn = exportSQLMacro.getDbConnInfo();
		if (null != exportDBConn) {
			// Not null here, because convertExportSQLMacro sets connection info only when the
			// macro has a connection.
			DBConnection connInfo = ((SQLMacro)macro).getDBInfo();
			// 超级查询非公共数据源需要导出，数据中心则被导出；
			if (connInfo.getDbSource().getDBConnectionType() == DBConnectionType.SuperQuery) {
				SuperQuerySource superQuerySource = (SuperQuerySource) connInfo.getDbSource();
				if (!superQuerySource.isPublic()){
					packageMeta.addDBConn(exportDBConn);
				}
			} else if (connInfo.isDBCenterSource()) {
				packageMeta.addDBConn(exportDBConn);
			}
		}
		packageMeta.addMacro(exportSQLMacro);
	}
	
	/**
	 * Appends the exported macro and, by the same rule as packageMacro, its connection. Missing
	 * lists are created and written back, so resources always ends up with non-null macro and
	 * connection lists.
	 */
	@Override
	public void attachResources(Macro macro,Resources resources){
		ExportSQLMacro exportSQLMacro = convertExportSQLMacro((SQLMacro)macro);
		ExportDBConnInfo exportDBConn = exportSQLMacro.getDbConnInfo();
		
		List<ExportMacro> exportMacros = resources.getMacros();
		if(exportMacros == null){
			exportMacros = new ArrayList<>();
		}
		exportMacros.add(exportSQLMacro);
		
		List<ExportDBConnInfo> exportDBConns = resources.getDBConnInfos();
		if(exportDBConns == null){
			exportDBConns = new ArrayList<ExportDBConnInfo>();
		}
		if (null != exportDBConn) {
			DBConnection connInfo = ((SQLMacro)macro).getDBInfo();
			// 超级查询非公共数据源需要导出，数据中心则被导出；
			if (connInfo.getDbSource().getDBConnectionType() == DBConnectionType.SuperQuery) {
				SuperQuerySource superQuerySource = (SuperQuerySource) connInfo.getDbSource();
				if (!superQuerySource.isPublic()){
					exportDBConns.add(exportDBConn);
				}
			} else if (connInfo.isDBCenterSource()) {
				exportDBConns.add(exportDBConn);
			}
		}
		resources.setMacros(exportMacros);
		resources.setDBConnInfos(exportDBConns);
	}

	/**
	 * Copies only the id, name, source and source type. The exported connection does not store its
	 * own hash code.
	 */
	private ExportDBConnInfo convertExportModel(DBConnection dbConn) {
		ExportDBConnInfo exportModel = new ExportDBConnInfo();
		exportModel.setId(dbConn.getId());
		exportModel.setName(dbConn.getName());
		exportModel.setDbSource(dbConn.getDbSource());
		exportModel.setDbSourceType(dbConn.getDbSourceType());
		return exportModel;
	}
	
	private ExportSQLMacro convertExportSQLMacro(SQLMacro sqlMacro) {

		ExportSQLMacro exportMacro = new ExportSQLMacro();
		exportMacro.setId(sqlMacro.getFid());
		exportMacro.setDesc(sqlMacro.getDesc());
		exportMacro.setName(sqlMacro.getName());
		exportMacro.setMultiValued(sqlMacro.isMultiValued());
		exportMacro.setType(sqlMacro.getType());
		exportMacro.setUid(sqlMacro.getUid());
		exportMacro.setContent(sqlMacro.getContent());
		exportMacro.setSQLType(sqlMacro.getSQLType());
		DBConnection dbConn = sqlMacro.getDBInfo();
		if (dbConn != null) {
			ExportDBConnInfo exportDBConn = convertExportModel(dbConn);
			// The hash stored here is what getMacrosFromXML matches on import to give the macro
			// its connection back.
			exportMacro.setRefDBHashcode(dbConn.getDBHashCode());
			exportMacro.setDbConnInfo(exportDBConn);
		}
		return exportMacro;
	}

	/**
	 * Returns the labels of every result column, including those whose type DataTypeUtil cannot
	 * resolve, unlike the value paths that drop them. No rows are read, and a limit of 1 is passed
	 * to executeMacro.
	 */
	@Override
	public List<String> getMacroFieldsByUid(Macro macro) throws MacroException {
		
		if (checkMacroReject(macro.getFid())) {
			throw new MacroRejectExecuteException(macro.getName(), ErrorCode.MACRO_REJECT_EXECUTE);
		}
		
		return executeMacro((SQLMacro)macro, 1, new DBSourceExecutor<List<String>>() {
			@Override
			public List<String> execute(AbstractDBSourceJDBCAdapter jdbcAdapter, DBSource dbSource, String sql, DBSource.UserSQL.SQLType sqlType, boolean multiValued, int limitRows) throws SQLException, AbstractDBSourceException {
				return jdbcAdapter.query(userContext, dbSource, sql, sqlType, new AbstractDBSourceJDBCAdapter.QueryResultHandler<List<String>>() {
					@Override
					public List<String> handle(ResultSet rs) throws SQLException {

						List<String> allColumnNames = new ArrayList(10);
						
						ResultSetMetaData meta = rs.getMetaData();
						int columnCount = meta.getColumnCount();
						if (columnCount >= 1) {
							for (int i = 1; i <= columnCount; i++) {
								int columnIdx = i;
								String columnName = meta.getColumnLabel(columnIdx);
								allColumnNames.add(columnName);
							}
						}
						
						return allColumnNames;
					}
				});
			}
		});

	}
	
	/**
	 * Computes the macro's status for the current edit, stores it on the same object, masks the
	 * connection password and returns that object. Non-integration failures are wrapped in
	 * MacroException.
	 */
	@Override
	public SQLMacro checkPermissionBeforeEdit(Macro macro) throws MacroException, AbstractIntegratedException {

		try {
			MacroCheckResult checkResult = checkMacro(macro);
			SQLMacro sqlMacro = (SQLMacro)macro;
			sqlMacro.setMacroStatus(checkResult.getMacroStatus());
			if (sqlMacro.getDBInfo()!=null) {
				getDBConnectionDomain().replacePasswordWithUUID(sqlMacro.getDBInfo().getDbSource());
			}
			return sqlMacro;
		}catch (AbstractIntegratedException e) {
			    throw e;
		} catch (Exception e) {
			throw new MacroException(e);
		}
	}
}
