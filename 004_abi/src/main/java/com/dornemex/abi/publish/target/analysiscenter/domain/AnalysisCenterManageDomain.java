/*
 * Manages a folder tree up to four levels deep and the publish records filed in its folders,
 * building on the shared publish-management base class. Folder writes (default-folder setup,
 * create, rename, delete) run inside the inherited transaction manager using a begin, markRollback
 * and end pattern, while most reads call the DAO directly. Flat folder rows carrying level ids 1–4
 * are turned into trees in memory, either for one space or across all spaces with rows of the same
 * path merged. After a rename, stored path references to each affected publish are rewritten to
 * its id through a path/id handler. Operation-log entries are written only after the transaction
 * has ended.
 */
package com.dornemex.abi.publish.target.analysiscenter.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.namespace.NameSpace;
import com.dornemex.abi.common.ref.ISwitchPathAndIdHandler;
import com.dornemex.abi.oplog.model.OpLogActionType;
import com.dornemex.abi.oplog.model.OpLogBO;
import com.dornemex.abi.publish.domain.AbstractPublishManageDomain;
import com.dornemex.abi.publish.domain.IRefPublishDomain;
import com.dornemex.abi.publish.exception.PublishException;
import com.dornemex.abi.publish.exception.PublishSameSourceNameDuplicateException;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.publish.model.PublishVO;
import com.dornemex.abi.publish.oplog.PublishOplogEnum;
import com.dornemex.abi.publish.target.analysiscenter.dao.AnalysisCenterDAO;
import com.dornemex.abi.publish.target.analysiscenter.exception.ACFolderNameDuplicateException;
import com.dornemex.abi.publish.target.analysiscenter.exception.ACFolderNotEmptyException;
import com.dornemex.abi.publish.target.analysiscenter.exception.AnalysisCenterException;
import com.dornemex.abi.publish.target.analysiscenter.handler.AnalysisCenterSwitchPathAndIdHandler;
import com.dornemex.abi.publish.target.analysiscenter.model.AbstractQingCenterVO;
import com.dornemex.abi.publish.target.analysiscenter.model.QingCenterGroupVO;
import com.dornemex.abi.publish.target.analysiscenter.model.QingCenterPathModel;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.util.FillModelInfoUtils;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.OpLogUtil;
import com.dornemex.abi.util.StringUtils;
import com.dornemex.abi.util.pagination.PaginationRequestData;
import com.dornemex.abi.util.pagination.PaginationUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements IRefPublishDomain so that referring code can resolve a publish's folder path through
 * loadFullPath and write publish logs through the addPublishOpLog methods.
 */
