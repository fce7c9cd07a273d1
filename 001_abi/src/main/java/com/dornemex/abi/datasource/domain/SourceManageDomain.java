/*
 * Manages saved data connections: paged and accessible-list queries, single lookup, create,
 * update, delete and a name-availability check. Each write method runs inside one transaction
 * begun on tx. Every failure marks it for rollback, and it is always ended in finally. Reads
 * expand the user's role ids with role numbers before filtering through the DAO, then enrich each
 * VO with its permission type, owner flag and creator name. List results strip the source, users
 * and roles. Writes validate and trim the DB source, reject duplicate names and hash codes, save
 * permission rows, and re-point references of type DATA_SOURCE to the connection id.
 */
package com.dornemex.abi.datasource.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.datasource.dao.SourceManageDao;
import com.dornemex.abi.datasource.exception.SourceManageDeleteNoAuthException;
import com.dornemex.abi.datasource.exception.SourceManageDuplicateException;
import com.dornemex.abi.datasource.exception.SourceManageNotFoundException;
import com.dornemex.abi.datasource.exception.SourceManageParamErrorException;
import com.dornemex.abi.datasource.exception.SourceManageQueryErrorException;
import com.dornemex.abi.datasource.exception.SourceManageSaveErrorException;
import com.dornemex.abi.datasource.model.po.SourceManagePO;
import com.dornemex.abi.datasource.model.source.ABIDBSource;
import com.dornemex.abi.datasource.model.vo.SourceManageQueryParam;
import com.dornemex.abi.datasource.model.vo.SourceManageVO;
import com.dornemex.abi.datasource.model.vo.SourcePermType;
import com.dornemex.abi.datasource.model.vo.SourcePermVO;
import com.dornemex.abi.dbmanage.model.ValueTextPair;
import com.dornemex.abi.newdashboard.model.ReferenceTypeEnum;
import com.dornemex.abi.reference.domain.ReferenceDomain;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.pagination.PaginationRequestData;
import com.dornemex.abi.util.pagination.PaginationUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.codec.binary.Base64;

/**
 * 数据连接管理域模型
 * 
 * <p>
 * 封装数据连接管理的业务逻辑，包括列表分页查询、保存、修改、删除、按ID查询操作。
 * 负责权限过滤、连接信息脱敏、入参校验、所有权判断和事务管理。
 * </p>
 */
public class SourceManageDomain {

    /** 用户上下文 */
    private UserContext userContext;

    /** 数据库执行器 */
    private IDBExecutor dbExecutor;

    /** 事务管理器 */
    private ITransactionManagement tx;

    /** 数据连接管理数据访问对象（延迟创建） */
    private SourceManageDao sourceManageDao;

    /** 数据连接权限域模型（延迟创建） */
    private SourcePermDomain sourcePermDomain;

    /** 引用关系域模型（延迟创建） */
    private ReferenceDomain referenceDomain;

    /** UUID 正则模式，用于判断解码后的密码值是否为 UUID */
    private static final Pattern UUID_PATTERN =
            Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    /**
     * 构造函数
     * 
     * @param dbExecutor 数据库执行器
     * @param userContext 用户上下文
     * @param tx 事务管理器
     */
    public SourceManageDomain(IDBExecutor dbExecutor, UserContext userContext, ITransactionManagement tx) {
        // The lazily built DAO, permission domain and reference domain are all constructed from
        // these same instances, so every helper shares this executor, user context and transaction
        // manager.
        this.dbExecutor = dbExecutor;
        this.userContext = userContext;
        this.tx = tx;
    }

    /**
     * 获取 SourcePermDomain 实例（延迟创建）
     * 
     * @return SourcePermDomain 实例
     */
    private SourcePermDomain getSourcePermDomain() {
        // Built on first use and reused for the life of this object.
        if (sourcePermDomain == null) {
            sourcePermDomain = new SourcePermDomain(dbExecutor, userContext, tx);
        }
        return sourcePermDomain;
    }

    /**
     * 获取 SourceManageDao 实例（延迟创建）
     * 
     * @return SourceManageDao 实例
     */
    private SourceManageDao getSourceManageDao() {
        // Built on first use from the shared executor and reused afterwards.
        if (sourceManageDao == null) {
            sourceManageDao = new SourceManageDao(dbExecutor);
        }
        return sourceManageDao;
    }

    /**
     * 获取 ReferenceDomain 实例（延迟创建）
     * 
     * @return ReferenceDomain 实例
     */
    private ReferenceDomain getReferenceDomain() {
        // Built on first use; only the reference switches in save, update and delete need it.
        if (referenceDomain == null) {
            referenceDomain = new ReferenceDomain(dbExecutor);
        }
        return referenceDomain;
    }

