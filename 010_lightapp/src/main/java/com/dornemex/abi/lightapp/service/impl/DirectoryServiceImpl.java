/*
 * Builds, edits, orders and deletes report directories, and persists per-user display order. Read
 * paths load DirectoryDO rows through DirectoryRepository and filter them by the current
 * datacenter via DatacenterService. They map the rows to DirectoryVO, sort them by the user's
 * saved OrderDO sequence, merge folders that share a full name path, and assemble a tree. Write
 * paths run inside TXManageHelper begin/markRollback/end scopes and delegate to *NotTx methods so
 * several changes can share one transaction. Collaborators are held in private fields that the
 * getters create on first call, without locking.
 */
package com.dornemex.abi.lightapp.service.impl;

import com.dornemex.abi.lightapp.context.ContextManager;
import com.dornemex.abi.lightapp.context.TXManageHelper;
import com.dornemex.abi.lightapp.exception.AnalysisNotEmptyException;
import com.dornemex.abi.lightapp.exception.DirectoryNameToLongException;
import com.dornemex.abi.lightapp.exception.PersistentModelParseException;
import com.dornemex.abi.lightapp.model.BaseDO;
import com.dornemex.abi.lightapp.model.analysis.AnalysisDO;
import com.dornemex.abi.lightapp.model.analysis.AnalysisVO;
import com.dornemex.abi.lightapp.model.analysis.DirectoryDO;
import com.dornemex.abi.lightapp.model.analysis.DirectoryGroupVo;
import com.dornemex.abi.lightapp.model.analysis.DirectoryMergeVo;
import com.dornemex.abi.lightapp.model.analysis.DirectoryVO;
import com.dornemex.abi.lightapp.model.analysis.OrderDO;
import com.dornemex.abi.lightapp.model.analysis.OrderTargetTypeEnum;
import com.dornemex.abi.lightapp.model.user.UserType;
import com.dornemex.abi.lightapp.repository.AnalysisRepository;
import com.dornemex.abi.lightapp.repository.DirDatacenterRepository;
import com.dornemex.abi.lightapp.repository.DirectoryRepository;
import com.dornemex.abi.lightapp.repository.OrderRepository;
import com.dornemex.abi.lightapp.service.AnalysisService;
import com.dornemex.abi.lightapp.service.DatacenterService;
import com.dornemex.abi.lightapp.service.DirectoryService;
import com.dornemex.abi.lightapp.service.FavoriteService;
import com.dornemex.abi.lightapp.service.helper.IDirectoryIdGettor;
import com.dornemex.abi.lightapp.thirdapp.AbstractUserContext;
import com.dornemex.abi.lightapp.thirdapp.AppType;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 目录 实现
 */
public class DirectoryServiceImpl implements DirectoryService {

	/**
	 * Upper bound on a directory name's character count; within this class only editNew checks it,
	 * and it throws DirectoryNameToLongException when the bound is exceeded.
	 */
	public static final int MAX_DIRECTORY_NAME_LENGTH = 50;

	/**
	 * This field and the ones below are filled only through their getters, so code in this class
	 * reaches collaborators via getX() rather than the fields, which stay null until the first
	 * call.
	 */
	private DirectoryRepository directoryRepository;

	private DirectoryRepository getDirectoryRepository() {
		if (directoryRepository == null) {
			directoryRepository = new DirectoryRepository();
		}
		return directoryRepository;
	}

	private AnalysisRepository lappAnalysisRepository;

	private AnalysisRepository getLappAnalysisRepository() {
		if (lappAnalysisRepository == null) {
			lappAnalysisRepository = new AnalysisRepository();
		}
		return lappAnalysisRepository;
	}

	private DatacenterService datacenterService;

	private DatacenterService getDatacenterService() {
		if (datacenterService == null) {
			datacenterService = new DatacenterServiceImpl();
		}
		return datacenterService;
	}

	private DirDatacenterRepository dirDatacenterRepository;

	private DirDatacenterRepository getDirDatacenterRepository() {
		if (dirDatacenterRepository == null) {
			dirDatacenterRepository = new DirDatacenterRepository();
		}
		return dirDatacenterRepository;
	}

	private AnalysisService analysisService;

	private AnalysisService getAnalysisService() {
		if (analysisService == null) {
			analysisService = new AnalysisServiceImpl();
		}
		return analysisService;
	}

	private FavoriteServiceImpl favoriteService;

	private FavoriteService getFavoriteService() {
		if (favoriteService == null) {
			favoriteService = new FavoriteServiceImpl();
		}
		return favoriteService;
	}

	private OrderRepository orderRepository;

	private OrderRepository getOrderRepository() {
		if (orderRepository == null) {
			orderRepository = new OrderRepository();
		}
		return orderRepository;
	}

