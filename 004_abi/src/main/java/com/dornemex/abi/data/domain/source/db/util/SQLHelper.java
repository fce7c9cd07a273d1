/*
 * Prepares user-written SQL for execution and binds JDBC parameters for plain statements and
 * stored procedure calls. processUserSQL takes raw SQL through three steps in a fixed order:
 * "@"-prefixed system variable tokens are replaced with the user's values, KSQL is translated into
 * the target dialect, and macros are rewritten. Macro rewriting turns filter conditions into "?"
 * placeholders and collects their values into a RuntimeUserSQL, in placeholder order. For stored
 * procedures, getExecResultSet binds and registers every parameter, then scans the call's results
 * to find the wanted result set or cursor output parameter.
 */
package com.dornemex.abi.data.domain.source.db.util;

import com.dornemex.abi.common.constants.SystemProperties;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.systemvar.SystemVarType;
import com.dornemex.abi.data.domain.macro.IMacroExecutor;
import com.dornemex.abi.data.domain.macro.RuntimeMacroRegister;
import com.dornemex.abi.data.domain.macro.sql.handler.AbstractMacroSQLSegmentHandler;
import com.dornemex.abi.data.domain.macro.sql.handler.ConditionSegmentHandlerFactory;
import com.dornemex.abi.data.domain.macro.sql.handler.UnhandledMacroHandler;
import com.dornemex.abi.data.domain.macro.sql.model.SelectSegment;
import com.dornemex.abi.data.domain.macro.sql.model.condition.AbstractConditionSegment;
import com.dornemex.abi.data.domain.macro.sql.parser.SelectSegmentParser;
import com.dornemex.abi.data.exception.AbstractDBSourceException;
import com.dornemex.abi.data.exception.AbstractMacroException;
import com.dornemex.abi.data.exception.db.DBKSQLNotSupportException;
import com.dornemex.abi.data.exception.db.DBKSQLTranslateException;
import com.dornemex.abi.data.exception.db.DBSPNotFoundResultSetException;
import com.dornemex.abi.data.exception.macro.MacroExecuteException;
import com.dornemex.abi.data.model.designtime.ParameterDataType;
import com.dornemex.abi.data.model.designtime.StoredProcedure;
import com.dornemex.abi.data.model.designtime.StoredProcedureParameter;
import com.dornemex.abi.data.model.designtime.StoredProcedureParameterIoType;
import com.dornemex.abi.data.model.designtime.ValueMode;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.data.util.valueconvert.IValueHandler;
import com.dornemex.abi.data.util.valueconvert.StroreProcedureValueHandler;
import com.dornemex.abi.macro.util.MacroFormatHelper;
import com.dornemex.abi.util.StringUtils;
import com.dornemex.abi.util.SystemPropertyUtil;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import kd.bos.ksql.TransUtil;

public class SQLHelper {
	
	/**
	 * Format for a system variable token: "@" followed by the SystemVarType constant name.
	 */
	private static final String USER_SQL_SYSTEM_VAR_FORMAT = "@%s";
	
	public static int getMaxParamSize() {
		return SystemPropertyUtil.getInt(SystemProperties.DB_SQL_MAX_PARAM_SIZE);
	}
	
