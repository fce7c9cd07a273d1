/*
 * Stores and reloads the dashboard snapshot that a timed push renders, keyed by a source id plus a
 * source type. insert first checks that the theme exists. It then decodes the caller's scene
 * model, saves it together with the current dashboard stream, and hands each reference the model
 * yields to the handler for that reference's type. loadPublishDashboardModel reverses this: it
 * reads the stored content, re-links its references from the stored reference rows, and loads each
 * referenced control's content into a ModelBook keyed by uid. Every DAO and handler is created
 * lazily from the one dbExecutor and cached on the instance, with no synchronization.
 */
package com.dornemex.abi.publish.target.dsbtimingpush.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.dashboard.dao.DashboardDao;
import com.dornemex.abi.dashboard.dao.DashboardSerializationUtil;
import com.dornemex.abi.dashboard.model.DashboardModel;
import com.dornemex.abi.dashboard.model.DashboardModelUtil;
import com.dornemex.abi.dashboard.model.ModelJsonDecoder;
import com.dornemex.abi.dashboard.model.ReferenceMap;
import com.dornemex.abi.dashboard.reference.IRefHandler;
import com.dornemex.abi.dashboard.reference.ITimingPushable;
import com.dornemex.abi.dashboard.reference.impl.RefHandlerFactory;
import com.dornemex.abi.manage.dao.IThemeDao;
import com.dornemex.abi.manage.dao.impl.ThemeDaoImpl;
import com.dornemex.abi.manage.exception.EncryptedLicenseCheckException;
import com.dornemex.abi.manage.model.ThemePO;
import com.dornemex.abi.publish.exception.PublishEncryptedLicenseException;
import com.dornemex.abi.publish.exception.PublishException;
import com.dornemex.abi.publish.exception.PublishSourceDsbNotExistException;
import com.dornemex.abi.publish.model.PublishDashboardModel;
import com.dornemex.abi.publish.target.dsbtimingpush.dao.DsbTimingPushDao;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 仪表板定时推送domain
 *
 */
public class DsbTimingPushDomain
{
    /**
     * Shared by every DAO and reference handler this domain builds, so they all run on the same
     * executor.
     */
    private IDBExecutor dbExecutor;

    private UserContext userContext;

    private ITransactionManagement tx;

    private DsbTimingPushDao dsbTimingPushDao;

    private IThemeDao iThemeDao;

    private DashboardDao dashboardDao;

    /**
     * Per-instance cache of one handler per reference type, filled on demand by getRefHandler.
     */
    private Map<RefTypeEnum, IRefHandler> refHandlerMap;

    public DsbTimingPushDomain(IDBExecutor dbExecutor, UserContext userContext, ITransactionManagement tx)
    {
        this.dbExecutor = dbExecutor;
        this.userContext = userContext;
        this.tx = tx;
    }

    /**
     * Builds the DAO on first use; later calls return the same instance.
     */
    private DsbTimingPushDao getDsbTimingPushDao()
    {
        if (this.dsbTimingPushDao == null)
        {
            this.dsbTimingPushDao = new DsbTimingPushDao(this.dbExecutor);
        }
        return dsbTimingPushDao;
    }

    private IThemeDao getThemeDao()
    {
        if (this.iThemeDao == null)
        {
            this.iThemeDao = new ThemeDaoImpl(this.dbExecutor);
        }
        return iThemeDao;
    }

    /**
     * Protected, unlike the other getters, so a subclass can override it and supply its own
     * DashboardDao.
     */
    protected DashboardDao getDashboardDao()
    {
        if (this.dashboardDao == null)
        {
            this.dashboardDao = new DashboardDao(this.dbExecutor);
        }
        return dashboardDao;
    }

    /**
     * Returns the cached handler for the type, or builds it with the factory from this domain's
     * executor, user context and transaction and stores it. As a result, insert reuses one handler
     * for all references of the same type.
     */
    private IRefHandler getRefHandler(RefTypeEnum refType)
    {
        if (refHandlerMap == null)
        {
            refHandlerMap = new HashMap<RefTypeEnum, IRefHandler>();
        }

        IRefHandler refHandler = refHandlerMap.get(refType);
        if (refHandler == null)
        {
            refHandler = RefHandlerFactory.createHandler(refType, this.dbExecutor, this.userContext, this.tx);
            refHandlerMap.put(refType, refHandler);
        }

        return refHandler;
    }