	/**
	 * Returns the user's directory tree: owned non-deleted directories plus authorized ones and
	 * their ancestors, limited to the current datacenter. Saved sequences, then ids, order the
	 * result, and folders with identical full name paths collapse into one node whose idSameName
	 * lists every merged id.
	 */
	@Override
	public List<DirectoryVO> queryAll(String unionId) {
		final List<DirectoryDO> ownList = getDirectoryRepository().findByUnionIdAndIsDeleted(unionId,
            false);
		final List<DirectoryDO> authorizedlist = getDirectoryRepository().findAuthorizedDO(unionId);
		// Mutates authorizedlist by appending ancestor directories, so those ancestors are later
		// treated as authorized when the unsaved-order groups are split.
		directoryListAddParentDir(authorizedlist);

		List<DirectoryDO> allList = new ArrayList<DirectoryDO>();
		allList.addAll(ownList);
		allList.addAll(authorizedlist);

		// The filter runs on the combined list, so owned and authorized directories outside the
		// current datacenter are dropped before any VO is built.
		allList = getDatacenterService().filterByDatacenter(allList, new IDirectoryIdGettor<DirectoryDO>(){

			@Override
			public long getDirectoryId(DirectoryDO directoryDO) {
				return directoryDO.getId();
			}
		});

		final List<DirectoryVO> listVO = new ArrayList<DirectoryVO>(16); // 报表目录树
		for (final DirectoryDO po : allList) {
			final DirectoryVO vo = new DirectoryVO();
			vo.setId(po.getId());
			vo.setName(po.getName());
			vo.setParentId(po.getParentId());
			listVO.add(vo);
		}

		// 补全目录的所有path，让目录层级结构可以追溯到根节点
		setAllPathName(listVO);

		// Keys in orderMap have the form "<targetId>_<type persistence value>", so the lookup
		// below rebuilds the same key for the DIRECTORY type.
		Map<String, Long> orderMap = getSeqMap(unionId);

		// Built after directoryListAddParentDir, so added ancestors also land in the authorized
		// group when they have no saved sequence.
		Set<Long> authorizedDirIdSet = new HashSet<>(authorizedlist.size());
		for (DirectoryDO directoryDO : authorizedlist) {
			authorizedDirIdSet.add(directoryDO.getId());
		}

		final List<DirectoryVO> listVoHasOrder = new ArrayList<DirectoryVO>(10);
		final List<DirectoryVO> ownListVoNoOrder = new ArrayList<DirectoryVO>(10);
		final List<DirectoryVO> authorizedListVoNoOrder = new ArrayList<DirectoryVO>(10);

		for (DirectoryVO vo : listVO) {
			Long order = orderMap.get(vo.getId() + "_" + OrderTargetTypeEnum.DIRECTORY.toPersistance());
			if (null == order) { // 无顺序
				if (authorizedDirIdSet.contains(vo.getId())){
					authorizedListVoNoOrder.add(vo);
				}else {
					ownListVoNoOrder.add(vo);
				}
			}
			else {
				listVoHasOrder.add(vo);
			}
		}
		
		List<DirectoryVO> listVoOrdered = new ArrayList<DirectoryVO>(10); 
		// With at least one saved sequence the result is: ordered directories by seq, then owned
		// unordered by ascending id, then authorized unordered by ascending id. Otherwise the
		// original own-then-authorized query order is kept.
		if (listVoHasOrder.size() > 0) { // 重新排序
		    orderDirectory(listVoHasOrder, orderMap);
			orderDirById(ownListVoNoOrder);
			orderDirById(authorizedListVoNoOrder);
			listVoOrdered.addAll(listVoHasOrder);
			listVoOrdered.addAll(ownListVoNoOrder);
			listVoOrdered.addAll(authorizedListVoNoOrder);
		} else {
			listVoOrdered = listVO;
		}

		//合并完整路径相同的文件夹，每个路径只保留一个
		listVoOrdered = keepNotSameName(listVoOrdered);
		// convertToTreeByAllPathName sorts stably by depth, so sibling order under each parent
		// still follows the order computed above.
		listVoOrdered = convertToTreeByAllPathName(listVoOrdered);
		//重新设置seq
		resetSeq(listVoOrdered);

		//无收藏时设置默认打开的目录，默认第一个（有报表）
		setDefaultOpenDir(listVoOrdered, unionId);

		return listVoOrdered;
	}

	/**
	 * Links VOs into a tree by matching each node's name path against the path of its parent.
	 * Sorting by path length first guarantees a parent's path is registered before any child looks
	 * it up. Example: paths [A], [A,B], [A,B,C] become A→B→C. A node whose parent path is absent,
	 * such as [X,Y] without [X], is attached at the top level. Each path is expected to occur
	 * once, which keepNotSameName ensures; otherwise a later node replaces the earlier one in
	 * pathMap.
	 */
	public List<DirectoryVO> convertToTreeByAllPathName(List<DirectoryVO> list) {
		DirectoryVO root = new DirectoryVO(); // 创建一个虚拟的根节点
		root.setChildren(new ArrayList<>()); // 初始化根节点的子节点列表

		// 创建一个映射，用于保存路径到节点的映射关系
		Map<List<String>, DirectoryVO> pathMap = new HashMap<>();
		// The empty path maps to the virtual root, whose children list becomes the returned top
		// level.
		pathMap.put(Collections.emptyList(), root); // 将根节点添加到映射中

		// 先按路径长度排序，确保从根开始处理节点
		list.sort(Comparator.comparingInt(node -> node.getAllPathNameList() == null ? 0 : node.getAllPathNameList().size()));

		for (DirectoryVO node : list) {
			List<String> currentPath = node.getAllPathNameList();

			if (currentPath.size() == 1) {
				// 根节点直接加入root，并保存到pathMap
				root.getChildren().add(node);
				pathMap.put(currentPath, node);
			} else {
				// 获取父路径，并在映射中找到父节点
				List<String> parentPath = currentPath.subList(0, currentPath.size() - 1);
				// The sublist view is copied so the lookup key is a plain list; List equality and
				// hashing are element-based, so the copy matches the key stored for the parent.
				DirectoryVO parent = pathMap.get(new ArrayList<>(parentPath));

				if (parent == null) {
					// 如果父节点不存在，则根节点作为父节点
					parent = root;
				}

				// 如果父节点没有 children，则初始化
				if (parent.getChildren() == null) {
					parent.setChildren(new ArrayList<>());
				}

				// 将节点添加到父节点的 children 中，并保存到pathMap
				parent.getChildren().add(node);
				// Stored as a copy so later changes to the node's own path list cannot alter the
				// map key.
				pathMap.put(new ArrayList<>(currentPath), node);
			}
		}

		// 返回根节点的所有子节点，即树的结构
		return root.getChildren();
	}

	/**
	 * Builds a tree from parentId links in one pass after indexing all nodes by id, so list order
	 * between parents and children does not matter. A node is a root when parentId is 0 or its
	 * parent is not in the list. Roots get seq 1, 2, 3 in list order; each child gets its 1-based
	 * position under its parent. Every node's children list is replaced with a new empty one.
	 */
	@Override
	public List<DirectoryVO> convertToTreeByParentId(List<DirectoryVO> list) {
		List<DirectoryVO> treeList = new ArrayList<>();
		if (CollectionUtils.isEmpty(list)) {
			return treeList;
		}
		
		// 创建一个节点映射，用于快速查找父节点
		Map<Long, DirectoryVO> nodeMap = new HashMap<>(16);
		for (DirectoryVO node : list) {
			// 初始化children列表，方便后续添加子节点
			node.setChildren(new ArrayList<>());
			nodeMap.put(node.getId(), node);
		}
		
		// 记录根节点的当前序号
		int seq = 1;
		
		// 构建树形结构
		for (DirectoryVO node : list) {
			Long parentId = node.getParentId();
			if (parentId != 0L && nodeMap.containsKey(parentId)) {
				// 如果找到父节点，将当前节点添加到父节点的children列表中
				DirectoryVO parent = nodeMap.get(parentId);
				List<DirectoryVO> children = parent.getChildren();
				// 设置子节点的seq
				node.setSeq(children.size() + 1);
				children.add(node);
			} else {
				// 根节点，设置根节点的顺序
				node.setSeq(seq++);
				// 将根节点添加到树形结构的根部
				treeList.add(node);
			}
		}
		
		return treeList;
	}