	/**
	 * The try block covers only the macro step. KSQL exceptions and an IllegalArgumentException
	 * from SQLType.valueOf (a type string naming no constant) reach the caller unwrapped. Inside
	 * the try, macro exceptions pass through unchanged and any other exception is wrapped in
	 * MacroExecuteException.
	 */
	public static RuntimeUserSQL processUserSQL(DBSource.UserSQL userSQL, DBSource.DBType dbType, UserContext userContext) 
    		throws DBKSQLTranslateException, AbstractMacroException, DBKSQLNotSupportException {
        RuntimeUserSQL runtimeUserSQL = new RuntimeUserSQL();
        //解析参数的输入是守恒的，所以这里的索引参数的顺序其实就是
        //宏定义 == 解析后的SQL中参数化索引的顺序
        String sql = userSQL.getContent();
        // System variables are substituted first, so the KSQL translator and macro detection both
        // work on text that already holds the literal values.
        sql = SQLHelper.systemVarUserSqlTransformToSql(userContext, sql);
        DBSource.UserSQL.SQLType sqlType = DBSource.UserSQL.SQLType.valueOf(userSQL.getSqlType());
        sql = SQLHelper.ksqlToDialect(dbType, sqlType, sql);
        try {
            IMacroExecutor macroExecutor = RuntimeMacroRegister.getMacroExecutor();
            // Without a registered executor, or when the SQL holds no macro, the SQL is stored as
            // is and the parameter list stays empty.
            if (macroExecutor != null && macroExecutor.containsMacro(sql)) {
                sql = handleMacroAndCollectParams(sql, userContext, runtimeUserSQL);
            }
            runtimeUserSQL.setSQL(sql);
            return runtimeUserSQL;
        } catch (AbstractMacroException e) {
            throw e;
        } catch (Exception e) {
            throw new MacroExecuteException(e);
        }
    }
    
    /**
     * Builds a readable preview only: no KSQL translation is done, and collected parameters are
     * inlined as quoted text rather than bound.
     */
    public static String previewUserSQL(String sql, UserContext userContext) throws AbstractMacroException {
    	RuntimeUserSQL runtimeUserSQL = new RuntimeUserSQL();
        //解析参数的输入是守恒的，所以这里的索引参数的顺序其实就是
        //宏定义 == 解析后的SQL中参数化索引的顺序
        sql = SQLHelper.systemVarUserSqlTransformToSql(userContext, sql);
        try {
            IMacroExecutor macroExecutor = RuntimeMacroRegister.getMacroExecutor();
            if (macroExecutor != null && macroExecutor.containsMacro(sql)) {
                sql = handleMacroAndCollectParams(sql, userContext, runtimeUserSQL);
            }
            List<Object> params = runtimeUserSQL.getParam();
            for (Object param : params) {
            	// Each pass replaces the leftmost remaining "?" in parameter order. For example,
            	// "a = ? and b = ?" with params [5, x] becomes "a = '5' and b = 'x'".
            	// quoteReplacement keeps "$" or "\" in a value from being read as group
            	// references.
            	sql = sql.replaceFirst("\\?", Matcher.quoteReplacement("'" + param + "'"));
            }
            return sql;
        } catch(AbstractMacroException e) {
            throw e;
        } catch (Exception e) {
            throw new MacroExecuteException(e);
        }
    }
    
    /**
     * Returns the distinct macro uids, so two keys with the same uid yield one entry. The empty
     * result is the immutable shared empty set.
     */
    public static Set<String> getMacroUidInSQL(String sql) throws AbstractMacroException {
    	IMacroExecutor macroExecutor = RuntimeMacroRegister.getMacroExecutor();
        if (macroExecutor != null && macroExecutor.containsMacro(sql)) {
        	Set<String> macroKeys =  macroExecutor.getMacroKeys(sql);
        	Set<String> result = new HashSet<>(10);
        	Iterator<String> iterator = macroKeys.iterator();
        	while (iterator.hasNext()) {
        		String macroKey = iterator.next();
        		result.add(MacroFormatHelper.getMacroUid(macroKey));
        	}
        	return result;
        }
        return Collections.<String>emptySet();
    }
    
	public static String ksqlToDialect(DBSource.DBType dbType, DBSource.UserSQL.SQLType sqlType, String sql)
			throws DBKSQLTranslateException, DBKSQLNotSupportException {
		// Non-KSQL SQL is returned unchanged.
		if (DBSource.UserSQL.SQLType.KSQL == sqlType) {
			try {
				int kTargetDbType = DBSource.UserSQL.getKTargetDbType(dbType);
				// 目标库类型无法找到时不支持KSQL转换
				if (kTargetDbType == 0) {
					throw new DBKSQLNotSupportException();
				}
				sql = TransUtil.translate(sql, kTargetDbType);
			} catch (DBKSQLNotSupportException e) {
            	throw e;
			} catch (Exception e) {
				throw new DBKSQLTranslateException(e);
			}
		}
		return sql;
	}
	
