package com.dornemex.abi.ai.config.domain;

import com.dornemex.abi.ai.config.IAiConfigSyncStrategy;
import com.dornemex.abi.ai.config.model.enums.FieldType;
import com.dornemex.abi.ai.config.model.vo.BaseFieldConfigVO;
import com.dornemex.abi.ai.config.model.vo.NumericFieldConfigVO;
import com.dornemex.abi.ai.config.model.vo.SynonymItemVO;
import com.dornemex.abi.ai.config.model.vo.SynonymWordVO;
import com.dornemex.abi.ai.config.model.vo.TableConfigVO;
import com.dornemex.abi.ai.config.model.vo.TextFieldConfigVO;
import com.dornemex.abi.ai.config.model.vo.TimeFieldConfigVO;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * AI 表配置领域类
 * <p>负责 AI 分析表相关的增删改查逻辑，内部管理 t_abi_ai_table_config、t_abi_ai_field_config、t_abi_ai_field_relation
 * 以及两张同义词表和字段配置内容表</p>
 *
 */
public class AiTableConfigDomain {

	/**
	 * Used for every query, single statement, batch and UUID in the class; apart from the log
	 * prefix the instance holds no other state, so one instance can serve repeated calls.
	 */
	private final IDBExecutor dbExecutor;

	/**
	 * Put in front of every log line this class writes, so its messages can be filtered together.
	 */
	private static final String LOG_PREFIX = "ABI-AI-TABLE";

	/**
	 * The executor is stored as given with no null check, so a null executor only shows up as a
	 * failure on the first database call.
	 */
	public AiTableConfigDomain(IDBExecutor dbExecutor) {
		this.dbExecutor = dbExecutor;
	}

	/**
	 * Builds a new instance on each call rather than handing back a cached one, so instances bound
	 * to different executors share nothing.
	 */
	public static AiTableConfigDomain getInstance(IDBExecutor dbExecutor) {
		return new AiTableConfigDomain(dbExecutor);
	}

	/**
	 * 根据主题配置ID和表ID查询表配置列表（无论是否启用）
	 *
	 * @param subjectConfigId 主题配置ID
	 * @param tableId         表ID
	 * @return 表配置VO列表（含字段配置）
	 * @throws SQLException SQL异常
	 */
	public List<TableConfigVO> findBySubjectConfigIdAndTableId(String subjectConfigId, String tableId)
			throws SQLException, AbstractIntegratedException {
		LogUtil.info(LOG_PREFIX + " findBySubjectConfigIdAndTableId start, subjectConfigId=" + subjectConfigId +
				", tableId=" + tableId);
		// Null or blank IDs return a new empty list without querying, so callers get the same
		// result as for a subject and table with no config.
		if (subjectConfigId == null || subjectConfigId.trim().isEmpty() || tableId == null || tableId.trim().isEmpty()) {
			LogUtil.info(LOG_PREFIX + " findBySubjectConfigIdAndTableId skipped, invalid params: subjectConfigId=" +
					subjectConfigId + ", tableId=" + tableId);
			return new ArrayList<>();
		}
		// The query does not filter on fenabled, so disabled configs are returned too, and one
		// subject and table may match more than one row.
		String sql = "select fid, fsubjectid, ftableid, fsubtablename, fenabled, fdefaulttimefield " +
				"from t_abi_ai_table_config " +
				"where fsubjectid = ? and ftableid = ?";

		// Each row is copied into a new TableConfigVO; fenabled goes through getBoolean, so its
		// meaning depends on how the driver converts the flag that insert writes from
		// AiConfigConstants.
		List<TableConfigVO> tableConfigList = dbExecutor.query(sql, new Object[]{subjectConfigId, tableId}, resultSet -> {
			List<TableConfigVO> list = new ArrayList<>();
			while (resultSet.next()) {
				TableConfigVO tableConfigVO = new TableConfigVO();
				tableConfigVO.setId(resultSet.getString("fid"));
				tableConfigVO.setSubjectId(resultSet.getString("fsubjectid"));
				tableConfigVO.setTableId(resultSet.getString("ftableid"));
				tableConfigVO.setSubTableName(resultSet.getString("fsubtablename"));
				tableConfigVO.setEnabled(resultSet.getBoolean("fenabled"));
				tableConfigVO.setDefaultTimeFieldId(resultSet.getString("fdefaulttimefield"));
				list.add(tableConfigVO);
			}
			return list;
		});

		// Returning here skips the per-config field lookups below when nothing matched.
		if (tableConfigList.isEmpty()) {
			LogUtil.info(LOG_PREFIX + " findBySubjectConfigIdAndTableId result is empty, subjectConfigId=" +
					subjectConfigId + ", tableId=" + tableId);
			return tableConfigList;
		}

		LogUtil.info(LOG_PREFIX + " findBySubjectConfigIdAndTableId found " + tableConfigList.size() + " table configs");

		// Each config loads its fields under its own sub-table name, so configs that share a table
		// ID but differ in sub-table name get separate field lists; a null, blank or single-space
		// name loads every field of the table and subject.
		for (TableConfigVO tableConfig : tableConfigList) {
			List<BaseFieldConfigVO> fields = queryFieldConfigs(tableConfig.getTableId(),
					tableConfig.getSubTableName(),
					tableConfig.getSubjectId(),
					tableConfig.getDefaultTimeFieldId());
			tableConfig.setFields(fields);
		}

		LogUtil.info(LOG_PREFIX + " findBySubjectConfigIdAndTableId completed, total=" + tableConfigList.size());
		return tableConfigList;
	}

	/**
	 * 根据主题配置ID查询所有表配置列表
	 *
	 * @param subjectConfigId 主题配置ID
	 * @return 表配置VO列表（含字段配置）
	 * @throws SQLException SQL异常
	 */
	public List<TableConfigVO> findBySubjectConfigId(String subjectConfigId) throws SQLException, AbstractIntegratedException {
		LogUtil.info(LOG_PREFIX + " findBySubjectConfigId start, subjectConfigId=" + subjectConfigId);
		if (subjectConfigId == null || subjectConfigId.trim().isEmpty()) {
			LogUtil.info(LOG_PREFIX + " findBySubjectConfigId skipped, invalid subjectConfigId=" + subjectConfigId);
			return new ArrayList<>();
		}

		// 一次性查询所有表配置
		String tableSql = "select fid, fsubjectid, ftableid, fsubtablename, fenabled, fdefaulttimefield " +
				"from t_abi_ai_table_config " +
				"where fsubjectid = ?";

		// Same mapping as the lookup by subject and table, but across every table of the subject;
		// with no rows the loop below has nothing to do and an empty list is returned.
		List<TableConfigVO> tableConfigList = dbExecutor.query(tableSql, new Object[]{subjectConfigId}, resultSet -> {
			List<TableConfigVO> list = new ArrayList<>();
			while (resultSet.next()) {
				TableConfigVO tableConfigVO = new TableConfigVO();
				tableConfigVO.setId(resultSet.getString("fid"));
				tableConfigVO.setSubjectId(resultSet.getString("fsubjectid"));
				tableConfigVO.setTableId(resultSet.getString("ftableid"));
				tableConfigVO.setSubTableName(resultSet.getString("fsubtablename"));
				tableConfigVO.setEnabled(resultSet.getBoolean("fenabled"));
				tableConfigVO.setDefaultTimeFieldId(resultSet.getString("fdefaulttimefield"));
				list.add(tableConfigVO);
			}
			return list;
		});

		LogUtil.info(LOG_PREFIX + " findBySubjectConfigId queried " + tableConfigList.size() +
				" table configs for subjectConfigId=" + subjectConfigId);

		// 逐一查询字段配置（每个表不同）
		for (TableConfigVO tableConfig : tableConfigList) {
			// Field loading runs one query per config plus several per field, so the statement
			// count grows with tables times fields.
			List<BaseFieldConfigVO> fields = queryFieldConfigs(tableConfig.getTableId(),
					tableConfig.getSubTableName(),
					tableConfig.getSubjectId(),
					tableConfig.getDefaultTimeFieldId());
			tableConfig.setFields(fields);
		}

		LogUtil.info(LOG_PREFIX + " findBySubjectConfigId completed, total table configs returned=" + tableConfigList.size());
		return tableConfigList;
	}

