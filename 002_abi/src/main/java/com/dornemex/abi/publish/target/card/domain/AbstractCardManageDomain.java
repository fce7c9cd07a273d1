/*
 * Manages card groups and card publish entries for the current user. It creates, renames and
 * deletes groups, lists cards and groups (flat, paged, by publisher or by directory), redraws a
 * card's thumbnail and records operation logs. DAOs and helper domains are built lazily from the
 * userContext, tx, dbExecutor and scheduleEngine set up by AbstractPublishManageDomain's
 * constructor, so one instance reuses one of each. Writes run between tx.beginRequired and tx.end,
 * with markRollback on failure, while duplicate-name checks run before the transaction opens.
 * Subclasses supply the owner display name and the data source creator that thumbnail rendering
 * runs against.
 */
package com.dornemex.abi.publish.target.card.domain;

import com.dornemex.abi.collaboration.access.SpaceAccessUtil;
import com.dornemex.abi.collaboration.access.SpaceResourceEnum;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.exception.IntegratedRuntimeException;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.ref.ISwitchPathAndIdHandler;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.core.model.meta.Meta;
import com.dornemex.abi.dashboard.reference.impl.CardSwitchPathAndIdHandler;
import com.dornemex.abi.domain.AbstractDomain;
import com.dornemex.abi.domain.ExportDomain;
import com.dornemex.abi.domain.SquareExecuteDomain;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.model.FileResourceInfo;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.manager.model.ResourceFromType;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.imexport.exporter.pkg.domain.ExportPKGDomain;
import com.dornemex.abi.oplog.model.OpLogActionType;
import com.dornemex.abi.oplog.model.OpLogBO;
import com.dornemex.abi.publish.domain.AbstractPublishManageDomain;
import com.dornemex.abi.publish.exception.PublishException;
import com.dornemex.abi.publish.exception.PublishNotFoundException;
import com.dornemex.abi.publish.exception.PublishSameSourceNameDuplicateException;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.publish.model.PublishVO;
import com.dornemex.abi.publish.oplog.PublishOplogEnum;
import com.dornemex.abi.publish.target.card.dao.PublishCardDao;
import com.dornemex.abi.publish.target.card.exception.CardException;
import com.dornemex.abi.publish.target.card.exception.CardGroupNameDuplicateException;
import com.dornemex.abi.publish.target.card.exception.CardGroupNotEmptyException;
import com.dornemex.abi.publish.target.card.exception.CardImageAccessException;
import com.dornemex.abi.publish.target.card.exception.CardImageNotFoundException;
import com.dornemex.abi.publish.target.card.model.CardGroupPO;
import com.dornemex.abi.publish.target.card.model.CardGroupVO;
import com.dornemex.abi.publish.target.card.model.CardVO;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.schema.dao.SchemaManageDao;
import com.dornemex.abi.schema.domain.SchemaDomain;
import com.dornemex.abi.util.FillModelInfoUtils;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.OpLogUtil;
import com.dornemex.abi.util.StringUtils;
import com.dornemex.abi.util.pagination.PaginationRequestData;
import com.dornemex.abi.util.pagination.PaginationUtil;
import com.dornemex.abi.workbench.dao.WorkbenchPublishOrderDao;
import com.dornemex.abi.workbench.model.WorkbenchPublishOrder;
import com.dornemex.abi.workbench.sort.AbstractWorkbenchPublishOrderComparator;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Subclasses must implement getUserName(String) and getDataSourceCreator(String), which are
 * declared abstract here; the other methods build on the parent's transaction and publish-info
 * DAO.
 */
public abstract class AbstractCardManageDomain extends AbstractPublishManageDomain{
	
	/**
	 * These collaborators stay null until their getter first builds them, so code must reach them
	 * through the getters rather than through the fields.
	 */
	private SchemaManageDao schemaManageDao;
	
	private PublishCardDao cardDao;

	private ISwitchPathAndIdHandler switchPathAndIdHandler;

	private WorkbenchPublishOrderDao workbenchPublishOrderDao;

	private ExportPKGDomain exportPKGDomain;
	
	public AbstractCardManageDomain(UserContext userContext,
			ITransactionManagement tx, IDBExecutor dbExecutor,IScheduleEngine scheduleEngine) {
		super(userContext, tx, dbExecutor, scheduleEngine);
	}

	/**
	 * Protected so subclasses share the same lazily created DAO; it is bound to this domain's
	 * userContext and dbExecutor.
	 */
	protected PublishCardDao getPublishCardDao() {
		if(cardDao==null){
			cardDao = new PublishCardDao(userContext,dbExecutor);
		}
		return cardDao;
	}

	public ISwitchPathAndIdHandler getSwitchPathAndIdHandler() {
		if (switchPathAndIdHandler == null) {
			switchPathAndIdHandler = new CardSwitchPathAndIdHandler(userContext, tx, dbExecutor);
		}
		return switchPathAndIdHandler;
	}
	
	private SchemaManageDao getSchemaManageDao(){
		if(schemaManageDao==null){
			schemaManageDao = new SchemaManageDao(dbExecutor);
		}
		return schemaManageDao;
	}

	/**
	 * ExportPKGDomain is built with its no-arg constructor, so executor, user context, transaction
	 * and schedule engine must each be set here before any export call uses it.
	 */
	private ExportPKGDomain getExportPKGDomain() {
		if (exportPKGDomain == null) {
			exportPKGDomain = new ExportPKGDomain();
			exportPKGDomain.setDBExecutor(dbExecutor);
			exportPKGDomain.setUserContext(userContext);
			exportPKGDomain.setTx(tx);
			exportPKGDomain.setScheduleEngine(scheduleEngine);
		}
		return exportPKGDomain;
	}

