/*
 * Manages saved schemes for a biz tag and source: loading their attributes and stored XML content,
 * creating, editing, renaming, reordering and deleting them, checking publish-related permissions,
 * and sharing or hiding them for users and roles. Callers inject a user context, a database
 * executor and a transaction manager through setters, and DAOs and helper domains are then built
 * lazily from those and cached in fields. Most write methods wrap their DAO calls in
 * tx.beginRequired, call markRollback on the failures they catch and call tx.end in a finally
 * block, while saveSchemaWithoutTx leaves the transaction to its caller. saveSchema, renameSchema
 * and deleteSchema first check the collaboration lock keyed by getSchemaLockedKey and, once the
 * transaction ends, record an operation log whose failures never reach the caller.
 */
package com.dornemex.abi.schema.domain;

import com.dornemex.abi.codelibrary.dao.CodeLibDao;
import com.dornemex.abi.codelibrary.model.CodeVO;
import com.dornemex.abi.collaboration.access.SpaceAccessUtil;
import com.dornemex.abi.collaboration.access.SpaceResourceEnum;
import com.dornemex.abi.collaboration.domain.CollaborationLockDomain;
import com.dornemex.abi.collaboration.domain.CollaborationSpaceDomain;
import com.dornemex.abi.collaboration.exception.CollaborationSpaceException;
import com.dornemex.abi.collaboration.model.CollaborationLock;
import com.dornemex.abi.collaboration.model.CollaborationSpacePO;
import com.dornemex.abi.collaboration.model.SpaceType;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBAccessable;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.exception.IntegratedRuntimeException;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.i18n.model.MultiLangEnumBridge;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.filesystem.exception.IntegratedIOException;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IWriteCall;
import com.dornemex.abi.manage.dao.IThemeDao;
import com.dornemex.abi.manage.dao.IThemeGroupDao;
import com.dornemex.abi.manage.dao.impl.ThemeDaoImpl;
import com.dornemex.abi.manage.dao.impl.ThemeGroupDaoImpl;
import com.dornemex.abi.manage.domain.AbstractThemeManageDomain;
import com.dornemex.abi.manage.model.ThemeGroupVO;
import com.dornemex.abi.manage.model.ThemePO;
import com.dornemex.abi.map.dao.MapManageDao;
import com.dornemex.abi.map.model.MapVO;
import com.dornemex.abi.message.domain.MessageDomain;
import com.dornemex.abi.message.exception.MessageParamErrorException;
import com.dornemex.abi.message.model.AppTypeEnum;
import com.dornemex.abi.message.model.BizTypeEnum;
import com.dornemex.abi.message.model.MessageLevelTypeEnum;
import com.dornemex.abi.message.model.MessageTypeEnum;
import com.dornemex.abi.message.model.vo.SaveMessageVo;
import com.dornemex.abi.oplog.model.OpLogActionType;
import com.dornemex.abi.oplog.model.OpLogBO;
import com.dornemex.abi.publish.PublishManageDomainFactory;
import com.dornemex.abi.publish.dao.PublishInfoDao;
import com.dornemex.abi.publish.domain.AbstractPublishManageDomain;
import com.dornemex.abi.publish.domain.CommonPublishDomain;
import com.dornemex.abi.publish.exception.MapNotFoundException;
import com.dornemex.abi.publish.exception.PublishNoOperAuthException;
import com.dornemex.abi.publish.exception.PublishSourcePublishNotExistException;
import com.dornemex.abi.publish.model.OperCodeEnum;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishVO;
import com.dornemex.abi.publish.util.PublishUtil;
import com.dornemex.abi.schema.dao.SchemaManageDao;
import com.dornemex.abi.schema.exception.NoAllowCancelException;
import com.dornemex.abi.schema.exception.SchemaManagerException;
import com.dornemex.abi.schema.exception.SchemaNameDuplicateException;
import com.dornemex.abi.schema.exception.SchemaNotFoundException;
import com.dornemex.abi.schema.model.HiddenSchemeVo;
import com.dornemex.abi.schema.model.SchemaAttrVO;
import com.dornemex.abi.schema.model.SchemaBO;
import com.dornemex.abi.schema.model.SchemaContentBO;
import com.dornemex.abi.schema.model.SchemaContentVO;
import com.dornemex.abi.schema.model.SchemaTypeEnum;
import com.dornemex.abi.schema.model.SchemaVO;
import com.dornemex.abi.schema.model.SchemePermissionInfo;
import com.dornemex.abi.schema.model.SchemePermissionInfoVo;
import com.dornemex.abi.schema.model.SchemePermissionTypeEnum;
import com.dornemex.abi.schema.model.ShareSchemePo;
import com.dornemex.abi.schema.oplog.SchemeOpLogEnum;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.ModelBookUtil;
import com.dornemex.abi.util.OpLogUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Holds no state beyond the three injected collaborators and the cached helpers built from them,
 * so one instance serves one user context; setUserContext, setDBExecutor and setTx must be called
 * before any other method.
 */
public class SchemaDomain implements IDBAccessable {
    /**
     * Several methods act for this user rather than for a userId argument:
     * synchronizeSharedSchemes, shared-scheme defaults and ordering, sharing, cancelShare and
     * cancelHidden.
     */
    private UserContext userContext;
    /**
     * Each lazy getter below builds its DAO or domain from this executor on first call, so it must
     * be set first, and replacing it later does not reach objects already cached.
     */
    private IDBExecutor dbExecutor;
    /**
     * Passed to the helper domains as well; every transaction here pairs beginRequired with end in
     * a finally block and calls markRollback on the failures it catches.
     */
    private ITransactionManagement tx;
    /**
     * This and the following fields are caches filled by the matching getter on first call and
     * reused for the life of the instance.
     */
    private SchemaManageDao schemaDao;
    private MapManageDao mapManageDao;
    private CodeLibDao codeLibDao;
    private PublishInfoDao publishInfoDao;
    private CommonPublishDomain commonPublishDomain;
    private IThemeDao iThemeDao;
    private IThemeGroupDao iThemeGroupDao;
    private CollaborationSpaceDomain spaceDomain;
    private CollaborationLockDomain spaceLockDomain;
    private MessageDomain messageDomain;

    /**
     * Prefix that, with a scheme id appended, forms the lock key for that scheme in a
     * collaboration space.
     */
    private static final String SCHEMA_LOCKED_KEY_PREFIX = "schema-";

    /**
     * Example: scheme id 123 gives key schema-123. saveSchema, renameSchema and deleteSchema check
     * or release locks under this key.
     */
    public static String getSchemaLockedKey(String schemaId) {
        return SCHEMA_LOCKED_KEY_PREFIX + schemaId;
    }

    /**
     * Protected, unlike most getters, so subclasses can reach the same cached DAO; nearly every
     * method goes through it.
     */
    protected SchemaManageDao getSchemaDao() {
        if(schemaDao == null)
            schemaDao = new SchemaManageDao(dbExecutor);
        return schemaDao;
    }

    /**
     * MapManageDao takes its executor through a setter rather than its constructor, so creation
     * and wiring both happen inside the null check.
     */
    private MapManageDao getMapManageDao() {
        if (mapManageDao == null) {
            mapManageDao = new MapManageDao();
            mapManageDao.setDBExecutor(dbExecutor);
        }
        return mapManageDao;
    }

    private CodeLibDao getCodeLibDao() {
        if (codeLibDao == null)
            codeLibDao = new CodeLibDao(dbExecutor);
        return codeLibDao;
    }

    private PublishInfoDao getPublishInfoDao() {
        if (publishInfoDao == null) {
            publishInfoDao = new PublishInfoDao(dbExecutor);
        }
        return publishInfoDao;
    }

    /**
     * Built with the same user context, transaction manager and executor as this class;
     * judgePublishOper is its only user.
     */
    private CommonPublishDomain getCommonPublishDomain() {
        if (commonPublishDomain == null) {
            commonPublishDomain = new CommonPublishDomain(userContext, tx, dbExecutor);
        }
        return commonPublishDomain;
    }

    private IThemeDao getThemeDao(){
          if(iThemeDao == null){
              iThemeDao = new ThemeDaoImpl(dbExecutor);
          }
           return  iThemeDao;
    }

    protected IThemeGroupDao getThemeGroupDao(){
        if(iThemeGroupDao == null){
            iThemeGroupDao = new ThemeGroupDaoImpl(dbExecutor);
        }
        return  iThemeGroupDao;
    }
    /**
     * The space domain answers space lookups and lock checks, while the lock domain below reads
     * and releases individual locks; both share this class's transaction manager.
     */
    private CollaborationSpaceDomain getCollaborationSpaceDomain(){
        if(spaceDomain == null){
            spaceDomain = new CollaborationSpaceDomain(tx,dbExecutor,userContext);
        }
        return spaceDomain;
    }
    private CollaborationLockDomain getCollaborationLockDomain(){
        if(spaceLockDomain == null){
            spaceLockDomain = new CollaborationLockDomain(tx,dbExecutor,userContext);
        }
        return spaceLockDomain;
    }