	/**
	 * 新增表配置
	 *
	 * @param tableConfigVO 表配置VO
	 * @return 新增后的表配置VO（含生成的ID及子表中的ID）
	 * @throws SQLException SQL异常
	 */
	public TableConfigVO insert(TableConfigVO tableConfigVO) throws SQLException, AbstractIntegratedException {
		// A null argument fails at once, before any ID is generated or any row is written.
		if (tableConfigVO == null) {
			throw new IllegalArgumentException("TableConfigVO cannot be null");
		}

		LogUtil.info(LOG_PREFIX + " insert start, subjectId=" + tableConfigVO.getSubjectId() +
				", tableId=" + tableConfigVO.getTableId());
		// A new ID is always generated here and replaces any ID the caller set; the list version
		// of insert keeps a non-blank ID instead.
		tableConfigVO.setId(dbExecutor.genUUID());
		// One timestamp serves as both create and update time for this row and every child row
		// written under it, so a whole save carries a single time.
		java.util.Date now = new java.util.Date();

		// 1. 插入主表配置
		String insertFSql = "insert into t_abi_ai_table_config(fid, fsubjectid, ftableid, fsubtablename, fenabled, " +
				"fdefaulttimefield, fcreatetime, fupdatetime) " +
				"values(?,?,?,?,?,?,?,?)";
		// Only Boolean.TRUE counts as enabled; null and false both store ENABLED_FALSE.
		String enabledVal = Boolean.TRUE.equals(tableConfigVO.getEnabled()) ? AiConfigConstants.ENABLED_TRUE : AiConfigConstants.ENABLED_FALSE;

		// A null sub-table name or default time field is stored as a single space; the readers
		// trim before testing for emptiness, so a stored space behaves like no sub-table name when
		// fields are loaded again.
		dbExecutor.execute(insertFSql, new Object[]{
				tableConfigVO.getId(),
				tableConfigVO.getSubjectId(),
				tableConfigVO.getTableId(),
				tableConfigVO.getSubTableName() != null ? tableConfigVO.getSubTableName() : " ",
				enabledVal,
				tableConfigVO.getDefaultTimeFieldId() == null ? " " : tableConfigVO.getDefaultTimeFieldId(),
				now,
				now
		});
		LogUtil.info(LOG_PREFIX + " insert table config record done, id=" + tableConfigVO.getId() +
				", enabled=" + enabledVal);

		// 2. 插入字段配置及子表数据
		insertFieldConfigs(tableConfigVO.getSubjectId(), tableConfigVO.getTableId(), tableConfigVO.getSubTableName(), tableConfigVO.getFields(), now);
		LogUtil.info(LOG_PREFIX + " insert completed, id=" + tableConfigVO.getId() +
				", fieldCount=" + (tableConfigVO.getFields() != null ? tableConfigVO.getFields().size() : 0));
		// The same object comes back, now holding the generated table ID and any field, synonym
		// and item IDs assigned while its children were inserted.
		return tableConfigVO;
	}

	/**
	 * 批量新增表配置
	 *
	 * @param tableConfigVOList 表配置VO列表
	 * @return 新增后的表配置VO列表
	 * @throws SQLException SQL异常
	 */
	public List<TableConfigVO> insert(List<TableConfigVO> tableConfigVOList) throws SQLException, AbstractIntegratedException {
		// A null or empty list returns a new empty list and writes nothing.
		if (tableConfigVOList == null || tableConfigVOList.isEmpty()) {
			LogUtil.info(LOG_PREFIX + " batch insert skipped, empty list");
			return new ArrayList<>();
		}

		LogUtil.info(LOG_PREFIX + " batch insert start, count=" + tableConfigVOList.size());
		// One timestamp is shared by every row of the whole batch, table and child rows alike.
		java.util.Date now = new java.util.Date();

		// 批量插入主表配置
		String insertFSql = "insert into t_abi_ai_table_config(fid, fsubjectid, ftableid, fsubtablename, fenabled, " +
				"fdefaulttimefield, fcreatetime, fupdatetime) " +
				"values(?,?,?,?,?,?,?,?)";

		List<Object[]> tableData = new ArrayList<>(tableConfigVOList.size());
		for (TableConfigVO tableConfigVO : tableConfigVOList) {
			// Unlike the single insert, a non-blank ID already on the VO is kept, so a list that
			// is re-inserted after a delete keeps its table IDs.
			if (tableConfigVO.getId() == null || tableConfigVO.getId().trim().isEmpty()) {
				tableConfigVO.setId(dbExecutor.genUUID());
			}
			String enabledVal = Boolean.TRUE.equals(tableConfigVO.getEnabled()) ? AiConfigConstants.ENABLED_TRUE : AiConfigConstants.ENABLED_FALSE;
			// Values follow the same rules as the single insert: only TRUE is enabled, and a null
			// sub-table name or default time field becomes a single space.
			tableData.add(new Object[]{
					tableConfigVO.getId(),
					tableConfigVO.getSubjectId(),
					tableConfigVO.getTableId(),
					tableConfigVO.getSubTableName() != null ? tableConfigVO.getSubTableName() : " ",
					enabledVal,
					tableConfigVO.getDefaultTimeFieldId() == null ? " " : tableConfigVO.getDefaultTimeFieldId(),
					now,
					now
			});
		}

		// All table rows are written in one batch before any field rows, so every table ID exists
		// before the loop below writes the fields.
		dbExecutor.executeBatch(insertFSql, tableData);
		LogUtil.info(LOG_PREFIX + " batch insert table config records done, count=" + tableData.size());

		// 批量插入字段配置及子表数据
		for (TableConfigVO tableConfigVO : tableConfigVOList) {
			// Each config passes its own sub-table name, which becomes the fallback for any of its
			// fields that carry none.
			insertFieldConfigs(tableConfigVO.getSubjectId(), tableConfigVO.getTableId(), tableConfigVO.getSubTableName(), tableConfigVO.getFields(), now);
		}

		tableConfigVOList.get(0).getSubjectId();
		tableConfigVOList.get(0).getTableId();
		LogUtil.info(LOG_PREFIX + " batch insert completed, count=" + tableConfigVOList.size());
		// The caller's list is returned with table, field, synonym and item IDs filled in place.
		return tableConfigVOList;
	}