	@Override
	public void directoryListAddParentDir(List<DirectoryDO> directoryDOList) {
		if (CollectionUtils.isEmpty(directoryDOList)) {
			return;
		}
		Set<Long> parentDirIdList = getParentDirIdList(directoryDOList);
		if (CollectionUtils.isNotEmpty(parentDirIdList)) {
			Set<DirectoryDO> list = getDirectoryRepository().findByIds(parentDirIdList);
			directoryDOList.addAll(list);
			parentDirIdList = getParentDirIdList(new ArrayList<DirectoryDO>(directoryDOList));
		}
		if (CollectionUtils.isNotEmpty(parentDirIdList)) {
			Set<DirectoryDO> list = getDirectoryRepository().findByIds(parentDirIdList);
			directoryDOList.addAll(list);
			parentDirIdList = getParentDirIdList(new ArrayList<DirectoryDO>(directoryDOList));
		}
		if (CollectionUtils.isNotEmpty(parentDirIdList)) {
			Set<DirectoryDO> list = getDirectoryRepository().findByIds(parentDirIdList);
			directoryDOList.addAll(list);
		}
	}

	/**
	 * Collects distinct non-zero parent ids; parentId 0 marks a top-level directory.
	 */
	private Set<Long> getParentDirIdList(List<DirectoryDO> directoryDOList) {
		Set<Long> parentDirIdList = new HashSet<>();
		for (DirectoryDO directoryDO : directoryDOList) {
			if (directoryDO.getParentId() != 0) { // 是非根节点时
				parentDirIdList.add(directoryDO.getParentId());
			}
		}
		return parentDirIdList;
	}

	/**
	 * Fills each VO's allPathNameList with names from its top-most reachable ancestor down to
	 * itself. Only directories present in listVO count, so a parent removed earlier (for example
	 * by the datacenter filter) cuts the path short.
	 */
	private void setAllPathName(List<DirectoryVO> listVO) {
		Map<Long, DirectoryVO> allDirMap = new HashMap<>();
		listVO.forEach(vo -> {
			DirectoryVO vo1 = allDirMap.put(vo.getId(), vo);
		});
		listVO.forEach(vo -> {
			List<String> pathNameList = new ArrayList<>();
			setAllPathNameList(vo, allDirMap, pathNameList);
			vo.setAllPathNameList(pathNameList);
		});
	}

	/**
	 * Recursive helper that prepends the current name and then walks to the parent. For B under A
	 * the list grows ["B"] then ["A","B"]. It stops at parentId 0 or when the parent is not in
	 * allDirMap.
	 */
	private void setAllPathNameList(DirectoryVO vo, Map<Long, DirectoryVO> allDirMap, List<String> pathNameList) {
		pathNameList.add(0, vo.getName());
		if (vo.getParentId() != 0L) {
			DirectoryVO parentVO = allDirMap.get(vo.getParentId());
			if (parentVO != null) {
				setAllPathNameList(parentVO, allDirMap, pathNameList);
			}
		}
	}

	@Override
	public List<DirectoryVO> queryAllDirContent(String unionId) {
		Date now = new Date();
		List<DirectoryVO> directoryVOs = queryAll(unionId);
		setAnalysisVOs(directoryVOs, now, unionId);
		return directoryVOs;
	}

	/**
	 * Walks the tree depth-first and loads analyses for all ids merged into each node via
	 * idSameName, so a collapsed folder lists the reports of every directory it stands for.
	 * analyticalCount is set to the size of that list.
	 */
	private void setAnalysisVOs(List<DirectoryVO> directoryVOs, Date now, String unionId) {
		if (CollectionUtils.isEmpty(directoryVOs)) {
			return;
		}
		for (DirectoryVO directoryVO : directoryVOs) {
			List<AnalysisVO> allAnalysisVOs = getAnalysisService().getAllAnalysisVOs(
            directoryVO.getIdSameName().stream().map(Long::parseLong).collect(Collectors.toList()), now,
            unionId);
			directoryVO.setAnalysisVOs(allAnalysisVOs);
			directoryVO.setAnalyticalCount(allAnalysisVOs.size());

			setAnalysisVOs(directoryVO.getChildren(), now, unionId);
		}
	}

	/**
	 * Marks at most one top-level directory as open by default, the first in order whose merged
	 * ids have any analysis, and does so only when the user's favorite list is null or empty. Each
	 * directory checked costs one analysis query until a match is found.
	 */
	private void setDefaultOpenDir(List<DirectoryVO> listDirVO, String unionId){
		List<AnalysisVO> favoriteAnalysis =  getFavoriteService().getFavoriteList(unionId, "all", false);
		if (favoriteAnalysis != null && favoriteAnalysis.size() > 0){
			return;
		} else {
			Date now = new Date();
			for (DirectoryVO vo : listDirVO) {
				List<AnalysisVO> allAnalysisVOs = getAnalysisService().getAllAnalysisVOs(
						vo.getIdSameName().stream().map(Long::parseLong).collect(Collectors.toList()), now, unionId);
				if (allAnalysisVOs != null && allAnalysisVOs.size() > 0) {
					vo.setDefaultOpen(true);
					break;
				}
			}
		}
	}

	/**
	 * 加载用户目录拖拽排序记录
	 *
	 * @param unionId
	 * @return
	 */
	private Map<String, Long> getSeqMap(final String unionId) {
		// When two records share the same target id and type, the later one in repository order
		// wins.
		final List<OrderDO> list = getOrderRepository().loadByUnionId(unionId);
		Map<String, Long> orderMap = new HashMap<String, Long>(16);
		for (final OrderDO orderDO : list) {
			orderMap.put(orderDO.getTargetId() + "_" + orderDO.getType().toPersistance(), orderDO.getSeq());
		}
		return orderMap;
	}

	/**
	 * 报表目录按id排序
	 *
	 * @param listVO 需要排序的报表目录
	 */
	private void orderDirById(List<DirectoryVO> listVO) {
		// Ascending by id; used for the unordered groups so their placement is stable between
		// calls.
		Collections.sort(listVO, new Comparator<DirectoryVO>() {
			@Override
			public int compare(final DirectoryVO o1,
			                   final DirectoryVO o2) {
				if (o1.getId() > o2.getId()) {
					return 1;
				}
				else if (o1.getId() < o2.getId()) {
					return -1;
				}
				else {
					return 0;
				}
			}
		});
	}

