/*
 * Reads and writes one subject's AI query configuration: a main row in t_abi_ai_subject_config
 * plus auth, suggested-question and synonym child rows, all keyed by the subject ID rather than
 * the main row's generated fid. Every SQL statement goes through the injected IDBExecutor, and
 * every value is bound to a ? placeholder, including the IN lists built for batch lookups and
 * permission checks. Reads build a SubjectConfigVO from the main row and then load its children.
 * Writes store the main row, rebuild all children by delete-then-insert, and finally notify any
 * registered IAiConfigSyncStrategy. Besides the executor, the class holds no state between calls.
 */
package com.dornemex.abi.ai.config.domain;

import com.dornemex.abi.ai.config.IAiConfigSyncStrategy;
import com.dornemex.abi.ai.config.model.enums.AuthType;
import com.dornemex.abi.ai.config.model.vo.SubjectAuthVO;
import com.dornemex.abi.ai.config.model.vo.SubjectConfigVO;
import com.dornemex.abi.ai.config.model.vo.SuggestVO;
import com.dornemex.abi.ai.config.model.vo.SynonymItemVO;
import com.dornemex.abi.ai.config.model.vo.SynonymWordVO;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.util.LogUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 主题配置领域类。
 * <p>
 * 聚合根：subjectId（t_abi_ai_subject_config）
 * <p>
 * 所有操作均通过 {@link IDBExecutor} 执行。
 *
 * @see SubjectConfigVO
 */
public class AiDataQueryConfigDomain {

    /** 数据库执行器 */
    private final IDBExecutor dbExecutor;

    /** 日志前缀 */
    private static final String LOG_PREFIX = "ABI-AI-SUBJECT";

    /**
     * 构造器。
     *
     * @param dbExecutor 数据库执行器
     */
    public AiDataQueryConfigDomain(IDBExecutor dbExecutor) {
        // The executor is the only state an instance holds, and every query and write uses it, so
        // one instance can be reused for any number of subjects.
        this.dbExecutor = dbExecutor;
    }

    /**
     * 静态工厂方法。
     *
     * @param dbExecutor 数据库执行器
     * @return 领域类实例
     */
    public static AiDataQueryConfigDomain getInstance(IDBExecutor dbExecutor) {
        // Returns a new instance on every call; nothing is cached or shared between the instances
        // it returns.
        return new AiDataQueryConfigDomain(dbExecutor);
    }

    // ==================== 1. findBySubjectId ====================

    /**
     * 按主题 ID 查询主题配置。
     * <p>
     * 查询主题配置、授权、建议问、同义词，返回完整聚合根。
     *
     * @param subjectId 主题 ID
     * @return 主题配置聚合根，不存在或主题 ID 无效时返回 null
     * @throws SQLException                数据库操作异常
     * @throws AbstractIntegratedException 集成异常
     */
    public SubjectConfigVO findBySubjectId(String subjectId) throws SQLException, AbstractIntegratedException {
        LogUtil.info(LOG_PREFIX + " findBySubjectId start, subjectId=" + subjectId);
        // A null, empty or whitespace-only ID returns null before any SQL runs, which is the same
        // result a caller gets for a subject that has no config row.
        if (subjectId == null || subjectId.trim().isEmpty()) {
            LogUtil.info(LOG_PREFIX + " findBySubjectId skipped, invalid subjectId=" + subjectId);
            return null;
        }

        // 查询主主题配置
        String sql = "select fid, fsubjectid, fenabled, fpersona, fplaceholder "
                + "from t_abi_ai_subject_config where fsubjectid = ?";
        // The row handler calls rs.next() only once, so only the first matching row is read. With
        // no row, vo stays null, which triggers the early return below.
        SubjectConfigVO data = dbExecutor.query(sql, new Object[]{subjectId},
                rs -> {
                    SubjectConfigVO vo = null;
                    if (rs.next()) {
                        vo = new SubjectConfigVO();
                        vo.setId(rs.getString("fid"));
                        vo.setSubjectId(rs.getString("fsubjectid"));
                        vo.setEnabled(rs.getBoolean("fenabled"));
                        vo.setPersona(rs.getString("fpersona"));
                        vo.setPlaceholder(rs.getString("fplaceholder"));
                    }
                    return vo;
                });

        // The child queries run only after a config row has been found, so a missing subject costs
        // one query instead of four.
        if (data == null) {
            LogUtil.info(LOG_PREFIX + " findBySubjectId result is null, subjectId=" + subjectId);
            return null;
        }

        // The children are loaded by subjectId and not by data.getId(), matching how insert and
        // update store them.
        LogUtil.info(LOG_PREFIX + " findBySubjectId found config, id=" + data.getId() + ", enabled=" + data.getEnabled());

        // 查询授权
        data.setAuths(querySubjectAuths(subjectId));

        // 查询建议问
        data.setSuggests(querySubjectSuggests(subjectId));

        // 查询同义词
        data.setGlobalSynonyms(querySubjectSynonyms(subjectId));

        // Each list is null-checked before its size is logged, so the log line works even if the
        // executor returns null for one of the child queries.
        LogUtil.info(LOG_PREFIX + " findBySubjectId completed, subjectId=" + subjectId
                + ", authCount=" + (data.getAuths() != null ? data.getAuths().size() : 0)
                + ", suggestCount=" + (data.getSuggests() != null ? data.getSuggests().size() : 0)
                + ", synonymCount=" + (data.getGlobalSynonyms() != null ? data.getGlobalSynonyms().size() : 0));
        return data;
    }

