/*
 * Exposes subject and subject-directory operations as handlers that take a parameter map and
 * return a serialized response byte array. Each public handler follows the same path: read and
 * validate params, call a lazily created SubjectDomain built from the injected user context, DB
 * executor and transaction manager, then wrap the result in ResponseSuccessWrap and serialize it
 * with ResponseUtil. Any exception, including the IllegalArgumentException thrown by validation,
 * is caught and serialized through ResponseUtil.output(e) instead of propagating. Navigation and
 * manage-center visibility flags are computed separately, from IntegratedHelper checks on the user
 * context. The injection setters must run before the first domain call, because the domain
 * captures their values only once.
 */
package com.dornemex.abi.subject;

import com.dornemex.abi.ai.config.IAiConfigSyncStrategy;
import com.dornemex.abi.ai.config.model.vo.SubjectConfigVO;
import com.dornemex.abi.collaboration.access.CheckSpacePermit;
import com.dornemex.abi.collaboration.access.CheckSpacePermits;
import com.dornemex.abi.collaboration.access.SpaceResourceEnum;
import com.dornemex.abi.common.context.IUserContextable;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBAccessable;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.subject.domain.SubjectDomain;
import com.dornemex.abi.subject.model.SubjectDetailConfigVO;
import com.dornemex.abi.subject.model.SubjectDirectoryPO;
import com.dornemex.abi.subject.model.SubjectDirectoryTreeVO;
import com.dornemex.abi.subject.model.SubjectDirectoryVO;
import com.dornemex.abi.subject.model.SubjectPO;
import com.dornemex.abi.subject.model.SubjectTreeVO;
import com.dornemex.abi.subject.model.SubjectVO;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.StringUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subject服务类
 */
public class SubjectService implements IUserContextable, IDBAccessable {
    
    /**
     * Caller context used by every IntegratedHelper permission check, copied into SubjectDomain
     * and handed directly to the data-profile strategy.
     */
    private UserContext userContext;
    /**
     * Transaction manager; it is read only when getDomain constructs the SubjectDomain.
     */
    private ITransactionManagement tx;
    /**
     * Database executor; given to SubjectDomain and also passed straight to the data-profile
     * strategy in buildDataProfile.
     */
    private IDBExecutor dbExecutor;
    /**
     * Cached domain, created on first use by getDomain and reused by every later handler call on
     * this instance.
     */
    private SubjectDomain domain;
    