	/**
	 * 更新表配置（先删除旧配置再重新插入）
	 *
	 * @param tableConfigVO 表配置VO
	 * @return 更新后的表配置VO
	 * @throws SQLException SQL异常
	 */
	public TableConfigVO update(TableConfigVO tableConfigVO) throws SQLException, AbstractIntegratedException {
		if (tableConfigVO == null) {
			throw new IllegalArgumentException("TableConfigVO cannot be null");
		}

		// Update is delete-then-insert: every row for the VO's subject and table goes, vector data
		// included through the sync strategy, and insert then gives the table config a fresh ID,
		// so the ID changes on every update.
		LogUtil.info(LOG_PREFIX + " update start, subjectId=" + tableConfigVO.getSubjectId() +
				", tableId=" + tableConfigVO.getTableId());
		// 先删除旧配置
		deleteConfigBySubjectAndTable(tableConfigVO.getSubjectId(), tableConfigVO.getTableId());
		LogUtil.info(LOG_PREFIX + " update old config deleted, proceeding to re-insert");
		// 再插入新配置
		return insert(tableConfigVO);
	}

	/**
	 * 批量更新表配置（先删除旧配置再重新插入）
	 *
	 * @param tableConfigVOList 表配置VO列表
	 * @return 更新后的表配置VO列表
	 * @throws SQLException SQL异常
	 */
	public List<TableConfigVO> update(List<TableConfigVO> tableConfigVOList) throws SQLException, AbstractIntegratedException {
		// A null or empty list returns a new empty list and deletes nothing.
		if (tableConfigVOList == null || tableConfigVOList.isEmpty()) {
			LogUtil.info(LOG_PREFIX + " batch update skipped, empty list");
			return new ArrayList<>();
		}

		LogUtil.info(LOG_PREFIX + " batch update start, count=" + tableConfigVOList.size());
		// 先删除旧配置（以第一条的主题ID和表ID为准）
		String subjectId = tableConfigVOList.get(0).getSubjectId();
		String tableId = tableConfigVOList.get(0).getTableId();
		// 删除旧配置（可能有多条）
		deleteConfigBySubjectAndTable(subjectId, tableId);
		LogUtil.info(LOG_PREFIX + " batch update old config deleted for subjectId=" + subjectId + ", tableId=" + tableId);
		// 再插入新配置
		return insert(tableConfigVOList);
	}

	/**
	 * 根据表ID删除所有关联的表配置（级联删除所有相关数据）
	 *
	 * @param tableId 表ID
	 * @return 是否删除成功
	 * @throws SQLException SQL异常
	 */
	public boolean deleteByTableId(String tableId) throws SQLException, AbstractIntegratedException {
		LogUtil.info(LOG_PREFIX + " deleteByTableId start, tableId=" + tableId);
		// A null or blank table ID returns false without querying or deleting.
		if (tableId == null || tableId.trim().isEmpty()) {
			LogUtil.info(LOG_PREFIX + " deleteByTableId skipped, invalid tableId=" + tableId);
			return false;
		}

		// 查询所有关联的 subjectId（从 t_abi_ai_table_config 中）
		String querySubjectIdSql = "select fsubjectid from t_abi_ai_table_config where ftableid = ?";
		// Collects the subject of every config row for this table; a subject with several rows for
		// the table appears several times and is deleted once per entry, the later passes finding
		// nothing left.
		List<String> subjectIds = dbExecutor.query(querySubjectIdSql, new Object[]{tableId}, resultSet -> {
			List<String> ids = new ArrayList<>();
			while (resultSet.next()) {
				ids.add(resultSet.getString("fsubjectid"));
			}
			return ids;
		});

		LogUtil.info(LOG_PREFIX + " deleteByTableId found " + subjectIds.size() + " associated subjects for tableId=" + tableId);
		// 对每个关联的主题进行删除
		for (String subjectId : subjectIds) {
			// Each pass also calls deleteVectorizedTable for that subject, so the sync strategy is
			// told once per collected entry.
			deleteConfigBySubjectAndTable(subjectId, tableId);
		}

		LogUtil.info(LOG_PREFIX + " deleteByTableId completed, tableId=" + tableId + ", deleted=" + (subjectIds.isEmpty() ? false : true));
		// True only means at least one config row existed when the subjects were read, not a count
		// of rows the deletes removed.
		return !subjectIds.isEmpty();
	}

	/**
	 * 根据主题ID和表ID删除关联的所有配置数据
	 * <p>删除：向量数据、同义词条目、同义词、字段配置内容、字段关联关系、字段配置、表配置</p>
	 *
	 * @param subjectId 主题配置ID
	 * @param tableId   表ID
	 * @throws SQLException SQL异常
	 */
	private void deleteConfigBySubjectAndTable(String subjectId, String tableId) throws SQLException, AbstractIntegratedException {
		LogUtil.info(LOG_PREFIX + " deleteConfigBySubjectAndTable start, subjectId=" + subjectId + ", tableId=" + tableId);
		// Vector data goes first, then rows are removed children before parents: synonym items,
		// synonym words, content, relations, field configs and finally the table config, so each
		// step can still find the keys the next one needs.
		deleteVectorizedTable(subjectId, tableId);

		// 1. 查询配置ID列表
		String queryConfigIdSql = "select fid from t_abi_ai_field_config where ftableid = ? and fsubjectid = ?";
		// Field config IDs are read before the field rows are deleted because synonym and content
		// rows are keyed by field config ID, not by table and subject.
		List<String> fieldConfigIds = dbExecutor.query(queryConfigIdSql, new Object[]{tableId, subjectId}, rs -> {
			List<String> list = new ArrayList<>();
			while (rs.next()) {
				list.add(rs.getString("fid"));
			}
			return list;
		});

		LogUtil.info(LOG_PREFIX + " deleteConfigBySubjectAndTable found " + fieldConfigIds.size() + " field configs to delete");
		// 2. 删除每个字段配置下的同义词条目、同义词及字段配置内容
		for (String fieldConfigId : fieldConfigIds) {
			// 删除词条
			String queryWordIdSql = "select fid from t_abi_ai_synonym_word where fentityid = ?";
			// Word IDs are needed because items point at words through fsynonymwordid; this query
			// has no word-type filter, so field synonyms and dimension-member synonyms of the
			// field are both covered.
			List<String> wordIds = dbExecutor.query(queryWordIdSql, new Object[]{fieldConfigId}, rs -> {
				List<String> list = new ArrayList<>();
				while (rs.next()) {
					list.add(rs.getString("fid"));
				}
				return list;
			});
			LogUtil.info(LOG_PREFIX + " deleteConfigBySubjectAndTable fieldConfigId=" + fieldConfigId +
					", synonymWordCount=" + wordIds.size());
			for (String wordId : wordIds) {
				// One delete per word; a word with no items simply matches nothing.
				String deleteSynonymItemSql = "delete from t_abi_ai_synonym_item where fsynonymwordid = ?";
				dbExecutor.execute(deleteSynonymItemSql, new Object[]{wordId});
			}
			// 删除词
			String deleteSynonymWordSql = "delete from t_abi_ai_synonym_word where fentityid = ?";
			// Words are removed only after their items, since the item deletes above look them up
			// by word ID.
			dbExecutor.execute(deleteSynonymWordSql, new Object[]{fieldConfigId});
			// 删除字段配置内容
			String deleteFieldConfigContentSql = "delete from t_abi_ai_field_config_content where ffieldconfigid = ?";
			// Removes every content row of the field, whatever its fcontentindex, including the
			// total-row alias.
			dbExecutor.execute(deleteFieldConfigContentSql, new Object[]{fieldConfigId});
		}

		// 3. 删除字段关联记录
		String deleteRelationSql = "delete from t_abi_ai_field_relation where ftableid = ? and fsubjectid = ?";
		// Relation rows are matched on table and subject alone, so those of every sub-table name
		// under them are removed.
		dbExecutor.execute(deleteRelationSql, new Object[]{tableId, subjectId});

		// 4. 删除字段配置
		String deleteConfigSql = "delete from t_abi_ai_field_config where ftableid = ? and fsubjectid = ?";
		// Field rows go after the lookups above, because their IDs were the keys for synonyms and
		// content; as with relations, all sub-table names are covered.
		dbExecutor.execute(deleteConfigSql, new Object[]{tableId, subjectId});

		// 5. 删除表配置
		String deleteTableConfigSql = "delete from t_abi_ai_table_config where ftableid = ? and fsubjectid = ?";
		// The table config row is removed last, after all rows that depend on it.
		dbExecutor.execute(deleteTableConfigSql, new Object[]{tableId, subjectId});
		LogUtil.info(LOG_PREFIX + " deleteConfigBySubjectAndTable completed, subjectId=" + subjectId + ", tableId=" + tableId);
	}