    // ==================== 1b. findBySubjectIds ====================

    /**
     * 按主题 ID 列表批量查询主题配置。
     *
     * @param subjectIds 主题 ID 列表
     * @return 主题配置列表，每个配置的 suggests 属性已填充；ID 列表为 null 或空时返回空列表
     * @throws SQLException                数据库操作异常
     * @throws AbstractIntegratedException 集成异常
     */
    public List<SubjectConfigVO> findBySubjectIds(List<String> subjectIds) throws SQLException, AbstractIntegratedException {
        // Returning early also avoids building an empty "in ()" clause, which is not valid SQL.
        if (subjectIds == null || subjectIds.isEmpty()) {
            return Collections.emptyList();
        }

        LogUtil.info(LOG_PREFIX + " findBySubjectIds start, count=" + subjectIds.size());

        // 构建 IN 子句
        StringBuilder placeholders = new StringBuilder();
        // Builds one ? per ID, separated by commas. For example, IDs [a, b, c] give "?, ?, ?", and
        // params becomes [a, b, c] in the same order.
        for (int i = 0; i < subjectIds.size(); i++) {
            if (i > 0) {
                placeholders.append(", ");
            }
            placeholders.append("?");
        }
        String inClause = placeholders.toString();
        // The same params array is bound to both queries below, which works because both use the
        // same IN clause with the same placeholder count and order.
        Object[] params = subjectIds.toArray();

        // 批量查询主题配置
        String sql = "select fid, fsubjectid, fenabled, fpersona, fplaceholder "
                + "from t_abi_ai_subject_config where fsubjectid in (" + inClause + ")";
        // Subjects that have no config row simply produce no element. A duplicated ID in the input
        // still matches each row only once, so the result can be shorter than the input list.
        List<SubjectConfigVO> configList = dbExecutor.query(sql, params,
                rs -> {
                    List<SubjectConfigVO> list = new ArrayList<>();
                    while (rs.next()) {
                        SubjectConfigVO vo = new SubjectConfigVO();
                        vo.setId(rs.getString("fid"));
                        vo.setSubjectId(rs.getString("fsubjectid"));
                        vo.setEnabled(rs.getBoolean("fenabled"));
                        vo.setPersona(rs.getString("fpersona"));
                        vo.setPlaceholder(rs.getString("fplaceholder"));
                        list.add(vo);
                    }
                    return list;
                });

        // When no configs are found, the suggest query is skipped, and the returned list is the
        // one the row handler built.
        if (configList.isEmpty()) {
            LogUtil.info(LOG_PREFIX + " findBySubjectIds no results found");
            return configList;
        }

        // 批量查询建议问
        String suggestSql = "select fid, fentityid, fcontent, forder "
                + "from t_abi_ai_suggest where fentityid in (" + inClause + ") "
                + "order by " + "forder" + " asc";
        // Each suggest is grouped under its fentityid. Because rows come back in ascending forder,
        // each group's list keeps that order while it is filled.
        Map<String, List<SuggestVO>> suggestMap = dbExecutor.query(suggestSql, params,
                rs -> {
                    Map<String, List<SuggestVO>> map = new HashMap<>();
                    while (rs.next()) {
                        SuggestVO suggest = new SuggestVO();
                        suggest.setId(rs.getString("fid"));
                        suggest.setContent(rs.getString("fcontent"));
                        suggest.setOrder(rs.getInt("forder"));
                        String entityId = rs.getString("fentityid");
                        // computeIfAbsent creates the list the first time an entity ID appears.
                        // For example, rows (s1,order 1),(s2,order 1),(s1,order 2) give {s1:[1,2],
                        // s2:[1]}.
                        map.computeIfAbsent(entityId, k -> new ArrayList<>()).add(suggest);
                    }
                    return map;
                });

        // 将建议问设置到对应的主题配置中
        for (SubjectConfigVO config : configList) {
            // The map is keyed by fentityid, which insert sets to the subject ID, so the lookup
            // uses getSubjectId() and not the config's fid.
            List<SuggestVO> suggests = suggestMap.get(config.getSubjectId());
            // Subjects that have no suggests get an empty list instead of null. Auths and synonyms
            // are not loaded on this batch path and keep whatever the new VO starts with.
            config.setSuggests(suggests != null ? suggests : new ArrayList<>());
        }

        LogUtil.info(LOG_PREFIX + " findBySubjectIds completed, configCount=" + configList.size());
        return configList;
    }

