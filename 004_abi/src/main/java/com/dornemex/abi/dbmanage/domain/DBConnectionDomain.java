/*
 * Stores and maintains database connection definitions for the current user: creating, updating,
 * deleting and listing them, recording which objects refer to them, and managing who may use them.
 * New connections must be unique by a per-user hash code and usually by name. Uploaded source
 * files are copied into persistent storage next to the row. Several methods put a Base64-encoded
 * random UUID in place of the password on connections they return, and getActualPassword swaps the
 * stored password back in when such a placeholder comes back on save. Methods without the
 * WithoutTx suffix open their own transaction through tx, mark it for rollback and remove copied
 * files on failure; WithoutTx methods leave the transaction to the caller.
 */
package com.dornemex.abi.dbmanage.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.exception.IntegratedRuntimeException;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.DBConnectionType;
import com.dornemex.abi.data.model.designtime.source.AbstractBizMetaSource;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.data.model.designtime.source.DBSource.DBType;
import com.dornemex.abi.data.model.designtime.source.IFileSavable;
import com.dornemex.abi.data.model.designtime.source.SuperQuerySource;
import com.dornemex.abi.dbmanage.dao.DBConnectionDao;
import com.dornemex.abi.dbmanage.dao.DBPermissionDao;
import com.dornemex.abi.dbmanage.exception.DBDuplicateHashcodeException;
import com.dornemex.abi.dbmanage.exception.DBDuplicateNameException;
import com.dornemex.abi.dbmanage.exception.DBInfoNotFoundException;
import com.dornemex.abi.dbmanage.exception.DBManageException;
import com.dornemex.abi.dbmanage.model.DBConnection;
import com.dornemex.abi.dbmanage.model.DBConnectionPO;
import com.dornemex.abi.dbmanage.model.DBPermissionInfo;
import com.dornemex.abi.dbmanage.model.DBRefInfo;
import com.dornemex.abi.dbmanage.model.DBRefInfoVO;
import com.dornemex.abi.dbmanage.model.RefFromType;
import com.dornemex.abi.dbmanage.model.ValueTextPair;
import com.dornemex.abi.dbmanage.oplog.DbMOpLogEnum;
import com.dornemex.abi.dbmanage.reference.DBRefDetailProviderFactory;
import com.dornemex.abi.dbmanage.reference.IProviderDBRefDetail;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileUpdater;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.FileResourceInfo;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.manager.model.ResourceFromType;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.message.domain.MessageDomain;
import com.dornemex.abi.message.model.BizTypeEnum;
import com.dornemex.abi.message.model.MessageLevelTypeEnum;
import com.dornemex.abi.message.model.MessageTypeEnum;
import com.dornemex.abi.message.model.OperTypeEnum;
import com.dornemex.abi.message.model.vo.SaveMessageVo;
import com.dornemex.abi.oplog.model.OpLogActionType;
import com.dornemex.abi.oplog.model.OpLogBO;
import com.dornemex.abi.sourcemanage.SourceRefProviderFactory;
import com.dornemex.abi.sourcemanage.dao.SourceRefDao;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.OpLogUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;

/**
 * One instance serves one user context; the DAOs and the message domain are built on first use and
 * then reused, all on the same dbExecutor.
 */
public class DBConnectionDomain {


    /**
     * Executor passed to every lazily built DAO and to the message domain, so they all share it.
     */
    protected IDBExecutor dbExecutor;

    /**
     * Transaction control used by the non-WithoutTx methods: beginRequired first, markRollback on
     * failure, end in finally.
     */
    protected ITransactionManagement tx;

    /**
     * Supplies the acting user id for creator and modifier fields, hash-code lookups, reference
     * rows and permission rows.
     */
    protected UserContext userContext;

    /**
     * Built lazily by the getters below. The SourceRefDao held in sourceRefDao is separate from
     * the one SourceRefProviderFactory returns in the delete, update and repair paths.
     */
    private DBConnectionDao dbConnectionDao;

    private DBPermissionDao dbPermissionDao;

    private SourceRefDao sourceRefDao;

    private MessageDomain messageDomain;

    /**
     * Only stores its collaborators; no DAO is created until a getter first needs one.
     */
    public DBConnectionDomain(IDBExecutor dbExecutor, ITransactionManagement tx,
                              UserContext userContext) {
        this.dbExecutor = dbExecutor;
        this.tx = tx;
        this.userContext = userContext;
    }

    /**
     * Creates the DAO on the first call and returns that same instance afterwards; there is no
     * locking.
     */
    private DBConnectionDao getDBConnectionDao() {
        if (dbConnectionDao == null) {
            dbConnectionDao = new DBConnectionDao(this.dbExecutor);
        }
        return dbConnectionDao;
    }

    protected DBPermissionDao getDBPermissionDao() {
        if (dbPermissionDao == null) {
            dbPermissionDao = new DBPermissionDao(this.dbExecutor);
        }
        return dbPermissionDao;
    }

    private SourceRefDao getSourceRefDao() {
        if (sourceRefDao == null) {
            sourceRefDao = new SourceRefDao(this.dbExecutor);
        }
        return sourceRefDao;
    }

    /**
     * Built from the same context, transaction and executor; only saveMessage uses it.
     */
    private MessageDomain getMessageDomain() {
        if (this.messageDomain == null) {
            this.messageDomain = new MessageDomain(this.userContext, this.tx, this.dbExecutor);
        }
        return this.messageDomain;
    }

    public DBConnection saveDBConnection(DBConnection dbConnection, boolean isPwdUpdated, String appID)
            throws AbstractIntegratedException, DBManageException {
        String name = dbConnection.getName();
        String userId = userContext.getUserId();
        try {
            // The hash-code lookup is scoped to the current user id, so identical settings saved
            // by another user do not count as a duplicate here.
            DBConnectionPO dbConnectionExist = this.getDBConnectionDao().loadDBConnectionByHashCode(dbConnection.getDBHashCode(), userId);
            if (dbConnectionExist != null) {
                throw new DBDuplicateHashcodeException(dbConnectionExist.getName());
            }

            // DBCenter sources and blank names skip the global name check, so only named
            // non-DBCenter connections must have unique names.
            if (!dbConnection.isDBCenterSource() && StringUtils.isNotBlank(name)) {
                dbConnectionExist = this.getDBConnectionDao().loadDBConnectionByName(name);
                if (dbConnectionExist != null) {
                    throw new DBDuplicateNameException();
                }
            }

            // Plain database sources also need their required fields and a non-empty name; other
            // source kinds are not checked here.
            if (dbConnection.isDBSource()) {
                DBSource dbSource = (DBSource) dbConnection.getDbSource();
                if (!dbSource.hasRequiredInfos() || StringUtils.isEmpty(name)) {
                    throw new DBInfoNotFoundException();
                }
            }
        } catch (SQLException e) {
            // The validation queries run before any transaction is opened, so a SQL failure here
            // leaves nothing to roll back.
            throw new DBManageException(e);
        }
        dbConnection.setCreatorId(userId);
        dbConnection.setModifierId(userId);


        // Collects files copied into persistent storage so FileFactory.clearFile can remove them
        // if the save fails.
        List<IFile> saveQingFiles = new ArrayList<>();

        try {
            this.tx.beginRequired();
            // srcId is the incoming id. The password lookup below needs it because the connection
            // is given a fresh UUID on the next lines.
            String srcId = dbConnection.getId();
            String fId = UUID.randomUUID().toString();
            dbConnection.setId(fId);
            AbstractSource source = dbConnection.getDbSource();
            if (source instanceof IFileSavable) {
                // The fresh UUID becomes the owner id of the copied file resource, and the
                // source's file URL is rewritten to the persistent file.
                saveDBSourceFile(fId, source, saveQingFiles);
            }
            // An unedited password still holds the placeholder that replacePasswordWithUUID
            // produced. getActualPassword copies the stored password from the connection with id
            // srcId.
            if (!isPwdUpdated) {
                getActualPassword(source, srcId);
            }
            DBConnectionPO dbPO = dbConnection.toPO();
            Date date = new Date();
            dbPO.setCreateTime(date);
            dbPO.setModifyTime(date);
            // The DAO returns the id it stored; that value, not the UUID set earlier, is what goes
            // back to the caller.
            fId = this.getDBConnectionDao().saveDBConnection(dbPO);
            // Re-points references that carry this hash code but whose target connection no longer
            // loads.
            repairRefByHashCode(dbConnection);
            long timeStamp = date.getTime();
            dbConnection.setId(fId);
            dbConnection.setCreateTime(timeStamp);
            dbConnection.setModifyTime(timeStamp);
            dbConnection.setCreatorName(IntegratedHelper.getUserName(dbConnection.getCreatorId()));
            dbConnection.setModifierName(IntegratedHelper.getUserName(dbConnection.getModifierId()));
            // The password is replaced after the row was written, so the returned object carries a
            // placeholder instead of the password.
            replacePasswordWithUUID(dbConnection.getDbSource());
        } catch (AbstractIntegratedException e) {
            // Copied files are removed before the rollback mark so a failed save leaves no
            // orphaned persistent file.
            FileFactory.clearFile(saveQingFiles);
            tx.markRollback();
            throw e;
        } catch (Exception e) {
            FileFactory.clearFile(saveQingFiles);
            tx.markRollback();
            // Any failure that is not an AbstractIntegratedException is wrapped in
            // DBManageException.
            throw new DBManageException(e);
        } finally {
            tx.end();
        }
        List<String> params = new ArrayList<>(1);
        params.add(name);
        // The operation log is written only when the transactional block finished without an
        // exception.
        OpLogUtil.addLog(new OpLogBO(OpLogActionType.NEW, DbMOpLogEnum.NewDataSource.getOpDesc(), params), appID);
        return dbConnection;
    }

