/*
 * Implements the analysis-portal service: listing, searching, paging, creating, updating, moving,
 * deleting, importing, handing over and rolling back analysis records, along with their
 * permission, favorite, order and thumbnail data. Collaborators are created lazily by private
 * getters and kept in instance fields. Read paths load records from repositories, filter them by
 * datacenter, sort by id or by the user's stored order, convert them to view objects with favorite
 * flags, then slice out a page. Write paths run inside TXManageHelper.beginRequired, call
 * markRollback on any failure and end in finally. A thumbnail file promoted during a failed
 * attempt is deleted again. The current user always comes from ContextManager.
 */
package com.dornemex.abi.lightapp.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.lightapp.cache.CacheUtil;
import com.dornemex.abi.lightapp.constant.Constant;
import com.dornemex.abi.lightapp.context.ContextManager;
import com.dornemex.abi.lightapp.context.TXManageHelper;
import com.dornemex.abi.lightapp.exception.LappIllegalArgumentException;
import com.dornemex.abi.lightapp.exception.PersistentModelParseException;
import com.dornemex.abi.lightapp.exception.PublishNotFoundException;
import com.dornemex.abi.lightapp.exception.TimeExpireException;
import com.dornemex.abi.lightapp.file.FileManagerUtil;
import com.dornemex.abi.lightapp.model.analysis.AnalysisBO;
import com.dornemex.abi.lightapp.model.analysis.AnalysisDO;
import com.dornemex.abi.lightapp.model.analysis.AnalysisPermissionVO;
import com.dornemex.abi.lightapp.model.analysis.AnalysisVO;
import com.dornemex.abi.lightapp.model.analysis.DirectoryDO;
import com.dornemex.abi.lightapp.model.analysis.DisplayStyleEnum;
import com.dornemex.abi.lightapp.model.analysis.FavoriteDO;
import com.dornemex.abi.lightapp.model.analysis.HandoverAnalysisBO;
import com.dornemex.abi.lightapp.model.analysis.ImportAnalysisVO;
import com.dornemex.abi.lightapp.model.analysis.OrderDO;
import com.dornemex.abi.lightapp.model.analysis.OrderTargetTypeEnum;
import com.dornemex.abi.lightapp.model.analysis.PermissionInfoDO;
import com.dornemex.abi.lightapp.model.analysis.PermissionInfoVO;
import com.dornemex.abi.lightapp.model.analysis.PublishInfoVO;
import com.dornemex.abi.lightapp.model.analysis.ViewTypeEnum;
import com.dornemex.abi.lightapp.model.analysis.YZJAnalysisVO;
import com.dornemex.abi.lightapp.model.datacenter.DatacenterDO;
import com.dornemex.abi.lightapp.model.page.Page;
import com.dornemex.abi.lightapp.model.page.PageImpl;
import com.dornemex.abi.lightapp.model.page.Pageable;
import com.dornemex.abi.lightapp.model.user.UserDO;
import com.dornemex.abi.lightapp.model.user.UserType;
import com.dornemex.abi.lightapp.model.user.UserVO;
import com.dornemex.abi.lightapp.repository.AnalysisRepository;
import com.dornemex.abi.lightapp.repository.DirectoryRepository;
import com.dornemex.abi.lightapp.repository.OrderRepository;
import com.dornemex.abi.lightapp.repository.PermissionRepository;
import com.dornemex.abi.lightapp.service.AnalysisService;
import com.dornemex.abi.lightapp.service.DatacenterService;
import com.dornemex.abi.lightapp.service.DirectoryService;
import com.dornemex.abi.lightapp.service.FavoriteService;
import com.dornemex.abi.lightapp.service.PushRecordService;
import com.dornemex.abi.lightapp.service.SharingService;
import com.dornemex.abi.lightapp.service.UserService;
import com.dornemex.abi.lightapp.service.helper.IDirectoryIdGettor;
import com.dornemex.abi.lightapp.thirdapp.AbstractUserContext;
import com.dornemex.abi.lightapp.thirdapp.AppType;
import com.dornemex.abi.lightapp.thirdapp.SSOScene;
import com.dornemex.abi.lightapp.thirdapp.UserContextConverterUtil;
import com.dornemex.abi.lightapp.thirdapp.robot.RobotContext;
import com.dornemex.abi.lightapp.thirdapp.yzj.YZJUserContext;
import com.dornemex.abi.lightapp.util.BeanUtils;
import com.dornemex.abi.lightapp.util.DateUtils;
import com.dornemex.abi.lightapp.util.HttpClientUtils;
import com.dornemex.abi.lightapp.util.PageUtil;
import com.dornemex.abi.lightapp.util.SystemPropertyUtil;
import com.dornemex.abi.lightapp.util.URLUtil;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;
import com.dornemex.abi.util.pagination.PaginationRequestData;
import com.dornemex.abi.util.pagination.PaginationUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * 操作分析门户列表
 */