    // ==================== 2. insert ====================

    /**
     * 新增主题配置（含授权、建议问等子记录）。
     *
     * @param subjectConfigVO 聚合根数据
     * @return 聚合根
     * @throws SQLException                数据库操作异常
     * @throws AbstractIntegratedException 集成异常
     */
    public SubjectConfigVO insert(SubjectConfigVO subjectConfigVO) throws SQLException, AbstractIntegratedException {
        // Unlike update, insert does not check the subject ID for blanks. Whatever getSubjectId()
        // returns is written as the main row's fsubjectid and as the parent key of every child
        // row.
        if (subjectConfigVO == null) {
            throw new IllegalArgumentException("SubjectConfigVO cannot be null");
        }
        LogUtil.info(LOG_PREFIX + " insert start, subjectId=" + subjectConfigVO.getSubjectId());

        // The generated fid is written back into the caller's VO, so the returned object is the
        // same instance that was passed in, now carrying its new ID.
        String id = dbExecutor.genUUID();
        subjectConfigVO.setId(id);
        // One timestamp is shared by the main row and all child rows, so every row written by this
        // call has the same create and update time.
        Date now = new Date();

        // Only Boolean.TRUE maps to the enabled constant; false and null both map to the disabled
        // one. The read path turns the stored value back into a boolean with getBoolean.
        String enabledVal = Boolean.TRUE.equals(subjectConfigVO.getEnabled()) ? AiConfigConstants.ENABLED_TRUE : AiConfigConstants.ENABLED_FALSE;
        String sql = "insert into t_abi_ai_subject_config(fid, fsubjectid, fenabled, fpersona, fplaceholder, "
                + "fcreatetime, fupdatetime) values(?,?,?,?,?,?,?)";
        Object[] params = new Object[]{
                id,
                subjectConfigVO.getSubjectId(),
                enabledVal,
                subjectConfigVO.getPersona(),
                subjectConfigVO.getPlaceholder(),
                now, now
        };
        dbExecutor.execute(sql, params);
        LogUtil.info(LOG_PREFIX + " insert subject config record done, id=" + id + ", enabled=" + enabledVal);

        // 保存授权（用 subjectId 作为 fsubjectid）
        String subjectConfigId = subjectConfigVO.getSubjectId();
        // Children are written only after the main row, and the notification below runs only after
        // all three child inserts return. An exception at any step ends the method before the sync
        // strategy is called.
        insertSubjectAuths(subjectConfigId, subjectConfigVO.getAuths(), now);

        // 保存建议问
        insertSubjectSuggests(subjectConfigId, subjectConfigVO.getSuggests(), now);

        // 保存主题同义词（entityId 用 subjectId）
        insertSubjectSynonyms(subjectConfigId, subjectConfigVO.getGlobalSynonyms(), now);

        // 通知外部同步策略
        notifySubjectConfigSaved(subjectConfigVO.getSubjectId());

        LogUtil.info(LOG_PREFIX + " insert completed, id=" + id + ", subjectId=" + subjectConfigVO.getSubjectId());
        return subjectConfigVO;
    }

    // ==================== 3. update ====================

