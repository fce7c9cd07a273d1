/*
 * Provides theme (subject) operations for the current user: loading theme models and metadata,
 * checking that a theme exists and that the user may access it, assembling a theme detail view
 * with publish and push records, and listing themes with sorting or paging. Each public method
 * delegates to DAOs that are created lazily on first use and cached in fields, all built over the
 * same database executor passed to the constructor. The user context supplies the user ID for
 * permission checks and is handed to the email DAO and the publish-target domains. No call order
 * is needed beyond constructing the object first.
 */
package com.dornemex.abi.manage.domain;

import com.dornemex.abi.collaboration.access.SpaceAccessUtil;
import com.dornemex.abi.collaboration.access.SpaceResourceEnum;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.manage.dao.IThemeDao;
import com.dornemex.abi.manage.dao.impl.ThemeDaoImpl;
import com.dornemex.abi.manage.exception.DashboardNotFoundException;
import com.dornemex.abi.manage.exception.EncryptedLicenseCheckException;
import com.dornemex.abi.manage.exception.ThemeManagementException;
import com.dornemex.abi.manage.exception.ThemeNoPermissionException;
import com.dornemex.abi.manage.exception.ThemeNotFoundException;
import com.dornemex.abi.manage.model.PushDetailVO;
import com.dornemex.abi.manage.model.ThemeDetailVO;
import com.dornemex.abi.manage.model.ThemePO;
import com.dornemex.abi.manage.model.ThemeVO;
import com.dornemex.abi.publish.exception.PublishException;
import com.dornemex.abi.publish.model.PublishVO;
import com.dornemex.abi.publish.target.AbstractPublishTargetDomain;
import com.dornemex.abi.publish.target.PublishTargetDomainFactory;
import com.dornemex.abi.publish.target.email.dao.EmailConfigDao;
import com.dornemex.abi.publish.target.lapp.dao.LappDao;
import com.dornemex.abi.subject.dao.impl.SubjectDaoImpl;
import com.dornemex.abi.subject.exception.SubjectNotFoundException;
import com.dornemex.abi.subject.exception.SubjectNotOwnException;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.StringUtils;
import com.dornemex.abi.util.pagination.PaginationRequestData;
import com.dornemex.abi.util.pagination.PaginationUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
  * @Description  : 主题的域实现
  */
public class ThemeDomain {

    /**
     * Shared by every DAO created below and by the publish-target domains built in getPublishInfo,
     * so all of them work through the same executor.
     */
    private IDBExecutor dbExecutor;

    /**
     * Source of the current user ID for permission checks and for the fallback space ID, and of
     * the i18n context for error messages.
     */
    private UserContext userContext;

    /**
     * Stays null until getThemeDao is first called; after that the same instance serves every
     * theme query on this object.
     */
    private IThemeDao iThemeDao;

    private SubjectDaoImpl subjectDaoImpl;

    private EmailConfigDao emailConfigDao;

    private LappDao lappDao;

    /**
     * Only stores the two collaborators; no DAO is built here, so constructing the object does no
     * database work.
     */
    public ThemeDomain(UserContext userContext, IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
        this.userContext = userContext;
    }

    /**
     * Lazy creation: the first call builds the DAO over dbExecutor and every later call returns
     * the cached one.
     */
    private IThemeDao getThemeDao() {
        if (iThemeDao == null) {
            iThemeDao = new ThemeDaoImpl(dbExecutor);
        }

        return iThemeDao;
    }

    /**
     * Same lazy pattern as getThemeDao, used for loading theme models.
     */
    private SubjectDaoImpl getSubjectDaoImpl() {
        if (subjectDaoImpl == null) {
            subjectDaoImpl = new SubjectDaoImpl(dbExecutor);
        }

        return subjectDaoImpl;
    }

    /**
     * Unlike the other DAOs, this one also needs the user context.
     */
    private EmailConfigDao getEmailConfigDao() {
        if (this.emailConfigDao == null) {
            this.emailConfigDao = new EmailConfigDao(userContext, dbExecutor);
        }
        return emailConfigDao;
    }