	/**
	 * 用户SQL中是否使用了系统变量
	 * */
	public static boolean isSystemVarUsedInSql(String sql) {
		// Null or empty SQL never contains a token.
		if (StringUtils.isEmpty(sql)) {
			return false;
		}
		for (SystemVarType systemVarType : SystemVarType.values()) {
			String replaceValue = String.format(USER_SQL_SYSTEM_VAR_FORMAT, systemVarType.name());
			if (sql.contains(replaceValue)) {
				return true;
			}
		}
		return false;
	}
	
	public static String systemVarUserSqlTransformToSql(UserContext userContext, String content) {
		for (SystemVarType systemVarType : SystemVarType.values()) {
			String replaceValue = String.format(USER_SQL_SYSTEM_VAR_FORMAT, systemVarType.name());
			if (content.contains(replaceValue)) {
				String value = userContext.getSystemVarStringValue(systemVarType);
				if (value != null) {
				  content = content.replace(replaceValue, value);
				} else {
					content = content.replace(replaceValue, "NULL");
				}
			}
		}
		return content;
	}

    public static String openAPISystemVarTransformToSql(UserContext userContext, String content) {
        for (SystemVarType systemVarType : SystemVarType.values()) {
            String replaceValue = String.format(USER_SQL_SYSTEM_VAR_FORMAT, systemVarType.name());
            // Unlike the user-SQL variant, only tokens already wrapped in single quotes match, and
            // the quotes are replaced together with the token. A value therefore lands unquoted,
            // and a missing value becomes bare NULL instead of 'NULL'.
            replaceValue = "\'" + replaceValue + "\'";
            if (content.contains(replaceValue)) {
                String value = userContext.getSystemVarStringValue(systemVarType);
                if (value != null) {
                    content = content.replace(replaceValue, value);
                } else {
                    content = content.replace(replaceValue, "NULL");
                }
            }
        }
        return content;
    }
	
    /**
     * 处理宏替换并收集运行时参数
     */
    private static String handleMacroAndCollectParams(String sql, UserContext userContext, 
            RuntimeUserSQL runtimeUserSQL) throws AbstractMacroException {
      // The statement is parsed into a segment tree so conditions can be rewritten structurally.
      // The handlers fill runtimeParams in the order their placeholders appear.
      SelectSegment selectSegment = SelectSegmentParser.parse(sql);
      List<Object> runtimeParams = new ArrayList<>();
      handleWhereCondition(selectSegment, runtimeParams, userContext);
      for (Object userSQLParam : runtimeParams) {
          runtimeUserSQL.addParam(userSQLParam);
      }
      sql = selectSegment.toSQL();
      // Runs after the tree is rendered back to text, to deal with macros that no condition
      // handler consumed.
      UnhandledMacroHandler finalHandler = new UnhandledMacroHandler();
      sql = finalHandler.handleSQL(sql, userContext);
      return sql;
    }
    
    private static void handleWhereCondition(SelectSegment selectSegment, List<Object> paramsToCollect, 
    		UserContext userContext) throws AbstractMacroException {
      // Sub-selects are handled depth-first before this level's conditions, so their parameters
      // enter the shared list ahead of the outer query's parameters.
      if (selectSegment.hasSubSelect()) {
        List<SelectSegment> subSelects = selectSegment.getSubSelect();
        for (SelectSegment subSelect : subSelects) {
          handleWhereCondition(subSelect, paramsToCollect, userContext);
        }
      }
      List<AbstractConditionSegment> whereConditionSegments = selectSegment.getConditionSegments();
      List<AbstractConditionSegment> conditionSegmentToRemove = new ArrayList<>();
      List<AbstractConditionSegment> conditionSegmentToAdd = new ArrayList<>();
      // Each condition gets a handler from the factory. The handler may append values to
      // paramsToCollect and may mark segments for removal or queue replacement segments.
      for (AbstractConditionSegment whereConditionSegment : whereConditionSegments) {
        AbstractMacroSQLSegmentHandler conditionHandler = 
            ConditionSegmentHandlerFactory.createHandler(whereConditionSegment, userContext);
        conditionHandler.handle(paramsToCollect, whereConditionSegment, conditionSegmentToRemove, conditionSegmentToAdd);
      }
      // Removals and additions are applied only after every handler has run, so all handlers see
      // the original condition list. Removals happen before additions.
      for (AbstractConditionSegment conditionSegment : conditionSegmentToRemove) {
        selectSegment.removeConditionSegment(conditionSegment);
      }
      for (AbstractConditionSegment conditionSegment : conditionSegmentToAdd) {
        selectSegment.addConditionSegment(conditionSegment);
      }
    }
    