    /**
     * Must be set before any handler runs, since getDomain copies the current context into the
     * domain on first use and never refreshes it.
     */
    @Override
    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }
    
    /**
     * Same ordering rule as setUserContext: a value set after the domain exists is not seen by it.
     */
    @Override
    public void setTx(ITransactionManagement tx) {
        this.tx = tx;
    }
    
    /**
     * Same ordering rule; buildDataProfile reads this field directly, so it does see a later value
     * while the domain does not.
     */
    @Override
    public void setDBExecutor(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }
    
    /**
     * 获取Domain实例
     */
    private SubjectDomain getDomain() {
        // Lazy creation takes whatever context, executor and transaction manager are set at this
        // moment; calling a setter afterwards leaves the existing domain unchanged.
        if (domain == null) {
            domain = new SubjectDomain(userContext, dbExecutor, tx);
        }
        return domain;
    }
    
    /**
     * 获取导航栏权限标签的展示权限
     */
    public byte[] getNavPermissions(Map<String, String> params) {
        // Builds a flat name-to-boolean map: three application-centre flags come straight from
        // IntegratedHelper and manage is derived from the manage-center map; the params argument
        // is not read.
        try {
            // 使用 IntegratedHelper 统一管理权限校验
            java.util.Map<String, Boolean> permissions = new java.util.HashMap<>();
            
            // 应用中心导航权限
            permissions.put("xiaoK", IntegratedHelper.checkXiaoKPermission(userContext));
            permissions.put("workbench", IntegratedHelper.checkWorkbenchPermission(userContext));
            permissions.put("dataPortal", IntegratedHelper.checkDataPortalPermission(userContext));
            
            // 管理中心导航权限（任意子项有权限即可见）
            java.util.Map<String, Boolean> managePerms = getManageTagPermissions();
            // manage is true when any manage-tag flag is true, e.g. dataConnection=false and
            // personalImageLibrary=true gives manage=true; it is false only when every flag is
            // false.
            boolean hasManagePermission = managePerms.values().stream().anyMatch(Boolean::booleanValue);
            permissions.put("manage", hasManagePermission);
            
            // The response body is the permission map wrapped in ResponseSuccessWrap and then
            // serialized.
            return ResponseUtil.output(new ResponseSuccessWrap(permissions));
        } catch (Exception e) {
            // A failure in any helper check becomes an error response for the whole map, not a
            // partial result.
            return ResponseUtil.output(e);
        }
    }
    
    /**
     * 获取管理中心标签的展示权限
     */
    public byte[] getManageTagPermissions(Map<String, String> params) {
        // Public form of the private overload; params is ignored, and the returned map is the same
        // one the manage nav flag is derived from.
        try {
            java.util.Map<String, Boolean> permissions = getManageTagPermissions();
            return ResponseUtil.output(new ResponseSuccessWrap(permissions));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
    
    /**
     * 获取所有管理中心标签权限
     */
    private java.util.Map<String, Boolean> getManageTagPermissions() {
        // Single source of the manage-center flags; personalImageLibrary reuses the workbench
        // check, so it always equals the workbench flag for the same user, and any key added here
        // also feeds the manage flag in getNavPermissions.
        java.util.Map<String, Boolean> permissions = new java.util.HashMap<>();
        
        // 使用 IntegratedHelper 统一管理权限校验
        // 数据接入
        permissions.put("dataConnection", IntegratedHelper.checkDataConnectionPermission(userContext));
        
        // 个人图片库 - 使用工作台权限
        permissions.put("personalImageLibrary", IntegratedHelper.checkWorkbenchPermission(userContext));
        
        return permissions;
    }
    
    /**
     * 保存或更新Subject
     */
    @CheckSpacePermits({
        // The SUBJECT check on model.id carries skipIfAbsent, matching the create case where the
        // model has no id yet; the SPACE check on model.spaceId has no such flag.
        @CheckSpacePermit(type = SpaceResourceEnum.SUBJECT, pattern = "model.id", skipIfAbsent = true),
        @CheckSpacePermit(type = SpaceResourceEnum.SPACE, pattern = "model.spaceId")
    })
    public byte[] saveOrUpdateSubject(Map<String, String> params) {
        try {
            // 1. 解析参数
            String modelJson = params.get("model");
            // The subject arrives as JSON in the model param and is decoded into a SubjectVO
            // before any field is validated.
            SubjectVO vo = JsonUtil.decodeFromString(modelJson, SubjectVO.class);
            
            // 2. 参数校验
            if (StringUtils.isEmpty(vo.getSpaceId())) {
                throw new IllegalArgumentException("空间ID不能为空");
            }
            if (StringUtils.isEmpty(vo.getName())) {
                throw new IllegalArgumentException("Subject名称不能为空");
            }

            // 4. 执行保存
            // 创建PO对象
            SubjectPO po = new SubjectPO();
            // Only id, name, description and directory id are copied; spaceId is not set on the PO
            // here but passed to saveOrUpdate as a separate argument, which decides from these
            // values whether to create or update.
            po.setId(vo.getId());
            po.setName(vo.getName());
            po.setDescription(vo.getDescription());
            po.setSubjectDirectoryId(vo.getSubjectDirectoryId());
            
            // The id returned by the domain is the whole response payload.
            String id = getDomain().saveOrUpdate(vo.getSpaceId(), po);
            
            // 5. 返回结果
            return ResponseUtil.output(new ResponseSuccessWrap(id));
            
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
    
    /**
     * 保存Subject和配置
     */
    @CheckSpacePermits({
        // Same permit shape as saveOrUpdateSubject, but the checked values sit under modelVO
        // instead of model.
        @CheckSpacePermit(type = SpaceResourceEnum.SUBJECT, pattern = "modelVO.id", skipIfAbsent = true),
        @CheckSpacePermit(type = SpaceResourceEnum.SPACE, pattern = "modelVO.spaceId")
    })
    public byte[] saveWithConfig(Map<String, String> params) {
        try {
            // 1. 解析参数
            String modelVOJson = params.get("modelVO");
            // Two JSON params are read: modelVO for the subject and configVO for its associated
            // config; both are decoded before validation runs.
            String configVOJson = params.get("configVO");
            
            SubjectVO vo = JsonUtil.decodeFromString(modelVOJson, SubjectVO.class);
            SubjectConfigVO configVO = JsonUtil.decodeFromString(configVOJson, SubjectConfigVO.class);
            
            // 2. 参数校验
            if (StringUtils.isEmpty(vo.getSpaceId())) {
                throw new IllegalArgumentException("空间ID不能为空");
            }
            if (StringUtils.isEmpty(vo.getName())) {
                throw new IllegalArgumentException("Subject名称不能为空");
            }

            // 4. 执行保存
            // 创建PO对象
            SubjectPO po = new SubjectPO();
            po.setId(vo.getId());
            po.setName(vo.getName());
            // Unlike saveOrUpdateSubject, spaceId is set on the PO itself, because the domain's
            // saveWithConfig takes no separate space argument.
            po.setSpaceId(vo.getSpaceId());
            po.setDescription(vo.getDescription());
            po.setSubjectDirectoryId(vo.getSubjectDirectoryId());
            
            // The domain returns a map of ids, which is sent back to the caller unchanged.
            java.util.Map<String, String> idMap = getDomain().saveWithConfig(po, configVO);
            
            // 5. 返回结果
            return ResponseUtil.output(new ResponseSuccessWrap(idMap));
            
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 获取Subject详情及关联配置
     */
    @CheckSpacePermit(type = SpaceResourceEnum.SUBJECT, pattern = "id")
    public byte[] detailWithConfig(Map<String, String> params) {
        // Only id is read; access is checked against the subject named by id, so no spaceId param
        // is needed for this lookup.
        try {
            // 1. 解析参数
            String id = params.get("id");
            
            // 2. 参数校验
            if (StringUtils.isEmpty(id)) {
                throw new IllegalArgumentException("Subject ID不能为空");
            }
            
            // 3. 权限检查已通过注解完成
            
            // 4. 执行查询
            SubjectDetailConfigVO vo = getDomain().getDetailWithConfig(id);            
            // 5. 返回结果
            return ResponseUtil.output(new ResponseSuccessWrap(vo));
            
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
    
    /**
     * 获取Subject详情
     */
    @CheckSpacePermit(type = SpaceResourceEnum.SUBJECT, pattern = "id")
    public byte[] getSubjectDetail(Map<String, String> params) {
        // Loads the stored subject PO by id and responds with its VO form; as in detailWithConfig,
        // the SUBJECT permit on id stands in for a space check.
        try {
            // 1. 解析参数
            String id = params.get("id");
            
            // 2. 参数校验
            if (StringUtils.isEmpty(id)) {
                throw new IllegalArgumentException("Subject ID不能为空");
            }
            
            // 3. 权限检查已通过注解完成
            
            // 4. 执行查询
            SubjectPO po = getDomain().getById(id);            
            // 5. 返回结果
            return ResponseUtil.output(new ResponseSuccessWrap(po.toVO()));
            
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
    
    /**
     * 根据名称查询Subject
     */
    @CheckSpacePermit
    public byte[] getSubjectByName(Map<String, String> params) {
        // Looks a subject up by name within one space; both spaceId and name are required.
        try {
            // 1. 解析参数
            String spaceId = params.get("spaceId");
            String name = params.get("name");
            
            // 2. 参数校验
            if (StringUtils.isEmpty(spaceId)) {
                throw new IllegalArgumentException("空间ID不能为空");
            }
            if (StringUtils.isEmpty(name)) {
                throw new IllegalArgumentException("Subject名称不能为空");
            }
            
            // 4. 执行查询
            SubjectPO po = getDomain().getByName(spaceId, name);
            
            // 5. 返回结果
            if (po == null) {
                // A name with no match is reported as an error response rather than a success
                // carrying null.
                throw new RuntimeException("未找到指定名称的Subject");
            }
            
            return ResponseUtil.output(new ResponseSuccessWrap(po.toVO()));
            
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
    
    /**
     * 列出Subject
     */
    @CheckSpacePermit
    public byte[] listSubjects(Map<String, String> params) {
        // subjectDirectoryId is optional; when absent it reaches the domain's list call as null.
        try {
            // 1. 解析参数
            String spaceId = params.get("spaceId");
            
            // 2. 参数校验
            if (StringUtils.isEmpty(spaceId)) {
                throw new IllegalArgumentException("空间ID不能为空");
            }
                        
            // 3. 解析可选参数
            String subjectDirectoryId = params.get("subjectDirectoryId");
            // 4. 执行查询
            List<SubjectVO> list = getDomain().list(spaceId, subjectDirectoryId);
            
            // 5. 返回结果
            return ResponseUtil.output(new ResponseSuccessWrap(list));
            
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
    
    
    /**
     * 删除Subject
     */
    @CheckSpacePermit
    public byte[] deleteSubject(Map<String, String> params) {
        // Both the space and the subject id are required; the response is TRUE once the domain
        // delete returns without throwing.
        try {
            // 1. 解析参数
            String spaceId = params.get("spaceId");
            String id = params.get("id");
            
            // 2. 参数校验
            if (StringUtils.isEmpty(spaceId)) {
                throw new IllegalArgumentException("空间ID不能为空");
            }
            if (StringUtils.isEmpty(id)) {
                throw new IllegalArgumentException("Subject ID不能为空");
            }
            
            // 3. 权限检查已通过注解完成
            
            // 4. 执行删除
            getDomain().delete(spaceId, id);
            
            // 5. 返回结果
            return ResponseUtil.output(new ResponseSuccessWrap(Boolean.TRUE));
            
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
    
    /**
     * 批量删除Subject
     */
    @CheckSpacePermit
    public byte[] batchDeleteSubjects(Map<String, String> params) {
        try {
            // 1. 解析参数
            String spaceId = params.get("spaceId");
            // ids is one comma-separated string, not a JSON array.
            String ids = params.get("ids");
            
            // 2. 参数校验
            if (StringUtils.isEmpty(spaceId)) {
                throw new IllegalArgumentException("空间ID不能为空");
            }
            if (StringUtils.isEmpty(ids)) {
                throw new IllegalArgumentException("Subject ID列表不能为空");
            }
            
            // 解析ID列表
            String[] idArray = ids.split(",");
            // Example: "a,b,c" gives [a, b, c]; String.split drops trailing empties, so "a,b,"
            // gives [a, b], while "a,,b" keeps an empty middle entry. The list is fixed-size and
            // backed by the array.
            List<String> idList = Arrays.asList(idArray);
            
            // 4. 执行批量删除
            getDomain().batchDelete(spaceId, idList);
            
            // 5. 返回结果
            return ResponseUtil.output(new ResponseSuccessWrap(Boolean.TRUE));
            
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
    
    /**
     * 跨目录移动Subject
     */
    @CheckSpacePermit
    public byte[] moveSubject(Map<String, String> params) {
        try {
            // 1. 解析参数
            String spaceId = params.get("spaceId");
            String id = params.get("id");
            // targetDirectoryId is not validated, so null or empty is passed on to the domain as
            // the move target.
            String targetDirectoryId = params.get("targetDirectoryId");
            
            // 2. 参数校验
            if (StringUtils.isEmpty(spaceId)) {
                throw new IllegalArgumentException("空间ID不能为空");
            }
            if (StringUtils.isEmpty(id)) {
                throw new IllegalArgumentException("Subject ID不能为空");
            }
            
            // 3. 权限检查已通过注解完成
            
            // 4. 执行移动
            getDomain().move(spaceId, id, targetDirectoryId);
            
            // 5. 返回结果
            return ResponseUtil.output(new ResponseSuccessWrap(Boolean.TRUE));
            
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
    
    /**
     * 批量移动Subject
     */
    @CheckSpacePermit
    public byte[] batchMoveSubjects(Map<String, String> params) {
        try {
            // 1. 解析参数
            String spaceId = params.get("spaceId");
            String ids = params.get("ids");
            // As in moveSubject, the target directory is optional here and handed to batchMove as
            // received.
            String targetDirectoryId = params.get("targetDirectoryId");
            
            // 2. 参数校验
            if (StringUtils.isEmpty(spaceId)) {
                throw new IllegalArgumentException("空间ID不能为空");
            }
            if (StringUtils.isEmpty(ids)) {
                throw new IllegalArgumentException("Subject ID列表不能为空");
            }
            
            // 解析ID列表
            String[] idArray = ids.split(",");
            // Same comma split as batchDeleteSubjects; the whole list goes to a single domain
            // call.
            List<String> idList = Arrays.asList(idArray);
            
            // 4. 执行批量移动
            getDomain().batchMove(spaceId, idList, targetDirectoryId);
            
            // 5. 返回结果
            return ResponseUtil.output(new ResponseSuccessWrap(Boolean.TRUE));
            
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
    
    // ==================== 目录管理API ====================
    
    /**
     * 保存或更新目录
     */
    @CheckSpacePermit(pattern = "model.spaceId")
    public byte[] saveOrUpdateDirectory(Map<String, String> params) {
        // Only the space named by model.spaceId is checked; there is no directory-level permit on
        // this handler.
        try {
            // 1. 解析参数
            String modelJson = params.get("model");
            SubjectDirectoryVO vo = JsonUtil.decodeFromString(modelJson, SubjectDirectoryVO.class);
            
            // 2. 参数校验
            if (StringUtils.isEmpty(vo.getSpaceId())) {
                throw new IllegalArgumentException("空间ID不能为空");
            }
            if (StringUtils.isEmpty(vo.getName())) {
                throw new IllegalArgumentException("文件夹名称不能为空");
            }

            // 4. 执行保存
            // 创建PO对象
            SubjectDirectoryPO po = new SubjectDirectoryPO();
            po.setId(vo.getId());
            po.setName(vo.getName());
            // A missing parentId is stored as an empty string, e.g. a top-level folder sent with
            // parentId null is saved with parentId ""; any given value is kept as-is.
            po.setParentId(vo.getParentId() != null ? vo.getParentId() : "");
            
            // Returns the id of the saved directory as the response payload.
            String id = getDomain().saveOrUpdateDirectory(vo.getSpaceId(), po);
            
            // 5. 返回结果
            return ResponseUtil.output(new ResponseSuccessWrap(id));
            
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
    
    /**
     * 获取目录详情
     */
    @CheckSpacePermit
    public byte[] getDirectoryDetail(Map<String, String> params) {
        // Directory lookup is scoped by both spaceId and id, unlike subject detail which uses id
        // alone.
        try {
            // 1. 解析参数
            String spaceId = params.get("spaceId");
            String id = params.get("id");
            
            // 2. 参数校验
            if (StringUtils.isEmpty(spaceId)) {
                throw new IllegalArgumentException("空间ID不能为空");
            }
            if (StringUtils.isEmpty(id)) {
                throw new IllegalArgumentException("文件夹ID不能为空");
            }
            
            // 3. 权限检查已通过注解完成
            
            // 4. 执行查询
            SubjectDirectoryPO po = getDomain().getDirectoryById(spaceId, id);
            
            // 5. 返回结果
            return ResponseUtil.output(new ResponseSuccessWrap(po.toVO()));
            
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
    
    /**
     * 列出目录
     */
    @CheckSpacePermit
    public byte[] listDirectories(Map<String, String> params) {
        // parentId is optional; null is passed through unchanged to listDirectories, unlike
        // saveOrUpdateDirectory, which replaces a null parent with an empty string.
        try {
            // 1. 解析参数
            String spaceId = params.get("spaceId");
            
            // 2. 参数校验
            if (StringUtils.isEmpty(spaceId)) {
                throw new IllegalArgumentException("空间ID不能为空");
            }
            
            // 3. 解析可选参数
            String parentId = params.get("parentId");
            
            // 4. 执行查询
            List<SubjectDirectoryVO> list = getDomain().listDirectories(spaceId, parentId);
            
            // 5. 返回结果
            return ResponseUtil.output(new ResponseSuccessWrap(list));
            
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
    
    
    /**
     * 删除目录
     */
    @CheckSpacePermit
    public byte[] deleteDirectory(Map<String, String> params) {
        // Both values are required; the response is TRUE once the domain's deleteDirectory returns
        // without throwing.
        try {
            // 1. 解析参数
            String spaceId = params.get("spaceId");
            String id = params.get("id");
            
            // 2. 参数校验
            if (StringUtils.isEmpty(spaceId)) {
                throw new IllegalArgumentException("空间ID不能为空");
            }
            if (StringUtils.isEmpty(id)) {
                throw new IllegalArgumentException("文件夹ID不能为空");
            }
            
            // 3. 权限检查已通过注解完成
            
            // 4. 执行删除
            getDomain().deleteDirectory(spaceId, id);
            
            // 5. 返回结果
            return ResponseUtil.output(new ResponseSuccessWrap(Boolean.TRUE));
            
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
    
    /**
     * 批量删除目录
     */
    @CheckSpacePermit
    public byte[] batchDeleteDirectories(Map<String, String> params) {
        try {
            // 1. 解析参数
            String spaceId = params.get("spaceId");
            String ids = params.get("ids");
            
            // 2. 参数校验
            if (StringUtils.isEmpty(spaceId)) {
                throw new IllegalArgumentException("空间ID不能为空");
            }
            if (StringUtils.isEmpty(ids)) {
                throw new IllegalArgumentException("文件夹ID列表不能为空");
            }
            
            // 解析ID列表
            String[] idArray = ids.split(",");
            // Same comma split rule as for subjects; empty middle entries are kept and trailing
            // ones dropped.
            List<String> idList = Arrays.asList(idArray);
            
            // 4. 执行批量删除
            getDomain().batchDeleteDirectories(spaceId, idList);
            
            // 5. 返回结果
            return ResponseUtil.output(new ResponseSuccessWrap(Boolean.TRUE));
            
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
    
    
    /**
     * 复制Subject
     */
    @CheckSpacePermits({
        // The source subject id is always checked; the spaceId check carries skipIfAbsent,
        // matching calls that omit a target space.
        @CheckSpacePermit(type = SpaceResourceEnum.SUBJECT, pattern = "id"),
        @CheckSpacePermit(type = SpaceResourceEnum.SPACE, pattern = "spaceId", skipIfAbsent = true)
    })
    public byte[] copySubject(Map<String, String> params) {
        // Only the source id is required; name, spaceId and subjectDirectoryId are read as-is and
        // may reach copySubject as null.
        try {
            // 1. 解析参数
            String id = params.get("id");
            String name = params.get("name");
            String spaceId = params.get("spaceId");
            String subjectDirectoryId = params.get("subjectDirectoryId");
            
            // 2. 参数校验
            if (StringUtils.isEmpty(id)) {
                throw new IllegalArgumentException("Subject ID不能为空");
            }
            // 复制Subject
            String newId = getDomain().copySubject(id, name, spaceId, subjectDirectoryId);
            
            // 5. 返回结果
            return ResponseUtil.output(new ResponseSuccessWrap(newId));
            
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    
    /**
     * 获取目录树结构
     */
    @CheckSpacePermit
    public byte[] getDirectoryTree(Map<String, String> params) {
        // Builds the whole directory tree of one space and responds with its root node.
        try {
            // 1. 解析参数
            String spaceId = params.get("spaceId");
            

            
            // 2. 参数校验
            if (StringUtils.isEmpty(spaceId)) {
                throw new IllegalArgumentException("空间ID不能为空");
            }
            
            // 4. 执行查询
            SubjectDirectoryTreeVO rootNode = getDomain().buildDirectoryTree(spaceId);
            
            // 5. 返回结果
            return ResponseUtil.output(new ResponseSuccessWrap(rootNode));
            
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
    
    /**
     * 获取Subject树结构
     */
    @CheckSpacePermit
    public byte[] getSubjectTree(Map<String, String> params) {
        // Responds with the root node of the space's subject tree as built by the domain.
        try {
            String spaceId = params.get("spaceId");
            
            if (StringUtils.isEmpty(spaceId)) {
                throw new IllegalArgumentException("空间ID不能为空");
            }
            // 执行查询
            SubjectTreeVO rootNode = getDomain().buildSubjectTree(spaceId);
            
            return ResponseUtil.output(new ResponseSuccessWrap(rootNode));
            
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
    
    /**
     * 构建数据画像
     * 
     * @param params 参数（subjectId）
     * @return 包含数据画像的响应
     */
    @SuppressWarnings("unchecked")
    public byte[] buildDataProfile(Map<String, Object> params) {
        // Unlike the other handlers, params is a Map<String, Object>, so subjectId is cast to
        // String; a null map is treated like a missing subjectId and fails validation below, and a
        // non-String value throws ClassCastException, which the catch reports.
        try {
            // 1. 获取 subjectId 参数
            String subjectId = params == null ? null : (String) params.get("subjectId");
            if (StringUtils.isEmpty(subjectId)) {
                throw new IllegalArgumentException("Subject ID不能为空");
            }
            
            // 2. 通过策略注册器获取实现并构建数据画像
            IAiConfigSyncStrategy strategy = CustomStrategyRegistrar.getStrategy(IAiConfigSyncStrategy.class);
            // The implementation is looked up from CustomStrategyRegistrar by interface type and
            // receives the executor and context fields directly, bypassing SubjectDomain; its
            // result map is the payload.
            Map<String, Object> result = strategy.buildDataProfile(dbExecutor, userContext, subjectId);
            
            // 3. 返回结果
            return ResponseUtil.output(new ResponseSuccessWrap(result));
            
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
}