	/**
	 * 查询字段配置列表（含同义词、字段关联等子表数据）
	 *
	 * @param tableId            表ID
	 * @param subjectId          主题配置ID
	 * @param defaultTimeFieldId 默认时间字段ID（可为null）
	 * @return 字段配置VO列表
	 * @throws SQLException SQL异常
	 */
	private List<BaseFieldConfigVO> queryFieldConfigs(String tableId, String subjectId,
			String defaultTimeFieldId) throws SQLException, AbstractIntegratedException {
		// Passing a null sub-table name makes the main overload use the table-and-subject filter,
		// so fields of every sub-table are returned.
		return queryFieldConfigs(tableId, null, subjectId, defaultTimeFieldId);
	}

	/**
	 * 查询字段配置列表（含同义词、字段关联等子表数据）
	 *
	 * @param tableId            表ID
	 * @param subTableName       子表名（可为null）
	 * @param subjectId          主题配置ID
	 * @param defaultTimeFieldId 默认时间字段ID（可为null）
	 * @return 字段配置VO列表
	 * @throws SQLException SQL异常
	 */
	private List<BaseFieldConfigVO> queryFieldConfigs(String tableId, String subTableName, String subjectId,
			String defaultTimeFieldId) throws SQLException, AbstractIntegratedException {
		LogUtil.info(LOG_PREFIX + " queryFieldConfigs start, tableId=" + tableId + ", subTableName=" + subTableName +
				", subjectId=" + subjectId + ", defaultTimeFieldId=" + defaultTimeFieldId);
		// 有子表名时按子表名过滤
		String sql;
		Object[] params;
		// The check trims first, so a sub-table name stored as a single space counts as absent and
		// selects all fields of the table and subject, while a name such as S adds the
		// fsubtablename = S condition.
		if (subTableName != null && !subTableName.trim().isEmpty()) {
			sql = "select fid, fsubjectid, ftableid, fsubtablename, ffieldid, ffieldtype, fenabled, fbizsemantic, fenabledimvectorize " +
					"from t_abi_ai_field_config " +
					"where ftableid = ? and fsubtablename = ? and fsubjectid = ?";
			params = new Object[]{tableId, subTableName, subjectId};
		} else {
			sql = "select fid, fsubjectid, ftableid, fsubtablename, ffieldid, ffieldtype, fenabled, fbizsemantic, fenabledimvectorize " +
					"from t_abi_ai_field_config " +
					"where ftableid = ? and fsubjectid = ?";
			params = new Object[]{tableId, subjectId};
		}
		List<BaseFieldConfigVO> fields = dbExecutor.query(sql, params, resultSet -> {
			List<BaseFieldConfigVO> list = new ArrayList<>();
			while (resultSet.next()) {
				String fid = resultSet.getString("fid");
				String fieldId = resultSet.getString("ffieldid");
				// The type code is read as an int though insert writes it through String.valueOf,
				// leaving the conversion to the driver.
				int fieldTypeCode = resultSet.getInt("ffieldtype");
				boolean enabled = resultSet.getBoolean("fenabled");
				boolean enableDimVectorize = resultSet.getBoolean("fenabledimvectorize");
				String bizSemantic = resultSet.getString("fbizsemantic");

				// A code that matches no FieldType yields null here.
				FieldType fieldType = resolveFieldType(fieldTypeCode);

				BaseFieldConfigVO fieldVO;
				// NUMERIC and TEXT get their own classes; any other value, including the null from
				// an unknown code, is built as a TimeFieldConfigVO.
				if (fieldType == FieldType.NUMERIC) {
					fieldVO = new NumericFieldConfigVO();
				} else if (fieldType == FieldType.TEXT) {
					TextFieldConfigVO textFieldVO = new TextFieldConfigVO();
					// The stored dimension-vectorize flag is applied only to text fields and is
					// ignored for every other type.
					textFieldVO.setEnableDimVectorize(enableDimVectorize);
					fieldVO = textFieldVO;
				} else {
					TimeFieldConfigVO timeFieldVO = new TimeFieldConfigVO();
					// A time field is marked default when its field ID equals the table's default
					// time field ID; a null field ID is never default, and a stored single space
					// matches no real field ID.
					timeFieldVO.setDefaultTime(fieldId != null && fieldId.equals(defaultTimeFieldId));
					fieldVO = timeFieldVO;
				}

				fieldVO.setId(fid);
				fieldVO.setSubjectId(resultSet.getString("fsubjectid"));
				fieldVO.setTableId(resultSet.getString("ftableid"));
				fieldVO.setSubTableName(resultSet.getString("fsubtablename"));
				fieldVO.setFieldId(fieldId);
				// For an unknown code this sets a null field type on what was built as a time
				// field.
				fieldVO.setFieldType(fieldType);
				fieldVO.setEnabled(enabled);
				fieldVO.setBizSemantic(bizSemantic);

				list.add(fieldVO);
			}
			return list;
		});

		LogUtil.info(LOG_PREFIX + " queryFieldConfigs queried " + fields.size() + " fields for tableId=" + tableId + ", subTableName=" + subTableName +
				", subjectId=" + subjectId);
		// 查询字段同义词，并为数值字段和文本字段查询字段关联数据
		for (BaseFieldConfigVO field : fields) {
			// Every field gets its synonyms: one query for the words, then one more per word for
			// its items.
			List<SynonymWordVO> synonyms = queryFieldSynonyms(field.getId());
			field.setSynonyms(synonyms);

			// Only numeric and text fields get relations; text fields also get dimension-member
			// synonyms and the total-row alias, and time fields get synonyms alone.
			if (field instanceof NumericFieldConfigVO) {
				NumericFieldConfigVO numericField = (NumericFieldConfigVO) field;
				// Relations are looked up under the field's own stored sub-table name, which may
				// be a single space and then falls back to the table-and-subject filter.
				List<String> relatedFieldIds = queryFieldRelations(tableId, field.getSubTableName(), field.getFieldId(), subjectId);
				numericField.setRelatedFieldIds(relatedFieldIds);
			} else if (field instanceof TextFieldConfigVO) {
				TextFieldConfigVO textField = (TextFieldConfigVO) field;
				List<String> relatedFieldIds = queryFieldRelations(tableId, field.getSubTableName(), field.getFieldId(), subjectId);
				textField.setRelatedFieldIds(relatedFieldIds);

				// 查询维表成员同义词
				Map<String, java.util.List<SynonymItemVO>> dimMemberSynonyms = queryDimMemberSynonyms(field.getId());
				textField.setDimMemberSynonyms(dimMemberSynonyms);
				// Yields an empty string when the field has no usable content row.
				String totalRowAlias = queryTotalRowAlias(field.getId());
				textField.setTotalRowAlias(totalRowAlias);
			}
		}
		LogUtil.info(LOG_PREFIX + " queryFieldConfigs completed, tableId=" + tableId + ", subTableName=" + subTableName +
				", subjectId=" + subjectId + ", totalFields=" + fields.size());
		return fields;
	}