    /**
     * Lazily built Lapp DAO, used only for reading push records in getThemeDetailByID.
     */
    private LappDao getLappDao() {
        if (this.lappDao == null) {
            this.lappDao = new LappDao(dbExecutor);
        }
        return lappDao;
    }

    /**
      * @Description             : 加载主题模型
      * @param      themeID      : 主题ID
      * @return     Box          : 主题模型
      */
    public Box getBox(String themeID) throws AbstractIntegratedException, SQLException, ModelParseException,
                                             EncryptedLicenseCheckException {
        // 加载 主题模型
        return getSubjectDaoImpl().loadSubjectModel(themeID);
    }

    /**
     * Space-aware overload: it resolves the model through the preset-aware loader, while the
     * single-argument getBox uses the plain loader.
     */
    public Box getBox(String spaceId, String themeID)
            throws AbstractIntegratedException, SQLException, ModelParseException, EncryptedLicenseCheckException {
        // 加载 主题模型
        return getSubjectDaoImpl().loadSubjectModelIncludePreset(spaceId, themeID);
    }

    /**
      * @Description            : 加载主题模型元信息
      * @param      themeId     : 主题ID
      * @return     ThemeVO     : 主题模型
      */
    public ThemeVO loadThemeIncludePreset(String spaceId, String themeId)
            throws AbstractIntegratedException, SQLException {
        return getThemeDao().loadThemeIncludePreset(spaceId, themeId);
    }

    /**
      * @Description            : 加载主题模型元信息
     * @param themeId 主题ID
     * @return 主题模型
      */
    public ThemePO getThemeByID(String themeId) throws AbstractIntegratedException, SQLException {
        return getThemeDao().getThemeByID(themeId);
    }

    /**
     * 根据主题组名称+主题名称+主题类型查找一般版空间下的主题
     * @param spaceId 一般版空间ID
     * @param themeGroupName 主题组名称
     * @param themeName 主题名称
     * @param themeType 主题类型
     * @return 主题模型
     */
    public ThemeVO loadThemeByNameAndGroupNameAndType(String spaceId, String themeGroupName, String themeName, String themeType)
            throws AbstractIntegratedException, SQLException {
        return getThemeDao().loadSpaceThemeByNameAndGroupNameAndType(spaceId, themeGroupName, themeName, themeType);
    }


    /**
     * @Description            : 检查主题归属并返回核心主题模型
     * @param themeId          : 主题ID
     * @return ThemePO         : 主题
     */
    public ThemePO checkAndReturnOwnTheme(String themeId)
            throws SubjectNotFoundException, SubjectNotOwnException, AbstractIntegratedException, SQLException {
        // The user ID is read before the lookup so it can be used in the permission check on the
        // theme's space.
        String userID = this.userContext.getUserId();
        // 判断指定的主题是否存在
        ThemePO themePO = getThemeDao().getThemeByID(themeId);
        // A missing or deleted theme fails here, before any permission check, with a localized
        // message.
        if (null == themePO) {
            throw new SubjectNotFoundException(Messages.getMLS(this.userContext.getIi18nContext(), "SubjectNotFound",
                    "\u5bf9\u5e94\u4e3b\u9898\u4e0d\u5b58\u5728\u6216\u5df2\u88ab\u5220\u9664\u3002",
                    Messages.ProjectName.ABI_THEME));
        }
        // 无主题所在空间的权限则不可访问
        if (!SpaceAccessUtil.hasPermission(userID, themePO.getSpaceId(), SpaceResourceEnum.SPACE)) {
            // Access is decided by the theme's owning space and the SPACE resource, not by the
            // theme itself; checkThemePermission instead checks the theme ID against the THEME
            // resource.
            throw new SubjectNotOwnException();
        }
        return themePO;
    }


    /**
     * @Description       : 列出主题信息,同时包括注册版预置主题
     *
     * @return List<ThemeVO>
     * @throws SQLException
     */
    public List<ThemeVO> listThemesUnionPreset(String spaceId, String groupID, String themeType)
            throws AbstractIntegratedException, SQLException {
        return this.getThemeDao().listThemesUnionPreset(spaceId, groupID, themeType);
    }

