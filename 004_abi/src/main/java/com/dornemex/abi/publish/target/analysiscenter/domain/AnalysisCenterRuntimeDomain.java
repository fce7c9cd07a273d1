/*
 * Builds the analysis-center publish tree that the current user's role ids can see. Published
 * groups arrive as a flat list, equal top-level groups are merged, and each group is hung under
 * its parent by comparing its four level ids. The user's workbench settings for the user and
 * preset center menu types then hide entries and sort every level, with groups ahead of menus. The
 * DSB and extreport loaders build the same tree, then pull every menu out of it into a separate
 * list paired with the publisher's name. All tree steps change the loaded value objects in place:
 * their children lists, relation ids and parent ids.
 */
package com.dornemex.abi.publish.target.analysiscenter.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.publish.domain.AbstractPublishManageDomain;
import com.dornemex.abi.publish.model.PublishInfoWithPersonName;
import com.dornemex.abi.publish.target.analysiscenter.dao.AnalysisCenterDAO;
import com.dornemex.abi.publish.target.analysiscenter.exception.AnalysisCenterException;
import com.dornemex.abi.publish.target.analysiscenter.model.AbstractQingCenterVO;
import com.dornemex.abi.publish.target.analysiscenter.model.QingCenterGroupVO;
import com.dornemex.abi.publish.target.analysiscenter.model.QingCenterMenuVO;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.MapUtils;
import com.dornemex.abi.util.StringUtils;
import com.dornemex.abi.workbench.dao.WorkbenchPublishOrderDao;
import com.dornemex.abi.workbench.model.WorkbenchPublishOrder;
import com.dornemex.abi.workbench.sort.AbstractWorkbenchPublishOrderComparator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Uses the userContext, dbExecutor and tx fields inherited from the base class; the two DAOs below
 * are built from them on demand.
 */
public class AnalysisCenterRuntimeDomain extends AbstractPublishManageDomain {

    /**
     * Stays null until getAnalysisCenterDAO first runs, so read it only through that getter; after
     * that the same instance is reused.
     */
    private AnalysisCenterDAO analysisCenterDAO;
    /**
     * Created lazily by getWorkbenchPublishOrderDao in the same way, and used only to read the
     * per-user order and hidden settings.
     */
    private WorkbenchPublishOrderDao workbenchPublishOrderDao;

    public AnalysisCenterRuntimeDomain(UserContext userContext, ITransactionManagement tx,
                                       IDBExecutor dbExecutor, IScheduleEngine scheduleEngine) {
        super(userContext, tx, dbExecutor, scheduleEngine);
    }

    private AnalysisCenterDAO getAnalysisCenterDAO() {
        if (analysisCenterDAO == null)
            analysisCenterDAO = new AnalysisCenterDAO(userContext, dbExecutor);
        return analysisCenterDAO;
    }

    private WorkbenchPublishOrderDao getWorkbenchPublishOrderDao() {
        if (workbenchPublishOrderDao == null)
            workbenchPublishOrderDao = new WorkbenchPublishOrderDao(dbExecutor);

        return workbenchPublishOrderDao;
    }

    /**
     * Runs the tree build with both the hidden filter and the workbench sort switched on. A
     * SQLException from either DAO is wrapped in AnalysisCenterException.
     */
    public List<AbstractQingCenterVO> loadAnalysisCenterGroupPubished()
            throws AbstractIntegratedException, AnalysisCenterException {
        try {
            Set<String> userRoles = IntegratedHelper.getUserRoleIds();
            List<QingCenterGroupVO> centerGroups = getAnalysisCenterDAO().loadPublishedInfos(userRoles);

            return this.analysisPublishPathWithOrder(centerGroups, true, true);
        } catch (SQLException e) {
            throw new AnalysisCenterException(e);
        }
    }

    /**
     * Does the same load, but first drops each loaded group's direct children whose preset flag
     * differs from isPresetPublish, so the merge and level matching see only the kept children.
     * The hidden and isNeedSort flags switch the two workbench steps independently.
     */
    public List<AbstractQingCenterVO> loadAnalysisCenterGroupPublishedByPreset(boolean isPresetPublish, boolean hidden, boolean isNeedSort)
            throws AbstractIntegratedException, AnalysisCenterException {
        try {
            Set<String> userRoles = IntegratedHelper.getUserRoleIds();
            List<QingCenterGroupVO> centerGroups = getAnalysisCenterDAO().loadPublishedInfos(userRoles);
            filterByPreset(centerGroups, isPresetPublish);
            return this.analysisPublishPathWithOrder(centerGroups, hidden, isNeedSort);
        } catch (SQLException e) {
            throw new AnalysisCenterException(e);
        }
    }