    /**
     * Used only by saveShareMessage.
     */
    private MessageDomain getMessageDomain() {
        if (null == messageDomain) {
            messageDomain = new MessageDomain(userContext, tx, dbExecutor);
        }
        return messageDomain;
    }

    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    @Override
    public void setDBExecutor(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    /**
     * A null tx makes every transactional method fail at its first tx call.
     */
    public void setTx(ITransactionManagement tx) {
        this.tx = tx;
    }

    /**
     * Returns the user's visible schemes for bizTag and source as view objects with lock details,
     * all in one transaction. A SQLException marks rollback and is rethrown wrapped in
     * SchemaManagerException.
     */
    public ArrayList<SchemaAttrVO> loadSchemaAttrs(String bizTag, String userId,
                                                   int source) throws AbstractIntegratedException, SchemaManagerException {
        try {
            tx.beginRequired();
            if (SchemaManageDao.isBillScheme(bizTag)){
                // For bill-scheme biz tags the user's share rows are brought up to date first, so
                // the query below reads the updated share rows.
                synchronizeSharedSchemes(bizTag,source);
            }
            ArrayList<SchemaBO> listBO = getSchemaDao().loadSchemaAttrs(bizTag,
                    userId, source);

            ArrayList<SchemaAttrVO> listVO = new ArrayList<SchemaAttrVO>();
            // 给前面没有排序值的方案按从大到小赋予排序值
            int seq = listBO.size() - 1;
            // Leading entries with seq 0 get descending values starting at size minus one, and the
            // loop stops at the first nonzero seq. Example: seqs 0, 0, 7, 3 become 3, 2, 7, 3.
            // Each new value is written both to the database and to the in-memory object.
            for (int i = 0; i < listBO.size(); i++) {
                SchemaBO schemaBO = listBO.get(i);
                if (schemaBO.getSeq() != 0) {
                    break;
                }
                getSchemaDao().updateSchemaSeq(schemaBO.getfId(), seq);
                schemaBO.setSeq(seq);
                seq--;
            }

            /**
             * 固定lockinfo
             */
            fixedLockInfo(listBO, bizTag);
            // Objects are copied only after seq repair and lock fill-in; the creator name is
            // looked up from the user id for each scheme, while holder and lock fields stay unset
            // when fixedLockInfo skipped the space.
            for (SchemaBO schemaBO : listBO) {
                SchemaAttrVO schemaAttrVO = new SchemaAttrVO();
                schemaAttrVO.setfId(schemaBO.getfId());
                schemaAttrVO.setSchemaName(schemaBO.getSchemaName());
                schemaAttrVO.setSchemaType(schemaBO.getSchemaType());
                schemaAttrVO.setIsDefault(schemaBO.IsDefault());
                schemaAttrVO.setSource(schemaBO.getSource());
                schemaAttrVO.setSeq(schemaBO.getSeq());
                schemaAttrVO.setSharedScheme(schemaBO.isSharedScheme());
                schemaAttrVO.setShared(schemaBO.isShared());
                schemaAttrVO.setHidden(schemaBO.isHidden());
                schemaAttrVO.setCreatorName(IntegratedHelper.getUserName(schemaBO.getUserId()));
                schemaAttrVO.setHolderName(schemaBO.getHolderName());
                schemaAttrVO.setLockType(schemaBO.getLockType());
                schemaAttrVO.setUserAcquiredLock(schemaBO.isUserAcquiredLock());

                listVO.add(schemaAttrVO);
            }
            return listVO;
        } catch (SQLException e) {
            tx.markRollback();
            throw new SchemaManagerException(e);
        } finally {
            tx.end();
        }
    }
    /**
     * Copies holder name, whether the current user holds the lock, and lock type from each
     * scheme's collaboration lock into the scheme objects in place. The space id is derived from
     * bizTag, and schemes without a lock record keep their fields unchanged.
     */
    public void fixedLockInfo(List<SchemaBO> boList, String bizTag) throws AbstractIntegratedException, SQLException {
        String spaceId = SpaceAccessUtil.convertToSpaceId(bizTag, SpaceResourceEnum.BIZ_TAG);
        CollaborationSpacePO spacePO = getCollaborationSpaceDomain().queryCollaborationSpace(spaceId); //判断是否为个人空间，个人空间不需要setLock
        // A missing space is treated like a personal one and nothing is filled; otherwise one lock
        // lookup runs per scheme.
        if (spacePO != null && spacePO.getSpaceType() != SpaceType.PERSONAL.getValue()) {
            for (SchemaBO schemaBO : boList) {
                // The key comes from AbstractThemeManageDomain rather than from this class's
                // getSchemaLockedKey.
                String lockedKey= AbstractThemeManageDomain.getSchemaLockedKey(schemaBO.getfId());
                CollaborationLock lockInfo = getCollaborationLockDomain().getLockInfo(spaceId,lockedKey);
                if(lockInfo!=null){
                    schemaBO.setHolderName(lockInfo.getHolderName());
                    schemaBO.setUserAcquiredLock(lockInfo.isUserAcquiredLock());
                    schemaBO.setLockType(lockInfo.getLockType().getValue());
                }
            }
        }
    }

    /**
     * Brings the context user's share rows for bizTag in line with the user id and role ids: rows
     * for schemes no longer shared are deleted first, then rows for newly shared schemes are
     * added. Runs inside the transaction opened by loadSchemaAttrs.
     */
    public void synchronizeSharedSchemes(String bizTag,int source) throws AbstractIntegratedException, SQLException {
        String userId = userContext.getUserId();
        Set<String> roles = IntegratedHelper.getUserRoleIds(userId);
        SchemaManageDao dao = getSchemaDao();

        // 找到被撤销共享的方案的主键并删除
        List<String> toDelSchemeIds = dao.loadNonShareSchemeIds(bizTag, userId, roles);
        if (CollectionUtils.isNotEmpty(toDelSchemeIds)) {
            dao.delSchemeInfos(userId, toDelSchemeIds);
        }

        // No new ids means nothing to insert, so the method ends after the deletion step.
        List<String> toInsertSchemeIds = dao.loadNewShareSchemeIds(bizTag, userId, roles);
        if (CollectionUtils.isEmpty(toInsertSchemeIds)) {
            return;
        }

        List<ShareSchemePo> toInsertModels = new ArrayList<>(toInsertSchemeIds.size());
        // New rows continue after the user's highest share seq for this source. Example: lastSeq 4
        // and two new scheme ids give seqs 5 and 6, each row keyed by a random UUID, and all rows
        // go in one batch insert.
        int lastSeq = dao.getShareLastSeq(bizTag,userId,String.valueOf(source));
        for (String schemeId : toInsertSchemeIds) {
            ShareSchemePo shareSchemePo = new ShareSchemePo();
            shareSchemePo.setFid(UUID.randomUUID().toString());
            shareSchemePo.setSchemeId(schemeId);
            shareSchemePo.setBizTag(bizTag);
            shareSchemePo.setShareUserId(userId);
            shareSchemePo.setSeq(++lastSeq);
            toInsertModels.add(shareSchemePo);
        }
        dao.batchInsertShareInfo(toInsertModels);
    }

    /**
     * Same DAO query that checkCusotmRoleInfo uses to test role authorization.
     */
    public List<String> loadAuthorityRoles(String bizTag) throws AbstractIntegratedException, SQLException {
        return getSchemaDao().getAllAuthorizeRole(bizTag);
    }

    //未处理权限
    public List<SchemaBO> loadAllPublishSchemaAttrByBizTag(String bizTag, String userId, int source) throws SchemaManagerException {
        // Opens no transaction; both failure types, including lock lookup errors from
        // fixedLockInfo, are wrapped in SchemaManagerException.
        List<SchemaBO> schemaList;
        try {
            schemaList = getSchemaDao().loadAllPublishSchemaAttrByBizTag(bizTag, userId, source);
            fixedLockInfo(schemaList,bizTag);
        } catch (AbstractIntegratedException e) {
            throw new SchemaManagerException(e);
        } catch (SQLException e) {
            throw new SchemaManagerException(e);
        }
        return schemaList;
    }

    /**
     * Lighter form of loadSchemaAttrs that copies only id, name, type, default flag and source,
     * with no share sync, seq repair or lock details, and opens no transaction of its own.
     */
    public ArrayList<SchemaAttrVO> loadSchemaAttrsForDsb(String bizTag,
                                                         String userId, int source) throws AbstractIntegratedException, SchemaManagerException {
        try {
            ArrayList<SchemaBO> listBO = getSchemaDao().loadSchemaAttrs(bizTag,
                    userId, source);

            ArrayList<SchemaAttrVO> listVO = new ArrayList<SchemaAttrVO>();

            // 数据准备，公开给所有用户的系统方案给与所有用户初始化
            if (listVO.size() == 0) {
                // initSystemSchemaRelation runs its own transaction; the list is then read again
                // so it includes any relations just added.
                initSystemSchemaRelation(bizTag, userId, source);
                listBO = getSchemaDao().loadSchemaAttrs(bizTag, userId, source);
            }

            for (SchemaBO schemaBO : listBO) {
                SchemaAttrVO schemaAttrVO = new SchemaAttrVO();
                schemaAttrVO.setfId(schemaBO.getfId());
                schemaAttrVO.setSchemaName(schemaBO.getSchemaName());
                schemaAttrVO.setSchemaType(schemaBO.getSchemaType());
                schemaAttrVO.setIsDefault(schemaBO.IsDefault());
                schemaAttrVO.setSource(schemaBO.getSource());
                listVO.add(schemaAttrVO);
            }
            return listVO;
        } catch (SQLException e) {
            throw new SchemaManagerException(e);
        }
    }

    /**
     * init user relashionship
     */
    private void initSystemSchemaRelation(String bizTag, String userId,
                                          int source) throws AbstractIntegratedException, SQLException {

        // Links the user to each system scheme of bizTag and source that has no relation row for
        // them yet, in one transaction. Failures mark rollback and are rethrown unchanged.
        List<String> fIds = getSchemaDao().getNotRelatedSystemSchemaIds(bizTag,
                userId, source);
        // With nothing to link, neither the default lookup nor a transaction happens.
        if (fIds.size() > 0) {

            boolean hasUserDefalutSchema = getSchemaDao().hasUserDefalutSchema(
                    bizTag, userId, source);
            // Only the first inserted relation can be default, and only if the user has none yet.
            // Example: three unlinked schemes and no existing default give true, false, false;
            // with a default already present all three are false.
            boolean isDefalut = !hasUserDefalutSchema;
            try {
                tx.beginRequired();
                for (String systemFId : fIds) {
                    SchemaBO schemaBORelation = new SchemaBO();
                    schemaBORelation.setfId(systemFId);
                    schemaBORelation.setUserId(userId);
                    schemaBORelation.setIsDefault(isDefalut);
                    getSchemaDao().insertSchemaRelation(schemaBORelation);
                    // only one default
                    isDefalut = false;
                }
            } catch (AbstractIntegratedException e) {
                tx.markRollback();
                throw e;

            } catch (SQLException e) {
                tx.markRollback();
                throw e;
            } finally {
                tx.end();
            }
        }

    }

    /**
     * Loads one scheme and parses its stored content into a ModelBook with outside references
     * resolved. Returns null when no scheme id can be found or the stored content is empty.
     */
    public SchemaContentVO loadSchemaContent(String fId, String bizTag,
                                             String userId, int source) throws AbstractIntegratedException, SchemaManagerException {
        try {
            // first open, init user & default schema relationship
            if (fId == null || fId.length() == 0) {
                // An empty id means first open: missing system relations are created before the
                // user's default scheme id is looked up, so a user with no relations yet still
                // gets a default.
                initSystemSchemaRelation(bizTag, userId, source);
                fId = getSchemaDao().getDefaultUserSchemaId(bizTag, userId,
                        source);
            }
            // Still no id after the default lookup means the user has no scheme to open.
            if (fId == null || fId.length() == 0) {
                return null;
            }
            byte[] schemaContent = getSchemaDao().loadSchemaContent(fId);
            // Empty content is treated as no scheme rather than passed to byteToModel as a parse
            // error.
            if (schemaContent == null || schemaContent.length == 0) {
                return null;
            }
            ModelBook modelBook = byteToModel(schemaContent);
            List<OutsideReference> outSideRefList = getSchemaDao()
                    .loadSchemaRef(fId);
            // Map references get display names and, when missing, a full path before fixReferences
            // applies them to the parsed model.
            setOutSideRefName(outSideRefList);
            if (outSideRefList != null && outSideRefList.size() > 0) {
                modelBook.fixReferences(outSideRefList);
            }
            SchemaContentVO contentVO = new SchemaContentVO();
            // Name, type and shared flag come from the scheme row; the id stored is the resolved
            // one, which differs from the argument on first open.
            SchemaBO bo = getSchemaDao().findSchemaById(fId);
            contentVO.setSchemaName(bo.getSchemaName());
            contentVO.setSchemaType(bo.getSchemaType());
            contentVO.setfId(fId);
            contentVO.setSchemaContent(modelBook);
            contentVO.setSharedScheme(bo.isSharedScheme());
            return contentVO;
        } catch (SQLException e) {
            // Parse errors and too-new model versions reach the caller as SchemaManagerException,
            // the same as SQL failures.
            throw new SchemaManagerException(e);
        } catch (PersistentModelParseException e) {
            throw new SchemaManagerException(e);
        } catch (PersistentModelTooModernException e) {
            throw new SchemaManagerException(e);
        }
    }

    /**
     * Only references whose type is exactly Map are changed, each costing one map path lookup.
     * Example: map Sales in group Finance with no full path gets full path Finance/Sales and ref
     * name Sales. An existing full path is kept, but the ref name is always refreshed.
     */
    public void setOutSideRefName(List<OutsideReference> outSideRefList)
            throws AbstractIntegratedException, SQLException {
        for (int i = 0; i < outSideRefList.size(); i++) {
            OutsideReference outSideRef = outSideRefList.get(i);
            if ("Map".equals(outSideRef.getRefType())) {
                String mapId = outSideRef.getRefToId();
                MapVO mapVO = getMapManageDao().getMapPath(mapId);
                if (outSideRef.getRefToFullPath() == null)
                    // 没有设置FullPath的，用MapGroupName + "/" + MapName
                    outSideRef.setRefToFullPath(mapVO.getMapGroupName() + "/"
                            + mapVO.getMapName());
                outSideRef.setRefName(mapVO.getMapName());
            }
        }
    }

    /**
     * 保存方案
     *
     * @throws CollaborationSpaceException
     */
    public String saveSchema(String spaceId, String bizTag, String userId, SchemaVO vo)
            throws AbstractIntegratedException, SchemaManagerException, MapNotFoundException, CollaborationSpaceException {
        // A null scheme id selects creation, any other value an edit of that scheme. The content
        // is serialized before any database work.
        SchemaAttrVO attrVO = vo.getSchemaAttr();
        SchemaBO bo;
        OpLogActionType opLogActionType;
        int source = attrVO.getSource();
        // 1. save reference
        ModelBook modelBook = vo.getSchemaContent();
        // References are picked from the model before it is serialized; the later validation in
        // saveSchemaRef changes these reference objects, not the bytes already produced.
        List<OutsideReference> outsideRefList = modelBook.pickReferences();
        // 2. 内容序列化成二进制
        byte[] fContent = XmlUtil.toByteArray(modelBook.toXml());
        if (attrVO.getfId() == null) {
            opLogActionType = OpLogActionType.NEW;
            boolean isNameExist;
            // Personal space when spaceId equals userId: names must be unique among that user's
            // schemes for bizTag, source and type. Otherwise the check is made without a user id.
            try {
                // 重名检查
                if (userId.equals(spaceId)) {
                    isNameExist = getSchemaDao().isNameExist(attrVO.getSchemaName(),
                            bizTag, userId, source, attrVO.getSchemaType());
                } else {
                    //协同方案重名 只判断当前incld下方案
                    isNameExist = getSchemaDao().isNameExist(attrVO.getSchemaName(), bizTag, source, attrVO.getSchemaType());

                }
            } catch (SQLException e) {
                throw new SchemaManagerException(e);
            }
            // A duplicate name stops creation before an id is generated or a transaction opens.
            if (isNameExist) {
                throw new SchemaNameDuplicateException(attrVO.getSchemaName()
                        + " existed.");
            }

            // 3. save Schema Attribute
            bo = new SchemaBO();
            // The new id is written into attrVO, which is how createBO copies it into the row and
            // how the caller receives it as the return value.
            attrVO.setfId(dbExecutor.genStringId("T_ABI_SASchema"));
            createBO(attrVO, bizTag, source, bo, userId);

            try {

                tx.beginRequired();
                // 设置默认记录
                if (attrVO.IsDefault()) {
                    getSchemaDao().setNoDefaultSchema(bizTag, userId, source,
                            attrVO.getfId());
                }

                // Reference rows, the content row and the user relation row are written in this
                // order inside one transaction, after default clearing.
                this.saveSchemaRef(outsideRefList, bo.getfId());

                // 4.save Schema Content
                getSchemaDao().insertSchema(bo, fContent);

                // 添加关系
                getSchemaDao().insertSchemaRelation(bo);
            } catch (AbstractIntegratedException e) {
                tx.markRollback();
                throw e;
            } catch (SQLException e) {
                tx.markRollback();
                throw new SchemaManagerException(e);
            } finally {
                tx.end();
            }

        } else {
            opLogActionType = OpLogActionType.EDIT;
            try {
                // The lock check runs before the transaction opens, so editing a scheme locked by
                // someone else in the space fails without database writes.
                getCollaborationSpaceDomain().checkSpaceResourceLock(spaceId, SchemaDomain.getSchemaLockedKey(attrVO.getfId()));
                tx.beginRequired();
                // A scheme deleted meanwhile raises SchemaNotFoundException before any reference
                // is touched.
                bo = getSchemaDao().findSchemaById(attrVO.getfId());
                if (bo == null) {
                    throw new SchemaNotFoundException("schema has been deleted.");
                }
                // 更新
                // 5. delete old schema references
                getSchemaDao().deleteSchemaRef(attrVO.getfId());
                // 6. save new schema references
                this.saveSchemaRef(outsideRefList, attrVO.getfId());

                // 7.
                // update
                // schema
                // content
                getSchemaDao().updateSchema(attrVO.getfId(), fContent);
                // For published biz tags the publish record's modifier becomes the context user,
                // within the same transaction as the content update.
                if (PublishUtil.isPublish(bo.getBizTag())) {
                    //修改最后修改人
                    getPublishInfoDao().updatePublishSchemaModifier(bo.getBizTag(), userContext.getUserId());
                }
            } catch (AbstractIntegratedException e) {
                tx.markRollback();
                throw e;
            } catch (SQLException e) {
                tx.markRollback();
                throw new SchemaManagerException(e);
            } finally {
                tx.end();
            }
        }
        // Logging runs after the transaction ends and cannot fail the save: published biz tags log
        // through the publish path, others through the scheme path with the scheme name as first
        // parameter.
        if(PublishUtil.isPublish(bo.getBizTag())) {
            addPublishOpLog(bo,opLogActionType,attrVO.getSchemaName());
        }else{
            List<String> params = new ArrayList<>(3);
            params.add(attrVO.getSchemaName());
            addSchemeOpLog(opLogActionType,bizTag,source,false,params);
        }
        return attrVO.getfId();
    }

    /**
     * Logs a save of a scheme on a published biz tag. Returns without logging when no publish
     * record or publish view exists, and any exception is written to the error log and swallowed.
     */
    private void addPublishOpLog(SchemaBO schemaBO, OpLogActionType opLogActionType,String schemaName){
        try {
            int schemaType = schemaBO.getSchemaType();
            PublishPO publishPO = getPublishInfoDao().getPublishInfoByInfoId(schemaBO.getBizTag());
            if(publishPO == null) return;
            PublishVO publishVO = null;
            AbstractPublishManageDomain publishManageDomain = PublishManageDomainFactory.getPublishManageDomain(publishPO.getPublishTargetType(), userContext,tx,dbExecutor,null);
            if(publishManageDomain != null){
                publishVO = publishManageDomain.getPublishVO(schemaBO.getBizTag());
            }
            if(publishVO == null) return;
            List<String> params = new ArrayList<>(3);
            MultiLangEnumBridge opDesc = null;
            // System schemes log publish name, scheme name and path text; the description depends
            // on the target type and on whether the action is NEW, with any other action using the
            // edit variant.
            if(schemaType == SchemaAttrVO.SCHEMATYPE_SYSTEM){
                params.add(publishVO.getName());
                params.add(schemaName);
                params.add(publishVO.getPathText());
                switch (publishPO.getPublishTargetType()){
                    case 0://app menu
                        opDesc = OpLogActionType.NEW.equals(opLogActionType)?SchemeOpLogEnum.NEW_APPMENU_PUBLISH_LOG.getOpDesc():SchemeOpLogEnum.EDIT_APPMENU_PUBLISH_LOG.getOpDesc();
                        break;
                    case 1://workbench
                        opDesc = OpLogActionType.NEW.equals(opLogActionType)?SchemeOpLogEnum.NEW_WORKBENCH_PUBLISH_LOG.getOpDesc():SchemeOpLogEnum.EDIT_WORKBENCH_PUBLISH_LOG.getOpDesc();
                        break;
                    case 2://mobile
                        opDesc = OpLogActionType.NEW.equals(opLogActionType)?SchemeOpLogEnum.NEW_MOBILE_PUBLISH_LOG.getOpDesc():SchemeOpLogEnum.EDIT_MOBILE_PUBLISH_LOG.getOpDesc();
                        break;
                    case 5://card
                        opDesc = OpLogActionType.NEW.equals(opLogActionType)?SchemeOpLogEnum.NEW_CARD_PUBLISH_LOG.getOpDesc():SchemeOpLogEnum.EDIT_CARD_PUBLISH_LOG.getOpDesc();
                        break;
                    // Target types other than 0, 1, 2 and 5 write no log.
                    default:return;
                }
            }else if(schemaType == SchemaAttrVO.SCHEMATYPE_USERDEFINED && publishPO.getPublishTargetType() == 1){
                params.add(schemaName);
                params.add(publishVO.getPathText() + "/" + publishVO.getName());
                opDesc = OpLogActionType.NEW.equals(opLogActionType)?SchemeOpLogEnum.NEW_WORKBENCH_SCHEME.getOpDesc():SchemeOpLogEnum.EDIT_WORKBENCH_SCHEME.getOpDesc();
            }
            OpLogUtil.addLog(new OpLogBO(opLogActionType, opDesc, params));
        }catch (Exception e){
            LogUtil.error("add oplog error at edit publish record",e);
        }
    }
    /**
     * Chooses a log description and context parameters from the biz tag kind: all digits for a
     * theme, a publish id, or otherwise an embedded form. Within each kind a rename wins;
     * otherwise NEW is the default and EDIT or DELETE replace it. A source equal to
     * SchemaTypeEnum.longer picks the analysis variant, anything else the square variant.
     */
    private void addSchemeOpLog(OpLogActionType opLogActionType, String bizTag, int source,boolean rename, List<String> params){
        try {
            MultiLangEnumBridge opDesc = null;
            // Pattern.matches must match the whole string, so 12345 qualifies while 12a and the
            // empty string do not.
            String regex = "^[0-9]+";
            if (Pattern.matches(regex,bizTag)) {
                opDesc = SchemaTypeEnum.longer.getType() == source?SchemeOpLogEnum.RENAME_THEME_ANALYSIS_SCHEME.getOpDesc():SchemeOpLogEnum.RENAME_THEME_SQUARE_SCHEME.getOpDesc();
                if(!rename) {
                    opDesc = SchemaTypeEnum.longer.getType() == source ? SchemeOpLogEnum.NEW_THEME_ANALYSIS_SCHEME.getOpDesc() : SchemeOpLogEnum.NEW_THEME_SQUARE_SCHEME.getOpDesc();
                    if(OpLogActionType.EDIT.equals(opLogActionType)){
                        opDesc = SchemaTypeEnum.longer.getType() == source ? SchemeOpLogEnum.EDIT_THEME_ANALYSIS_SCHEME.getOpDesc() : SchemeOpLogEnum.EDIT_THEME_SQUARE_SCHEME.getOpDesc();
                    }else if(OpLogActionType.DELETE.equals(opLogActionType)){
                        opDesc = SchemaTypeEnum.longer.getType() == source ? SchemeOpLogEnum.DELETE_THEME_ANALYSIS_SCHEME.getOpDesc() : SchemeOpLogEnum.DELETE_THEME_SQUARE_SCHEME.getOpDesc();
                    }
                }
                // Group and theme names are appended after the caller's params, only when the
                // theme row exists.
                ThemePO themePO = getThemeDao().getThemeByID(bizTag);
                if (themePO != null) {
                    ThemeGroupVO groupVO = getThemeGroupDao().loadThemeGroupByGroupId(themePO.getGroupID());
                    String groupName = groupVO.getThemeGroupName();
                    params.add(groupName);
                    params.add(themePO.getThemeName());
                }
            } else if (PublishUtil.isPublish(bizTag)) {
                PublishPO publishPO = getPublishInfoDao().getPublishInfoByInfoId(bizTag);
                // Only target types 0 and 1 are logged on this path; a missing publish record also
                // returns silently.
                if(publishPO == null || (publishPO.getPublishTargetType()!= 1 && publishPO.getPublishTargetType()!= 0)) return;
                PublishVO publishVO = null;
                AbstractPublishManageDomain publishManageDomain = PublishManageDomainFactory.getPublishManageDomain(publishPO.getPublishTargetType(), userContext, tx, dbExecutor, null);
                if (publishManageDomain != null) {
                    publishVO = publishManageDomain.getPublishVO(bizTag);
                }
                if(publishVO != null) {
                    params.add(publishVO.getPathText() + "/" + publishVO.getName());
                }
                int publishTargetType = publishPO.getPublishTargetType();
                // Any target type reaching here other than 1 is 0, so the second choice is the
                // app-menu variant.
                opDesc = 1==publishTargetType?SchemeOpLogEnum.RENAME_WORKBENCH_SCHEME.getOpDesc():SchemeOpLogEnum.RENAME_APPMENU_SCHEME.getOpDesc();
                if(!rename) {
                    opDesc = 1==publishTargetType?SchemeOpLogEnum.NEW_WORKBENCH_SCHEME.getOpDesc():SchemeOpLogEnum.NEW_APPMENU_SCHEME.getOpDesc();
                    if(OpLogActionType.EDIT.equals(opLogActionType)){
                        opDesc = 1==publishTargetType?SchemeOpLogEnum.EDIT_WORKBENCH_SCHEME.getOpDesc():SchemeOpLogEnum.EDIT_APPMENU_SCHEME.getOpDesc();
                    }else if(OpLogActionType.DELETE.equals(opLogActionType)){
                        opDesc = 1==publishTargetType?SchemeOpLogEnum.DELETE_WORKBENCH_SCHEME.getOpDesc():SchemeOpLogEnum.DELETE_APPMENU_SCHEME.getOpDesc();
                    }
                }
            } else {
                opDesc = SchemaTypeEnum.longer.getType() == source?SchemeOpLogEnum.RENAME_EMBED_DATA_ANALYSIS_SCHEME.getOpDesc():SchemeOpLogEnum.RENAME_EMBED_DATA_SQUARE_SCHEME.getOpDesc();
                if(!rename) {
                    opDesc = SchemaTypeEnum.longer.getType() == source ? SchemeOpLogEnum.NEW_EMBED_DATA_ANALYSIS_SCHEME.getOpDesc() : SchemeOpLogEnum.NEW_EMBED_DATA_SQUARE_SCHEME.getOpDesc();
                    if(OpLogActionType.EDIT.equals(opLogActionType)){
                        opDesc = SchemaTypeEnum.longer.getType() == source ? SchemeOpLogEnum.EDIT_EMBED_DATA_ANALYSIS_SCHEME.getOpDesc() : SchemeOpLogEnum.EDIT_EMBED_DATA_SQUARE_SCHEME.getOpDesc();
                    }else if(OpLogActionType.DELETE.equals(opLogActionType)){
                        opDesc = SchemaTypeEnum.longer.getType() == source ? SchemeOpLogEnum.DELETE_EMBED_DATA_ANALYSIS_SCHEME.getOpDesc() : SchemeOpLogEnum.DELETE_EMBED_DATA_SQUARE_SCHEME.getOpDesc();
                    }
                }
                // The form's full path goes after the caller's params; for a delete that gives
                // scheme name, then path.
                params.add(IntegratedHelper.queryFormFullPath(bizTag));
            }
            OpLogUtil.addLog(new OpLogBO(opLogActionType, opDesc, params));
        }catch (Exception e){
            // oplog failures are ignored
        }
    }
    /**
     * 保存方案 不处理事务
     */
    public String saveSchemaWithoutTx(String bizTag, String spaceId, String userId, SchemaVO vo)
            throws AbstractIntegratedException, SchemaManagerException, MapNotFoundException {
        // Same create-or-update steps as saveSchema but without a transaction, lock check, publish
        // modifier update or log, so the caller owns the transaction and its rollback. Parameter
        // order is bizTag then spaceId, the reverse of saveSchema.
        SchemaAttrVO attrVO = vo.getSchemaAttr();
        int source = attrVO.getSource();
        // 1. save reference
        ModelBook modelBook = vo.getSchemaContent();
        List<OutsideReference> outsideRefList = modelBook.pickReferences();
        // 2. 内容序列化成二进制
        byte[] fContent = XmlUtil.toByteArray(modelBook.toXml());
        if (attrVO.getfId() == null) {
            // 重名检查
            boolean isNameExist;
            try {
                if (userId.equals(spaceId)) {
                    isNameExist = getSchemaDao().isNameExist(attrVO.getSchemaName(),
                            bizTag, userId, source, attrVO.getSchemaType());
                } else {
                    //协同方案重名 只判断当前incld下方案
                    isNameExist = getSchemaDao().isNameExist(attrVO.getSchemaName(), bizTag, source, attrVO.getSchemaType());

                }
            } catch (SQLException e) {
                throw new SchemaManagerException(e);
            }
            if (isNameExist) {
                throw new SchemaNameDuplicateException(attrVO.getSchemaName()
                        + " existed.");
            }

            // 3. save Schema Attribute
            SchemaBO bo = new SchemaBO();
            attrVO.setfId(dbExecutor.genStringId("T_ABI_SASchema"));
            createBO(attrVO, bizTag, source, bo, userId);

            try {
                // 设置默认记录
                if (attrVO.IsDefault()) {
                    getSchemaDao().setNoDefaultSchema(bizTag, userId, source,
                            attrVO.getfId());
                }

                this.saveSchemaRef(outsideRefList, bo.getfId());
                // 4.save Schema Content
                getSchemaDao().insertSchema(bo, fContent);
                // 添加关系
                getSchemaDao().insertSchemaRelation(bo);
            } catch (AbstractIntegratedException e) {
                throw e;
            } catch (SQLException e) {
                throw new SchemaManagerException(e);
            }

        } else {
            // 更新
            try {
                SchemaBO bo = getSchemaDao().findSchemaById(attrVO.getfId());
                if (bo == null) {
                    throw new SchemaNotFoundException("schema has been deleted.");
                }
                // 5. delete old schema references
                getSchemaDao().deleteSchemaRef(attrVO.getfId());
                // 6. save new schema references
                this.saveSchemaRef(outsideRefList, attrVO.getfId());
                // 7.
                // update
                // schema
                // content
                getSchemaDao().updateSchema(attrVO.getfId(), fContent);

            } catch (AbstractIntegratedException e) {
                throw e;
            } catch (SQLException e) {
                throw new SchemaManagerException(e);
            }
        }
        return attrVO.getfId();
    }

    /**
     * 保存图表生成的分析方案，重名时自动追加序号
     */
    public void saveChartGenerateSchema(String bizTag, String userId, SchemaVO vo)
            throws AbstractIntegratedException, SchemaManagerException {
        // Always creates a new scheme for userId and never edits one; the name check is per user.
        // The scheme goes after the highest seq for its bizTag, source, type and user.
        SchemaAttrVO attrVO = vo.getSchemaAttr();
        int source = attrVO.getSource();
        // 1. save reference
        ModelBook modelBook = vo.getSchemaContent();
        List<OutsideReference> outsideRefList = modelBook.pickReferences();
        // 2. 内容序列化成二进制
        byte[] fContent = XmlUtil.toByteArray(modelBook.toXml());
        try {
            tx.beginRequired();
            // 重名检查
            boolean isNameExist = getSchemaDao().isNameExist(
                    attrVO.getSchemaName(), bizTag, userId, source, attrVO.getSchemaType());
            // 重名时在名称后追加"_"+序号，直到不重名
            if (isNameExist) {
                // Suffixes are probed from 1 upward, so the first free number wins. Example: Sales
                // and Sales_1 exist and Sales_2 is free, so the scheme is saved as Sales_2.
                int count = 1;
                String schemaName;
                do {
                    schemaName = attrVO.getSchemaName() + "_" + count;
                    count++;
                    isNameExist = getSchemaDao().isNameExist(schemaName, bizTag, userId, source, attrVO.getSchemaType());
                } while (isNameExist);
                attrVO.setSchemaName(schemaName);
            }
            int lastSeq = getSchemaDao().getLastSeq(bizTag, attrVO.getSource(), attrVO.getSchemaType(),userId);
            // Example: a last seq of 8 gives the new scheme seq 9.
            attrVO.setSeq(lastSeq + 1);
            SchemaBO bo = new SchemaBO();
            attrVO.setfId(dbExecutor.genStringId("T_ABI_SASchema"));
            createBO(attrVO, bizTag, source, bo, userId);
            this.saveSchemaRef(outsideRefList, bo.getfId());
            // 4.save Schema Content
            getSchemaDao().insertSchema(bo, fContent);
            // 添加关系
            getSchemaDao().insertSchemaRelation(bo);
        } catch (SQLException | MapNotFoundException e) {
            // SQL and map reference failures mark rollback and are wrapped in
            // SchemaManagerException.
            tx.markRollback();
            throw new SchemaManagerException(e);
        } finally {
            tx.end();
        }
    }

    /**
     * All references are validated before any is saved, so a map reference without uid stops
     * before the first row is written. Validation rewrites refToFullPath or refToId, and the
     * rewritten values are what get stored.
     */
    private void saveSchemaRef(List<OutsideReference> outsideRefList, String schemaId)
            throws AbstractIntegratedException, SQLException, MapNotFoundException {
        checkSchemaRef(outsideRefList);
        for (OutsideReference outerRef : outsideRefList) {
            getSchemaDao().saveSchemaRef(outerRef, schemaId);
        }
    }

    /**
     * Dispatches on the exact type string Map or Code; other types are left as they are. One
     * lookup runs per checked reference.
     */
    public void checkSchemaRef(List<OutsideReference> outsideRefList)
            throws AbstractIntegratedException, SQLException, MapNotFoundException {
        for (OutsideReference outerRef : outsideRefList) {
            if ("Map".equals(outerRef.getRefType())) {
                checkMapReference(outerRef);
            } else if ("Code".equals(outerRef.getRefType())) {
                checkCodeReference(outerRef);
            }
        }
    }

    private void checkMapReference(OutsideReference outerRef)
            throws MapNotFoundException,
            AbstractIntegratedException, SQLException {

        //没有uid时抛出异常，其他情况通过RefToId判断地图是否删除
        String mapId = outerRef.getRefToId();
        // A map reference without uid fails at once, whatever its id.
        if(outerRef.getUid() == null) {
            throw new MapNotFoundException();
        } else {
            MapVO mapVO = getMapManageDao().loadMap(mapId);
            // A map found with a name keeps its id; otherwise the id is cleared and the full path
            // is kept.
            if (mapVO.getMapName() != null) {
                // 将地图全路径变空表示可用
                outerRef.setRefToFullPath(null);
            } else {
                // 把map id 置空
                outerRef.setRefToId(null);
            }
        }
    }

    /**
     * Same convention as map references: a code found by id loses its full path, a missing code
     * loses its id and keeps its full path.
     */
    private void checkCodeReference(OutsideReference outerRef)
            throws AbstractIntegratedException, SQLException {
        String codeId = outerRef.getRefToId();
        CodeVO codeVO = getCodeLibDao().queryCodeById(codeId);
        if (codeVO != null) {
            outerRef.setRefToFullPath(null);
        } else {
            outerRef.setRefToId(null);
        }
    }

    /**
     * Sets or clears the default scheme in one transaction and returns true; failures throw
     * instead of returning false.
     */
    public Boolean setSchemaDefaultAttr(String bizTag, String userId,
                                        int source, SchemaAttrVO vo) throws AbstractIntegratedException, SchemaManagerException {

        try {
            tx.beginRequired();
            // Shared schemes: the user's other defaults are cleared, and the shared row is marked
            // for the context user only when vo is default.
            if (vo.isSharedScheme()) {
                getSchemaDao().setNoDefaultSchema(bizTag, userId, source,
                        vo.getfId());
                if (vo.IsDefault()) {
                    getSchemaDao().setSharedSchemeDefault(userContext.getUserId(), vo.getfId());
                }
            } else {

                // A scheme the user has no relation row for gets a new row that is always default,
                // whatever vo's flag says, after other defaults are cleared; with a row present
                // the flag is updated as given.
                if (!getSchemaDao().checkUserRelation(vo.getfId(), userId)) {
                    // 新增关系
                    SchemaBO schemaBORelation = new SchemaBO();
                    schemaBORelation.setfId(vo.getfId());
                    schemaBORelation.setUserId(userId);
                    schemaBORelation.setIsDefault(true);
                    // 其它方案变为非默认方案
                    getSchemaDao().setNoDefaultSchema(bizTag, userId, source,
                            vo.getfId());
                    getSchemaDao().insertSchemaRelation(schemaBORelation);
                } else {
                    // 更新关系
                    getSchemaDao().setSchemaDefaultAttr(bizTag, userId, source,
                            vo.getfId(), vo.IsDefault());
                }
            }
        } catch (AbstractIntegratedException e) {
            tx.markRollback();
            throw e;
        } catch (SQLException e) {
            tx.markRollback();
            throw new SchemaManagerException(e);
        } finally {
            tx.end();
        }
        return true;
    }

    public boolean checkPublishInfoSource(String bizTag, String userId)
            throws AbstractIntegratedException, SQLException {
        return getSchemaDao().checkPublishInfoSource(bizTag, userId);
    }

    /**
     * Returns bizTag's schemes without the one whose id equals fId; a null fId returns the whole
     * list.
     */
    public List<SchemaBO> findSchemaByBiztag(String bizTag, String userId, int source,String fId)
            throws AbstractIntegratedException, SQLException {
        List<SchemaBO> schemaByBiztagList = getSchemaDao().findSchemaByBiztag(
                bizTag, userId, source);
        if (fId != null) {
            for (SchemaBO schemaBO : schemaByBiztagList) {
                if (fId.equals(schemaBO.getfId())) {
                    // Breaking right after remove keeps the for-each loop from advancing over a
                    // list it has just changed, so only the first match is removed.
                    schemaByBiztagList.remove(schemaBO);
                    break;
                }
            }
        }
        return schemaByBiztagList;
    }

    public SchemaBO findDefaultSchemaInPublish(String bizTag,
                                               String userId, int source)
            throws AbstractIntegratedException, SQLException {
        return getSchemaDao().findDefaultSchemaInPublish(bizTag, userId, source);
    }

    /**
     * Uses the user's own id as the space id, the personal-space convention of saveSchema and
     * renameSchema.
     */
    public Boolean deleteSchema(String fId, String userId)
            throws AbstractIntegratedException, SchemaManagerException, CollaborationSpaceException {
        return deleteSchema(userId,fId,userId);
    }

    /**
     * Deletes after a lock check in the space, then releases the scheme's lock key. The scheme row
     * is read first so its name, bizTag and source are still available for the log, which runs
     * after the transaction ends.
     */
    public Boolean deleteSchema(String spaceId,String fId, String userId)
            throws AbstractIntegratedException, SchemaManagerException, CollaborationSpaceException {
        SchemaBO schemaBO = new SchemaBO();
        boolean deleted = false;
        // A list is built because batchReleaseLock takes several keys; here it holds only this
        // scheme's key.
        List<String> schemaLockedKeys = new ArrayList<>(4);
        try {
            String schemaLockedKey = getSchemaLockedKey(fId);
            schemaLockedKeys.add(schemaLockedKey);
            getCollaborationSpaceDomain().checkSpaceResourceLock(spaceId, schemaLockedKey);
            tx.beginRequired();
            schemaBO = getSchemaDao().findSchemaById(fId);
            getSchemaDao().deleteSchema(fId, userId);
            deleted = true;
        } catch (AbstractIntegratedException e) {
            tx.markRollback();
            throw e;
        } catch (SQLException e) {
            tx.markRollback();
            throw new SchemaManagerException(e);
        } finally {
            // The lock is released only after a successful delete, before tx.end; a release
            // failure is logged and never changes the result.
            if (deleted) {
                try {
                    getCollaborationLockDomain().batchReleaseLock(spaceId, schemaLockedKeys);
                } catch (Exception e) {
                    LogUtil.error("Failed to batchReleaseLock.", e);
                }
            }
            tx.end();
        }
        List<String> params = new ArrayList<>(3);
        params.add(schemaBO.getSchemaName());
        addSchemeOpLog(OpLogActionType.DELETE,schemaBO.getBizTag(),schemaBO.getSource(),false,params);
        return true;
    }

    /**
     * Same DAO update as updatePublishInfoByBiztag, but a SQLException is rethrown as is rather
     * than wrapped in SchemaManagerException.
     */
    public void updatePublishInfoByFid(String bizTag, String userId, String schemaId)
            throws AbstractIntegratedException, SQLException {
        try {
            tx.beginRequired();
            getSchemaDao().updatePublishInfoByFid(bizTag, userId, schemaId);

        } catch (AbstractIntegratedException e) {
            tx.markRollback();
            throw e;
        } catch (SQLException e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
        }

    }

    /**
     * Renames after the lock check and a duplicate-name check using the personal versus
     * collaboration rule from saveSchema.
     */
    public void renameSchema(String spaceId,String fId, String name,String bizTag, int source, String userId,
                             int schemaType) throws AbstractIntegratedException,SchemaManagerException, CollaborationSpaceException {
        String lastName = null;
        try {
            getCollaborationSpaceDomain().checkSpaceResourceLock(spaceId, getSchemaLockedKey(fId));
            tx.beginRequired();
            Boolean nameExist =null ;
            if(userId.equals(spaceId)){
                nameExist =  getSchemaDao().isNameExist(name,bizTag, userId, source, schemaType);
            }else{
                //协同方案重名不区分个人 只区分当前incldId下
                nameExist = getSchemaDao().isNameExist(name, bizTag, source, schemaType);
            }
            if (nameExist) {
                //重名
                throw new SchemaNameDuplicateException("name exist");
            }
            // The old name is read before renaming for the log; it stays null when the row is
            // missing, and the rename is still issued.
            SchemaBO schemaBO = getSchemaDao().findSchemaById(fId);
            if (schemaBO != null) {
                lastName = schemaBO.getSchemaName();
            }
            getSchemaDao().renameSchema(fId, name);
        } catch (AbstractIntegratedException e) {
            tx.markRollback();
            throw e;
        } catch (SQLException e) {
            tx.markRollback();
            throw new SchemaManagerException(e);
        } finally {
            tx.end();
        }
        // Log parameters are old name then new name, with the rename flag set so the rename
        // descriptions are chosen.
        List<String> params = new ArrayList<>(4);
        params.add(lastName);
        params.add(name);
        addSchemeOpLog(OpLogActionType.EDIT,bizTag,source,true,params);

    }

    /**
     * Static so callers without a configured instance can parse content. XML and IO failures both
     * become PersistentModelParseException; the too-modern exception passes through as declared.
     */
    public static ModelBook byteToModel(byte[] content)
            throws PersistentModelParseException,
            PersistentModelTooModernException {
        try {
            return ModelBookUtil.fromByte(content);
        } catch (XmlParsingException e) {
            throw new PersistentModelParseException(e);
        } catch (IOException e) {
            throw new PersistentModelParseException(e);
        }
    }

    /**
     * Copies id, name, type, default flag and seq from vo when it is present; userId, bizTag and
     * source always come from the arguments, so a null vo yields only those three.
     */
    private static void createBO(SchemaAttrVO vo, String bizTag, int source,
                                 SchemaBO bo, String userId) {
        if (vo != null) {
            bo.setfId(vo.getfId());
            bo.setSchemaName(vo.getSchemaName());
            bo.setSchemaType(vo.getSchemaType());
            bo.setIsDefault(vo.IsDefault());
            bo.setSeq(vo.getSeq());
        }
        bo.setUserId(userId);
        bo.setBizTag(bizTag);
        bo.setSource(source);
    }

    /**
     * Writes one scheme through the registered ISchemaExportStrategy.
     */
    public void export(IFile exportFile, final String schemaId)
            throws AbstractIntegratedException, SchemaManagerException {
        try {
            final SchemaBO bo = getSchemaDao().findSchemaById(schemaId);
            if (bo == null) {
                throw new SchemaNotFoundException(schemaId
                        + " not found in schema.");
            }
            // The scheme and its content rows are read before the file is written, so a missing
            // scheme throws SchemaNotFoundException with nothing written.
            final List<SchemaContentBO> boList = getSchemaDao().getSchemaContent(
                    schemaId);
            exportFile.write(new IWriteCall() {

                @Override
                public void call(OutputStream outputStream) throws IOException {
                    // The strategy is looked up inside the callback, so only at write time.
                    ISchemaExportStrategy schemaExportStrategy = CustomStrategyRegistrar
                            .getStrategy(ISchemaExportStrategy.class);
                    schemaExportStrategy.doExport(bo, boList, outputStream);
                }
            }, true);
        } catch (IntegratedIOException e) {
            // An IntegratedIOException is unwrapped and its cause rethrown; other IO and SQL
            // failures are wrapped in SchemaManagerException.
            throw e.getCause();
        } catch (IOException e) {
            throw new SchemaManagerException(e);
        } catch (SQLException e) {
            throw new SchemaManagerException(e);
        }
    }

    /**
     * Writes each given seq in one transaction, so a failure rolls back the whole batch.
     */
    public void updateSeq(List<SchemaAttrVO> schemaAttrVOList) throws AbstractIntegratedException, SchemaManagerException {
        try {
            tx.beginRequired();
            for (SchemaAttrVO vo : schemaAttrVOList) {
                // Shared schemes update the context user's share row; other schemes update the
                // scheme row itself.
                if (vo.isSharedScheme()) {
                    getSchemaDao().updateSharedSchemeSeq(userContext.getUserId(), vo.getfId(), vo.getSeq());
                } else {
                    getSchemaDao().updateSchemaSeq(vo.getfId(), vo.getSeq());
                }
            }
        } catch (AbstractIntegratedException e) {
            tx.markRollback();
            throw e;
        } catch (SQLException e) {
            tx.markRollback();
            throw new SchemaManagerException(e);
        } finally {
            tx.end();
        }
    }

    /**
     * 判断是否有分析设置权限。
     *
     * @param publishId    数据信息的Fid
     * @param dsbPublishId 看板的Fid
     * @param isEdit       是否有编辑权限
     * @throws PublishNoOperAuthException
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public void judgePublishOper(String publishId, String dsbPublishId, String isEdit)
            throws PublishNoOperAuthException, AbstractIntegratedException, SQLException {
        // Skips the check when publishId is set, is not a publish id and no dashboard id is given.
        if (StringUtils.isNotEmpty(publishId) && !PublishUtil.isPublish(publishId) && StringUtils.isEmpty(dsbPublishId)) {
            return;
        }
        try {
            // The last flag is true unless isEdit is exactly the string true, so null or TRUE
            // count as not editing.
            getCommonPublishDomain().judgePublishOperAuth(publishId, dsbPublishId, OperCodeEnum.analysis_editable, !"true".equals(isEdit));
        } catch (PublishSourcePublishNotExistException e) {
            // ignore, 来源的publish可能已被删除
        }
    }

    /**
     * 返回数据信息fid相关数据。
     *
     * @param fid
     * @param userId
     * @param source
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public List<SchemaAttrVO> getSchemaAttrByPublishId(String fid, String userId, int source) throws AbstractIntegratedException, SQLException {
        // Delegates unchanged; both failure types are rethrown as they are.
        try {
            return getSchemaDao().getSchemaAttrByPublishId(fid, userId, source);
        } catch (AbstractIntegratedException e) {
            throw e;
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * 判断数据信息中的publishInfo是否被删除（Fbiztag）
     *
     * @param fId
     * @return
     * @throws SQLException
     * @throws AbstractIntegratedException
     */

    public boolean judgePublishInfoIsDel(String fId) throws AbstractIntegratedException, SQLException {
        // checkPublishInfoAndPermission reports PublishInfo Not Exist when this returns false.
        return getSchemaDao().judgePublishInfoIsDel(fId);
    }


    /**
     * 判断用户是否和PublishInfo表中的用户相同或者为系统用户
     * @param bizTag
     * @param userId
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public boolean judgeUserOfPublishInfoByBizTag(String bizTag,String userId) throws AbstractIntegratedException, SQLException {
            // True when the publish record's creator is this user or the preset user, false when
            // no creator is found. Example: creator u2 and user u1 gives true only if u2 is the
            // preset user id.
            String createId=getSchemaDao().getUserIdByPublishId(bizTag);
            if (createId != null){
                return ( Objects.equals(userId, createId) || Objects.equals(IntegratedHelper.getPresetUserId(), createId));
            }
            return false;
    }

    /**
     * An empty name from the DAO falls back to the record modifier's name; a null name is returned
     * as is, and checkPublishInfoAndPermission reads null as leave to go on to the scheme check.
     */
    public String getPublishInfoUserName(String fId,String userId) throws AbstractIntegratedException, SQLException {
        String publishUserName = getSchemaDao().getPublishInfoUserName(fId,userId);
        if ("".equals(publishUserName)){
            String customerId = getSchemaDao().getModifierIdByPublishId(fId);
            publishUserName = IntegratedHelper.getUserName(customerId);
        }
        return  publishUserName;
    }

    /**
     * 判断用户所属分组是否在被授权分组中
     */
    public boolean checkCusotmRoleInfo(Set<String> RoleIds,String bizTag) throws AbstractIntegratedException, SQLException {
        // True as soon as any user role equals an authorized role; no authorized roles gives
        // false. Example: roles r1, r2 against authorized r2, r5 returns true at r2. Every pair is
        // compared, so cost grows with both list sizes.
        List<String> allAuthorizeRoleList = getSchemaDao().getAllAuthorizeRole(bizTag);
        if (allAuthorizeRoleList.size()>0) {
            for (String role : RoleIds) {
                for (String allAuthorizeRole : allAuthorizeRoleList) {
                    if (Objects.equals(role, allAuthorizeRole)){
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * 判断是否为发布方案（方案存在即可）
     */
    public boolean checkPublishPlanIsDel(SchemaAttrVO schemaAttrVO) throws AbstractIntegratedException, SQLException {
        // True when no scheme row exists for the view object's id.
        return getSchemaDao().findSchemaById(schemaAttrVO.getfId()) == null;
    }

    /**
     * 把三类判断方法放在一起
     */
    public Map<String,String> checkPublishInfoAndPermission(String bizTag, String modelJsonString, String userId) throws AbstractIntegratedException, SQLException {
        // Returns a map whose publishInfoPerCheck value is Theme is Delete, PublishInfo Not Exist,
        // Not Permission, Publish Not Exist or success, plus publishInfoUserName when permission
        // is missing. Checks run in order: theme source, publish record presence, then creator,
        // authorized role or share, and last the scheme in modelJsonString.
        Map<String,String> checkResult = new HashMap<>(2);
        //检查如果是主题引过来的
        List<String> publishInfo = checkPublishSourceToTheme(bizTag);
        // Index 0 holds the controlling publish id and index 1 the carry-data flag.
        if (publishInfo !=null){ //有可能是查询不到数据的
            String publishSourceToTheme = publishInfo.get(0); //管控的FpublishId
            String fCarryData = publishInfo.get(1);
            // The theme check applies only when that id exists, is not itself a publish id, and
            // the flag is the string 0.
            if (publishSourceToTheme != null && !PublishUtil.isPublish(publishSourceToTheme)){
                if ("0".equals(fCarryData)){
                    PublishPO publishPO = getPublishInfoDao().getPublishInfoByInfoId(bizTag);
                    String lastBizTagByFId = publishPO.getLastBiztag();
                    String tagId = publishPO.getTagId();
                    // Both branches leave lastBizTagByFId equal to tagId, so the deletion check
                    // always uses the publish record's tag id.
                    if (lastBizTagByFId!=null && lastBizTagByFId.equals(tagId))  {
                        //如果LastBiztag和tag相同 直接用tagId
                    }else {
                        //否则也使用tagId
                        lastBizTagByFId = tagId;

                    }
                    boolean checkThemeIsDelByFid = checkThemeIsDelByFid(lastBizTagByFId);
                    if(checkThemeIsDelByFid) {
                        checkResult.put("publishInfoPerCheck", "Theme is Delete");
                    }


                }
            }
        }
        // The later checks run only when the theme check added nothing.
        if (checkResult.size() ==0) {
            if (!judgePublishInfoIsDel(bizTag)) {
                checkResult.put("publishInfoPerCheck", "PublishInfo Not Exist");
            } else {
                // The creator or the preset user goes straight to the scheme check.
                boolean isPublishPerson = judgeUserOfPublishInfoByBizTag(bizTag, userId);//判断发布人即创建人
                if (isPublishPerson) {
                    //直接检测发布方案是否存在
                    checkPublishSchema(modelJsonString,checkResult);
                } else {
                    //找是不是自定义授权
                    Set<String> RoleIds = IntegratedHelper.getUserRoleIds(userId);//查询所属分组
                    // An authorized role also leads to the scheme check; otherwise the sharer name
                    // decides.
                    boolean cusotmRoleInfo = checkCusotmRoleInfo(RoleIds,bizTag);
                    if (!cusotmRoleInfo) {
                        //再看是不是共享方案  被共享者
                        String publishUserName = getPublishInfoUserName(bizTag, userId);
                        // A null name lets the scheme check run; any other value, including one
                        // resolved from the modifier, becomes Not Permission with that name
                        // returned.
                        if (publishUserName == null) {
                            //检测发布方案是否存在
                            checkPublishSchema(modelJsonString, checkResult);
                        } else {
                            //没有权限 返回PublisherName
                            checkResult.put("publishInfoPerCheck", "Not Permission");
                            checkResult.put("publishInfoUserName", publishUserName);
                        }
                    } else {
                        // 判断发布方案是否存在 发布方案存在可以直接使用
                        checkPublishSchema(modelJsonString,checkResult);
                    }
                }
            }

        }
        return  checkResult;
    }

    /**
     * 判断发布方案是否被删除
     */
    public void checkPublishSchema(String modelJsonString,Map<String,String> checkResult) throws AbstractIntegratedException, SQLException {
        // No model JSON counts as success; otherwise the JSON is decoded as a SchemaAttrVO and its
        // scheme id looked up. Any earlier publishInfoPerCheck value is overwritten.
        if (modelJsonString!=null) {
             SchemaAttrVO schemaAttrVO = JsonUtil.decodeFromString(modelJsonString, SchemaAttrVO.class);
             boolean planIsDel = checkPublishPlanIsDel(schemaAttrVO);
             if (planIsDel) {
                 checkResult.put("publishInfoPerCheck", "Publish Not Exist");
             } else {
                 checkResult.put("publishInfoPerCheck", "success");
             }
        } else {
            checkResult.put("publishInfoPerCheck", "success");
        }
    }

    /**
     * 获取默认方案
     */
    public String getDefaultSchemaFid(String bizTag, int source, String userId) throws AbstractIntegratedException, SQLException {
        // The user's own default is tried first, then the default owned by SystemUser with the
        // last flag true; null when neither exists.
        String fId = getSchemaDao().getDefaultPlanFidByUserId(bizTag, userId, source, false);
        if (fId == null) {
            fId = getSchemaDao().getDefaultPlanFidByUserId(bizTag, "SystemUser", source, true);
        }
        return  fId;
    }

    public String getLastBizTagByFId(String bizTag)throws AbstractIntegratedException, SQLException {
       return getSchemaDao().getLastBizTagByFId(bizTag);
    }

    /**
     * 判断直接发布过来的，bizTag是主题引过来的
     */
    public  List<String> checkPublishSourceToTheme(String bizTag) throws AbstractIntegratedException, SQLException {
            return  getSchemaDao().checkPublishSourceToTheme(bizTag);
    }
    /**
     * checkPublishInfoAndPermission reports Theme is Delete when this returns true.
     */
    public boolean checkThemeIsDelByFid(String lastBizTagByFId) throws AbstractIntegratedException, SQLException {
        return  getSchemaDao().checkThemeIsDelByFid(lastBizTagByFId);
    }
    /**
     * 修改发布信息里面的引用数据源
     */
    public void updatePublishInfoByBiztag(String bizTag, String userId, String defaultSchemaId) throws SchemaManagerException, AbstractIntegratedException {
        // Unlike updatePublishInfoByFid, SQL failures surface here as SchemaManagerException.
        try {
            tx.beginRequired();
            getSchemaDao().updatePublishInfoByFid(bizTag, userId, defaultSchemaId);
        } catch (AbstractIntegratedException e) {
            tx.markRollback();
            throw e;
        } catch (SQLException e) {
            tx.markRollback();
            throw new SchemaManagerException(e);
        } finally {
            tx.end();
        }
    }
    /**
     * 判断发布的方案是否被删除
     */
    public boolean judgeSchemaIsDel(String schemaId) throws  AbstractIntegratedException, SQLException {
        return getSchemaDao().judgeSchemaIsDel(schemaId);
    }

    /**
     *  通过tag查询已发布的方案
     */
    public List<SchemaBO> getPublishedSchemaByTag(String tag) throws AbstractIntegratedException, SQLException {
        return getSchemaDao().getPublishedSchemaByTag(tag);
    }

    public void shareScheme(String schemeId, List<String> roles, List<String> users)
            throws AbstractIntegratedException, SQLException, MessageParamErrorException {
        // Adds user and role share rows, then messages the listed users plus all members of the
        // listed roles, minus the sharer. Recipients are not compared with earlier shares here;
        // updateShare does that. Any exception marks rollback, so a failed message also undoes the
        // new rows.
        try {
            tx.beginRequired();
            shareSchemeWithoutTx(schemeId, roles, users);
            // The set removes duplicates, so a user listed directly and through a role gets one
            // message.
            Set<String> newShareUserId = new HashSet<>(users);
            newShareUserId.addAll(getUserIdsByRoleIds(roles));
            saveShareMessage(schemeId, newShareUserId);
        } catch (Exception e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
        }
    }

    /**
     * One permission row per user id and per role id, inserted in one batch under the context
     * user; both lists empty writes nothing.
     */
    private void shareSchemeWithoutTx(String schemeId, List<String> roles, List<String> users) throws SQLException {
        // 保存方案ID-用户/角色ID关系
        List<SchemePermissionInfo> usersPermInfos = buildPermissionInfos(SchemePermissionTypeEnum.USER_TYPE, schemeId,
                users);
        List<SchemePermissionInfo> rolesPermInfos = buildPermissionInfos(SchemePermissionTypeEnum.ROLE_TYPE, schemeId,
                roles);

        List<SchemePermissionInfo> allPermInfos = new ArrayList<>(usersPermInfos);
        allPermInfos.addAll(rolesPermInfos);
        if (allPermInfos.isEmpty()) {
            return;
        }
        getSchemaDao().insertShareSchemePerms(allPermInfos, userContext.getUserId());
    }

    private Set<String> getNewSharedUserId(String schemeId, List<String> roles, List<String> users)
            throws AbstractIntegratedException, SQLException {
        // Returns users who gain access now but had none through the scheme's current shares, with
        // role members counted on both sides. Both lists empty gives an empty set.
        if (CollectionUtils.isEmpty(roles) && CollectionUtils.isEmpty(users)) {
            return Collections.emptySet();
        }
        Set<String> sharedUserIds = new HashSet<>(20);
        List<SchemePermissionInfoVo> schemePermissionInfoVos = getSchemaDao().loadPermInfos(schemeId);
        if (CollectionUtils.isNotEmpty(schemePermissionInfoVos)) {
            List<String> sharedRoleIds = new ArrayList<>(20);
            for (SchemePermissionInfoVo schemePermissionInfoVo : schemePermissionInfoVos) {
                int type = schemePermissionInfoVo.getType();
                if (type == SchemePermissionTypeEnum.ROLE_TYPE.getType()) {
                    sharedRoleIds.add(schemePermissionInfoVo.getValue());
                } else {
                    sharedUserIds.add(schemePermissionInfoVo.getValue());
                }
            }
            sharedUserIds.addAll(getUserIdsByRoleIds(sharedRoleIds));
        }
        // Example: current shares are user u1 and role r1 with member u2; new users u1, u3 and
        // role r1 give {u1, u3, u2} minus {u1, u2}, which is {u3}.
        Set<String> newSharedUserId = new HashSet<>(users);
        newSharedUserId.addAll(getUserIdsByRoleIds(roles));
        newSharedUserId.removeAll(sharedUserIds);
        return newSharedUserId;
    }

    private List<String> getUserIdsByRoleIds(List<String> roles) throws IntegratedRuntimeException {
        // Member lists are concatenated in role order; a user in two roles appears twice, which
        // callers collapse into a set.
        if (CollectionUtils.isEmpty(roles)) {
            return Collections.emptyList();
        }
        List<String> users = new ArrayList<>(20);
        for (String roleId : roles) {
            List<String> userIds = IntegratedHelper.getUserIdsByRoleId(roleId);
            users.addAll(userIds);
        }
        return users;
    }

    private void saveShareMessage(String schemeId, Set<String> newShareUserId)
            throws MessageParamErrorException, AbstractIntegratedException, SQLException {
        // The sharer is removed from the caller's set, so nobody messages themself; an empty set
        // sends nothing.
        newShareUserId.remove(userContext.getUserId());
        if (CollectionUtils.isEmpty(newShareUserId)) {
            return;
        }
        // The scheme is read only once the recipient set is known to be non-empty; its bizTag
        // gives the form display name.
        SchemaBO schemaBo = findSchemaById(schemeId);
        String userName = IntegratedHelper.getUserName(userContext.getUserId());
        String formDisplayName = IntegratedHelper.queryFormDisplayName(schemaBo.getBizTag());
        String schemaName = schemaBo.getSchemaName();
        // Title template whose placeholders %1$s, %2$s and %3$s take the sharer name, form display
        // name and scheme name, filled by plain string replacement.
        String messageTitle = Messages.getMLS("shareSchemeMessage",
                "“%1$s”将单据“%2$s”的分析方案“%3$s”分享给您", Messages.ProjectName.ABI_THEME);
        messageTitle = messageTitle.replace("%1$s", userName).replace("%2$s", formDisplayName).replace("%3$s", schemaName);

        SaveMessageVo saveMessageVo = new SaveMessageVo();
        saveMessageVo.setMessageLevel(MessageLevelTypeEnum.NORMAL_LEVEL);
        saveMessageVo.setMessageType(MessageTypeEnum.BIZ_NEWS);
        saveMessageVo.setBizType(BizTypeEnum.QING_SHARE_EMBEDDED_SCHEME);
        saveMessageVo.setAppType(AppTypeEnum.qing);
        saveMessageVo.setReceiverIdList(new ArrayList<>(newShareUserId));
        saveMessageVo.setBizId(schemeId);
        saveMessageVo.setMessageTitle(messageTitle);

        // Saved through saveMessageNoTx while the transaction of shareScheme or updateShare is
        // open; an exception here marks that transaction for rollback, undoing the share rows too.
        SchemaDomain.this.getMessageDomain().saveMessageNoTx(saveMessageVo);
    }

    public SchemaBO findSchemaById(String schemaId)
            throws AbstractIntegratedException, SQLException {
        return getSchemaDao().findSchemaById(schemaId);
    }

    /**
     * All rows of one call share one creation time and each gets a random UUID id. An empty list
     * returns an immutable empty list.
     */
    public List<SchemePermissionInfo> buildPermissionInfos(SchemePermissionTypeEnum shareType, String schemeId, List<String> viewerIds) {
        if (viewerIds.isEmpty()) {
            return Collections.emptyList();
        }
        Date date = new Date();
        List<SchemePermissionInfo> permInfos = new ArrayList<>(16);
        for (String viewerId : viewerIds) {
            SchemePermissionInfo permInfo = new SchemePermissionInfo();
            permInfo.setId(UUID.randomUUID().toString());
            permInfo.setType(shareType);
            permInfo.setSchemeId(schemeId);
            permInfo.setViewerId(viewerId);
            permInfo.setCreateTime(date);
            permInfos.add(permInfo);
        }
        return permInfos;
    }

    public void deleteSharePerm(String schemeId) throws AbstractIntegratedException, SQLException {
        getSchemaDao().deleteSharePerm(schemeId);
    }

    public void deleteShareInfo(String schemeId) throws AbstractIntegratedException, SQLException {
        getSchemaDao().deleteShareInfo(schemeId);
    }

    public void updateShare(String schemeId, List<String> roles, List<String> users) throws SQLException, AbstractIntegratedException, MessageParamErrorException {
        try {
            tx.beginRequired();
            // New recipients must be computed before deleteSharePerm, because they are the
            // difference against the permission rows that step removes. The permissions are then
            // replaced wholesale by the given lists, and only newcomers get a message.
            Set<String> newSharedUserId = getNewSharedUserId(schemeId, roles, users);
            deleteSharePerm(schemeId);
            shareSchemeWithoutTx(schemeId, roles, users);
            saveShareMessage(schemeId, newSharedUserId);
        } catch (Exception e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
        }
    }

    /**
     * 加载用户、用户组的共享权限信息
     *
     * @param schemeId 方案标识
     * @return 共享权限信息
     */
    public Map<Integer, List<SchemePermissionInfoVo>> loadSharePermInfos(String schemeId) throws AbstractIntegratedException, SQLException {
        // Groups the scheme's permission rows by type and fills each row's text with a user name
        // or, for any other type, a role name. A type is a key only when at least one row has it.
        List<SchemePermissionInfoVo> result = getSchemaDao().loadPermInfos(schemeId);
        Map<Integer, List<SchemePermissionInfoVo>> permInfoMapping = new HashMap<>();
        for (SchemePermissionInfoVo info : result) {
            String text;
            if (info.getType() == SchemePermissionTypeEnum.USER_TYPE.getType()) {
                text = IntegratedHelper.getUserName(info.getValue());
            } else {
                text = IntegratedHelper.getRoleName(info.getValue());
            }
            info.setText(text);
            // The list for a type is created the first time that type is seen; later rows append
            // to it.
            List<SchemePermissionInfoVo> permInfos = permInfoMapping.computeIfAbsent(info.getType(), new Function<Integer, List<SchemePermissionInfoVo>>() {
                @Override
                public List<SchemePermissionInfoVo> apply(Integer integer) {
                    return new ArrayList<>(16);
                }
            });
            permInfos.add(info);
        }
        return permInfoMapping;
    }

    public void cancelShare(String schemeId) throws AbstractIntegratedException, SQLException, NoAllowCancelException {
        String userId = userContext.getUserId();
        // Ownership is checked before the transaction, so a refused cancel writes nothing;
        // permission rows and per-user share rows are then removed together in one transaction.
        if (!getSchemaDao().isAllowCancelShare(schemeId, userId)) {
            throw new NoAllowCancelException("You cannot cancel sharing a scheme that does not belong to you.");
        }

        try {
            tx.beginRequired();
            deleteSharePerm(schemeId);
            deleteShareInfo(schemeId);
        } catch (Exception e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
        }
    }

    public List<HiddenSchemeVo> loadHiddenSchemes(String bizTag, String userId, String sourceType) throws AbstractIntegratedException, SQLException {
        // Blank bizTag or userId returns an empty list without querying; each result gets its
        // sharer's name looked up.
        if (StringUtils.isBlank(bizTag) || StringUtils.isBlank(userId)) {
            return Collections.emptyList();
        }
        List<HiddenSchemeVo> hiddenSchemeVos = getSchemaDao().loadHiddenSchemes(bizTag, userId, sourceType);
        for (HiddenSchemeVo vo : hiddenSchemeVos) {
            vo.setSharerName(IntegratedHelper.getUserName(vo.getSharerId()));
        }
        return hiddenSchemeVos;
    }

    public void hideScheme(String schemeId, String userId) throws AbstractIntegratedException, SQLException {
        // Blank arguments return silently instead of failing.
        if (StringUtils.isBlank(schemeId) || StringUtils.isBlank(userId)) {
            return;
        }

        try {
            tx.beginRequired();
            getSchemaDao().hideScheme(schemeId, userId);
        } catch (Exception e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
        }
    }

    public void cancelHidden(String schemeId) throws AbstractIntegratedException, SQLException {
        if (StringUtils.isBlank(schemeId)) {
            return;
        }

        // Acts for the context user rather than a passed id, unlike hideScheme.
        String userId = userContext.getUserId();
        try {
            tx.beginRequired();
            getSchemaDao().cancelHide(userId, schemeId);
        } catch (Exception e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
        }
    }
}