	/**
	 * 报表目录排序 之前有拖拽顺序则按拖拽顺序，无拖拽过的则按id顺序
	 *
	 * @param directoryVOs 需要排序的报表目录
	 * @param orderMap     拖拽顺序 seq
	 */
	private void orderDirectory(List<DirectoryVO> directoryVOs, final Map<String, Long> orderMap) {
		// Sorts by saved sequence ascending and puts directories without one after those with one.
		// Afterwards the list's seq fields are renumbered 1..n in the new order, for example three
		// entries with saved seqs 30, 10, 20 end up as 10→1, 20→2, 30→3.
		Collections.sort(directoryVOs, new Comparator<DirectoryVO>() {
			@Override
			public int compare(final DirectoryVO oDirectoryVO1,
			                   final DirectoryVO oDirectoryVO2) {
                Long dirVO1Order = orderMap.get(oDirectoryVO1.getId() + "_" + OrderTargetTypeEnum.DIRECTORY.toPersistance());
                Long dirVO2Order = orderMap.get(oDirectoryVO2.getId() + "_" + OrderTargetTypeEnum.DIRECTORY.toPersistance());

				if(dirVO1Order == null && dirVO2Order == null) {
					return oDirectoryVO1.getId() > oDirectoryVO2.getId() ? 1:-1;
				}else if(dirVO1Order == null) {
					return 1;
				} else if(dirVO2Order == null) {
					return -1;
				} else if(dirVO1Order < dirVO2Order) {
					return -1;
				} else if(dirVO1Order > dirVO2Order) {
					return 1;
				} else {
					return 0;
				}
			}
		});

		for (int i = 0; i < directoryVOs.size(); i++) {
			directoryVOs.get(i).setSeq(i + 1);
		}
	}

	/**
	 * Keeps the first VO for each id and folds every later VO with an identical full name path
	 * into it by appending its id to idSameName. Folded or repeated entries are left out of the
	 * result. Example: ids 5 and 9 both with path [Reports, Sales] yield one VO with id 5 and
	 * idSameName ["5","9"]. The pairwise scan is quadratic in list size.
	 */
	private List<DirectoryVO> keepNotSameName(List<DirectoryVO> list){
		List<DirectoryVO> result = new ArrayList<>();
	    Set<Long> idSet = new HashSet<Long>(10);
		for (int i = 0; i < list.size(); i ++){
			DirectoryVO directoryVO1 = list.get(i);
			if (!idSet.contains(directoryVO1.getId())){
				directoryVO1.addIdSameName(String.valueOf(directoryVO1.getId()));
				idSet.add(directoryVO1.getId());
				// The surviving VO lists its own id first in idSameName, so callers can iterate
				// idSameName without special-casing the main id.
				result.add(directoryVO1);
			}else {
				continue;
			}
			for (int j = i + 1; j < list.size(); j ++){
				DirectoryVO directoryVO2 = list.get(j);
				if (!idSet.contains(directoryVO2.getId())){
					if (directoryVO1.getAllPathNameList().equals(directoryVO2.getAllPathNameList())){
						directoryVO1.addIdSameName(String.valueOf(directoryVO2.getId()));
						idSet.add(directoryVO2.getId());
					}
				}
			}
		}
		return result;
	}

	@Override
	public List<DirectoryVO> queryOwn(final String unionId, final String spaceId, final String userType) {
		List<DirectoryDO> list = getDirectoryRepository().findBySpaceIdAndIsDeleted(spaceId, userType, false);
		
		list = getDatacenterService().filterByDatacenter(list, new IDirectoryIdGettor<DirectoryDO>(){

			@Override
			public long getDirectoryId(DirectoryDO directoryDO) {
				return directoryDO.getId();
			}
		});
		
		final List<DirectoryVO> listVO = new ArrayList<DirectoryVO>();
		for (final DirectoryDO po : list) {
			final DirectoryVO vo = new DirectoryVO();
			vo.setId(po.getId());
			vo.setName(po.getName());
			vo.setSeq(po.getSeq());
			// One count query per directory row.
			vo.setAnalyticalCount(getLappAnalysisRepository().countByDirectoryIdAndIsDeletedEquals(po.getId(), false));
			vo.setParentId(po.getParentId());
			
			this.dealSameName(listVO, vo);
		}

		//重新排序
		final Map<String, Long> orderMap = getSeqMap(unionId);
		orderDirectory(listVO, orderMap);
		resetSeq(listVO);
		return listVO;
	}

	private void resetSeq(final List<DirectoryVO> listVO) {
		// 重置顺序
		long seq = 1;
		for (final DirectoryVO vo : listVO) {
			vo.setSeq(seq++);
		}
	}

	/**
	 * 处理同名文件夹
	 * @param listVO
	 * @param vo
	 */
	private void dealSameName(final List<DirectoryVO> listVO, final DirectoryVO vo) {
		for (final DirectoryVO directoryVO : listVO) {
			if (directoryVO.getName().equals(vo.getName())&&directoryVO.getParentId().equals(vo.getParentId())) {
				directoryVO.setAnalyticalCount(directoryVO.getAnalyticalCount()+vo.getAnalyticalCount());
				return;
			}
		}
		listVO.add(vo);
	}