  	/**
  	 * Calendar and Date values are both bound as Timestamp. Boolean, Long and BigDecimal use their
  	 * typed setters. Every other type, Integer included, is bound with setString of its toString.
  	 * A null is bound as setNull with Types.NULL.
  	 */
  	public static void setParams(PreparedStatement ps, int index, Object param) throws SQLException {
		if (param != null) {
			if (param instanceof Calendar) {
				Calendar calendar = (Calendar) param;
				Timestamp date = new Timestamp(calendar.getTimeInMillis());
				ps.setTimestamp(index, date);
			} else if (param instanceof java.util.Date) {
				// 日期类型统一为timestamp进行处理
				Timestamp date = new Timestamp(((java.util.Date) param).getTime());
				ps.setTimestamp(index, date);
			} else if (param instanceof Boolean) {
				ps.setBoolean(index, (Boolean) param);
			} else if (param instanceof Long) {
				ps.setLong(index, (Long) param);
			} else if (param instanceof BigDecimal) {
				ps.setBigDecimal(index, (BigDecimal) param);
			} else {
				ps.setString(index, param.toString());
			}
		} else {
			ps.setNull(index, Types.NULL);
		}
	}
  	
	/**
	 * Inlines parameters into the SQL text for display or logging. A null or empty array returns
	 * the SQL unchanged.
	 */
	public static String sqlReplaceParams(String sql, Object[] params) {
        if (null == params || params.length <= 0) {
            return sql;
        }
        int len = params.length;
        for (int i = 0; i < len; i++) {
            Object value;
            if (params[i] instanceof Calendar) {
                // 日期类型统一为timestamp进行处理
                Calendar calendar = (Calendar) params[i];
                Timestamp dateValue = new Timestamp(calendar.getTimeInMillis());
                value = dateValue;
            } else if (params[i] instanceof java.util.Date) {
                // 日期类型统一为timestamp进行处理
                Timestamp dateValue = new Timestamp(((java.util.Date) params[i]).getTime());
                value = dateValue;
            } else {
                value = params[i];
            }
            // Dates appear in Timestamp.toString form inside single quotes. Extra parameters find
            // no "?" and do nothing, and placeholders left over when parameters run out stay as
            // "?".
            sql = sql.replaceFirst("\\?", Matcher.quoteReplacement("'" + value + "'"));
        }
        return sql;
    }
	
	public static CallableStatement prepareCall(Connection conn, String callSql) throws SQLException {
        try {
            return conn.prepareCall(callSql);
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            // Non-SQL exceptions from the driver are wrapped, so callers only need to handle
            // SQLException.
            throw new SQLException(e);
        }
    }
	