    /**
     * 分页查询数据连接列表（应用权限过滤和关键字搜索）
     * 
     * @param param 查询参数
     * @return 分页结果（包含 data、totalRow、targetPage、pageSize）
     * @throws Exception 查询异常
     */
    public Map<String, Object> queryByPage(SourceManageQueryParam param) throws Exception {
        // Rejected before any permission or role lookup is made.
        if (param == null) {
            throw new SourceManageParamErrorException("查询参数不能为空");
        }

        // A null user context gives a null user id, which is then used both for role lookup and as
        // the non-admin filter.
        String currentUserId = userContext != null ? userContext.getUserId() : null;

        // 检查是否有数据连接管理权限，决定是否需要权限过滤
        boolean isAdmin = IntegratedHelper.checkDataConnectionManagePermission(userContext);
        // Stays null for users with the manage permission, so both DAO calls receive null for the
        // roles as well as for the user.
        Set<String> roleIds = null;
        if (!isAdmin) {
            roleIds = IntegratedHelper.getUserRoleIds(currentUserId);
            // 同时获取角色 number 编码，与角色ID一并用于权限过滤
            if (roleIds != null && !roleIds.isEmpty()) {
                // The set keeps the original ids and adds each role's number, e.g. {"r1"} with
                // number "R001" becomes {"r1", "R001"}.
                Set<String> roleNumIds = new HashSet<>(roleIds);
                for (String roleId : roleIds) {
                    try {
                        String roleNum = IntegratedHelper.getRoleNum(roleId);
                        if (roleNum != null && !roleNum.isEmpty()) {
                            roleNumIds.add(roleNum);
                        }
                    } catch (Exception e) {
                        // A failed number lookup only logs; that role still takes part in
                        // filtering by its id.
                        LogUtil.warn("获取角色编码失败, roleId=" + roleId + ", err=" + e.getMessage());
                    }
                }
                // When getUserRoleIds returns null or an empty set, roleIds is passed on
                // unchanged.
                roleIds = roleNumIds;
            }
        }

        // Role lookups above run outside this try, so their exceptions reach the caller unwrapped
        // rather than as a query error.
        try {
            // 管理权限用户不过滤权限，普通用户应用权限过滤
            String filterUserId = isAdmin ? null : currentUserId;
            // For users with the manage permission filterUserId is null, so the count and page
            // query are not restricted to the current user.
            LogUtil.info("SourceManageDomain.queryByPage - currentUserId=" + currentUserId
                    + ", isAdmin=" + isAdmin + ", filterUserId=" + filterUserId
                    + ", roleIds=" + roleIds);
            // 获取总数
            Integer totalRow = getSourceManageDao().countByParam(param, filterUserId, roleIds);

            // 计算分页信息
            PaginationRequestData paginationData = PaginationUtil.getCorrectRequestData(
                    totalRow, param.getTargetPage(), param.getPageSize());

            // Starts empty, so a zero count yields an empty data list rather than null.
            List<SourceManageVO> voList = new ArrayList<SourceManageVO>();

            // 如果有数据，执行分页查询
            if (paginationData.getTotalRow() > 0) {
                // Page size and offset come from the corrected pagination data, not straight from
                // the request parameters.
                List<SourceManagePO> poList = getSourceManageDao().queryByPage(
                        param, filterUserId, roleIds,
                        paginationData.getPageSize(), paginationData.getOffSet());

                // Each row costs one permission-existence query in resolvePermType. The owner flag
                // is true on every row for users with the manage permission, and otherwise only
                // when the creator id equals the current user id.
                for (SourceManagePO po : poList) {
                    SourceManageVO vo = po.toVO();
                    // 判断并填充权限类型
                    resolvePermType(vo);
                    // 填充所有权标志
                    vo.setOwner(isAdmin || (currentUserId != null && currentUserId.equals(vo.getCreatorId())));
                    voList.add(vo);
                }

                // 填充创建人名称
                resolveCreatorNames(voList);

                // 填充脱敏后的连接信息并清除详细字段（列表查询不需要 source、users、roles）
                for (SourceManageVO vo : voList) {
                    // Runs last because it nulls source, users and roles; the creator names have
                    // already been filled from creatorId by then.
                    fillConnectionInfoAndClearDetail(vo);
                }
            }

            LogUtil.info("SourceManageDomain.queryByPage - result count=" + voList.size()
                    + ", totalRow=" + totalRow);
            // totalRow, targetPage and pageSize are taken from the corrected pagination data, so
            // they may differ from what the caller asked for.
            Map<String, Object> result = new HashMap<String, Object>(4);
            result.put("data", voList);
            result.put("totalRow", paginationData.getTotalRow());
            result.put("targetPage", paginationData.getTargetPage());
            result.put("pageSize", paginationData.getPageSize());
            return result;
        } catch (SourceManageParamErrorException e) {
            // Parameter errors pass through unchanged; any other failure is wrapped as a query
            // error that keeps the cause.
            throw e;
        } catch (Exception e) {
            throw new SourceManageQueryErrorException("分页查询数据连接失败", e);
        }
    }

