/*
 * Stores, updates, deletes and looks up text macros in T_ABI_MACRO, and records which sources
 * reference them in T_ABI_MACRO_REF. Each method builds a parameterized SQL string and a parameter
 * array, then passes both to the shared IDBExecutor. Reads supply an anonymous ResultHandler that
 * turns the ResultSet into Macro objects, MacroPO or SQLMacroPO rows, maps or counts. The listing
 * queries add usage counts by left-joining per-macro sums of FREFTIME, and the search filters are
 * built by one private helper that fills a three-slot parameter array. No state is kept between
 * calls except the executor given to the constructor.
 */
package com.dornemex.abi.macro.dao;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.dbmanage.model.DBConnectionPO;
import com.dornemex.abi.macro.domain.MacroModelFactory;
import com.dornemex.abi.macro.model.MacroType;
import com.dornemex.abi.macro.model.po.MacroPO;
import com.dornemex.abi.macro.model.po.MacroReference;
import com.dornemex.abi.macro.model.po.SQLMacroPO;
import com.dornemex.abi.macro.model.vo.Macro;
import com.dornemex.abi.macro.model.vo.Reference;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.SqlUtil;
import com.dornemex.abi.util.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class MacroManageDao {

    /**
     * Every statement in this class goes through this executor: execute and executeBatch for
     * writes, query with a ResultHandler for reads.
     */
    private IDBExecutor dbExecutor;

    public MacroManageDao(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    /**
     * 存储宏
     *
     * @param userId 创建文本宏的用户id
     * @param macro  文本宏
     * @return 文本宏编码
     * @throws AbstractIntegratedException 持久化异常
     */
    public String saveMacro(String userId, Macro macro) throws AbstractIntegratedException, SQLException {
        // The ten placeholders match the column list by position, and the params array below is
        // filled in that same order through the running index i.
        String sql = "INSERT INTO T_ABI_MACRO (FID, FUID, FNAME, FDESC, FTYPE, FMULTIVALUED, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFYTIME) VALUES (?,?,?,?,?,?,?,?,?,?) ";
        Object[] params = new Object[10];
        int i = 0;
        // The generated FID is the returned key, distinct from the caller-supplied uid in FUID;
        // loadMacro and deleteMacro take this value, while the *ByUid methods take the uid.
        String fId = UUID.randomUUID().toString();
        params[i++] = fId;
        params[i++] = macro.getUid();
        params[i++] = macro.getName();
        // A null description is stored as an empty string here, so rows written by this method
        // never have a null FDESC.
        params[i++] = (macro.getDesc() == null ? "" : macro.getDesc());
        params[i++] = macro.getType().toPersistent();
        // The multi-valued flag is stored as the text "1" or "0"; the loaders turn it back into a
        // boolean by comparing FMULTIVALUED with "1".
        params[i++] = macro.isMultiValued() ? "1" : "0";
        params[i++] = userId;
        // On insert the creator and the modifier are the same user, and the two timestamps come
        // from two separate Date objects.
        params[i++] = new Date();
        params[i++] = userId;
        params[i++] = new Date();
        dbExecutor.execute(sql, params);
        return fId;
    }

    /**
     * 修改宏
     *
     * @param macro  文本宏
     * @param userId 用户id
     * @throws AbstractIntegratedException 持久化异常
     * @throws SQLException                SQL操作异常
     */
    public void updateMacro(Macro macro, String userId) throws AbstractIntegratedException, SQLException {
        String sql = "UPDATE T_ABI_MACRO SET FNAME=?, FDESC=?, FTYPE=?, FMULTIVALUED=?, FMODIFIERID=?, FMODIFYTIME=? WHERE FID=? ";
        Object[] params = new Object[7];
        int i = 0;
        params[i++] = macro.getName();
        // Unlike saveMacro, a null description is passed through unchanged here.
        params[i++] = macro.getDesc();
        params[i++] = macro.getType().toPersistent();
        params[i++] = macro.isMultiValued() ? "1" : "0";
        params[i++] = userId;
        params[i++] = new Date();
        // The row is found by FID, the last placeholder, so the macro must carry the FID that
        // saveMacro returned; creator fields and FUID are not touched.
        params[i++] = macro.getFid();
        dbExecutor.execute(sql, params);
    }

    /**
     * 删除宏
     * @param fIds 删除的宏id
     * @throws AbstractIntegratedException 持久化异常
     * @throws SQLException SQL操作异常
     */
    public void deleteMacro(List<String> fIds) throws AbstractIntegratedException, SQLException {
        // One single-element parameter array per id, so the batch runs the DELETE once per FID;
        // ids with no row simply delete nothing.
        List<Object[]> paramList = new ArrayList<Object[]>(fIds.size());
        for (String fId : fIds) {
            paramList.add(new Object[] { fId });
        }
        dbExecutor.executeBatch("DELETE FROM T_ABI_MACRO WHERE FID=? ", paramList);
    }

    /**
     * 批量获取文本宏的类型
     *
     * @param macroIds 文本宏id
     * @return 文本宏id与文本宏类型的map
     * @throws AbstractIntegratedException
     */
	public Map<String, MacroType> getMacroType(List<String> macroIds)
			throws AbstractIntegratedException, SQLException {
		// An empty or null id list short-circuits before any SQL is built and yields an empty map.
		if (CollectionUtils.isEmpty(macroIds)) {
			return new HashMap<String, MacroType>(1);
		}
		int size = macroIds.size();
		String sql = "SELECT FID, FTYPE FROM T_ABI_MACRO WHERE FID IN ";
		// Appends the IN placeholder list for size values; the params array below must have the
		// same length and order.
		sql = SqlUtil.appendInCondition(sql, size);
		Object[] params = new Object[size];
		for (int i = 0; i < size; i++) {
			params[i] = macroIds.get(i);
		}
		return dbExecutor.query(sql, params,
				new ResultHandler<Map<String, MacroType>>() {
					@Override
					public Map<String, MacroType> handle(ResultSet rs)
							throws SQLException {
						Map<String, MacroType> macroTypeMap = new HashMap<String, MacroType>(
								16);
						while (rs.next()) {
							String macroId = rs.getString("FID");
							MacroType macroType = MacroType.fromPersistent(rs
									.getInt("FTYPE"));
							// Only ids that exist in the table get an entry, so callers must
							// expect missing keys for unknown ids; a duplicate id in the input
							// still yields one entry.
							macroTypeMap.put(macroId, macroType);
						}
						return macroTypeMap;
					}
				});
	}

    /**
     * 删除文本宏
     * @param uid 文本宏的uid
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public void deleteMacroByUid(String uid) throws AbstractIntegratedException, SQLException {
        // Deletes by uid rather than FID, so every row carrying that uid is removed.
        dbExecutor.execute("DELETE FROM T_ABI_MACRO WHERE FUID=? ", new Object[] { uid });
    }

    /**
     * 查找文本宏
     *
     * @param fId 文本宏编码
     * @return 文本宏
     * @throws AbstractIntegratedException
     */
    public Macro loadMacro(String fId) throws AbstractIntegratedException, SQLException {
        // At most the first row is mapped, so the ORDER BY decides which row wins if more than one
        // matches; for a single FID it has no visible effect.
        String sql = "SELECT FID, FUID, FNAME, FDESC, FTYPE, FMULTIVALUED, FCREATORID FROM T_ABI_MACRO WHERE FID=? ORDER BY FCREATETIME ";
        return dbExecutor.query(sql, new Object[] { fId }, new ResultHandler<Macro>() {
            @Override
            public Macro handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    MacroType macroType = MacroType.fromPersistent(rs.getInt("FTYPE"));
                    // The factory picks the concrete Macro subclass from the stored type, so the
                    // type must be read before the object is created.
                    Macro macro = MacroModelFactory.getMacro(macroType);
                    macro.setFid(rs.getString("FID"));
                    macro.setUid(rs.getString("FUID"));
                    macro.setName(rs.getString("FNAME"));
                    macro.setDesc(rs.getString("FDESC"));
                    macro.setType(macroType);
                    // Reads FMULTIVALUED as a string and compares it with "1"; any other stored
                    // value, such as "0", maps to false.
                    macro.setMultiValued(rs.getString("FMULTIVALUED").equals("1") ? true : false);
                    macro.setCreatorId(rs.getString("FCREATORID"));
                    return macro;
                }
                // No matching row gives null, not an exception, so callers must check for null.
                return null;
            }
        });
    }

    /**
     * 批量uid获取文本宏
     *
     * @param macroUids 文本宏uid列表
     * @return 文本宏列表
     * @throws AbstractIntegratedException
     */
	public List<Macro> loadMacroByUids(List<String> macroUids)
			throws AbstractIntegratedException, SQLException {
		if (CollectionUtils.isEmpty(macroUids)) {
			return new ArrayList<Macro>(1);
		}
		// Declared final so the anonymous handler can use it as the initial list capacity.
		final int size = macroUids.size();
		String sql = "SELECT FID, FUID, FNAME, FDESC, FTYPE, FMULTIVALUED, FCREATORID, FMODIFIERID FROM T_ABI_MACRO WHERE FUID IN ";
		sql = SqlUtil.appendInCondition(sql, size);
		Object[] params = new Object[size];
		for (int i = 0; i < size; i++) {
			params[i] = macroUids.get(i);
		}
		// The ORDER BY is appended after the IN placeholders so that results come back oldest
		// first by creation time, not in the order of the input uids.
		sql = sql + "ORDER BY FCREATETIME ";
		return dbExecutor.query(sql, params, new ResultHandler<List<Macro>>() {
			@Override
			public List<Macro> handle(ResultSet rs) throws SQLException {
				List<Macro> macros = new ArrayList<Macro>(size);
				while (rs.next()) {
					MacroType macroType = MacroType.fromPersistent(rs
							.getInt("FTYPE"));
					Macro macro = MacroModelFactory.getMacro(macroType);
					macro.setFid(rs.getString("FID"));
					macro.setUid(rs.getString("FUID"));
					macro.setName(rs.getString("FNAME"));
					macro.setDesc(rs.getString("FDESC"));
					macro.setType(macroType);
					macro.setMultiValued(rs.getString("FMULTIVALUED").equals(
							"1") ? true : false);
					macro.setCreatorId(rs.getString("FCREATORID"));
					// Unlike the single-row loaders, this one also fills the modifier id.
					macro.setModifierId(rs.getString("FMODIFIERID"));
					macros.add(macro);
				}
				return macros;
			}
		});
	}

    /**
     * 根据文本宏uid查询文本宏
     *
     * @param uid 文本宏uid
     * @return 文本宏
     * @throws AbstractIntegratedException
     */
    public Macro loadMacroByUid(String uid) throws AbstractIntegratedException, SQLException {
        String sql = "SELECT FID, FUID, FNAME, FDESC, FTYPE, FMULTIVALUED, FCREATORID FROM T_ABI_MACRO WHERE FUID=? ORDER BY FCREATETIME ";
        return dbExecutor.query(sql, new Object[] { uid }, new ResultHandler<Macro>() {
            @Override
            public Macro handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    MacroType macroType = MacroType.fromPersistent(rs.getInt("FTYPE"));
                    Macro macro = MacroModelFactory.getMacro(macroType);
                    macro.setFid(rs.getString("FID"));
                    macro.setUid(rs.getString("FUID"));
                    macro.setName(rs.getString("FNAME"));
                    macro.setDesc(rs.getString("FDESC"));
                    macro.setType(macroType);
                    macro.setMultiValued(rs.getString("FMULTIVALUED").equals("1") ? true : false);
                    macro.setCreatorId(rs.getString("FCREATORID"));
                    return macro;
                }
                return null;
            }
        });
    }

    /**
     * 根据文本宏name查询文本宏
     *
     * @param name 文本宏名称
     * @return 文本宏
     * @throws AbstractIntegratedException
     */
    public Macro loadMacroByName(String name) throws AbstractIntegratedException, SQLException {
        // No ORDER BY here, so if several macros share a name the database decides which one
        // becomes the first row returned.
        String sql = "SELECT FID, FUID, FNAME, FDESC, FTYPE, FMULTIVALUED, FCREATORID FROM T_ABI_MACRO WHERE FNAME=? ";
        return dbExecutor.query(sql, new Object[] { name }, new ResultHandler<Macro>() {
            @Override
            public Macro handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    MacroType macroType = MacroType.fromPersistent(rs.getInt("FTYPE"));
                    Macro macro = MacroModelFactory.getMacro(macroType);
                    macro.setFid(rs.getString("FID"));
                    macro.setUid(rs.getString("FUID"));
                    macro.setName(rs.getString("FNAME"));
                    macro.setDesc(rs.getString("FDESC"));
                    macro.setType(macroType);
                    macro.setMultiValued(rs.getString("FMULTIVALUED").equals("1") ? true : false);
                    macro.setCreatorId(rs.getString("FCREATORID"));
                    return macro;
                }
                return null;
            }
        });
    }

    /**
     * 通过sql语句 根据多文本宏名称批量查询文本宏的基本属性
     * @param names 文本宏名称
     * @return 多个文本宏信息
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public List<MacroPO> loadMacrosByMultiName(Set<String> names) throws AbstractIntegratedException, SQLException {
        // A null or empty set returns an empty list without touching the database.
        if (names == null || names.size() == 0) {
            return new ArrayList<>();
        }
        String sqlPrefix = "SELECT FID, FUID, FNAME, FDESC, FTYPE, FMULTIVALUED, FCREATORID FROM T_ABI_MACRO WHERE FNAME IN ";
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append(sqlPrefix);
        // The placeholder list is built inline: for three names the loop below emits "?," "?,"
        // "?)", which gives "IN  (?,?,?)".
        sqlBuilder.append(" (");
        int size = names.size();
        for (int i = 0; i < size; i++) {
            sqlBuilder.append(i == size - 1 ? "?)" : "?,");
        }
        String sql = sqlBuilder.toString();
        Object[] params = new Object[size];
        int i = 0;
        // The set's iteration order fills the parameters, which is fine because an IN list has no
        // order.
        for (String name : names) {
            params[i++] = name;
        }
        return dbExecutor.query(sql, params, new ResultHandler<List<MacroPO>>() {
            @Override
            public List<MacroPO> handle(ResultSet rs) throws SQLException {
                List<MacroPO> macroInfos = new ArrayList<MacroPO>(10);
                while (rs.next()) {
                    // Plain MacroPO rows are built directly, without the factory, so no
                    // type-specific subclass is created here.
                    MacroPO macroInfo = new MacroPO();
                    macroInfo.setFid(rs.getString("FID"));
                    macroInfo.setUid(rs.getString("FUID"));
                    macroInfo.setName(rs.getString("FNAME"));
                    macroInfo.setDesc(rs.getString("FDESC"));
                    macroInfo.setType(MacroType.fromPersistent(rs.getInt("FTYPE")));
                    macroInfo.setMultiValued(rs.getString("FMULTIVALUED").equals("1") ? true : false);
                    macroInfo.setCreatorId(rs.getString("FCREATORID"));
                    macroInfos.add(macroInfo);
                }
                return macroInfos;
            }
        });
    }

    /**
     * 通过sql语句 根据多文本宏uid批量查询文本宏的基本属性
     * @param macroUids 文本宏uid
     * @return 多个文本宏信息
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public List<SQLMacroPO> loadMacrosByMultiUid(Set<String> macroUids) throws AbstractIntegratedException, SQLException {
        if (macroUids == null || macroUids.size() == 0) {
            return new ArrayList<>(1);
        }
        // The two left joins keep macros that have no database link; D.FID and D.FNAME are aliased
        // to FDBINFOFID and FDBNAME so they do not clash with the macro's own FID and FNAME. A
        // macro with several rows in T_ABI_DBINFO_REF comes back once per linked row.
        String sqlPrefix = "SELECT M.FID, M.FUID, M.FNAME, M.FDESC, M.FTYPE, M.FMULTIVALUED, M.FCREATORID, M.FCREATETIME, M.FMODIFIERID, M.FMODIFYTIME, D.FID as FDBINFOFID, D.FCONTENT, D.FDBSOURCETYPE, D.FNAME AS FDBNAME FROM ((T_ABI_MACRO M LEFT JOIN T_ABI_DBINFO_REF DR ON M.FID = DR.FFROMID) LEFT JOIN T_ABI_DBINFO D ON DR.FTOID = D.FID) WHERE M.FUID IN ";
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append(sqlPrefix);
        sqlBuilder.append(" (");
        int size = macroUids.size();
        for (int i = 0; i < size; i++) {
            // Same placeholder pattern as loadMacrosByMultiName: the last slot closes the
            // parenthesis, so size must be at least one, which the empty check above ensures.
            sqlBuilder.append(i == size - 1 ? "?)" : "?,");
        }
        String sql = sqlBuilder.toString();
        Object[] params = new Object[size];
        int i = 0;
        for (String uid : macroUids) {
            params[i++] = uid;
        }
        return dbExecutor.query(sql, params, new ResultHandler<List<SQLMacroPO>>() {
            @Override
            public List<SQLMacroPO> handle(ResultSet rs) throws SQLException {
                List<SQLMacroPO> macros = new ArrayList<SQLMacroPO>(10);
                while (rs.next()) {
                    SQLMacroPO macro = new SQLMacroPO();
                    macro.setFid(rs.getString("FID"));
                    macro.setUid(rs.getString("FUID"));
                    macro.setName(rs.getString("FNAME"));
                    macro.setDesc(rs.getString("FDESC"));
                    macro.setType(MacroType.fromPersistent(rs.getInt("FTYPE")));
                    macro.setMultiValued(rs.getString("FMULTIVALUED").equals("1") ? true : false);
                    macro.setCreatorId(rs.getString("FCREATORID"));
                    macro.setCreateTime(rs.getTimestamp("FCREATETIME"));
                    macro.setModifierId(rs.getString("FMODIFIERID"));
                    macro.setModifyTime(rs.getTimestamp("FMODIFYTIME"));
                    // A null FDBINFOFID means the left join found no connection, and in that case
                    // the macro is returned with no DBInfo set.
                    String dbInfoFid = rs.getString("FDBINFOFID");
                    if (dbInfoFid != null) {
                        DBConnectionPO dbInfo = new DBConnectionPO();
                        dbInfo.setId(rs.getString("FDBINFOFID"));
                        dbInfo.setName(rs.getString("FDBNAME"));
                        dbInfo.setDbSourceType(rs.getInt("FDBSOURCETYPE"));
                        // The connection content is read as raw bytes and stored as is.
                        dbInfo.setContent(rs.getBytes("FCONTENT"));
                        macro.setDBInfo(dbInfo);
                    }
                    macros.add(macro);
                }
                return macros;
            }
        });
    }

    /**
     * 保存文本宏的引用信息
     * @param macroReferences 文本宏引用信息
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public void batchSaveReference(List<MacroReference> macroReferences)
            throws AbstractIntegratedException, SQLException {
        // Null or empty input is a no-op, so no empty batch reaches the executor.
        if (macroReferences == null || macroReferences.size() == 0) {
            return;
        }
        String sql = "INSERT INTO T_ABI_MACRO_REF (FID, FFROMID, FTOID, FTOPATH, FCREATORID, FREFTIME) VALUES (?,?,?,?,?,?) ";
        List<Object[]> params = new ArrayList<Object[]>(10);
        for (MacroReference macroReference : macroReferences) {
            Object[] param = new Object[6];
            int i = 0;
            // Each reference row gets its own fresh UUID as FID; callers do not supply one.
            param[i++] = UUID.randomUUID().toString();
            param[i++] = macroReference.getFromId();
            param[i++] = macroReference.getToId();
            param[i++] = macroReference.getToPath();
            param[i++] = macroReference.getCreatorId();
            param[i++] = macroReference.getRefTime();
            params.add(param);
        }
        dbExecutor.executeBatch(sql, params);
    }

    /**
     * Removes every reference recorded from one source id, so callers can call it before
     * batchSaveReference to replace that source's references.
     */
    public void deleteReferenceByFromId(String refFromId) throws AbstractIntegratedException, SQLException {
        String sql = "DELETE FROM T_ABI_MACRO_REF WHERE FFROMID=? ";
        dbExecutor.execute(sql, new Object[] { refFromId });
    }

    /**
     * 根据文本宏编码查询文本宏被哪些数据源引用
     *
     * @param refToId 引用文本宏编码
     * @return 文本宏被哪些数据源引用
     * @throws AbstractIntegratedException
     */
    public List<MacroReference> loadMacroReferenceByRefToId(String refToId)
            throws AbstractIntegratedException, SQLException {
        // FTOPATH is not selected and FID is selected but not mapped, so the returned references
        // carry only from, to, creator and count.
        String sql = "SELECT FID, FFROMID, FTOID, FCREATORID, FREFTIME FROM T_ABI_MACRO_REF WHERE FTOID=? ";
        return dbExecutor.query(sql, new Object[] { refToId }, new ResultHandler<List<MacroReference>>() {
            @Override
            public List<MacroReference> handle(ResultSet rs) throws SQLException {
                List<MacroReference> macroRefs = new ArrayList<MacroReference>(10);
                while (rs.next()) {
                    MacroReference reference = new MacroReference();
                    reference.setFromId(rs.getString("FFROMID"));
                    // FREFTIME is read as an int count of references from that source.
                    reference.setRefTime(rs.getInt("FREFTIME"));
                    reference.setCreatorId(rs.getString("FCREATORID"));
                    reference.setToId(rs.getString("FTOID"));
                    macroRefs.add(reference);
                }
                return macroRefs;
            }
        });
    }

    /**
     * 根据文本唯一的uid路径修改指向id
     * @param refToPath uid路径
     * @param refToId 文本宏id
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public void updateRefToIdByToPath(String refToPath, String refToId)
            throws AbstractIntegratedException, SQLException {
        // Repoints every reference row with the given path to a new target id in one statement,
        // however many rows share the path.
        String sql = "UPDATE T_ABI_MACRO_REF SET FTOID=? WHERE FTOPATH=? ";
        dbExecutor.execute(sql, new Object[] { refToId, refToPath });
    }

    /**
     * 获取文本宏的个数
     * @param searchText 名称
     * @param mulValueMacro 单多值参数
     * @return 符合条件的文本宏数量
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public Integer getMacrosCount(String searchText, String mulValueMacro) throws AbstractIntegratedException, SQLException {
        // The alias M is needed because the helper's conditions use M.FUID, M.FNAME, M.FDESC and
        // M.FMULTIVALUED.
        String sql = "SELECT COUNT(1) macro_count FROM T_ABI_MACRO M ";
        Object[] objects = new Object[3];
        sql = appendConditionWhenSearchTextNoNull(sql, searchText, mulValueMacro, objects);
        // The helper fills objects only when there is search text; otherwise slot 0 stays null and
        // an empty parameter array is sent, which matches a WHERE that has either no placeholders
        // or none at all.
        return dbExecutor.query(sql, objects[0] == null ? new Object[0] : objects, new ResultHandler<Integer>() {
            @Override
            public Integer handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    // COUNT always returns one row, so the 0 fallback is reached only if the
                    // result is empty.
                    return rs.getInt("macro_count");
                }
                return 0;
            }
        });
    }

    /**
     * 分页批量查询宏，以及加载宏的各项属性信息
     * @param offset 页码
     * @param pageSize 每页的数量
     * @return 多个宏信息
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public List<MacroPO> loadMacrosWithRef(Integer offset,Integer pageSize,String searchText,String mulValueMacro) throws AbstractIntegratedException, SQLException {
        // The two %s markers are replaced by String.format below, pageSize first and offset
        // second, before any filter is appended.
        String sql = "SELECT TOP %s,%s M.FID, M.FUID, M.FNAME, M.FDESC, M.FTYPE, M.FMULTIVALUED, M.FCREATORID, M.FCREATETIME, M.FMODIFIERID, M.FMODIFYTIME, R.FTOTALREFTIME FROM T_ABI_MACRO M LEFT JOIN (SELECT FTOID, SUM(FREFTIME) AS FTOTALREFTIME FROM T_ABI_MACRO_REF GROUP BY FTOID) R ON M.FID = R.FTOID ";
        // Formatting happens before the search condition is added, so the "%%" wrappers the helper
        // puts in the search parameter are never processed by String.format.
        sql = String.format(sql, pageSize, offset);
        Object[] objects = new Object[3];
        sql = appendConditionWhenSearchTextNoNull(sql, searchText, mulValueMacro, objects);
        // ORDER BY must come after the WHERE the helper may have appended, or the statement would
        // be malformed.
        sql = sql +" ORDER BY M.FCREATETIME desc";
        return dbExecutor.query(sql,objects[0] == null ? new Object[] {}:objects,new ResultHandler<List<MacroPO>>() {
            @Override
            public List<MacroPO> handle(ResultSet rs) throws SQLException {
                List<MacroPO> macros = new ArrayList<MacroPO>(10);
                while (rs.next()) {
                    macros.add(readResultSet(rs));
                }
                return macros;
            }
        });
    }

    /**
     * 查询所有的宏，以及加载宏的各项属性信息
     * @return 多个宏信息
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public List<MacroPO> loadAllMacrosWithRef() throws AbstractIntegratedException, SQLException {
        // Same join as the paged query but with no filter and no row limit; the newest macros come
        // first.
        String sql = "SELECT M.FID, M.FUID, M.FNAME, M.FDESC, M.FTYPE, M.FMULTIVALUED, M.FCREATORID, M.FCREATETIME, M.FMODIFIERID, M.FMODIFYTIME, R.FTOTALREFTIME FROM T_ABI_MACRO M LEFT JOIN (SELECT FTOID, SUM(FREFTIME) AS FTOTALREFTIME FROM T_ABI_MACRO_REF GROUP BY FTOID) R ON M.FID = R.FTOID ORDER BY M.FCREATETIME desc";
        return dbExecutor.query(sql, new Object[] {},new ResultHandler<List<MacroPO>>() {
            @Override
            public List<MacroPO> handle(ResultSet rs) throws SQLException {
                List<MacroPO> macros = new ArrayList<MacroPO>(10);
                while (rs.next()) {
                    macros.add(readResultSet(rs));
                }
                return macros;
            }
        });
    }

    /**
     * 根据宏编码批量查询，以及加载宏的各项属性信息
     * @return 多个宏信息
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public List<MacroPO> loadMacrosWithRefByIds(List<String> macroIds) throws AbstractIntegratedException, SQLException {
        if (CollectionUtils.isEmpty(macroIds)) {
            return new ArrayList<MacroPO>(1);
        }
        int size = macroIds.size();
        // The subquery sums FREFTIME per target id, so each macro appears once with its total
        // usage; macros with no references get a null total.
        String sql = "SELECT M.FID, M.FUID, M.FNAME, M.FDESC, M.FTYPE, M.FMULTIVALUED, M.FCREATORID, M.FCREATETIME, M.FMODIFIERID, M.FMODIFYTIME, R.FTOTALREFTIME FROM T_ABI_MACRO M LEFT JOIN (SELECT FTOID, SUM(FREFTIME) AS FTOTALREFTIME FROM T_ABI_MACRO_REF GROUP BY FTOID) R ON M.FID = R.FTOID ";
        sql = sql + " WHERE M.FID IN ";
        sql = SqlUtil.appendInCondition(sql, size);
        Object[] params = new Object[size];
        for (int i = 0; i < size; i++) {
            params[i] = macroIds.get(i);
        }
        return dbExecutor.query(sql, params, new ResultHandler<List<MacroPO>>() {
            @Override
            public List<MacroPO> handle(ResultSet rs) throws SQLException {
                List<MacroPO> macros = new ArrayList<MacroPO>(10);
                while (rs.next()) {
                    MacroPO macro = new MacroPO();
                    macro.setFid(rs.getString("FID"));
                    macro.setUid(rs.getString("FUID"));
                    macro.setName(rs.getString("FNAME"));
                    macro.setDesc(rs.getString("FDESC"));
                    macro.setType(MacroType.fromPersistent(rs.getInt("FTYPE")));
                    macro.setMultiValued(rs.getString("FMULTIVALUED").equals("1") ? true : false);
                    macro.setCreatorId(rs.getString("FCREATORID"));
                    macro.setCreateTime(rs.getTimestamp("FCREATETIME"));
                    macro.setModifierId(rs.getString("FMODIFIERID"));
                    macro.setModifyTime(rs.getTimestamp("FMODIFYTIME"));
                    // JDBC getInt returns 0 for SQL NULL, so a macro with no references gets a
                    // Reference of 0.
                    macro.setReference(new Reference(rs.getInt("FTOTALREFTIME")));
                    macros.add(macro);
                }
                return macros;
            }
        });
    }

    /**
     * 根据模糊查询条件获取宏
     * @param searchText 名称
     * @return 多个宏的id
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public List<String> getMacroIds(String searchText) throws AbstractIntegratedException, SQLException {
        String sql = "SELECT M.FID FROM T_ABI_MACRO M ";
        Object[] objects = new Object[3];
        // Passing null as the macro type limits this query to the text search, with no filter on
        // the single- or multi-valued flag.
        sql = appendConditionWhenSearchTextNoNull(sql, searchText, null, objects);
        return dbExecutor.query(sql, objects[0] == null ? new Object[0] : objects, new ResultHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws SQLException {
                List<String> macroIds = new ArrayList<String>(10);
                while (rs.next()) {
                    macroIds.add(rs.getString("FID"));
                }
                return macroIds;
            }
        });
    }

    /**
     * 根据宏编码获取宏的被引用次数之和
     * @param macroIds 多个宏编码
     * @return 被引用次数
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public Integer getRefTimeOfDeleteMacroIds(List<String> macroIds) throws AbstractIntegratedException, SQLException {
        // An empty list returns 0 at once, which also avoids building an IN clause with no
        // placeholders.
        if (CollectionUtils.isEmpty(macroIds)) {
            return 0;
        }
        int size = macroIds.size();
        // SUM yields one row even when nothing matches, with a NULL value that getInt below reads
        // as 0.
        String sql = "SELECT SUM(FREFTIME) macro_sum FROM T_ABI_MACRO_REF WHERE FTOID IN ";
        sql = SqlUtil.appendInCondition(sql, size);
        Object[] params = new Object[size];
        for (int i = 0; i < size; i++) {
            params[i] = macroIds.get(i);
        }
        return dbExecutor.query(sql, params, new ResultHandler<Integer>() {
            @Override
            public Integer handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    return rs.getInt("macro_sum");
                }
                return 0;
            }
        });
    }

    /**
     * Adds the WHERE clause for the listing and count queries and returns the new SQL; it writes
     * the search pattern into all of objects, which therefore needs exactly as many slots as the
     * three LIKE placeholders. For text "ab" with type "1" the SQL gains the three-way LIKE group
     * followed by " AND M.FMULTIVALUED = '1'"; with empty text and type "0" it gains only " WHERE
     * M.FMULTIVALUED = '0'", and objects is left untouched.
     */
    private String appendConditionWhenSearchTextNoNull(String sql, String searchText,String macroType,Object[] objects) {
        if (searchText != null && searchText.length() > 0) {
            // Matching is case-insensitive because both each column and the pattern are
            // upper-cased; '#' is the LIKE escape character, the same one passed to the escaping
            // call below.
            sql += " WHERE ((UPPER(M.FUID) like ? ESCAPE '#') OR (UPPER(M.FNAME) like ? ESCAPE '#') OR (UPPER(M.FDESC) like ? ESCAPE '#'))";
            // Special LIKE characters in the user text are escaped with '#' before it is wrapped
            // in wildcards, so they match literally.
            searchText = "%%"
                    + SqlUtil.escapeSpecialCharsForLikeStatement(searchText, "#").toUpperCase()
                    + "%%";
            // The same pattern goes into all three slots, one each for uid, name and description.
            Arrays.fill(objects,searchText);
            // Any macro type other than "0" or "1" adds no extra condition.
            if (!StringUtils.isEmpty(macroType)) {
                if ("0".equals(macroType)) {
                    sql = sql + " AND M.FMULTIVALUED = '0'";
                }
                if ("1".equals(macroType)) {
                    sql = sql + " AND M.FMULTIVALUED = '1'";
                }
            }
        } else if (!StringUtils.isEmpty(macroType)) {
            // With no search text the flag filter has to open the WHERE clause itself instead of
            // being joined with AND.
            if ("0".equals(macroType)) {
                sql = sql + " WHERE M.FMULTIVALUED = '0'";
            } else if ("1".equals(macroType)) {
                sql = sql + " WHERE M.FMULTIVALUED = '1'";
            }
        }
        return sql;
    }

    /**
     * 根据uid获取宏信息
     * @param macroUIds 宏uid
     * @return 多个宏信息
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public List<MacroPO> loadMacrosWithRefByUIds(List<String> macroUIds) throws AbstractIntegratedException, SQLException {
        if (CollectionUtils.isEmpty(macroUIds)) {
            return new ArrayList<MacroPO>(1);
        }
        int size = macroUIds.size();
        // Same joined projection as loadMacrosWithRefByIds, filtered by uid instead of FID; rows
        // are mapped by readResultSet.
        String sql = "SELECT M.FID, M.FUID, M.FNAME, M.FDESC, M.FTYPE, M.FMULTIVALUED, M.FCREATORID, M.FCREATETIME, M.FMODIFIERID, M.FMODIFYTIME, R.FTOTALREFTIME FROM T_ABI_MACRO M LEFT JOIN (SELECT FTOID, SUM(FREFTIME) AS FTOTALREFTIME FROM T_ABI_MACRO_REF GROUP BY FTOID) R ON M.FID = R.FTOID ";
        sql = sql + " WHERE M.FUID IN ";
        sql = SqlUtil.appendInCondition(sql, size);
        Object[] params = new Object[size];
        for (int i = 0; i < size; i++) {
            params[i] = macroUIds.get(i);
        }
        return dbExecutor.query(sql, params, new ResultHandler<List<MacroPO>>() {
            @Override
            public List<MacroPO> handle(ResultSet rs) throws SQLException {
                List<MacroPO> macros = new ArrayList<MacroPO>(10);
                while (rs.next()) {
                    macros.add(readResultSet(rs));
                }
                return macros;
            }
        });
    }

    /**
     * Maps one row of any query that selects the M.FID through M.FMODIFYTIME columns and
     * R.FTOTALREFTIME. The cursor must already be on the row.
     */
    private MacroPO readResultSet(ResultSet rs) throws SQLException {
        MacroPO macro = new MacroPO();
        macro.setFid(rs.getString("FID"));
        macro.setUid(rs.getString("FUID"));
        macro.setName(rs.getString("FNAME"));
        macro.setDesc(rs.getString("FDESC"));
        macro.setType(MacroType.fromPersistent(rs.getInt("FTYPE")));
        macro.setMultiValued(rs.getString("FMULTIVALUED").equals("1") ? true : false);
        macro.setCreatorId(rs.getString("FCREATORID"));
        macro.setCreateTime(rs.getTimestamp("FCREATETIME"));
        macro.setModifierId(rs.getString("FMODIFIERID"));
        macro.setModifyTime(rs.getTimestamp("FMODIFYTIME"));
        // A null FTOTALREFTIME from the left join becomes a Reference of 0, since getInt maps SQL
        // NULL to 0.
        macro.setReference(new Reference(rs.getInt("FTOTALREFTIME")));
        return macro;
    }

    /**
     * Scans every macro, newest first, and returns a map with "totalSize", the number of macros,
     * and "index", the zero-based position of the given uid in that order. For rows u3, u2, u1 and
     * uid "u2", the result is index 1 and totalSize 3.
     */
    public Map<String, Long> loadIndexByUid(final String macroUid) throws AbstractIntegratedException, SQLException {
        String sql = "SELECT FID, FUID FROM T_ABI_MACRO ORDER BY FCREATETIME DESC";
        return dbExecutor.query(sql, new Object[0], new ResultHandler<Map<String, Long>>() {
            @Override
            public Map<String, Long> handle(ResultSet rs) throws SQLException {
                Map<String, Long> result = new HashMap<String, Long>(2);
                long index = 0;
                boolean bFlag = false;
                // A null or empty uid sets the index to 0 at once and marks it found, so the loop
                // below only counts rows.
                if (macroUid == null || StringUtils.isEmpty(macroUid)) {
                    bFlag = true;
                    result.put("index", 0l);
                }
                while (rs.next()) {
                    // Only the first row with a matching uid sets the index; if the uid is never
                    // found the map has no "index" key at all.
                    if (!bFlag && macroUid.equals(rs.getString("FUID"))) {
                        bFlag = true;
                        result.put("index", index);
                    }
                    // The counter is increased for every row, so when the loop ends it equals the
                    // total row count.
                    index++;
                }
                result.put("totalSize", index);
                return result;
            }
        });
    }

}