    /**
     * Binds refFromId to a connection and replaces any reference of refFromType that the source
     * already had. A non-null id is used as is. With a null id, an existing connection with the
     * same hash code for this user is reused; otherwise a new one is saved under a free name. Runs
     * in the caller's transaction.
     */
    public String saveConnAndUpdateRefWithoutTx(DBConnection dbInfo, String refFromId, RefFromType refFromType)
            throws AbstractIntegratedException, SQLException, DBDuplicateHashcodeException, DBDuplicateNameException, IOException, ModelParseException, XmlParsingException, InstantiationException, IllegalAccessException {
        String dbInfoId = dbInfo.getId();
        if (dbInfoId == null) {
            DBConnectionPO dbConnectionExist = null;
            dbConnectionExist = this.getDBConnectionDao().loadDBConnectionByHashCode(dbInfo.getDBHashCode(), this.userContext.getUserId());
            if (dbConnectionExist != null) {
                dbInfoId = dbConnectionExist.getId();
            } else {
                String name = dbInfo.getName();
                // A blank name is stored as an empty string and skips the uniqueness loop.
                if (StringUtils.isBlank(name)) {
                    name = "";
                } else {
                    boolean isNameExist = true;
                    // Keeps adding suffixes until no connection has the name. For example, if
                    // sales and sales_1 are both taken, the result is sales_2. Each round costs
                    // one query.
                    while (isNameExist) {
                        dbConnectionExist = this.getDBConnectionDao().loadDBConnectionByName(name);
                        if (dbConnectionExist == null) {
                            isNameExist = false;
                        } else {
                            name = addNameSuffix(name);
                        }
                    }
                }
                dbInfo.setName(name);
                dbInfoId = saveDBConnectionWithoutTx(dbInfo);
            }
        }
        // The existing references from this source and type are deleted first, so repeated calls
        // replace the reference rather than add another one.
        this.getDBConnectionDao().deleteDBRefInfo(refFromId, refFromType);
        return this.getDBConnectionDao().saveDBInfoRef(refFromId, dbInfoId, dbInfo.getDBHashCode(), this.userContext.getUserId(), refFromType);
    }

    /**
     * Writes a reference even when no connection matches the hash code; the target id is then the
     * empty string. repairRefByHashCode re-points such references later, as long as loading a
     * connection by an empty id finds nothing.
     */
    public String saveDBRefByHashCodeWithoutTx(String fromId, RefFromType refFromType, String hashCode) throws AbstractIntegratedException, SQLException {
        DBConnectionPO dbConn = this.getDBConnectionDao().loadDBConnectionByHashCode(hashCode, this.userContext.getUserId());
        String toId = "";
        if (dbConn != null) {
            toId = dbConn.getId();
        }
        return this.getDBConnectionDao().saveDBInfoRef(fromId, toId, hashCode, this.userContext.getUserId(), refFromType);
    }

    /**
     * Runs the same hash-code and file handling as saveDBConnection but with no transaction, no
     * DBCenter exemption from the name check, no required-field check and no operation log. Each
     * checked exception is rethrown unchanged after copied files are removed. Returns the id that
     * the DAO stored.
     */
    public String saveDBConnectionWithoutTx(DBConnection dbConnection)
            throws AbstractIntegratedException, SQLException, DBDuplicateHashcodeException, DBDuplicateNameException,
            IOException, ModelParseException, XmlParsingException, InstantiationException, IllegalAccessException {
        String name = dbConnection.getName();
        String userId = userContext.getUserId();
        DBConnectionPO dbConnectionExist = this.getDBConnectionDao().loadDBConnectionByHashCode(dbConnection.getDBHashCode(), userId);
        if (dbConnectionExist != null) {
            throw new DBDuplicateHashcodeException(dbConnectionExist.getName());
        }
        if (StringUtils.isNotBlank(name)) {
            dbConnectionExist = this.getDBConnectionDao().loadDBConnectionByName(name);
            if (dbConnectionExist != null) {
                throw new DBDuplicateNameException();
            }
        }
        dbConnection.setCreatorId(userId);
        dbConnection.setModifierId(userId);
        List<IFile> saveQingFiles = new ArrayList<>();
        try {
            String fId = UUID.randomUUID().toString();
            dbConnection.setId(fId);
            AbstractSource source = dbConnection.getDbSource();
            if (source instanceof IFileSavable) {
                saveDBSourceFile(fId, source, saveQingFiles);
            }
            getActualPassword(source, dbConnection.getId());
            DBConnectionPO dbInfo = dbConnection.toPO();
            repairRefByHashCode(dbConnection);
            return this.getDBConnectionDao().saveDBConnection(dbInfo);
        } catch (AbstractIntegratedException e) {
            FileFactory.clearFile(saveQingFiles);
            throw e;
        } catch (SQLException e) {
            FileFactory.clearFile(saveQingFiles);
            throw e;
        } catch (IOException e) {
            FileFactory.clearFile(saveQingFiles);
            throw e;
        } catch (ModelParseException e) {
            FileFactory.clearFile(saveQingFiles);
            throw e;
        } catch (XmlParsingException e) {
            FileFactory.clearFile(saveQingFiles);
            throw e;
        } catch (InstantiationException e) {
            FileFactory.clearFile(saveQingFiles);
            throw e;
        } catch (IllegalAccessException e) {
            FileFactory.clearFile(saveQingFiles);
            throw e;
        }
    }