    /**
     * 保存数据连接（新建）
     * 
     * @param vo 数据连接值对象
     * @return 连接ID
     * @throws Exception 保存异常
     */
    public String save(SourceManageVO vo) throws Exception {
        // A null VO is rejected before a transaction is begun, so no markRollback or end is needed
        // on this path.
        if (vo == null) {
            throw new SourceManageParamErrorException("数据连接信息不能为空");
        }

        try {
            // Begun before validation so that every later exit, including validation failures,
            // goes through markRollback and the end call in finally.
            tx.beginRequired();

            // 入参校验
            validateAndTrimSource(vo);

            // Validation has already trimmed the DB source fields, so the PO is built from the
            // trimmed values.
            SourceManagePO po = vo.toPO();
            // The name check and then the hash-code check run with no excluded id, so any existing
            // row with either value is a conflict.
            po.setId(null); // 确保为新建模式（insert path）
            // 名称去重检查
            checkDuplicateName(po.getSourceName(), null);
            // HashCode 去重检查
            checkDuplicateHashCode(po.getHashCode(), null);
            // 设置审计字段
            applyUserContext(po, true);

            // 保存数据连接
            String sourceId = getSourceManageDao().saveOrUpdate(po);

            // 非公开类型保存权限记录
            if (!vo.isPublic()) {
                // Public connections store no permission rows; a private one stores whatever users
                // and roles the VO carries.
                getSourcePermDomain().savePermsFromVO(sourceId, vo);
            }

            // 引用切换，传入 PO 的 hashCode/sourceName
            switchReferenceAfterSaveOrUpdate(sourceId, po.getHashCode(), po.getSourceName());

            // The reference switch runs inside the same transaction, so an exception from it marks
            // rollback and surfaces as a save error.
            return sourceId;
        } catch (SourceManageParamErrorException e) {
            // Parameter and duplicate errors are rethrown as they are; all other exceptions become
            // a save error. Every path marks rollback first.
            tx.markRollback();
            throw e;
        } catch (SourceManageDuplicateException e) {
            tx.markRollback();
            throw e;
        } catch (Exception e) {
            tx.markRollback();
            throw new SourceManageSaveErrorException("保存数据连接失败", e);
        } finally {
            // Always ends the transaction, whether the method commits or rolls back.
            tx.end();
        }
    }

    /**
     * 修改数据连接
     * 
     * @param vo 数据连接值对象
     * @param isPwdUpdated 密码是否被用户修改（true=修改后，false=未修改，需要回填原密码）
     * @return 连接ID
     * @throws Exception 修改异常
     */
    public String update(SourceManageVO vo, boolean isPwdUpdated) throws Exception {
        // Update needs an id both for the permission check and to exclude the connection itself
        // from the duplicate checks.
        if (vo == null || vo.getId() == null || vo.getId().isEmpty()) {
            throw new SourceManageParamErrorException("数据连接信息ID不能为空");
        }

        try {
            // The permission check happens inside the transaction, so a refusal also marks
            // rollback.
            tx.beginRequired();

            // 操作权限校验：仅管理权限用户或所有者可操作
            checkOperationAuth(vo.getId());

            // 如果密码未被修改，填充实际密码
            if (!isPwdUpdated && vo.getSource() instanceof ABIDBSource) {
                // Runs after the permission check, so the stored password is read only once the
                // caller may change this connection. It runs before validation, so a restored
                // password is trimmed as well.
                fillActualPasswordIfNeeded((ABIDBSource) vo.getSource(), vo.getId());
            }

            // 入参校验
            validateAndTrimSource(vo);

            // The duplicate checks pass this id as excludeId, so keeping the current name or hash
            // code is not a conflict.
            SourceManagePO po = vo.toPO();
            // 名称去重检查（排除自身）
            checkDuplicateName(po.getSourceName(), vo.getId());
            // HashCode 去重检查（排除自身）
            checkDuplicateHashCode(po.getHashCode(), vo.getId());
            // 设置修改人信息
            applyUserContext(po, false);

            // 保存数据连接
            String sourceId = getSourceManageDao().saveOrUpdate(po);

            // 根据权限类型处理权限记录
            if (vo.isPublic()) {
                // 切换为公开时清理已有权限记录
                getSourcePermDomain().deleteBySourceId(sourceId);
            } else {
                // Making a connection public deletes all its permission rows; a private one has
                // its rows written again from the VO.
                getSourcePermDomain().savePermsFromVO(sourceId, vo);
            }

            // 引用切换，传入 hashCode、sourceName 最新值
            switchReferenceAfterSaveOrUpdate(sourceId, po.getHashCode(), po.getSourceName());

            // Same reference switch as in save, using the possibly renamed name and hash code.
            return sourceId;
        } catch (SourceManageParamErrorException e) {
            // Parameter, duplicate and no-permission errors pass through as they are; the last
            // catch wraps anything else as a save error.
            tx.markRollback();
            throw e;
        } catch (SourceManageDuplicateException e) {
            tx.markRollback();
            throw e;
        } catch (SourceManageDeleteNoAuthException e) {
            tx.markRollback();
            throw e;
        } catch (Exception e) {
            tx.markRollback();
            throw new SourceManageSaveErrorException("修改数据连接失败", e);
        } finally {
            // Always ends the transaction.
            tx.end();
        }
    }

