package com.dornemex.abi.publish.target;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.publish.dao.PublishInfoDao;
import com.dornemex.abi.publish.dao.PublishPermissionDao;
import com.dornemex.abi.publish.domain.CommonPublishDomain;
import com.dornemex.abi.publish.exception.PublishException;
import com.dornemex.abi.publish.model.AbstractPublishSourceModel;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.publish.model.PublishVO;
import com.dornemex.abi.schedule.IScheduleEngine;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *
 * <p>Title: AbstractPublishTargetDomain</p>
 * <p>Description: 正式发布发布入口层类</p>
 *
 */
public abstract class AbstractPublishTargetDomain {

    /**
     * Set once by the constructor and shared with subclasses. The DAOs and domain built lazily
     * below capture these values when they are first created.
     */
    protected UserContext userContext; //用户上下文信息
    protected IDBExecutor dbExecutor; //数据库访问器
    protected ITransactionManagement tx; //事务管理工具
    protected IScheduleEngine scheduleEngine; //定时任务调度引擎
    private PublishPermissionDao publishPermissionDao;//正式发布权限dao
    private PublishInfoDao publishInfoDao;//发布信息dao
    private CommonPublishDomain commonPublishDomain;//公共发布业务领域逻辑

    /**
     * 构造器
     *
     * @param userContext       用户上下文信息
     * @param tx                事务管理工具
     * @param dbExecutor        数据库访问器
     * @param scheduleEngine    定时任务调度引擎
     */
    public AbstractPublishTargetDomain(UserContext userContext, ITransactionManagement tx, IDBExecutor dbExecutor, IScheduleEngine scheduleEngine) {
        this.userContext = userContext;
        this.dbExecutor = dbExecutor;
        this.tx = tx;
        this.scheduleEngine = scheduleEngine;
    }

    /*
     * 获取正式发布权限dao单例对象
     * @return       正式发布权限dao
     */
    protected PublishPermissionDao getPublishPermissionDao() {
        // Built on the first call and then reused, so every call on this domain shares one DAO
        // bound to the executor given at construction.
        if (publishPermissionDao == null) {
            publishPermissionDao = new PublishPermissionDao(dbExecutor);
        }
        return publishPermissionDao;
    }

    /*
     * 获取发布信息单例对象
     * @return       发布信息
     */
    protected PublishInfoDao getPublishInfoDao() {
        if (publishInfoDao == null) {
            publishInfoDao = new PublishInfoDao(dbExecutor);
        }
        return publishInfoDao;
    }

    /*
     * 获取公共发布业务逻辑
     * @return        公共发布业务逻辑
     */
    protected CommonPublishDomain getCommonPublishDomain() {
        if (commonPublishDomain == null) {
            // Gets the user context, transaction tool and executor, but not the schedule engine.
            commonPublishDomain = new CommonPublishDomain(userContext, tx,
                    dbExecutor);
        }
        return commonPublishDomain;
    }

    /*
     * 保存正式发布
     *
     * @param originPublishPath     源正式发布的路径
     * @param publishSourceType     正式发布源
     * @param publishPO                   正式发布PO对象（不含 Uuid）
     * @param publishSourceModelPOList      正式发布源Model集合
     * @return                      正式发布PO对象（含 Uuid）
     */
    public abstract PublishPO savePublish(String originPublishPath, PublishSourceEnum publishSourceType,
                                          PublishPO publishPO, List<AbstractPublishSourceModel> publishSourceModelPOList) throws AbstractIntegratedException, PublishException;

    /*
     * 删除正式发布
     *
     * @param publishId             正式发布PO对象
     */
    public abstract void deletePublish(PublishPO publishId) throws AbstractIntegratedException, PublishException;

    /*
     * 修改正式发布 只允许修改正式发布名称 ， 路径暂时不做处理
     *
     * @param publishTargetType     正式发布类型
     * @param publishPO             正式发布PO对象
     */
    public abstract void updatePublish(int publishTargetType, PublishPO publishPO) throws AbstractIntegratedException,PublishException;