    /**
     * 更新主题配置（先删除旧数据再重新插入）。
     *
     * @param subjectConfigVO 聚合根数据
     * @return 聚合根
     * @throws SQLException                数据库操作异常
     * @throws AbstractIntegratedException 集成异常
     */
    public SubjectConfigVO update(SubjectConfigVO subjectConfigVO) throws SQLException, AbstractIntegratedException {
        if (subjectConfigVO == null) {
            throw new IllegalArgumentException("SubjectConfigVO cannot be null");
        }
        String subjectId = subjectConfigVO.getSubjectId();
        // The subject ID is the only key used here, both for the main row's WHERE clause and for
        // replacing child rows, so it must be non-blank before anything is written.
        if (subjectId == null || subjectId.trim().isEmpty()) {
            throw new IllegalArgumentException("SubjectId cannot be null or empty");
        }
        LogUtil.info(LOG_PREFIX + " update start, subjectId=" + subjectId);

        Date now = new Date();

        // 更新主配置（按 fsubjectid 更新）
        String enabledVal = Boolean.TRUE.equals(subjectConfigVO.getEnabled()) ? AiConfigConstants.ENABLED_TRUE : AiConfigConstants.ENABLED_FALSE;
        // Rows are matched by fsubjectid, so the fid generated at insert time is left unchanged.
        // Because fcreatetime is not in the SET list, the original creation time is kept.
        String sql = "update t_abi_ai_subject_config set fenabled = ?, fpersona = ?, fplaceholder = ?, fupdatetime = ? "
                + "where fsubjectid = ?";
        // Bind order must follow the SQL: the three column values, then fupdatetime, then the
        // subjectId for the WHERE clause.
        dbExecutor.execute(sql, new Object[]{
                enabledVal,
                subjectConfigVO.getPersona(),
                subjectConfigVO.getPlaceholder(),
                now, subjectId
        });
        LogUtil.info(LOG_PREFIX + " update subject config record done, subjectId=" + subjectId + ", enabled=" + enabledVal);

        // 删除所有旧的子记录
        deleteSubRecordsBySubjectId(subjectId);
        LogUtil.info(LOG_PREFIX + " update old sub-records deleted, re-inserting for subjectId=" + subjectId);

        // 重新插入子记录
        insertSubjectAuths(subjectId, subjectConfigVO.getAuths(), now);
        insertSubjectSuggests(subjectId, subjectConfigVO.getSuggests(), now);
        insertSubjectSynonyms(subjectId, subjectConfigVO.getGlobalSynonyms(), now);

        // 通知外部同步策略
        notifySubjectConfigSaved(subjectConfigVO.getSubjectId());

        LogUtil.info(LOG_PREFIX + " update completed, subjectId=" + subjectId);
        return subjectConfigVO;
    }

    // ==================== 4. deleteBySubjectId ====================

    /**
     * 按主题 ID 删除主题配置（含授权、建议问等子记录）。
     *
     * @param subjectId 主题 ID
     * @return 已执行删除返回 true，主题 ID 无效时返回 false
     * @throws SQLException                数据库操作异常
     * @throws AbstractIntegratedException 集成异常
     */
    public boolean deleteBySubjectId(String subjectId) throws SQLException, AbstractIntegratedException {
        LogUtil.info(LOG_PREFIX + " deleteBySubjectId start, subjectId=" + subjectId);
        // A blank ID returns false without running any SQL. Any other ID returns true once the
        // statements run, even if nothing matched.
        if (subjectId == null || subjectId.trim().isEmpty()) {
            LogUtil.info(LOG_PREFIX + " deleteBySubjectId skipped, invalid subjectId=" + subjectId);
            return false;
        }

        // 先删除子记录
        deleteSubRecordsBySubjectId(subjectId);

        // 删除主配置
        String sql = "delete from t_abi_ai_subject_config where fsubjectid = ?";
        dbExecutor.execute(sql, new Object[]{subjectId});
        LogUtil.info(LOG_PREFIX + " deleteBySubjectId completed, subjectId=" + subjectId);
        return true;
    }

    // ==================== 5. findAuthorizedSubjectIds ====================