	/**
	 * 查询字段关联数据（根据ffieldId查询字段关联数据）
	 *
	 * @param tableId   表ID
	 * @param fieldId   字段ID
	 * @param subjectId 主题配置ID
	 * @return 目标字段ID列表
	 * @throws SQLException SQL异常
	 */
	private List<String> queryFieldRelations(String tableId, String fieldId, String subjectId)
			throws SQLException, AbstractIntegratedException {
		// Passing a null sub-table name makes the main overload match relations of the field under
		// any sub-table.
		return queryFieldRelations(tableId, null, fieldId, subjectId);
	}

	/**
	 * 查询字段关联数据（根据ffieldId查询字段关联数据）
	 *
	 * @param tableId      表ID
	 * @param subTableName 子表名（可为null）
	 * @param fieldId      字段ID
	 * @param subjectId    主题配置ID
	 * @return 目标字段ID列表
	 * @throws SQLException SQL异常
	 */
	private List<String> queryFieldRelations(String tableId, String subTableName, String fieldId, String subjectId)
			throws SQLException, AbstractIntegratedException {
		String sql;
		Object[] params;
		// Same trimmed test as for field configs, so a stored single space selects relations
		// across all sub-table names.
		if (subTableName != null && !subTableName.trim().isEmpty()) {
			sql = "select ftargetfieldid from t_abi_ai_field_relation where ftableid = ? and fsubtablename = ? and ffieldid = ? and fsubjectid = ?";
			params = new Object[]{tableId, subTableName, fieldId, subjectId};
		} else {
			sql = "select ftargetfieldid from t_abi_ai_field_relation where ftableid = ? and ffieldid = ? and fsubjectid = ?";
			params = new Object[]{tableId, fieldId, subjectId};
		}
		// Returns the target field IDs as the database yields them, or an empty list when the
		// field has none.
		return dbExecutor.query(sql, params, resultSet -> {
			List<String> list = new ArrayList<>();
			while (resultSet.next()) {
				list.add(resultSet.getString("ftargetfieldid"));
			}
			return list;
		});
	}

	/**
	 * 查询字段同义词列表（含同义词条目）
	 *
	 * @param fieldConfigId 字段配置ID
	 * @return 同义词列表
	 * @throws SQLException SQL异常
	 */
	private List<SynonymWordVO> queryFieldSynonyms(String fieldConfigId) throws SQLException, AbstractIntegratedException {
		// Only rows whose type columns hold these literal values are read; rows written by
		// insertFieldSynonyms are found here only when WORD_TYPE_FIELD and ENTITY_TYPE_FIELD carry
		// the same values.
		String sql = "select fid, fstandardword from t_abi_ai_synonym_word " +
				"where fwordtype = '2' and fentitytype = '2' and fentityid = ?";

		List<SynonymWordVO> wordList = dbExecutor.query(sql, new Object[]{fieldConfigId}, resultSet -> {
			List<SynonymWordVO> list = new ArrayList<>();
			while (resultSet.next()) {
				SynonymWordVO synonymWordVO = new SynonymWordVO();
				synonymWordVO.setId(resultSet.getString("fid"));
				synonymWordVO.setStandardWord(resultSet.getString("fstandardword"));
				list.add(synonymWordVO);
			}
			return list;
		});

		// 查询每个同义词的条目
		for (SynonymWordVO word : wordList) {
			// Items are fetched once per word, so a field with N synonym words costs N + 1
			// queries.
			word.setSynonymItems(querySynonymItems(word.getId()));
		}

		return wordList;
	}

	/**
	 * 查询维表成员同义词映射（fwordtype='3'，fentitytype='2'）
	 *
	 * @param fieldConfigId 字段配置ID
	 * @return 维表成员名称 -> 同义词列表
	 * @throws SQLException SQL异常
	 */
	private Map<String, java.util.List<SynonymItemVO>> queryDimMemberSynonyms(String fieldConfigId)
			throws SQLException, AbstractIntegratedException {
		// 一次性查询所有维表成员同义词词（fwordtype='3'，fentitytype='2'）
		String sql = "select fid, fstandardword from t_abi_ai_synonym_word " +
				"where fwordtype = '3' and fentitytype = '2' and fentityid = ?";

		// 用 LinkedHashMap 保证顺序
		Map<String, String> wordIdToStandardWord = new LinkedHashMap<>();
		// The mapper fills the outer LinkedHashMap and returns null, so the query's own return
		// value is not used; word order follows the database.
		dbExecutor.query(sql, new Object[]{fieldConfigId}, resultSet -> {
			while (resultSet.next()) {
				wordIdToStandardWord.put(resultSet.getString("fid"), resultSet.getString("fstandardword"));
			}
			return null;
		});

		// The result is keyed by standard word; when two words share one standard word, the later
		// word's items replace the earlier ones, e.g. two rows for A leave only the second row's
		// items.
		Map<String, java.util.List<SynonymItemVO>> map = new LinkedHashMap<>();
		for (Map.Entry<String, String> entry : wordIdToStandardWord.entrySet()) {
			String wordId = entry.getKey();
			String standardWord = entry.getValue();
			// Each dimension-member word costs one further query for its items.
			List<SynonymItemVO> items = querySynonymItems(wordId);
			map.put(standardWord, items);
		}

		return map;
	}