    /**
      * @Description          : 列举指定主题的详细信息
      * @param       themeID  : 主题 ID
     * @param cardType 卡片类型
      * @return      ThemeDetailVO
      * @throws SQLException
      * @throws ThemeNotFoundException
     */
    public ThemeDetailVO getThemeDetailByID(String spaceId, String themeID, String cardType)
            throws AbstractIntegratedException, SQLException, ModelParseException, EncryptedLicenseCheckException, PublishException, ThemeNotFoundException {
        ThemeDetailVO themeDetail = new ThemeDetailVO();

        // An empty space ID falls back to the user ID, and that value is used as the space ID in
        // every DAO call below.
        if (StringUtils.isEmpty(spaceId)) {
            spaceId = this.userContext.getUserId();
        }

        List<PublishVO> pubList;
        // 普通仪表板或看板
        if (cardType.equals("0")) {
            // 1.取得数据主题相关信息
            String[] dsbDate = this.getThemeDao().getSubDateIncludePreset(spaceId, themeID);
            // The returned array carries the create date at index 0 and the modify date at index
            // 1; a null result means the theme is not visible in this space.
            if (null == dsbDate) {
                throw new ThemeNotFoundException();
            }
            themeDetail.setCreateDate(dsbDate[0]);
            themeDetail.setThemeModifyDate(dsbDate[1]);

            // 2.取得数据主题策略
            Box box = this.getBox(themeID);
            // The strategy is "timing" only when a model was loaded and its schedule has a period;
            // a null model or a schedule without a period gives "realTime".
            if (null != box && box.getSchedule().getPeriod() != null) {
                themeDetail.setDataStrategy("timing");
            } else {
                themeDetail.setDataStrategy("realTime");
            }

            // 3.取得数据主题经用数据仪表板
            ThemeDetailVO themeDetailVO = this.getThemeDao().getSubjectRefInDsb(spaceId, themeID);
            // Only the referencing-dashboard list is copied from the DAO result; its other fields
            // are ignored.
            themeDetail.setSubjectRefInDsb(themeDetailVO.getSubjectRefInDsb());
            // 4.取得Lapp或者Pad的发布信息
            pubList = this.getThemeDao().getPublishInfos(spaceId, themeID);

        } else { // 注册版预置看板
            // 1.取得数据主题相关信息（主站Saas预置注册版类型）
            ThemeVO dsbDate = this.getThemeDao().loadThemeIncludePreset(spaceId, themeID);
            if (null == dsbDate) {
                throw new ThemeNotFoundException();
            }
            themeDetail.setCreateDate(dsbDate.getCreateDate());
            themeDetail.setThemeModifyDate(dsbDate.getModifyDate());

            // 2.预置为注册版，无数据主题，无需取出数据主题经用数据仪表板

            // 3.取得Lapp或者Pad的发布信息
            pubList = this.getThemeDao().getPublishInfos(spaceId, themeID);
        }

        // Records are grouped by publish target type so that one target domain is built per type.
        // For example, records a and b of type 1 and c of type 2 give {1:[a,b], 2:[c]} and two
        // getPublishInfo calls.
        HashMap<Integer, List<PublishVO>> publishVOMap = new HashMap<Integer, List<PublishVO>>();
        for (PublishVO vo : pubList) {
            int type = vo.getPublishTargetType();
            if (!publishVOMap.containsKey(type)) {
                publishVOMap.put(type, new ArrayList<>());
            }
            publishVOMap.get(type).add(vo);
        }
        // The initial capacity is only a sizing hint. Because the map is a HashMap, the order of
        // the type groups in the result is not fixed.
        List<PublishVO> publishVOList = new ArrayList<>(10);
        for (Map.Entry<Integer, List<PublishVO>> entry : publishVOMap.entrySet()) {
            List<PublishVO> publishVOs = getPublishInfo(entry.getKey(), entry.getValue());
            publishVOList.addAll(publishVOs);
        }
        themeDetail.setPublishVO(publishVOList);

        // 推送信息
        List<PushDetailVO> pushDetail = this.getLappDao().getLappPushByThemeID(spaceId, themeID);
        // Email push records are appended to the list returned by the Lapp DAO, so that list
        // becomes the combined push detail.
        List<PushDetailVO> emailPushDetail = this.getEmailConfigDao().getEmailPushByThemeID(spaceId, themeID);
        pushDetail.addAll(emailPushDetail);
        themeDetail.setPushDetail(pushDetail);

        // 设置判断是否有数据源信息
        try {

            // The model is loaded again with the plain single-argument loader. Any exception,
            // including a parse or license failure, is caught below and reported as "no data
            // source" rather than failing the whole detail.
            Box boxModel = this.getBox(themeID);

            if (boxModel != null && !CollectionUtils.isEmpty(boxModel.getSources())) {
                themeDetail.setHasDataSource(true);
                themeDetail.setDataSourceCount(boxModel.getSources().size());
            } else {
                themeDetail.setHasDataSource(false);
                themeDetail.setDataSourceCount(0);
            }
        } catch (Exception ex) {
            themeDetail.setHasDataSource(false);
            themeDetail.setDataSourceCount(0);
        }


        return themeDetail;
    }