	public static ResultSet getExecResultSet(UserContext userContext, Connection conn, DBSource dbSource,
			CallableStatement ps, StoredProcedure storedProce) throws SQLException, AbstractDBSourceException {
		// -1 means "no result set chosen". It stands unless a parameter named like the cursor
		// field overrides it, and the result set lookup rejects it.
		int outResultIdx = storedProce.getOutResultIdx() != null ? storedProce.getOutResultIdx() : (-1);
		List<Integer> outParameterIdxList = new ArrayList<Integer>();
		List<StoredProcedureParameter> params = storedProce.getParameters();
		if (params != null && params.size() > 0) {
			int size = params.size();
			// JDBC parameter positions are 1-based, so list entry i is bound at i + 1. For
			// example, [IN a, OUT cur] with cursor field "cur" binds a at 1, registers 2, and sets
			// outResultIdx to 2 with outParameterIdxList [2].
			for (int i = 0; i < size; i++) {
				StoredProcedureParameter param = params.get(i);
				if (param.getIoType() == StoredProcedureParameterIoType.IN || param.getIoType()== StoredProcedureParameterIoType.INOUT) {
					Object originalValue = getParameterOriginalValue(param, userContext);
					setStoredProceInParameter(ps, i + 1, originalValue, param.getDataType());
					if (param.getName().equals(storedProce.getCursorFieldName())) {
						outResultIdx = i + 1;
						outParameterIdxList.add(i+1);
					}
				}
				// INOUT parameters match both branches: they are bound as input above and also
				// registered here as output.
				if (param.getIoType() == StoredProcedureParameterIoType.OUT || param.getIoType()== StoredProcedureParameterIoType.INOUT) {
					// The JDBC output type depends on both the database type and the parameter's
					// declared data type.
					Integer dbDataType = ParameterDataTypeUtil.getOutputDBDataType(dbSource.getDbType(), param.getDataType());
					ps.registerOutParameter(i + 1,dbDataType);
					if (param.getName().equals(storedProce.getCursorFieldName())) {
						outResultIdx = i + 1;
					}
					outParameterIdxList.add(i + 1);
				}

			}
		}
		return getStoredProcedureResultSet(ps, outResultIdx, storedProce.getCursorFieldName(), outParameterIdxList);
	}
	
	/**
	 * Either input list must have been fully bound and registered before this runs, because
	 * ps.execute happens here.
	 */
	private static ResultSet getStoredProcedureResultSet(CallableStatement ps, Integer outResultIdx,
			String cursorFieldName, List<Integer> outParameterIdxList) throws SQLException, DBSPNotFoundResultSetException {
		if (outResultIdx == -1) {
			throw new DBSPNotFoundResultSetException(outResultIdx+"");
		}
		ResultSet rs = null;
		boolean isOver = false;
		int updateCount = -1;
		// point counts result sets only, starting at 1. Update counts are skipped without
		// advancing it.
		boolean flag = ps.execute();
		int point = 1;
		do {
			if (flag) {
				ResultSet resultSet = ps.getResultSet();
				// The walk stops at the outResultIdx-th result set. For example, with index 2 it
				// skips result set 1, passes any update counts, and returns result set 2.
				if (resultSet != null && point == outResultIdx.intValue()) {
					rs = resultSet;
					isOver = true;
				}
				if (!isOver) {
					point++;
					flag = ps.getMoreResults();
				}
			} else {
				updateCount = ps.getUpdateCount();
				if (updateCount != -1) {
					flag = ps.getMoreResults();
				} else {
					// getMoreResults returned false and the update count is -1, which in JDBC
					// means no results remain.
					isOver = true;
				}
			}
		} while (!isOver);
		// Fallback for cursor-style procedures: if no result set sits at that position but the
		// index is a registered output parameter, its value is used when it is a ResultSet.
		if (rs == null && outParameterIdxList != null && outParameterIdxList.contains(outResultIdx)) {
			Object objValue = ps.getObject(outResultIdx);
			if (objValue instanceof ResultSet) {
				rs = (ResultSet) objValue;
			}
		}
		if (rs == null) {
			// The error names the cursor field when one is set, otherwise the numeric index.
			String storedProceName =  StringUtils.isNotBlank(cursorFieldName) ? cursorFieldName : (outResultIdx+"");
			throw new DBSPNotFoundResultSetException(storedProceName);
		}
		return rs;
	}