	/**
	 * 查询同义词条目列表
	 *
	 * @param wordId 同义词ID
	 * @return 同义词条目列表
	 * @throws SQLException SQL异常
	 */
	private List<SynonymItemVO> querySynonymItems(String wordId) throws SQLException, AbstractIntegratedException {
		String sql = "select fid, fsynonymword from t_abi_ai_synonym_item where fsynonymwordid = ?";

		// Each item keeps its own ID and text; a word with no items gives an empty list.
		return dbExecutor.query(sql, new Object[]{wordId}, resultSet -> {
			List<SynonymItemVO> list = new ArrayList<>();
			while (resultSet.next()) {
				SynonymItemVO item = new SynonymItemVO();
				item.setId(resultSet.getString("fid"));
				item.setSynonymWord(resultSet.getString("fsynonymword"));
				list.add(item);
			}
			return list;
		});
	}

	/**
	 * 查询汇总行别名
	 *
	 * @param fieldConfigId 字段配置ID
	 * @return 汇总行别名，如果未找到则返回空字符串
	 * @throws SQLException SQL异常
	 */
	private String queryTotalRowAlias(String fieldConfigId) throws SQLException, AbstractIntegratedException {
		// Content rows are read in fcontentindex order, and the first row with non-null bytes
		// decides the result; later rows are never parsed.
		String sql = "select fcontent from t_abi_ai_field_config_content where ffieldconfigid = ? order by fcontentindex asc";
		return dbExecutor.query(sql, new Object[]{fieldConfigId}, resultSet -> {
			while (resultSet.next()) {
				byte[] contentBytes = resultSet.getBytes("fcontent");
				if (contentBytes != null) {
					IXmlElement fieldConfigElement = null;
					try {
						// Read and parse errors are wrapped in RuntimeException, so they leave
						// this method unchecked rather than as SQLException.
						fieldConfigElement = XmlUtil.loadRootElement(new ByteArrayInputStream(contentBytes));
					} catch (IOException e) {
						throw new RuntimeException(e);
					} catch (XmlParsingException e) {
						throw new RuntimeException(e);
					}
					// The stored root is the FieldConfig element built by insertContent, whose
					// TotalRowAlias child holds the alias text.
					IXmlElement totalRowAliasElement = fieldConfigElement.getChild("TotalRowAlias");
					return totalRowAliasElement.getText();
				}
			}
			// Reached when there are no content rows or every row has null content.
			return "";
		});
	}

	/**
	 * 插入字段配置（subTableName为null）
	 */
	private void insertFieldConfigs(String subjectId, String tableId, List<BaseFieldConfigVO> fields, java.util.Date now)
			throws SQLException, AbstractIntegratedException {
		// Passing a null sub-table name leaves each field's own sub-table name, or a single space,
		// as what gets stored.
		insertFieldConfigs(subjectId, tableId, null, fields, now);
	}

	/**
	 * 插入字段配置及其同义词、字段关联、维表成员同义词和汇总行别名
	 */
	private void insertFieldConfigs(String subjectId, String tableId, String subTableName, List<BaseFieldConfigVO> fields, java.util.Date now)
			throws SQLException, AbstractIntegratedException {
		// Null or empty fields return without writing, so a table config may exist with no field
		// rows.
		if (fields == null || fields.isEmpty()) {
			LogUtil.info(LOG_PREFIX + " insertFieldConfigs skipped, no fields to insert for subjectId=" + subjectId +
					", tableId=" + tableId);
			return;
		}

		LogUtil.info(LOG_PREFIX + " insertFieldConfigs start, subjectId=" + subjectId + ", tableId=" + tableId +
				", subTableName=" + subTableName + ", fieldCount=" + fields.size());
		// 批量插入字段配置
		String insertFieldSql = "insert into t_abi_ai_field_config(fid, fsubjectid, ftableid, fsubtablename, ffieldid, ffieldtype, fenabled, " +
				"fenabledimvectorize, fbizsemantic, fcreatetime, fupdatetime) " +
				"values(?,?,?,?,?,?,?,?,?,?,?)";

		List<Object[]> fieldData = new ArrayList<>(fields.size());
		for (BaseFieldConfigVO field : fields) {
			// A field whose selected flag is explicitly false is skipped both here and in the
			// child loop below; a null flag counts as selected.
			if (field.getSelected() != null && !field.getSelected()) {
				continue;
			}

			// A non-blank field ID is kept and a blank one replaced; the VO is changed in place,
			// so the caller sees the ID that child rows will reference.
			if (field.getId() == null || field.getId().trim().isEmpty()) {
				field.setId(dbExecutor.genUUID());
			}
			String enabledVal = Boolean.TRUE.equals(field.getEnabled()) ? AiConfigConstants.ENABLED_TRUE : AiConfigConstants.ENABLED_FALSE;
			// A null field type is stored as code 0, which resolveFieldType maps back only if some
			// FieldType has that code.
			int fieldTypeCode = field.getFieldType() != null ? field.getFieldType().getCode() : 0;
			// Gives "1" only for a TEXT field whose flag is on; every other case stores "0".
			String dimVectorizeEnabled = resolveDimVectorizeEnabled(field, field.getFieldType());
			// A field's own sub-table name wins over the table's, and the chosen value is written
			// back to the field so the child loop below and the returned object use the same name.
			String fieldSubTableName = field.getSubTableName() != null ? field.getSubTableName() : subTableName;
			field.setSubTableName(fieldSubTableName);
			// A null sub-table name or business meaning is stored as a single space, matching the
			// placeholder used for table rows.
			fieldData.add(new Object[]{
					field.getId(),
					subjectId,
					tableId,
					fieldSubTableName != null ? fieldSubTableName : " ",
					field.getFieldId(),
					String.valueOf(fieldTypeCode),
					enabledVal,
					dimVectorizeEnabled,
					field.getBizSemantic() == null ? " " : field.getBizSemantic(),
					now,
					now
			});
		}

		// All field rows go in one batch before any child rows, since synonyms and content are
		// keyed by the field IDs set above.
		dbExecutor.executeBatch(insertFieldSql, fieldData);
		LogUtil.info(LOG_PREFIX + " insertFieldConfigs batch inserted " + fieldData.size() + " field config records");

		// 批量插入同义词、字段关联、维表同义词数据
		for (BaseFieldConfigVO field : fields) {
			// Same selection rule as the first loop, so no child rows are written for a field
			// whose own row was skipped.
			if (field.getSelected() != null && !field.getSelected()) {
				continue;
			}
			// 插入字段同义词
			insertFieldSynonyms(field.getId(), field.getSynonyms(), now);

			// Numeric fields add only relations; text fields add relations, dimension-member
			// synonyms and a total-row alias content row.
			if (field instanceof NumericFieldConfigVO) {
				NumericFieldConfigVO numericField = (NumericFieldConfigVO) field;
				insertFieldRelations(subjectId, tableId, field.getSubTableName(), field.getFieldId(), numericField.getRelatedFieldIds(), now);
			} else if (field instanceof TextFieldConfigVO) {
				TextFieldConfigVO textField = (TextFieldConfigVO) field;
				insertFieldRelations(subjectId, tableId, field.getSubTableName(), field.getFieldId(), textField.getRelatedFieldIds(), now);

				// 插入维表成员同义词
				insertDimMemberSynonyms(field.getId(), textField.getDimMemberSynonyms(), now);

				//汇总行别名
				IXmlElement totalRowAliasElement = generateTotalRowAlias(textField.getTotalRowAlias());
				// The content row is tagged with the field's type code, taken from the field's
				// FieldType.
				insertContent(field.getId(), String.valueOf(field.getFieldType().getCode()), totalRowAliasElement, now);
			}
		}
	}