	/* (non-Javadoc)
	 * @see com.dornemex.abi.lightapp.service.DirectoryService#queryAuthorized(java.lang.String)
	 */
	@Override
	public List<DirectoryVO> queryAuthorized(final String unionId) {
		final List<DirectoryDO> list = getDirectoryRepository().findAuthorizedDO(unionId);
		List<DirectoryVO> listVO = new ArrayList<DirectoryVO>();
		for (final DirectoryDO po : list) {
			boolean sameName = false;
			for(final DirectoryVO vo : listVO){
				// Name deduplication happens before the datacenter filter, so it compares against
				// directories that the filter may later remove.
				if(vo!=null&&vo.getName().equals(po.getName())){
					sameName = true;
					break;
				}
			}
			if(!sameName){
				final DirectoryVO vo = new DirectoryVO();
				vo.setId(po.getId());
				vo.setName(po.getName());
				vo.setSeq(po.getSeq());
				listVO.add(vo);
			}
		}
		
		listVO = getDatacenterService().filterByDatacenter(listVO, new IDirectoryIdGettor<DirectoryVO>(){
			@Override
			public long getDirectoryId(DirectoryVO vo) {
				return vo.getId();
			}
		});
		
		Map<String, Long> orderMap = getSeqMap(unionId);

		final List<DirectoryVO> listVoHasOrder = new ArrayList<DirectoryVO>(10);//有顺序的数组
		final List<DirectoryVO> listVoNoOrder = new ArrayList<DirectoryVO>(10);//无顺序的数组
		for (DirectoryVO vo : listVO) {
			Long order = orderMap.get(vo.getId() + "_" + OrderTargetTypeEnum.DIRECTORY.toPersistance());
			if (null == order) { // 无顺序
				listVoNoOrder.add(vo);
			}
			else {
				listVoHasOrder.add(vo);
			}
		}

		List<DirectoryVO> listVoOrdered = new ArrayList<DirectoryVO>(listVoHasOrder.size()); 
				
		if (listVoHasOrder.size() > 0) { // 重新排序
			orderDirectory(listVoHasOrder, orderMap);
			orderDirById(listVoNoOrder);
			listVoOrdered.addAll(listVoHasOrder);
			listVoOrdered.addAll(listVoNoOrder);
		} else {
			// With no saved sequences the query order is kept unchanged before renumbering.
			listVoOrdered = listVO;
		}

		resetSeq(listVoOrdered);
		return listVoOrdered;
	}

	@Override
	public long saveOrUpdate(final DirectoryDO directoryDO, final Long datacenterId) {
		try {
			TXManageHelper.beginRequired();
			return saveOrUpdateNotTx(directoryDO, datacenterId);
		} catch(final Exception e) {
			TXManageHelper.markRollback();
			throw new RuntimeException(e);
		} finally {
			TXManageHelper.end();
		}
	}
	
	@Override
	public long saveOrUpdateNotTx(final DirectoryDO directoryDO, Long datacenterId) {
		AbstractUserContext userContext = ContextManager.get().getUserContext();
		final boolean isSave = 0 == directoryDO.getId();

		if (StringUtils.isBlank(directoryDO.getUnionId())) {
			directoryDO.setUnionId(userContext.getUnionId());
		}

		if (isSave) {
			directoryDO.setSeq(10000);
		}
		else {
			DirectoryDO oldDirectoryDO = getDirectoryRepository().findById(directoryDO.getId());
			directoryDO.setSeq(oldDirectoryDO.getSeq());
		}

        if (StringUtils.isEmpty(directoryDO.getSpaceId())) {
            directoryDO.setSpaceId(userContext.getUnionId());
        }
        if (StringUtils.isEmpty(directoryDO.getUserType())) {
            directoryDO.setUserType(ContextManager.get().getUserContext().getExternalUserType().toPersistance());
        }

		getDirectoryRepository().saveOrUpdate(directoryDO);

		// An update without an explicit datacenterId leaves the existing datacenter relation
		// untouched.
		if (datacenterId == null && isSave && userContext.getDatacenterDO() != null) {
			datacenterId = userContext.getDatacenterDO().getId();
		}
		
		if (datacenterId != null) {
			getDatacenterService().saveDirDatacenterRelation(directoryDO.getId(), datacenterId);
		}

		// The id is read back from directoryDO after saveOrUpdate, so the return value and the
		// datacenter relation both use the id the repository leaves on the object.
		return directoryDO.getId();
	}

	@Override
	public long save(final DirectoryDO directoryDO) {
		return getDirectoryRepository().saveOrUpdate(directoryDO);
	}
	
	@Override
	public String delete(final long id) {
		try {
			TXManageHelper.beginRequired();
			return deleteNotTx(id);
		} catch(final Exception e) {
			TXManageHelper.markRollback();
			throw new RuntimeException(e);
		} finally {
			TXManageHelper.end();
		}
	}
	
	@Override
	public boolean deleteIds(List<Long> ids) throws AnalysisNotEmptyException {
		if (CollectionUtils.isEmpty(ids)) {
			return true;
		}
		
		try {
			TXManageHelper.beginRequired();
			return deleteIdsNotTx(ids);
		} catch(final AnalysisNotEmptyException e) {
			TXManageHelper.markRollback();
			throw e; 
		} catch(final Exception e) {
			TXManageHelper.markRollback();
			throw new RuntimeException(e);
		} finally {
			TXManageHelper.end();
		}
	}
	
	@Override
	public String deleteNotTx(final long id) {
		getDirectoryRepository().deleteById(id);
		getDirDatacenterRepository().deleteByDirectoryId(id);
		deleteAnalysisByParentId(id);

		getOrderRepository().deleteByTargetId(id, OrderTargetTypeEnum.DIRECTORY);
		return "success";
	}

	/**
	 * 把这个目录和所有它包含的子目录（三级）删除
	 * @param directoryDO
	 * @return
	 */
	public String deleteNotTx(DirectoryDO directoryDO) {
		// The parent is removed first; the child lookups below work on parentId links, which the
		// deletes in this method do not change.
		deleteNotTx(directoryDO.getId());

		// 获取所有子目录
		Set<DirectoryDO> dos1 = getDirectoryRepository().findByParentIds(Collections.singletonList(directoryDO.getId()));
		// Collects descendants up to three levels below: level one by this id, level two by
		// level-one ids, level three by level-two ids, all gathered into dos1. A fourth level is
		// not searched.
		if (CollectionUtils.isNotEmpty(dos1)) {
			List<Long> level1Ids = dos1.stream().map(BaseDO::getId).collect(Collectors.toList());
			Set<DirectoryDO> dos2 = getDirectoryRepository().findByParentIds(level1Ids);
			dos1.addAll(dos2);
			if (CollectionUtils.isNotEmpty(dos2)) {
				List<Long> level2Ids = dos2.stream().map(BaseDO::getId).collect(Collectors.toList());
				Set<DirectoryDO> dos3 = getDirectoryRepository().findByParentIds(level2Ids);
				dos1.addAll(dos3);
			}
		}

		// 删除所有子目录
		dos1.forEach(directoryDO1 -> {
			deleteNotTx(directoryDO1.getId());
		});

		return "success";
	}