	private WorkbenchPublishOrderDao getWorkbenchPublishOrderDao() {
		if (workbenchPublishOrderDao == null) {
			workbenchPublishOrderDao = new WorkbenchPublishOrderDao(dbExecutor);
		}
		return workbenchPublishOrderDao;
	}

	/**
	 * Three paths: when isPreset is set without isLoadAll, only a user in the admin role gets the
	 * preset groups and everyone else gets an empty list. With isLoadAll the DAO fills both lists
	 * passed to it, and user groups are then merged by name. Otherwise the groups of spaceId are
	 * loaded, and a default group is created when the space has none. SQL failures become
	 * CardException.
	 */
	public List<CardGroupVO> loadGroups(String spaceId, boolean isPreset, boolean isLoadAll, boolean excludeEmpty) throws CardException,AbstractIntegratedException {
		List<CardGroupVO> groupVOs = new ArrayList<CardGroupVO>();
		try {
			if(isPreset&&!isLoadAll){
				if (IntegratedHelper.isCurrentUserInQingAdminRole()) {
					groupVOs = getPublishCardDao().loadPresetGroups();
				}
			}else {
				List<CardGroupVO> userGroupVOs = new ArrayList<CardGroupVO>(8);
				if (isLoadAll){
					getPublishCardDao().loadAllGroups(excludeEmpty, groupVOs, userGroupVOs);
					userGroupVOs = handleGroupVOs(userGroupVOs);
				} else {
					userGroupVOs = getPublishCardDao().loadGroups(spaceId);
					// A space with zero groups gets a default group named from the "myCard"
					// message, saved through saveGroup. It is therefore persisted and logged, and
					// a later call finds it instead of creating another.
					if (userGroupVOs.size() == 0) {
						//创建默认分组
						CardGroupVO vo = new CardGroupVO();
						vo.setSpaceId(spaceId);
						vo.setName(Messages.getMLS("myCard","我的卡片",Messages.ProjectName.ABI_THEME));
						vo = saveGroup(vo);
						groupVOs.add(vo);
					}
				}
				// In the load-all branch groupVOs may already hold rows written by the DAO, so
				// user groups are appended after them; in the default-group case userGroupVOs is
				// empty and only the new group is returned.
				groupVOs.addAll(userGroupVOs);
			}
			
		} catch (SQLException e) {
			throw new CardException(e);
		}
		return groupVOs;
	}

	/**
	 * The DAO takes cardName before presetUserId, so the arguments are reordered on purpose when
	 * passed on.
	 */
	public String loadPublishId(String groupName,String presetUserId,String cardName,int publishTargetType) throws CardException,AbstractIntegratedException {
		String publishId = null;
		try {
			publishId = getPublishCardDao().loadPublishId(groupName,cardName,presetUserId,publishTargetType);
		} catch (SQLException e) {
			throw new CardException(e);
		}
		return publishId;
	}
	
	/**
	 * Gives the group a fresh random UUID and stamps the current user as owner. It rejects a name
	 * already used in the target space, inserts the row in a transaction, and logs only after
	 * tx.end, so failed inserts leave no log entry. The returned VO carries the generated id.
	 */
	public CardGroupVO saveGroup(CardGroupVO vo) throws CardException,AbstractIntegratedException {
		String userId = userContext.getUserId();
		CardGroupPO po = vo.toPO();
		String fId = UUID.randomUUID().toString();
		po.setfId(fId);
		po.setUserId(userId);
		// With no space given, the user's own id serves as the space id, so personal groups are
		// keyed by user id.
		if (StringUtils.isEmpty(po.getSpaceId())) {
			po.setSpaceId(userId);
		}
		
		try {
			// Passing null as the id to exclude means any existing group with this name in the
			// space counts as a duplicate.
			boolean groupNameExist = getPublishCardDao().isGroupNameExist(po.getSpaceId(),null, po.getName());
			if(groupNameExist){
				throw new CardGroupNameDuplicateException();
			}
		} catch (SQLException e) {
			throw new CardException(e);
		}

		try {
			tx.beginRequired();
			getPublishCardDao().saveGroup(po);
		} catch (AbstractIntegratedException e) {
			tx.markRollback();
			throw e;
		} catch (SQLException e) {
			tx.markRollback();
			throw new CardException(e);
		} finally {
			tx.end();
		}

		List<String> params = new ArrayList<String>(1);
		params.add(po.getName());
		OpLogUtil.addLog(new OpLogBO(OpLogActionType.NEW,PublishOplogEnum.NewCardPublishManage.getOpDesc(),params));
		return po.toVO();
	}
	
	/**
	 * The space id is derived from the group id rather than taken from the caller, and written
	 * back into vo so updateRefToId queries the right space. The duplicate check excludes this
	 * group's own id, so saving an unchanged name passes.
	 */
	public CardGroupVO updateGroup(CardGroupVO vo) throws CardException,AbstractIntegratedException {
		String userId = userContext.getUserId();
		CardGroupPO po = vo.toPO();
		po.setUserId(userId);
		String oldName = null;
		try {
			String spaceId = SpaceAccessUtil.convertToSpaceId(po.getfId(),SpaceResourceEnum.CARD_GROUP);
			vo.setSpaceId(spaceId);
			boolean groupNameExist = getPublishCardDao().isGroupNameExist(spaceId, po.getfId(), po.getName());
			if(groupNameExist){
				throw new CardGroupNameDuplicateException();
			}
		} catch (SQLException e) {
			throw new CardException(e);
		}
		
		try {
			tx.beginRequired();
			// The old name is read inside the transaction, before the update, so the log can show
			// old and new names; if no row is found, the log gets null for the old name.
			CardGroupPO groupPO = getPublishCardDao().loadGroupByIdForExport(vo.getId());
			if (groupPO != null) {
				oldName = groupPO.getName();
			}
			getPublishCardDao().updateGroup(po);

		} catch (AbstractIntegratedException e) {
			tx.markRollback();
			throw e;
		} catch (SQLException e) {
			tx.markRollback();
			throw new CardException(e);
		} finally {
			tx.end();
		}
		// Runs after tx.end in its own transaction, so the rename is already committed even if
		// rewriting references fails.
		updateRefToId(vo);
		
		List<String> params = new ArrayList<String>(2);
		params.add(oldName);
		params.add(vo.getName());
		OpLogUtil.addLog(new OpLogBO(OpLogActionType.EDIT, PublishOplogEnum.EditCardPublishManage.getOpDesc(),params));
		
		return po.toVO();
	}