    /**
     * 获取发布信息
     * @param targetType 发布目标类型
     * @param PublishVOList 该发布目标类型下的发布记录
     * @return 发布信息列表
     * @throws AbstractIntegratedException
     * @throws SQLException
     * @throws PublishException
     */
    private List<PublishVO> getPublishInfo(int targetType, List<PublishVO> PublishVOList)
            throws AbstractIntegratedException, SQLException, PublishException {
        // A target-type-specific domain is created for each group, passing null for two factory
        // arguments; it expands the raw records of that one type into the returned publish
        // information.
        AbstractPublishTargetDomain publishTargetDomain = PublishTargetDomainFactory.createPublishTargetDomain(userContext, null, dbExecutor, null, targetType);
        List<PublishVO> publishVOs = publishTargetDomain.getPubInformationById(PublishVOList);

        return publishVOs;
    }

    /**
     * @return List<ThemeVO>
     * @Description : 查询普通仪表板或看板（不含注册版预置）
     * @param spaceId
     * @param groupID 查询条件分组ID
     */
    public List<ThemeVO> listUserVisibleThemes(String spaceId, String groupID)
            throws AbstractIntegratedException, SQLException {
        // Null sort arguments go straight to the DAO, unlike listThemes(spaceId, groupID), which
        // applies the default sort of creation date descending.
        return getThemeDao().listThemes(spaceId, groupID, null, null);
    }

    public List<ThemeVO> listUserVisibleAllThemes(List<String> arrGroupID)
            throws AbstractIntegratedException, SQLException {
        return getThemeDao().listAllThemes(arrGroupID);
    }

    /**
     * @param spaceId
     * @Description : 列出普通版空间中具备权限的主题
     * @param groupID 查询条件分组ID
     * @return List<ThemeVO>
     * @throws SQLException
     */
    public List<ThemeVO> listThemes(String spaceId, String groupID) throws AbstractIntegratedException, SQLException {
        // Passing nulls makes the four-argument overload fall back to T.FCREATEDATE DESC.
        return this.listThemes(spaceId, groupID, null, null);
    }

    /**
     * @param spaceId
     * @Description : 列出普通版空间中具备权限的主题
     * @param groupId  查询条件分组ID
     * @param sortFiled 排序字段
     * @param sortOrder 排序规则
     * @return List<ThemeVO>
     * @throws SQLException
     */
    public List<ThemeVO> listThemes(String spaceId, String groupId, String sortFiled, String sortOrder) throws AbstractIntegratedException, SQLException {
        // Caller sort values are mapped onto fixed column and direction constants and never passed
        // through. Only "name" selects T.FNAME; any other value, including null, sorts by creation
        // date.
        String actualSortFiled = "T.FCREATEDATE";
        String actualSortOrder = "DESC";
        if ("name".equals(sortFiled)) {
            actualSortFiled = "T.FNAME";
        }
        // The match is case-sensitive: "ASC" gives ascending, while "asc", null or anything else
        // leaves DESC.
        if ("ASC".equals(sortOrder)) {
            actualSortOrder = "ASC";
        }
        return this.getThemeDao().listThemes(spaceId, groupId, actualSortFiled, actualSortOrder);
    }