	/**
	 * Refuses the whole batch if any listed directory still has analyses; unlike deleteNotTx,
	 * analyses are never deleted here.
	 */
	private boolean deleteIdsNotTx(List<Long> ids) throws AnalysisNotEmptyException {
		checkDirectoryCanDelete(ids);
		
		getDirectoryRepository().deleteByIds(ids);
		getDirDatacenterRepository().deleteByDirectoryIds(ids);
		getOrderRepository().deleteByTargetIds(ids, OrderTargetTypeEnum.DIRECTORY);
		return true;
	}

	private void checkDirectoryCanDelete(List<Long> directoryIds) throws AnalysisNotEmptyException {
		// The lookup ignores the deleted flag, so analyses already marked deleted also block
		// deletion.
		List<AnalysisDO> analysisDOs = getLappAnalysisRepository().findByDirectoryIdsIgnoreIsDeleted(directoryIds);
		if (CollectionUtils.isNotEmpty(analysisDOs)) {
			throw new AnalysisNotEmptyException();
		}
	}
	
	private void deleteAnalysisByParentId(final long directoryId) {
		// Each analysis goes through AnalysisService.deleteNotTx with true, inside the caller's
		// transaction.
		final List<AnalysisDO> analysisDOs = getLappAnalysisRepository().findByDirectoryIdIgnoreIsDeleted(directoryId);
		
		for (final AnalysisDO analysisDO : analysisDOs) {
			getAnalysisService().deleteNotTx(analysisDO.getId(), true);
		}
	}