	/**
	 * A group that still contains cards is refused with CardGroupNotEmptyException. The group row
	 * is read before deletion so its name is still available for the operation log.
	 */
	public void deleteGroup(String cardGroupId) throws CardException,AbstractIntegratedException {
		boolean isGroupEmpty;
		CardGroupPO groupPO;
		try {
			isGroupEmpty = getPublishCardDao().isGroupEmpty(cardGroupId);
			if(!isGroupEmpty){
				throw new CardGroupNotEmptyException();
			}
			groupPO = getPublishCardDao().loadGroupByIdForExport(cardGroupId);
		} catch (SQLException e) {
			throw new CardException(e);
		}
		try {
			tx.beginRequired();
			getPublishCardDao().deleteGroup(cardGroupId);
		} catch (AbstractIntegratedException e) {
			tx.markRollback();
			throw e;
		} catch (SQLException e) {
			tx.markRollback();
			throw new CardException(e);
		} finally {
			tx.end();
		}
		// If the id matched no group, the delete still runs but no log entry is written.
		if (groupPO!=null) {
			List<String> params = new ArrayList<String>(1);
			params.add(groupPO.getName());
			OpLogUtil.addLog(new OpLogBO(OpLogActionType.DELETE,PublishOplogEnum.DeleteCardPublishManage.getOpDesc(), params));
		}
		
	}

	/**
	 * Every returned card gets the current user's name as creator name, in both the preset and the
	 * personal branch, before permission flags are filled in.
	 */
	public List<CardVO> loadPublishInfos(String path,boolean isPreset) throws CardException,AbstractIntegratedException {
		String userId = userContext.getUserId();
		String publishPersonName = IntegratedHelper.getUserName(userId);
		try {
			List<CardVO> publishVOs;
			if(isPreset){
				publishVOs = getPublishCardDao().loadPresetPublishInfos(path);
			}else{
				publishVOs = getPublishCardDao().loadPublishInfos(userId,path);
			}
			for (CardVO publishVO : publishVOs) {
				publishVO.setCreatorName(publishPersonName);
			}
			setPublishPermissionInfo(publishVOs, false);
			return publishVOs;
		} catch (PublishException e) {
			throw new CardException(e);
		} catch (SQLException e) {
			throw new CardException(e);
		}
	}

	/**
	 * Sets both creator id and creator name to the current user for every card, overriding
	 * whatever the DAO returned.
	 */
	public List<CardVO> loadAllPublishInfos(boolean isPresetPublish) throws CardException,AbstractIntegratedException {
		String userId = userContext.getUserId();

		String publishPersonName = IntegratedHelper.getUserName(userId);
		try {
			List<CardVO> publishVOs = getPublishCardDao().loadAllPublishInfos(userId,isPresetPublish);

			for (CardVO publishVO : publishVOs) {
				publishVO.setCreatorName(publishPersonName);
				publishVO.setCreatorId(userId);
			}
			setPublishPermissionInfo(publishVOs, false);

			return publishVOs;
		} catch (PublishException e) {
			throw new CardException(e);
		} catch (SQLException e) {
			throw new CardException(e);
		}
	}

	/**
	 * Counts matching cards first, then lets PaginationUtil correct the requested page and size
	 * against that total, then loads just that page. Each card gets modifier and creator names,
	 * owner names and permission flags. When isLoadAll is set the space id stays null, so the DAO
	 * is not narrowed to one space.
	 */
	public Map<String, Object> loadAllPublishInfosByPagination(boolean isPresetPublish, String pathId,
															   Integer targetPage, Integer pageSize,
															   String searchText, String currentType,
															   String sortField, String sortOrder, boolean isLoadAll)
			throws CardException, AbstractIntegratedException {

		List<CardVO> publishVOs = new ArrayList<CardVO>(10);
		Integer totalRow = null;
		String spaceId = null ;
		try {
			if (!isLoadAll) {
				spaceId =  SpaceAccessUtil.convertToSpaceId(pathId,SpaceResourceEnum.CARD_GROUP);
			}
			totalRow = getPublishCardDao().loadAllPublishInfosByPaginationCount(spaceId, isPresetPublish, pathId, searchText, currentType);
		} catch (SQLException e) {
			throw new CardException(e);
		}

		// The count must come first because the corrected request data supplies the offset and
		// size used in the page query.
		PaginationRequestData paginationData = PaginationUtil.getCorrectRequestData(totalRow, targetPage, pageSize);

		try {
			List<CardVO> publishInfosPresent = getPublishCardDao().loadAllPublishInfosByPagination(spaceId,isPresetPublish,
					pathId, paginationData.getPageSize(), paginationData.getOffSet(), searchText, currentType, sortField, sortOrder);

			publishVOs.addAll(publishInfosPresent);
			Map<String, String> userNameMap = new HashMap<String, String>(16);
			// userNameMap caches names per user id, so ten cards edited by one user cost one
			// lookup; an id whose name comes back empty is looked up again on each use.
			for (int i = 0; i < publishVOs.size(); i++) {
				CardVO publishVO = publishVOs.get(i);
				String modifierName = userNameMap.get(publishVO.getModifierId());
				if (StringUtils.isEmpty(modifierName)) {
					modifierName = IntegratedHelper.getUserName(publishVO.getModifierId());
					userNameMap.put(publishVO.getModifierId(), modifierName);
				}
				publishVO.setModifierName(modifierName);

				String creatorName = userNameMap.get(publishVO.getCreatorId());
				if (StringUtils.isEmpty(creatorName)) {
					creatorName = IntegratedHelper.getUserName(publishVO.getCreatorId());
					userNameMap.put(publishVO.getCreatorId(), creatorName);
				}
				publishVO.setCreatorName(creatorName);
			}

			FillModelInfoUtils.fixModelOwnerName(publishVOs);

			setPublishPermissionInfo(publishVOs, false);

			// The returned page data comes from the corrected pagination values, so a caller
			// asking for page 9 of a 3-page result sees the page actually served.
			Map<String, Object> map = new HashMap<String, Object>(4);
			map.put("infos", publishVOs);
			map.put("totalRow", paginationData.getTotalRow());
			map.put("targetPage", paginationData.getTargetPage());
			map.put("pageSize", paginationData.getPageSize());

			return map;
		} catch (PublishException e) {
			throw new CardException(e);
		} catch (SQLException e) {
			throw new CardException(e);
		}
	}