    /**
     *
     * @param themeId: 主题ID
     * @Description : 检查主题
     *   检查主题是否存在或者是否有权限
     * */
    public void checkThemePermission(String themeId) throws AbstractIntegratedException, SQLException, ThemeManagementException {
        // Existence is checked first, so a missing theme raises ThemeNotFoundException even when
        // the user would also lack permission.
        String userId = userContext.getUserId();

        // 检查看板是否存在
        ThemePO themeByID = this.getThemeByID(themeId);
        if (null == themeByID) {
            throw new ThemeNotFoundException();
        }

        // 检查用户是否有访问读权限
        if (!SpaceAccessUtil.hasPermission(userId, themeId, SpaceResourceEnum.THEME)) {
            throw new ThemeNoPermissionException();
        }
    }

    /**
     *
     * @param dsbId: 主题ID
     * @Description : 检查看板
     *   检查看板是否存在或者是否有权限
     * */
    public void checkDashboardPermission(String dsbId) throws AbstractIntegratedException, SQLException, ThemeManagementException {
        // Only the not-found case is translated into DashboardNotFoundException; a permission
        // failure propagates unchanged as ThemeNoPermissionException.
        try {
            this.checkThemePermission(dsbId);
        } catch (ThemeNotFoundException e) {
            throw new DashboardNotFoundException();
        }
    }

    /**
     * 分页查询当前空间下的主题，不拼装团队或分组信息
     * @param spaceId   空间ID
     * @param page      页码
     * @param size      页大小
     * @param queryParams 筛选参数，获取其中：themeID，themeName， themeType。
     * @return 包含 total、page、size、themeList 的分页结果
     */
    public Map<String, Object> listSpaceThemePage(String spaceId, int page, int size, Map<String, String> queryParams) throws AbstractIntegratedException, SQLException {



        // queryParams must be non-null. A missing key yields a null filter, which the DAO receives
        // as-is.
        String queryID = queryParams.get("themeID");
        String queryName = queryParams.get("themeName");
        String queryType = queryParams.get("themeType");
        // The total is counted with the same three filters as the page query, so page correction
        // is based on the filtered count.
        Integer total = getThemeDao().listSpaceThemeCount(spaceId, queryID, queryName, queryType);
        // A size of zero or less falls back to 10. The page and size written into the map are the
        // corrected values from PaginationUtil, not necessarily the ones requested.
        PaginationRequestData paginationData = PaginationUtil.getCorrectRequestData(total, page, (size > 0 ? size : 10));
        Map<String, Object> map = new HashMap<>();
        map.put("total", paginationData.getTotalRow());
        map.put("page", paginationData.getTargetPage());
        map.put("size", paginationData.getPageSize());
        List<ThemePO> themePOList = new ArrayList<>();
        // When the count is zero, the page query is skipped and themeList is an empty list.
        if(total > 0){
            themePOList = this.getThemeDao().listSpaceThemePage(spaceId, paginationData.getPageSize(), paginationData.getOffSet(), queryID, queryName, queryType);
        }
        map.put("themeList", themePOList);
        return map;
    }

    /**
     * 根据主题id查询空间下的主题信息
     * @param spaceId   空间ID
     * @param themeIds  主题id列表
     * @return 主题信息列表，主题id列表为空时返回空列表
     * @throws SQLException
     */
    public List<ThemeVO> listSpaceThemeByIds(String spaceId, List<String> themeIds)
            throws AbstractIntegratedException, SQLException {
        // A null or empty ID list returns a new empty list without querying the DAO.
        if (CollectionUtils.isEmpty(themeIds)) {
            return new ArrayList<>();
        }
        return this.getThemeDao().listSpaceThemeByIds(spaceId, themeIds);
    }
}