	/**
	 * Returns "1" only for a TEXT type whose flag is on; the cast relies on a TEXT-typed field
	 * being a TextFieldConfigVO.
	 */
	private String resolveDimVectorizeEnabled(BaseFieldConfigVO field, FieldType fieldType) {
		if (fieldType != FieldType.TEXT) {
			return "0";
		}
		return ((TextFieldConfigVO) field).isEnableDimVectorize() ? "1" : "0";
	}

	/**
	 * 插入字段关联记录（根据ffieldId关联）
	 *
	 * @param tableId         表ID
	 * @param fieldId         源字段ID
	 * @param relatedFieldIds 目标字段ID列表
	 * @param now             当前时间
	 * @throws SQLException SQL异常
	 */
	private void insertFieldRelations(String subjectId,String tableId, String fieldId,
			List<String> relatedFieldIds, java.util.Date now) throws SQLException, AbstractIntegratedException {
		// Passing a null sub-table name stores relation rows with a single-space sub-table name.
		insertFieldRelations(subjectId, tableId, null, fieldId, relatedFieldIds, now);
	}

	/**
	 * 插入字段关联记录（根据ffieldId关联）
	 *
	 * @param tableId         表ID
	 * @param subTableName    子表名（可为null）
	 * @param fieldId         源字段ID
	 * @param relatedFieldIds 目标字段ID列表
	 * @param now             当前时间
	 * @throws SQLException SQL异常
	 */
	private void insertFieldRelations(String subjectId,String tableId, String subTableName, String fieldId,
			List<String> relatedFieldIds, java.util.Date now) throws SQLException, AbstractIntegratedException {
		// No targets means no relation rows and no log entry.
		if (relatedFieldIds == null || relatedFieldIds.isEmpty()) {
			return;
		}
		LogUtil.info(LOG_PREFIX + " insertFieldRelations start, subjectId=" + subjectId + ", tableId=" + tableId +
				", subTableName=" + subTableName + ", fieldId=" + fieldId + ", relatedCount=" + relatedFieldIds.size());

		String insertFieldRelationSql = "insert into t_abi_ai_field_relation(fid, fsubjectid, ftableid, fsubtablename, ffieldid, ftargetfieldid, " +
				"fcreatetime, fupdatetime) " +
				"values(?,?,?,?,?,?,?,?)";

		List<Object[]> tableData = new ArrayList<>(relatedFieldIds.size());
		for (String targetFieldId : relatedFieldIds) {
			// Each relation row gets a fresh ID and carries the source and target field IDs; a
			// null sub-table name is stored as a single space, as the readers expect.
			tableData.add(new Object[]{dbExecutor.genUUID(), subjectId, tableId, subTableName != null ? subTableName : " ", fieldId, targetFieldId, now, now});
		}
		// All relation rows of one source field are written in a single batch.
		dbExecutor.executeBatch(insertFieldRelationSql, tableData);
		LogUtil.info(LOG_PREFIX + " insertFieldRelations completed, fieldId=" + fieldId +
				", insertedCount=" + tableData.size());
	}

	/**
	 * 插入字段同义词及同义词条目
	 *
	 * @param fieldConfigId 字段配置ID
	 * @param synonyms      同义词列表
	 * @param now           当前时间
	 * @throws SQLException SQL异常
	 */
	private void insertFieldSynonyms(String fieldConfigId, List<SynonymWordVO> synonyms, java.util.Date now)
			throws SQLException, AbstractIntegratedException {
		// A null or empty list writes nothing.
		if (synonyms == null || synonyms.isEmpty()) {
			return;
		}
		LogUtil.info(LOG_PREFIX + " insertFieldSynonyms start, fieldConfigId=" + fieldConfigId +
				", wordCount=" + synonyms.size());

		String insertWordSql = "insert into t_abi_ai_synonym_word(fid, fwordtype, fentitytype, fentityid, fstandardword, " +
				"fcreatetime, fupdatetime) " +
				"values(?,?,?,?,?,?,?)";

		String insertItemSql = "insert into t_abi_ai_synonym_item(fid, fsynonymwordid, fsynonymword, fcreatetime, fupdatetime) " +
				"values(?,?,?,?,?)";

		List<Object[]> wordData = new ArrayList<>(synonyms.size());
		List<Object[]> itemData = new ArrayList<>();

		for (SynonymWordVO synonymWordVO : synonyms) {
			// Word and item IDs already present are kept and blank ones are generated, in place on
			// the VOs, so callers see the stored IDs.
			if (synonymWordVO.getId() == null || synonymWordVO.getId().trim().isEmpty()) {
				synonymWordVO.setId(dbExecutor.genUUID());
			}

			// Words are tagged with WORD_TYPE_FIELD and ENTITY_TYPE_FIELD under the field config
			// ID, which is how deleteConfigBySubjectAndTable and queryFieldSynonyms find them
			// again.
			wordData.add(new Object[]{synonymWordVO.getId(), AiConfigConstants.WORD_TYPE_FIELD, AiConfigConstants.ENTITY_TYPE_FIELD, fieldConfigId,
					synonymWordVO.getStandardWord(), now, now});

			List<SynonymItemVO> items = synonymWordVO.getSynonymItems();
			// A word with null items still gets its word row and reads back with an empty item
			// list.
			if (items != null) {
				for (SynonymItemVO item : items) {
					if (item.getId() == null || item.getId().trim().isEmpty()) {
						item.setId(dbExecutor.genUUID());
					}
					itemData.add(new Object[]{item.getId(), synonymWordVO.getId(), item.getSynonymWord(), now, now});
				}
			}
		}

		// Word rows are batched before item rows because every item carries its word ID in
		// fsynonymwordid; the item batch is skipped when there are no items.
		dbExecutor.executeBatch(insertWordSql, wordData);
		if (!itemData.isEmpty()) {
			dbExecutor.executeBatch(insertItemSql, itemData);
		}
		LogUtil.info(LOG_PREFIX + " insertFieldSynonyms completed, fieldConfigId=" + fieldConfigId +
				", words=" + wordData.size() + ", items=" + itemData.size());
	}