    /**
     * 根据ID删除数据连接（级联删除权限记录）
     * 
     * @param id 连接ID
     * @throws Exception 删除异常
     */
    public void deleteById(String id) throws Exception {
        // A missing id is rejected before a transaction is begun.
        if (id == null || id.isEmpty()) {
            throw new SourceManageParamErrorException("连接ID不能为空");
        }

        try {
            // The permission check, reference switch and both deletes all share this transaction.
            tx.beginRequired();

            // 操作权限校验：仅管理权限用户或所有者可操作
            checkOperationAuth(id);

            // 先查找源 PO 获取 hashCode 和 sourceName，用于引用切换
            SourceManagePO po = getSourceManageDao().findById(id);

            // 引用切换：toId 切换为 toFullPath，失败仅记录日志
            if (po != null) {
                // The row is read before it is deleted, so its hash code and name are still
                // available for the reference switch.
                String hashCode = po.getHashCode();
                if (hashCode != null && !hashCode.isEmpty()) {
                    try {
                        // The full path joins the hash code and name with an underscore, e.g.
                        // "abc" and "sales" give "abc_sales".
                        String fullPath = hashCode + "_" + po.getSourceName();
                        getReferenceDomain().switchRefToIdToFullPath(fullPath, id, ReferenceTypeEnum.DATA_SOURCE);
                    } catch (Exception e) {
                        // A failed switch is only logged; the delete still goes ahead.
                        LogUtil.error("Failed to switch reference on source delete, sourceId=" + id, e);
                    }
                }
            }

            // 删除数据连接主表
            getSourceManageDao().deleteById(id);

            // 级联删除权限记录
            getSourcePermDomain().deleteBySourceId(id);
        } catch (SourceManageParamErrorException e) {
            // Unlike save and update, every exception, the generic catch included, is rethrown
            // unchanged after marking rollback.
            tx.markRollback();
            throw e;
        } catch (SourceManageDeleteNoAuthException e) {
            tx.markRollback();
            throw e;
        } catch (Exception e) {
            tx.markRollback();
            throw e;
        } finally {
            // Always ends the transaction.
            tx.end();
        }
    }

    /**
     * 根据ID查找数据连接
     * 
     * @param id 连接ID
     * @return 数据连接值对象
     * @throws Exception 查询异常（不存在时抛出 SourceManageNotFoundException）
     */
    public SourceManageVO findById(String id) throws Exception {
        // Read-only lookup with no transaction and no permission check.
        if (id == null || id.isEmpty()) {
            throw new SourceManageParamErrorException("连接ID不能为空");
        }

        try {
            SourceManagePO po = getSourceManageDao().findById(id);
            if (po == null) {
                // Thrown inside the try, but the first catch rethrows it as is, so callers can
                // tell a missing row from a query failure.
                throw new SourceManageNotFoundException("数据连接不存在: " + id);
            }

            // Unlike the list queries, the VO keeps its source, users and roles.
            SourceManageVO vo = po.toVO();

            // 判断所有权标志
            String userId = userContext != null ? userContext.getUserId() : null;

            // 判断并填充权限类型
            resolvePermType(vo);

            // 所有权判断
            resolveOwner(vo, userId);

            // 填充创建人名称
            List<SourceManageVO> single = new ArrayList<SourceManageVO>(1);
            // A one-element list lets the batch creator-name lookup serve a single record.
            single.add(vo);
            // The owner flag set just above is true only for the creator; the manage permission is
            // not considered, unlike in queryByPage.
            resolveCreatorNames(single);

            // 查询权限记录并填充到VO的users/roles字段
            fillPermissions(vo);

            // Permission users and roles are filled in, so the caller gets the full detail,
            // including the source as the DAO returned it.
            return vo;
        } catch (SourceManageNotFoundException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure is wrapped as a query error.
            throw new SourceManageQueryErrorException("查询数据连接失败", e);
        }
    }

    /**
     * 查询当前用户有权限的所有数据连接列表
     * 
     * @return 数据连接列表
     * @throws Exception 查询异常
     */
    public List<SourceManageVO> queryAccessible() throws Exception {
        // There is no manage-permission bypass here; the user id and roles are always passed as
        // the filter.
        String currentUserId = userContext != null ? userContext.getUserId() : null;
        // Called outside the try, so a failure here reaches the caller unwrapped.
        Set<String> roleIds = IntegratedHelper.getUserRoleIds(currentUserId);
        // 同时获取角色 number 编码，与角色ID一并用于权限过滤
        if (roleIds != null && !roleIds.isEmpty()) {
            // Same expansion as in queryByPage: original role ids plus any non-empty role numbers.
            Set<String> roleNumIds = new HashSet<>(roleIds);
            for (String roleId : roleIds) {
                try {
                    String roleNum = IntegratedHelper.getRoleNum(roleId);
                    if (roleNum != null && !roleNum.isEmpty()) {
                        roleNumIds.add(roleNum);
                    }
                } catch (Exception e) {
                    LogUtil.warn("获取角色编码失败(queryAccessible), roleId=" + roleId + ", err=" + e.getMessage());
                }
            }
            roleIds = roleNumIds;
        }

        try {
            LogUtil.info("SourceManageDomain.queryAccessible - currentUserId=" + currentUserId
                    + ", roleIds=" + roleIds);
            // The DAO receives the expanded role set, or null or empty as returned by
            // getUserRoleIds.
            List<SourceManagePO> poList = getSourceManageDao().queryAccessible(currentUserId, roleIds);

            // 转换为VO
            List<SourceManageVO> voList = new ArrayList<SourceManageVO>();
            // Each row costs one permission-existence query for its permission type.
            for (SourceManagePO po : poList) {
                SourceManageVO vo = po.toVO();
                // 判断并填充权限类型
                resolvePermType(vo);

                // 填充描述、类型等信息并清除 source 等详细字段
                fillConnectionInfoAndClearDetail(vo);
                // 此场景不需要 connectionInfo、creatorId、creatorName、isOwner、createTime
                vo.setConnectionInfo(null);
                // connectionInfo was just computed and is discarded here, so the net effect of the
                // fill step is to keep description and connection type while dropping the detail
                // fields.
                vo.setCreatorId(null);
                vo.setCreatorName(null);
                vo.setOwner(false);
                // createTime 0 and owner false are fixed values; no row returned here reports
                // ownership or creation time.
                vo.setCreateTime(0L);

                voList.add(vo);
            }

            LogUtil.info("SourceManageDomain.queryAccessible - result count=" + voList.size());
            return voList;
        } catch (Exception e) {
            // Query failures are wrapped with their cause.
            throw new SourceManageQueryErrorException("查询有权限的数据连接列表失败", e);
        }
    }