    /**
     * Lists the connections the user may see: those granted to the user or to one of their roles,
     * followed by shared ones. The two DAO lists are joined in place without removing duplicates,
     * so the list returned by loadPermDBConnections must be modifiable.
     */
    public List<DBConnection> loadDBConnections(String userId, boolean isSupportedOpenAPI)
            throws AbstractIntegratedException, SQLException, DBManageException, ModelParseException, IOException, XmlParsingException {
        Set<String> userRoleIds = IntegratedHelper.getUserRoleIds(userId);
        List<DBConnectionPO> dbConnectionPOs = this.getDBConnectionDao().loadPermDBConnections(userId, userRoleIds);
        List<DBConnectionPO> dbPublicConnectionPO = this.getDBConnectionDao().loadSharedDBConnections();
        dbConnectionPOs.addAll(dbPublicConnectionPO);
        List<DBConnection> dbConnections = new ArrayList<>(dbConnectionPOs.size());
        for (DBConnectionPO dbInfoPO : dbConnectionPOs) {
            // Source type 2 is kept only when the caller supports the open API.
            if (isSupportedOpenAPI == false && dbInfoPO.getDbSourceType() == 2) {
                continue;
            }
            DBConnection dbConnection = dbInfoPO.toDBConnection();
            // Type 1 sources are cast to AbstractBizMetaSource, and the cast throws if a row of
            // that type holds another kind of source.
            if (dbInfoPO.getDbSourceType() == 1) {
                AbstractBizMetaSource bizMetaSource = (AbstractBizMetaSource) dbConnection.getDbSource();
                // && binds tighter than ||, so DBCenter sources are always hidden and SuperQuery
                // sources are hidden only when they are not public.
                if (bizMetaSource.getDBConnectionType() == DBConnectionType.DBCenter ||
                        bizMetaSource.getDBConnectionType() == DBConnectionType.SuperQuery &&
                                !bizMetaSource.isPublic()) {
                    continue;
                }
            }
            dbConnection.setCreatorName(IntegratedHelper.getUserName(dbConnection.getCreatorId()));
            dbConnections.add(dbConnection);
        }

        // Sorts newest first. Each connection needs a non-null create time because the Long values
        // are compared directly.
        Collections.sort(dbConnections, new Comparator<DBConnection>() {
            @Override
            public int compare(DBConnection o1, DBConnection o2) {
                Long createTime1 = o1.getCreateTime();
                Long createTime2 = o2.getCreateTime();
                return createTime2.compareTo(createTime1);
            }
        });
        return dbConnections;
    }


    /**
     * Returns the ids of connections from loadAllConnIdsWithBizMeta, skipping source type 2 and
     * keeping DAO order.
     */
    public List<String> loadAllDBConnIdsWithBizMeta() throws AbstractIntegratedException, SQLException {
        List<String> dbConnIds = new ArrayList<>(16);
        List<DBConnectionPO> dbConnectionPOS = this.getDBConnectionDao().loadAllConnIdsWithBizMeta();
        for (DBConnectionPO dbConnection : dbConnectionPOS) {
            if (dbConnection.getDbSourceType() == 2) {
                continue;
            }
            dbConnIds.add(dbConnection.getId());
        }
        return dbConnIds;
    }

    /**
     * Shorthand that excludes source type 2.
     */
    public List<DBConnection> loadDBConnections(String userId)
            throws AbstractIntegratedException, SQLException, DBManageException, ModelParseException, IOException, XmlParsingException {
        return loadDBConnections(userId, false);
    }

    public DBConnectionPO loadDBConnectionByDBName(String dbname)
            throws AbstractIntegratedException, SQLException {
        return this.getDBConnectionDao().loadDBConnectionByName(dbname);
    }

