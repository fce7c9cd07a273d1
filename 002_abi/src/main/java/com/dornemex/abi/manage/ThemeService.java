/*
 * Exposes theme and theme-group operations as request handlers. Each public method reads a
 * parameter map, calls a domain object, and returns the bytes that ResponseUtil builds from a
 * success wrapper or from the caught exception, so failures come back as output rather than being
 * thrown. The injected user context, transaction, executor and schedule engine are handed to each
 * domain when it is first built, and that domain is then shared by every later call on this
 * instance. Per-theme work goes through a domain picked by theme type. The import handlers read
 * the first zip entry to choose between the package reader and the export reader.
 */
package com.dornemex.abi.manage;

import com.dornemex.abi.behavior.impl.BehaviorService;
import com.dornemex.abi.collaboration.access.CheckSpacePermit;
import com.dornemex.abi.collaboration.access.CheckSpacePermits;
import com.dornemex.abi.collaboration.access.SpaceResourceEnum;
import com.dornemex.abi.collaboration.domain.CollaborationLockDomain;
import com.dornemex.abi.collaboration.domain.CollaborationSpaceDomain;
import com.dornemex.abi.collaboration.model.CollaborationLock;
import com.dornemex.abi.collaboration.model.CollaborationSpacePO;
import com.dornemex.abi.collaboration.model.SpaceType;
import com.dornemex.abi.common.context.IUserContextable;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBAccessable;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.filesystem.stream.EncryptedStreamUtil;
import com.dornemex.abi.imexport.exporter.pkg.domain.ExportPKGDomain;
import com.dornemex.abi.imexport.importer.pkg.domain.ImportPKGDomain;
import com.dornemex.abi.manage.domain.AbstractThemeManageDomain;
import com.dornemex.abi.manage.domain.ThemeDomain;
import com.dornemex.abi.manage.domain.ThemeGroupDomain;
import com.dornemex.abi.manage.domain.impl.SubjectManageDomain;
import com.dornemex.abi.manage.domain.impl.ThemeMangeDomainFactory;
import com.dornemex.abi.manage.exception.ThemeManagementException;
import com.dornemex.abi.manage.exception.ThemeNotFoundException;
import com.dornemex.abi.manage.handover.domain.HandOverDomain;
import com.dornemex.abi.manage.imexport.domain.ImExportDomain;
import com.dornemex.abi.manage.imexport.model.vo.ExportListThemeVO;
import com.dornemex.abi.manage.imexport.model.vo.ExportPublishConflictVO;
import com.dornemex.abi.manage.imexport.model.vo.ExportThemeVO;
import com.dornemex.abi.manage.model.FolderNode;
import com.dornemex.abi.manage.model.MoveThemeVO;
import com.dornemex.abi.manage.model.ThemeGroupListVO;
import com.dornemex.abi.manage.model.ThemeGroupPO;
import com.dornemex.abi.manage.model.ThemeGroupVO;
import com.dornemex.abi.manage.model.ThemeListVO;
import com.dornemex.abi.manage.model.ThemePO;
import com.dornemex.abi.manage.model.ThemeVO;
import com.dornemex.abi.message.domain.MessageDomain;
import com.dornemex.abi.message.model.MessageLevelTypeEnum;
import com.dornemex.abi.message.model.MessageReadFlagEnum;
import com.dornemex.abi.response.ResponseErrorWrap;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.schedule.IScheduleEngineable;
import com.dornemex.abi.subject.model.SubjectGroupDTO;
import com.dornemex.abi.subject.model.SubjectMetaTableDTO;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 主题管理类。 此类提供主题、主题分组管理方面的功能。
 *
 */