    /**
     * 校验数据连接参数并去除前后空格
     * 
     * @param vo 数据连接值对象
     * @throws SourceManageParamErrorException 参数校验失败
     */
    private void validateAndTrimSource(SourceManageVO vo) throws SourceManageParamErrorException {
        // Null or non-DB sources skip trimming and validation entirely.
        if (vo == null || vo.getSource() == null) {
            return;
        }

        if (!(vo.getSource() instanceof ABIDBSource)) {
            return;
        }

        ABIDBSource dbSource = (ABIDBSource) vo.getSource();

        // 去除前后空格
        if (dbSource.getDbAddress() != null) {
            // Only non-null fields are trimmed, so a whitespace-only value becomes an empty
            // string, which the checks below then skip.
            dbSource.setDbAddress(dbSource.getDbAddress().trim());
        }
        if (dbSource.getDbPort() != null) {
            dbSource.setDbPort(dbSource.getDbPort().trim());
        }
        if (dbSource.getUserName() != null) {
            dbSource.setUserName(dbSource.getUserName().trim());
        }
        if (dbSource.getPassword() != null) {
            // The password is trimmed too, including a password restored from storage during
            // update.
            dbSource.setPassword(dbSource.getPassword().trim());
        }

        // 校验服务器地址（非空时须为IP地址或域名格式）
        String address = dbSource.getDbAddress();
        // An empty address is allowed and not validated.
        if (address != null && !address.isEmpty()) {
            String ipv4Pattern = "^(\\d{1,3}\\.){3}\\d{1,3}$";
            String domainPattern = "^([a-zA-Z0-9]([a-zA-Z0-9\\-]*[a-zA-Z0-9])?\\.)*[a-zA-Z0-9]([a-zA-Z0-9\\-]*[a-zA-Z0-9])?$";
            // An address passes if it has the dotted four-number form or is dot-separated labels
            // of letters, digits and inner hyphens. "db-1.local" passes; "db_1" and "-db" fail.
            if (!Pattern.matches(ipv4Pattern, address) && !Pattern.matches(domainPattern, address)) {
                throw new SourceManageParamErrorException("服务器地址格式不正确，请输入有效的IP地址或域名");
            }
        }

        // 校验端口号（非空时须为纯数字，1-65535）
        String port = dbSource.getDbPort();
        if (port != null && !port.isEmpty()) {
            // Requiring digits first rejects "+80" and "80a", which a plain parse would treat
            // differently.
            if (!Pattern.matches("^\\d+$", port)) {
                throw new SourceManageParamErrorException("端口号必须为纯数字");
            }
            try {
                // "0" and "70000" fail the range check; "99999999999" passes the digit pattern but
                // overflows int, so it is reported as a format error.
                int portNum = Integer.parseInt(port);
                if (portNum < 1 || portNum > 65535) {
                    // Only NumberFormatException is caught below, so this range error leaves the
                    // try unchanged.
                    throw new SourceManageParamErrorException("端口号范围为1-65535");
                }
            } catch (NumberFormatException e) {
                throw new SourceManageParamErrorException("端口号格式错误");
            }
        }
    }

    /**
     * 判断并填充权限类型
     * 
     * <p>
     * 公开类型：isPublic 为 true
     * 指定类型：非公开且存在权限记录
     * 私有类型：非公开且不存在权限记录
     * </p>
     * 
     * @param vo 数据连接值对象
     * @throws Exception 查询异常
     */
    private void resolvePermType(SourceManageVO vo) throws Exception {
        // Public connections skip the permission query.
        if (vo.isPublic()) {
            vo.setPermType(SourcePermType.PUBLIC);
            return;
        }
        // 查询是否存在权限记录
        boolean hasAnyPerm = getSourcePermDomain().existsAnyPerm(vo.getId());
        // Non-public connections are SHARED when any permission row exists and PRIVATE otherwise.
        vo.setPermType(hasAnyPerm ? SourcePermType.SHARED : SourcePermType.PRIVATE);
    }

    /**
     * 判断并填充所有权标志
     * 
     * @param vo 数据连接值对象
     * @param currentUserId 当前用户ID
     */
    private void resolveOwner(SourceManageVO vo, String currentUserId) {
        // A null current user id never matches, so the flag is false.
        vo.setOwner(currentUserId != null && currentUserId.equals(vo.getCreatorId()));
    }