    /**
     * 查询用户/角色有权限的主题 ID 列表。
     *
     * @param userId  用户 ID
     * @param roleIds 角色 ID 列表
     * @return 有权限的主题 ID 列表
     * @throws SQLException                数据库操作异常
     * @throws AbstractIntegratedException 集成异常
     */
    public List<String> findAuthorizedSubjectIds(String userId, Set<String> roleIds) throws SQLException, AbstractIntegratedException {
        LogUtil.info(LOG_PREFIX + " findAuthorizedSubjectIds start, userId=" + userId
                + ", roleCount=" + (roleIds != null ? roleIds.size() : 0));

        // 使用参数化条件构建
        List<Object> params = new ArrayList<>();
        StringBuilder condition = new StringBuilder();

        // A user ID counts only if it has non-whitespace characters. Whitespace-only IDs and empty
        // role sets add no condition and no parameter.
        boolean hasUserCondition = userId != null && !userId.trim().isEmpty();
        if (hasUserCondition) {
            // Each clause is wrapped in parentheses and its parameters are added to params right
            // after its placeholder is appended, which keeps placeholder order and bind order the
            // same.
            condition.append("(fauthtype = '2' AND fauthid = ?)");
            params.add(userId);
        }
        boolean hasRoleCondition = roleIds != null && !roleIds.isEmpty();
        if (hasRoleCondition) {
            if (hasUserCondition) {
                condition.append(" OR ");
            }
            // For example, userId u1 and roles {r1, r2} give "(fauthtype = '2' AND fauthid = ?) OR
            // (fauthtype = '1' AND fauthid IN (?, ?))" with params [u1, r1, r2]. Role order
            // follows the set's iteration order.
            condition.append("(fauthtype = '1' AND fauthid IN (");
            int i = 0;
            for (String roleId : roleIds) {
                if (i > 0) {
                    condition.append(", ");
                }
                condition.append("?");
                params.add(roleId);
                i++;
            }
            condition.append("))");
        }

        // With neither a user nor a role there would be an empty WHERE clause, so an empty list is
        // returned without querying.
        if (!hasUserCondition && !hasRoleCondition) {
            LogUtil.info(LOG_PREFIX + " findAuthorizedSubjectIds skipped, no userId or roleIds");
            return Collections.emptyList();
        }

        // distinct collapses a subject granted through both the user and one or more roles into a
        // single ID.
        String sql = "select distinct fsubjectid from t_abi_ai_subject_auth where " + condition.toString();
        List<String> subjectIds = dbExecutor.query(sql, params.toArray(),
                rs -> {
                    List<String> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(rs.getString("fsubjectid"));
                    }
                    return list;
                });