	/**
	 * Same binding and lookup as the StoredProcedure overload, but the caller supplies the index,
	 * parameter list and cursor name. Constant values are converted without system variable
	 * substitution.
	 */
	public static ResultSet getExecResultSet(DBSource.DBType dbType, CallableStatement ps, Integer outResultIndex,
			List<StoredProcedureParameter> params, String cursorFieldName) throws SQLException, AbstractDBSourceException {
		int outResultIdx = outResultIndex != null ? outResultIndex : (-1);
		List<Integer> outParameterIdxList = new ArrayList<Integer>();
		if (params != null && !params.isEmpty()) {
			int size = params.size();
			for (int i = 0; i < size; i++) {
				StoredProcedureParameter param = params.get(i);
				if (param.getIoType() == StoredProcedureParameterIoType.IN || param.getIoType()== StoredProcedureParameterIoType.INOUT) {
					Object originalValue = getParameterOriginalValue(param);
					setStoredProceInParameter(ps, i + 1, originalValue, param.getDataType());
					if (param.getName().equals(cursorFieldName)) {
						outResultIdx = i + 1;
						outParameterIdxList.add(i+1);
					}
				}
				if (param.getIoType() == StoredProcedureParameterIoType.OUT || param.getIoType()== StoredProcedureParameterIoType.INOUT) {
					Integer dbDataType = ParameterDataTypeUtil.getOutputDBDataType(dbType, param.getDataType());
					ps.registerOutParameter(i + 1,dbDataType);
					if (param.getName().equals(cursorFieldName)) {
						outResultIdx = i + 1;
					}
					outParameterIdxList.add(i + 1);
				}

			}
		}
		// 根据结果集序号或游标参数取得结果集
		return getStoredProcedureResultSet(ps, outResultIdx, cursorFieldName, outParameterIdxList);
	}
	
	/**
	 * Values are matched by Java type, with dates bound as Timestamp. Only a null uses the
	 * declared data type, so setNull receives a concrete SQL type. Unrecognised non-null objects
	 * go through setObject.
	 */
	private static void setStoredProceInParameter(PreparedStatement ps, int index, Object param, ParameterDataType dataType) throws SQLException {
		if (param instanceof String) {
			ps.setString(index, (String) param);
		} else if (param instanceof Calendar) {
			Calendar calendar = (Calendar) param;
			Timestamp date = new Timestamp(calendar.getTimeInMillis());
			ps.setTimestamp(index, date);
		} else if (param instanceof java.util.Date) {
			// 日期类型统一为timestamp进行处理
			Timestamp date = new Timestamp(((java.util.Date) param).getTime());
			ps.setTimestamp(index, date);
		} else if (param instanceof Boolean) {
			ps.setBoolean(index, (Boolean) param);
		} else if (param instanceof Integer) {
			ps.setInt(index, (Integer) param);
		} else if (param instanceof Long) {
			ps.setLong(index, (Long) param);
		} else if (param instanceof BigDecimal) {
			ps.setBigDecimal(index, (BigDecimal) param);
		} else {
			if (param == null) {
				ps.setNull(index, ParameterDataTypeUtil.getInputDBDataType(dataType));
			} else {
				ps.setObject(index, param);
			}
		}
	}

