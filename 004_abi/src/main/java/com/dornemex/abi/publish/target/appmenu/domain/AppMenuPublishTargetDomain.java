/*
 * Implements the app-menu publish target as a pass-through. Save returns the row it was given,
 * delete, update and overwrite do nothing, and every path lookup returns its own input. The only
 * real work is done by loadPublishVOByIdOrPaths. It reads publish rows through the inherited DAO
 * and wraps each row's path in an AppMenuPublishVO, keyed by publish id. Callers therefore get the
 * stored path back as both the id and the display name.
 */
package com.dornemex.abi.publish.target.appmenu.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.publish.exception.PublishException;
import com.dornemex.abi.publish.model.AbstractPublishSourceModel;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.publish.target.AbstractPublishTargetDomain;
import com.dornemex.abi.publish.target.appmenu.model.AppMenuPublishVO;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.util.CollectionUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Publish target of the host's app menus (type 0). Its records are the publish rows themselves:
 * the path of a row is the menu path, which the host keeps; nothing else is stored here.
 */
public class AppMenuPublishTargetDomain extends AbstractPublishTargetDomain {

    public AppMenuPublishTargetDomain(UserContext userContext, ITransactionManagement tx, IDBExecutor dbExecutor,
            IScheduleEngine scheduleEngine) {
        // All collaborators go to the base class, and this target keeps no state of its own.
        super(userContext, tx, dbExecutor, scheduleEngine);
    }

    @Override
    public PublishPO savePublish(String tag, PublishSourceEnum source, PublishPO publishInfo,
            List<AbstractPublishSourceModel> abstractPublishSourceModelList) throws AbstractIntegratedException,
            PublishException {
        // The row is returned unchanged and the source models are ignored, so whatever the caller
        // stored is the whole record.
        return publishInfo;
    }

    @Override
    public void deletePublish(PublishPO info) throws AbstractIntegratedException, PublishException {
    }

    @Override
    public void updatePublish(int updateType, PublishPO publishInfoNew) throws AbstractIntegratedException,
            PublishException {
    }

    @Override
    public void overwritePublish(String tag, int updateType, PublishPO publishInfoNew,
            List<AbstractPublishSourceModel> abstractPublishSourceModelList) throws AbstractIntegratedException,
            PublishException {
    }

    /**
     * A menu path is the same for every user, so it is its own id.
     */
    @Override
    public String loadOrCreatePath(String userId, String pathId, String pathName)
            throws AbstractIntegratedException, SQLException {
        // userId and pathName are ignored: a pathId of "a/b" comes back as "a/b".
        return pathId;
    }

    @Override
    public String loadPathNamePOByPathId(String pathId) throws AbstractIntegratedException, SQLException {
        // The id doubles as the name, as in loadOrCreatePath.
        return pathId;
    }

    @Override
    public String loadPathNameByPath(String path, String publishId) throws AbstractIntegratedException,
            SQLException {
        // publishId is never consulted, because the path already serves as its own display name.
        return path;
    }

    /**
     * The app-menu publishes of the given ids, by id.
     */
    @Override
    public Map<String, Object> loadPublishVOByIdOrPaths(Set<String> ids) throws AbstractIntegratedException,
            SQLException {
        // A null or empty set returns an immutable empty map without touching the database.
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.<String, Object> emptyMap();
        }
        // Sized to the number of ids; an id with no matching row simply has no entry in the
        // result.
        Map<String, Object> resMap = new HashMap<String, Object>(ids.size());
        // The set is copied into a list for the DAO, and each row's path becomes the VO's full
        // path name. Because this is a map put, a later row with the same id would replace an
        // earlier one.
        for (PublishPO publishPO : getPublishInfoDao().getPublishInfoByInfoIds(new ArrayList<String>(ids))) {
            resMap.put(publishPO.getId(), new AppMenuPublishVO(publishPO.getPath()));
        }
        return resMap;
    }
}