	/**
	 * 插入维表成员同义词（fwordtype='3'，fentitytype='2'）
	 *
	 * @param fieldConfigId    字段配置ID
	 * @param dimMemberSynonyms 维表成员名称 -> 同义词列表
	 * @param now             当前时间
	 * @throws SQLException SQL异常
	 */
	private void insertDimMemberSynonyms(String fieldConfigId, Map<String, List<SynonymItemVO>> dimMemberSynonyms,
			java.util.Date now) throws SQLException, AbstractIntegratedException {
		// A null or empty map writes nothing.
		if (dimMemberSynonyms == null || dimMemberSynonyms.isEmpty()) {
			return;
		}
		LogUtil.info(LOG_PREFIX + " insertDimMemberSynonyms start, fieldConfigId=" + fieldConfigId +
				", memberCount=" + dimMemberSynonyms.size());

		String insertWordSql = "insert into t_abi_ai_synonym_word(fid, fwordtype, fentitytype, fentityid, fstandardword, " +
				"fcreatetime, fupdatetime) " +
				"values(?,?,?,?,?,?,?)";

		String insertItemSql = "insert into t_abi_ai_synonym_item(fid, fsynonymwordid, fsynonymword, fcreatetime, fupdatetime) " +
				"values(?,?,?,?,?)";

		List<Object[]> wordData = new ArrayList<>();
		List<Object[]> itemData = new ArrayList<>();

		// Each map key becomes the standard word of a new word row with a freshly generated ID,
		// never one from the input; e.g. an entry A mapped to two items writes one word row for A
		// and two item rows pointing to its new ID.
		for (Map.Entry<String, java.util.List<SynonymItemVO>> entry : dimMemberSynonyms.entrySet()) {
			String dimMemberName = entry.getKey();
			List<SynonymItemVO> itemList = entry.getValue();

			String wordId = dbExecutor.genUUID();
			// WORD_TYPE_DIM_MEMBER keeps these apart from the field synonyms stored under the same
			// field config ID, and queryDimMemberSynonyms reads them back with its own type
			// filter.
			wordData.add(new Object[]{wordId, AiConfigConstants.WORD_TYPE_DIM_MEMBER, AiConfigConstants.ENTITY_TYPE_FIELD, fieldConfigId, dimMemberName, now, now});

			// A null item list still writes the member's word row, which reads back as an empty
			// list.
			if (itemList != null) {
				for (SynonymItemVO item : itemList) {
					if (item.getId() == null || item.getId().trim().isEmpty()) {
						item.setId(dbExecutor.genUUID());
					}
					itemData.add(new Object[]{item.getId(), wordId, item.getSynonymWord(), now, now});
				}
			}
		}

		// As with field synonyms, words are written before their items and an empty item batch is
		// skipped.
		dbExecutor.executeBatch(insertWordSql, wordData);
		if (!itemData.isEmpty()) {
			dbExecutor.executeBatch(insertItemSql, itemData);
		}
		LogUtil.info(LOG_PREFIX + " insertDimMemberSynonyms completed, fieldConfigId=" + fieldConfigId +
				", words=" + wordData.size() + ", items=" + itemData.size());
	}

	/**
	 * Wraps the given element in a FieldConfig root with fieldId and fieldType attributes,
	 * serializes it and stores it as a single row at fcontentindex 0; callers pass the field
	 * config ID as fieldId, and queryTotalRowAlias later parses this root for its TotalRowAlias
	 * child.
	 */
	private void insertContent(String fieldId, String fieldType, IXmlElement content, java.util.Date now)
			throws SQLException, AbstractIntegratedException {
		// No content means no row, so a field without an alias reads back as an empty string.
		if (content == null) {
			return;
		}
		LogUtil.info(LOG_PREFIX + " insertContent start, fieldId=" + fieldId + ", fieldType=" + fieldType);
		IXmlElement xmlElement = XmlUtil.createNode("FieldConfig");
		xmlElement.setAttribute("fieldId", fieldId);
		xmlElement.setAttribute("fieldType", fieldType);
		xmlElement.addChild(content);
		byte[] contentArray = XmlUtil.toByteArray(xmlElement);
		String sql =
				"insert into t_abi_ai_field_config_content(fid, ffieldconfigid, fcontentindex, fcontent, fcreatetime, fupdatetime) values(?,?,?,?,?,?)";
		// Each content row gets a fresh ID; the field config ID ties it to its field.
		String fid = dbExecutor.genUUID();
		dbExecutor.execute(sql, new Object[]{
				fid,
				fieldId,
				0,
				contentArray,
				now,
				now
		});
		LogUtil.info(LOG_PREFIX + " insertContent completed, fid=" + fid + ", fieldId=" + fieldId +
				", contentSize=" + contentArray.length);
	}

	/**
	 * 生成汇总行内容相关配置，别名为空时返回 null
	 */
	private IXmlElement generateTotalRowAlias(String totalRowAlias) {
		// A null, empty or whitespace-only alias gives null, so no content row is written for it.
		if (totalRowAlias == null || totalRowAlias.trim().isEmpty()){
			return null;
		}
		IXmlElement alias = XmlUtil.createNode("TotalRowAlias");
		// CDATA keeps characters such as < and & in the alias literally instead of requiring
		// escaping.
		alias.addCData(totalRowAlias);
		return alias;
	}

	/**
	 * 根据 code 解析字段类型
	 */
	private FieldType resolveFieldType(int code) {
		// Scans the enum in declaration order and returns the first code match, or null when none
		// matches, which queryFieldConfigs then builds as a time field.
		for (FieldType fieldType : FieldType.values()) {
			if (fieldType.getCode() == code) {
				return fieldType;
			}
		}
		return null;
	}

	/**
	 * 配置保存完成后，通知同步策略进行后续处理（如同步AI向量）。
	 *
	 * @param subjectId 主题配置ID
	 * @param tableId   表ID
	 */
	public void notifyTableConfigSaved(String subjectId, String tableId) {
		// Looks up the registered IAiConfigSyncStrategy on every call and hands it the subject and
		// table; insert and update do not call this themselves, so callers invoke it after a save,
		// and with no strategy registered nothing happens.
		LogUtil.info(LOG_PREFIX + " notifyTableConfigSaved start, subjectId=" + subjectId + ", tableId=" + tableId);
		IAiConfigSyncStrategy strategy = CustomStrategyRegistrar.getStrategy(IAiConfigSyncStrategy.class);
		if (strategy != null) {
			LogUtil.info(LOG_PREFIX + " notifyTableConfigSaved found sync strategy, invoking syncTable");
			strategy.syncTable(subjectId, tableId);
		} else {
			LogUtil.info(LOG_PREFIX + " notifyTableConfigSaved no sync strategy registered, skipped");
		}
	}

	/**
	 * 删除表时，通知同步策略删除向量数据。
	 *
	 * @param subjectId 主题配置ID
	 * @param tableId   表ID
	 */
	public void deleteVectorizedTable(String subjectId, String tableId) {
		LogUtil.info(LOG_PREFIX + " deleteVectorizedTable start, subjectId=" + subjectId + ", tableId=" + tableId);
		// Called by deleteConfigBySubjectAndTable before any row is removed; an unchecked
		// exception from the strategy stops that delete before any rows are touched, and with no
		// strategy registered the rows are still deleted.
		IAiConfigSyncStrategy strategy = CustomStrategyRegistrar.getStrategy(IAiConfigSyncStrategy.class);
		if (strategy != null) {
			LogUtil.info(LOG_PREFIX + " deleteVectorizedTable found sync strategy, invoking syncTable");
			strategy.deleteVectorData(subjectId, tableId);
		} else {
			LogUtil.info(LOG_PREFIX + " deleteVectorizedTable no sync strategy registered, skipped");
		}
	}

}