    /**
     * 保存仪表板定时推送元数据
     * 
     * @param dashboardUniqueId
     * @param sourceId
     * @param sourceType
     * @param sceneModelJson
     * @throws PublishException
     * @throws AbstractIntegratedException
     */
    public void insert(String dashboardUniqueId, String sourceId, int sourceType, String sceneModelJson)
            throws PublishException, AbstractIntegratedException
    {
        // Parse, model-version, SQL and license failures are translated below. Other exceptions,
        // including the one thrown when the theme is missing, propagate unchanged.
        try
        {
            // 检验主题是否存在
            checkSourceIsExist(dashboardUniqueId);

            // 场景模型
            DashboardModel dsbModel = ModelJsonDecoder.decode(sceneModelJson);

            // 仪表板
            InputStream dbStream = this.getDashboardDao().loadDashboardStream(dashboardUniqueId);

            // 保存内容
            this.getDsbTimingPushDao().saveDsbModelContent(sourceId, sourceType, dsbModel, dbStream);

            // 保存引用
            List<ReferenceMap> refItems = new ArrayList<ReferenceMap>();
            // References come from the decoded scene model passed in, not from the dashboard
            // stream loaded above, so the saved reference rows reflect what the caller sent.
            refItems = dsbModel.pickReferences();
            for (int i = 0; i < refItems.size(); i++)
            {
                ReferenceMap refItem = refItems.get(i);
                // The persisted type string picks the handler. With several references of one
                // type, all of them go through the same cached handler.
                RefTypeEnum refTypeEnum = RefTypeEnum.fromPersistance(refItem.getRefType());
                // Every handler for a type that appears in the model must implement
                // ITimingPushable, or the cast when saving throws ClassCastException.
                IRefHandler refHandler = this.getRefHandler(refTypeEnum);

                ((ITimingPushable) refHandler).saveTimingPushReference(dashboardUniqueId, sourceId, sourceType, refItem);
            }
        }
        catch (PersistentModelParseException e)
        {
            // Both parse exception types, the too-modern model error and SQL errors are all
            // wrapped as a general PublishException that carries the cause.
            throw new PublishException(e);
        }
        catch (PersistentModelTooModernException e)
        {
            throw new PublishException(e);
        }
        catch (SQLException e)
        {
            throw new PublishException(e);
        }
        catch (com.dornemex.abi.dashboard.exception.PersistentModelParseException e)
        {
            throw new PublishException(e);
        }
        catch (EncryptedLicenseCheckException e)
        {
            // License failures are the one case that becomes a distinct exception type; they keep
            // the original message and error code.
            throw new PublishEncryptedLicenseException(e.getMessage(), e.getErrorCode());
        }
    }

    /**
     * 删除仪表板配置
     * 
     * @param sourceId
     * @param sourceType
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public void delete(String sourceId, int sourceType) throws AbstractIntegratedException, SQLException
    {
        // Delegates straight to the DAO, with no theme check and no exception translation, so SQL
        // errors reach the caller as they are.
        getDsbTimingPushDao().delete(sourceId, sourceType);
    }

    /**
     * 检查推送的源是否存在
     * 
     * @param dashboardUniqueId
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    private void checkSourceIsExist(String dashboardUniqueId)
            throws AbstractIntegratedException, SQLException, PublishSourceDsbNotExistException
    {
        // 获取主题
        ThemePO theme = this.getThemeDao().getThemeByID(dashboardUniqueId);
        // A null theme means the dashboard id is unknown, and insert stops before decoding or
        // saving anything.
        if (theme == null)
        {
            throw new PublishSourceDsbNotExistException();
        }
    }

    /**
     * 获取场景
     * 
     * @param sourceId
     * @param sourceType
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     * @throws com.dornemex.abi.dashboard.exception.PersistentModelParseException
     * @throws PersistentModelTooModernException
     * @throws PersistentModelParseException
     * @throws EncryptedLicenseCheckException
     */
    public PublishDashboardModel loadPublishDashboardModel(String sourceId, int sourceType)
            throws AbstractIntegratedException, SQLException,
            com.dornemex.abi.dashboard.exception.PersistentModelParseException, PersistentModelParseException,
            PersistentModelTooModernException, EncryptedLicenseCheckException
    {
        // 获取仪表板json
        InputStream dbStream = getDsbTimingPushDao().loadDsbModelContentStream(sourceId, sourceType);
        // With no stored content for this source, the method returns null rather than an empty
        // model, so callers must check for null.
        if (dbStream != null)
        {
            // json转实体dashboardmodel
            DashboardModel dashboardModel = DashboardSerializationUtil.toModel(dbStream);
            // 查询配置与仪表板相关的model集合
            List<ReferenceMap> refItems = getDsbTimingPushDao().getRefList(sourceId, sourceType);
            // 修正仪表板控件的model
            dashboardModel.fixReferences(refItems);

            // By this point the deserialized model has had its references re-linked from the
            // stored reference rows, not from references picked out of the model itself.
            PublishDashboardModel publishDashboardModel = new PublishDashboardModel();
            publishDashboardModel.setDsbModel(dashboardModel);

            // 获取json流，场景渲染使用
            InputStream dsbModelStream = getDsbTimingPushDao().loadDsbModelContentStream(sourceId, sourceType);
            // This is a second, separate read of the same stored content; the first stream was
            // handed to toModel.
            publishDashboardModel.setDashboardStream(dsbModelStream);

            // 仪表板控件引用的内容
            Map<String, ModelBook> allRefContents = loadAllRefContents(sourceId, sourceType, refItems);
            // Uses the same refItems that re-linked the model, so the content map covers exactly
            // those references.
            publishDashboardModel.setAllRefContents(allRefContents);
            return publishDashboardModel;
        }
        return null;
    }