    /**
     * Filters in place and prunes only the children lists. The groups themselves always stay, even
     * when left with no children. Example: with isPresetPublish true, a group holding one preset
     * menu and one user menu keeps only the preset menu.
     */
    private void filterByPreset(List<QingCenterGroupVO> groupVOList, boolean isPresetPublish) {
        for (QingCenterGroupVO groupVO : groupVOList) {
            List<AbstractQingCenterVO> children = groupVO.getChildren();
            if (CollectionUtils.isEmpty(children))
                continue;
            Iterator<AbstractQingCenterVO> iterator = children.iterator();
            while (iterator.hasNext()) {
                AbstractQingCenterVO next = iterator.next();
                if (next.isPreset() != isPresetPublish)
                    iterator.remove();
            }
        }
    }

    /**
     * Scans in list order and returns the first entry that checkGroupVoIsSame accepts, or null
     * when none does, so among duplicates the earliest kept group wins.
     */
    private AbstractQingCenterVO findTheSameGroupVo(List<AbstractQingCenterVO> groupVoList,
                                                    QingCenterGroupVO currentGroupVo) {
        AbstractQingCenterVO resultGroupVo = null;
        for (AbstractQingCenterVO groupVo : groupVoList) {
            if (checkGroupVoIsSame(groupVo, currentGroupVo)) {
                resultGroupVo = groupVo;
                break;
            }
        }

        return resultGroupVo;
    }