public class AnalysisCenterManageDomain extends AbstractPublishManageDomain
        implements IRefPublishDomain {

    /**
     * Stays null until getAnalysisCenterDAO first runs, so read it only through that getter.
     */
    private AnalysisCenterDAO analysisCenterDAO;

    /**
     * Stays null until getSwitchPathAndIdHandler first runs. It is built from the same user
     * context, transaction manager and executor as this domain.
     */
    private ISwitchPathAndIdHandler switchPathAndIdHandler;

    public AnalysisCenterManageDomain(UserContext userContext,
                                      ITransactionManagement tx, IDBExecutor dbExecutor,
                                      IScheduleEngine scheduleEngine) {
        // The base class keeps these four objects, and every method here uses its userContext, tx
        // and dbExecutor.
        super(userContext, tx, dbExecutor, scheduleEngine);
    }

    /**
     * Builds the DAO from the inherited user context and executor on the first call, then returns
     * the same instance for the rest of this object's life.
     */
    private AnalysisCenterDAO getAnalysisCenterDAO() {
        if (analysisCenterDAO == null) {
            this.analysisCenterDAO = new AnalysisCenterDAO(userContext, dbExecutor);
        }
        return this.analysisCenterDAO;
    }

    /**
     * Builds the handler lazily, the same way the DAO getter does.
     */
    private ISwitchPathAndIdHandler getSwitchPathAndIdHandler() {
        if (switchPathAndIdHandler == null) {
            this.switchPathAndIdHandler = new AnalysisCenterSwitchPathAndIdHandler(userContext, tx, dbExecutor);
        }
        return this.switchPathAndIdHandler;
    }

    /**
     * 获取分析中心目录
     *
     * @param spaceId
     * @return
     * @throws AbstractIntegratedException
     * @throws AnalysisCenterException
     */
    public List<QingCenterGroupVO> loadCenterGroup(String spaceId)
            throws AbstractIntegratedException, AnalysisCenterException {
        // Works in two phases. The first ensures the current user's default folders exist in the
        // space, inside a transaction that end() closes in finally. Only after that are the
        // folders read, outside the transaction.
        try {
            this.tx.beginRequired();
            AnalysisCenterDAO analysisCenterDAO = this.getAnalysisCenterDAO();
            analysisCenterDAO.initDefaultGroup(this.userContext.getUserId(), spaceId);
        } catch (AbstractIntegratedException e) {
            // The transaction is flagged for rollback before the exception is rethrown, so end()
            // in finally rolls back. An SQLException is wrapped in AnalysisCenterException. The
            // other write methods follow the same pattern.
            this.tx.markRollback();
            throw e;
        } catch (SQLException e) {
            this.tx.markRollback();
            throw new AnalysisCenterException(e);
        } finally {
            this.tx.end();
        }

        try {
            // The rows come back flat, one per folder with its level ids, and are shaped into a
            // tree by the per-space builder.
            List<QingCenterGroupVO> groups = this
                    .getAnalysisCenterDAO().loadCenterGroups(spaceId, true);
            List<QingCenterGroupVO> treeGroup =changeGroupDataFormToTree(groups);
            return treeGroup;
        } catch (SQLException e) {
            throw new AnalysisCenterException(e);
        }
    }


    /**
     * 将目录由扁平结构转为树结构
     * 调整数据结构
     */
    private List<QingCenterGroupVO> changeGroupDataFormToTree(List<QingCenterGroupVO> groups) {
        //调整数据结构
        List<QingCenterGroupVO> treeGroup  = new ArrayList<>(groups.size());
        // Compares every row with every other row, so the work grows with the square of the row
        // count. A row becomes a root when its level-2 id is blank. A row becomes a child when its
        // level ids repeat the parent's ids and go exactly one level deeper. The children also
        // stay in the input list, and only the roots are returned.
        for (int i = 0; i < groups.size(); i++) {
            QingCenterGroupVO parentGroup = groups.get(i);
            //判断是否是根节点
            if(StringUtils.isBlank(parentGroup.getLevelId2())){
                treeGroup.add(parentGroup);
            }
            for (int j = 0; j < groups.size(); j++) {
                QingCenterGroupVO childGroup = groups.get(j);
                String centerId1 = childGroup.getLevelId1();
                String centerId2 = childGroup.getLevelId2();
                String centerId3 = childGroup.getLevelId3();
                String centerId4 = childGroup.getLevelId4();
                // Set by whichever branch below matches. It decides whether the row is appended to
                // the parent's children.
                boolean flag = false;//表示该节点是当前父节点的子节点
                if (childGroup.getRelationId() != parentGroup
                        .getRelationId()) {
                    // Four-level match: the row has a level-4 id, its levels 1–3 equal the
                    // parent's, and the parent's level 4 is blank. The parent id becomes the
                    // level-3 id. equals is called on the row's level ids, so any row with a
                    // deeper level set must also have its level-1 to level-3 ids set.
                    if (StringUtils.isNotBlank(centerId4)
                            && centerId1.equals(parentGroup.getLevelId1())
                            && centerId2.equals(parentGroup.getLevelId2())
                            && centerId3.equals(parentGroup.getLevelId3())
                            && StringUtils.isBlank(parentGroup.getLevelId4())) {// 4级关系
                        childGroup.setParentId(centerId3);
                        flag = true;
                    } else if (StringUtils.isNotBlank(centerId3)
                            && centerId1.equals(parentGroup.getLevelId1())
                            && centerId2.equals(parentGroup.getLevelId2())
                            && StringUtils.isBlank(parentGroup.getLevelId3())
                            && StringUtils.isBlank(parentGroup.getLevelId4()) && StringUtils.isBlank(centerId4)) {// 3级关系
                        // Three-level match: levels 1–2 are equal, the row has level 3 but no
                        // level 4, and the parent ends at level 2. Example: parent (A,B) and row
                        // (A,B,C) give the row parent id B.
                        childGroup.setParentId(centerId2);
                        flag = true;
                    } else if (StringUtils.isNotBlank(centerId2)
                            && centerId1.equals(parentGroup.getLevelId1())
                            && StringUtils.isBlank(parentGroup.getLevelId2())
                            && StringUtils.isBlank(parentGroup.getLevelId3())
                            && StringUtils.isBlank(parentGroup.getLevelId4())
                            && StringUtils.isBlank(centerId3)
                            && StringUtils.isBlank(centerId4)) {// 二级关系
                        // Two-level match: example, parent (A) and row (A,B) with blank levels 3–4
                        // give the row parent id A.
                        childGroup.setParentId(centerId1);
                        flag = true;
                    }
                    if(flag){
                        // The children list is created on the first match, sized to the whole
                        // input, and later matches append to it. The list lives on the parent
                        // object itself.
                        if(parentGroup.getChildren() == null){
                            List<AbstractQingCenterVO> childrenGroups= new ArrayList<>(groups.size());
                            childrenGroups.add(childGroup);
                            parentGroup.setChildren(childrenGroups);
                        }else{
                            parentGroup.getChildren().add(childGroup);
                        }
                    }
                }
            }
        }
        // Roots appear in input order. Deeper nodes are reachable only through getChildren.
        return treeGroup;
    }

    /**
     * 获取系统中所有的分析中心分组
     */
    public List<QingCenterGroupVO> loadAllCenterGroup(boolean excludeEmpty, boolean includePresetUser)
            throws AbstractIntegratedException, SQLException {
        // 只加载分析中心文件夹层次结构
        List<QingCenterGroupVO> centerGroups = this.getAnalysisCenterDAO()
                .loadCenterGroups(null, false);
        //调整数据结构
        List<QingCenterGroupVO> treeGroup = this.changeAllGroupDataFormToTree(centerGroups);

        //获取预置用户的文件夹的层级结构
        boolean isCurrentUserInQingAdminRole = IntegratedHelper.isCurrentUserInQingAdminRole();
        // Preset folders are shown when the user holds the admin role or the caller asks for them.
        // The DAO call below still receives only the caller's includePresetUser flag.
        isCurrentUserInQingAdminRole = isCurrentUserInQingAdminRole || includePresetUser;

        if (isCurrentUserInQingAdminRole) {
            // Preset rows go through the per-space builder, which does not merge rows. Ordinary
            // rows went through the merging builder above.
            List<QingCenterGroupVO> presetGroups = this.getAnalysisCenterDAO().loadCenterPresetGroups(includePresetUser);
            List<QingCenterGroupVO> treePresetGroup = changeGroupDataFormToTree(presetGroups);
            // Inserted at index 0, so preset roots come before all ordinary roots.
            treeGroup.addAll(0, treePresetGroup);
        }

        // 过滤没有发布资源的文件夹
        if (excludeEmpty) {
            // Pruning needs the full tree, preset part included, so it runs last. The set holds
            // the relation ids of folders that directly contain publishes.
            Set<String> notEmptyCenterGroupIds = this.getAnalysisCenterDAO().getNotEmptyCenterGroupIds();
            this.filtrateEmptyCenterGroup(treeGroup, notEmptyCenterGroupIds);
        }
        return treeGroup;
    }

    /**
     * 递归过滤空文件夹
     *
     * @param childrenGroups        文件夹层次结构
     * @param notEmptyCenterGroupIds 有发布资源的文件夹
     */
    private void filtrateEmptyCenterGroup(List<? extends AbstractQingCenterVO> childrenGroups,
                                          Set<String> notEmptyCenterGroupIds) {
        // With an empty id set the method returns at once. So when no folder holds any publish,
        // nothing is pruned at all, instead of everything.
        if(childrenGroups == null || childrenGroups.size() == 0 || notEmptyCenterGroupIds.size() == 0){
            return;
        }
        // The iterator over the caller's own list is used so that iterator.remove can drop nodes
        // in place. Every element must be a QingCenterGroupVO, or the cast below fails.
        Iterator<AbstractQingCenterVO> iterator = (Iterator<AbstractQingCenterVO>) childrenGroups.iterator();
        while (iterator.hasNext()){
            QingCenterGroupVO node = (QingCenterGroupVO)iterator.next();
            List<AbstractQingCenterVO> children = node.getChildren();
            boolean nodeHasPublish = false;
            // A node counts as holding publishes when its own relation id, or any relation id
            // merged into it by changeAllGroupDataFormToTree, is in the set.
            List<String> mergeRelationIds = node.getMergeRelationIds();
            if(mergeRelationIds == null){
                mergeRelationIds = new ArrayList<>();
            }
            mergeRelationIds.add(node.getRelationId());
            for(String mergeRelationId : mergeRelationIds){
                if(notEmptyCenterGroupIds.contains(mergeRelationId)){
                    nodeHasPublish = true;
                }
            }
            // A folder that holds publishes is always kept, and only its subtree is pruned.
            if(nodeHasPublish){
                this.filtrateEmptyCenterGroup(children, notEmptyCenterGroupIds);

            }else {
                // Children are pruned first, depth first, and the folder is dropped only if none
                // remain. Example: empty X with child Y that holds a publish keeps both. If Y is
                // empty too, Y is removed first and then X.
                this.filtrateEmptyCenterGroup(children, notEmptyCenterGroupIds);

                if(children == null || children.size() == 0){
                    iterator.remove();
                }
            }

        }
    }


    /**
     * 将文件夹层次数据由扁平数据转换为树结构
     *
     */
    private List<QingCenterGroupVO> changeAllGroupDataFormToTree(List<QingCenterGroupVO> centerGroups) {
        // Runs two passes. The first merges rows with the same level-id path, for example the same
        // path in several spaces, into one node per path. The second attaches each non-root node
        // to the node one level up, looked up by key.
        List<QingCenterGroupVO> centerGroupVOs = new ArrayList<>();
        Map<String, QingCenterGroupVO> groupMap = new HashMap<>();

        // 移除冗余分组并将各路径下的分组ID填入Map中
        // 注：Key是路径ID，Value是文件夹信息
        for (QingCenterGroupVO centerGroup : centerGroups) {
            //处理路径冗余问题
            //通过层级构建一个唯一的key
            String key = null;
            QingCenterGroupVO centerGroupVO = null;
            // The key is the depth prefix plus the level ids joined without a separator. Example:
            // (A,B,blank,blank) gives "2-AB" and (A,blank,blank,blank) gives "1-A". The prefix
            // keeps paths of different depths apart.
            if (StringUtils.isBlank(centerGroup.getLevelId2())) {
                key = "1-" + centerGroup.getLevelId1();
            } else if (StringUtils.isBlank(centerGroup.getLevelId3())) {
                key = "2-" + centerGroup.getLevelId1() + centerGroup.getLevelId2();
            } else if (StringUtils.isBlank(centerGroup.getLevelId4())) {
                key = "3-" + centerGroup.getLevelId1() + centerGroup.getLevelId2() + centerGroup.getLevelId3();
            } else {
                key = "4-" + centerGroup.getLevelId1() + centerGroup.getLevelId2() + centerGroup.getLevelId3() + centerGroup.getLevelId4();
            }
            // The first row seen for a key becomes the node. Each later row with that key only
            // adds its relation id to the node's merge list, which filtrateEmptyCenterGroup and
            // the pagination query read.
            centerGroupVO = groupMap.get(key);
            if (centerGroupVO != null) {
                centerGroupVO.addMergeRelationId(centerGroup.getRelationId());
            } else {
                groupMap.put(key, centerGroup);
            }
        }

        //处理父子关系
        Iterator<Map.Entry<String, QingCenterGroupVO>> groupIterator = groupMap.entrySet().iterator();
        // HashMap iteration order is unspecified, so the order of roots and children here does not
        // follow the input order.
        while (groupIterator.hasNext()) {
            Map.Entry<String, QingCenterGroupVO> entry = groupIterator.next();
            String parentKey = null;
            String groupKey = entry.getKey();
            QingCenterGroupVO groupValue = entry.getValue();
            if (groupKey.startsWith("1-")) {
                centerGroupVOs.add(entry.getValue());
            } else if (groupKey.startsWith("2-")) {
                parentKey = "1-" + groupValue.getLevelId1();
            } else if (groupKey.startsWith("3-")) {
                parentKey = "2-" + groupValue.getLevelId1() + groupValue.getLevelId2();
            } else if (groupKey.startsWith("4-")) {
                parentKey = "3-" + groupValue.getLevelId1() + groupValue.getLevelId2() + groupValue.getLevelId3();
            }
            if (StringUtils.isNotEmpty(parentKey)) {
                // Each non-root path needs its parent path among the loaded rows, because the node
                // is attached to the node that groupMap.get returns for the shorter key.
                groupMap.get(parentKey).addChildren(groupValue);
            }
        }
        return centerGroupVOs;
    }

    /**
     * 保存文件夹
     *
     */
    public QingCenterGroupVO saveCenterGroup(QingCenterGroupVO centerVO, String addType)
            throws AbstractIntegratedException, AnalysisCenterException {
        // The DAO inserts the folder as the current user, using addType, and returns the stored
        // folder, which is used for the log.
        QingCenterGroupVO centerGroupVO;
        try {
            this.tx.beginRequired();
            centerGroupVO = this.getAnalysisCenterDAO()
                    .saveCenterGroup(centerVO, addType, this.userContext.getUserId());

        } catch (ACFolderNameDuplicateException e) {
            this.tx.markRollback();
            throw e;
        } catch (AbstractIntegratedException e) {
            this.tx.markRollback();
            throw e;
        } catch (SQLException e) {
            this.tx.markRollback();
            throw new AnalysisCenterException(e);
        } finally {
            this.tx.end();
        }
        // Logged after end(). Any failure is rethrown before this point, so only a successful save
        // is logged.
        this.addPubDirOpLog(centerGroupVO, OpLogActionType.NEW, null);
        return centerGroupVO;
    }

    /**
     * 添加文件夹操作日志
     */
    private void addPubDirOpLog(QingCenterGroupVO centerGroupVO,
                                OpLogActionType opLogActionType, String newName) {
        // Builds the folder path from its non-blank level names joined with '-'. Example: names
        // ("Sales","East") give "Sales-East".
        List<String> dirNames = new ArrayList<>(4);// 文件夹路径
        if (StringUtils.isNotBlank(centerGroupVO.getLevelName1())) {
            dirNames.add(centerGroupVO.getLevelName1());
        }
        if (StringUtils.isNotBlank(centerGroupVO.getLevelName2())) {
            dirNames.add(centerGroupVO.getLevelName2());
        }
        if (StringUtils.isNotBlank(centerGroupVO.getLevelName3())) {
            dirNames.add(centerGroupVO.getLevelName3());
        }
        if (StringUtils.isNotBlank(centerGroupVO.getLevelName4())) {
            dirNames.add(centerGroupVO.getLevelName4());
        }

        List<String> params = new ArrayList<>(2);
        params.add(StringUtils.join(dirNames, '-'));
        // For a rename, the last name is replaced with the new name and added as a second
        // parameter. Example: renaming East to West logs ["Sales-East","Sales-West"]. EDIT needs
        // at least one non-blank level name, or set(-1) throws.
        if (OpLogActionType.EDIT.equals(opLogActionType)) {
            dirNames.set(dirNames.size() - 1, newName);
            params.add(StringUtils.join(dirNames, '-'));
            OpLogUtil
                    .addLog(new OpLogBO(
                            OpLogActionType.EDIT,
                            PublishOplogEnum.EditDataAnalysisCenterPublishManageDir
                                    .getOpDesc(), params));
        } else {
            OpLogUtil
                    .addLog(new OpLogBO(
                            OpLogActionType.NEW,
                            PublishOplogEnum.newDataAnalysisCenterPublishManageDir
                                    .getOpDesc(), params));
        }
    }

    @Override
    public void addPublishOpLog(OpLogActionType opLogActionType,
                                List<String> params) {
        try {
            // Maps the action to its log description. Any other action type writes nothing.
            // Exceptions from logging are swallowed, so logging never fails the caller.
            switch (opLogActionType) {
                case EDIT:
                    OpLogUtil
                            .addLog(new OpLogBO(
                                    opLogActionType,
                                    PublishOplogEnum.EditQingAnalysisCenterDirPublishLog
                                            .getOpDesc(), params));
                    break;
                case NEW:
                    OpLogUtil
                            .addLog(new OpLogBO(
                                    opLogActionType,
                                    PublishOplogEnum.NewQingAnalysisCenterDirPublishLog
                                            .getOpDesc(), params));
                    break;
                case DELETE:
                    OpLogUtil
                            .addLog(new OpLogBO(
                                    opLogActionType,
                                    PublishOplogEnum.DeleteQingAnalysisCenterDirPublishLog
                                            .getOpDesc(), params));
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void addPublishOpLogWithPath(OpLogActionType opLogActionType,
                                    List<String> params, String opLogParam) {
        try {
            // Switches on the string key. Unknown keys log nothing, and a null key throws inside
            // the try, where it is swallowed like any other logging error.
            switch (opLogParam) {
                case "PUBLISH_MOVE_PARAM":
                    OpLogUtil
                            .addLog(
                                    new OpLogBO(
                                            opLogActionType,
                                            PublishOplogEnum.EditDataAnalysisCenterPublishLogPublishMoveParam
                                                    .getOpDesc(), params));
                    break;
                case "PUBLISH_MOVE_RENAME_PARAM":
                    OpLogUtil
                            .addLog(
                                    new OpLogBO(
                                            opLogActionType,
                                            PublishOplogEnum.EditDataAnalysisCenterPublishLogPublishMoveRenameParam
                                                    .getOpDesc(), params));
                    break;
                case "SINGLE_PARAM":
                    OpLogUtil
                            .addLog(
                                    new OpLogBO(
                                            opLogActionType,
                                            PublishOplogEnum.EditDataAnalysisCenterPublishLogSingleParam
                                                    .getOpDesc(), params));
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * 查询发布VO
     *
     * @param fid
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    @Override
    public PublishVO getPublishVO(String fid)
            throws AbstractIntegratedException, SQLException {
        // Looks up the publish by fid for the current user.
        return this.getAnalysisCenterDAO()
                .loadPublishInfo(this.userContext.getUserId(), fid);
    }

    /**
     * 更新文件夹
     *
     *
     * @return 新文件夹ID
     */
    public String updateCenterGroup(QingCenterGroupVO centerVO, Integer iLevel) throws
            AnalysisCenterException, AbstractIntegratedException {
        // Stays empty when the DAO returns null, so then nothing is rewritten or logged and "" is
        // returned.
        List<QingCenterGroupVO> updateGroupList = new ArrayList<>(4);
        String newMenuID = "";
        try {
            this.tx.beginRequired();
            // The DAO answers with a map: "newCenterID" holds the id returned to the caller, and
            // "updateGroups" holds the folders whose paths changed.
            Map<String, Object> updateGroupMap = this.getAnalysisCenterDAO().updateCenterGroup(centerVO, iLevel);
            if(updateGroupMap != null){
                newMenuID = (String)updateGroupMap.get("newCenterID");
                updateGroupList = (List<QingCenterGroupVO>) updateGroupMap.get("updateGroups");
                for (QingCenterGroupVO centerGroupVO : updateGroupList) {
                    // References are rewritten inside the same transaction as the rename, one call
                    // per changed folder, keyed by its relation id.
                    this.updateRefToId(centerGroupVO, centerGroupVO.getRelationId());
                }
            }

        } catch (ACFolderNameDuplicateException e) {
            this.tx.markRollback();
            throw e;
        } catch (AbstractIntegratedException e) {
            this.tx.markRollback();
            throw e;
        } catch (SQLException e) {
            this.tx.markRollback();
            throw new AnalysisCenterException(e);
        } finally {
            this.tx.end();
        }
        if (updateGroupList.size() > 0) {

            // The log uses the last group in the DAO's list as the renamed folder, and the
            // request's name as its new name.
            QingCenterGroupVO centerGroupVO = updateGroupList
                    .get(updateGroupList.size() - 1);
            addPubDirOpLog(centerGroupVO, OpLogActionType.EDIT, centerVO.getName());
        }
        return newMenuID;
    }

    private void updateRefToId(QingCenterGroupVO qingCenterGroupVO, String path) throws AbstractIntegratedException {
        try {
            // Type 1 with the subject source type selects publishes filed under the given path id
            // in the group's space.
            int type = 1;
            String publishSourceType = PublishSourceEnum.subject.toString();
            String userId = this.userContext.getUserId();
            List<PublishPO> publishPOs = this.getPublishInfoDao().loadPublishInfo(type, path, qingCenterGroupVO.getSpaceId(), publishSourceType);
            for (int i = 0; i < publishPOs.size(); i++) {
                PublishPO publishInfo = publishPOs.get(i);
                String publishId = publishInfo.getId();
                // Three persisted forms of a publish's location are rewritten to its id:
                // "level1/name", the same string prefixed with the user namespace, and the JSON of
                // a path model that carries all four level names. The first two forms hold only
                // the level-1 name.
                String fullPath = qingCenterGroupVO.getLevelName1() + "/" + publishInfo.getName();
                String fullPathWithNameSpace = NameSpace.user.toPersistance() + "/" + fullPath;
                QingCenterPathModel qingCenterPathModel = new QingCenterPathModel();
                qingCenterPathModel.setNameSpace(NameSpace.user.toPersistance());
                qingCenterPathModel.setCenterName1(qingCenterGroupVO.getLevelName1());
                qingCenterPathModel.setCenterName2(qingCenterGroupVO.getLevelName2());
                qingCenterPathModel.setCenterName3(qingCenterGroupVO.getLevelName3());
                qingCenterPathModel.setCenterName4(qingCenterGroupVO.getLevelName4());
                qingCenterPathModel.setName(publishInfo.getName());
                ISwitchPathAndIdHandler switchPathAndIdHandler = this.getSwitchPathAndIdHandler();
                switchPathAndIdHandler.replacePersistentPathToId(fullPath, publishId, userId);
                switchPathAndIdHandler.replacePersistentPathToId(fullPathWithNameSpace, publishId, userId);
                switchPathAndIdHandler.replacePersistentPathToId(JsonUtil.encodeToString(qingCenterPathModel),
                        publishId, userId);
            }

        } catch (SQLException e) {
            // An SQLException is logged and not rethrown, so the rename's transaction is not
            // rolled back by a failed reference update.
            LogUtil.error("update ref error");
        }
    }

    /**
     * 删文件夹
     * <p>
     * 如果文件夹下有发布资源，返回失败信息
     *
     * @param deleteDirRelationIdList
     * @param spaceId
     * @throws AbstractIntegratedException
     * @throws AnalysisCenterException
     */
    public void deleteCenterGroup(List<String> deleteDirRelationIdList, String spaceId)
            throws AbstractIntegratedException, AnalysisCenterException {
        try {
            // Checked before any transaction opens. If any of the folders holds a type-1 publish
            // in the space, the call throws ACFolderNotEmptyException and nothing is deleted.
            boolean hasPublishInfo = getPublishInfoDao().hasPublishInfo(spaceId, 1, deleteDirRelationIdList);
            if (hasPublishInfo) {
                throw new ACFolderNotEmptyException();
            }
        } catch (SQLException e) {
            throw new AnalysisCenterException(e);
        }
        String group;
        try {
            this.tx.beginRequired();
            // The first folder's path text is read before deletion, because the log needs it after
            // the rows are gone. The id list must not be empty.
            group = getAnalysisCenterDAO().findPublishNameByPath(deleteDirRelationIdList.get(0));
            this.getAnalysisCenterDAO()
                    .deleteCenterGroup(deleteDirRelationIdList, spaceId);

        } catch (AbstractIntegratedException e) {
            this.tx.markRollback();
            throw e;
        } catch (SQLException e) {
            this.tx.markRollback();
            throw new AnalysisCenterException(e);
        } finally {
            this.tx.end();
        }
        // The delete is logged only after end() succeeded, with the first folder's path text as
        // the single parameter.
        List<String> params = new ArrayList<>(1);
        params.add(group);
        OpLogUtil
                .addLog(new OpLogBO(OpLogActionType.DELETE,
                        PublishOplogEnum.DeleteDataCenterPublishManageDir
                                .getOpDesc(), params));

    }

    /**
     * 获取文件夹下的发布资源
     *
     *
     * @param pathId
     * @param isPreset 是否加载预置用户的发布资源
     * @return
     * @throws AbstractIntegratedException
     * @throws AnalysisCenterException
     */
    public List<PublishVO> loadPublishInfos(String pathId, boolean isPreset)
            throws AbstractIntegratedException, AnalysisCenterException {
        try {
            List<PublishVO> publishInfos = new ArrayList<>();
            // isPreset chooses the DAO query for preset-user publishes over the ordinary one for
            // the folder.
            if (isPreset) {
                publishInfos = this.getAnalysisCenterDAO()
                        .loadPresetPublishInfos(pathId);
            } else {
                publishInfos = this.getAnalysisCenterDAO()
                        .loadPublishInfos(pathId);
            }
            // Every result sits in the same folder, so the path text is looked up once and copied
            // to each item.
            String pathText = this.getAnalysisCenterDAO().findPublishNameByPath(pathId);
            int len = publishInfos.size();
            for (int i = 0; i < len; i++) {
                publishInfos.get(i).setPathText(pathText);
            }
            // 设置发布列表的权限
            setPublishPermissionInfo(publishInfos, false);
            return publishInfos;
        } catch (PublishException e) {
            throw new AnalysisCenterException(e);
        } catch (SQLException e) {
            throw new AnalysisCenterException(e);
        }
    }

    /**
     * 获取所有层级的发布资源
     *
     *
     * @param isPresetPublish 是否加载预置用户下的发布资源
     * @return
     * @throws AbstractIntegratedException
     * @throws AnalysisCenterException
     */
    public List<PublishVO> loadAllPublishInfos(boolean isPresetPublish)
            throws AbstractIntegratedException, AnalysisCenterException {
        try {
            List<PublishVO> publishInfosTotal = new ArrayList<>(10);

            String userId = this.userContext.getUserId();
            if (isPresetPublish) {
                // The preset branch queries by the preset user's id, so the current user's id is
                // used only in the other branch.
                String presetUserId = IntegratedHelper.getPresetUserId();
                List<PublishVO> publishInfosPresent = this.getAnalysisCenterDAO()
                        .loadAllPresetPublishInfos(presetUserId);
                publishInfosTotal.addAll(publishInfosPresent);
            } else {
                List<PublishVO> publishInfos = this.getAnalysisCenterDAO()
                        .loadAllPublishInfos(userId);
                publishInfosTotal.addAll(publishInfos);
            }
            int len = publishInfosTotal.size();
            // Path text is looked up per item, one DAO call each, because items can come from
            // different folders.
            for (int i = 0; i < len; i++) {
                String pathText = this.getAnalysisCenterDAO()
                        .findPublishNameByPath(publishInfosTotal.get(i).getPath());
                publishInfosTotal.get(i).setPathText(pathText);
            }
            // 设置发布列表的权限
            setPublishPermissionInfo(publishInfosTotal, false);
            return publishInfosTotal;
        } catch (PublishException e) {
            throw new AnalysisCenterException(e);
        } catch (SQLException e) {
            throw new AnalysisCenterException(e);
        }
    }

    /**
     * 获取所有层级的发布资源,返回分页相关参数
     *
     *
     * @param isPresetPublish 是否加载预置用户下的发布资源
     * @param targetPage      目标页
     * @param pageSize        每页记录数
     * @param searchText      搜索关键字
     * @param currentType     当前类型
     * @param isLoadAll       是否加载全部租户
     * @return
     * @throws AbstractIntegratedException
     * @throws AnalysisCenterException
     */
    public Map<String, Object> loadAllPublishInfosByPagination(boolean isPresetPublish,
                                                               String pathId, List<String> mergeRelationIds, Integer targetPage, Integer pageSize,
                                                               String searchText, String currentType, String sortField, String sortOrder,
                                                               String spaceId, boolean isLoadAll) throws
            AbstractIntegratedException, AnalysisCenterException {
        // pathId is appended to the merge list, so the count and page queries cover the folder and
        // every relation id merged with it. The caller's list is extended in place.
        if(mergeRelationIds == null){
            mergeRelationIds = new ArrayList<>(8);
        }
        mergeRelationIds.add(pathId);
        // Clearing spaceId makes both queries span all spaces.
        if (isLoadAll) {
            // 加载所有分析中心发布资源
            spaceId = null;
        }
        List<PublishVO> publishInfosTotal = new ArrayList<>(10);
        Integer totalRow = null;
        try {
            // The count runs first, because PaginationUtil needs the total row count to clamp the
            // page and size and to derive the offset.
            totalRow = this.getAnalysisCenterDAO()
                    .loadAllPublishInfosByPaginationCount(isPresetPublish, spaceId,
                            mergeRelationIds, searchText, currentType);
        } catch (SQLException e) {
            throw new AnalysisCenterException(e);
        }

        // 分页模块需对入参进行校验，并获取分页模块所需pageSize、offSet、totalRow、targetPage
        PaginationRequestData paginationData = PaginationUtil.getCorrectRequestData(totalRow, targetPage, pageSize);

        try {
            // Uses the corrected page size and offset, not the raw request values.
            List<PublishVO> publishInfos = this.getAnalysisCenterDAO()
                    .loadAllPublishInfosByPagination(isPresetPublish, spaceId, mergeRelationIds,
                            paginationData.getPageSize(), paginationData.getOffSet(), searchText, currentType,
                            sortField, sortOrder);

            FillModelInfoUtils.fixModelOwnerName(publishInfos);

            publishInfosTotal.addAll(publishInfos);

            // Caches user names for this call only, so each modifier's name is looked up once.
            // Empty names are not treated as cached and are looked up again.
            Map<String, String> userNameMap = new HashMap<>(16);
            int len = publishInfosTotal.size();
            for (int i = 0; i < len; i++) {
                PublishVO publishVO = publishInfosTotal.get(i);
                String pathText = this.getAnalysisCenterDAO()
                        .findPublishNameByPath(publishVO.getPath());
                publishVO.setPathText(pathText);
                String modifierName = userNameMap.get(publishVO.getModifierId());
                if (StringUtils.isEmpty(modifierName)) {
                    modifierName = IntegratedHelper.getUserName(
                            publishVO.getModifierId());
                    userNameMap.put(publishVO.getModifierId(), modifierName);
                }
                publishVO.setModifierName(modifierName);
            }
            // 设置发布列表的权限
            setPublishPermissionInfo(publishInfosTotal, false);

            // 将分页相关信息返回给前端
            Map<String, Object> map = new HashMap<>(4);
            // The corrected totals are returned, so the front end shows the page actually served.
            map.put("infos", publishInfosTotal);
            map.put("totalRow", paginationData.getTotalRow());
            map.put("targetPage", paginationData.getTargetPage());
            map.put("pageSize", paginationData.getPageSize());

            return map;
        } catch (PublishException e) {
            throw new AnalysisCenterException(e);
        } catch (SQLException e) {
            throw new AnalysisCenterException(e);
        }
    }

    /**
     * 获取所有文件夹结构下的发布命中数量
     *
     * @param spaceId     租户id
     * @param searchText  搜索文本
     * @param currentType 搜索类型
     * @param isQingRpt     是否报告
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public Map<String, Integer> getHitNumberOfAllPath(
            String spaceId, String searchText, String currentType, boolean isQingRpt)
            throws AbstractIntegratedException, SQLException {
        // Per-folder hit counts for the search come straight from the DAO.
        Map<String, Integer> centerCount = this.getAnalysisCenterDAO()
                .getHitNumberOfAllPath(spaceId, searchText, currentType, isQingRpt);
        return centerCount;
    }

    /**
     * 删除指定用户创建的空文件夹
     *
     * @param userId 用户id
     * @throws AbstractIntegratedException
     * @throws AnalysisCenterException
     */
    public void deleteEmptyCenterGroupByUserId(String userId)
            throws AbstractIntegratedException, AnalysisCenterException {
        // Deletes the user's empty folders inside a transaction, with the same rollback handling
        // as the other writes.
        try {
            this.tx.beginRequired();
            this.getAnalysisCenterDAO().deleteEmptyCenterGroupByUserId(userId);

        } catch (AbstractIntegratedException e) {
            tx.markRollback();
            throw e;
        } catch (SQLException e) {
            tx.markRollback();
            throw new AnalysisCenterException(e);
        } finally {
            this.tx.end();
        }
    }

    /**
     * 校验修改发布信息
     */
    @Override
    protected void verifyPublishInfoWhenUpdate(PublishPO publishPO, String bizTag)
            throws PublishException, AbstractIntegratedException,
            SQLException {
        // A blank space id defaults to the current user's id before either duplicate check runs.
        if (StringUtils.isEmpty(publishPO.getSpaceId())) {
            publishPO.setSpaceId(userContext.getUserId());
        }

        // The first check is the DAO's source-name check with false.
        boolean isSameSourceNameExist = this.getPublishInfoDao()
                .checkSameSourceNameExist(publishPO, bizTag, false);
        if (isSameSourceNameExist) {
            throw new PublishSameSourceNameDuplicateException();
        } else {
            // The second check finds any publish with the same target type, name, path and space.
            // It throws when that publish's id differs from this one's. Example: renaming P1 to
            // "Q" while P2 is already "Q" in that folder gives fId P2, which is not P1, so it
            // throws.
            String fId = this.getPublishInfoDao()
                    .loadPublishId(publishPO.getPublishTargetType(), publishPO.getName(),
                            publishPO.getPath(), publishPO.getSpaceId());
            if (fId != null && !publishPO.getId().equals(fId)) {
                throw new PublishSameSourceNameDuplicateException();
            }
        }
    }

    /**
     * 根据发布目录路径加载发布资源信息
     *
     * @param pathIds    发布目录路径
     * @param searchText 搜索文本
     * @param filterType 搜索类型
     * @param targetPage 请求页
     * @param pageSize   每页条数
     * @return map数据
     * @throws SQLException
     * @throws AbstractIntegratedException
     * @throws PublishException
     */
    public Map<String, Object> loadPublishInfosByPath(List<String> pathIds, String searchText, String filterType,
                                                      Integer targetPage, Integer pageSize) throws SQLException,
            AbstractIntegratedException, PublishException {
        List<PublishVO> publishVOS = null;
        Map<String, Object> map = new HashMap<>();
        // Paging applies only when both targetPage and pageSize are given. Otherwise every match
        // is returned under "data" with no page keys.
        if (targetPage != null && pageSize != null) {
            Integer publishCardCount = getAnalysisCenterDAO()
                    .getPublishInfosCountByPath(pathIds, searchText, filterType);
            PaginationRequestData requestData = PaginationUtil.getCorrectRequestData(publishCardCount, targetPage, pageSize);
            // With zero matches the page query is skipped and "data" holds null.
            if (requestData.getTotalRow() > 0) {
                // Offset example: page 3 with 20 per page gives (3-1)*20 = 40.
                int offset = (requestData.getTargetPage() - 1) * requestData.getPageSize();
                publishVOS = getAnalysisCenterDAO().loadPublishInfosByPath(pathIds, searchText, filterType, offset, pageSize, null);
                // 设置发布列表的权限
                setPublishPermissionInfo(publishVOS, false);
            }
            // This method uses "currentPage" and "data", where loadAllPublishInfosByPagination
            // uses "targetPage" and "infos".
            map.put("totalRow", requestData.getTotalRow());
            map.put("currentPage", requestData.getTargetPage());
            map.put("pageSize", requestData.getPageSize());
        } else {
            publishVOS = getAnalysisCenterDAO().loadPublishInfosByPath(pathIds, searchText, filterType, null, null, null);
        }
        map.put("data", publishVOS);
        return map;
    }

    /**
     * 获取每个路径下的搜索结果数
     * @param searchText 搜索文本
     * @param filterType 搜索类型
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public Map<String, Integer> getPublishCountAggPath(String searchText, String filterType)
            throws AbstractIntegratedException, SQLException {
        // Per-path result counts come straight from the DAO.
        Map<String, Integer> centerCount = this.getAnalysisCenterDAO()
                .getPublishCountAggPath(searchText, filterType);
        return centerCount;
    }

    /**
     * 根据路径查询完整路径名称
     *
     * @param pathCode 路径
     * @param publishId 发布id
     * @return
     */
    @Override
    public Map<String, String> loadFullPath(String pathCode, String publishId) throws SQLException, AbstractException {
        // publishId is not used, and the map holds only the path text under
        // REF_PUBLISH_FULL_PATH_KEY.
        Map<String, String> nameAndFullPath = new HashMap<>(1);
        String fullPath = this.getAnalysisCenterDAO().findPublishNameByPath(pathCode);
        nameAndFullPath.put("REF_PUBLISH_FULL_PATH_KEY", fullPath);
        return nameAndFullPath;
    }

    /**
     * 根据发布id获取跳转页面索引
     *
     * @param publishId
     * @param pageSize
     * @return
     */
    public int loadPageIndexByPublishId(String publishId, String pathId, int pageSize, String spaceId)
            throws SQLException, AbstractIntegratedException {
        List<String> pathIds = new ArrayList<>(1);
        pathIds.add(pathId);
        // Loads every publish in the folder and space, without search or paging, in the DAO's
        // order, which the index count depends on.
        List<PublishVO> publishVOS = getAnalysisCenterDAO()
                .loadPublishInfosByPath(pathIds, null, null, null, null, spaceId);
        // Counts the items before the match. If the id is absent, the count ends at the list size.
        // Example: index 45 with pageSize 20 gives 45/20 + 1 = page 3.
        int targetIndex = 0;
        for (PublishVO item : publishVOS) {
            if (item.getId().equals(publishId)) {
                break;
            }
            targetIndex++;
        }
        // targetIndex从0开始，页码从1开始
        return (targetIndex / pageSize) + 1;
    }


}