    /**
     * 填充数据库连接信息和描述，并清除 source、users、roles 等详细字段
     * 
     * @param vo 数据连接值对象
     */
    private void fillConnectionInfoAndClearDetail(SourceManageVO vo) {
        // Only DB sources get connection info, description and type; every source, however, has
        // its detail fields cleared below.
        if (vo.getSource() instanceof ABIDBSource) {
            ABIDBSource dbSource = (ABIDBSource) vo.getSource();
            // 填充列表格式（IP:端口，服务器地址部分中间用*代替）
            StringBuilder info = new StringBuilder();
            if (dbSource.getDbAddress() != null) {
                info.append(maskMiddle(dbSource.getDbAddress()));
            }
            // The port is appended only when non-empty, so a null address with port "3306" gives
            // ":3306".
            if (dbSource.getDbPort() != null && !dbSource.getDbPort().isEmpty()) {
                info.append(":").append(dbSource.getDbPort());
            }
            // Always set for DB sources, possibly to an empty string.
            vo.setConnectionInfo(info.toString());
            // 填充描述，列表展示时提升至 VO 层
            vo.setDescription(dbSource.getDescription());
            // 填充数据库类型，列表展示时提升至 VO 层
            if (dbSource.getDbType() != null) {
                vo.setConnectionType(dbSource.getDbType().toPersistance());
            }
        }
        // 清除密码等敏感字段
        vo.setSource(null);
        // Users and roles are cleared even when they were never filled, which keeps list rows
        // uniform.
        vo.setUsers(null);
        vo.setRoles(null);
    }

    /**
     * 查询权限记录并填充到VO的users/roles字段
     * 
     * <p>
     * 调用 SourcePermDomain.findBySourceId() 查询权限记录，
     * 拆分为 users 和 roles 两个列表填充到 VO。
     * 角色名称通过 IntegratedHelper.getRoleName() 解析，用户名称通过 IntegratedHelper.getUserNamesByUserIds() 解析。
     * </p>
     * 
     * @param vo 数据连接值对象
     * @throws Exception 查询异常
     */
    private void fillPermissions(SourceManageVO vo) throws Exception {
        // Loads every permission row for the connection and splits it into users and roles.
        List<SourcePermVO> permList = getSourcePermDomain().findBySourceId(vo.getId());

        List<ValueTextPair> users = new ArrayList<ValueTextPair>();
        List<ValueTextPair> roles = new ArrayList<ValueTextPair>();

        // 收集所有 userId，批量查询用户名称
        List<String> userIds = new ArrayList<String>();
        // 收集所有 roleId，查询角色名称
        List<String> roleIds = new ArrayList<String>();
        // Type "0" marks a user and "1" a role; rows of any other type are ignored.
        for (SourcePermVO perm : permList) {
            if ("0".equals(perm.getType())) {
                userIds.add(perm.getViewId());
            } else if ("1".equals(perm.getType())) {
                roleIds.add(perm.getViewId());
            }
        }

        // 查询角色名称，查不到时使用角色ID
        Map<String, String> roleNameMap = new HashMap<String, String>();
        // Roles are looked up one by one; a null result or an exception falls back to the role id
        // as its text.
        for (String roleId : roleIds) {
            try {
                String roleName = IntegratedHelper.getRoleName(roleId);
                roleNameMap.put(roleId, roleName != null ? roleName : roleId);
            } catch (Exception e) {
                roleNameMap.put(roleId, roleId);
            }
        }

        // 填充 roles
        for (String roleId : roleIds) {
            ValueTextPair pair = new ValueTextPair();
            pair.setValue(roleId);
            pair.setText(roleNameMap.getOrDefault(roleId, roleId));
            roles.add(pair);
        }

        // Users are resolved in one batch call, skipped when there are none; a missing name shows
        // the user id instead.
        if (!userIds.isEmpty()) {
            // 批量获取用户名称
            Map<String, String> nameMap = IntegratedHelper.getUserNamesByUserIds(userIds);
            for (String userId : userIds) {
                String name = nameMap.get(userId);
                ValueTextPair pair = new ValueTextPair();
                pair.setValue(userId);
                pair.setText(name != null ? name : userId);
                users.add(pair);
            }
        }

        // Both lists are always non-null, possibly empty.
        vo.setUsers(users);
        vo.setRoles(roles);
    }

    /**
     * 批量填充创建人名称和头像地址
     * 
     * @param voList 数据连接值对象列表
     */
    private void resolveCreatorNames(List<SourceManageVO> voList) {
        // Null or empty input returns without any lookup.
        if (voList == null || voList.isEmpty()) {
            return;
        }
        // The set removes duplicate creators, so each user is looked up once however many rows
        // they own.
        Set<String> userIdSet = new HashSet<String>();
        for (SourceManageVO vo : voList) {
            if (vo.getCreatorId() != null && !vo.getCreatorId().isEmpty()) {
                userIdSet.add(vo.getCreatorId());
            }
        }
        // If no row has a creator id, no name or avatar lookup is made.
        if (userIdSet.isEmpty()) {
            return;
        }

        // 批量查询创建人名称
        Map<String, String> userNameMap = IntegratedHelper.getUserNamesByUserIds(
                new ArrayList<String>(userIdSet));

        // 批量查询创建人头像（userId 无法转换为 Long 时跳过）
        Map<Long, String> creatorIdToAvatar = Collections.emptyMap();
        // One non-numeric id aborts the whole conversion loop, so avatars are skipped for every
        // row while the map stays empty.
        try {
            List<Long> userIdLongs = new ArrayList<Long>();
            for (String uid : userIdSet) {
                userIdLongs.add(Long.valueOf(uid));
            }
            // Avatars are keyed by Long id, which is why each creator id is parsed again when
            // filling below.
            creatorIdToAvatar = UserServiceHelper.getUserAvatarPath(userIdLongs, true);
        } catch (NumberFormatException e) {
            LogUtil.warn("SourceManageDomain - 无法解析部分创建人userId为Long类型，跳过avatar解析, "
                    + e.getMessage());
        }

        // 填充创建人名称和头像
        for (SourceManageVO vo : voList) {
            // A missing name leaves creatorName null; unlike resolveUserName, there is no fallback
            // to the id.
            vo.setCreatorName(userNameMap.get(vo.getCreatorId()));
            try {
                // A null or non-numeric creator id throws NumberFormatException here, which leaves
                // that row without an avatar.
                Long uidLong = Long.valueOf(vo.getCreatorId());
                vo.setCreatorAvatar(creatorIdToAvatar.get(uidLong));
            } catch (NumberFormatException e) {
                // 非 Long 类型 userId，跳过头像填充
            }
        }
    }