	/**
	 * A null space id is passed when isLoadAll is set, widening the count to all spaces.
	 * SQLException is thrown raw here, unlike the other loaders, which wrap it in CardException.
	 */
	public Map<String, Integer> getHitNumberOfAllPath(String spaceId, String searchText, String currentType,
													  boolean isLoadAll)
			throws AbstractIntegratedException, SQLException {
		Map<String, Integer> centerCount = getPublishCardDao().getHitNumberOfAllPath(isLoadAll?null:spaceId, searchText, currentType);
		return centerCount;
	}
	
	/**
	 * Finds the owners whose cards the user may see (by user id, roles and admin role), loads
	 * their cards and fills in names from a per-call cache. It then applies the user's saved
	 * hidden flags and order indexes from two sets of menu types, one for publisher views and one
	 * for directory views.
	 */
	public List<CardVO> loadAllSelectorPublishInfos(boolean showDSBCard) throws CardException, AbstractIntegratedException {
		String userId = userContext.getUserId();
		try {
			List<CardVO> publishVOs = new ArrayList<CardVO>(40);
			Set<String> roleIds = IntegratedHelper.getUserRoleIds();
			boolean isCurrentUserInQingAdminRole = IntegratedHelper.isCurrentUserInQingAdminRole();
			Set<String> cardOwnerIds = getPublishCardDao().loadOtherOnesCardOwnersId(userId,roleIds,isCurrentUserInQingAdminRole,showDSBCard);

			List<CardVO> allSelectorPublishInfos = getPublishCardDao().loadAllSelectorPublishInfos(cardOwnerIds, userId, roleIds, isCurrentUserInQingAdminRole);
			Map<String, String> userNameCache = new HashMap<>(16);
			for (CardVO cardVO : allSelectorPublishInfos) {
				cardVO.setCreatorName(getUserName(userNameCache, cardVO.getCreatorId()));
				cardVO.setModifierName(getUserName(userNameCache, cardVO.getModifierId()));
			}
			publishVOs.addAll(allSelectorPublishInfos);

			// Both maps are keyed by publish id; a card with no saved entry keeps its default
			// hidden flag and order.
			Map<String, WorkbenchPublishOrder.WorkbenchPublishOrderItem> personGroupMap = getWorkbenchPublishOrderDao()
					.loadWorkbenchPublishOrder(userContext.getUserId(), Arrays.asList(
							String.valueOf(WorkbenchPublishOrder.MenuType.CARD_LIBRARY_PRESET_BY_PUBLISHER.getType()),
							String.valueOf(WorkbenchPublishOrder.MenuType.CARD_LIBRARY_USER_BY_PUBLISHER.getType())));

			Map<String, WorkbenchPublishOrder.WorkbenchPublishOrderItem> directoryGroupMap = getWorkbenchPublishOrderDao()
					.loadWorkbenchPublishOrder(userContext.getUserId(), Arrays.asList(
							String.valueOf(WorkbenchPublishOrder.MenuType.CARD_LIBRARY_USER_BY_DIRECTORY.getType()),
							String.valueOf(WorkbenchPublishOrder.MenuType.CARD_LIBRARY_PRESET_BY_DIRECTORY.getType())));

			for (CardVO publishVO : publishVOs) {
				WorkbenchPublishOrder.WorkbenchPublishOrderItem personGroupWorkbenchPublishOrderItem = personGroupMap.get(publishVO.getId());
				if (personGroupWorkbenchPublishOrderItem != null) {
					publishVO.setHideInPersonGroup(personGroupWorkbenchPublishOrderItem.isHidden());
					publishVO.setPersonGroupOrder(personGroupWorkbenchPublishOrderItem.getPathIndex());
				}

				WorkbenchPublishOrder.WorkbenchPublishOrderItem directoryGroupWorkbenchPublishOrderItem = directoryGroupMap.get(publishVO.getId());
				if (directoryGroupWorkbenchPublishOrderItem != null) {
					publishVO.setHideInDirectoryGroup(directoryGroupWorkbenchPublishOrderItem.isHidden());
					publishVO.setDirectoryGroupOrder(directoryGroupWorkbenchPublishOrderItem.getPathIndex());
				}
			}

			return publishVOs;
		} catch (SQLException e) {
			throw new CardException(e);
		}
	}