    /**
     * 覆盖发布
     * @param originPublishPath                源正式发布的路径
     * @param publishTargetType                发布目标类型
     * @param publishPO                        发布PO对象
     * @param publishSourceModelPOList                         生成的model集合
     * @throws AbstractIntegratedException     集成块不规范异常
     * @throws PublishException                正式发布异常
     */
    public abstract void overwritePublish(String originPublishPath, int publishTargetType, PublishPO publishPO,
                                          List<AbstractPublishSourceModel> publishSourceModelPOList) throws AbstractIntegratedException, PublishException;

    /**
     * 获取或者创建发布路径（返回传入路径的id）
     *
     * @param parentPathId        父id
     * @param pathName            路径名称
     * @param userId              用户id
     * @return pathId             返回路径id
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public abstract String loadOrCreatePath(String parentPathId, String pathName, String userId) throws AbstractIntegratedException, SQLException;

    /**
     * 通过Id获得路径名称
     *
     * @param pathId 路径id
     * @return 路径名称
     * @throws AbstractIntegratedException 集成块异常
     * @throws SQLException                SQL数据库异常
     */
    public abstract String loadPathNamePOByPathId(String pathId) throws AbstractIntegratedException, SQLException;

    /**
     * 通过Id和path获得路径名称
     *
     * @param pathId
     * @param id
     * @return 路径名称
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public abstract String loadPathNameByPath(String pathId, String id) throws AbstractIntegratedException, SQLException;


    /**
     * 通过path将publish缓存为map
     *
     * @param idOrPaths
     * @throws AbstractException
     * @throws SQLException
     */
    public abstract Map<String, Object> loadPublishVOByIdOrPaths(Set<String> idOrPaths) throws AbstractException, SQLException;

    /**
     * 重命名发布
     *
     * @param publishTargetType 正式发布类型
     * @param publishName       原发布名称
     * @param publishNewName    新发布名称
     * @param path              当前路径
     * @param toUserId          dest用户id
     * @param renameIndex       重命名次序
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public String getPublishNameOrRename(int publishTargetType, String publishName, String publishNewName, String path, String toUserId, int renameIndex)
            throws AbstractIntegratedException, SQLException {
        // 正式发布查询发布名称是否存在
        boolean isNameExist = getPublishInfoDao().isNameExist(publishTargetType, publishNewName, path, toUserId);
        // The recursion stops at the first candidate name that is free for this target type, path
        // and user.
        if (!isNameExist) { // 不存在
            return publishNewName;
        }
        // 已存在
        renameIndex = renameIndex + 1;
        // The suffix is always added to the original name, never to the last candidate. With
        // renameIndex 0 and both "Sales" and "Sales_1" taken, the result is "Sales_2", not
        // "Sales_1_1". Each taken name costs one more query and one more stack frame.
        publishNewName = publishName + "_" + renameIndex;
        return getPublishNameOrRename(publishTargetType, publishName, publishNewName, path, toUserId, renameIndex);
    }

    /**
     * Fills in the display path of each publish, then its permission info. The given objects are
     * changed in place and the same list is returned. A null list skips the path step but is still
     * passed to the permission step.
     */
    public List<PublishVO> getPubInformationById(List<PublishVO> pubList)
            throws AbstractIntegratedException, SQLException, PublishException {
        if (pubList != null) {
            Iterator it = pubList.iterator();
            while (it.hasNext()) {
                PublishVO publishVO = (PublishVO) it.next();
                String publishId = publishVO.getId();
                String pathId = publishVO.getPath();
                String pathNameVO = loadPathNameByPath(pathId, publishId);
                // Keeps only the text after the first colon, so "p1:Sales/East" becomes
                // "Sales/East". With no colon, indexOf gives -1 and the whole name is kept.
                pathNameVO = pathNameVO.substring(pathNameVO.indexOf(":") + 1);
                publishVO.setPathText(pathNameVO);
            }
        }
        //设置权限信息
        getCommonPublishDomain().setPublishPermissionInfo(pubList, true);
        return pubList;
    }
}