    /**
     * 保存/修改后执行引用切换
     * 
     * <p>
     * 保存或修改数据连接成功后，由业务域模型直接调用引用域模型切换引用关系：
     * 先按编码前缀调用 switchFullPathPrefixToRefToId，再按名称后缀调用 switchFullPathNameSuffixToRefToId。
     * 异常直接抛出。
     * </p>
     * 
     * @param sourceId 数据源ID
     * @param hashCode 数据源编码
     * @param sourceName 数据源名称
     * @throws Exception 引用切换异常
     */
    private void switchReferenceAfterSaveOrUpdate(String sourceId, String hashCode, String sourceName) throws Exception {
        // 编码前缀切换
        if (hashCode != null && !hashCode.isEmpty()) {
            // Switches by hash-code prefix first, then by name suffix; each step is skipped when
            // its value is null or empty.
            getReferenceDomain().switchFullPathPrefixToRefToId(sourceId, hashCode, ReferenceTypeEnum.DATA_SOURCE);
        }
        // 名称后缀切换
        if (sourceName != null && !sourceName.isEmpty()) {
            getReferenceDomain().switchFullPathNameSuffixToRefToId(sourceId, sourceName, ReferenceTypeEnum.DATA_SOURCE);
        }
    }

    /**
     * 若密码未变更，用已保存的密码填充
     * 
     * <p>
     * 传入密码经 Base64 解码后若为 UUID 格式，视为未修改，从数据库读取已保存的密码回填。
     * </p>
     * 
     * @param source ABIDBSource对象
     * @param sourceManageId 数据连接ID
     * @throws Exception 查询异常
     */
    public void fillActualPasswordIfNeeded(ABIDBSource source, String sourceManageId) throws Exception {
        // Public so it can run outside update; it changes the given source in place.
        String encodePwd = source.getPassword();
        if (encodePwd == null || encodePwd.isEmpty()) {
            return;
        }
        // 检查解码后的密码是否是 UUID（说明密码框显示 UUID 但未修改）
        String pwd = new String(Base64.decodeBase64(encodePwd));
        // The submitted value is Base64-decoded, and a decoded 36-character UUID is taken to mean
        // the password field was not edited.
        boolean isUUID = isUUID(pwd);
        if (isUUID) {
            // 从数据库查原始 PO
            SourceManagePO po = getSourceManageDao().findById(sourceManageId);
            // If the record is missing, the submitted value is kept unchanged.
            if (po != null) {
                ABIDBSource savedSource = (ABIDBSource) po.toVO().getSource();
                // Copies the password as stored in the saved source, replacing the submitted
                // value.
                source.setPassword(savedSource.getPassword());
            }
        }
    }

    /**
     * 填充操作人信息到PO
     * 
     * @param po SourceManagePO对象
     * @param isCreate 是否为创建操作
     */
    private void applyUserContext(SourceManagePO po, boolean isCreate) {
        // Without a user context, audit fields are left as toPO produced them.
        if (userContext == null) {
            return;
        }
        String userId = userContext.getUserId();
        // The modifier is set on every write, but the creator only on create, so an update keeps
        // whatever creator id the PO already carries.
        po.setModifierId(userId);
        if (isCreate) {
            po.setCreatorId(userId);
        }
    }

    /**
     * 判断字符串是否为 UUID 格式
     * @param str 待判断字符串
     * @return 是 UUID 返回 true，否则返回 false
     */
    private boolean isUUID(String str) {
        // The length check rejects wrong-sized strings before the regex runs.
        if (str == null || str.length() != 36) {
            return false;
        }
        return UUID_PATTERN.matcher(str).matches();
    }

    /**
     * 服务器地址部分中间用*代替
     * 
     * @param text 待脱敏的文本
     * @return 脱敏后的文本
     */
    private String maskMiddle(String text) {
        // Text of four characters or fewer is returned as is, e.g. "abcd". Longer text keeps two
        // characters at each end, e.g. "abcde" becomes "ab****de", so the masked length is always
        // 8.
        if (text == null || text.length() <= 4) {
            return text;
        }
        return text.substring(0, 2) + "****" + text.substring(text.length() - 2);
    }