	/**
	 * Cache-aside lookup: a missing or empty cached name triggers IntegratedHelper.getUserName and
	 * replaces the cache entry.
	 */
	private String getUserName(Map<String, String> userNameCache, String userId) throws IntegratedRuntimeException {
		String userName = userNameCache.get(userId);
		if (StringUtils.isEmpty(userName)) {
			userName = IntegratedHelper.getUserName(userId);
			userNameCache.put(userId,userName);
		}
		return userName;
	}

	/**
	 * Defaults needSort to true, so the saved workbench order is applied.
	 */
	public List<CardGroupVO> loadCardGroupByPerson(boolean showDSBCard) throws CardException, AbstractIntegratedException {
		return loadCardGroupByPerson(showDSBCard, true);
	}

	/**
	 * Builds the publisher view. It starts with one pseudo-group per other owner, puts "my
	 * release" (id = current user id) at the front, and puts the preset group ahead of that for
	 * admin-role users. It then sorts by the saved order and finally prepends the "all" group, so
	 * "all" always ends up first.
	 */
	public List<CardGroupVO> loadCardGroupByPerson(boolean showDSBCard, boolean needSort) throws CardException, AbstractIntegratedException {
		String userId = userContext.getUserId();
		boolean isCurrentUserInQingAdminRole = IntegratedHelper.isCurrentUserInQingAdminRole();
		CardGroupVO myGroupVO = new CardGroupVO();
		myGroupVO.setName(Messages.getMLS("myRelease","我的发布",Messages.ProjectName.ABI_THEME));
		myGroupVO.setId(userId);

		List<CardGroupVO> cardGroups = loadOtherOnesCardGroup(showDSBCard);

		cardGroups.add(0, myGroupVO);
		
		// The preset pseudo-group uses the fixed id "100000" and is flagged preset so callers can
		// tell it apart from owner groups.
		if (isCurrentUserInQingAdminRole ) {//青云管理员增加系统预置包
			CardGroupVO qingAdmin = new CardGroupVO();
			qingAdmin.setName(Messages.getMLS("systemPreset","系统预置",Messages.ProjectName.ABI_THEME));
			qingAdmin.setId("100000");
			qingAdmin.setPreset(true);
			cardGroups.add(0, qingAdmin);
		}

		try {
			if (needSort) {
				Map<String, WorkbenchPublishOrder.WorkbenchPublishOrderItem> orderMap = getWorkbenchPublishOrderDao()
						.loadWorkbenchPublishOrder(userContext.getUserId(), Arrays.asList(
								String.valueOf(WorkbenchPublishOrder.MenuType.CARD_LIBRARY_PRESET_BY_PUBLISHER.getType()),
								String.valueOf(WorkbenchPublishOrder.MenuType.CARD_LIBRARY_USER_BY_PUBLISHER.getType())));
				orderCardGroup(cardGroups, orderMap);
			}
		} catch (SQLException e) {
			// A failure loading the saved order is only logged; the groups are returned in their
			// unsorted order rather than failing the request.
			LogUtil.error("order cardGroups error,", e);
		}

		CardGroupVO AllGroupVO = new CardGroupVO();//全部
		AllGroupVO.setName(Messages.getMLS("all","全部",Messages.ProjectName.ABI_THEME));
		AllGroupVO.setId("allCard");
		// Added after sorting so the comparator cannot move it away from index 0.
		cardGroups.add(0, AllGroupVO);
		return cardGroups;
	}

	/**
	 * Sorts the list in place with the workbench comparator, using each group's name as the path
	 * it looks up in orderMap; protected so subclasses can change the ordering.
	 */
	protected void orderCardGroup(List<CardGroupVO> cardGroups,
			Map<String, WorkbenchPublishOrder.WorkbenchPublishOrderItem> orderMap) {
		cardGroups.sort(new AbstractWorkbenchPublishOrderComparator(orderMap) {
			protected String getPath(Object object) {
				return ((CardGroupVO) object).getName();
			}
		});
	}

	public List<CardGroupVO> loadCardGroupByDirectory(boolean showDSBCard) throws CardException, AbstractIntegratedException {
		return loadCardGroupByDirectory(showDSBCard, true);
	}