    /**
     * Two groups match only when their ids are non-blank and equal, their names are non-blank and
     * equal, and their parent ids are either non-blank and equal or blank on both sides. Example:
     * id "g1", name "Sales", parent null against parent "" matches; parent "p1" against null does
     * not. A blank id or name never matches.
     */
    private boolean checkGroupVoIsSame(AbstractQingCenterVO targetGroupVo, AbstractQingCenterVO currentGroupVo) {
        if (StringUtils.isNotBlank(targetGroupVo.getId())
                && targetGroupVo.getId().equals(currentGroupVo.getId())) {
            if (StringUtils.isNotBlank(targetGroupVo.getName())
                    && targetGroupVo.getName().equals(currentGroupVo.getName())) {
                if (StringUtils.isNotBlank(targetGroupVo.getParentId())
                        && targetGroupVo.getParentId().equals(currentGroupVo.getParentId())) {
                    return true;
                } else if (StringUtils.isBlank(targetGroupVo.getParentId())
                        && StringUtils.isBlank(currentGroupVo.getParentId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * sType is handed to the DAO to choose which published entries to load; the returned map comes
     * from loadPublishInfo.
     */
    public Map<String, Object> loadAnalysisCenterGroupForDsb(String sType)
            throws AbstractIntegratedException, AnalysisCenterException {
        try {
            Set<String> userRoles = IntegratedHelper.getUserRoleIds();
            List<AbstractQingCenterVO> arrCenterGroup = getAnalysisCenterDAO().loadPublishedInfosForDsb(userRoles,
                    sType);
            return loadPublishInfo(arrCenterGroup);
        } catch (SQLException e) {
            throw new AnalysisCenterException(e);
        }
    }


    /**
     * Behaves exactly like loadAnalysisCenterGroupForDsb with the type fixed to "extreport".
     */
    public Map<String, Object> loadAnalysisCenterExtreportGroup()
            throws AbstractIntegratedException, AnalysisCenterException {
        try {
            Set<String> userRoles = IntegratedHelper.getUserRoleIds();
            List<AbstractQingCenterVO> arrCenterGroup = getAnalysisCenterDAO().loadPublishedInfosForDsb(userRoles,
                    "extreport");
            return loadPublishInfo(arrCenterGroup);
        } catch (SQLException e) {
            throw new AnalysisCenterException(e);
        }
    }

    /**
     * Returns an empty map when the DAO list is null. Otherwise the map holds "qingCenterGroup",
     * the built tree with every menu removed, and "publish", those menus each paired with the
     * publisher's user name.
     */
    private Map<String, Object> loadPublishInfo(List<AbstractQingCenterVO> arrCenterGroup) throws
            AbstractIntegratedException, SQLException {
        Map<String, Object> result = new HashMap<>();
        String presetUserId = IntegratedHelper.getPresetUserId();
        if (arrCenterGroup != null) {
            // Every element must be a QingCenterGroupVO because each one is cast; any other
            // subtype throws ClassCastException here.
            List<QingCenterGroupVO> arrGroup = new ArrayList<QingCenterGroupVO>(arrCenterGroup.size());
            for (AbstractQingCenterVO groupVO : arrCenterGroup) {
                arrGroup.add((QingCenterGroupVO) groupVO);
            }
            List<AbstractQingCenterVO> centerGroupList = analysisPublishPathWithOrder(arrGroup, true, true);

            List<QingCenterMenuVO> arrCenterMenuList = new ArrayList<QingCenterMenuVO>(10);
            // Moves the menus out of the tree. Each one is removed from its children list as it is
            // added here, so after this call centerGroupList holds only groups.
            collectAllPublishInfos(centerGroupList, arrCenterMenuList);

            List<PublishInfoWithPersonName> publishInfoWithPersonNameList = new ArrayList<>(arrCenterMenuList.size());
            for (QingCenterMenuVO qingCenterMenuVO : arrCenterMenuList) {
                PublishInfoWithPersonName publishInfoWithPersonName = new PublishInfoWithPersonName();
                String userId = qingCenterMenuVO.getUserId();
                // A menu counts as preset when its publisher is the preset user. The user id is
                // read for the name lookup first and then cleared on the menu, so the result
                // carries the publisher's name but not the id.
                qingCenterMenuVO.setPreset(presetUserId.equals(userId));
                String publishPersonName = IntegratedHelper.getUserName(userId);
                qingCenterMenuVO.setUserId(null);
                publishInfoWithPersonName.setQingCenterMenuVO(qingCenterMenuVO);
                publishInfoWithPersonName.setPublishPersonName(publishPersonName);
                publishInfoWithPersonNameList.add(publishInfoWithPersonName);
            }

            result.put("qingCenterGroup", centerGroupList);
            result.put("publish", publishInfoWithPersonNameList);
        }
        return result;
    }


    /**
     * Walks the tree depth first. Each menu is appended and removed through the iterator, which
     * keeps the walk valid while the list shrinks. Any entry that is not a menu is cast to a group
     * and its children are visited, so menus come out in pre-order. A null or empty list ends the
     * recursion.
     */
    private void collectAllPublishInfos(List<AbstractQingCenterVO> centerGroupList,
                                        List<QingCenterMenuVO> arrCenterMenuList) {
        if (centerGroupList != null && centerGroupList.size() > 0) {
            Iterator<AbstractQingCenterVO> iterator = centerGroupList.iterator();
            while (iterator.hasNext()) {
                AbstractQingCenterVO centerVo = iterator.next();
                if (centerVo instanceof QingCenterMenuVO) {
                    arrCenterMenuList.add((QingCenterMenuVO) centerVo);
                    iterator.remove();
                } else {
                    collectAllPublishInfos(((QingCenterGroupVO) centerVo).getChildren(), arrCenterMenuList);
                }
            }
        }
    }

    /**
     * The delete runs before the save inside one required transaction. On
     * AbstractIntegratedException or SQLException the transaction is marked for rollback before
     * the exception is rethrown, with SQL errors wrapped. end runs in finally, so the transaction
     * is closed on every path.
     */
    public void saveAnalysisCenterGroupPubishedOrder(List<String> arrCenterGroupId)
            throws AbstractIntegratedException, AnalysisCenterException {
        try {
            tx.beginRequired();

            getAnalysisCenterDAO().deleteCenterGroupPublishOrder();
            getAnalysisCenterDAO().saveCenterGroupPublishOrder(arrCenterGroupId);
        } catch (AbstractIntegratedException e) {
            tx.markRollback();
            throw e;
        } catch (SQLException e) {
            tx.markRollback();
            throw new AnalysisCenterException(e);
        } finally {
            tx.end();
        }
    }

    /**
     * Builds the tree by visiting each loaded group in turn. A group with a blank levelId2 is a
     * root: it is either merged into an earlier equal root or kept as a new one. Every loaded
     * group is then tested as a direct child of the current one. Attached groups are the same
     * objects, so deeper levels hang under them when their own turn comes. The cost is quadratic
     * in the number of loaded groups.
     */
    private List<AbstractQingCenterVO> analysisPublishPathWithOrder(List<QingCenterGroupVO> centerGroups, boolean needHidden, boolean needSort)
            throws AbstractIntegratedException, SQLException {
        List<AbstractQingCenterVO> uniqueGroups = new ArrayList<AbstractQingCenterVO>(10);

        for (int i = 0; i < centerGroups.size(); i++) {
            QingCenterGroupVO parentGroup = centerGroups.get(i);

            if (StringUtils.isBlank(parentGroup.getLevelId2())) {
                // An equal root was kept earlier, so its children absorb this duplicate's
                // children, and a missing children list is first replaced by a fresh copy.
                QingCenterGroupVO oSameGroup = (QingCenterGroupVO) findTheSameGroupVo(uniqueGroups, parentGroup);
                if (oSameGroup != null) {
                    if (parentGroup.getChildren() != null && parentGroup.getChildren().size() > 0) {
                        if (oSameGroup.getChildren() == null) {
                            List<AbstractQingCenterVO> childrenGroups = new ArrayList<AbstractQingCenterVO>();
                            childrenGroups.addAll(parentGroup.getChildren());
                            oSameGroup.setChildren(childrenGroups);
                        } else {
                            oSameGroup.getChildren().addAll(parentGroup.getChildren());
                        }
                    }

                    // Reconciles relation ids. The kept root adopts the duplicate's relation id
                    // only when it has none of its own. Example: kept null, duplicate "r2": the
                    // kept root becomes "r2" and its menus get parent id "r2". Kept "r1",
                    // duplicate "r2": the kept root stays "r1", but its menus are still re-pointed
                    // to "r1".
                    String parentRelationId = parentGroup.getRelationId();
                    String sameGroupRelationId = oSameGroup.getRelationId();
                    boolean isModifyRelationId = false;
                    if (sameGroupRelationId == null
                            && parentRelationId != null) {
                        oSameGroup.setRelationId(parentGroup.getRelationId());
                        isModifyRelationId = true;
                    } else if (parentRelationId != null
                            && !parentRelationId.equals(sameGroupRelationId)) {
                        isModifyRelationId = true;

                    }

                    // Only menu children are re-pointed; child groups keep their parent ids.
                    if (isModifyRelationId) {
                        List<AbstractQingCenterVO> sameGroupChildrens = oSameGroup.getChildren();
                        if (sameGroupChildrens != null && sameGroupChildrens.size() > 0) {
                            int size = sameGroupChildrens.size();
                            for (int j = 0; j < size; j++) {
                                AbstractQingCenterVO qingCenterVO = sameGroupChildrens.get(j);
                                if (qingCenterVO instanceof QingCenterMenuVO) {
                                    qingCenterVO.setParentId(oSameGroup.getRelationId());
                                }
                            }
                        }
                    }
                    // From here on, the level matching attaches children to the kept root instead
                    // of the dropped duplicate.
                    parentGroup = oSameGroup;
                } else {
                    uniqueGroups.add(parentGroup);
                }
            }

            // A group is a direct child only when it is exactly one level deeper than parentGroup
            // and shares its leading ids, so no group ever matches itself. Example: (a, blank,
            // blank, blank) takes (a, b, blank, blank) through the third branch, (a, b, blank,
            // blank) takes (a, b, c, blank) through the second, and (a, b, c, blank) takes (a, b,
            // c, d) through the first.
            for (int j = 0; j < centerGroups.size(); j++) {
                QingCenterGroupVO childGroup = centerGroups.get(j);

                String centerId1 = childGroup.getLevelId1();
                String centerId2 = childGroup.getLevelId2();
                String centerId3 = childGroup.getLevelId3();
                String centerId4 = childGroup.getLevelId4();

                boolean flag = false;
                if (StringUtils.isNotBlank(centerId4) && centerId1.equals(parentGroup.getLevelId1())
                        && centerId2.equals(parentGroup.getLevelId2()) && centerId3.equals(parentGroup.getLevelId3())
                        && StringUtils.isBlank(parentGroup.getLevelId4())) {
                    flag = true;
                } else if (StringUtils.isNotBlank(centerId3) && centerId1.equals(parentGroup.getLevelId1())
                        && centerId2.equals(parentGroup.getLevelId2()) && StringUtils.isBlank(parentGroup.getLevelId3())
                        && StringUtils.isBlank(parentGroup.getLevelId4()) && StringUtils.isBlank(centerId4)) {
                    flag = true;
                } else if (StringUtils.isNotBlank(centerId2) && centerId1.equals(parentGroup.getLevelId1())
                        && StringUtils.isBlank(parentGroup.getLevelId2()) && StringUtils.isBlank(parentGroup.getLevelId3())
                        && StringUtils.isBlank(parentGroup.getLevelId4()) && StringUtils.isBlank(centerId3)
                        && StringUtils.isBlank(centerId4)) {
                    flag = true;
                }

                // When the parent already has children, mergeGroup folds the child in, combining
                // it with an equal existing group if there is one; otherwise the child becomes the
                // only entry of a new list.
                if (flag) {
                    if (parentGroup.getChildren() != null && parentGroup.getChildren().size() > 0) {
                        this.mergeGroup(parentGroup, childGroup);
                    } else {
                        List<AbstractQingCenterVO> childrenGroups = new ArrayList<AbstractQingCenterVO>();
                        childrenGroups.add(childGroup);
                        parentGroup.setChildren(childrenGroups);
                    }
                }
            }
        }

        // Settings are read for the current user across both center menu types and are looked up
        // by each entry's order path.
        Map<String, WorkbenchPublishOrder.WorkbenchPublishOrderItem> workbenchOrderMap = getWorkbenchPublishOrderDao().
                loadWorkbenchPublishOrder(userContext.getUserId(),
                        Arrays.asList(String.valueOf(WorkbenchPublishOrder.MenuType.QING_CENTER_USER.getType()),
                                String.valueOf(WorkbenchPublishOrder.MenuType.QING_CENTER_PRESET.getType())));


        // When the user has no stored settings, the tree is returned as built, neither filtered
        // nor sorted, whatever needHidden and needSort say.
        if (MapUtils.isNotEmpty(workbenchOrderMap)) {
            if (needHidden)
                // 先处理隐藏文件
                filterByHidden(uniqueGroups, workbenchOrderMap);

            if (needSort)
                // 根据工作台顺序配置排序
                orderCenterGroupsByWorkbenchPublishOrder(uniqueGroups, workbenchOrderMap);
        }

        return uniqueGroups;
    }

    /**
     * Children are filtered before their parent is checked, so a hidden group is removed only when
     * nothing is left under it, while a hidden menu is always removed. Entries with no setting for
     * their order path stay. Example: a hidden group whose only child is a hidden menu loses the
     * menu and is then removed itself.
     */
    private void filterByHidden(List<AbstractQingCenterVO> uniqueGroups, Map<String,
                                                                            WorkbenchPublishOrder.WorkbenchPublishOrderItem> orderMap) {
        Iterator<AbstractQingCenterVO> iterator = uniqueGroups.iterator();
        while (iterator.hasNext()) {
            AbstractQingCenterVO qingCenterVO = iterator.next();
            if (qingCenterVO instanceof QingCenterGroupVO) {
                QingCenterGroupVO childGroup = (QingCenterGroupVO) qingCenterVO;
                if (childGroup.getChildren() != null
                        && childGroup.getChildren().size() > 0)
                    filterByHidden(childGroup.getChildren(), orderMap);
            }

            WorkbenchPublishOrder.WorkbenchPublishOrderItem workbenchPublishOrderItem = orderMap.get(qingCenterVO.getOrderPath());
            if (workbenchPublishOrderItem != null) {
                if (workbenchPublishOrderItem.isHidden()) {
                    if (qingCenterVO instanceof QingCenterGroupVO) {
                        QingCenterGroupVO childGroup = (QingCenterGroupVO) qingCenterVO;
                        if (CollectionUtils.isEmpty(childGroup.getChildren())) {
                            iterator.remove();
                        }
                    } else {
                        iterator.remove();
                    }
                }
            }
        }
    }


    // 按工作台发布中心菜单排序
    private void orderCenterGroupsByWorkbenchPublishOrder(List<AbstractQingCenterVO> uniqueGroups,
                                                          Map<String, WorkbenchPublishOrder.WorkbenchPublishOrderItem> orderMap) {

        // Groups always sort ahead of menus. Two entries of the same kind are ordered by the base
        // comparator from their order paths and orderMap. Collections.sort is stable, so entries
        // that tie keep their loaded order.
        Collections.sort(uniqueGroups, new AbstractWorkbenchPublishOrderComparator(orderMap) {
            @Override
            protected String getPath(Object object) {
                return ((AbstractQingCenterVO) object).getOrderPath();
            }

            @Override
            public int compare(Object o1, Object o2) {
                if (o1 instanceof QingCenterGroupVO && o2 instanceof QingCenterMenuVO) {
                    return -1;
                } else if (o1 instanceof QingCenterMenuVO && o2 instanceof QingCenterGroupVO) {
                    return 1;
                } else {
                    return super.compare(o1, o2);
                }
            }
        });

        // Each child group's list is then sorted the same way, so every level of the tree ends up
        // ordered.
        for (AbstractQingCenterVO child : uniqueGroups) {
            if (child instanceof QingCenterGroupVO) {
                QingCenterGroupVO childGroup = (QingCenterGroupVO) child;
                if (childGroup.getChildren() != null
                        && childGroup.getChildren().size() > 0)
                    this.orderCenterGroupsByWorkbenchPublishOrder(childGroup.getChildren(), orderMap);
            }
        }
    }

    /**
     * Folds oCurrentGroup into oParentGroup's children, a list the caller guarantees is non-empty.
     * If an equal group already sits among those children, oCurrentGroup's subgroups are merged
     * into it recursively and its menus are added. Otherwise oCurrentGroup is appended as a new
     * child. The parent is returned, but both callers here ignore it.
     */
    private QingCenterGroupVO mergeGroup(QingCenterGroupVO oParentGroup, QingCenterGroupVO oCurrentGroup) {
        List<AbstractQingCenterVO> childrens = oParentGroup.getChildren();

        List<AbstractQingCenterVO> arrChildren = new ArrayList<AbstractQingCenterVO>();
        // flag holds the preset value of the previous child, false before the first, so a child
        // group with no relation id takes oCurrentGroup's relation id only when its preset value
        // equals that of the child before it. Example: [group preset=false, relation null] gets
        // the id, while [menu preset=true, group preset=false] leaves the group null.
        boolean flag = false;
        for (AbstractQingCenterVO child : childrens) {
            if (child instanceof QingCenterGroupVO) {
                arrChildren.add((QingCenterGroupVO) child);
                if (child.getRelationId() == null) {
                    if (child.isPreset() == flag) {
                        child.setRelationId(oCurrentGroup.getRelationId());
                    }
                }
            }
            flag = child.isPreset();
        }
        QingCenterGroupVO oSameGroupVO = (QingCenterGroupVO) findTheSameGroupVo(arrChildren, oCurrentGroup);
        if (oSameGroupVO != null) {
            List<AbstractQingCenterVO> currentChildrenList = oCurrentGroup.getChildren();

            if (oSameGroupVO.getChildren() != null) {
                if (currentChildrenList != null && currentChildrenList.size() > 0) {
                    int len = currentChildrenList.size();
                    for (int k = 0; k < len; k++) {
                        AbstractQingCenterVO centerVo = currentChildrenList.get(k);
                        if (centerVo instanceof QingCenterGroupVO) {
                            this.mergeGroup(oSameGroupVO, (QingCenterGroupVO) centerVo);
                        } else {
                            // The duplicate check compares ids against every child of the equal
                            // group, groups included. A menu that is added takes the equal group's
                            // relation id as its parent id.
                            boolean needAddMenu = true;
                            for (AbstractQingCenterVO oSameMenu : oSameGroupVO.getChildren()) {
                                if (oSameMenu.getId().equals(centerVo.getId())) {
                                    needAddMenu = false;
                                }
                            }
                            if (needAddMenu) {
                                centerVo.setParentId(oSameGroupVO.getRelationId());
                                oSameGroupVO.getChildren().add(centerVo);
                            }
                        }
                    }
                }
            } else {
                // The equal group had no children list, so it receives a new list holding
                // oCurrentGroup's child objects, and the menus among them are re-pointed to the
                // equal group's relation id.
                if (currentChildrenList != null && currentChildrenList.size() > 0) {
                    List<AbstractQingCenterVO> arrChildVO = new ArrayList<AbstractQingCenterVO>();
                    arrChildVO.addAll(currentChildrenList);
                    oSameGroupVO.setChildren(arrChildVO);
                    int len = currentChildrenList.size();
                    for (int k = 0; k < len; k++) {
                        AbstractQingCenterVO centerVo = currentChildrenList.get(k);
                        if (centerVo instanceof QingCenterMenuVO) {
                            centerVo.setParentId(oSameGroupVO.getRelationId());
                        }
                    }
                }
            }

        } else {
            // No equal group exists, so oCurrentGroup itself, not a copy, becomes a child, and
            // anything later attached to it also appears under this parent.
            if (oParentGroup.getChildren() == null) {
                List<AbstractQingCenterVO> arrChildVO = new ArrayList<AbstractQingCenterVO>();
                arrChildVO.add(oCurrentGroup);
                oParentGroup.setChildren(arrChildVO);
            } else {
                oParentGroup.getChildren().add(oCurrentGroup);
            }
        }

        return oParentGroup;
    }

}