    /**
     * 获取配置下的所有有数据的控件 和 控件的contet
     * @param sourceId
     * @param sourceType
     * @param refItems 渲染model
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public Map<String, ModelBook> loadAllRefContents(String sourceId, int sourceType, List<ReferenceMap> refItems)
            throws AbstractIntegratedException, SQLException, PersistentModelParseException,
            PersistentModelTooModernException
    {
        // Keyed by reference uid; an empty refItems list yields an empty map.
        Map<String, ModelBook> allRefContentsMap = new HashMap<>();
        for (int i = 0; i < refItems.size(); i++)
        {
            ReferenceMap refItem = refItems.get(i);
            String uid = refItem.getUid();

            // Content is looked up by (sourceId, sourceType, uid). The schema references below are
            // looked up with the reference's FID value in the sourceId position, together with the
            // same sourceType.
            byte[] refContentByte = getDsbTimingPushDao().loadRefContent(sourceId, sourceType, uid);

            // 获取控件schemaRef
            List<OutsideReference> outSideRef =
                    getDsbTimingPushDao().loadSchemaRef(refItem.get("FID"), sourceType);

            // 转成模型
            if (refContentByte != null)
            {
                // A reference with no stored content is skipped and left out of the map. Otherwise
                // the bytes become a ModelBook whose outside references are re-linked, and it is
                // stored under its uid; a repeated uid overwrites the earlier entry.
                ModelBook modelBook = DashboardModelUtil.byteToSchemaModel(refContentByte);
                modelBook.fixReferences(outSideRef);
                allRefContentsMap.put(uid, modelBook);
            }
        }
        return allRefContentsMap;
    }
    
    /**
     * 获取控件内容bytes
     * @param configId
     * @param uid
     * @return
     */
    public byte[] loadRefContent(String configId, String uid, int sourceType)
            throws AbstractIntegratedException, SQLException
    {
        // The parameter order differs from the DAO's, so configId, uid and sourceType are
        // reordered to configId, sourceType, uid here.
        return getDsbTimingPushDao().loadRefContent(configId, sourceType, uid);
    }

    /**
     * 获取控件配置记录主键
     * @param sourceId
     * @param uid
     * @param sourceType
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public String loadRefInfoPkId(String sourceId, String uid, int sourceType)
            throws AbstractIntegratedException, SQLException
    {
        // Returns the primary key of the control reference row for this source and uid, as read by
        // the DAO.
        return getDsbTimingPushDao().loadRefPkId(sourceId, uid, sourceType);
    }
    
    /**
     * 获取配置下的例如模型、数据集、参数、连接等信息
     * @param sourceId
     * @param sourceType
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public List<OutsideReference> loadSchemaRef(String sourceId, int sourceType)
            throws AbstractIntegratedException, SQLException
    {
        // This is the same lookup loadAllRefContents uses, but called with the source id itself
        // rather than a reference's FID.
        return getDsbTimingPushDao().loadSchemaRef(sourceId, sourceType);
    }

    public List<ReferenceMap> getRefList(String sourceId, int sourceType)
            throws AbstractIntegratedException, SQLException
    {
        // Returns the same stored reference rows that loadPublishDashboardModel uses to re-link a
        // dashboard model.
        return getDsbTimingPushDao().getRefList(sourceId, sourceType);
    }
    
    /**
     * 更新内容
     * @param sourceId
     * @param sourceType
     * @param dsbModel
     * @throws AbstractIntegratedException
     * @throws SQLException
     * @throws com.dornemex.abi.dashboard.exception.PersistentModelParseException
     */
    public void updateDsbModelContent(String sourceId, int sourceType, DashboardModel dsbModel)
            throws AbstractIntegratedException, SQLException,
            com.dornemex.abi.dashboard.exception.PersistentModelParseException, EncryptedLicenseCheckException
    {
        // Replaces the stored content for this source with the given model; license and parse
        // failures reach the caller untranslated.
        getDsbTimingPushDao().updateDsbModelContent(sourceId, sourceType, dsbModel);
    }
    
}