	/**
	 * Builds the directory view. Admin-role users get preset groups at the front. The user's own
	 * groups are deduplicated by id, shared groups from visible owners are appended, and the
	 * combined list is merged by name. Then comes sorting, and finally the "all" group at index 0.
	 */
	public List<CardGroupVO> loadCardGroupByDirectory(boolean showDSBCard, boolean needSort) throws CardException, AbstractIntegratedException {
		String userId = userContext.getUserId();
		boolean isCurrentUserInQingAdminRole = IntegratedHelper.isCurrentUserInQingAdminRole();
		Set<String> roleIds = IntegratedHelper.getUserRoleIds();

		List<CardGroupVO> groupVOs = new ArrayList<CardGroupVO>();
		try {

			Set<String> cardOwnerIds = getPublishCardDao().loadOtherOnesCardOwnersId(userId,roleIds,isCurrentUserInQingAdminRole, showDSBCard);

			List<CardGroupVO> sharedGroupVOs = getPublishCardDao().loadOtherSharedCardGroup(cardOwnerIds,userId,roleIds, showDSBCard);

			if (isCurrentUserInQingAdminRole ) {//青云管理员增加系统预置包
				List<CardGroupVO> presetGroupVOs = getPublishCardDao().loadPresetGroups(showDSBCard);
				groupVOs.addAll(0, presetGroupVOs);
			}

			List<CardGroupVO> userGroupVOs = getPublishCardDao().loadGroups(userId, showDSBCard);
			// Only the user's own groups are deduplicated by id; shared groups are appended
			// afterwards and are merged only through the name-based step below.
			userGroupVOs = deDuplicationGroupVOs(userGroupVOs);

			userGroupVOs.addAll(sharedGroupVOs);

			List<CardGroupVO> deduplicatedGroupVOs = handleGroupVOs(userGroupVOs);

			// Unlike loadGroups, this placeholder is neither saved nor given an id; it exists only
			// so the view is never empty.
			if(deduplicatedGroupVOs.size() == 0){
				CardGroupVO vo = new CardGroupVO();
				vo.setName(Messages.getMLS("myCard","我的卡片",Messages.ProjectName.ABI_THEME));
				deduplicatedGroupVOs.add(vo);
			}

			groupVOs.addAll(deduplicatedGroupVOs);

			try {
				if (needSort) {
					Map<String, WorkbenchPublishOrder.WorkbenchPublishOrderItem> orderMap = getWorkbenchPublishOrderDao()
							.loadWorkbenchPublishOrder(userContext.getUserId(), Arrays.asList(
									String.valueOf(WorkbenchPublishOrder.MenuType.CARD_LIBRARY_USER_BY_DIRECTORY.getType()),
									String.valueOf(WorkbenchPublishOrder.MenuType.CARD_LIBRARY_PRESET_BY_DIRECTORY.getType())));
					orderCardGroup(groupVOs, orderMap);
				}
			} catch (SQLException e) {
				LogUtil.error("order cardGroups error,", e);
			}

			CardGroupVO AllGroupVO = new CardGroupVO();//全部
			AllGroupVO.setName(Messages.getMLS("all","全部",Messages.ProjectName.ABI_THEME));
			AllGroupVO.setId("allCard");
			groupVOs.add(0,AllGroupVO);
			return groupVOs;

		} catch (SQLException e) {
			LogUtil.error("error", e);
			throw new CardException(e);
		}
	}
	
	/**
	 * Keeps one group per id. The LinkedHashMap keeps the slot of an id's first occurrence but the
	 * value of its last, so [A1(id a), B, A2(id a)] becomes [A2, B].
	 */
	private List<CardGroupVO> deDuplicationGroupVOs(List<CardGroupVO> userGroupVOs) {
        Map<String,CardGroupVO> userGroupVOMap= new LinkedHashMap<String, CardGroupVO>(userGroupVOs.size());
        for (int i = 0; i < userGroupVOs.size(); i++) {
            userGroupVOMap.put(userGroupVOs.get(i).getId(), userGroupVOs.get(i));
        }
        userGroupVOs = new ArrayList<CardGroupVO>(userGroupVOMap.values());
        return userGroupVOs;
    }

	/**
	 * Merges groups that share a name into one entry, keeping first-seen order. Names are compared
	 * exactly, and groups with a null name are grouped together.
	 */
	private List<CardGroupVO> handleGroupVOs(List<CardGroupVO> userTotalGroupVOs) {
		List<CardGroupVO> deduplicatedGroupVOs = new ArrayList<CardGroupVO>();
		Map<String, List<CardGroupVO>>  cardGroupVOMap = new LinkedHashMap<String, List<CardGroupVO>>();

		for (CardGroupVO userGroupVO : userTotalGroupVOs) {
			List<CardGroupVO> tmpList = cardGroupVOMap.get(userGroupVO.getName());
			if(tmpList == null){
				tmpList = new ArrayList<CardGroupVO>();
				tmpList.add(userGroupVO);
				cardGroupVOMap.put(userGroupVO.getName(), tmpList);
			}else{
				tmpList.add(userGroupVO);
			}
		}

		// For a repeated name the first VO is changed in place so its id joins all ids with
		// commas; for example three "Sales" groups with ids g1, g2, g3 become one VO with id
		// "g1,g2,g3".
		for (List<CardGroupVO> value : cardGroupVOMap.values()) {
			if(value.size() > 1){
				CardGroupVO tmpCardGroupVO = value.get(0);
				for(int i=1; i<value.size(); i++){
					tmpCardGroupVO.setId(tmpCardGroupVO.getId() + "," + value.get(i).getId());
				}
				deduplicatedGroupVOs.add(tmpCardGroupVO);
			}else{
				deduplicatedGroupVOs.add(value.get(0));
			}
		}
		
		return deduplicatedGroupVOs;
	}

	/**
	 * Returns one pseudo-group per visible card owner: its id is the owner id and its name comes
	 * from the subclass hook. Blank ids and the current user's own id are skipped, so the caller
	 * can add its own "my" group without duplication.
	 */
	public List<CardGroupVO> loadOtherOnesCardGroup(boolean showDSBCard) throws CardException,AbstractIntegratedException {
		String userId = userContext.getUserId();
		boolean isCurrentUserInQingAdminRole = IntegratedHelper.isCurrentUserInQingAdminRole();
		Set<String> roleIds = IntegratedHelper.getUserRoleIds();
		Set<String> cardOwnerIds;
		List<CardGroupVO> cardGroups = new ArrayList<CardGroupVO>(10);
		try {
			cardOwnerIds = getPublishCardDao().loadOtherOnesCardOwnersId(userId,roleIds,isCurrentUserInQingAdminRole, showDSBCard);
		} catch (SQLException e) {
			throw new CardException(e);
		}
		for (String cardOwnerId : cardOwnerIds) {
			if(StringUtils.isBlank(cardOwnerId) || cardOwnerId.equals(userId)){
				continue;
			}
			CardGroupVO groupVO = new CardGroupVO();
			groupVO.setId(cardOwnerId);
			groupVO.setName(getUserName(cardOwnerId));
			cardGroups.add(groupVO);
		}
		return cardGroups;
	}
	
	/**
	 * Hook for how an owner id is turned into the display name of its pseudo-group.
	 */
	protected abstract String getUserName(String userId) throws CardException,IntegratedRuntimeException;