    /**
     * A public connection passes at once. Otherwise a permission row grants access if it has type
     * 0 and names this user, or has any other type and names one of the user's roles. A connection
     * with no rows is denied. userId must be non-null when rows exist, because equals is called on
     * it.
     */
    public Boolean isDBConnHasPermission(String userId, String dbInfoId)
            throws AbstractIntegratedException, SQLException {
        Boolean bConnPublic = this.getDBConnectionDao().isDBConnPublic(dbInfoId);
        if (bConnPublic) {
            return true;
        }
        Set<String> userRoleIds = IntegratedHelper.getUserRoleIds(userId);
        List<DBPermissionInfo> dbPermissionInfos = this.getDBPermissionDao().loadDBPermissionInfo(dbInfoId);
        if (dbPermissionInfos.isEmpty()) {
            return false;
        }
        for (DBPermissionInfo dbPermissionInfo : dbPermissionInfos) {
            String viewerId = dbPermissionInfo.getViewerId();
            if (dbPermissionInfo.getType() == 0) {
                if (userId.equals(viewerId)) {
                    return true;
                }
            } else {
                if (userRoleIds.contains(viewerId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unlike loadDBConnections, this takes every connection from loadDBConnWithBizMeta with no
     * user filter, keeps source type 2 and hides each password. DBCenter and non-public SuperQuery
     * entries are filtered out by the same rule.
     */
    public List<DBConnection> loadDBConnWithoutDBCenter() throws AbstractIntegratedException, SQLException, DBManageException, ModelParseException, IOException, XmlParsingException {
        List<DBConnectionPO> dbInfoPOs = this.getDBConnectionDao().loadDBConnWithBizMeta();
        List<DBConnection> dbConnections = new ArrayList<>(dbInfoPOs.size());
        for (DBConnectionPO dbInfoPO : dbInfoPOs) {
            DBConnection dbConnection = dbInfoPO.toDBConnection();
            replacePasswordWithUUID(dbConnection.getDbSource());
            if (dbInfoPO.getDbSourceType() == 1) {
                AbstractBizMetaSource bizMetaSource = (AbstractBizMetaSource) dbConnection.getDbSource();
                if (bizMetaSource.getDBConnectionType() == DBConnectionType.DBCenter ||
                        bizMetaSource.getDBConnectionType() == DBConnectionType.SuperQuery &&
                                !bizMetaSource.isPublic()) {
                    continue;
                }
            }
            dbConnections.add(dbConnection);
        }
        return dbConnections;
    }

    /**
     * Returns null when no connection has this name; the lookup is not limited to the current
     * user.
     */
    public DBConnection loadDBConnByName(String dbName) throws SQLException, AbstractIntegratedException, ModelParseException, XmlParsingException, IOException {
        DBConnectionPO po = this.getDBConnectionDao().loadDBConnectionByName(dbName);
        if (po != null) {
            return po.toDBConnection();
        }
        return null;
    }

    /**
     * The lookup is scoped to the current user and returns null when nothing matches.
     */
    public DBConnection loadDBConnByHashCode(String hashCode) throws SQLException, AbstractIntegratedException, ModelParseException, XmlParsingException, IOException {
        DBConnectionPO po = this.getDBConnectionDao().loadDBConnectionByHashCode(hashCode, this.userContext.getUserId());
        if (po != null) {
            return po.toDBConnection();
        }
        return null;
    }

    /**
     * Deleting an unknown id does nothing. Inside one transaction it deletes the row, its
     * persistent source file and its permission rows, updates source-reference paths using the
     * connection's name, and logs the deletion. Any failure marks the transaction for rollback.
     */
    public void deleteDBConnection(String dbInfoId, String appID)
            throws DBManageException, AbstractIntegratedException {
        DBConnectionPO dbInfoPO;
        try {
            dbInfoPO = this.getDBConnectionDao().loadDBConnection(dbInfoId);
        } catch (SQLException e) {
            throw new DBManageException(e);
        }
        if (dbInfoPO == null) {
            return;
        }
        try {
            this.tx.beginRequired();
            this.getDBConnectionDao().deleteDBConnection(dbInfoId);
            // The row loaded earlier is converted after the delete, which is how the stored file
            // URL is still known.
            DBConnection dbConnection = dbInfoPO.toDBConnection();
            AbstractSource source = dbConnection.getDbSource();
            if (source instanceof IFileSavable) {
                deleteDBSourceFile(source);
            }
            this.getDBPermissionDao().deleteDBPermission(dbInfoId);
            // The factory may return null, and source references are then left untouched.
            SourceRefDao sourceRefDao = SourceRefProviderFactory.getSourceRefDao(dbExecutor);
            if (sourceRefDao != null) {
                sourceRefDao.updatePathByRefId(dbInfoPO.getId(), dbInfoPO.getName(), this.userContext.getUserId());
            }
            List<String> params = Collections.singletonList(dbConnection.getName());
            OpLogUtil.addLog(new OpLogBO(OpLogActionType.DELETE, DbMOpLogEnum.DeleteDataSource.getOpDesc(), params), appID);
        } catch (AbstractIntegratedException e) {
            tx.markRollback();
            throw e;
        } catch (SQLException e) {
            tx.markRollback();
            throw new DBManageException(e);
        } catch (Exception e) {
            tx.markRollback();
            throw new DBManageException(e);
        } finally {
            tx.end();
        }
    }

    /**
     * Loads every connection from loadDBConnWithBizMeta before deleting, because names and file
     * URLs are needed after the rows are gone. Ids missing from that list are still deleted but
     * get no file cleanup, reference update or log entry. Runs in the caller's transaction.
     */
    public void deleteDBConnectionsWithoutTx(List<String> dbInfoIds, String appID)
            throws AbstractIntegratedException, SQLException, ModelParseException, XmlParsingException, IOException, InstantiationException, IllegalAccessException {
        List<DBConnectionPO> dbInfoPOs = this.getDBConnectionDao().loadDBConnWithBizMeta();
        Map<String, String> dbNameMap = new HashMap<String, String>(dbInfoPOs.size());
        this.getDBConnectionDao().deleteDBConnections(dbInfoIds);
        List<DBConnectionPO> updateRefList = new ArrayList<DBConnectionPO>(10);
        for (DBConnectionPO po : dbInfoPOs) {
            // Names are mapped for every loaded connection, but later only the deleted ids are
            // looked up.
            dbNameMap.put(po.getId(), po.getName());
            DBConnection db = po.toDBConnection();
            AbstractSource source = db.getDbSource();
            if (dbInfoIds.contains(po.getId())) {
                if (source instanceof IFileSavable) {
                    deleteDBSourceFile(source);
                }
                updateRefList.add(po);
            }
        }
        SourceRefDao sourceRefDao = SourceRefProviderFactory.getSourceRefDao(dbExecutor);
        // The batch path update runs only when at least one deleted connection matched and a
        // SourceRefDao is available.
        if (!updateRefList.isEmpty() && sourceRefDao != null) {
            sourceRefDao.batchUpdatePathByRefId(updateRefList, this.userContext.getUserId());
        }
        List<String> params = new ArrayList<>(1);
        // One single-element params list is cleared and refilled for each deleted id that has a
        // known name.
        for (String dbInfoId : dbInfoIds) {
            params.clear();
            String name = dbNameMap.get(dbInfoId);
            if (name != null) {
                params.add(name);
                OpLogUtil.addLog(new OpLogBO(OpLogActionType.DELETE, DbMOpLogEnum.DeleteDataSource.getOpDesc(), params), appID);
            }
        }
    }

    public void deleteDBConnRefWithoutTx(String refFromId, RefFromType refFromType)
            throws AbstractIntegratedException, SQLException {
        this.getDBConnectionDao().deleteDBRefInfo(refFromId, refFromType);
    }

    public void deleteDBConnRefWithoutTx(List<String> refFromIds, RefFromType refFromType)
            throws AbstractIntegratedException, SQLException {
        this.getDBConnectionDao().deleteDBRefInfo(refFromIds, refFromType);
    }

    /**
     * Uniqueness checks ignore the row being updated. The name check is skipped for DBCenter
     * sources. The old source file is deleted after the update succeeds if the new one differs, and
     * the new one is saved under the same connection id.
     */
    public DBConnection updateDBConnection(DBConnection dbConnection, boolean isPwdUpdated, String appID)
            throws AbstractIntegratedException, DBManageException {
        boolean sourceChanged = false;
        String userId = this.userContext.getUserId();
        DBConnectionPO oldDBPO;
        try {
            // Throws DBInfoNotFoundException before any other check if the id is unknown. The old
            // row supplies the create time, creator and previous name.
            oldDBPO = checkDBConnectionExist(dbConnection.getId());
        } catch (SQLException e) {
            throw new DBManageException(e);
        }
        try {
            DBConnectionPO dbConnectionExist = this.getDBConnectionDao().loadDBConnectionByHashCode(dbConnection.getDBHashCode(), userId);
            // A hash-code match on the connection's own id is allowed, so saving unchanged
            // settings passes.
            if (dbConnectionExist != null && !dbConnectionExist.getId().equals(dbConnection.getId())) {
                throw new DBDuplicateHashcodeException(dbConnectionExist.getName());
            }

            if (!dbConnection.isDBCenterSource()) {
                String name = dbConnection.getName();
                // Unlike saveDBConnection, a blank name is still looked up here.
                dbConnectionExist = this.getDBConnectionDao().loadDBConnectionByName(name);
                if (dbConnectionExist != null && !dbConnectionExist.getId().equals(dbConnection.getId())) {
                    throw new DBDuplicateNameException();
                }
            }
        } catch (SQLException e) {
            throw new DBManageException(e);
        }
        DBConnection oldDBConnection = null;
        try {
            // Converted outside the transaction. Its source is compared with the new one
            // afterwards to decide on file deletion and the edit log.
            oldDBConnection = oldDBPO.toDBConnection();
        } catch (Exception e) {
            throw new DBManageException(e);
        }
        AbstractSource oldDbSource = oldDBConnection.getDbSource();
        dbConnection.setModifierId(userId);

        List<IFile> saveQingFiles = new ArrayList<IFile>();

        try {
            this.tx.beginRequired();
            AbstractSource source = dbConnection.getDbSource();
            if (source instanceof IFileSavable) {
                // Saves under the existing connection id, so a new upload becomes a file resource
                // owned by this connection.
                saveDBSourceFile(dbConnection.getId(), source, saveQingFiles);
            }

            // An unedited password is the placeholder, and the stored password of this same
            // connection is copied back in.
            if (isPwdUpdated == false) {
                getActualPassword(source, dbConnection.getId());
            }

            final Date date = new Date();
            DBConnectionPO dbPO = dbConnection.toPO();
            dbPO.setModifyTime(date);
            this.getDBConnectionDao().updateDBConnection(dbPO);
            // References that point at this connection get its new hash code, so hash-based
            // lookups and repairRefByHashCode keep finding it.
            this.getDBConnectionDao().updateRefHashCodeByToId(dbPO.getId(), dbPO.getDBHashCode());
            SourceRefDao sourceRefDao = SourceRefProviderFactory.getSourceRefDao(dbExecutor);
            if (sourceRefDao != null) {
                sourceRefDao.updateHashCodeByRefId(dbPO.getId(), dbPO.getDBHashCode(), this.userContext.getUserId());
            }

            // Create time and creator come from the stored row, not from the incoming object.
            dbConnection.setCreateTime(oldDBPO.getCreateTime().getTime());
            dbConnection.setCreatorName(IntegratedHelper.getUserName(oldDBPO.getCreatorId()));
            dbConnection.setModifyTime(date.getTime());
            dbConnection.setModifierName(IntegratedHelper.getUserName(dbConnection.getModifierId()));
            replacePasswordWithUUID(dbConnection.getDbSource());
            // A difference between the old and new source hash codes is what triggers the edit log
            // below.
            String newSourceHashCode = source.getSourceHashCode();
            String oldSourceHashCode = oldDbSource.getSourceHashCode();
            sourceChanged = !oldSourceHashCode.equals(newSourceHashCode);
        } catch (AbstractIntegratedException e) {
            FileFactory.clearFile(saveQingFiles);
            tx.markRollback();
            throw e;
        } catch (SQLException e) {
            FileFactory.clearFile(saveQingFiles);
            tx.markRollback();
            throw new DBManageException(e);
        } catch (Exception e) {
            FileFactory.clearFile(saveQingFiles);
            tx.markRollback();
            throw new DBManageException(e);
        } finally {
            tx.end();
        }
        AbstractSource newDbSource = dbConnection.getDbSource();
        // The old file is removed when the new source has no file or a different URL, for example
        // after a fresh upload whose URL saveDBSourceFile rewrote. An unchanged URL keeps the
        // file. This runs only after the transactional block succeeded, so a failed update never
        // loses the old file.
        if (oldDbSource instanceof IFileSavable && !(newDbSource instanceof IFileSavable
                && Objects.equals(((IFileSavable) oldDbSource).getFileUrl(), ((IFileSavable) newDbSource).getFileUrl()))) {
            deleteDBSourceFile(oldDbSource);
        }
        if (sourceChanged) {
            List<String> params = Collections.singletonList(dbConnection.getName());
            OpLogUtil.addLog(new OpLogBO(OpLogActionType.EDIT, DbMOpLogEnum.EditDataSource.getOpDesc(), params), appID);
        }
        // A rename gets its own log entry with the old and new names. The old name must be
        // non-null because equals is called on it.
        if (!oldDBPO.getName().equals(dbConnection.getName())) {
            List<String> params = Arrays.asList(oldDBPO.getName(), dbConnection.getName());
            OpLogUtil.addLog(new OpLogBO(OpLogActionType.EDIT, DbMOpLogEnum.EditDataSourceRenameParam.getOpDesc(), params), appID);
        }
        // After a successful update, DBCenter sources are passed to
        // BizSourceInfoCollector.collect.
        if (dbConnection.isDBCenterSource()) {
            BizSourceInfoCollector.collect(dbConnection.getDbSource());
        }
        return dbConnection;
    }

    /**
     * Returns the stored row or throws DBInfoNotFoundException, so callers can use the result
     * without a null check.
     */
    private DBConnectionPO checkDBConnectionExist(String dbConnId)
            throws DBManageException, AbstractIntegratedException, SQLException {
        DBConnectionPO oldDBPO = this.getDBConnectionDao().loadDBConnection(dbConnId);
        if (oldDBPO == null) {
            throw new DBInfoNotFoundException();
        }
        return oldDBPO;
    }

    /**
     * Asks the provider registered for the reference's from-type for display details. Factory
     * failures become IntegratedRuntimeException, and a missing provider yields an empty list.
     */
    private List<DBRefInfoVO> getDBRefInfo(DBRefInfo dbRefInfo)
            throws AbstractIntegratedException, SQLException {
        List<DBRefInfoVO> dbRefInfoVOs = new ArrayList<DBRefInfoVO>();
        IProviderDBRefDetail provider = null;
        try {
            provider = DBRefDetailProviderFactory.getDBRefDetailProvider(dbRefInfo.getFromType(),
                    this.dbExecutor, this.tx, this.userContext);
        } catch (Exception e) {
            throw new IntegratedRuntimeException(e);
        }
        if (provider != null) {
            dbRefInfoVOs = provider.getDBRefDetail(dbRefInfo);
        }
        return dbRefInfoVOs;
    }

    /**
     * Appends the details for each reference to dbRefInfoVOs in input order; null or empty results
     * are skipped.
     */
    private void collectDBInfos(List<DBRefInfoVO> dbRefInfoVOs, List<DBRefInfo> dbRefInfos)
            throws AbstractIntegratedException, SQLException {
        for (DBRefInfo dbRefInfo : dbRefInfos) {
            List<DBRefInfoVO> dbRefInfoVOList = getDBRefInfo(dbRefInfo);
            if (dbRefInfoVOList == null || dbRefInfoVOList.isEmpty()) {
                continue;
            }
            dbRefInfoVOs.addAll(dbRefInfoVOList);
        }
    }

    /**
     * Gathers both regular and modeler references that point at refToId, resolves their details
     * and sorts them newest first. Each detail needs a non-null create time for the comparator.
     */
    public List<DBRefInfoVO> loadDBRefInfo(String refToId)
            throws AbstractIntegratedException, SQLException {
        List<DBRefInfo> dbRefInfos = this.getDBConnectionDao().loadDBRefInfo(refToId);
        List<DBRefInfoVO> dbRefInfoVOs = new ArrayList<DBRefInfoVO>();
        collectDBInfos(dbRefInfoVOs, dbRefInfos);

        List<DBRefInfo> modelerDBRefInfos = this.getDBConnectionDao().loadModelDBRefInfo(refToId);
        collectDBInfos(dbRefInfoVOs, modelerDBRefInfos);
        Collections.sort(dbRefInfoVOs, new Comparator<DBRefInfoVO>() {
            @Override
            public int compare(DBRefInfoVO o1, DBRefInfoVO o2) {
                Long createTime1 = o1.getCreateTime();
                Long createTime2 = o2.getCreateTime();
                return createTime2.compareTo(createTime1);
            }
        });
        return dbRefInfoVOs;
    }

    public List<DBRefInfo> loadDBRefInfoByFromId(String refFromId, RefFromType refFromType)
            throws AbstractIntegratedException, SQLException {
        return this.getDBConnectionDao().loadDBRefInfoByFromId(refFromId, refFromType);
    }

    /**
     * Restores the stored password when the incoming one is the placeholder. It decodes the Base64
     * value, and if that splits into five dash-separated parts, copies the password of connection
     * dbConnectId. Sources that are not DBSource, real passwords and unknown ids leave the source
     * unchanged. For example, a placeholder encoding 123e4567-e89b-12d3-a456-426614174000 decodes
     * back to that string, which has five parts.
     */
    public void getActualPassword(AbstractSource source, String dbConnectId)
            throws AbstractIntegratedException, SQLException, ModelParseException, XmlParsingException, IOException {
        if (source instanceof DBSource) {
            DBSource dbSource = (DBSource) source;
            String encodePwd = dbSource.getPassword();
            // new String without a charset uses the platform default when turning the decoded
            // bytes into text.
            String pwd = new String(Base64.decodeBase64(encodePwd));
            if (isUUID(pwd)) {
                DBConnectionPO dbConnectionPO = this.getDBConnectionDao().loadDBConnection(dbConnectId);
                if (dbConnectionPO != null) {
                    DBConnection dbConnection = dbConnectionPO.toDBConnection();
                    DBSource dbSourceRaw = (DBSource) dbConnection.getDbSource();
                    dbSource.setPassword(dbSourceRaw.getPassword());
                }
            }
        }
    }

    /**
     * Overwrites the password on the given object with Base64 of a fresh random UUID, which is the
     * form getActualPassword recognises when the object comes back. Other source kinds are left as
     * they are.
     */
    public void replacePasswordWithUUID(AbstractSource source) {
        if (source instanceof DBSource) {
            DBSource dbSource = (DBSource) source;
            dbSource.setPassword(StringUtils.encodeToBase64String(UUID.randomUUID().toString()));
        }
    }

    /**
     * Does nothing if the URL already names a persistent data-source file, so re-saving an
     * unchanged connection does not copy the file again. Otherwise it creates a persistent file
     * owned by fileResFromId and fills it from the upload temp area. The copy is recorded for
     * cleanup, and the source's URL switched to the persistent name, only when that temp file
     * exists.
     */
    private void saveDBSourceFile(String fileResFromId, AbstractSource source, List<IFile> saveQingFiles) throws IOException {
        if (source instanceof IFileSavable) {
            String tempFilePathName = ((IFileSavable) source).getFileUrl();
            String displayName = ((IFileSavable) source).getFileName();
            IFileVisitor file = FileFactory.newFileVisitor(PersistentFileType.DATAMODELING_DS, tempFilePathName);
            if (!file.exists()) {
                FileResourceInfo resourceInfo = new FileResourceInfo();
                resourceInfo.setDisplayName(displayName);
                resourceInfo.setFromId(fileResFromId);
                resourceInfo.setFromType(ResourceFromType.MACRO);
                IFile qingFile = FileFactory.newPersistentFile(this.userContext, resourceInfo, PersistentFileType.DATAMODELING_DS);
                IFileVisitor fileTemp = FileFactory.newFileVisitor(TempFileType.UPLOAD, tempFilePathName);
                if (fileTemp.exists()) {
                    FileFactory.copy(fileTemp, qingFile, true);
                    saveQingFiles.add(qingFile);
                    ((IFileSavable) source).setFileName(displayName);
                    ((IFileSavable) source).setFileUrl(qingFile.getName());
                }
            }
        }
    }

    /**
     * Deletes the persistent data-source file named by the source's URL. The cast throws
     * ClassCastException unless the caller passes an IFileSavable.
     */
    private void deleteDBSourceFile(AbstractSource source) {
        String filePath = ((IFileSavable) source).getFileUrl();
        IFileUpdater fileUpdater = FileFactory.newFileUpdater(this.userContext,
                PersistentFileType.DATAMODELING_DS, filePath);
        fileUpdater.delete();
    }

    /**
     * Builds the next candidate name. For example, sales becomes sales_1, and sales_1 becomes
     * sales_2.
     */
    private String addNameSuffix(String name) {
        String newName = null;
        // The check is greater than 0, not 0 or more, so a name whose only underscore is its first
        // character, such as _5, becomes _5_1.
        if (name.lastIndexOf("_") > 0) {
            String indexStr = name.substring(name.lastIndexOf("_") + 1, name.length());
            newName = name.substring(0, name.lastIndexOf("_"));
            try {
                // A numeric tail is incremented, so sales_9 becomes sales_10. Integer.MAX_VALUE
                // wraps to a negative number, and digit strings too long for an int fall through
                // to the catch.
                Integer index = Integer.parseInt(indexStr);
                newName = newName + "_" + (index = Integer.valueOf(index.intValue() + 1));
            } catch (NumberFormatException e) {
                // A tail that is not a number is kept and 1 is appended: sales_x becomes
                // sales_x_1, and sales_ becomes sales__1.
                newName = name + "_" + 1;
            }
        } else {
            newName = name + "_" + 1;
        }
        return newName;
    }

    /**
     * Connection references with this hash code whose target id no longer loads are re-pointed to
     * dbConn. The DAO update runs once for each such dangling reference found. Source references
     * are re-pointed by hash code for the current user without that check.
     */
    private void repairRefByHashCode(DBConnection dbConn)
            throws AbstractIntegratedException, SQLException, InstantiationException, IllegalAccessException {
        String hashCode = dbConn.getDBHashCode();
        List<DBRefInfo> dbRefInfos = this.getDBConnectionDao().loadDBRefInfoByHashCode(hashCode);
        for (DBRefInfo dbRefInfo : dbRefInfos) {
            String toId = dbRefInfo.getToId();
            DBConnectionPO dbPO = this.getDBConnectionDao().loadDBConnection(toId);
            if (dbPO == null) {
                this.getDBConnectionDao().updateRefToIdByHashCode(dbConn.getId(), hashCode);
            }
        }
        SourceRefDao sourceRefDao = SourceRefProviderFactory.getSourceRefDao(dbExecutor);
        if (sourceRefDao != null) {
            sourceRefDao.updateRefToIdByHashCode(dbConn.getId(), hashCode, this.userContext.getUserId());
        }
    }

    /**
     * Only counts the dash-separated parts, and exactly five means placeholder. split drops
     * trailing empty strings, so a-b-c-d- has four parts while a--b-c-d has five.
     */
    private boolean isUUID(String uuid) {
        String[] components = uuid.split("-");
        return components.length == 5;
    }

    /**
     * dbConn.isShared() is read as the current sharing state and bAuthToAll as the requested one.
     * For specific grants, the permission rows are replaced with rows built from dbConn's users
     * and roles, and users who gained or lost access are notified. Sharing with all only writes
     * the flag and sends no messages. Logs record a mode switch and, for specific grants, changed
     * permission ids.
     */
    public void saveOrUpdateDBPermissionInfo(DBConnection dbConn, boolean bAuthToAll, String appId)
            throws AbstractIntegratedException, SQLException, DBManageException {
        String dbConnId = dbConn.getId();
        try {
            this.tx.beginRequired();
            // Stays empty when sharing with all, so isAuthContentChange then compares the current
            // rows against nothing and reports a change whenever any rows exist.
            List<DBPermissionInfo> oldConnPermissionInfos = new ArrayList<>(10);
            try {
                checkDBConnectionExist(dbConnId);
            } catch (SQLException e) {
                throw new DBManageException(e);
            }
            boolean oldSharedAll = dbConn.isShared();
            boolean authTypeChanged = bAuthToAll != oldSharedAll;
            if (!bAuthToAll) {
                List<DBPermissionInfo> dbPermissionInfos = buildDBPermissionInfo(dbConn);
                oldConnPermissionInfos = this.getDBPermissionDao().loadDBPermissionInfo(dbConn.getId());
                // The char flag is written as '0' for specific grants before the rows, and as '1'
                // below for sharing with all.
                this.getDBPermissionDao().saveOrUpdateDBPermissionInfo(dbConnId, '0');
                this.getDBPermissionDao().saveOrUpdateDBPermissionInfo(dbConnId, dbPermissionInfos);
                // The old rows were loaded before the rewrite so the notifications can compare old
                // and new grantees.
                saveMessage(dbPermissionInfos, oldConnPermissionInfos, dbConn, appId);
            } else {
                this.getDBPermissionDao().saveOrUpdateDBPermissionInfo(dbConnId, '1');
            }
            List<String> params = Collections.singletonList(dbConn.getName());
            if (authTypeChanged) {
                if (bAuthToAll) {
                    OpLogUtil.addLog(new OpLogBO(OpLogActionType.EDIT,
                            DbMOpLogEnum.EditDataSourceAuthAll.getOpDesc(), params), appId);
                } else {
                    OpLogUtil.addLog(new OpLogBO(OpLogActionType.EDIT,
                            DbMOpLogEnum.EditDataSourceAuthSpecific.getOpDesc(), params), appId);
                    // Called after the rewrite, so it compares the rows stored now against the
                    // list loaded earlier.
                    if (isAuthContentChange(dbConnId, oldConnPermissionInfos)) {
                        OpLogUtil.addLog(new OpLogBO(OpLogActionType.EDIT,
                                DbMOpLogEnum.EditDataSourceAuthChange.getOpDesc(), params), appId);
                    }
                }

            } else if (isAuthContentChange(dbConnId, oldConnPermissionInfos)) {
                OpLogUtil.addLog(new OpLogBO(OpLogActionType.EDIT,
                        DbMOpLogEnum.EditDataSourceAuthChange.getOpDesc(), params), appId);
            }
        } catch (AbstractIntegratedException e) {
            tx.markRollback();
            throw e;
        } catch (SQLException throwables) {
            tx.markRollback();
            throw throwables;
        } finally {
            tx.end();
        }
    }

    /**
     * Compares permission row ids as sets: old {a,b} and new {a} differ, while {a,b} and {b,a} do
     * not. A load failure is logged and counts as no rows.
     */
    private boolean isAuthContentChange(String connId, List<DBPermissionInfo> oldDBPermissionInfos) {
        List<DBPermissionInfo> dbPermissionInfos = new ArrayList<>(10);
        try {
            dbPermissionInfos = this.getDBPermissionDao().loadDBPermissionInfo(connId);
        } catch (SQLException | AbstractIntegratedException e) {
            LogUtil.error("load db conn perm info error when oplog");
        }
        Set<String> newPermId = new HashSet<>(16);
        for (DBPermissionInfo dbPermissionInfo : dbPermissionInfos) {
            newPermId.add(dbPermissionInfo.getId());
        }
        Set<String> oldPermId = new HashSet<>(16);
        for (DBPermissionInfo dbPermissionInfo : oldDBPermissionInfos) {
            oldPermId.add(dbPermissionInfo.getId());
        }
        return !newPermId.containsAll(oldPermId) || !oldPermId.containsAll(newPermId);
    }

    /**
     * Keys each grant by its type followed by its viewer id; for example, type 1 with viewer r7
     * gives 1r7. Viewers only in the new list get one granted message and viewers only in the old
     * list get one revoked message, with role grants expanded to their users. Nothing is saved
     * when both receiver lists are empty.
     */
    private void saveMessage(List<DBPermissionInfo> newDbPermissionInfos, List<DBPermissionInfo> oldDbPermissionInfos,
                             DBConnection dbConn, String appId) throws AbstractIntegratedException, SQLException {
        Map<String, DBPermissionInfo> oldDbPermissionInfoMap = new HashMap<>(16);
        Map<String, DBPermissionInfo> newDbPermissionInfoMap = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(oldDbPermissionInfos)) {
            for (DBPermissionInfo dbPermissionInfo : oldDbPermissionInfos) {
                oldDbPermissionInfoMap.put(dbPermissionInfo.getType() + dbPermissionInfo.getViewerId(), dbPermissionInfo);
            }
        }
        if (CollectionUtils.isNotEmpty(newDbPermissionInfos)) {
            for (DBPermissionInfo dbPermissionInfo : newDbPermissionInfos) {
                newDbPermissionInfoMap.put(dbPermissionInfo.getType() + dbPermissionInfo.getViewerId(), dbPermissionInfo);
            }
        }
        List<String> delReceiverIdList = getReceiverIdList(oldDbPermissionInfos, newDbPermissionInfoMap);
        List<String> addReceiverIdList = getReceiverIdList(newDbPermissionInfos, oldDbPermissionInfoMap);
        List<SaveMessageVo> saveMessageVoList = new ArrayList<SaveMessageVo>(10);
        String userName = IntegratedHelper.getUserName(this.userContext.getUserId());
        // Localized title in which $param1 is the acting user's name and $param2 is the connection
        // name; the revoke title below takes them the other way round.
        String messageTitleAuthDB = Messages.getMLS(this.userContext, "messageTitleAuthDB",
                "\u201c$param1\u201d\u5df2\u5c06\u516c\u5171\u6570\u636e\u6e90\u201c$param2\u201d\u7684\u8fde\u63a5\u6743\u9650\u6388\u6743\u7ed9\u60a8",
                Messages.ProjectName.ABI_BIZ_COMMON).replace("$param1",
                userName).replace("$param2", dbConn.getName());
        String messageTitleDelDB = Messages.getMLS(this.userContext, "messageTitleDelDB",
                "\u60a8\u7684\u516c\u5171\u6570\u636e\u6e90\u201c$param1\u201d\u7684\u8fde\u63a5\u6743\u9650\u5df2\u88ab\u201c$param2\u201d\u53d6\u6d88",
                Messages.ProjectName.ABI_BIZ_COMMON).replace("$param1",
                dbConn.getName()).replace("$param2", userName);
        // SuperQuery sources use their own operation types, and all other sources use the database
        // ones.
        if (dbConn.getDbSource() != null && dbConn.getDbSource() instanceof SuperQuerySource) {
            addMessage(dbConn, messageTitleAuthDB, OperTypeEnum.AUTH_PUBLIC_SQ, addReceiverIdList, saveMessageVoList, appId);
            addMessage(dbConn, messageTitleDelDB, OperTypeEnum.DEL_AUTH_PUBLIC_SQ, delReceiverIdList, saveMessageVoList, appId);
        } else {
            addMessage(dbConn, messageTitleAuthDB, OperTypeEnum.AUTH_PUBLIC_DB, addReceiverIdList, saveMessageVoList, appId);
            addMessage(dbConn, messageTitleDelDB, OperTypeEnum.DEL_AUTH_PUBLIC_DB, delReceiverIdList, saveMessageVoList, appId);
        }

        if (CollectionUtils.isNotEmpty(saveMessageVoList)) {
            getMessageDomain().saveMessageListNoTx(saveMessageVoList);
        }
    }

    /**
     * Collects receivers for the entries whose type-plus-viewer key is missing from the map. Type
     * 1 rows expand to the role's user ids, and any other type is taken as a user id. A user
     * reached through two roles appears twice.
     */
    private List<String> getReceiverIdList(List<DBPermissionInfo> dbPermissionInfoList, Map<String, DBPermissionInfo> dbPermissionInfoMap) throws IntegratedRuntimeException {
        List<String> receiverIdList = new ArrayList<>(10);

        for (DBPermissionInfo dbPermissionInfo : dbPermissionInfoList) {
            String oldKey = dbPermissionInfo.getType() + dbPermissionInfo.getViewerId();
            DBPermissionInfo dbPermissionInfoFromMap = dbPermissionInfoMap.get(oldKey);
            if (dbPermissionInfoFromMap != null) {
                continue;
            }
            if (dbPermissionInfo.getType() == 1) {
                receiverIdList.addAll(IntegratedHelper.getUserIdsByRoleId(dbPermissionInfo.getViewerId()));
            } else {
                receiverIdList.add(dbPermissionInfo.getViewerId());
            }
        }

        return receiverIdList;
    }

    /**
     * Builds one message for all receivers and skips it when the list is empty. The message id
     * comes from the executor for the message table. The body is the operation type's enum name as
     * bytes in the platform charset. BizType is AUTH_PUBLIC_DB for both database and SuperQuery
     * sources.
     */
    private void addMessage(DBConnection dbConn, String messageTitle, OperTypeEnum operType, List<String> coopReceiverIdList, List<SaveMessageVo> saveMessageVoList, String appId) {
        if (CollectionUtils.isNotEmpty(coopReceiverIdList)) {
            String messageId = this.dbExecutor.genStringId("T_ABI_MESSAGE");
            SaveMessageVo saveMessageVo = new SaveMessageVo();
            saveMessageVo.setMessageId(messageId);
            saveMessageVo.setMessageTitle(messageTitle);
            saveMessageVo.setMessageLevel(MessageLevelTypeEnum.NORMAL_LEVEL);
            saveMessageVo.setReceiverIdList(coopReceiverIdList);
            saveMessageVo.setMessageType(MessageTypeEnum.BIZ_NEWS);
            saveMessageVo.setBizType(BizTypeEnum.AUTH_PUBLIC_DB);
            saveMessageVo.setBizId(dbConn.getId());
            saveMessageVo.setMessageContent(operType.name().getBytes());
            saveMessageVoList.add(saveMessageVo);
        }
    }

    /**
     * Fills dbConn's users and roles with the recorded grants whose user or role is still valid,
     * each paired with its display name.
     */
    public void loadDBPermissionInfo(DBConnection dbConn) throws AbstractIntegratedException, DBManageException {
        try {
            List<DBPermissionInfo> connPermissionInfos = this.getDBPermissionDao()
                    .loadDBPermissionInfo(dbConn.getId());
            List<List<String>> availablePermissionId = getAvailablePermissionId(connPermissionInfos);
            setRoleAndUser(connPermissionInfos, dbConn, availablePermissionId);
        } catch (SQLException e) {
            throw new DBManageException(e);
        }
    }

    /**
     * Returns a two-element list with valid user ids at index 0 and valid role ids at index 1. Ids
     * are de-duplicated through sets before validation, so the order of the result is whatever
     * IntegratedHelper returns.
     */
    private static List<List<String>> getAvailablePermissionId(List<DBPermissionInfo> permissionInfo) throws IntegratedRuntimeException {
        List<List<String>> availablePermission = new ArrayList<List<String>>(10);
        List<List<String>> roleAndUserId = getRoleAndUserId(permissionInfo);
        Set<String> userIds = new HashSet<>(roleAndUserId.get(0));
        Set<String> roleIds = new HashSet<>(roleAndUserId.get(1));
        List<String> newUserIds = IntegratedHelper.getValidUserIds(new ArrayList<>(userIds));
        List<String> newRoleIds = IntegratedHelper.getValidRoleIds(new ArrayList<>(roleIds));
        availablePermission.add(newUserIds);
        availablePermission.add(newRoleIds);
        return availablePermission;
    }

    /**
     * A null permission list leaves users and roles unset. Grants are kept in stored order and
     * filtered against the valid ids, so a viewer granted twice appears twice.
     */
    private void setRoleAndUser(List<DBPermissionInfo> permissionInfos, DBConnection vo, List<List<String>> availablePermissionId) throws IntegratedRuntimeException {

        if (permissionInfos == null) {
            return;
        }

        List<ValueTextPair> users = new ArrayList<ValueTextPair>();
        List<ValueTextPair> roles = new ArrayList<ValueTextPair>();


        List<List<String>> roleAndUserId = getRoleAndUserId(permissionInfos);
        List<String> userIds = roleAndUserId.get(0);
        List<String> roleIds = roleAndUserId.get(1);

        List<String> newUserIds = availablePermissionId.get(0);
        List<String> newRoleIds = availablePermissionId.get(1);

        if (userIds != null && userIds.size() > 0) {
            for (int i = 0; i < userIds.size(); i++) {
                if (newUserIds.contains(userIds.get(i))) {
                    ValueTextPair pairUser = new ValueTextPair();
                    String userId = userIds.get(i);
                    String userName = IntegratedHelper.getUserName(userId);
                    pairUser.setText(userName);
                    pairUser.setValue(userId);
                    users.add(pairUser);
                }
            }
        }
        if (roleIds != null && roleIds.size() > 0) {
            for (int i = 0; i < roleIds.size(); i++) {
                if (newRoleIds.contains(roleIds.get(i))) {
                    ValueTextPair pairRole = new ValueTextPair();
                    String roleId = roleIds.get(i);
                    String roleName = IntegratedHelper.getRoleName(roleId);
                    pairRole.setValue(roleId);
                    pairRole.setText(roleName);
                    roles.add(pairRole);
                }
            }
        }
        vo.setUsers(users);
        vo.setRoles(roles);

    }

    /**
     * Splits grants by type into [userIds, roleIds], keeping order and duplicates; types other
     * than 0 and 1 are dropped.
     */
    private static List<List<String>> getRoleAndUserId(List<DBPermissionInfo> permissionInfos) {
        List<String> userIds = new ArrayList<String>(10);
        List<String> roleIds = new ArrayList<String>(10);
        for (DBPermissionInfo permissionInfo : permissionInfos) {
            int permType = permissionInfo.getType();
            if (permType == 0) {
                String userId = permissionInfo.getViewerId();
                userIds.add(userId);
            } else if (permType == 1) {
                String roleId = permissionInfo.getViewerId();
                roleIds.add(roleId);
            }
        }
        List<List<String>> roleAndUser = new ArrayList<List<String>>();
        roleAndUser.add(userIds);
        roleAndUser.add(roleIds);
        return roleAndUser;
    }


    /**
     * Users become type 0 rows and roles type 1 rows, the same codes that getRoleAndUserId and
     * isDBConnHasPermission read.
     */
    protected List<DBPermissionInfo> buildDBPermissionInfo(DBConnection vo) {
        List<DBPermissionInfo> permInfos = new ArrayList<DBPermissionInfo>();
        String dbInfoId = vo.getId();
        List<ValueTextPair> userPair = vo.getUsers();
        buildPermInfos(dbInfoId, userPair, 0, permInfos);
        List<ValueTextPair> rolePair = vo.getRoles();
        buildPermInfos(dbInfoId, rolePair, 1, permInfos);
        return permInfos;
    }

    /**
     * Each pair gets a fresh random UUID as its id, so rebuilt grants never keep earlier ids. All
     * rows from one call share one timestamp, and a null or empty list adds nothing.
     */
    private void buildPermInfos(String dbInfoId, List<ValueTextPair> pairs, int type, List<DBPermissionInfo> permInfos) {
        DBPermissionInfo permInfo = null;
        if (pairs == null || pairs.isEmpty()) {

            return;
        }
        Date date = new Date();
        for (Iterator<ValueTextPair> iter = pairs.iterator(); iter.hasNext(); ) {
            ValueTextPair pair = iter.next();
            permInfo = new DBPermissionInfo();
            permInfo.setId(UUID.randomUUID().toString());
            permInfo.setDbinfoId(dbInfoId);
            permInfo.setViewerId(pair.getValue());
            permInfo.setType(type);
            permInfo.setCreatorId(userContext.getUserId());
            permInfo.setCreateTime(date);
            permInfos.add(permInfo);
        }
    }

    /**
     * Narrows the user's visible connections, with open-API sources excluded, to plain database
     * sources whose type is in the fixed list below; all other source kinds are dropped.
     */
    public List<DBConnection> modelSetLoadDBConnections() throws AbstractIntegratedException, SQLException, DBManageException, ModelParseException, IOException, XmlParsingException {
        List<DBConnection> list = new ArrayList<DBConnection>();
        List<DBConnection> dbConnections = this.loadDBConnections(this.userContext.getUserId());
        DBType[] supportSourceType = {DBType.MYSQL, DBType.SQLSERVER, DBType.ORACLE, DBType.POSTGRESQL, DBType.GREENPLUM,
                DBType.ACCESS, DBType.DM, DBType.DB2, DBType.HIVE, DBType.HANA, DBType.DORIS, DBType.SQLITE, DBType.ODPS,
                DBType.REDSHIFT, DBType.SYBASE, DBType.TIDB, DBType.GAUSSDB, DBType.APACHEDRILL, DBType.SPARKSQL, DBType.SYBASEIQ,
                DBType.IMPALA, DBType.KYLIN, DBType.KINGBASE, DBType.TDSQL, DBType.GBASE, DBType.VASTBASE, DBType.YASHANDB, DBType.CLICKHOUSE};
        // The array is wrapped only for contains, which scans the list once per connection.
        List<DBType> dbTypes = Arrays.asList(supportSourceType);
        for (DBConnection dbConnection : dbConnections) {
            if (dbConnection.isDBSource()) {
                DBSource dbSource = (DBSource) dbConnection.getDbSource();
                if (dbTypes.contains(dbSource.getDbType())) {
                    list.add(dbConnection);
                }
            }
        }
        return list;
    }


}