	@Override
	public boolean isDuplicateName(final String name, final String spaceId, final String userType, final long parentId) {
		final List<DirectoryDO> directoryDOs = findBySpaceIdAndCurrentDatacenterId(spaceId, userType, false);

		for (DirectoryDO directoryDO : directoryDOs) {
			if(name.equals(directoryDO.getName()) && parentId == directoryDO.getParentId()) {
				return true;
			}
		}
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.dornemex.abi.lightapp.service.DirectoryService#reOrder(java.util.Map)
	 */
	@Override
	public boolean reOrder(Map<String, Integer> map) {
		try {
			TXManageHelper.beginRequired();
			for (Map.Entry<String, Integer> a : map.entrySet()) {
				getDirectoryRepository().updateOrder(Long.parseLong(a.getKey()), a.getValue());
			}
			return true;
		} catch (final Exception e) {
			TXManageHelper.markRollback();
			throw new RuntimeException(e);
		} finally {
			TXManageHelper.end();
		}

	}

	/* (non-Javadoc)
	 * @see com.dornemex.abi.lightapp.service.DirectoryService#edit(java.util.List)
	 */
	@Override
	public boolean edit(final List<DirectoryVO> list) {
		try {
			TXManageHelper.beginRequired();
			if (null == list) {
				return false;
			}
			
			final List<DirectoryDO> directoryDOs = new ArrayList<DirectoryDO>();
			for(final DirectoryVO o : list) {
				collectEditDirectoryDO(directoryDOs, o);
			}
			
			for (DirectoryDO directoryDO : directoryDOs) {
				if (directoryDO.isDeleted()) {
					if (directoryDO.getId() > 0) {
						this.deleteNotTx(directoryDO.getId());
					}
				} else {
					saveOrUpdateNotTx(directoryDO, null);
				}
			}

			return true;
		} catch (final Exception e) {
			TXManageHelper.markRollback();
			throw new RuntimeException(e);
		} finally {
			TXManageHelper.end();
		}
	}

    @Override
    public boolean editNew(final List<DirectoryVO> list) {
        try {
            TXManageHelper.beginRequired();
            if (null == list) {
                return false;
            }

            // 过滤掉尚未保存过（id<=0）的已删除数据
            List<DirectoryVO> newList = list.stream().filter(vo -> {
                return !vo.isDeleted() || (vo.getId() > 0);
            }).collect(Collectors.toList());


            Map<Long, DirectoryDO> paramsIdMap = new HashMap<>(16);
            Map<DirectoryDO, Long> needUpdateParentIdMap = new HashMap<>(16);

            final List<DirectoryDO> directoryDOs = new ArrayList<DirectoryDO>();
            for (final DirectoryVO o : newList) {
                // Throwing here aborts the whole batch; the catch below wraps the exception and
                // marks rollback.
                if (o.getName().length() > MAX_DIRECTORY_NAME_LENGTH) {
                    throw new DirectoryNameToLongException();
                }
                DirectoryDO directoryDO = collectEditDirectoryDO(directoryDOs, o);
                // Keyed by the id sent in the request, including temporary negative ids, so the
                // second pass can find the saved parent object by the child's parentId.
                paramsIdMap.put(o.getId(), directoryDO);

                if (o.getParentId() != null && o.getParentId() < 0) {
                    needUpdateParentIdMap.put(directoryDO, o.getParentId());
                }
            }

			for (DirectoryDO directoryDO : directoryDOs) {
				if (directoryDO.isDeleted()) {
					if (directoryDO.getId() > 0) {
						// This overload also removes up to three levels of subdirectories.
						this.deleteNotTx(directoryDO); //一级-二级-三级删除
					}
				} else {
					saveOrUpdateNotTx(directoryDO, null);
				}
			}

            for (DirectoryDO directoryDO : directoryDOs) {
                if (needUpdateParentIdMap.containsKey(directoryDO)) {
                    Long parentId = needUpdateParentIdMap.get(directoryDO);
                    DirectoryDO parentDirectoryDO = paramsIdMap.get(parentId);
                    if (parentDirectoryDO != null) {
                        directoryDO.setParentId(parentDirectoryDO.getId());
                        // Goes through the full update path again, so the stored seq is kept and
                        // only parentId changes.
                        saveOrUpdateNotTx(directoryDO, null);
                    }
                }
            }

            return true;
        } catch (final Exception e) {
            TXManageHelper.markRollback();
            throw new RuntimeException(e);
        } finally {
            TXManageHelper.end();
        }
    }

	@Override
	public boolean saveOrder(final List<DirectoryVO> list) {
		try {
			TXManageHelper.beginRequired();
			if (null == list) {
				return false;
			}

			final String unionId = ContextManager.get().getUserContext().getUnionId();
			final List<OrderDO> orderDOs = new ArrayList<OrderDO>();
			processDirectoryTree(list, orderDOs, unionId, null);

			getOrderRepository().deleteByUnionId(unionId);
			for(final OrderDO o : orderDOs) {
				getOrderRepository().saveOrUpdate(o);
			}
			return true;
		} catch (final Exception e) {
			TXManageHelper.markRollback();
			throw new RuntimeException(e);
		} finally {
			TXManageHelper.end();
		}
	}
	
	/**
	 * Recursively emits one DIRECTORY order per id in idSameName, all with the node's seq, so
	 * every merged folder sorts identically. It also emits one ANALYSIS order per attached
	 * analysis, then descends into the children.
	 */
	private void processDirectoryTree(List<DirectoryVO> directories, final List<OrderDO> orderDOs, final String unionId, Long parentId) {
		if (directories == null) {
			return;
		}

		for (int i = 0; i < directories.size(); i++) {
			DirectoryVO directoryVO = directories.get(i);

			for (String id : directoryVO.getIdSameName()) {
				final OrderDO dirOrder = new OrderDO();
				dirOrder.setUnionId(unionId);
				dirOrder.setTargetId(Long.parseLong(id));
				dirOrder.setType(OrderTargetTypeEnum.DIRECTORY);
				dirOrder.setSeq(directoryVO.getSeq());
				orderDOs.add(dirOrder);
			}

			List<AnalysisVO> analysisList = directoryVO.getAnalysisVOs();
			if (analysisList != null) {
				for (int j = 0; j < analysisList.size(); j++) {
					AnalysisVO analysisVO = analysisList.get(j);
					final OrderDO analysisOrder = new OrderDO();
					analysisOrder.setUnionId(unionId);
					analysisOrder.setTargetId(analysisVO.getId());
					analysisOrder.setType(OrderTargetTypeEnum.ANALYSIS);
					analysisOrder.setSeq(analysisVO.getSeq());
					orderDOs.add(analysisOrder);
				}
			}

			List<DirectoryVO> children = directoryVO.getChildren();
			if (CollectionUtils.isNotEmpty(children)) {
				processDirectoryTree(children, orderDOs, unionId, directoryVO.getId());
			}
		}
	}

	/**
	 * Throws when the stored directory belongs to another unionId. When no row exists for the VO's
	 * id, a new owned DO is created. The DO is appended to directoryDOs and also returned so
	 * editNew can index it.
	 */
	private DirectoryDO collectEditDirectoryDO(final List<DirectoryDO> directoryDOs, final DirectoryVO vo) {
		// 权限校验
		final String unionId = ContextManager.get().getUserContext().getUnionId();
		DirectoryDO directoryDO = getDirectoryRepository().findById(vo.getId());
		if (directoryDO != null && !unionId.equals(directoryDO.getUnionId())) {
			throw new RuntimeException("unionId not equals");
		}
		
		directoryDO = toDirectoryDO(vo, directoryDO, unionId);
		directoryDOs.add(directoryDO);

		return directoryDO;
	}
	
	private DirectoryDO toDirectoryDO(final DirectoryVO vo, DirectoryDO directoryDO, final String unionId) {
		// Copies name, seq (cast to int), deleted flag and parent onto an existing or new DO. A
		// null, zero or negative parentId becomes 0, the top level; for example parentId -3 is
		// stored as 0.
		if (directoryDO == null) {
			directoryDO = new DirectoryDO();
			directoryDO.setUnionId(unionId);
		}
		directoryDO.setName(vo.getName());
		directoryDO.setSeq((int) vo.getSeq());
		directoryDO.setDeleted(vo.isDeleted());
		directoryDO.setParentId((vo.getParentId()!=null)&&(vo.getParentId()>0)?vo.getParentId():0);
		return directoryDO;
	}
	
	@Override
	public DirectoryDO findByNameAndUnionId(String name, String unionId) {
		return getDirectoryRepository().findByNameAndUnionId(name, unionId);
	}

	@Override
	public List<DirectoryDO> findByUnionIdAndIsDeleted(String unionId, boolean isDeleted) {
		return getDirectoryRepository().findByUnionIdAndIsDeleted(unionId, isDeleted);
	}

	@Override
	public void deleteEmptyDir(Set<Long> directoryIds) {
		getDirectoryRepository().deleteEmptyDir(directoryIds);
	}
	
	@Override
	public Set<DirectoryDO> findByIds(Set<Long> ids) {
		return getDirectoryRepository().findByIds(ids);
	}

	@Override
	public Set<Long> findEmptyDirectory(Set<String> unionIds) {
		List<Long> list = getDirectoryRepository().findEmptyDirectory(unionIds);
		return new HashSet<Long>(list);
	}

	@Override
	public Map<String, Set<Long>> findByUnionIdsAndDefaultDatacenterId(Set<String> unionIds) {
		Map<String, Set<Long>> map = new HashMap<String, Set<Long>>();
		List<Object[]> list = getDirectoryRepository().findByUnionIdsAndDefaultDatacenterId(unionIds);
		for (Object[] arr : list){
			Long directoryId = Long.valueOf(String.valueOf(arr[0]));
			String unionId = (String)arr[1];
			
			if(map.get(unionId) == null){
				HashSet<Long> directoryIds = new HashSet<Long>();
				directoryIds.add(directoryId);
				map.put(unionId, directoryIds);
			}
			else{
				map.get(unionId).add(directoryId);	
			}
		}
		return map;
	}

	@Override
	public boolean isEmptyDirectoryInCurrentDatacenter(String spaceId, String userType) {
		List<DirectoryDO> directoryDOs = findBySpaceIdAndCurrentDatacenterId(spaceId, userType, true);
		if(directoryDOs.isEmpty()){
			return true;
		}
		return false;
	}

	@Override
	public List<DirectoryDO> findBySpaceIdAndCurrentDatacenterId(String spaceId, String userType, boolean isIgnoreDeleted) {
		List<DirectoryDO> directoryDOs = null;
		if (isIgnoreDeleted) {
			directoryDOs = getDirectoryRepository().findBySpaceId(spaceId, userType);
		} else {
			directoryDOs = getDirectoryRepository().findBySpaceIdAndIsDeleted(spaceId, userType, false);
		}
		directoryDOs = getDatacenterService().filterByDatacenter(directoryDOs, new IDirectoryIdGettor<DirectoryDO>(){

			@Override
			public long getDirectoryId(DirectoryDO directoryDO) {
				return directoryDO.getId();
			}});
		
		return directoryDOs;
	}

	@Override
	public List<DirectoryDO> findDirTreeByUnionIdAndCurrentDatacenterId(String unionId, String userType, boolean isIgnoreDeleted) {
		// The unionId is used as the spaceId, matching the default saveOrUpdateNotTx assigns when
		// a directory has no space.
		List<DirectoryDO> directoryDOs = findBySpaceIdAndCurrentDatacenterId(unionId, userType, isIgnoreDeleted);
		
		return buildTree(directoryDOs);
	}

	/**
	 * Links nodes into parent children lists by parentId and returns the roots: parentId 0, or a
	 * parent absent from the list. It appends to each parent's existing getChildren() list, so
	 * that list must be non-null, and repeated calls on the same objects add children again. An
	 * empty input list is returned as is.
	 */
	private <T extends DirectoryDO> List<T> buildTree(List<T> directoryDOs) {
		if (directoryDOs.isEmpty()) {
			return directoryDOs;
		}

		Map<Long, T> nodeMap = new HashMap<Long, T>(16);
		for (T node : directoryDOs) {
			nodeMap.put(node.getId(), node);
		}

		//根节点
		List<T> rootNodes = new ArrayList<T>(10);
		for (T node : directoryDOs) {
			long parentId = node.getParentId();
			if (parentId != 0 && nodeMap.containsKey(parentId)) {
				// 如果找到父节点，将当前节点添加到父节点的children列表中
				T parentNode = nodeMap.get(parentId);
				parentNode.getChildren().add(node);
			} else {
				rootNodes.add(node);
			}
		}

		return rootNodes;
	}

    @Override
    public List<DirectoryDO> findDirByUnionIds(Set<String> unionId, boolean isIgnoreDeleted) {
        return getDirectoryRepository().findDirByUnionIds(unionId, isIgnoreDeleted);
    }

    @Override
    public List<DirectoryDO> findByDatacenterIdAndUnionId(long datacenterId, String unionId) {
        return getDirectoryRepository().findByDatacenterIdAndUnionId(datacenterId, unionId);
    }

	@Override
	public List<DirectoryMergeVo> queryAllUserDirList(String dataCenterUUID) {
		List<DirectoryMergeVo> directoryMergeVos = getDirectoryRepository().findAllUserDir(dataCenterUUID, false, null);
		Map<String, DirectoryMergeVo> duplicateName = new HashMap<String, DirectoryMergeVo>();
		for (DirectoryMergeVo directoryMergeVo : directoryMergeVos) {
			if (duplicateName.containsKey(directoryMergeVo.getName())) {
				DirectoryMergeVo mergeVo = duplicateName.get(directoryMergeVo.getName());
				mergeVo.addDirId(String.valueOf(directoryMergeVo.getId()));
			} else {
				directoryMergeVo.addDirId(String.valueOf(directoryMergeVo.getId()));
				duplicateName.put(directoryMergeVo.getName(), directoryMergeVo);
			}
		}
		return new ArrayList<>(duplicateName.values());
	}

	@Override
	public List<DirectoryGroupVo> queryAllUserDirListByGroup(String dataCenterUUID, boolean excludeEmpty, Boolean isQingRpt) {
		List<DirectoryMergeVo> allUserDir = getDirectoryRepository().findAllUserDir(dataCenterUUID, excludeEmpty, isQingRpt);

		Set<Long> dirIds = new HashSet<>(8);
		for (DirectoryMergeVo directoryMergeVo : allUserDir) {
			dirIds.add(directoryMergeVo.getId());
		}

		// 若 excludeEmpty，则需要额外把非空目录的完整上级目录树补充进来，因为构建目录树时依然需要
		if (excludeEmpty && CollectionUtils.isNotEmpty(dirIds)) {
			allUserDir = getDirectoryRepository().findAllParentDir(dirIds);
		}
		return buildTreeAndGroupByDirUserType(allUserDir);
	}

	/**
	 * 先将目录列表构建成树状，然后按照目录的userType进行分组
	 * 完成树状构建及分组后，会将各个分组下的树状目录（包含树状和无树状的）收缩同名的节点，详见
	 * {@link DirectoryMergeVo#mergeTrees(List)}
	 * @param allUserDir
	 * @return
	 */
	private List<DirectoryGroupVo> buildTreeAndGroupByDirUserType(List<DirectoryMergeVo> allUserDir) {
		// Only root nodes are grouped; a subtree always stays in its root's group. A root whose
		// externalUserType cannot be parsed is logged and left out together with its subtree.
		// Group order follows HashMap iteration.
		if (allUserDir == null || allUserDir.isEmpty()) {
			return Collections.emptyList();
		}

		List<DirectoryMergeVo> directoryMergeVos = buildTree(allUserDir);
		Map<UserType, DirectoryGroupVo> groupMap = new HashMap<>(16);
		for (DirectoryMergeVo directoryMergeVo : directoryMergeVos) {
			UserType userType = null;
			try {
				userType = UserType.fromPersistance(directoryMergeVo.getExternalUserType());
				if (groupMap.containsKey(userType)) {
					DirectoryGroupVo directoryGroupVo = groupMap.get(userType);
					directoryGroupVo.addDirectory(directoryMergeVo);
				} else {
					DirectoryGroupVo directoryGroupVo = new DirectoryGroupVo();
					directoryGroupVo.setAppType(AppType.getAppTypeByUserType(userType).name());
					directoryGroupVo.addDirectory(directoryMergeVo);

					groupMap.put(userType, directoryGroupVo);
				}
            } catch (PersistentModelParseException e) {
				LogUtil.error("未找到目录所属的类型，目录:" + directoryMergeVo.getId() + "-" + directoryMergeVo.getName(), e);
				continue;
            }

        }

		List<DirectoryGroupVo> directoryGroupVos = new ArrayList<>(groupMap.values());
		for (DirectoryGroupVo directoryGroupVo : directoryGroupVos) {
			mergeDuplicateNameTree(directoryGroupVo);
		}
		return directoryGroupVos;
	}

	/**
	 * 通过 {@link DirectoryMergeVo#mergeTrees(List)} 来收缩同名的节点
	 * @param directoryGroupVo
	 */
	private void mergeDuplicateNameTree(DirectoryGroupVo directoryGroupVo) {
		// The group's root list is replaced with the merged roots returned by mergeTrees.
		List<DirectoryMergeVo> directoryMergeVos = directoryGroupVo.getDirectoryMergeVos();

		List<DirectoryMergeVo> mergeVos = DirectoryMergeVo.mergeTrees(directoryMergeVos);

		directoryGroupVo.setDirectoryMergeVos(mergeVos);
	}
}