public class ThemeService
        extends BehaviorService
        implements IUserContextable, IDBAccessable, IScheduleEngineable
{
    private static final String THEME_ID = "themeID";

    private static final String THEME_NAME = "themeName";

    /**
     * Gives the current user id, which most handlers use as the space id when spaceId is missing.
     * Set it before any domain getter runs, because each domain keeps the context it was built
     * with.
     */
    private UserContext userContext;

    /**
     * Transaction handle given to most domains when they are built; ThemeDomain is built without
     * it.
     */
    private ITransactionManagement tx;

    private IDBExecutor dbExecutor;

    /**
     * Given to the group, import/export, hand-over and per-type manage domains; the lock, space,
     * message and subject domains are built without it.
     */
    private IScheduleEngine scheduleEngine;

    /**
     * Built on first use by getThemeDomain and reused for the life of this service.
     */
    private ThemeDomain themeDomain;

    /**
     * Per-type manage domains keyed by the theme type string, filled on demand by
     * getThemeManageDomain.
     */
    private Map<String, AbstractThemeManageDomain> manageDomainMap;

    private ThemeGroupDomain themeGroupDomain;

    /**
     * Used by both the export-tree and compress paths and by the non-package zip import path.
     */
    private ImExportDomain exportDomain;

    private ExportPKGDomain exportPKGDomain;

    private ImportPKGDomain importPKGDomain;

    private HandOverDomain handOverDomain;

    private MessageDomain messageDomain;

    private SubjectManageDomain subjectManageDomain;

    private CollaborationLockDomain collaborationLockDomain;

    private CollaborationSpaceDomain collaborationSpaceDomain;

    /**
     * @see com.dornemex.abi.common.context.IUserContextable#setUserContext(com.dornemex.abi.common.context.UserContext)
     */
    @Override
    public void setUserContext(UserContext userContext)
    {
        // Only stores the value; domains built earlier keep the context they were given, so a
        // later call here does not reach them.
        this.userContext = userContext;
    }

    /**
     * @see com.dornemex.abi.common.dao.IDBAccessable#setTx(com.dornemex.abi.common.dao.ITransactionManagement)
     */
    @Override
    public void setTx(ITransactionManagement tx)
    {
        // Same as the user context: only domains built after this call see the new transaction.
        this.tx = tx;
    }

    /**
     * @see com.dornemex.abi.schedule.IScheduleEngineable#setScheduleEngine(com.dornemex.abi.schedule.IScheduleEngine)
     */
    @Override
    public void setScheduleEngine(IScheduleEngine scheduleEngine)
    {
        this.scheduleEngine = scheduleEngine;
    }

    /**
     * @see com.dornemex.abi.common.dao.IDBAccessable#setDBExecutor(com.dornemex.abi.common.dao.IDBExecutor)
     */
    @Override
    public void setDBExecutor(IDBExecutor dbExecutor)
    {
        this.dbExecutor = dbExecutor;
    }

    /**
     * Built once from the context and executor current at the first call; later setter calls do
     * not rebuild it.
     */
    private ThemeDomain getThemeDomain()
    {
        if (themeDomain == null)
        {
            themeDomain = new ThemeDomain(userContext, dbExecutor);
        }
        return themeDomain;
    }

    /**
     * Built once, with all four collaborators injected through setters; the export and package
     * getters below follow the same pattern.
     */
    private ThemeGroupDomain getThemeGroupDomain()
    {
        if (themeGroupDomain == null)
        {
            themeGroupDomain = new ThemeGroupDomain();
            themeGroupDomain.setUserContext(userContext);
            themeGroupDomain.setTx(tx);
            themeGroupDomain.setDBExecutor(dbExecutor);
            themeGroupDomain.setScheduleEngine(scheduleEngine);
        }
        return themeGroupDomain;
    }

    private ImExportDomain getExportDomain()
    {
        if (exportDomain == null)
        {
            exportDomain = new ImExportDomain();
            exportDomain.setTx(tx);
            exportDomain.setDBExecutor(dbExecutor);
            exportDomain.setUserContext(userContext);
            exportDomain.setScheduleEngine(scheduleEngine);
        }
        return exportDomain;
    }

    private ExportPKGDomain getExportPKGDomain()
    {
        if (exportPKGDomain == null)
        {
            exportPKGDomain = new ExportPKGDomain();
            exportPKGDomain.setDBExecutor(dbExecutor);
            exportPKGDomain.setUserContext(userContext);
            exportPKGDomain.setTx(tx);
            exportPKGDomain.setScheduleEngine(scheduleEngine);
        }
        return exportPKGDomain;
    }

    private ImportPKGDomain getImportPKGDomain()
    {
        if (importPKGDomain == null)
        {
            importPKGDomain = new ImportPKGDomain();
            importPKGDomain.setDBExecutor(dbExecutor);
            importPKGDomain.setUserContext(userContext);
            importPKGDomain.setTx(tx);
            importPKGDomain.setScheduleEngine(scheduleEngine);
        }
        return importPKGDomain;
    }

    /**
     * The lock and space domains take their collaborators through the constructor instead of
     * setters.
     */
    private CollaborationLockDomain getCollaborationLockDomain()
    {
        if (collaborationLockDomain == null)
        {
            collaborationLockDomain = new CollaborationLockDomain(tx, dbExecutor, userContext);
        }
        return collaborationLockDomain;
    }

    private CollaborationSpaceDomain getCollaborationSpaceDomain()
    {
        if (collaborationSpaceDomain == null)
        {
            collaborationSpaceDomain = new CollaborationSpaceDomain(tx, dbExecutor, userContext);
        }
        return collaborationSpaceDomain;
    }

    /**
     * Loads the theme, preset themes included, only to learn its type, then resolves the manage
     * domain for that type. An SQL failure is wrapped in ThemeManagementException and a missing
     * theme raises ThemeNotFoundException, so callers never receive a null domain.
     */
    private AbstractThemeManageDomain getThemeManageDomainByThemeId(String spaceId, String themeId)
        throws AbstractException
    {
        ThemeVO themeVO;
        try
        {
            themeVO = getThemeDomain().loadThemeIncludePreset(spaceId, themeId);
        }
        catch (SQLException e)
        {
            throw new ThemeManagementException(e);
        }
        if (themeVO == null)
        {
            throw new ThemeNotFoundException();
        }
        return getThemeManageDomain(themeVO);
    }

    /**
     * Returns the cached domain for the theme's type, asking the factory on a cache miss. If the
     * factory returns null, that null is stored, so the factory is asked again on the next call
     * for the same type, and this call throws ThemeManagementException wrapping
     * UnsupportedOperationException.
     */
    private AbstractThemeManageDomain getThemeManageDomain(ThemeVO themeVO)
        throws ThemeManagementException
    {
        String themeType = themeVO.getThemeType();
        // The map is created here, so it exists only after the first typed lookup.
        if (manageDomainMap == null)
        {
            manageDomainMap = new HashMap<>();
        }
        AbstractThemeManageDomain manageDomain = manageDomainMap.get(themeType);
        if (manageDomain == null)
        {
            manageDomain = ThemeMangeDomainFactory.create(themeType, userContext, tx, dbExecutor,
                scheduleEngine);
            manageDomainMap.put(themeType, manageDomain);
        }
        // Reached with null only when the factory could not build a domain for this type.
        if (manageDomain == null)
        {
            throw new ThemeManagementException(
                new UnsupportedOperationException("unsupported ThemeType:" + themeType));
        }
        return manageDomain;
    }

    private HandOverDomain getHandOverDomain()
    {
        if (handOverDomain == null)
        {
            handOverDomain = new HandOverDomain(userContext, tx, dbExecutor, scheduleEngine);
        }
        return handOverDomain;
    }

    private MessageDomain getMessageDomain()
    {
        if (messageDomain == null)
        {
            messageDomain = new MessageDomain(userContext, tx, dbExecutor);
        }
        return messageDomain;
    }

    private SubjectManageDomain getSubjectManageDomain()
    {
        if (subjectManageDomain == null)
        {
            // Built with null as the fourth constructor argument.
            subjectManageDomain = new SubjectManageDomain(userContext, tx, dbExecutor, null);
        }
        return subjectManageDomain;
    }

    /**
     * 获取主题分组列表。
     *
     * @see ThemeGroupDomain#listThemeGroup(String, String)
     * @param params
     *            参数，未使用
     * @return 返回分组列表json信息
     * @deprecated 使用 {@link #listSpaceThemeGroup(Map)} 替代
     */
    @Deprecated
    public byte[] listThemeGroup(Map<String, String> params)
    {
        // Passes the user id as both the space id and the user id, so the groups come from the
        // user's own space.
        String userId = userContext.getUserId();
        try
        {
            return ResponseUtil
                .output(new ResponseSuccessWrap(getThemeGroupDomain().listThemeGroup(userId, userId)));
        }
        catch (Exception e)
        {
            return ResponseUtil.output(e);
        }
    }


    /**
     * 获取主题分组列表。
     *
     * @see ThemeGroupDomain#listThemeGroup(String, String)
     * @param params
     *            spaceId：空间id
     * @return 返回分组列表json信息
     */
    @CheckSpacePermit
    public byte[] listSpaceThemeGroup(Map<String, String> params)
    {
        String userId = userContext.getUserId();
        // Unlike most handlers there is no default here: a missing spaceId reaches the domain as
        // null.
        String spaceId = params.get("spaceId");
        try
        {
            List<ThemeGroupVO> themeGroupList = getThemeGroupDomain().listThemeGroup(spaceId, userId);
            // The list is wrapped under themeGroupList, whereas the deprecated method returns the
            // bare list.
            Map<String, Object> res = new HashMap<>();
            res.put("themeGroupList", themeGroupList);
            return ResponseUtil.output(new ResponseSuccessWrap(res));
        }
        catch (Exception e)
        {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 保存分组。
     *
     * @param params
     *            model：要保存的分组信息，spaceId，分组所在的空间id，ThemeGroupVO
     * @return 保存结果的json信息
     */
    @CheckSpacePermits({
            // Because skipIfAbsent is set, a model without themeGroupID passes the group check and
            // is checked only against its space.
            @CheckSpacePermit(type = SpaceResourceEnum.THEME_GROUP, pattern = "model.themeGroupID",
                    skipIfAbsent = true),
            @CheckSpacePermit(type = SpaceResourceEnum.SPACE, pattern = "model.spaceId") })
    public byte[] saveOrUpdateThemeGroup(Map<String, String> params)
    {
        // Only id, name, order and space are copied from the request model. The owner is always
        // set to the current user, whatever the model holds.
        ThemeGroupVO groupVO = JsonUtil.decodeFromString(params.get("model"), ThemeGroupVO.class);
        ThemeGroupPO groupPO = new ThemeGroupPO();
        groupPO.setThemeGroupID(groupVO.getThemeGroupID());
        groupPO.setThemeGroupName(groupVO.getThemeGroupName());
        groupPO.setOrderID(groupVO.getOrderID());
        groupPO.setUserID(userContext.getUserId());
        groupPO.setSpaceId(groupVO.getSpaceId());
        try
        {
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(
                getThemeGroupDomain().saveOrUpdateThemeGroup(groupPO));
            // Runs only after the domain call has returned; an exception skips it and goes to the
            // catch below.
            interestInBehavior(wrap, 0, null);
            return ResponseUtil.output(wrap);
        }
        catch (Exception e)
        {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 保存分组顺序。
     *
     * @param params
     *            themeGroupList：分组信息的list
     * @return 保存结果
     */
    @CheckSpacePermit(type = SpaceResourceEnum.THEME_GROUP, pattern = "themeGroupList.themeGroupList.*.themeGroupID")
    public byte[] saveOrderThemeGroup(Map<String, String> params)
    {
        // The parameter is JSON for an object holding a themeGroupList field, which is why the
        // permit pattern starts with themeGroupList.themeGroupList.
        List<ThemeGroupVO> themeGroupList = JsonUtil
            .decodeFromString(params.get("themeGroupList"), ThemeGroupListVO.class).getThemeGroupList();

        List<ThemeGroupPO> groupPOList = new ArrayList<>(themeGroupList.size());
        String userId = userContext.getUserId();
        for (ThemeGroupVO themeGroupVO : themeGroupList)
        {
            // Group names are not copied; only id, order and space reach the domain, with the
            // current user as owner.
            ThemeGroupPO groupPO = new ThemeGroupPO();
            groupPO.setThemeGroupID(themeGroupVO.getThemeGroupID());
            groupPO.setOrderID(themeGroupVO.getOrderID());
            groupPO.setUserID(userId);
            groupPO.setSpaceId(themeGroupVO.getSpaceId());
            groupPOList.add(groupPO);
        }
        try
        {
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(
                getThemeGroupDomain().saveOrderThemeGroup(groupPOList));
            interestInBehavior(wrap, 0, null);
            return ResponseUtil.output(wrap);
        }
        catch (Exception e)
        {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 删除主题分组
     *
     * @see ThemeGroupDomain#deleteThemeGroup(String, String)
     * @param params
     *            themeGroupID：要删除的分组id
     *            spaceId ：空间id
     * @return 删除结果
     */
    @CheckSpacePermit(type = SpaceResourceEnum.THEME_GROUP, pattern = "themeGroupID")
    public byte[] deleteThemeGroup(Map<String, String> params)
    {
        try
        {
            String groupID = params.get("themeGroupID");
            // getOrDefault replaces only a missing key. A key that is present with a null value
            // still yields null.
            String spaceId = params.getOrDefault("spaceId", userContext.getUserId());
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(
                getThemeGroupDomain().deleteThemeGroup(spaceId, groupID));
            interestInBehavior(wrap, 0, null);
            return ResponseUtil.output(wrap);
        }
        catch (Exception e)
        {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 获取主题分组下用户有权限的主题列表
     *
     * @see ThemeDomain#listUserVisibleThemes(String, String)
     * @param params
     *            themeGroupID：组id
     *            spaceId ：空间id
     * @return 主题列表json信息
     * 如果SQL异常，返回 @link #ThemeManagementException类型异常信息
     */
    @CheckSpacePermit(type = SpaceResourceEnum.THEME_GROUP, pattern = "themeGroupID")
    public byte[] listGroupedTheme(Map<String, String> params)
    {
        String groupID = params.get("themeGroupID");
        String spaceId = params.getOrDefault("spaceId", userContext.getUserId());
        try
        {
            return ResponseUtil
                .output(new ResponseSuccessWrap(getThemeDomain().listUserVisibleThemes(spaceId, groupID)));
        }
        catch (SQLException ex)
        {
            // SQL errors are wrapped so the output reports a ThemeManagementException; every other
            // exception is output as it is.
            ThemeManagementException e = new ThemeManagementException(ex);
            return ResponseUtil.output(e);
        }
        catch (Exception e)
        {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 获取空间中主题分组下的主题列表，协作空间中附带锁信息
     *
     * @see ThemeDomain#listThemes(String, String, String, String)
     * @param params
     *            themeGroupID：组id
     *            sSortField：排序字段
     *            sSortOrder：asc, desc升序降序
     *            spaceId:空间id
     * @return 主题列表json信息
     */
    @CheckSpacePermit(type = SpaceResourceEnum.THEME_GROUP, pattern = "themeGroupID")
    public byte[] listSpaceGroupedTheme(Map<String, String> params)
    {
        try
        {
            String groupId = params.get("themeGroupID");
            String sortField = params.get("sSortField");
            String sortOrder = params.get("sSortOrder");
            String spaceId = params.getOrDefault("spaceId", userContext.getUserId());
            // Sort field and order are passed through unchecked, and either may be null.
            List<ThemeVO> themeList = getThemeDomain().listThemes(spaceId, groupId, sortField,
                sortOrder);
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("themeList", themeList);
            // Looks up the space only to decide whether lock details must be added.
            CollaborationSpacePO spacePO = getCollaborationSpaceDomain().queryCollaborationSpace(spaceId);
            // 非协作空间直接返回结果
            if (spacePO == null || spacePO.getSpaceType() != SpaceType.COLLABORATION.getValue())
            {
                // A missing space record is treated like a non-collaboration space, so the list
                // goes out without lock fields.
                return ResponseUtil.output(new ResponseSuccessWrap(resultMap));
            }
            // 更新锁信息
            for (ThemeVO theme : themeList)
            {
                // Theme type "1" selects the dashboard lock key, and every other type selects the
                // data-modeling key. Each theme costs one lock lookup, so a list of 20 themes
                // makes 20 lookups.
                String lockedKey = "1".equals(theme.getThemeType())
                        ? AbstractThemeManageDomain.getDashboardLockedKey(theme.getThemeID())
                        : AbstractThemeManageDomain.getDataModelingLockedKey(theme.getThemeID());
                CollaborationLock lockInfo = getCollaborationLockDomain().getLockInfo(spaceId, lockedKey);
                // Themes that have no lock record keep the lock fields they came back with from
                // the list query.
                if (lockInfo != null)
                {
                    theme.setLockHolderName(lockInfo.getHolderName());
                    theme.setUserAcquiredLock(lockInfo.isUserAcquiredLock());
                    // The theme objects already held in resultMap are changed in place, so the
                    // response below carries this lock data.
                    theme.setLockType(lockInfo.getLockType().getValue());
                }
            }
            return ResponseUtil.output(new ResponseSuccessWrap(resultMap));
        }
        catch (Exception e)
        {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 根据themeID获取主题基础信息
     *
     * @see ThemeDomain#getThemeDetailByID(String, String, String)
     * @param params
     *            spaceId:空间id
     *            themeID: 主题id
     *            type: 主题类型
     * @return 主题编辑详情json串
     */
    @CheckSpacePermit(type = SpaceResourceEnum.THEME, pattern = "themeID")
    public byte[] getThemeDetail(Map<String, String> params)
    {
        String themeID = params.get("themeID");
        // type is passed to the domain as given and is not compared with the theme's stored type
        // here.
        String type = params.get("type");
        String spaceId = params.getOrDefault("spaceId", userContext.getUserId());
        try
        {
            return ResponseUtil.output(
                new ResponseSuccessWrap(getThemeDomain().getThemeDetailByID(spaceId, themeID, type)));
        }
        catch (Exception e)
        {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 获取指定主题分组下用户有权限查看的所有主题
     *
     * @see ThemeDomain#listUserVisibleAllThemes(List)
     * @param params
     *            arrThemeGroupID:主题分组id数组
     * @return 主题列表的json串
     * 如果SQL异常，返回 @link #ThemeManagementException类型异常信息
     */
    @CheckSpacePermit(type = SpaceResourceEnum.THEME_GROUP, pattern = "arrThemeGroupID.*")
    public byte[] listAllGroupTheme(Map<String, String> params)
    {
        // Decoded as a raw List, so element types are not checked here. The permit pattern
        // arrThemeGroupID.* checks each entry as a group id.
        List<String> arrThemeGroup = JsonUtil.decodeFromString(params.get("arrThemeGroupID"), List.class);
        try
        {
            List<ThemeVO> themeVOList = getThemeDomain().listUserVisibleAllThemes(arrThemeGroup);
            Map<String, Object> result = new HashMap<>();
            result.put("themeList", themeVOList);
            return ResponseUtil.output(new ResponseSuccessWrap(result));
        }
        catch (SQLException ex)
        {
            ThemeManagementException e = new ThemeManagementException(ex);
            return ResponseUtil.output(e);
        }
        catch (Exception e)
        {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 保存主题
     *
     * @param params
     *            model： 主题信息
     *            spaceId ：空间id
     * @return 主题信息
     */
    @CheckSpacePermits({
            @CheckSpacePermit(type = SpaceResourceEnum.THEME, pattern = "model.themeID",
                    skipIfAbsent = true),
            @CheckSpacePermit(type = SpaceResourceEnum.THEME_GROUP, pattern = "model.themeGroupID") })
    public byte[] saveOrUpdateTheme(Map<String, String> params)
    {
        // The manage domain is chosen from the themeType in the request model, not from a stored
        // theme. A model whose type the factory cannot handle therefore fails with
        // ThemeManagementException.
        ThemeVO themeVO = JsonUtil.decodeFromString(params.get("model"), ThemeVO.class);
        ThemePO themePO = new ThemePO();
        themePO.setThemeID(themeVO.getThemeID());
        themePO.setGroupID(themeVO.getThemeGroupID());
        themePO.setThemeName(themeVO.getThemeName());
        themePO.setDescription(themeVO.getDescription());
        // Order id is not copied when saving; only id, group, name, description, type and owner
        // reach the domain.
        themePO.setThemeType(themeVO.getThemeType());
        String userID = userContext.getUserId();
        themePO.setUserID(userID);
        String spaceId = params.getOrDefault("spaceId", userID);
        try
        {
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(
                getThemeManageDomain(themeVO).saveOrUpdateTheme(spaceId, themePO));
            interestInBehavior(wrap, 0, null);
            return ResponseUtil.output(wrap);
        }
        catch (Exception e)
        {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 删除主题
     *
     * @param params
     *            themeID： 主题id
     *            deletePublish：是否删除主题的发布,true删除
     *            spaceId ：空间id
     * @return 发布版本id的list
     */
    @CheckSpacePermit(type = SpaceResourceEnum.THEME, pattern = "themeID")
    public byte[] deleteTheme(Map<String, String> params)
    {
        String themeId = params.get("themeID");
        // parseBoolean returns false for a missing value or any text other than "true" (case
        // ignored), so publishes are kept unless the caller sends true.
        boolean deletePublish = Boolean.parseBoolean(params.get("deletePublish"));
        String userId = userContext.getUserId();
        String spaceId = params.getOrDefault("spaceId", userId);
        try
        {
            // Resolving the domain loads the theme first, so an unknown id fails with
            // ThemeNotFoundException before any deletion is tried.
            AbstractThemeManageDomain themeManageDomain = getThemeManageDomainByThemeId(spaceId,
                themeId);
            List<String> publishIds = themeManageDomain.deleteTheme(spaceId, userId, themeId,
                deletePublish);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(publishIds);
            interestInBehavior(wrap, 0, null);
            return ResponseUtil.output(wrap);
        }
        catch (Exception e)
        {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 批量删除主题
     *
     * @param params themeList：被选中的主题列表
     *               isDeletePublish：是否删除主题的发布
     *               spaceId ：空间id
     * @return 可删除主题列表、不可删除主题列表及需删除的发布id列表
     */
    @CheckSpacePermit(type = SpaceResourceEnum.THEME, pattern = "themeList.themeList.*.themeID")
    public byte[] batchDeleteTheme(Map<String, String> params)
    {
        boolean isDeletePublish = Boolean.parseBoolean(params.get("isDeletePublish"));
        // A missing isDeletePublish parses as false, as in deleteTheme.
        String spaceId = params.getOrDefault("spaceId", userContext.getUserId());
        List<ThemeVO> selectedThemeList = JsonUtil.decodeFromString(params.get("themeList"),
            ThemeListVO.class).getThemeList();
        List<ThemeVO> deleteableThemeList = new ArrayList<ThemeVO>();
        List<ThemeVO> undeletableThemeList = new ArrayList<ThemeVO>();
        List<String> needDeletedLappPublishIds = new ArrayList<>();
        try
        {
            // 查询对应的主题是否存在
            List<String> themeIds = selectedThemeList.stream().filter(
                theme -> (theme != null) && StringUtils.isNotEmpty(theme.getThemeID())).map(
                    ThemeVO::getThemeID).collect(Collectors.toList());
            // Null entries and empty ids are filtered out first. Ids that are not found in the
            // space do not come back, so they appear in neither result list. The themes that are
            // found are grouped by their stored type.
            Map<String, List<ThemeVO>> groupedThemes = getThemeDomain().listSpaceThemeByIds(spaceId,
                themeIds).stream().collect(Collectors.groupingBy(ThemeVO::getThemeType));

            // 按照主题类型进行分组删除
            for (List<ThemeVO> themeList : groupedThemes.values())
            {
                // Every theme of a type group is first counted as deletable. Its domain returns
                // the themes it refuses and may append publish ids to needDeletedLappPublishIds,
                // which all groups share.
                deleteableThemeList.addAll(themeList);
                // groupingBy never yields an empty group, so get(0) always exists and its type
                // stands for the whole group.
                undeletableThemeList.addAll(getThemeManageDomain(themeList.get(0)).batchDeleteTheme(
                    spaceId,
                    themeList, isDeletePublish, needDeletedLappPublishIds));
            }

            // 可以删除的主题列表
            deleteableThemeList.removeAll(undeletableThemeList);
            // The removeAll above depends on ThemeVO equality: refused themes leave the deletable
            // list only if they compare equal to the ones added. Example: found A and B, domain
            // refuses B, so deletable is [A] and unDeletable is [B].
            Map<String, Object> result = new HashMap<>();
            result.put("deletableList", deleteableThemeList);
            result.put("unDeletableList", undeletableThemeList);
            result.put("needDeletedLappPublishList", needDeletedLappPublishIds);
            ResponseSuccessWrap resultWrap = new ResponseSuccessWrap(result);
            interestInBehavior(resultWrap, 0, null);
            return ResponseUtil.output(resultWrap);
        }
        catch (Exception e)
        {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 复制主题
     *
     * @param params
     *            themeID： 主题id
     *            groupID：主题组id
     *            spaceId ：空间id
     * @return 主题元数据信息
     */
    @CheckSpacePermits({ @CheckSpacePermit(type = SpaceResourceEnum.THEME, pattern = "themeID"),
            @CheckSpacePermit(type = SpaceResourceEnum.THEME_GROUP, pattern = "groupID") })
    public byte[] copyTheme(Map<String, String> params)
    {
        String userID = userContext.getUserId();
        // Changes the caller's map: userID is overwritten with the current user and spaceId is
        // filled in only if missing. The whole map then becomes the parameters of the domain's
        // copyTheme.
        params.put("userID", userID);
        String themeID = params.get("themeID");
        params.putIfAbsent("spaceId", userID);
        String spaceId = params.get("spaceId");
        try
        {
            AbstractThemeManageDomain themeManageDomain = getThemeManageDomainByThemeId(spaceId,
                themeID);
            // The domain is chosen by the source theme's stored type, and the copy's target group
            // comes from groupID inside params.
            ThemeVO themeVO = themeManageDomain.copyTheme(params);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(themeVO);
            interestInBehavior(wrap, 0, null);
            return ResponseUtil.output(wrap);
        }
        catch (Exception e)
        {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 批量移动主题
     *
     * @param params themeList 要移动的主题列表
     *               groupID 主题组id
     *               spaceId ：空间id
     * @return 移动成功的主题列表和冲突的主题列表
     */
    @CheckSpacePermits({
            @CheckSpacePermit(type = SpaceResourceEnum.THEME, pattern = "themeList.themeList.*.themeID",
                    skipIfAbsent = true),
            @CheckSpacePermit(type = SpaceResourceEnum.THEME_GROUP, pattern = "groupID",
                    skipIfAbsent = true) })
    public byte[] batchMoveTheme(Map<String, String> params)
    {
        // groupID may be null and is passed to moveThemes unchanged.
        String groupId = params.get("groupID");
        String userId = userContext.getUserId();
        String spaceId = params.getOrDefault("spaceId", userId);
        List<ExportThemeVO> needMovedList = JsonUtil.decodeFromString(params.get("themeList"),
            MoveThemeVO.class).getThemeList();
        List<ThemeVO> movedThemeList = new ArrayList<>();
        List<ThemeVO> conflictThemeList = new ArrayList<>();
        try
        {
            // 按照主题类型分组进行移动
            Map<String, List<ExportThemeVO>> collect = needMovedList.stream().filter(
                theme -> (theme != null) && StringUtils.isNotEmpty(theme.getThemeID())).collect(
                    Collectors.groupingBy(ExportThemeVO::getThemeType));
            // Themes are grouped by the type given in the request. Each group's domain is resolved
            // by loading that group's first theme, so an unknown first id ends the call with
            // ThemeNotFoundException. The results of all groups accumulate in the two shared
            // lists.
            for (List<ExportThemeVO> selectedThemeList : collect.values())
            {
                getThemeManageDomainByThemeId(spaceId, selectedThemeList.get(0).getThemeID()).moveThemes(
                    groupId, selectedThemeList, movedThemeList, conflictThemeList);
            }
            Map<String, Object> result = new HashMap<>();
            result.put("themeList", movedThemeList);
            result.put("conflictThemeList", conflictThemeList);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
            interestInBehavior(wrap, 0, null);
            return ResponseUtil.output(wrap);
        }
        catch (Exception e)
        {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 保存主题顺序
     *
     * @param params themeList:
     *               themeID：themeID
     *               orderID：顺序id
     * @return 保存结果
     */
    @CheckSpacePermit(type = SpaceResourceEnum.THEME, pattern = "themeList.themeList.*.themeID")
    public byte[] saveOrderTheme(Map<String, String> params)
    {
        List<ThemeVO> themeList = JsonUtil.decodeFromString(params.get("themeList"), ThemeListVO.class)
            .getThemeList();
        // Only id and order are copied, with the current user as owner. Unlike the other saves, no
        // behavior hook is called for this reorder.
        List<ThemePO> themePOList = new ArrayList<>(themeList.size());
        String userId = userContext.getUserId();
        ThemePO themePO = null;
        for (ThemeVO themeVO : themeList)
        {
            themePO = new ThemePO();
            themePO.setThemeID(themeVO.getThemeID());
            themePO.setOrderID(themeVO.getOrderID());
            themePO.setUserID(userId);
            themePOList.add(themePO);
        }
        try
        {
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(
                getThemeGroupDomain().saveOrderTheme(themePOList));
            return ResponseUtil.output(wrap);
        }
        catch (Exception e)
        {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 查询可导出的主题列表
     *
     * @param params spaceId 空间id
     *               需要Admin用户权限
     * @return 主题列表，包括展示主题分组，主题等信息
     */
    @CheckSpacePermit(needRoles = { "ADMIN" }, errorCode = 23771008)
    public byte[] getAllThemeForExportTheme(Map<String, String> params)
    {
        // No default for spaceId here; a missing value reaches the export domain as null.
        String spaceId = params.get("spaceId");
        try
        {
            FolderNode root = getExportDomain().getExportThemeFolder(spaceId);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(root);
            return ResponseUtil.output(wrap);
        }
        catch (Exception e)
        {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 压缩导出主题
     *
     * @param params themeList： 获取被选中导出的主题列表，
     *               themeID : 导出的主题，
     *               needPublish： 是否带上发布信息，
     *               Boolean
     *               spaceId 空间id
     * @return 生成ZIP文件名称
     */
    @CheckSpacePermit(type = SpaceResourceEnum.THEME, needRoles = { "ADMIN" }, pattern = "themeList.exportThemes.*.themeID", errorCode = 23771008)
    public byte[] confirmForExportTheme(Map<String, String> params)
    {
        List<ExportThemeVO> themeList = JsonUtil.decodeFromString(params.get("themeList"),
            ExportListThemeVO.class).getExportThemes();
        // Publish information is left out unless needPublish is exactly "true", case ignored.
        boolean needPublish = Boolean.parseBoolean(params.get("needPublish"));

        // 压缩主题
        IFile exportFile = FileFactory.newTempFile(TempFileType.EXPORT);
        // The temp file is created before compression, and only its name goes into the response,
        // not its content.
        ImExportDomain imExportDomain = getExportDomain();

        // 调用单独的执行生成压缩包
        try
        {
            imExportDomain.compressZipFile(themeList, needPublish, exportFile);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(exportFile.getName());
            interestInBehavior(wrap, 0, null);
            return ResponseUtil.output(wrap);
        }
        catch (Exception e)
        {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 获取带导入主题列表树
     *
     * @param params fileName 上传文件的名称
     *               spaceId 空间id
     * @return 返回树结构的主题列表
     */
    public byte[] getSelectableForImportTheme(Map<String, String> params)
    {
        String fileName = params.get("fileName");
        String spaceId = params.getOrDefault("spaceId", userContext.getUserId());

        // 获取树结构
        FolderNode root = null;
        ZipInputStream zis = null;
        try
        {
            // The import flag is set before the stream is opened and is cleared in finally. It
            // therefore never outlives this call, including on the early return below.
            EncryptedStreamUtil.setEncryptedFlag(EncryptedStreamUtil.EncryptedType.IMPORT);
            IFileVisitor zipFile = FileFactory.newFileVisitor(TempFileType.UPLOAD, fileName);
            InputStream in = zipFile.getInputStream();
            try
            {
                zis = EncryptedStreamUtil.createZipInputStream(in);
            }
            catch (Throwable e)
            {
                // Any failure while opening the zip, Errors included, is returned as an error
                // wrapper instead of being thrown, and finally still runs.
                return ResponseUtil.output(new ResponseErrorWrap(e));
            }

            // Only the first entry is read to tell the formats apart. When package-meta.xml comes
            // first, the package reader continues on the same stream. Otherwise the export domain
            // is given the file name and reads the upload itself.
            ZipEntry zipEntry = zis.getNextEntry();
            if (zipEntry.getName().equals("package-meta.xml"))
            {
                root = getImportPKGDomain().parseThemeZipFile(zis);
            }
            else
            {
                root = getExportDomain().parseThemeZipFile(spaceId, fileName);
            }
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(root);
            return ResponseUtil.output(wrap);
        }
        catch (Exception e)
        {
            return ResponseUtil.output(e);
        }
        finally
        {
            EncryptedStreamUtil.clearEncryptedFlag();
            // zis is still null when opening failed, and CloseUtil.close receives it in either
            // case.
            CloseUtil.close(zis);
        }
    }

    /**
     * 导入被选中的主题
     *
     * @param params fileName 上传文件的名称
     *               spaceId
     *               themeList 被选中的主题列表
     *               sourceStrategy 默认则覆盖覆盖 新增一份
     * @return 返回冲突列表，
     */
    @CheckSpacePermit
    public byte[] importSelectedTheme(Map<String, String> params)
    {
        String spaceId = params.get("spaceId");
        String fileName = params.get("fileName");
        String sourceStrategy = params.get("sourceStrategy");
        // firstTimeImport and cacheIdKey go to whichever importer runs, and the key that importer
        // returns is sent back as cacheMapIdKey.
        boolean firstTimeImport = Boolean.parseBoolean(params.get("firstTimeImport"));
        String cacheImportMapIdKey = params.get("cacheIdKey");
        String paramPathPrefix = params.get("paramPathPrefix");

        // 未传主题列表时按空列表处理
        List<ExportThemeVO> themeList = new ArrayList<>();
        // Without themeList nothing is selected, but the importer is still called with the empty
        // list.
        if (params.get("themeList") != null)
        {
            themeList = JsonUtil.decodeFromString(params.get("themeList"), ExportListThemeVO.class)
                .getExportThemes();
        }

        List<ExportThemeVO> selectedThemeList = new ArrayList<>();

        // 主题级别的忽略
        for (int i = 0; i < themeList.size(); i++)
        {
            ExportThemeVO exportTheme = themeList.get(i);
            // Only the strategy "ignore" drops a theme; any other value, null included, keeps it.
            // Example: strategies ["ignore", null, "other"] keep the second and third themes.
            if (!"ignore".equals(exportTheme.getStrategy()))
            {
                selectedThemeList.add(exportTheme);
            }
        }

        ZipInputStream zis = null;
        // 开始导入
        try
        {
            EncryptedStreamUtil.setEncryptedFlag(EncryptedStreamUtil.EncryptedType.IMPORT);
            IFileVisitor zipFile = FileFactory.newFileVisitor(TempFileType.UPLOAD, fileName);
            InputStream in = zipFile.getInputStream();
            try
            {
                zis = EncryptedStreamUtil.createZipInputStream(in);
            }
            catch (Throwable e)
            {
                return ResponseUtil.output(new ResponseErrorWrap(e));
            }

            ZipEntry zipEntry = zis.getNextEntry();
            Map<String, Object> importConflict = new HashMap<>();
            // Same first-entry test as in getSelectableForImportTheme. paramPathPrefix reaches
            // only the package importer, and the export importer receives the file visitor instead
            // of the name.
            if (zipEntry.getName().equals("package-meta.xml"))
            {
                importConflict = getImportPKGDomain().importSelected(fileName, selectedThemeList,
                    sourceStrategy, firstTimeImport, cacheImportMapIdKey, paramPathPrefix, spaceId);
            }
            else
            {
                importConflict = getExportDomain().importSelectedTheme(zipFile, selectedThemeList,
                    sourceStrategy, firstTimeImport, cacheImportMapIdKey, spaceId);
            }
            // 主题的冲突结果
            List<ExportThemeVO> conflictExportThemeList = (List<ExportThemeVO>) importConflict
                .get("conflictTheme");
            // Both lists are read from the importer's result without type checks. The loops below
            // call size() on them, so each importer must return both keys with non-null lists.
            List<ExportPublishConflictVO> conflictPublishList = (List<ExportPublishConflictVO>) importConflict
                .get("conflictPublish");
            // The capacity of 10 is only a sizing hint, and the lists grow as needed.
            List<Map<String, Object>> conflictThemeResult = new ArrayList<>(10);
            List<Map<String, Object>> conflictPublishResult = new ArrayList<>(10);

            // Each conflicting theme is flattened to six fields, and its isOverridable flag is
            // copied as it is.
            for (int i = 0; i < conflictExportThemeList.size(); i++)
            {
                Map<String, Object> map = new HashMap<>();
                ExportThemeVO conflictExportTheme = conflictExportThemeList.get(i);
                map.put("themeType", conflictExportTheme.getThemeType());
                // The spelling themeGroupoId is the response field name, so changing it changes
                // what callers receive.
                map.put("themeGroupoId", conflictExportTheme.getThemeGroupID());
                map.put("themeID", conflictExportTheme.getThemeID());
                map.put("themeGroupName", conflictExportTheme.getThemeGroupName());
                map.put("themeName", conflictExportTheme.getThemeName());
                map.put("overridable", conflictExportTheme.isOverridable());
                conflictThemeResult.add(map);
            }

            // Publish conflicts keep only the theme name, theme type and publish path.
            for (int i = 0; i < conflictPublishList.size(); i++)
            {
                Map<String, Object> map = new HashMap<>();
                ExportPublishConflictVO conflictPublish = conflictPublishList.get(i);
                map.put("themeName", conflictPublish.getThemeName());
                map.put("themeType", conflictPublish.getThemeType());
                map.put("publishPath", conflictPublish.getPublishPath());
                conflictPublishResult.add(map);
            }
            Map<String, Object> result = new HashMap<>();
            result.put("conflictTheme", conflictThemeResult);
            result.put("conflictPublish", conflictPublishResult);
            // The importer returns its cache key under cacheIdKey, and here it is renamed
            // cacheMapIdKey.
            result.put("cacheMapIdKey", importConflict.get("cacheIdKey"));
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
            interestInBehavior(wrap, 0, null);
            return ResponseUtil.output(wrap);
        }
        catch (Exception e)
        {
            return ResponseUtil.output(e);
        }
        finally
        {
            EncryptedStreamUtil.clearEncryptedFlag();
            CloseUtil.close(zis);
        }
    }

    /**
     * 生成主题导出包
     */
    @CheckSpacePermits({
            // Each list is checked entry by entry with the admin role. skipIfAbsent is set on
            // both, so a request may carry only one of the two lists.
            @CheckSpacePermit(type = SpaceResourceEnum.THEME, pattern = "subjectList.*", needRoles = {
                    "ADMIN" }, skipIfAbsent = true, errorCode = 23771008),
            @CheckSpacePermit(type = SpaceResourceEnum.THEME, pattern = "dsbList.*", needRoles = {
                    "ADMIN" }, skipIfAbsent = true, errorCode = 23771008) })
    public byte[] writeZip(Map<String, String> params)
    {
        try
        {
            // All parameters go to the package export unchanged; exportSubject builds a map of the
            // same shape and calls this method.
            String fileName = getExportPKGDomain().doExport(params);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(fileName);
            interestInBehavior(wrap, 0, null);
            return ResponseUtil.output(wrap);
        }
        catch (Exception e)
        {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 校验主题设计权限
     *
     * @param themeId 主题id
     * @return 校验通过时返回 true
     */
    public byte[] checkThemePermission(String themeId)
    {
        try
        {
            // The domain signals denial by throwing, which becomes the error output. Reaching the
            // next line means the check passed.
            getThemeDomain().checkThemePermission(themeId);
            return ResponseUtil.output(new ResponseSuccessWrap(true));
        }
        catch (Exception e)
        {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 校验仪表板设计权限
     *
     * @param dsbId 仪表板id
     * @return 校验通过时返回 true
     */
    public byte[] checkDashboardPermission(String dsbId)
    {
        try
        {
            // As in checkThemePermission, a throw means denial and a normal return means success.
            getThemeDomain().checkDashboardPermission(dsbId);
            return ResponseUtil.output(new ResponseSuccessWrap(true));
        }
        catch (Exception e)
        {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 当前用户是否拥有Qing管理员权限
     *
     * @param params 未使用
     * @return 是否拥有管理员权限
     */
    public byte[] isCurrentUserInQingAdminRole(Map<String, String> params)
    {
        try
        {
            // The parameters are ignored, and the answer depends only on the current user as
            // IntegratedHelper sees it.
            return ResponseUtil.output(
                new ResponseSuccessWrap(IntegratedHelper.isCurrentUserInQingAdminRole()));
        }
        catch (Exception e)
        {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 加载 新建的交接申请 操作记录
     *
     * @param params
     *            无参数
     * @return 未读的移交信息
     */
    public byte[] loadUnReadHandOverOperationRecord(Map<String, String> params)
    {
        try
        {
            // Passes null as the first argument together with the unread flag, so only unread
            // hand-over records are requested.
            return ResponseUtil
                .output(new ResponseSuccessWrap(getHandOverDomain().loadUnReadHandOverOperationRecord(
                    null, MessageReadFlagEnum.UNREAD.getIsRead())));
        }
        catch (Exception e)
        {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 查询未读的重要信息
     *
     * @param params
     *            无参数
     * @return 未读的重要消息
     */
    public byte[] queryImportantUnReadMessage(Map<String, String> params)
    {
        String userId = userContext.getUserId();
        try
        {
            // Asks only for the current user's unread messages at the major level.
            return ResponseUtil.output(new ResponseSuccessWrap(
                getMessageDomain().queryUnReadMessageDetailList(userId,
                    MessageLevelTypeEnum.MAJOR_LEVEL.getMessageLevel())));

        }
        catch (Exception e)
        {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 分页加载空间中的主题
     *
     * @param params
     *            spaceId
     *            page 页码
     *            size 每页数量
     * @return 主题分页信息
     */
    public byte[] loadSubject(Map<String, String> params)
    {
        try
        {
            String spaceId = params.getOrDefault("spaceId", userContext.getUserId());
            // page and size must be present and numeric. A missing or bad value makes parseInt
            // throw, which is output as an error. The whole params map is passed on as well.
            int page = Integer.parseInt(params.get("page"));
            int size = Integer.parseInt(params.get("size"));
            ResponseSuccessWrap successWrap = new ResponseSuccessWrap(
                getThemeDomain().listSpaceThemePage(spaceId, page, size, params));
            return ResponseUtil.output(successWrap);

        }
        catch (Exception e)
        {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 导出数据集
     *
     * @param params
     *            spaceId
     *            主题 themeIds，以数据集或者仪表板的id填充
     * @return 生成ZIP文件名称
     */
    public byte[] exportSubject(Map<String, String> params)
    {
        try
        {
            // The ids are matched against the space first, and ids not found there are dropped.
            List<String> themeIdList = JsonUtil.decodeFromStringToList(params.get("themeIds"), String.class);
            List<String> subjectIds = new ArrayList<>(16);
            List<String> dashBoardIds = new ArrayList<>(16);
            String spaceId = params.getOrDefault("spaceId", userContext.getUserId());
            List<ThemeVO> themeList = getThemeDomain().listSpaceThemeByIds(spaceId, themeIdList);
            for (ThemeVO theme : themeList)
            {
                // Type "1" ids go to dsbList and type "0" ids to subjectList; any other type is
                // left out. Example: themes (a,"0"), (b,"1"), (c,"2") give subjectList ["a"] and
                // dsbList ["b"].
                if ("1".equals(theme.getThemeType()))
                {
                    dashBoardIds.add(theme.getThemeID());
                }
                if ("0".equals(theme.getThemeType()))
                {
                    subjectIds.add(theme.getThemeID());
                }
            }
            Map<String, String> newParams = new HashMap<>(3);
            // Publishes are never included in this export.
            newParams.put("withPublish", "false");

            // 兼容writeZip方法的空过滤
            String subjectIdsJson = CollectionUtils.isEmpty(subjectIds)
                    ? "[]"
                    : JsonUtil.encodeToString(subjectIds);
            newParams.put("subjectList", subjectIdsJson);

            String dashBoardIdsJson = CollectionUtils.isEmpty(dashBoardIds)
                    ? "[]"
                    : JsonUtil.encodeToString(dashBoardIds);
            newParams.put("dsbList", dashBoardIdsJson);
            newParams.put("spaceId", spaceId);

            // Delegates to writeZip, so the response bytes and the behavior hook are those of
            // writeZip.
            return writeZip(newParams);
        }
        catch (Exception e)
        {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 查询所有的数据集分组和数据集列表
     *
     * @param params
     *            spaceId
     *            schemaSource
     * @return 数据集分组列表
     */
    public byte[] loadAllSubjects(Map<String, Object> params)
    {
        // The map holds Objects, so values are cast. These casts and the parse below run outside
        // the try, so a non-String spaceId or a non-numeric schemaSource throws from this method
        // instead of being output.
        String spaceId = (String) params.getOrDefault("spaceId", userContext.getUserId());
        // schemaSource arrives as a String and is parsed to an Integer. When it is absent, null is
        // passed on unchanged.
        Integer schemaSource = params.get("schemaSource") == null ? null : Integer.valueOf((String) params.get("schemaSource"));

        try
        {
            List<SubjectGroupDTO> subjectGroupDTOS = getSubjectManageDomain().listSubjectGroupDTO(spaceId,
                schemaSource);
            ResponseSuccessWrap successWrap = new ResponseSuccessWrap(subjectGroupDTOS);
            return ResponseUtil.output(successWrap);

        }
        catch (Exception e)
        {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 查询数据集的元数据表信息
     *
     * @param params
     *            spaceId
     *            themeId
     * @return 数据集元数据表列表
     */
    public byte[] loadSubjectMeta(Map<String, Object> params)
    {
        String spaceId = (String) params.getOrDefault("spaceId", userContext.getUserId());
        // Read under the key themeId, unlike the themeID key used by the other handlers in this
        // class.
        String themeId = (String) params.get("themeId");
        try
        {
            List<SubjectMetaTableDTO> subjectMetaTableDTOS = getSubjectManageDomain()
                .listSubjectMeta(spaceId, themeId);
            ResponseSuccessWrap successWrap = new ResponseSuccessWrap(subjectMetaTableDTOS);
            return ResponseUtil.output(successWrap);

        }
        catch (Exception e)
        {
            return ResponseUtil.output(e);
        }
    }
}