	/**
	 * Returns the base info of ownerId's cards that are shared with the current user or any of the
	 * user's roles.
	 */
	public List<CardVO> loadOtherShareCardBaseInfo(String ownerId) throws CardException,AbstractIntegratedException {
		String userId = userContext.getUserId();
		Set<String> roleIds = IntegratedHelper.getUserRoleIds();
		try {
			return getPublishCardDao().loadOtherShareCardBaseInfo(ownerId,userId,roleIds);
		} catch (SQLException e) {
			throw new CardException(e);
		}
	}
	
	/**
	 * FileNotFoundException is caught before IOException because it is a subclass; this order maps
	 * a missing thumbnail to CardImageNotFoundException and other read failures to
	 * CardImageAccessException.
	 */
	public byte[] loadImage(String fileName) throws CardImageAccessException {
		try {
			return FileFactory.getFileContent(PersistentFileType.CARD_THUMBNAIL, fileName);
		} catch (FileNotFoundException e) {
			throw new CardImageNotFoundException(e);
		} catch (IOException e) {
			throw new CardImageAccessException(e);
		}
	}
	
	/**
	 * Redraws a card's thumbnail. It loads the card and its schema, rebuilds the ModelBook with
	 * its outside references, and renders the first page's square model to a temporary PNG using
	 * the subclass's data source. It then copies the image into a new persistent thumbnail file,
	 * points the card row at it and deletes the old image. It returns the new file name.
	 */
	public String updateCardThumbnail(String tag,String publishId) throws CardException, PublishNotFoundException {
		IFile exportFile = null;
		CardVO cardVO = null;
		try {
			cardVO = getPublishCardDao().loadPublishCardBaseInfo(publishId);
			if(cardVO==null){
				throw new PublishNotFoundException();
			}
			String schemaId = cardVO.getSchemaId();
			byte[] modelBookContent = getSchemaManageDao().loadSchemaContent(schemaId);
			List<OutsideReference> outSideRefList = getSchemaManageDao().loadSchemaRef(schemaId);
			ModelBook modelBook = SchemaDomain.byteToModel(modelBookContent);
			// References must be fixed before the meta and page model are read, otherwise the
			// model would run with unresolved outside references.
			modelBook.fixReferences(outSideRefList);
			Meta meta = modelBook.getMeta();
			// Only page one is rendered, and its model is cast to SquareModel; an unexpected model
			// type throws ClassCastException, which is not caught here.
			ModelBook.ModelPage modelPage = modelBook.getPages().get(0);
			SquareModel squareModel = (SquareModel) modelPage.getModel();
			ModelBook.ModelPage.prepareForExecuting(meta, squareModel, modelPage.getPreferences());

			exportFile = FileFactory.newTempFile(TempFileType.EXPORT);
			SquareExecuteDomain executeDomain = new SquareExecuteDomain(getDataSourceCreator(tag));
			executeDomain.setI18nContext(userContext.getIi18nContext());
			ExportDomain exportDomain = new ExportDomain();
			exportDomain.doExportSquareImage(230, 115, exportFile, squareModel,executeDomain,"png");
		} catch (AbstractIntegratedException e) {
			throw new CardException(e);
		} catch (SQLException e) {
			throw new CardException(e);
		} catch (AnalysisException e) {
			throw new CardException(e);
		}
		
		String oldImagePath = cardVO.getImagePath();
		
		if(exportFile!=null){
			FileResourceInfo resourceInfo = new FileResourceInfo();
			resourceInfo.setFromId(cardVO.getId());
			resourceInfo.setDisplayName(cardVO.getName());
			resourceInfo.setSpaceId(cardVO.getSpaceId());
			resourceInfo.setFromType(ResourceFromType.CARDTHUMBNAIL);
			IFile imageFile = FileFactory.newPersistentFile(userContext,
					resourceInfo, PersistentFileType.CARD_THUMBNAIL);
			try {
				// The image is copied before the transaction so the card row is only ever pointed
				// at a file that already holds the new image.
				FileFactory.copy(exportFile, imageFile, true);
				cardVO.setImagePath(imageFile.getName());
				tx.beginRequired();
				getPublishCardDao().updateCardInfo(cardVO.toPO(userContext.getUserId()));
				// The previous thumbnail is deleted only after the card row update succeeded,
				// within the still-open transaction.
				FileFactory.newFileUpdater(userContext,PersistentFileType.CARD_THUMBNAIL,oldImagePath).delete();
				return imageFile.getName();
			} catch (IOException e) {
				throw new CardException(e);
			} catch (SQLException e) {
				tx.markRollback();
				// On a database failure the newly created thumbnail is removed so no unreferenced
				// file is left behind.
				FileFactory.newFileUpdater(userContext,PersistentFileType.CARD_THUMBNAIL,imageFile.getName()).delete();
				throw new CardException(e);
			} catch (AbstractIntegratedException e) {
				tx.markRollback();
				FileFactory.newFileUpdater(userContext, PersistentFileType.CARD_THUMBNAIL, imageFile.getName()).delete();
				throw new CardException(e);
			}finally {
				// The temporary render file is removed and the transaction ended on every exit
				// from this block, including the successful return.
				exportFile.delete();
				tx.end();
			}
		}
		return oldImagePath;
	}
	
	protected abstract AbstractDomain.IDataSourceCreator getDataSourceCreator(String tag);