	/**
	 * Only non-empty values in Const mode produce a value. Any other mode or an empty value yields
	 * null, which is later bound as a typed SQL null.
	 */
	private static Object getParameterOriginalValue(StoredProcedureParameter parameter, UserContext userContext) {
		// 根据数据类型生成字面值
		ParameterDataType dataType=parameter.getDataType();
		IValueHandler primaryDataValueHandlerDelegate = new StroreProcedureValueHandler(dataType);
		Object originalValue = null;
		if (parameter.getValue() != null && !"".equals(parameter.getValue())
				&& parameter.getValueMode() == ValueMode.Const) {
			try {
				String convertedValue = parameter.getValue();
				// System variable tokens inside the constant are substituted before conversion.
				convertedValue = SQLHelper.systemVarUserSqlTransformToSql(userContext, convertedValue);
				//去掉(')操作符
				if(convertedValue.charAt(0) == '\'' && convertedValue.charAt(convertedValue.length()-1) == '\'') {
					convertedValue = convertedValue.substring(1, convertedValue.length()-1);
				}
				Object runtimeValue = primaryDataValueHandlerDelegate.toRuntimeValue(convertedValue);
				// The text goes through two steps: it is parsed into a runtime value for the
				// declared data type, then turned into the value bound to the statement.
				originalValue = primaryDataValueHandlerDelegate.toDbFilterValue(runtimeValue);
			} catch (IllegalArgumentException e) {
				// When conversion rejects the text, the original raw value is bound instead. That
				// raw value is taken before substitution and unquoting.
				originalValue = parameter.getValue();
			}
		}
		return originalValue;
	}

	
	/**
	 * Maps the source's database type to an integer code for KSQL. null is returned for types
	 * without a code, including any not listed.
	 */
	public static Integer getKsqlDbType(DBSource dbSource) {
		DBSource.DBType dbType = dbSource.getDbType();
		switch (dbType) {
		case MYSQL:
			return 6;
		case TIDB:
			return 19;
		case SQLSERVER:
			return 3;
		case ORACLE:
			return 2;
		case DB2:
			return 1;
		case POSTGRESQL:
			return 5;
		case HANA:
			return 101;
		case SYBASE:
			return 4;
		case DM:
			return 11;
		case GAUSSDB:
			return 14;
		case SPARKSQL:
			return 15;
		case KINGBASE:
			return 15;
		case TDSQL:
			return 17;
		case VASTBASE:
			return 16;
		case GBASE:
			return 18;
		case YASHANDB:
			return 20;
            case OCEANBASE_ORACLE:
                return 21;
		case CLICKHOUSE:
			return null;
		case KYLIN:
			return null;
		case ACCESS:
			return null;
		case SQLITE:
			return null;
		case FLYDB:
			return null;
		case OPENLOOKENG:
			return null;
		case SYBASEIQ:
			return null;
		case IMPALA:
			return null;
		case APACHEDRILL:
			return null;
		case HIVE:
			return null;
		case ODPS:
			return null;
		case REDSHIFT:
			return null;
		case GREENPLUM:
			return null;
		case DORIS:
			return null;
		default:
			return null;
		}
	}

	/**
	 * Same conversion as the context-aware overload, minus system variable substitution and quote
	 * stripping, so surrounding quotes stay part of the value.
	 */
	private static Object getParameterOriginalValue(StoredProcedureParameter parameter) {
		// 根据数据类型生成字面值
		ParameterDataType dataType=parameter.getDataType();
		IValueHandler primaryDataValueHandlerDelegate = new StroreProcedureValueHandler(dataType);
		Object originalValue = null;
		if (parameter.getValue() != null && !"".equals(parameter.getValue())
				&& parameter.getValueMode() == ValueMode.Const) {
			try {
				String convertedValue = parameter.getValue();
				Object runtimeValue = primaryDataValueHandlerDelegate.toRuntimeValue(convertedValue);
				originalValue = primaryDataValueHandlerDelegate.toDbFilterValue(runtimeValue);
			} catch (IllegalArgumentException e) {
				originalValue = parameter.getValue();
			}
		}
		return originalValue;
	}

	
	/**
	 * Holds the rewritten SQL and its positional parameters. Parameter i (0-based) belongs to the
	 * (i + 1)-th "?" in the SQL.
	 */
	public static class RuntimeUserSQL {
	      
      private String sql;
      
      private List<Object> params = new ArrayList<>();
      
      public void setSQL(String sql) {
        this.sql = sql;
      }
      
      public String getSQL() {
        return this.sql;
      }
      
      public void addParam(Object param) {
        this.params.add(param);
      }
      
      public void addParams(Collection<Object> params) {
        this.params.addAll(params);
      }
      
      /**
       * Returns the live internal list, so changes made by callers affect this object.
       */
      public List<Object> getParam() {
        return this.params;
      }
    }
}