public class AnalysisServiceImpl
    implements AnalysisService {

  /**
   * Query-parameter name that saveAnalysisNotTx reads from the record URL when no publishId was
   * supplied.
   */
  private static final String PUBLISHID_URLPREFIX = "publishId";

  /**
   * Query-parameter name that saveAnalysisNotTx reads when no view type was supplied: the value
   * "10" selects SQUARE, and any other value or a missing value selects LONGER.
   */
  private static final String VIEWTYPE_URLPREFIX = "view";

  /**
   * Suffix added to an analysis id to build the cache key for its pre-overwrite permission list;
   * saveAnalysisList writes that key and rollBack reads and removes it.
   */
  private static final String CACHE_PERMISSION_PREFIX = "_permission";

  /**
   * Suffix added to an analysis id to build the cache key for its pre-overwrite thumbnail path;
   * saveAnalysisList writes that key and deleteLargeThumb reads and removes it.
   */
  private static final String CACHE_LARGE_THUMB_PREFIX = "_largeThumb";

  /** 分析列表按 id 升序（最早创建在前）排列的企业 */
  private static final Set<String> REVERSE_ORDER_YZJ_EID = new HashSet<>();

  static {
    // needReverseOrder compares this set only with the corp id of a YZJUserContext, so other
    // context types never match it.
    REVERSE_ORDER_YZJ_EID.add("23284681");
  }

  /**
   * This and the collaborator fields below stay null until their getter first runs, so code must
   * always go through the getter rather than read the field directly.
   */
  private AnalysisRepository lappAnalysisRepository;

  private FavoriteService favoriteService;

  private UserService userService;

  private DirectoryRepository directoryRepository;

  private PermissionRepository permissionRepository;

  private DatacenterService datacenterService;

  private PushRecordService pushRecordService;

  private DirectoryService directoryService;

  private SharingService sharingService;

  private OrderRepository orderRepository;

  /**
   * Each getter builds the default implementation on its first call and returns the same instance
   * afterwards.
   */
  private AnalysisRepository getAnalysisRepository() {
    if(lappAnalysisRepository == null) {
      lappAnalysisRepository = new AnalysisRepository();
    }
    return lappAnalysisRepository;
  }

  private FavoriteService getFavoriteService() {
    if(favoriteService == null) {
      favoriteService = new FavoriteServiceImpl();
    }
    return favoriteService;
  }

  private UserService getUserService() {
    if(userService == null) {
      userService = new UserServiceImpl();
    }
    return userService;
  }

  private DirectoryRepository getDirectoryRepository() {
    if(directoryRepository == null) {
      directoryRepository = new DirectoryRepository();
    }
    return directoryRepository;
  }

  private PermissionRepository getPermissionRepository() {
    if(permissionRepository == null) {
      permissionRepository = new PermissionRepository();
    }
    return permissionRepository;
  }

  private DatacenterService getDatacenterService() {
    if(datacenterService == null) {
      datacenterService = new DatacenterServiceImpl();
    }
    return datacenterService;
  }

  private PushRecordService getPushRecordService() {
    if(pushRecordService == null) {
      pushRecordService = new PushRecordServiceImpl();
    }
    return pushRecordService;
  }

  private DirectoryService getDirectoryService() {
    if(directoryService == null) {
      directoryService = new DirectoryServiceImpl();
    }
    return directoryService;
  }

  private SharingService getSharingService() {
    if(sharingService == null) {
      sharingService = new SharingServiceImpl();
    }
    return sharingService;
  }

  private OrderRepository getOrderRepository() {
    if(orderRepository == null) {
      orderRepository = new OrderRepository();
    }
    return orderRepository;
  }

  /**
   * Chooses its source by priority: a non-empty selection, then favorites, then demos. If none
   * applies, the list is empty. selectedAnalysisIds must be non-null, and isFavorite and isDemo
   * are unboxed, so each of them must be non-null once it is reached.
   */
  @Override
  public List<YZJAnalysisVO> getAnalysisList(Boolean isFavorite,
      Boolean isDemo, List<Long> selectedAnalysisIds) {

    List<AnalysisDO> listDO = new ArrayList<>();
    Set<Long> noPermissionAnalysisIds = new HashSet<>();
    List<Long> orderIds = null;
    // The current user's union id drives both the ownership check and the demo query.
    String unionId = ContextManager.get().getUserContext().getUnionId();
    // In selection mode every found record is returned, including ones the user may not open;
    // those are only flagged as unauthorized further down.
    if (!selectedAnalysisIds.isEmpty()) {
      orderIds = selectedAnalysisIds;
      List<AnalysisDO> selectedAnalysisDOs = getAnalysisRepository()
          .findByIdIn(selectedAnalysisIds);
      List<Long> permissionAnalysisIds = getPermissionRepository()
          .findByUnionId(unionId);
      for (AnalysisDO analysisDO : selectedAnalysisDOs) {
        // A record counts as unauthorized only when the user neither owns it nor appears in its
        // permission list.
        if (!unionId.equals(analysisDO.getUnionId()) && !permissionAnalysisIds
            .contains(analysisDO.getId())) {
          noPermissionAnalysisIds.add(analysisDO.getId());
        }
        listDO.add(analysisDO);
      }
    } else if (isFavorite) {
      List<Long> favoriteAnalysisIds = getFavoriteService()
          .getAllFavoriteAnalysisIds();
      // An empty favorite list leaves listDO empty and orderIds null, so the method returns an
      // empty list and skips the sort.
      if (!favoriteAnalysisIds.isEmpty()) {
        orderIds = favoriteAnalysisIds;
        listDO = getAnalysisRepository().findByIdIn(favoriteAnalysisIds);
      }
    } else if (isDemo) {
      listDO = getAnalysisRepository().getDemoList(unionId);
    }

    // The directory-to-datacenter map is built once for the whole list, which avoids one lookup
    // per record.
    Map<Long, DatacenterDO> dirDatacenterIdMap = getDatacenterService()
        .findDirDatacenterIdMap(listDO,
            new IDirectoryIdGettor<AnalysisDO>() {
              public long getDirectoryId(AnalysisDO data) {
                return data.getDirectoryId();
              }
            });

    List<YZJAnalysisVO> listVO = new ArrayList<YZJAnalysisVO>(10);
    for (AnalysisDO analysisDO : listDO) {
      YZJAnalysisVO yzjAnalysisVO = new YZJAnalysisVO();
      BeanUtils.copyProperties(analysisDO, yzjAnalysisVO);
      DatacenterDO datacenterDO = dirDatacenterIdMap
          .get(yzjAnalysisVO.getDirectoryId());
      // When a directory has no datacenter entry, the VO keeps the datacenter id and account name
      // that were copied from the record.
      if (datacenterDO != null) {
        yzjAnalysisVO.setDatacenterId(datacenterDO.getId());
        yzjAnalysisVO.setAccountName(datacenterDO.getAccountName());
      }

      // Only selection mode fills noPermissionAnalysisIds, so in the other modes authorized keeps
      // whatever default the VO has.
      if (noPermissionAnalysisIds.contains(analysisDO.getId())) {
        yzjAnalysisVO.setAuthorized(false);
      }
      // Every item receives isFavorite as its favorite flag, so a selection built while isFavorite
      // is false reports all items as non-favorites.
      yzjAnalysisVO.setFavorite(isFavorite);
      listVO.add(yzjAnalysisVO);
    }
    // Reorders the result to match the caller's id order. For example, orderIds [7, 3, 9] gives
    // the map 7→0, 3→1, 9→2, and the records come back as 7, 3, 9 whatever order the repository
    // used.
    if (orderIds != null) {
      final Map<Long, Integer> orderIdMap = new HashMap<Long, Integer>(16);
      for (int i = 0; i < orderIds.size(); i++) {
        orderIdMap.put(orderIds.get(i), i);
      }
      Collections.sort(listVO, new Comparator<YZJAnalysisVO>() {

        @Override
        public int compare(YZJAnalysisVO o1, YZJAnalysisVO o2) {
          // The comparator unboxes the positions looked up in orderIdMap, so every listed id must
          // appear in orderIds.
          if (orderIdMap.get(o1.getId()) < orderIdMap.get(o2.getId())) {
            return -1;
          } else if (orderIdMap.get(o1.getId()) > orderIdMap.get(o2.getId())) {
            return 1;
          } else {
            return 0;
          }
        }

      });
    }
    return listVO;
  }

  /**
   * showAll lists the whole space that owns the directory; otherwise only the records directly in
   * directoryId are listed. Either way, deleted records are excluded and results are limited to
   * appId.
   */
  @Override
  public Page<AnalysisVO> getOwnAnalysisList(Long directoryId, Pageable page,
      String unionId, boolean showAll, String appId) {
    List<AnalysisDO> allAnalysisDOs = null;
    if (showAll) {
      DirectoryDO directoryDO = getDirectoryRepository()
          .findById(directoryId);
      // The space falls back to the caller's unionId when the directory is missing or has no space
      // id, which treats the space as personal.
      String spaceId = (directoryDO == null
          || StringUtils.isEmpty(directoryDO.getSpaceId())) ? unionId
          : directoryDO.getSpaceId();
      // When the directory has no user type, the current user's external type is used in its
      // persisted form.
      String userType = (directoryDO == null
          || StringUtils.isEmpty(directoryDO.getUserType()))
              ? ContextManager.get().getUserContext().getExternalUserType()
                  .toPersistance()
              : directoryDO.getUserType();
      allAnalysisDOs = getAnalysisRepository()
          .findBySpaceIdAndIsDeleted(spaceId, userType, false, appId);
      // Only the whole-space listing passes through the datacenter filter; the single-directory
      // branch returns the repository result unfiltered.
      allAnalysisDOs = getDatacenterService().filterByDatacenter(allAnalysisDOs,
          new IDirectoryIdGettor<AnalysisDO>() {
            @Override
            public long getDirectoryId(AnalysisDO data) {
              return data.getDirectoryId();
            }
          });
    } else {
      allAnalysisDOs = getAnalysisRepository()
          .findByDirectoryIdAndIsDeletedEquals(directoryId,
              false, appId);
    }
    // Sorts by descending id so the newest ids come first; for example, ids 5, 9, 2 become 9, 5,
    // 2.
    Collections.sort(allAnalysisDOs, new Comparator<AnalysisDO>() {
      @Override
      public int compare(AnalysisDO o1, AnalysisDO o2) {
        if (o1.getId() < o2.getId()) {
          return 1;
        } else if (o1.getId() > o2.getId()) {
          return -1;
        } else {
          return 0;
        }
      }
    });
    // The total is counted before slicing so the page metadata reflects every match, not just the
    // current slice.
    int total = allAnalysisDOs.size();
    List<AnalysisDO> subAnalysisDOs = PageUtil.subList(page, allAnalysisDOs);
    // A null slice produces an empty page that still reports the full total.
    if (subAnalysisDOs == null) {
      return new PageImpl<AnalysisVO>(new ArrayList<AnalysisVO>(), page,
          total);
    }
    // Favorites are loaded in one batch for the current slice only, not for the whole list.
    Map<Long, FavoriteDO> favoriteDOMap = loadFavoriteDOMap(subAnalysisDOs,
        unionId);
    List<AnalysisVO> listVO = new ArrayList<AnalysisVO>(10);
    for (AnalysisDO analysisDO : subAnalysisDOs) {
      AnalysisVO vo = new AnalysisVO();
      BeanUtils.copyProperties(analysisDO, vo);
      FavoriteDO favoriteDO = favoriteDOMap.get(vo.getId());
      vo.setFavorite(favoriteDO == null ? false : favoriteDO.isFavorite());
      listVO.add(vo);
    }
    return new PageImpl<AnalysisVO>(listVO, page, total);
  }

  /**
   * The rows are counted first so PaginationUtil can correct the requested page and size against
   * that total. The map echoes the corrected values, which can differ from the ones passed in.
   */
  @Override
  public Map<String, Object> getOwnAnalysisListOnCondition(Long directoryId,
      String searchText, String currentType, Integer targetPage,
      Integer pageSize, String sortField, String sortOrder, String appId) {

    Integer totalRow = getAnalysisRepository().getOwnAnalysisPaginationCount(
        directoryId, searchText, currentType, appId);
    PaginationRequestData paginationData = PaginationUtil
        .getCorrectRequestData(totalRow, targetPage, pageSize);
    List<AnalysisDO> allAnalysisDOs = getAnalysisRepository()
        .findByDirectoryIdAndOtherCondition(directoryId, searchText, currentType,
            paginationData.getPageSize(), paginationData.getOffSet(), sortField,
            sortOrder, appId);

    Map<String, Object> map = new HashMap<String, Object>();
    map.put("infos", allAnalysisDOs);
    map.put("totalRow", paginationData.getTotalRow());
    map.put("targetPage", paginationData.getTargetPage());
    map.put("pageSize", paginationData.getPageSize());
    return map;
  }

  /**
   * Merges the records shared with the user (returned first) with the user's own records (appended
   * as AnalysisBO copies), both selected by directory name. The repository's list is the one that
   * is extended and returned.
   */
  private List<AnalysisBO> getAllAnalysisBOList(String unionId,
      String parentName) {
    List<AnalysisDO> ownAnalysisDOs = getAnalysisRepository()
        .findOwnAnalysisByDirName(unionId, parentName);
    List<AnalysisBO> permissionBOs = getAnalysisRepository()
        .findPermissionAnalysisByDirName(unionId, parentName);
    AnalysisBO tmpBO = null;
    for (AnalysisDO analysisDO : ownAnalysisDOs) {
      tmpBO = new AnalysisBO();
      BeanUtils.copyProperties(analysisDO, tmpBO);
      permissionBOs.add(tmpBO);
    }
    return permissionBOs;
  }

  /**
   * Same merge as the name-based overload, but the directories are selected by id.
   */
  private List<AnalysisBO> getAllAnalysisBOList(String unionId,
      List<Long> directoryIds) {
    List<AnalysisDO> ownAnalysisDOs = getAnalysisRepository()
        .findOwnAnalysisByDirName(unionId, directoryIds);
    List<AnalysisBO> permissionBOs = getAnalysisRepository()
        .findPermissionAnalysisByDirName(unionId, directoryIds);
    AnalysisBO tmpBO = null;
    for (AnalysisDO analysisDO : ownAnalysisDOs) {
      tmpBO = new AnalysisBO();
      BeanUtils.copyProperties(analysisDO, tmpBO);
      permissionBOs.add(tmpBO);
    }
    return permissionBOs;
  }

  /**
   * True only for a YZJ user context whose corp id is in REVERSE_ORDER_YZJ_EID.
   */
  private boolean needReverseOrder() {
    AbstractUserContext userContext = ContextManager.get().getUserContext();
    if ((userContext instanceof YZJUserContext) && REVERSE_ORDER_YZJ_EID
        .contains(userContext.getCorpid())) {
      return true;
    }
    return false;
  }

  private List<AnalysisBO> getAnalysisBOList(List<Long> directoryIds,
      String name, Date updateTime, String type, String unionId) {
    List<AnalysisBO> analysisBOs = getAllAnalysisBOList(unionId, directoryIds);
    return getAnalysisBOS(name, updateTime, type, analysisBOs);
  }

  private List<AnalysisBO> getAnalysisBOList(String parentName, String name,
      Date updateTime, String type, String unionId) {
    List<AnalysisBO> analysisBOs = getAllAnalysisBOList(unionId, parentName);
    return getAnalysisBOS(name, updateTime, type, analysisBOs);
  }

  private List<AnalysisBO> getAnalysisBOS(String name, Date updateTime, String type,
      List<AnalysisBO> analysisBOs) {
    // With orderFactor 1 the comparator returns 1 when o1's id is smaller, which puts larger ids
    // first. For ids 4 and 8 the order is 8, 4, and with -1 it becomes 4, 8.
    final int orderFactor = needReverseOrder() ? -1 : 1;
    Collections.sort(analysisBOs, new Comparator<AnalysisBO>() {
      @Override
      public int compare(AnalysisBO o1, AnalysisBO o2) {
        if (o1.getId() < o2.getId()) {
          return orderFactor;
        } else if (o1.getId() > o2.getId()) {
          return -1 * orderFactor;
        } else {
          return 0;
        }
      }
    });
    List<AnalysisBO> resAnalysisBOs = new ArrayList<>(10);
    for (AnalysisBO analysisBO : analysisBOs) {
      // Keeps a record when every check passes. The name check is a case-insensitive substring
      // match on the name or the description. The time check keeps records not updated after
      // updateTime. "self" keeps records without a permission create time, and "other" keeps those
      // with one. Any other type skips the ownership filter. A non-empty name requires each record
      // to have a non-null name.
      if ((StringUtils.isEmpty(name) || analysisBO.getName().toLowerCase()
          .contains(name.toLowerCase())
          || (analysisBO.getDescription() != null && analysisBO
              .getDescription().toLowerCase().contains(name.toLowerCase())))
          && (updateTime == null
              || !analysisBO.getUpdateTime().after(updateTime))
          && (!"self".equals(type)
              || analysisBO.getPermissionCreateTime() == null)
          && (!"other".equals(type)
              || analysisBO.getPermissionCreateTime() != null)) {
        resAnalysisBOs.add(analysisBO);
      }
    }
    // The datacenter filter runs after the text and type filters, so it only sees records that
    // have already passed them.
    resAnalysisBOs = getDatacenterService().filterByDatacenter(resAnalysisBOs,
        new IDirectoryIdGettor<AnalysisBO>() {
          @Override
          public long getDirectoryId(AnalysisBO data) {
            return data.getDirectoryId();
          }
        });
    return resAnalysisBOs;
  }

  private Map<Long, FavoriteDO> loadFavoriteDOMap(
      List<? extends AnalysisDO> analysisDOs, String unionId) {
    // Empty input returns an immutable empty map, so callers must only read from the result.
    if (analysisDOs.size() <= 0) {
      return Collections.emptyMap();
    }
    List<Long> analysisIds = new ArrayList<Long>(10);
    for (AnalysisDO analysisDO : analysisDOs) {
      analysisIds.add(analysisDO.getId());
    }
    // Favorites are fetched through the favorite service's current-user lookup, with all ids sent
    // in one call.
    List<FavoriteDO> favoriteDOs = getFavoriteService()
        .getByAnalysisIdsAndCurrentUnionId(analysisIds);
    Map<Long, FavoriteDO> map = new HashMap<Long, FavoriteDO>(16);
    for (FavoriteDO favoriteDO : favoriteDOs) {
      // Keyed by analysis id; if two favorites share an analysis id, the later one replaces the
      // earlier.
      map.put(favoriteDO.getAnalysisId(), favoriteDO);
    }
    return map;
  }

  /**
   * Returns a map with three entries: "ids" holds the string ids of every matching own record (not
   * just the current page), "hasAuthorizedAnalysis" is true if any shared record matched, and
   * "page" holds the requested slice.
   */
  @Override
  public Map<String, Object> getAllAnalysisList(List<Long> directoryIds,
      String name, Date updateTime, String type, Pageable page,
      String unionId) {
    List<AnalysisBO> resAnalysisBOs = getAnalysisBOList(directoryIds, name,
        updateTime, type, unionId);

    List<AnalysisVO> listVO = converterToAnalysisVOs(resAnalysisBOs, unionId);
    // orderAnalysis reorders only listVO; the ids loop below walks resAnalysisBOs, so "ids" keeps
    // the id-sorted order.
    orderAnalysis(listVO, unionId);
    List<String> ids = new ArrayList<String>(10);
    boolean hasAuthorizedAnalysis = false;
    for (int i = 0; i < resAnalysisBOs.size(); i++) {
      if (resAnalysisBOs.get(i).getPermissionCreateTime() != null) {
        hasAuthorizedAnalysis = true;
      } else {
        ids.add(String.valueOf(resAnalysisBOs.get(i).getId()));
      }
    }
    Map<String, Object> result = new HashMap<String, Object>();
    result.put("ids", ids);
    result.put("hasAuthorizedAnalysis", hasAuthorizedAnalysis);

    // Paging happens after the per-user order has been applied, so page boundaries follow the
    // user's custom order.
    int total = listVO.size();
    List<AnalysisVO> subList = PageUtil.subList(page, listVO);
    if (subList == null) {
      result.put("page", new PageImpl<AnalysisVO>(new ArrayList<AnalysisVO>(),
          page, total));
      return result;
    }
    result.put("page", new PageImpl<AnalysisVO>(subList, page, total));
    return result;
  }

  @Override
  public List<AnalysisDO> getAllUserAnalysisList(String dataCenterUUID,
      String searchText) {
    // Delegates directly to the repository, with no datacenter filter and no VO conversion.
    return getAnalysisRepository().findAnalysisByDataCenterId(dataCenterUUID,
        searchText);
  }

  @Override
  public List<AnalysisVO> getAllAnalysisVOs(String dirName,
      Date updateTime, String unionId) {
    // A null name and the "all" type turn off the text filter and the ownership filter; only the
    // directory and update-time limits remain.
    List<AnalysisBO> resAnalysisBOs = getAnalysisBOList(dirName, null, updateTime,
        "all", unionId);
    List<AnalysisVO> listAnalysisVO = converterToAnalysisVOs(resAnalysisBOs,
        unionId);
    orderAnalysis(listAnalysisVO, unionId);
    return listAnalysisVO;
  }

  @Override
  public List<AnalysisVO> getAllAnalysisVOs(final List<Long> dirIds,
      Date updateTime, String unionId) {
    // Same as the name-based overload, but the directories are chosen by id.
    List<AnalysisBO> resAnalysisBOs = getAnalysisBOList(dirIds, null, updateTime,
        "all", unionId);
    List<AnalysisVO> listAnalysisVO = converterToAnalysisVOs(resAnalysisBOs,
        unionId);
    orderAnalysis(listAnalysisVO, unionId);
    return listAnalysisVO;
  }

  /**
   * Records with no stored order come first and the rest follow in ascending stored seq.
   * Collections.sort is stable, so ties keep their previous id order. Seq is then renumbered from
   * 1. For example, A (no order), B (seq 5), C (seq 2) becomes A, C, B with seq 1, 2, 3.
   */
  private void orderAnalysis(List<AnalysisVO> analysisVOs, String unionId) {
    final Map<String, Long> orderMap = getSeqMap(unionId);
    // With fewer than two items the sort is skipped, but the loop below still sets seq, so a
    // single item gets 1.
    if (analysisVOs.size() >= 2) {
      Collections.sort(analysisVOs, new Comparator<AnalysisVO>() {
        @Override
        public int compare(AnalysisVO analysisVO1, AnalysisVO analysisVO2) {
          // Keys have the form "<id>_<persisted type>", matching those built by getSeqMap.
          Long analysisVO1Order = orderMap.get(
              analysisVO1.getId() + "_" + OrderTargetTypeEnum.ANALYSIS
                  .toPersistance());
          Long analysisVO2Order = orderMap.get(
              analysisVO2.getId() + "_" + OrderTargetTypeEnum.ANALYSIS
                  .toPersistance());
          if (analysisVO1Order == null && analysisVO2Order == null) {
            return 0;
          } else if (analysisVO1Order == null) {
            return -1;
          } else if (analysisVO2Order == null) {
            return 1;
          } else if (analysisVO1Order < analysisVO2Order) {
            return -1;
          } else if (analysisVO1Order > analysisVO2Order) {
            return 1;
          } else {
            return 0;
          }
        }
      });
    }
    for (int i = 0; i < analysisVOs.size(); i++) {
      analysisVOs.get(i).setSeq(i + 1);
    }
  }

  /**
   * Builds a lookup of the user's stored order entries, keyed by target id and persisted target
   * type. A later duplicate key replaces an earlier one.
   */
  private Map<String, Long> getSeqMap(String unionId) {
    List<OrderDO> list = getOrderRepository().loadByUnionId(unionId);
    Map<String, Long> orderMap = new HashMap<String, Long>(16);
    for (OrderDO orderDO : list) {
      orderMap.put(orderDO.getTargetId() + "_" + orderDO.getType()
          .toPersistance(), orderDO.getSeq());
    }
    return orderMap;
  }

  /**
   * Copies each BO and adds its favorite flag. Shared records get permission info, with the
   * authorizer taken from the creator name. EXECUTION-style records get a full SSO URL, and each
   * URL creates a new qingCode cache entry.
   */
  private List<AnalysisVO> converterToAnalysisVOs(
      List<AnalysisBO> analysisBOs, String unionId) {
    List<AnalysisVO> listVO = new ArrayList<AnalysisVO>(10);
    Map<Long, FavoriteDO> favoriteDOMap = loadFavoriteDOMap(analysisBOs,
        unionId);
    for (AnalysisBO bo : analysisBOs) {
      AnalysisVO vo = new AnalysisVO();
      BeanUtils.copyProperties(bo, vo);

      FavoriteDO favoriteDO = favoriteDOMap.get(vo.getId());
      vo.setFavorite(favoriteDO == null ? false : favoriteDO.isFavorite());
      if (bo.getPermissionCreateTime() != null) {
        PermissionInfoVO permissionInfoVO = new PermissionInfoVO();
        permissionInfoVO.setAuthorizerName(bo.getCreatorName());
        permissionInfoVO
            .setCreateTime(DateUtils.formatTo(bo.getPermissionCreateTime()));
        vo.setPermissionInfo(permissionInfoVO);
      }
      if (bo.getDisplayStyle() == DisplayStyleEnum.EXECUTION) {
        vo.setUrl(getAnalysisVOUrl(bo));
      }
      listVO.add(vo);
    }
    return listVO;
  }

  @Override
  public Page<AnalysisVO> query(Long directoryId, String name,
      Date modifiedTime, Pageable page) {
    // The name is wrapped in % wildcards for a substring match; a null name becomes the literal
    // text "%null%".
    name = "%" + name + "%";
    List<AnalysisDO> analysisDOs = getAnalysisRepository().query(directoryId,
        name, modifiedTime);
    // The total comes from the full query result before slicing; the returned VOs carry no
    // favorite flag.
    int total = analysisDOs.size();
    List<AnalysisDO> subList = PageUtil.subList(page, analysisDOs);
    if (subList == null) {
      return new PageImpl<AnalysisVO>(new ArrayList<AnalysisVO>(), page,
          total);
    }
    List<AnalysisVO> vos = new ArrayList<AnalysisVO>(10);
    for (AnalysisDO analysisDO : subList) {
      AnalysisVO vo = new AnalysisVO();
      BeanUtils.copyProperties(analysisDO, vo);
      vos.add(vo);
    }

    return new PageImpl<AnalysisVO>(vos, page, total);
  }

  /**
   * Moves the records in one transaction and returns the ids that were skipped because the target
   * directory already holds a non-deleted record with the same name. Records already in the target
   * are skipped silently. Each id must resolve to an existing record.
   */
  @Override
  public List<Long> moveToOtherDirectory(List<Long> ids, long directoryId) {
    try {
      TXManageHelper.beginRequired();
      List<Long> result = new ArrayList<Long>();
      if (null != ids) {
        AnalysisDO o;
        String unionId = ContextManager.get().getUserContext().getUnionId();
        boolean duplicate;
        OrderDO orderDO;
        for (int i = 0; i < ids.size(); i++) {
          o = getAnalysisRepository().findById(ids.get(i));
          if (!o.getDirectoryId().equals(directoryId)) {
            duplicate = checkDuplicateName(directoryId, o.getName());
            if (!duplicate) {
              // After a move, the current user's order entry for the record is deleted, so it
              // sorts as unordered in its new directory.
              getAnalysisRepository().updateDirectoryId(directoryId, ids.get(i));
              orderDO = getOrderRepository()
                  .loadByUnionIdAndTargetId(unionId, ids.get(i),
                      OrderTargetTypeEnum.ANALYSIS);
              if (null != orderDO) {
                getOrderRepository().deleteByUnionIdAndTargetId(unionId,
                    ids.get(i), OrderTargetTypeEnum.ANALYSIS);
              }
            } else {
              result.add(o.getId());
            }
          }
        }
      }
      return result;
    } catch (Exception e) {
      TXManageHelper.markRollback();
      throw new RuntimeException(e);
    } finally {
      TXManageHelper.end();
    }
  }

  /**
   * Logically deletes each id in one transaction. It returns the input list unchanged, including
   * ids that deleteNotTx skipped because the record was missing or the caller was not its owner.
   */
  @Override
  public List<Long> batchDelete(List<Long> ids, String unionId) {
    try {
      TXManageHelper.beginRequired();
      if (null != ids) {
        for (Long id : ids) {
          deleteNotTx(id, true);
        }
      }
      return ids;
    } catch (Exception e) {
      TXManageHelper.markRollback();
      throw new RuntimeException(e);
    } finally {
      TXManageHelper.end();
    }
  }

  @Override
  public void deleteNotTx(long id, boolean isLogicDelete) {
    AnalysisDO analysisDO = getAnalysisRepository()
        .findByIdAndIgnoreIsDeleted(id);
    if(analysisDO == null) {
      return;
    }
    if(analysisDO.isDemo()) {
      isLogicDelete = false;
    }

    String unionId = ContextManager.get().getUserContext().getUnionId();
    if (unionId.equals(analysisDO.getUnionId())) {
      // The owner's delete removes, in order: favorites, the record, permissions, shares and the
      // thumbnail file. Order entries go only when the record is physically removed.
      getFavoriteService().deleteByAnalysisId(id);
      this.deleteById(id, isLogicDelete);
      getPermissionRepository().removeByAnalysisId(id);
      getSharingService().deleteAllShareByAnalysisId(id);
      deleteLargeThumbFile(analysisDO.getLargeThumb());

      if (!isLogicDelete) {
        getOrderRepository().deleteByTargetId(id, OrderTargetTypeEnum.ANALYSIS);
      }
    }
  }

  /**
   * Transactional wrapper around deleteNotTx; a failure rolls back and is rethrown wrapped in a
   * RuntimeException.
   */
  @Override
  public void delete(long id, boolean isLogicDelete) {
    try {
      TXManageHelper.beginRequired();
      deleteNotTx(id, isLogicDelete);
    } catch (Exception e) {
      TXManageHelper.markRollback();
      throw new RuntimeException(e);
    } finally {
      TXManageHelper.end();
    }
  }

  /**
   * Physically deletes every record found for the publish ids. An empty or null list returns at
   * once, but the finally block still ends the transaction already begun.
   */
  @Override
  public void batchDeleteByPublishIds(List<String> publishIds) {
    try {
      TXManageHelper.beginRequired();
      if (CollectionUtils.isEmpty(publishIds)) {
        return;
      }
      List<AnalysisDO> analysisDOs = getAnalysisRepository()
          .findByPublishIds(publishIds);
      for (AnalysisDO analysisDO : analysisDOs) {
        this.deleteNotTx(analysisDO.getId(), false);
      }
    } catch (Exception e) {
      TXManageHelper.markRollback();
      throw new RuntimeException(e);
    } finally {
      TXManageHelper.end();
    }
  }

  /**
   * An id of 0 creates a record; any other id updates the stored one. needDeleteThumbIfException
   * holds the thumbnail path promoted in this call, so a failure deletes that file.
   * PublishNotFoundException is rethrown as it is, and any other failure is wrapped in a
   * RuntimeException.
   */
  @Override
  public AnalysisDO saveOrUpdate(AnalysisPermissionVO analysisPermissionVO)
      throws PublishNotFoundException {
    String needDeleteThumbIfException = null;
    try {
      TXManageHelper.beginRequired();
      long id = analysisPermissionVO.getId();
      AnalysisDO analysisDO = new AnalysisDO();
      BeanUtils.copyProperties(analysisPermissionVO, analysisDO);
      if (id == 0) {
        // The temporary thumbnail is promoted before the save, so the stored record holds the
        // persistent path.
        convertToPersistentFile(analysisDO);
        needDeleteThumbIfException = analysisDO.getLargeThumb();
        id = saveAnalysisNotTx(analysisDO);
        savePermissionInfo(id, analysisPermissionVO.getAuthorizedUsers());
      } else {
        // updateAnalysis returns the replaced thumbnail path, or null. That old file is deleted
        // only after the permissions have been updated successfully.
        String needDeleteThumb = updateAnalysis(analysisDO);
        if (needDeleteThumb != null) {
          // needDeleteThumb 是原缩略图，文件已经被更新
          needDeleteThumbIfException = analysisDO.getLargeThumb();
        }
        updatePermissionInfo(id, analysisPermissionVO.getAuthorizedUsers());
        deleteLargeThumbFile(needDeleteThumb);
      }
      return analysisDO;
    } catch (PublishNotFoundException e) {
      deleteLargeThumbFile(needDeleteThumbIfException);
      TXManageHelper.markRollback();
      throw e;
    } catch (Exception e) {
      deleteLargeThumbFile(needDeleteThumbIfException);
      TXManageHelper.markRollback();
      throw new RuntimeException(e);
    } finally {
      TXManageHelper.end();
    }
  }

  @Override
  public long saveAnalysisNotTx(AnalysisDO analysisDO) {
    AbstractUserContext userContext = ContextManager.get().getUserContext();
    analysisDO.setUnionId(userContext.getUnionId());
    if (analysisDO.getPublishId() == null) {
      analysisDO.setPublishId(URLUtil.getUrlParamValue(analysisDO.getUrl(),
          PUBLISHID_URLPREFIX));
    }
    if (analysisDO.getViewType() == null) {
      String viewTypeStr = URLUtil.getUrlParamValue(analysisDO.getUrl(),
          VIEWTYPE_URLPREFIX);
      if ("10".equals(viewTypeStr)) {
        analysisDO.setViewType(ViewTypeEnum.SQUARE);
      } else {
        analysisDO.setViewType(ViewTypeEnum.LONGER);
      }
    }
    if (analysisDO.getDisplayStyle() == null) {
      analysisDO.setDisplayStyle(DisplayStyleEnum.THUMNAIL);
    }
    long id = getAnalysisRepository().saveOrUpdate(analysisDO);
    if (userContext instanceof RobotContext) {
      getPushRecordService().saveByAnalysisId(id);
    }
    return id;
  }

  /**
   * Replaces the non-deleted record with the same name in the target directory, keeping its id and
   * create time. That record must exist, because its fields are read without a null check. The old
   * thumbnail file is deleted only after the save and the permission update both succeed.
   */
  @Override
  public AnalysisDO overWrite(AnalysisPermissionVO analysisPermissionVO) {
    String needDeleteThumbIfException = null;
    try {
      TXManageHelper.beginRequired();
      AnalysisDO oldAnalysisDO = this.findByDirectoryIdAndName(
          analysisPermissionVO.getDirectoryId(), analysisPermissionVO.getName());
      String needDeleteThumb = oldAnalysisDO.getLargeThumb();
      long id = oldAnalysisDO.getId();
      analysisPermissionVO.setId(id);
      // 设置创建时间
      analysisPermissionVO.setCreateTime(oldAnalysisDO.getCreateTime());
      AnalysisDO analysisDO = new AnalysisDO();
      BeanUtils.copyProperties(analysisPermissionVO, analysisDO);
      AbstractUserContext userContext = ContextManager.get().getUserContext();
      analysisDO.setUnionId(userContext.getUnionId());
      // overWrite copies the display-style default but, unlike saveAnalysisNotTx, derives no
      // publishId or view type from the URL.
      if (analysisDO.getDisplayStyle() == null) {
        analysisDO.setDisplayStyle(DisplayStyleEnum.THUMNAIL);
      }
      convertToPersistentFile(analysisDO);
      needDeleteThumbIfException = analysisDO.getLargeThumb();
      getAnalysisRepository().saveOrUpdate(analysisDO);
      updatePermissionInfo(id, analysisPermissionVO.getAuthorizedUsers());
      deleteLargeThumbFile(needDeleteThumb);
      return analysisDO;
    } catch (Exception e) {
      deleteLargeThumbFile(needDeleteThumbIfException);
      TXManageHelper.markRollback();
      throw new RuntimeException(e);
    } finally {
      TXManageHelper.end();
    }
  }

  /**
   * Returns null when the record is missing. Otherwise the VO gets the current user's favorite
   * flag, and its URL is replaced by the SSO URL from getAnalysisVOUrl.
   */
  @Override
  public AnalysisVO getAnalysisWithSSOUrl(long analysisId,
      boolean isIgnoreDeleted) {
    AnalysisDO analysisDO = getAnalysisDO(analysisId, isIgnoreDeleted);
    if (analysisDO == null) {
      return null;
    }
    AnalysisVO analysisVO = new AnalysisVO();
    BeanUtils.copyProperties(analysisDO, analysisVO);
    FavoriteDO favoriteDO = getFavoriteService()
        .getByAnalysisIdAndCurrentUnionId(analysisDO.getId());
    analysisVO
        .setFavorite(favoriteDO == null ? false : favoriteDO.isFavorite());
    analysisVO.setUrl(getAnalysisVOUrl(analysisDO));
    return analysisVO;
  }

  /**
   * Same lookup and favorite flag as getAnalysisWithSSOUrl, but the stored URL is left as it is.
   */
  @Override
  public AnalysisVO getAnalysis(long analysisId, boolean isIgnoreDeleted) {
    AnalysisDO analysisDO = getAnalysisDO(analysisId, isIgnoreDeleted);
    if (analysisDO == null) {
      return null;
    }
    AnalysisVO analysisVO = new AnalysisVO();
    BeanUtils.copyProperties(analysisDO, analysisVO);
    FavoriteDO favoriteDO = getFavoriteService()
        .getByAnalysisIdAndCurrentUnionId(analysisDO.getId());
    analysisVO
        .setFavorite(favoriteDO == null ? false : favoriteDO.isFavorite());
    return analysisVO;
  }

  @Override
  public AnalysisDO getAnalysisWithSSOUrl(String publishId) {
    AnalysisDO analysisDO = getAnalysisRepository().findByPublishId(publishId);
    // Deleted records are treated as absent. The returned object's URL is overwritten in memory
    // only and is not saved.
    if(analysisDO == null || analysisDO.isDeleted()) {
      return null;
    }
    analysisDO.setUrl(getAnalysisVOUrl(analysisDO));
    return analysisDO;
  }

  /**
   * With isIgnoreDeleted the lookup also returns logically deleted records.
   */
  private AnalysisDO getAnalysisDO(long analysisId, boolean isIgnoreDeleted) {
    if (isIgnoreDeleted) {
      return getAnalysisRepository().findByIdAndIgnoreIsDeleted(analysisId);
    } else {
      return getAnalysisRepository().findById(analysisId);
    }
  }

  /**
   * Copies the directory, landscape flag and bottom annotation unconditionally. Display style,
   * name and description change only when the new value is non-null. The thumbnail changes only
   * when a new non-null value differs from the stored one. Returns the replaced thumbnail path for
   * the caller to delete, or null.
   */
  private String updateAnalysis(AnalysisDO analysisDO)
      throws PublishNotFoundException {
    AnalysisDO oldDo = getAnalysisRepository().findById(analysisDO.getId());
    if(oldDo == null) {
      // A missing record becomes PublishNotFoundException, which saveOrUpdate rethrows without
      // wrapping.
      throw new PublishNotFoundException();
    }
    oldDo.setDirectoryId(analysisDO.getDirectoryId());
    oldDo.setLandscape(analysisDO.isLandscape());
    oldDo.setBottomAnnotation(analysisDO.getBottomAnnotation());
    String needDeleteThumb = null;
    if (analysisDO.getDisplayStyle() != null) {
      oldDo.setDisplayStyle(analysisDO.getDisplayStyle());
    }
    if (analysisDO.getName() != null) {
      oldDo.setName(analysisDO.getName());
    }
    if (analysisDO.getDescription() != null) {
      oldDo.setDescription(analysisDO.getDescription());
    }
    // 未传缩略图时保持原值
    if (analysisDO.getLargeThumb() != null) {
      if (oldDo.getLargeThumb() != null) {
        // 新值不等于旧值
        if (!analysisDO.getLargeThumb().equals(oldDo.getLargeThumb())) {
          needDeleteThumb = oldDo.getLargeThumb();
          oldDo.setLargeThumb(analysisDO.getLargeThumb());
          convertToPersistentFile(oldDo);
        }
      } else {
        // The stored thumbnail is null on this branch, so the returned path stays null and no old
        // file is deleted.
        needDeleteThumb = oldDo.getLargeThumb();
        oldDo.setLargeThumb(analysisDO.getLargeThumb());
        convertToPersistentFile(oldDo);
      }
    }
    getAnalysisRepository().saveOrUpdate(oldDo);
    return needDeleteThumb;
  }

  @Override
  public AnalysisDO getIgnoreIsDeleted(long id) {
    AnalysisDO analysisDO = getAnalysisRepository()
        .findByIdAndIgnoreIsDeleted(id);
    return analysisDO;
  }

  @Override
  public boolean checkDuplicateName(Long directoryId, String name) {
    // Only non-deleted records count, so a logically deleted record does not block its name.
    int count = getAnalysisRepository()
        .countByDirectoryIdAndNameAndIsDeleted(directoryId, name, false);
    boolean duplicate = count > 0;
    return duplicate;
  }

  /**
   * Marks each import item "1" and records the existing publishId when a non-deleted record with
   * the same name exists in its target directory; otherwise it marks "0", including when no
   * directory is found. Every item is returned, in input order.
   */
  @Override
  public List<ImportAnalysisVO> checkDuplicateName(String spaceId,
      List<ImportAnalysisVO> modelList, Boolean selfSave) {
    List<ImportAnalysisVO> importAnalysisVOList = new ArrayList<ImportAnalysisVO>();
    String userType = ContextManager.get().getUserContext()
        .getExternalUserType().toPersistance();
    List<DirectoryDO> directoryDOs = getDirectoryService()
        .findBySpaceIdAndCurrentDatacenterId(spaceId, userType, false);
    DirectoryDO directoryDO;
    AnalysisDO oldAnalysisDO;
    for (ImportAnalysisVO importAnalysisVO : modelList) {
      directoryDO = null;
      // selfSave searches the whole tree by id; otherwise only top-level directories are matched,
      // and only by name.
      if (selfSave != null && selfSave) {
        directoryDO = findDirectoryByDirectoryId(
            importAnalysisVO.getDirectoryId(), directoryDOs);
      } else {
        directoryDO = findDirectoryDOByName(directoryDOs,
            importAnalysisVO.getDirectoryName());
      }
      if (directoryDO != null) {
        oldAnalysisDO = this.findByDirectoryIdAndName(directoryDO.getId(),
            importAnalysisVO.getName());
        if (oldAnalysisDO != null) {
          importAnalysisVO.setDuplicate("1");
          importAnalysisVO
              .setNeedOverwritePublishId(oldAnalysisDO.getPublishId());
        } else {
          importAnalysisVO.setDuplicate("0");
        }
        importAnalysisVOList.add(importAnalysisVO);
      } else {
        importAnalysisVO.setDuplicate("0");
        importAnalysisVOList.add(importAnalysisVO);
      }
    }
    return importAnalysisVOList;
  }

  /**
   * Depth-first search by id through each directory and then its children; returns the first
   * match, or null for an empty or null list.
   */
  private DirectoryDO findDirectoryByDirectoryId(long directoryId,
      List<DirectoryDO> directoryDOs) {
    if (CollectionUtils.isEmpty(directoryDOs)) {
      return null;
    }
    for (DirectoryDO directoryDO : directoryDOs) {
      if (directoryDO.getId() == directoryId) {
        return directoryDO;
      }
      DirectoryDO foundInChildren = findDirectoryByDirectoryId(directoryId,
          directoryDO.getChildren());
      if (foundInChildren != null) {
        return foundInChildren;
      }
    }
    return null;
  }

  private DirectoryDO findDirectoryByFullPath(List<String> fullPathNames,
      List<DirectoryDO> directoryDOs) {
    // Starts matching at the first path element.
    return findDirectoryByFullPath(fullPathNames, 0, directoryDOs);
  }

  private DirectoryDO findDirectoryByFullPath(List<String> fullPathNames,
      int index, List<DirectoryDO> directoryDOs) {
    // Returns null for an empty path or when a level has no children. The children list must be
    // non-null, because isEmpty is called on it.
    if (index >= fullPathNames.size() || directoryDOs.isEmpty()) {
      return null;
    }

    String pathName = fullPathNames.get(index);
    for (DirectoryDO directoryDO : directoryDOs) {
      // Siblings with the same name are tried in turn, so the search backtracks. For ["A","B"], if
      // the first top-level A has no child B, a later A is tried.
      if (pathName.equals(directoryDO.getName())) {
        if (index >= fullPathNames.size() - 1) {
          return directoryDO;
        }
        DirectoryDO foundInChildren = findDirectoryByFullPath(fullPathNames,
            index + 1, directoryDO.getChildren());
        if (foundInChildren != null) {
          return foundInChildren;
        }
      }
    }
    return null;
  }

  /**
   * Same filtering as getAllAnalysisList, without the update-time limit or paging. "ids" holds the
   * Long ids of matching own records, and "hasAuthorizedAnalysis" reports whether any shared
   * record matched.
   */
  @Override
  public Map<String, Object> getOwnAnalysisIdList(String directoryName,
      String name, String type, String unionId) {
    List<Long> ids = new ArrayList<Long>(10);
    boolean hasAuthorizedAnalysis = false;

    List<AnalysisBO> analysisBOs = getAnalysisBOList(directoryName, name, null,
        type, unionId);

    for (AnalysisBO analysisBO : analysisBOs) {
      if (analysisBO.getPermissionCreateTime() != null) {
        hasAuthorizedAnalysis = true;
      } else {
        ids.add(analysisBO.getId());
      }
    }
    Map<String, Object> result = new HashMap<String, Object>();
    result.put("ids", ids);
    result.put("hasAuthorizedAnalysis", hasAuthorizedAnalysis);

    return result;
  }

  @Override
  public void deleteById(long analysisId, boolean isLogicDelete) {
    if (isLogicDelete) {
      this.getAnalysisRepository().logicDeleteById(analysisId);
    } else {
      this.getAnalysisRepository().deleteById(analysisId);
    }
  }

  @Override
  public Map<String, Set<AnalysisDO>> collectDemoMapByUnionIds(
      Set<String> unionIds) {
    // Groups demo records by owner union id. Each group is a HashSet, so records that AnalysisDO
    // equality treats as equal collapse into one.
    List<AnalysisDO> analysisDOs = getAnalysisRepository()
        .findDemoMapByUnionIds(unionIds);
    Map<String, Set<AnalysisDO>> map = new HashMap<String, Set<AnalysisDO>>();
    for (AnalysisDO analysisDO : analysisDOs) {
      if (map.get(analysisDO.getUnionId()) == null) {
        Set<AnalysisDO> analysisDOSet = new HashSet<AnalysisDO>();
        analysisDOSet.add(analysisDO);
        map.put(analysisDO.getUnionId(), analysisDOSet);
      } else {
        map.get(analysisDO.getUnionId()).add(analysisDO);
      }
    }

    return map;
  }

  @Override
  public Map<Long, Set<Long>> collectDirMapByPublishIds(List<String> publishIds) {
    // Groups analysis ids by directory id, so each directory maps to the set of its records among
    // the publish ids.
    List<AnalysisDO> list = getAnalysisRepository()
        .findDirMapByPublishIds(publishIds);
    Map<Long, Set<Long>> map = new HashMap<>();
    long analysisId;
    long directoryId;
    for (AnalysisDO analysisDO : list) {
      analysisId = analysisDO.getId();
      directoryId = analysisDO.getDirectoryId();
      if (map.get(directoryId) == null) {
        Set<Long> analysisIds = new HashSet<Long>();
        analysisIds.add(analysisId);
        map.put(directoryId, analysisIds);
      } else {
        map.get(directoryId).add(analysisId);
      }
    }
    return map;
  }

  @Override
  public List<String> getLogicDeletedPublishIds(String spaceId,
      String userType, String appId) {
    // Collects publish ids of logically deleted records in the space, in repository order.
    List<AnalysisDO> analysisDOs = getAnalysisRepository()
        .findBySpaceIdAndIsDeleted(spaceId, userType, true, appId);
    List<String> publishIds = new ArrayList<String>(10);
    for (AnalysisDO analysisDO : analysisDOs) {
      publishIds.add(analysisDO.getPublishId());
    }
    return publishIds;
  }

  @Override
  public void updateDirectoryId(long directoryId, Set<Long> analysisIds) {
    getAnalysisRepository().updateDirectoryId(directoryId, analysisIds);
  }

  /**
   * Replaces the thumbnail in one transaction. The record must exist. The old file is deleted only
   * after the save succeeds; on failure the newly promoted file is deleted instead.
   */
  @Override
  public void updateThumbnail(long id, String path) {
    String needDeleteThumbIfException = null;
    try {
      TXManageHelper.beginRequired();
      AnalysisDO analysisDO = getAnalysisRepository().findById(id);
      String oldLargeThumbPath = analysisDO.getLargeThumb();

      analysisDO.setLargeThumb(path);
      convertToPersistentFile(analysisDO);
      needDeleteThumbIfException = analysisDO.getLargeThumb();
      getAnalysisRepository().saveOrUpdate(analysisDO);

      deleteLargeThumbFile(oldLargeThumbPath);
    } catch (Exception e) {
      deleteLargeThumbFile(needDeleteThumbIfException);
      TXManageHelper.markRollback();
      throw new RuntimeException(e);
    } finally {
      TXManageHelper.end();
    }
  }

  /**
   * 持久化缩略图处理
   * 
   * @param analysisDO
   */
  private void convertToPersistentFile(AnalysisDO analysisDO) {
    // Blank paths are left unchanged. saveAnalysisList passes ImportAnalysisVO items here, so that
    // type is an AnalysisDO subtype.
    if (StringUtils.isNotBlank(analysisDO.getLargeThumb())) {
      String persistentFile = FileManagerUtil.getImpl()
          .convertToPersistentFile(analysisDO.getLargeThumb());
      analysisDO.setLargeThumb(persistentFile);
    }
  }

  /**
   * 删除缩略图
   * 
   * @param path
   */
  private void deleteLargeThumbFile(String path) {
    // Null or empty paths are ignored. The path is URL-decoded first, so for example "a%20b.png"
    // becomes "a b.png". Whitelisted files are never deleted, and IO errors are only logged, so
    // cleanup never replaces the exception that triggered it.
    if (StringUtils.isEmpty(path)) {
      return;
    }
    try {
      path = URLDecoder.decode(path, "utf-8");
      if (!FileManagerUtil.getImpl().isInWhiteList(path)) {
        FileManagerUtil.getImpl().deleteFile(path);
      }
    } catch (IOException e) {
      LogUtil.error(e.getMessage(), e);
    }
  }

  /**
   * 更新权限信息
   * 
   * @param analysisId 分析门户id
   * @param authorizedUsers 授权用户列表
   */
  private Set<String> updatePermissionInfo(long analysisId,
      List<Map<String, String>> authorizedUsers) {
    // The record and its directory must exist, because both are dereferenced. All permissions are
    // replaced, then favorites held by users who lost access are removed. Returns the union ids
    // now granted.
    AnalysisDO analysisDO = getAnalysisRepository().findById(analysisId);
    DirectoryDO directoryDO = getDirectoryRepository()
        .findById(analysisDO.getDirectoryId());
    String spaceId = directoryDO.getSpaceId();
    String unionId = ContextManager.get().getUserContext().getUnionId();

    getPermissionRepository().removeByAnalysisId(analysisId);
    Set<String> permissionUnionIds = savePermissionInfo(analysisId,
        authorizedUsers);

    // 删除无权限用户的收藏
    List<FavoriteDO> favoriteDOs = getFavoriteService()
        .getByAnalysisId(analysisId);
    Set<String> favoriteUnionIds = new HashSet<String>(16);
    for (FavoriteDO favoriteDO : favoriteDOs) {
      favoriteUnionIds.add(favoriteDO.getUnionId());
    }
    // In a personal space (space id equal to the caller's union id) the caller keeps their own
    // favorite even without a permission row.
    if (spaceId.equals(unionId)) {
      favoriteUnionIds.remove(unionId);
    }
    favoriteUnionIds.removeAll(permissionUnionIds);
    getFavoriteService().deleteByAnalysisIdAndUnionIds(analysisId,
        favoriteUnionIds);
    return permissionUnionIds;
  }

  /**
   * 保存权限信息
   * 
   * @param analysisId 分析门户id
   * @param authorizedUsers 授权用户列表
   * @return 授权成员的unionid
   */
  private Set<String> savePermissionInfo(long analysisId,
      List<Map<String, String>> authorizedUsers) {
    // Returns an empty set for no users. An "openId" entry is used directly as a YZJ_OPENID.
    // Otherwise "lappUserId" and "lappUserType" are converted to an external id, and a failed
    // conversion skips that user with a log entry.
    if (authorizedUsers == null || authorizedUsers.size() == 0) {
      return new HashSet<>();
    }
    Set<String> externalUserIdSet = new HashSet<String>(16);
    List<UserDO> userDOs = new ArrayList<UserDO>();
    Map<String, String> authorizedUser;
    UserDO userDO;
    for (int i = 0; i < authorizedUsers.size(); i++) {
      authorizedUser = authorizedUsers.get(i);
      String viewerId = authorizedUser.get("openId");
      UserType userType = UserType.YZJ_OPENID;
      if (StringUtils.isEmpty(viewerId)) {
        viewerId = authorizedUser.get("lappUserId");
        try {
          userType = UserType.fromPersistance(authorizedUser.get("lappUserType"));
          viewerId = UserContextConverterUtil.convertToExternalUserId(viewerId,
              userType);
        } catch (PersistentModelParseException e) {
          LogUtil.error("授权用户获取失败！", e);
          continue;
        } catch (TimeExpireException e) {
          LogUtil.error("授权用户获取失败！", e);
          continue;
        } catch (LappIllegalArgumentException e) {
          LogUtil.error("授权用户获取失败！", e);
          continue;
        }
      }
      // Deduplicates by external id so each person is completed only once.
      if (!externalUserIdSet.contains(viewerId)) {
        userDO = new UserDO();
        userDO.setExternalUserId(viewerId);
        userDO.setExternalUserType(userType);
        userDOs.add(userDO);
      }
      externalUserIdSet.add(viewerId);
    }

    // completeUserDOs resolves each external user to a union id, and permission rows are written
    // per distinct union id.
    Set<UserDO> completedUserDOs = getUserService().completeUserDOs(userDOs);

    Set<String> unionIdSet = new HashSet<String>(16);
    for (UserDO completedUserDO : completedUserDOs) {
      unionIdSet.add(completedUserDO.getUnionId());
    }
    ArrayList<PermissionInfoDO> permissionInfoDOs = new ArrayList<PermissionInfoDO>();
    for (String unionId : unionIdSet) {
      PermissionInfoDO permissionInfoDO = new PermissionInfoDO();
      permissionInfoDO.setAnalysisId(analysisId);
      permissionInfoDO.setUnionId(unionId);
      permissionInfoDO.setCreateTime(new Date());
      permissionInfoDOs.add(permissionInfoDO);
    }
    getPermissionRepository().saveOrUpdate(permissionInfoDOs);
    AbstractUserContext userContext = ContextManager.get().getUserContext();
    // Datacenter relations for the granted users are initialised only when the current context
    // carries a datacenter.
    if (userContext.getDatacenterDO() != null) {
      getDatacenterService().initDatacenterRelationNotTx(completedUserDOs,
          userContext.getDatacenterDO().getId());
    }
    return unionIdSet;
  }

  /**
   * Demo records get a URL fetched from the cloud platform. Other records use their stored URL
   * plus analysisId, appType, appName and qingCode parameters, followed by the context's SSO
   * parameters. Every call stores a new qingCode in the cache.
   */
  @Override
  public String getAnalysisVOUrl(AnalysisDO analysisDO) {
    AbstractUserContext userContext = ContextManager.get().getUserContext();
    StringBuffer url;
    if (analysisDO.isDemo()) {
      url = new StringBuffer(getCloudPlatformUrl(analysisDO.getQsId(),
          analysisDO.getSchemaId()));
      URLUtil.appendParamToUrl(url, "analysisId", "" + analysisDO.getId());
      URLUtil.appendParamToUrl(url, "appType", userContext.getAppType());
      URLUtil.appendParamToUrl(url, "qingCode", getQingCode());
    } else {
      url = new StringBuffer(analysisDO.getUrl());
      URLUtil.appendParamToUrl(url, "analysisId", "" + analysisDO.getId());
      URLUtil.appendParamToUrl(url, "appType", userContext.getAppType());
      URLUtil.appendParamToUrl(url, "appName", "qingAnalysis");
      URLUtil.appendParamToUrl(url, "qingCode", getQingCode());
      SSOScene ssoScene = new SSOScene();
      ssoScene.setProductType(analysisDO.getProductType());
      ssoScene.setLandscape(analysisDO.isLandscape());
      url = userContext.appendSSOParamToUrl(url, ssoScene);
    }
    return url.toString();
  }

  /**
   * 得到远程调用地址
   */
  private String getCloudPlatformUrl(String qsId, String schemaId) {
    // The "abi.cloud.url" property is a format string. With a client secret it is filled with
    // client id, secret, qs id and schema id. Without one it takes client id, qs id and schema id,
    // and the request also sends gateway sign and time headers.
    String url = SystemPropertyUtil.getProperty("abi.cloud.url");
    String clientId = SystemPropertyUtil.getProperty("clientId");
    String clientSecret = SystemPropertyUtil.getProperty("clientSecret");
    Map<String, String> header = new HashMap<String, String>();
    if (clientSecret == null) {
      String sign = SystemPropertyUtil.getProperty("X.GW.SIGN");
      String time = SystemPropertyUtil.getProperty("X.GW.TIME");
      url = String.format(url, clientId, qsId, schemaId);
      header.put("Content-Type", "application/x-www-form-urlencoded");
      header.put("X-GW-SIGN", sign);
      header.put("X-GW-TIME", time);
    } else {
      url = String.format(url, clientId, clientSecret, qsId, schemaId);
    }
    String ret = HttpClientUtils.request(url, null, "GET", header);
    JSONObject retObject = JSON.parseObject(ret);
    // An errcode of 0 yields data.url with the page name switched to qing-lightapp.html. Any other
    // response is returned as raw response text.
    if (retObject.getIntValue("errcode") == 0) {
      ret = ((JSONObject) retObject.get("data")).getString("url")
          .replace("qing-analysis.html", "qing-lightapp.html");
    }
    return ret;
  }

  private String getQingCode() {
    UserVO userVO = new UserVO();
    userVO.setLappUserId(ContextManager.get().getUserContext().getExternalUserId());
    userVO.setLappUserType(
        ContextManager.get().getUserContext().getExternalUserType().toPersistance());
    // The code is a random UUID without dashes, 32 hex characters. It maps in the cache to the
    // current user's external id and type, as JSON.
    String qingCode = UUID.randomUUID().toString().replaceAll("-", "");
    CacheUtil.getCacheCodeService().set(qingCode, JSON.toJSONString(userVO));
    return qingCode;
  }

  /**
   * Returns null for empty input. With isOwn, only the current user's records are loaded. Publish
   * ids with no record are left out of the result. Each record's display style must be non-null.
   */
  @Override
  public Map<String, Map<String, String>> batchLoadByPublishIds(
      List<String> publishIds, boolean isOwn) {
    if(publishIds == null || publishIds.size() == 0) {
      return null;
    }
    String unionId = ContextManager.get().getUserContext().getUnionId();
    Map<Long, List<String>> directoryNameMap = new HashMap<Long, List<String>>(
        16);
    Map<String, Map<String, String>> analysisInfos = new HashMap<String, Map<String, String>>(
        16);
    // Directory ids are gathered so all directories, and their parents, load in one batch.
    Set<Long> directoryIds = new HashSet<>(publishIds.size());
    for (String publishId : publishIds) {
      AnalysisDO analysisDO = null;
      if (isOwn) {
        analysisDO = getAnalysisRepository().findByPublishIdAndUnionId(publishId,
            unionId);
      } else {
        analysisDO = getAnalysisRepository().findByPublishId(publishId);
      }

      if (analysisDO == null) {
        continue;
      }
      Map<String, String> analysisInfo = new HashMap<String, String>();
      analysisInfo.put("name", analysisDO.getName());
      analysisInfo.put("analysisName", analysisDO.getName());
      analysisInfo.put("description", analysisDO.getDescription());
      analysisInfo.put("landscape", String.valueOf(analysisDO.isLandscape()));
      analysisInfo.put("bottomAnnotation", analysisDO.getBottomAnnotation());
      analysisInfo.put("displayStyle",
          analysisDO.getDisplayStyle().toPersistance());
      analysisInfo.put("largeThumb", analysisDO.getLargeThumb());
      analysisInfo.put("layoutType", analysisDO.getLayoutType());
      analysisInfo.put("directoryId",
          String.valueOf(analysisDO.getDirectoryId()));
      analysisInfos.put(publishId, analysisInfo);
      directoryIds.add(analysisDO.getDirectoryId());
    }
    Set<DirectoryDO> directorySet = getDirectoryService()
        .findByIds(directoryIds);
    List<DirectoryDO> directoryDOs = new ArrayList<DirectoryDO>(directorySet);
    getDirectoryService().directoryListAddParentDir(directoryDOs);
    // 分析门户所属目录
    Map<Long, DirectoryDO> nodeMap = new HashMap<Long, DirectoryDO>(
        directoryDOs.size());
    for (DirectoryDO node : directoryDOs) {
      nodeMap.put(node.getId(), node);
    }
    for (String publishId : publishIds) {
      if (!analysisInfos.containsKey(publishId)) {
        continue;
      }
      Map<String, String> analysisInfo = analysisInfos.get(publishId);
      long directoryId = Long.parseLong(analysisInfo.get("directoryId"));
      DirectoryDO directoryDO = nodeMap.get(directoryId);
      // Falls back to a single lookup when a directory was not in the batch result; a hit is
      // cached in nodeMap.
      if (directoryDO == null) {
        directoryDO = getDirectoryRepository().findById(directoryId);
        if (directoryDO != null) {
          nodeMap.put(directoryId, directoryDO);
        }
      }
      List<String> fullPathName = directoryNameMap.get(directoryId);
      // Full paths are cached per directory id, so records in the same directory share one walk.
      if (CollectionUtils.isEmpty(fullPathName)) {
        findDirectoryFullPath(directoryId, nodeMap, directoryNameMap);
        fullPathName = directoryNameMap.get(directoryId);
      }
      // When no path can be built, the entry stays in the result but has no directoryName,
      // fullPathName or appType.
      if (fullPathName == null) {
        continue;
      }

      String appType = null;

      if (directoryDO != null) {
        try {
          // appType stays null when the directory is missing or its user type cannot be parsed.
          appType = AppType
              .getAppTypeByUserType(
                  UserType.fromPersistance(directoryDO.getUserType()))
              .toString();
        } catch (Exception e) {
          LogUtil.error("failed to parse userType.", e);
        }
      }
      // The path runs root first, so its last element is the record's own directory.
      String directoryName = fullPathName.get(fullPathName.size() - 1);
      analysisInfo.put("directoryName", directoryName);
      analysisInfo.put("fullPathName", JsonUtil.encodeToString(fullPathName));
      analysisInfo.put("appType", appType);
    }
    return analysisInfos;
  }

  /**
   * Walks parent ids up to 0 and then reverses the list. For C (parent B), B (parent A) and A
   * (parent 0) it stores [A, B, C]. A missing ancestor stops the walk and leaves a shorter path; a
   * missing start node stores nothing.
   */
  private void findDirectoryFullPath(long directoryId,
      Map<Long, DirectoryDO> nodeMap, Map<Long, List<String>> directoryNameMap) {
    List<String> fullPathName = new ArrayList<>(4);
    DirectoryDO directoryDO = nodeMap.get(directoryId);
    if (directoryDO == null) {
      return;
    }
    String directoryName = directoryDO.getName();
    fullPathName.add(directoryName);
    long parentId = directoryDO.getParentId();
    DirectoryDO directoryParentDO;
    while (parentId != 0) {
      directoryParentDO = nodeMap.get(parentId);
      if (directoryParentDO == null) {
        break;
      }
      fullPathName.add(directoryParentDO.getName());
      parentId = directoryParentDO.getParentId();
    }
    Collections.reverse(fullPathName);
    directoryNameMap.put(directoryId, fullPathName);
  }

  /**
   * Imports each item into its target directory, creating the directory when it is absent. Returns
   * publishId → stored id for every item saved. Duplicates not marked for overwrite are skipped
   * and their promoted thumbnails deleted.
   */
  @Override
  public Map<String, String> saveAnalysisList(String spaceId,
      List<ImportAnalysisVO> importAnalysisVOList, Boolean selfSave) {
    List<String> needDeleteThumbsIfException = new ArrayList<String>(10);
    // Thumbnails are promoted before the transaction begins, so the catch block can delete every
    // promoted file on failure.
    for (ImportAnalysisVO importAnalysisVO : importAnalysisVOList) {
      convertToPersistentFile(importAnalysisVO);
      needDeleteThumbsIfException.add(importAnalysisVO.getLargeThumb());
    }
    try {
      TXManageHelper.beginRequired();
      List<String> needDeleteThumbs = new ArrayList<String>();
      String unionId = ContextManager.get().getUserContext().getUnionId();
      String userType = ContextManager.get().getUserContext()
          .getExternalUserType().toPersistance();

      // 分析门户所属目录
      List<DirectoryDO> directoryDOs = getDirectoryService()
          .findDirTreeByUnionIdAndCurrentDatacenterId(spaceId, userType, false);

      DirectoryDO directoryDO = null;
      Map<String, String> analysisIds = new HashMap<String, String>();
      for (ImportAnalysisVO importAnalysisVO : importAnalysisVOList) {
        AnalysisDO oldAnalysisDO = null;
        AnalysisDO newAnalysisDO = new AnalysisDO();
        BeanUtils.copyProperties(importAnalysisVO, newAnalysisDO);
        newAnalysisDO.setUnionId(unionId);
        directoryDO = null;
        if (selfSave != null && selfSave) {
          directoryDO = findDirectoryByDirectoryId(
              importAnalysisVO.getDirectoryId(), directoryDOs);
        } else {
          directoryDO = findDirectoryByFullPath(
              importAnalysisVO.getFullPathName(), directoryDOs);
        }
        Long id = null;
        // A newly created directory holds no records, so the new record is saved without a
        // duplicate-name check.
        if (directoryDO == null) {
          directoryDO = createMaxSeqDirectoryDO(directoryDOs,
              importAnalysisVO.getFullPathName(), unionId, spaceId);
          // The returned directory is added to the top-level list, so later items in the same
          // import can find it by id.
          directoryDOs.add(directoryDO);
          newAnalysisDO.setDirectoryId(directoryDO.getId());
          String url = URLUtil.appendParamToUrl(newAnalysisDO.getUrl(),
              "publishId", newAnalysisDO.getPublishId());
          newAnalysisDO.setUrl(url);
          id = saveAnalysisNotTx(newAnalysisDO);
          savePermissionInfo(id, importAnalysisVO.getAuthorizedUsers());
          analysisIds.put(newAnalysisDO.getPublishId(), String.valueOf(id));
        } else {
          newAnalysisDO.setDirectoryId(directoryDO.getId());
          oldAnalysisDO = this.findByDirectoryIdAndName(directoryDO.getId(),
              importAnalysisVO.getName());
          if (oldAnalysisDO != null) {
            if ("1".equals(importAnalysisVO.getOverwrite())) {
              importAnalysisVO.setNeedOverwritePublishId(oldAnalysisDO.getPublishId());
              // 覆盖前的分析、权限与缩略图留在缓存中，供 rollBack 恢复、deleteLargeThumb 删除
              String oldId = String.valueOf(oldAnalysisDO.getId());
              CacheUtil.getCacheCodeService().set(oldId, JSON.toJSONString(oldAnalysisDO));
              CacheUtil.getCacheCodeService().set(oldId + CACHE_PERMISSION_PREFIX,
                  JSON.toJSONString(getPermissionRepository().findByAnalysisId(oldAnalysisDO.getId())));
              CacheUtil.getCacheCodeService().set(oldId + CACHE_LARGE_THUMB_PREFIX, oldAnalysisDO.getLargeThumb());
              newAnalysisDO.setId(oldAnalysisDO.getId());
              newAnalysisDO.setPublishId(oldAnalysisDO.getPublishId());
              newAnalysisDO.setCreateTime(oldAnalysisDO.getCreateTime());
              String url = URLUtil.appendParamToUrl(newAnalysisDO.getUrl(),
                  "publishId", oldAnalysisDO.getPublishId());
              newAnalysisDO.setUrl(url);
              // The repository is called directly, so the URL-based defaults and robot push record
              // in saveAnalysisNotTx are skipped on overwrite.
              getAnalysisRepository().saveOrUpdate(newAnalysisDO);
              updatePermissionInfo(oldAnalysisDO.getId(),
                  importAnalysisVO.getAuthorizedUsers());
              analysisIds.put(newAnalysisDO.getPublishId(), String.valueOf(oldAnalysisDO.getId()));
            } else {
              // A duplicate not marked for overwrite saves nothing, and its promoted thumbnail is
              // deleted once the loop succeeds.
              needDeleteThumbs.add(importAnalysisVO.getLargeThumb());
            }
          } else {
            String url = URLUtil.appendParamToUrl(newAnalysisDO.getUrl(),
                "publishId", newAnalysisDO.getPublishId());
            newAnalysisDO.setUrl(url);
            id = saveAnalysisNotTx(newAnalysisDO);
            analysisIds.put(newAnalysisDO.getPublishId(), String.valueOf(id));
            savePermissionInfo(id, importAnalysisVO.getAuthorizedUsers());
          }
        }
      }
      for (String needDeleteThumb : needDeleteThumbs) {
        deleteLargeThumbFile(needDeleteThumb);
      }
      return analysisIds;
    } catch (Exception e) {
      for (String needDeleteThumbIfException : needDeleteThumbsIfException) {
        deleteLargeThumbFile(needDeleteThumbIfException);
      }
      TXManageHelper.markRollback();
      throw new RuntimeException(e);
    } finally {
      TXManageHelper.end();
    }
  }

  /**
   * Walks the path level by level, taking the first sibling with a matching name (no
   * backtracking). At the first missing level it creates that level and every deeper one. For
   * example, with siblings of seq 1 and 3, path [A, X, Y] with A present creates X with seq 4 and
   * Y with seq 1. An empty path throws.
   */
  private DirectoryDO createMaxSeqDirectoryDO(List<DirectoryDO> directoryDOs,
      List<String> fullPathNames, String unionId, String spaceId) {
    DirectoryDO currentParent = null;
    for (int i = 0; i < fullPathNames.size();) {
      String currentPathName = fullPathNames.get(i);

      DirectoryDO matchedPath = null;
      int maxSeq = -1;
      for (DirectoryDO directoryDO : directoryDOs) {
        if (currentPathName.equals(directoryDO.getName())) {
          matchedPath = directoryDO;
          break;
        } else {
          // maxSeq only grows while no match has been found yet, so when a level is missing it
          // holds the largest seq of all siblings at that level.
          maxSeq = Math.max(maxSeq, directoryDO.getSeq());
        }
      }

      if (matchedPath != null) {
        currentParent = matchedPath;
        directoryDOs = currentParent.getChildren();
        i++;
      } else {
        for (int j = i; j < fullPathNames.size(); j++) {
          currentPathName = fullPathNames.get(j);
          DirectoryDO newPath = new DirectoryDO();
          newPath.setSeq(maxSeq + 1);
          newPath.setName(currentPathName);
          newPath.setUnionId(unionId);
          if (currentParent != null) {
            // A child's parent id is read from the new parent after saveOrUpdateNotTx, so that
            // save must assign the id.
            newPath.setParentId(currentParent.getId());
          }
          newPath.setSpaceId(spaceId);
          newPath.setUserType(ContextManager.get().getUserContext()
              .getExternalUserType().toPersistance());
          getDirectoryService().saveOrUpdateNotTx(newPath, null);
          // Each new directory is appended to the list being walked, and each level's children
          // list must be a mutable non-null list.
          directoryDOs.add(newPath);

          currentParent = newPath;
          directoryDOs = currentParent.getChildren();
          maxSeq = 0;
        }
        break;
      }
    }
    if (currentParent == null) {
      throw new RuntimeException("createMaxSeqDirectoryDO currentParent is null");
    }
    // These values are set on the returned object in memory only; nothing is saved here.
    currentParent.setSpaceId(spaceId);
    currentParent.setUserType(
        ContextManager.get().getUserContext().getExternalUserType().toPersistance());
    return currentParent;
  }

  /**
   * 根据名称查找目录
   * 
   * @param directoryDOs 目录
   * @param name 目录名称
   * @return 目录
   */
  private DirectoryDO findDirectoryDOByName(List<DirectoryDO> directoryDOs,
      String name) {
    // Searches the given level only, not children. The name must be non-null.
    for (DirectoryDO directoryDO : directoryDOs) {
      if (name.equals(directoryDO.getName())) {
        return directoryDO;
      }
    }
    return null;
  }

  @Override
  public AnalysisDO findByDirectoryIdAndName(Long directoryId, String name) {
    // Only non-deleted records match, so a logically deleted record with the same name is ignored.
    return getAnalysisRepository()
        .findByDirectoryIdAndNameAndIsDeleted(directoryId, name, false);
  }

  /**
   * Undoes an import per id. With no cached snapshot, the record was newly created, so it and its
   * permissions are physically removed. With a snapshot, the record is restored, its cached
   * permissions are recreated with fresh ids and the current time, and both cache keys are
   * cleared. The thumbnail key is left for deleteLargeThumb.
   */
  @Override
  public void rollBack(List<String> analysisIds) {
    try {
      TXManageHelper.beginRequired();
      if(analysisIds != null) {
        String unionId = ContextManager.get().getUserContext().getUnionId();
        AnalysisDO newAnalysisDO;
        String analysisId, analysisVOStr, permissionDOStr;
        AnalysisVO analysisVO;
        for (int i = 0; i < analysisIds.size(); i++) {
          analysisId = analysisIds.get(i);
          analysisVOStr = CacheUtil.getCacheCodeService().get(analysisId);
          if (analysisVOStr == null) {
            getAnalysisRepository().deleteById(Long.parseLong(analysisId));
            getPermissionRepository().removeByAnalysisId(Long.parseLong(analysisId));
          } else {
            newAnalysisDO = new AnalysisDO();
            newAnalysisDO.setUnionId(unionId);
            // The snapshot is parsed as an AnalysisVO and copied onto an AnalysisDO owned by the
            // current user.
            analysisVO = JSON.parseObject(analysisVOStr, AnalysisVO.class);
            BeanUtils.copyProperties(analysisVO, newAnalysisDO);
            permissionDOStr = CacheUtil.getCacheCodeService()
                .get(analysisId + CACHE_PERMISSION_PREFIX);
            getAnalysisRepository().saveOrUpdate(newAnalysisDO);
            if (permissionDOStr != null) {
              List<Map<String, String>> permissionInfoDOMap = JSON
                  .parseObject(permissionDOStr, List.class);
              List<PermissionInfoDO> permissionInfoDOList = new ArrayList<PermissionInfoDO>(
                  10);
              getPermissionRepository().removeByAnalysisId(Long.parseLong(analysisId));
              Map<String, String> permissionInfoMap;
              PermissionInfoDO permissionInfoDO;
              for (int j = 0; j < permissionInfoDOMap.size(); j++) {
                permissionInfoMap = permissionInfoDOMap.get(j);
                getPermissionRepository().removeByAnalysisId(Long.parseLong(analysisId));
                permissionInfoDO = new PermissionInfoDO();
                permissionInfoDO.setAnalysisId(Long.parseLong(analysisId));
                permissionInfoDO.setCreateTime(new Date());
                permissionInfoDO.setUnionId(permissionInfoMap.get("unionId"));
                permissionInfoDO.setId(0);
                permissionInfoDOList.add(permissionInfoDO);
              }
              getPermissionRepository().saveOrUpdate(permissionInfoDOList);
              CacheUtil.getCacheCodeService()
                  .remove(analysisId + CACHE_PERMISSION_PREFIX);
            }
            CacheUtil.getCacheCodeService().remove(analysisId);
          }
        }
      }
    } catch (Exception e) {
      TXManageHelper.markRollback();
      throw new RuntimeException(e);
    } finally {
      TXManageHelper.end();
    }
  }

  /**
   * Deletes each overwritten record's previous thumbnail saved in the cache and clears its key.
   * This runs outside any transaction, and ids without a cached path are skipped.
   */
  @Override
  public void deleteLargeThumb(List<String> analysisIds) {
    if (analysisIds != null) {
      String analysisId, largeThumb;
      for (int i = 0; i < analysisIds.size(); i++) {
        analysisId = analysisIds.get(i);
        largeThumb = CacheUtil.getCacheCodeService()
            .get(analysisId + CACHE_LARGE_THUMB_PREFIX);
        if (largeThumb != null) {
          deleteLargeThumbFile(largeThumb);
          CacheUtil.getCacheCodeService()
              .remove(analysisId + CACHE_LARGE_THUMB_PREFIX);
        }
      }
    }
  }

  /**
   * Replaces permissions for each found publish id in one transaction. Returns, per publish id,
   * the original lapp user ids that were newly granted. Empty input returns at once, but the
   * finally block still ends the transaction.
   */
  @Override
  public Map<String, Set<String>> batchUpdateLappAnalysis(
      List<PublishInfoVO> publishInfoVOs) {
    try {
      TXManageHelper.beginRequired();
      if (publishInfoVOs.isEmpty()) {
        return new HashMap<String, Set<String>>();
      }
      Map<String, PublishInfoVO> map = new HashMap<String, PublishInfoVO>(16);
      for (PublishInfoVO publishInfoVO : publishInfoVOs) {
        // When a publish id appears twice, the later entry's user list is the one used.
        map.put(publishInfoVO.getPublishId(), publishInfoVO);
      }
      List<AnalysisDO> analysisInfos = getAnalysisRepository()
          .findByPublishIds(map.keySet());
      Map<String, Set<String>> addedPermissionUnionIds = new HashMap<String, Set<String>>(16);
      for (AnalysisDO analysisDO : analysisInfos) {
        long analysisId = analysisDO.getId();
        String publishId = analysisDO.getPublishId();
        // Existing grants are read before the update, so removing them from the new set leaves
        // only users granted in this call.
        List<PermissionInfoDO> existedPermissionInfoDOs = getPermissionRepository()
            .findByAnalysisId(analysisId);
        Set<String> permissionUnionIds = updatePermissionInfo(analysisId,
            map.get(publishId).getAuthorizedUsers());
        for (PermissionInfoDO permissionInfoDO : existedPermissionInfoDOs) {
          permissionUnionIds.remove(permissionInfoDO.getUnionId());
        }
        addedPermissionUnionIds.put(publishId, permissionUnionIds);
      }
      return converterToOriginOpenIdMap(addedPermissionUnionIds, publishInfoVOs);
    } catch (Exception e) {
      TXManageHelper.markRollback();
      throw new RuntimeException(e);
    } finally {
      TXManageHelper.end();
    }
  }

  /**
   * Maps newly granted union ids back to the callers' lappUserIds via external ids. Conversion
   * failures are logged and skipped. Users that cannot be matched are dropped, but every publish
   * id still gets an entry, possibly empty.
   */
  private Map<String, Set<String>> converterToOriginOpenIdMap(
      Map<String, Set<String>> permissionUnionIds,
      List<PublishInfoVO> publishInfoVOs) {
    Map<String, String> originOpenIdMap = new HashMap<String, String>();
    for (PublishInfoVO publishInfoVO : publishInfoVOs) {
      List<Map<String, String>> authorizedUsers = publishInfoVO
          .getAuthorizedUsers();
      for (Map<String, String> authorizedUserMap : authorizedUsers) {
        try {
          String originOpenId = authorizedUserMap.get("lappUserId");
          UserType userType = UserType.fromPersistance(authorizedUserMap.get(
              "lappUserType"));
          String openId = UserContextConverterUtil.convertToExternalUserId(
              originOpenId, userType);
          originOpenIdMap.put(openId, originOpenId);
        } catch (Exception e) {
          LogUtil.error("授权用户获取失败！", e);
        }
      }
    }

    Set<String> unionIds = new HashSet<String>();
    for (Map.Entry<String, Set<String>> entry : permissionUnionIds.entrySet()) {
      unionIds.addAll(entry.getValue());
    }
    Map<String, UserDO> userMap = getUserService().findByUnionIds(unionIds);
    Map<String, Set<String>> permissionOpenIds = new HashMap<String, Set<String>>(
        16);
    for (Map.Entry<String, Set<String>> entry : permissionUnionIds.entrySet()) {
      Set<String> originOpenIds = new HashSet<String>(16);
      for (String unionId : entry.getValue()) {
        UserDO userDO = userMap.get(unionId);
        if(userDO == null) {
          continue;
        }
        String originOpenId = originOpenIdMap.get(userDO.getExternalUserId());
        if(originOpenId == null) {
          continue;
        }
        originOpenIds.add(originOpenId);
      }
      permissionOpenIds.put(entry.getKey(), originOpenIds);
    }

    return permissionOpenIds;
  }

  /**
   * 获取应用下所有门户的发布id
   * 
   * @param spaceId 应用
   * @return 发布id列表
   */
  @Override
  public List<String> getAllPublishIds(String spaceId, String userType) {
    // Lists publish ids in the space, excluding records in the push directory.
    List<String> publishIds = getAnalysisRepository()
        .findBySpaceIdAndTypeWithoutPush(spaceId, userType, Constant.PUSH_DIRECTORY_ID);
    return publishIds;
  }

  /**
   * 根据发布分析发布和用户信息，获取目录、用户等信息
   * 
   * @param publishIds 发布分析id列表
   * @return 分析信息列表
   */
  @Override
  public Map<String, Map<String, String>> loadByUserAndPublishIds(
      List<String> publishIds, List<UserVO> lappUsers) {
    // Builds one info map per handover-eligible record. Each record must have a resolved owner and
    // a non-null view type, because the app type is derived from the owner's external user type.
    Map<String, HandoverAnalysisBO> handoverAnalysisBOMap = loadByPublishIds(
        publishIds);
    Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>(16);
    HandoverAnalysisBO handoverAnalysisBO;
    AppType appType;
    for (Map.Entry<String, HandoverAnalysisBO> entry : handoverAnalysisBOMap.entrySet()) {
      handoverAnalysisBO = entry.getValue();
      appType = AppType
          .getAppTypeByUserType(handoverAnalysisBO.getUserDO().getExternalUserType());
      HashMap<String, String> analysisInfo = new HashMap<String, String>();
      analysisInfo.put("directoryId", handoverAnalysisBO.getDirectoryId() + "");
      analysisInfo.put("directoryName", handoverAnalysisBO.getDirectoryName());
      analysisInfo.put("fullPathName", handoverAnalysisBO.getFullPathNameStr());
      analysisInfo.put("appType", appType.toString());
      analysisInfo.put("analysisName", handoverAnalysisBO.getAnalysisName());
      analysisInfo.put("viewType", handoverAnalysisBO.getViewType().toPersistance());
      result.put(entry.getKey(), analysisInfo);
    }
    return result;
  }

  /**
   * Parses each raw row into a HandoverAnalysisBO. Rows in the push directory or without an owner
   * are dropped. The directory path and owner user are then filled in from batch lookups.
   */
  private Map<String, HandoverAnalysisBO> loadByPublishIds(
      List<String> publishIds) {
    List<Object[]> list = getAnalysisRepository()
        .findDirNameByPublishIds(publishIds);
    Map<String, HandoverAnalysisBO> result = new HashMap<String, HandoverAnalysisBO>();
    HandoverAnalysisBO handoverAnalysisBO;
    Set<Long> directoryIds = new HashSet<>();
    Set<String> unionIds = new HashSet<>();
    for (Object[] arr : list) {
      handoverAnalysisBO = new HandoverAnalysisBO();
      handoverAnalysisBO.parseObject(arr);
      if (Constant.PUSH_DIRECTORY_ID != handoverAnalysisBO.getDirectoryId()
          && handoverAnalysisBO.getUnionId() != null) {
        result.put(handoverAnalysisBO.getPublishId(), handoverAnalysisBO);
        directoryIds.add(handoverAnalysisBO.getDirectoryId());
        unionIds.add(handoverAnalysisBO.getUnionId());
      }
    }

    Map<Long, List<String>> directoryNameMap = new HashMap<Long, List<String>>(
        16);
    Set<DirectoryDO> directorySet = getDirectoryService().findByIds(directoryIds);
    List<DirectoryDO> directoryDOs = new ArrayList<DirectoryDO>(directorySet);
    getDirectoryService().directoryListAddParentDir(directoryDOs);
    // 分析门户所属目录
    Map<Long, DirectoryDO> nodeMap = new HashMap<Long, DirectoryDO>(
        directoryDOs.size());
    for (DirectoryDO node : directoryDOs) {
      nodeMap.put(node.getId(), node);
    }

    Map<String, UserDO> userMap = getUserService().findByUnionIds(unionIds);
    for (Map.Entry<String, HandoverAnalysisBO> entry : result.entrySet()) {
      handoverAnalysisBO = entry.getValue();
      handoverAnalysisBO.setUserDO(userMap.get(handoverAnalysisBO.getUnionId()));
      long directoryId = handoverAnalysisBO.getDirectoryId();
      List<String> fullPathName = directoryNameMap.get(directoryId);
      if (CollectionUtils.isEmpty(fullPathName)) {
        findDirectoryFullPath(directoryId, nodeMap, directoryNameMap);
        fullPathName = directoryNameMap.get(directoryId);
      }
      handoverAnalysisBO.setFullPathName(fullPathName);
    }
    return result;
  }

  /**
   * Groups records by their owner's external user type, then moves each group to the target user
   * of the same type. Types with no target user are left unchanged. The whole operation runs in
   * one transaction.
   */
  @Override
  public void handover(List<String> publishIds, List<UserVO> fromLappUsers,
      List<UserVO> toLappUsers) {
    try {
      TXManageHelper.beginRequired();
      Map<UserType, List<HandoverAnalysisBO>> handoverUserMap = new HashMap<UserType, List<HandoverAnalysisBO>>();
      Map<String, HandoverAnalysisBO> handoverAnalysisBOMap = loadByPublishIds(
          publishIds);
      HandoverAnalysisBO handoverAnalysisBO;
      UserType fromUserType;
      for (Map.Entry<String, HandoverAnalysisBO> entry : handoverAnalysisBOMap.entrySet()) {
        handoverAnalysisBO = entry.getValue();
        fromUserType = handoverAnalysisBO.getUserDO().getExternalUserType();
        if (handoverUserMap.get(fromUserType) == null) {
          handoverUserMap.put(fromUserType, new ArrayList<HandoverAnalysisBO>());
        }
        handoverUserMap.get(fromUserType).add(handoverAnalysisBO);
      }
      Map<UserType, String> toUser = getUserService()
          .findAllUser(toLappUsers);
      String toUnionId;
      for (Map.Entry<UserType, List<HandoverAnalysisBO>> entry : handoverUserMap
          .entrySet()) {
        fromUserType = entry.getKey();
        toUnionId = toUser.get(fromUserType);
        if (toUnionId != null) {
          handover(entry.getValue(), toUnionId);
        }
      }
    } catch (Exception e) {
      TXManageHelper.markRollback();
      throw new RuntimeException(e);
    } finally {
      TXManageHelper.end();
    }
  }

  /**
   * For each record, finds the directory with the same full path in the target user's tree,
   * creating it when missing with the target union id as space. It then renames the record if
   * needed, transfers ownership, and deletes the previous owner's favorite.
   */
  private void handover(List<HandoverAnalysisBO> handoverAnalysisBOs, String toUnionId) {
    Map<Long, String> fromUnionIdMap = new HashMap<Long, String>(16);
    Map<Long, List<String>> fromDirMap = new HashMap<Long, List<String>>(16);
    for (HandoverAnalysisBO handoverAnalysisBO : handoverAnalysisBOs) {
      fromDirMap.put(handoverAnalysisBO.getAnalysisId(),
          handoverAnalysisBO.getFullPathName());
      fromUnionIdMap.put(handoverAnalysisBO.getAnalysisId(),
          handoverAnalysisBO.getUnionId());
    }

    Map<Long, Long> dirNameMap = new HashMap<Long, Long>(16);
    List<DirectoryDO> directoryDOs = getDirectoryService()
        .findDirTreeByUnionIdAndCurrentDatacenterId(toUnionId, null, false);
    DirectoryDO directoryDO;
    for (Map.Entry<Long, List<String>> fromDir : fromDirMap.entrySet()) {
      Long analysisId = fromDir.getKey();
      List<String> fullPathName = fromDir.getValue();
      directoryDO = findDirectoryByFullPath(fullPathName, directoryDOs);
      // createMaxSeqDirectoryDO adds new nodes into directoryDOs, so later records with the same
      // path reuse them instead of creating duplicates.
      if (directoryDO == null) {
        directoryDO = createMaxSeqDirectoryDO(directoryDOs, fullPathName,
            toUnionId, toUnionId);
      }
      dirNameMap.put(analysisId, directoryDO.getId());
    }
    Map<Long, String> analysisMap = new HashMap<Long, String>(16);
    Map<Long, Long> handoverMap = new HashMap<Long, Long>(16);
    long analysisId;
    for (HandoverAnalysisBO handoverAnalysisBO : handoverAnalysisBOs) {
      analysisId = handoverAnalysisBO.getAnalysisId();
      handoverMap.put(analysisId, dirNameMap.get(analysisId));
      analysisMap.put(analysisId, handoverAnalysisBO.getAnalysisName());
    }
    long directoryId;
    String analysisName;
    Set<String> fromUnionIds;
    for (Map.Entry<Long, Long> entry : handoverMap.entrySet()) {
      analysisId = entry.getKey();
      directoryId = entry.getValue();
      analysisName = analysisMap.get(analysisId);
      // A name clash in the target directory is resolved before the update so the moved record
      // gets a unique name.
      analysisName = getAnalysisName(toUnionId, directoryId, analysisName);
      getAnalysisRepository().updateById(analysisId, directoryId, analysisName,
          toUnionId);

      fromUnionIds = new HashSet<String>(1);
      fromUnionIds.add(fromUnionIdMap.get(analysisId));
      // 删除收藏
      getFavoriteService().deleteByAnalysisIdAndUnionIds(analysisId,
          fromUnionIds);
    }
  }

  /**
   * Suffixes are appended cumulatively. If "R" is taken, the name becomes "R_1". If "R_1" is also
   * taken, it becomes "R_1_2", not "R_2".
   */
  private String getAnalysisName(String unionId, long directoryId,
      String analysisName) {
    List<String> analysisNames = getAnalysisRepository()
        .findByUnionIdAndDirectoryIdAndLikeName(unionId, directoryId,
            analysisName);
    int index = 1;
    StringBuilder newName = new StringBuilder(analysisName);
    while (analysisNames.contains(newName.toString())) {
      newName.append("_").append(index);
      index++;
    }
    return newName.toString();
  }

  /**
   * When page and size are both given, rows are fetched only if the count is positive, at offset
   * (page - 1) * size; for example, page 3 with size 20 gives offset 40. Otherwise "data" stays
   * null. With either missing, all rows are returned. The page and size are echoed as received.
   */
  @Override
  public Map<String, Object> getAnalysisInfosByDirIds(List<Long> directoryIds,
      String searchText, String filterType, Integer targetPage,
      Integer pageSize) {
    Map<String, Object> pageMap = new HashMap<String, Object>();
    List<AnalysisDO> allAnalysisDOs = null;
    Integer count = getAnalysisRepository().getAnalysisInfosCountByDirIds(
        directoryIds, searchText, filterType);
    pageMap.put("totalRow", count);
    pageMap.put("currentPage", targetPage);
    pageMap.put("pageSize", pageSize);
    if ((targetPage != null) && (pageSize != null)) {
      if (count != null && count.intValue() > 0) {

        Integer offset = (targetPage - 1) * pageSize;
        allAnalysisDOs = getAnalysisRepository().getAnalysisInfosByDirIds(
            directoryIds, searchText, filterType, offset, pageSize);
      }
    } else {
      allAnalysisDOs = getAnalysisRepository().getAnalysisInfosByDirIds(
          directoryIds, searchText, filterType, null, null);
    }
    pageMap.put("data", allAnalysisDOs);
    return pageMap;
  }

  @Override
  public Map<String, Integer> getPublishCountAggPath(String searchText,
      String filterType, String dataCenterUUID)
      throws AbstractIntegratedException, SQLException {
    // Passes straight through to the repository's aggregated count query.
    Map<String, Integer> lappCount = getAnalysisRepository()
        .getPublishCountAggPath(dataCenterUUID, searchText, filterType);
    return lappCount;
  }

  @Override
  public List<AnalysisVO> getAnalysisInfosByPublishIds(List<String> publishIds) {
    // Returns an empty list when no record is found. Otherwise each VO carries only the name,
    // directory id, publish id, directory name and full path.
    List<AnalysisDO> analysisDOs = getAnalysisRepository()
        .getAnalysisInfosByPublishIds(publishIds);
    Set<Long> directoryIds = new HashSet<Long>(8);
    for (AnalysisDO analysisDO : analysisDOs) {
      directoryIds.add(analysisDO.getDirectoryId());
    }
    if(directoryIds.isEmpty()) {
      return Collections.emptyList();
    }
    Set<DirectoryDO> directoryDOSet = getDirectoryRepository()
        .findByIds(directoryIds);
    List<DirectoryDO> directoryDOs = new ArrayList<DirectoryDO>(directoryDOSet);
    getDirectoryService().directoryListAddParentDir(directoryDOs);
    Map<Long, List<String>> directoryNameMap = new HashMap<Long, List<String>>(16);
    // 分析门户所属目录
    Map<Long, DirectoryDO> nodeMap = new HashMap<Long, DirectoryDO>(directoryDOs.size());
    for (DirectoryDO node : directoryDOs) {
      nodeMap.put(node.getId(), node);
    }
    List<AnalysisVO> analysisVOs = new ArrayList<AnalysisVO>(analysisDOs.size());
    for (AnalysisDO analysisDO : analysisDOs) {
      long directoryId = analysisDO.getDirectoryId();
      List<String> fullPathName = directoryNameMap.get(directoryId);
      if (CollectionUtils.isEmpty(fullPathName)) {
        findDirectoryFullPath(directoryId, nodeMap, directoryNameMap);
        fullPathName = directoryNameMap.get(directoryId);
      }
      // A directory whose path cannot be built yields null for both its name and its full path.
      String directoryName = fullPathName == null ? null : fullPathName.get(fullPathName.size()-1);
      AnalysisVO analysisVO = new AnalysisVO();
      analysisVO.setName(analysisDO.getName());
      analysisVO.setDirectoryId(directoryId);
      analysisVO.setPublishId(analysisDO.getPublishId());
      analysisVO.setDirectoryName(directoryName);
      analysisVO.setFullPathName(fullPathName);
      analysisVOs.add(analysisVO);

    }
    return analysisVOs;
  }

  /**
   * Finds the record's position in the unpaged directory listing and converts it to a 1-based
   * page. For example, index 45 with page size 20 gives 45 / 20 + 1 = 3. An id not found gives the
   * page after the last record, and pageSize must be positive.
   */
  @Override
  public int loadPageIndexByPublishId(String publishId, Long dirId, int pageSize) {
    List<AnalysisDO> analysisInfos = getAnalysisRepository().getAnalysisInfosByDirIds(Collections.singletonList(dirId), null,
        null, null, null);
    int targetIndex = 0;
    for (AnalysisDO item : analysisInfos) {
      if (item.getPublishId().equals(publishId)) {
        break;
      }
      ++targetIndex;
    }
    // targetIndex 从 0 开始，页码从 1 开始
    return (targetIndex / pageSize) + 1;
  }

}