        LogUtil.info(LOG_PREFIX + " findAuthorizedSubjectIds completed, resultCount=" + subjectIds.size());
        return subjectIds;
    }

    // ==================== 6. isSubjectAuthorizedForUser ====================

    /**
     * 查询指定主题是否对指定用户授权。
     *
     * @param subjectId 主题 ID
     * @param userId    用户 ID
     * @param roleIds   角色 ID 列表
     * @return 已授权返回 true，未授权返回 false
     * @throws SQLException                数据库操作异常
     * @throws AbstractIntegratedException 集成异常
     */
    public boolean isSubjectAuthorizedForUser(String subjectId, String userId, Set<String> roleIds)
            throws SQLException, AbstractIntegratedException {
        // 使用参数化条件构建，防止 SQL 注入
        List<Object> params = new ArrayList<>();
        // subjectId is added first because its ? comes first in the final SQL (fsubjectid = ?),
        // ahead of the user and role placeholders appended below.
        params.add(subjectId);

        StringBuilder condition = new StringBuilder();
        boolean hasUserCondition = userId != null && !userId.trim().isEmpty();
        if (hasUserCondition) {
            // These clauses are not wrapped individually. Correct grouping relies on AND binding
            // tighter than OR, and on the outer parentheses added when the SQL is built.
            condition.append("fauthtype = '2' AND fauthid = ?");
            params.add(userId);
        }
        boolean hasRoleCondition = roleIds != null && !roleIds.isEmpty();
        if (hasRoleCondition) {
            if (hasUserCondition) {
                condition.append(" OR ");
            }
            condition.append("fauthtype = '1' AND fauthid IN (");
            int i = 0;
            for (String roleId : roleIds) {
                if (i > 0) {
                    condition.append(", ");
                }
                condition.append("?");
                params.add(roleId);
                i++;
            }
            condition.append(")");
        }

        // A caller with no user ID and no roles is reported as unauthorized without querying.
        if (!hasUserCondition && !hasRoleCondition) {
            return false;
        }

        // The outer parentheses keep the OR inside the subject filter. Without them, a role grant
        // on any subject would match. For example, "fsubjectid = ? and (A OR B)" instead of
        // "fsubjectid = ? and A OR B".
        String sql = "select 1 from t_abi_ai_subject_auth "
                + "where fsubjectid = ? and (" + condition.toString() + ")";
        // rs.next() is true when at least one grant row exists. Boolean.TRUE.equals also treats a
        // null result from the executor as false.
        Boolean exists = dbExecutor.query(sql, params.toArray(),
                rs -> rs.next());
        return Boolean.TRUE.equals(exists);
    }

    // ==================== 内部方法 ====================

    /**
     * 级联删除指定 subjectId 下的所有子记录（授权、建议问、同义词及同义词明细）。
     * <p>
     * 子记录通过 fentityid = subjectId 或 fsubjectid = subjectId 关联到当前主题。
     *
     * @param subjectId 主题 ID
     * @throws SQLException                数据库操作异常
     * @throws AbstractIntegratedException 集成异常
     */
    private void deleteSubRecordsBySubjectId(String subjectId) throws SQLException, AbstractIntegratedException {
        LogUtil.info(LOG_PREFIX + " deleteSubRecordsBySubjectId start, subjectId=" + subjectId);

        // 1. 删除同义词明细
        dbExecutor.execute("delete from t_abi_ai_synonym_item where fsynonymwordid in "
                + "(select fid from t_abi_ai_synonym_word where fentitytype = '1' and fwordtype = '1' and fentityid = ?)",
                new Object[]{subjectId});

        // 2. 删除同义词
        dbExecutor.execute("delete from t_abi_ai_synonym_word where fentitytype = '1' and fwordtype = '1' and fentityid = ?",
                new Object[]{subjectId});

        // 3. 删除建议问
        dbExecutor.execute("delete from t_abi_ai_suggest where fentityid = ?", new Object[]{subjectId});

        // 4. 删除授权
        dbExecutor.execute("delete from t_abi_ai_subject_auth where fsubjectid = ?", new Object[]{subjectId});
        LogUtil.info(LOG_PREFIX + " deleteSubRecordsBySubjectId completed, subjectId=" + subjectId);
    }

    /**
     * 批量插入主题授权记录。
     *
     * @param subjectConfigId 主题 ID
     * @param auths           授权列表
     * @param now             当前时间
     * @throws SQLException                数据库操作异常
     * @throws AbstractIntegratedException 集成异常
     */
    private void insertSubjectAuths(String subjectConfigId, List<SubjectAuthVO> auths, Date now)
            throws SQLException, AbstractIntegratedException {
        // Null and empty lists are both no-ops, so executeBatch is never called with an empty
        // batch.
        if (auths == null || auths.isEmpty()) {
            LogUtil.info(LOG_PREFIX + " insertSubjectAuths skipped, no auths for subjectConfigId=" + subjectConfigId);
            return;
        }
        LogUtil.info(LOG_PREFIX + " insertSubjectAuths start, subjectConfigId=" + subjectConfigId + ", authCount=" + auths.size());

        String sql = "insert into t_abi_ai_subject_auth(fid, fsubjectid, fauthtype, fauthvalue, fauthid, "
                + "fcreatetime, fupdatetime) values(?,?,?,?,?,?,?)";
        List<Object[]> tableData = new ArrayList<>(auths.size());

        for (SubjectAuthVO auth : auths) {
            // Each auth gets a new UUID, written back into the caller's SubjectAuthVO before its
            // row is queued.
            String id = dbExecutor.genUUID();
            auth.setId(id);
            // Every auth must carry an auth type. Its numeric code is stored as text, and
            // querySubjectAuths reads it back with getInt.
            String authTypeVal = String.valueOf(auth.getAuthType().getCode());
            tableData.add(new Object[]{
                    id,
                    subjectConfigId,
                    authTypeVal,
                    auth.getAuthValue(),
                    auth.getAuthId(),
                    now, now
            });
        }
        // All auth rows go to the executor in one batch call, with values in the column order of
        // the insert statement.
        dbExecutor.executeBatch(sql, tableData);
        LogUtil.info(LOG_PREFIX + " insertSubjectAuths completed, subjectConfigId=" + subjectConfigId + ", inserted=" + tableData.size());
    }

    /**
     * 批量插入主题建议问记录。
     *
     * @param subjectConfigId 主题 ID
     * @param suggests        建议问列表
     * @param now             当前时间
     * @throws SQLException                数据库操作异常
     * @throws AbstractIntegratedException 集成异常
     */
    private void insertSubjectSuggests(String subjectConfigId, List<SuggestVO> suggests, Date now)
            throws SQLException, AbstractIntegratedException {
        if (suggests == null || suggests.isEmpty()) {
            LogUtil.info(LOG_PREFIX + " insertSubjectSuggests skipped, no suggests for subjectConfigId=" + subjectConfigId);
            return;
        }
        LogUtil.info(LOG_PREFIX + " insertSubjectSuggests start, subjectConfigId=" + subjectConfigId + ", suggestCount=" + suggests.size());

        String sql = "insert into t_abi_ai_suggest(fid, fentityid, fcontent, forder, fcreatetime, fupdatetime) "
                + "values(?,?,?,?,?,?)";
        List<Object[]> tableData = new ArrayList<>(suggests.size());

        for (SuggestVO suggest : suggests) {
            String id = dbExecutor.genUUID();
            suggest.setId(id);
            // A null order is stored as 0. Such suggests sort together with any explicit 0 when
            // read back in ascending forder.
            int order = suggest.getOrder() != null ? suggest.getOrder() : 0;
            tableData.add(new Object[]{
                    id,
                    subjectConfigId,
                    suggest.getContent(),
                    order,
                    now, now
            });
        }
        // All suggest rows go out in a single batch, and each carries the subject ID as its
        // fentityid.
        dbExecutor.executeBatch(sql, tableData);
        LogUtil.info(LOG_PREFIX + " insertSubjectSuggests completed, subjectConfigId=" + subjectConfigId + ", inserted=" + tableData.size());
    }

    /**
     * 批量插入主题同义词记录。
     *
     * @param subjectConfigId 主题 ID
     * @param synonymWords    同义词列表
     * @param now             当前时间
     * @throws SQLException                数据库操作异常
     * @throws AbstractIntegratedException 集成异常
     */
    private void insertSubjectSynonyms(String subjectConfigId, List<SynonymWordVO> synonymWords, Date now)
            throws SQLException, AbstractIntegratedException {
        if (synonymWords == null || synonymWords.isEmpty()) {
            LogUtil.info(LOG_PREFIX + " insertSubjectSynonyms skipped, no synonyms for subjectConfigId=" + subjectConfigId);
            return;
        }
        LogUtil.info(LOG_PREFIX + " insertSubjectSynonyms start, subjectConfigId=" + subjectConfigId + ", wordCount=" + synonymWords.size());

        String wordSql = "insert into t_abi_ai_synonym_word(fid, fwordtype, fentitytype, fentityid, fstandardword, "
                + "fcreatetime, fupdatetime) values(?,?,?,?,?,?,?)";
        String itemSql = "insert into t_abi_ai_synonym_item(fid, fsynonymwordid, fsynonymword, "
                + "fcreatetime, fupdatetime) values(?,?,?,?,?)";

        // Word rows and item rows are collected in separate batches so that each insert statement
        // runs only once, however many words and items there are.
        List<Object[]> wordData = new ArrayList<>(synonymWords.size());
        List<Object[]> itemData = new ArrayList<>();

        for (SynonymWordVO word : synonymWords) {
            // The word's UUID is generated before its items are queued, because each item row
            // stores it as fsynonymwordid.
            String wordId = dbExecutor.genUUID();
            word.setId(wordId);
            // 同义词聚合根：主题级（wordType=1）
            wordData.add(new Object[]{
                    wordId,
                    AiConfigConstants.WORD_TYPE_GLOBAL,
                    AiConfigConstants.ENTITY_TYPE_SUBJECT,
                    subjectConfigId,
                    word.getStandardWord(),
                    now, now
            });

            // A word with a null item list is still inserted, just with no item rows.
            if (word.getSynonymItems() != null) {
                for (SynonymItemVO item : word.getSynonymItems()) {
                    String itemId = dbExecutor.genUUID();
                    item.setId(itemId);
                    itemData.add(new Object[]{
                            itemId,
                            wordId,
                            item.getSynonymWord(),
                            now, now
                    });
                }
            }
        }
        // Words are inserted before items, so the parent word rows exist by the time the item
        // batch refers to them.
        dbExecutor.executeBatch(wordSql, wordData);
        // The item batch is skipped when no word had any items, so executeBatch is never called
        // with an empty list.
        if (!itemData.isEmpty()) {
            dbExecutor.executeBatch(itemSql, itemData);
        }
        LogUtil.info(LOG_PREFIX + " insertSubjectSynonyms completed, subjectConfigId=" + subjectConfigId
                + ", words=" + wordData.size() + ", items=" + itemData.size());
    }

    /**
     * 查询指定主题的授权列表。
     *
     * @param subjectConfigId 主题 ID
     * @return 授权列表
     * @throws SQLException                数据库操作异常
     * @throws AbstractIntegratedException 集成异常
     */
    private List<SubjectAuthVO> querySubjectAuths(String subjectConfigId) throws SQLException, AbstractIntegratedException {
        // Each row's fauthtype is mapped back to the AuthType enum below.
        String sql = "select fid, fauthtype, fauthvalue, fauthid "
                + "from t_abi_ai_subject_auth where fsubjectid = ?";
        return dbExecutor.query(sql,
                new Object[]{subjectConfigId},
                rs -> {
                    List<SubjectAuthVO> list = new ArrayList<>();
                    while (rs.next()) {
                        SubjectAuthVO auth = new SubjectAuthVO();
                        auth.setId(rs.getString("fid"));
                        int authTypeCode = rs.getInt("fauthtype");
                        // Only the ROLE code maps to ROLE; any other stored code, including an
                        // unexpected one, is read as USER.
                        auth.setAuthType(authTypeCode == AuthType.ROLE.getCode()
                                ? AuthType.ROLE : AuthType.USER);
                        auth.setAuthValue(rs.getString("fauthvalue"));
                        auth.setAuthId(rs.getString("fauthid"));
                        list.add(auth);
                    }
                    return list;
                });
    }

    /**
     * 查询指定主题的建议问列表。
     *
     * @param subjectConfigId 主题 ID
     * @return 建议问列表
     * @throws SQLException                数据库操作异常
     * @throws AbstractIntegratedException 集成异常
     */
    private List<SuggestVO> querySubjectSuggests(String subjectConfigId) throws SQLException, AbstractIntegratedException {
        // The ORDER BY returns suggests in the same ascending forder as the batch lookup in
        // findBySubjectIds.
        String sql = "select fid, fcontent, forder "
                + "from t_abi_ai_suggest where fentityid = ? order by forder asc";
        return dbExecutor.query(sql,
                new Object[]{subjectConfigId},
                rs -> {
                    List<SuggestVO> list = new ArrayList<>();
                    while (rs.next()) {
                        SuggestVO suggest = new SuggestVO();
                        suggest.setId(rs.getString("fid"));
                        suggest.setContent(rs.getString("fcontent"));
                        suggest.setOrder(rs.getInt("forder"));
                        list.add(suggest);
                    }
                    return list;
                });
    }

    /**
     * 查询指定主题的同义词列表。
     *
     * @param subjectConfigId 主题 ID
     * @return 同义词列表
     * @throws SQLException                数据库操作异常
     * @throws AbstractIntegratedException 集成异常
     */
    private List<SynonymWordVO> querySubjectSynonyms(String subjectConfigId) throws SQLException, AbstractIntegratedException {
        // These filters and keys are the same ones deleteSubRecordsBySubjectId uses, so reads see
        // exactly the word rows that update replaces.
        String wordSql = "select fid, fstandardword "
                + "from t_abi_ai_synonym_word where fentitytype = '1' and fwordtype = '1' and fentityid = ?";
        List<SynonymWordVO> wordList = dbExecutor.query(wordSql,
                new Object[]{subjectConfigId},
                rs -> {
                    List<SynonymWordVO> list = new ArrayList<>();
                    while (rs.next()) {
                        SynonymWordVO word = new SynonymWordVO();
                        word.setId(rs.getString("fid"));
                        word.setStandardWord(rs.getString("fstandardword"));
                        list.add(word);
                    }
                    return list;
                });

        // 查询每个同义词的同义词明细
        for (SynonymWordVO word : wordList) {
            word.setSynonymItems(querySynonymItems(word.getId()));
        }
        return wordList;
    }

    /**
     * 查询指定同义词的同义词明细列表。
     *
     * @param wordId 同义词 ID
     * @return 同义词明细列表
     * @throws SQLException                数据库操作异常
     * @throws AbstractIntegratedException 集成异常
     */
    private List<SynonymItemVO> querySynonymItems(String wordId) throws SQLException, AbstractIntegratedException {
        // Items have no ORDER BY, so their order in the list is whatever order the database
        // returns.
        String sql = "select fid, fsynonymword "
                + "from t_abi_ai_synonym_item where fsynonymwordid = ?";
        return dbExecutor.query(sql,
                new Object[]{wordId},
                rs -> {
                    List<SynonymItemVO> list = new ArrayList<>();
                    while (rs.next()) {
                        SynonymItemVO item = new SynonymItemVO();
                        item.setId(rs.getString("fid"));
                        item.setSynonymWord(rs.getString("fsynonymword"));
                        list.add(item);
                    }
                    return list;
                });
    }

    /**
     * 通知外部同步策略主题配置已保存。
     *
     * @param subjectId 主题 ID
     */
    private void notifySubjectConfigSaved(String subjectId) {
        LogUtil.info(LOG_PREFIX + " notifySubjectConfigSaved start, subjectId=" + subjectId);
        // The strategy is looked up on every call instead of being cached, so a strategy
        // registered later is picked up on the next save.
        IAiConfigSyncStrategy strategy = CustomStrategyRegistrar.getStrategy(IAiConfigSyncStrategy.class);
        // When no strategy is registered, the save still completes and only a log line records the
        // skip. Any exception from syncSubject passes on to the caller of insert or update.
        if (strategy != null) {
            LogUtil.info(LOG_PREFIX + " notifySubjectConfigSaved found sync strategy, invoking syncSubject");
            strategy.syncSubject(subjectId);
        } else {
            LogUtil.info(LOG_PREFIX + " notifySubjectConfigSaved no sync strategy registered, skipped");
        }
    }
}