	/**
	 * Rewrites stored path references into id references after a rename. For each publish entry in
	 * the group (queried with type 5 and the subject source type), it builds groupName + "/" +
	 * publishName, e.g. "Sales/Q1", and asks the switch handler to replace that path with the
	 * publish id. SQL failures roll back silently; integrated exceptions roll back and are
	 * rethrown.
	 */
	private void updateRefToId(CardGroupVO vo) throws AbstractIntegratedException {
		try {
			tx.beginRequired();
			String groupName = vo.getName();
			String groupId = vo.getId();
			int type = 5;
			String publishSourceType = PublishSourceEnum.subject.toString();
			List<PublishPO> publishPOs = getPublishInfoDao().loadPublishInfo(type, groupId, vo.getSpaceId(), publishSourceType);
			for (int i = 0; i < publishPOs.size(); i++) {
				PublishPO publishPO = publishPOs.get(i);
				String fullPath = groupName + "/" + publishPO.getName();
				String publishId = publishPO.getId();
				getSwitchPathAndIdHandler().replacePersistentPathToId(fullPath,publishId, null);
			}
		} catch (SQLException e) {
			tx.markRollback();
		} catch (AbstractIntegratedException e) {
			tx.markRollback();
			throw e;
		} finally {
			tx.end();
		}
	}

	@Override
	public PublishVO getPublishVO(String fid) throws AbstractIntegratedException, SQLException {
		return getPublishCardDao().loadPublishCardInfo(fid);
	}

	/**
	 * Only EDIT, NEW and DELETE produce a log entry, each with its card-specific description; any
	 * other action type is ignored.
	 */
	@Override
	public void addPublishOpLog(OpLogActionType opLogActionType, List<String> params) {
		try {
			switch (opLogActionType) {
			case EDIT:
				OpLogUtil.addLog(
						new OpLogBO(opLogActionType, PublishOplogEnum.EditCardPublishLogDir.getOpDesc(), params));
				break;
			case NEW:
				OpLogUtil.addLog(
						new OpLogBO(opLogActionType, PublishOplogEnum.NewCardPublishLogDir.getOpDesc(), params));
				break;
			case DELETE:
				OpLogUtil.addLog(
						new OpLogBO(opLogActionType, PublishOplogEnum.DeleteCardPublishLogDir.getOpDesc(), params));
				break;
			default:
					break;
			}
		} catch (Exception e) {
			//oplog失败不影响主逻辑
		}
	}

	/**
	 * Chooses the log description from the opLogParam key. Unknown keys write nothing, and a null
	 * key throws NullPointerException in the string switch, which is caught by the handler, so
	 * nothing is logged.
	 */
	public void addPublishOpLogWithPath(OpLogActionType opLogActionType, List<String> params, String opLogParam) {
		try {
			switch (opLogParam) {
				case "PUBLISH_MOVE_PARAM":
					OpLogUtil.addLog(
							new OpLogBO(opLogActionType, PublishOplogEnum.EditCardPublishLogPublishMoveParam.getOpDesc(), params));
					break;
				case "PUBLISH_MOVE_RENAME_PARAM":
					OpLogUtil.addLog(
							new OpLogBO(opLogActionType, PublishOplogEnum.EditCardPublishLogPublishMoveRenameParam.getOpDesc(), params));
					break;
				case "SINGLE_PARAM":
					OpLogUtil.addLog(
							new OpLogBO(opLogActionType, PublishOplogEnum.EditCardPublishLogSingleParam.getOpDesc(), params));
					break;
				default:
					break;
			}
		} catch (Exception e) {
			//oplog失败不影响主逻辑
		}
	}

	/**
	 * Two checks before an update: first no other entry may use the same source name, then no
	 * entry with the same target type, name, path and space may exist under a different id. The
	 * entry's own id is allowed, so an update that keeps its name passes.
	 */
	protected void verifyPublishInfoWhenUpdate(PublishPO publishPO,String bizTag) throws PublishException, AbstractIntegratedException, SQLException {
		boolean isSameSourceNameExist = getPublishInfoDao().checkSameSourceNameExist(publishPO,bizTag,false);
		if (isSameSourceNameExist) {
			throw new PublishSameSourceNameDuplicateException();
		}

		String fId = getPublishInfoDao().loadPublishId(publishPO.getPublishTargetType(), publishPO.getName(), publishPO.getPath(), publishPO.getSpaceId());
		if (fId != null && !fId.equals(publishPO.getId())) {
			throw new PublishSameSourceNameDuplicateException();
		}
	}

	/**
	 * 展示隐藏发布导出
	 * @param selectedPublishModelIds
	 * @throws AbstractException
	 * @throws SQLException
	 */
	public String doHiddenExport(List<String> selectedPublishModelIds) throws SQLException, AbstractException, IOException, XmlParsingException {
		// Delegates to the lazily created ExportPKGDomain, which is already wired with this
		// domain's executor, context, transaction and scheduler.
		return getExportPKGDomain().doHiddenExport(selectedPublishModelIds);
	}

	/**
	 * 根据卡片定位对应的页码
	 * @param: pathId
	 * @param: publishId
	 * @param: pageSize
	 * @param: spaceId
	 * @return: targetPage
	 */
	public int loadPageIndexByPublishId(String pathId, String publishId, int pageSize, String spaceId) throws SQLException, AbstractIntegratedException {
		// Loads every card under pathId in spaceId with null paging, search and sort values, so
		// the index is counted in the DAO's unfiltered order.
		List<CardVO> cardVOS = getPublishCardDao().loadAllPublishInfosByPagination(spaceId, false, pathId, null, null, null, null, null , null);

		int targetIndex = 0; //卡片对应下标值 先默认为0
		// Page = index / pageSize + 1; for example with pageSize 10 a card at index 23 is on page
		// 3. If the id is not found the index equals the list size, so 25 cards give page 3.
		// pageSize must be positive; zero throws ArithmeticException.
		for (CardVO item : cardVOS) {
			if (item.getId().equals(publishId)) {
				break;
			}
			targetIndex++;
		}
		//反算正确的页码
		return targetIndex / pageSize + 1;
	}
}