    /**
     * 校验数据连接名称是否重复
     * 
     * <p>
     * 创建时 excludeId 为 null，修改时传入当前数据连接ID用于排除自身。
     * </p>
     * 
     * @param sourceName 数据连接名称
     * @param excludeId 排除的ID（修改时传入当前ID，新建时传null）
     * @throws Exception 查询异常
     */
    private void checkDuplicateName(String sourceName, String excludeId) throws Exception {
        // Blank names skip the check, so they never conflict.
        if (sourceName == null || sourceName.trim().isEmpty()) {
            return;
        }
        SourceManagePO existing = getSourceManageDao().findBySourceName(sourceName);
        if (existing != null) {
            // 如果是修改模式且找到的是自身，跳过
            if (excludeId != null && excludeId.equals(existing.getId())) {
                return;
            }
            // 查询创建人姓名
            String ownerName = resolveUserName(existing.getCreatorId());
            // The exception carries the conflicting owner's display name, or their id or an empty
            // string when that lookup falls back.
            throw new SourceManageDuplicateException(ownerName);
        }
    }

    /**
     * 校验数据连接 HashCode 是否重复
     * 
     * <p>
     * 创建时 excludeId 为 null，修改时传入当前数据连接ID用于排除自身。
     * </p>
     * 
     * @param hashCode 数据连接编码
     * @param excludeId 排除的ID（修改时传入当前ID，新建时传null）
     * @throws Exception 查询异常
     */
    private void checkDuplicateHashCode(String hashCode, String excludeId) throws Exception {
        // Null or empty hash codes are never checked for duplicates.
        if (hashCode == null || hashCode.isEmpty()) {
            return;
        }
        // Same self-exclusion as the name check.
        SourceManagePO existing = getSourceManageDao().findByHashCode(hashCode);
        if (existing != null) {
            // 如果是修改模式且找到的是自身，跳过
            if (excludeId != null && excludeId.equals(existing.getId())) {
                return;
            }
            String ownerName = resolveUserName(existing.getCreatorId());
            // Unlike the name check, this passes the number 3401006 along with the owner name.
            throw new SourceManageDuplicateException(ownerName, 3401006);
        }
    }

    /**
     * 校验数据连接名称是否存在，返回重复信息（不抛异常）
     * 
     * @param sourceName 数据连接名称
     * @param excludeId 排除的ID（修改时传入当前ID，新建时传null）
     * @return Map 包含 exists 和 ownerName
     * @throws Exception 查询异常
     */
    public Map<String, Object> checkNameExists(String sourceName, String excludeId) throws Exception {
        // Uses the same lookup and self-exclusion as checkDuplicateName, but reports the result
        // instead of throwing.
        Map<String, Object> result = new HashMap<String, Object>(2);
        if (sourceName == null || sourceName.trim().isEmpty()) {
            result.put("exists", false);
            result.put("ownerName", "");
            return result;
        }
        SourceManagePO existing = getSourceManageDao().findBySourceName(sourceName);
        if (existing == null) {
            result.put("exists", false);
            result.put("ownerName", "");
            return result;
        }
        // 如果是修改模式且找到的是自身，不算重复
        if (excludeId != null && excludeId.equals(existing.getId())) {
            // Every no-conflict case returns exists false with an empty owner name, so callers
            // always get both keys.
            result.put("exists", false);
            result.put("ownerName", "");
            return result;
        }
        // 查询创建人姓名
        String ownerName = resolveUserName(existing.getCreatorId());
        // ownerName follows resolveUserName's fallbacks.
        result.put("exists", true);
        result.put("ownerName", ownerName);
        return result;
    }

    /**
     * 根据用户ID解析用户姓名
     * 
     * @param userId 用户ID
     * @return 用户姓名，查不到时返回用户ID，用户ID为空时返回空字符串
     */
    private String resolveUserName(String userId) {
        // A null or empty id gives an empty string without a lookup.
        if (userId == null || userId.isEmpty()) {
            return "";
        }
        try {
            List<String> ids = new ArrayList<String>(1);
            ids.add(userId);
            // Single-id use of the batch name lookup.
            Map<String, String> nameMap = IntegratedHelper.getUserNamesByUserIds(ids);
            String name = nameMap.get(userId);
            return name != null ? name : userId;
        } catch (Exception e) {
            // Any lookup failure, or a missing name above, falls back to the raw user id.
            return userId;
        }
    }

    /**
     * 校验操作权限
     * 
     * <p>
     * 有数据连接管理权限的用户可操作所有数据连接，
     * 否则只能操作自己创建的数据连接。
     * 数据连接不存在时抛出 SourceManageNotFoundException，无权操作时抛出 SourceManageDeleteNoAuthException。
     * </p>
     * 
     * @param sourceId 数据连接ID
     * @throws Exception 查询异常
     */
    private void checkOperationAuth(String sourceId) throws Exception {
        // 数据连接管理权限用户可操作所有数据连接
        if (IntegratedHelper.checkDataConnectionManagePermission(userContext)) {
            // Users with the manage permission skip the existence check as well, so a missing id
            // is not reported here for them.
            return;
        }
        SourceManagePO po = getSourceManageDao().findById(sourceId);
        if (po == null) {
            // Non-managers get a not-found error before ownership is judged.
            throw new SourceManageNotFoundException("数据连接不存在: " + sourceId);
        }
        String currentUserId = userContext != null ? userContext.getUserId() : null;
        // Only the creator passes; a null current user id always fails.
        if (currentUserId != null && currentUserId.equals(po.getCreatorId())) {
            return;
        }
        // The same no-permission exception type serves both update and delete.
        throw new SourceManageDeleteNoAuthException("您没有权限操作该数据连接");
    }
}
