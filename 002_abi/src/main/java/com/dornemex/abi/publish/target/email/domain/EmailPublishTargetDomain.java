/*
 * Fills the publish-target contract for the email target without storing anything. The save method
 * hands back the PublishPO it received, and the delete, update and overwrite methods return
 * without acting. The three path lookups echo an argument back as their result, and the batch
 * lookup answers with an empty map. The constructor only forwards its four collaborators to the
 * parent.
 */
package com.dornemex.abi.publish.target.email.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.publish.exception.PublishException;
import com.dornemex.abi.publish.model.AbstractPublishSourceModel;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.publish.target.AbstractPublishTargetDomain;
import com.dornemex.abi.schedule.IScheduleEngine;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EmailPublishTargetDomain extends AbstractPublishTargetDomain {

    public EmailPublishTargetDomain(UserContext userContext, ITransactionManagement tx, IDBExecutor dbExecutor, IScheduleEngine scheduleEngine) {
        super(userContext, tx, dbExecutor, scheduleEngine);
    }

    public PublishPO savePublish(String tag, PublishSourceEnum source, PublishPO publishInfo, List<AbstractPublishSourceModel> abstractPublishSourceModelList) throws AbstractIntegratedException,
            PublishException {
        // The publish info comes back exactly as passed in; tag, source and the model list are not
        // read, so the caller's object keeps whatever id and path it already had.
        return publishInfo;
    }

    public void deletePublish(PublishPO info) throws AbstractIntegratedException, PublishException {
    }

    public void updatePublish(int updateType, PublishPO publishInfoNew) throws AbstractIntegratedException, PublishException {
    }

    public void overwritePublish(String tag, int updateType, PublishPO publishInfoNew, List<AbstractPublishSourceModel> abstractPublishSourceModelList) throws AbstractIntegratedException,
            PublishException {
    }

    @Override
    public String loadOrCreatePath(String userId, String pathId, String pathName) throws AbstractIntegratedException, SQLException {
        // The path id doubles as the result and userId and pathName are ignored, so a null pathId
        // yields null and no path is created.
        return pathId;
    }

    @Override
    public String loadPathNamePOByPathId(String path) throws AbstractIntegratedException, SQLException {
        return path;
    }

    @Override
    public String loadPathNameByPath(String path, String publishId) throws AbstractIntegratedException, SQLException {
        // publishId is not read; the path passes through unchanged.
        return path;
    }

    public Map<String, Object> loadPublishVOByIdOrPaths(Set<String> publishOrPaths) {
        // Collections.emptyMap() is immutable, so a caller that tries to put entries into the
        // result gets UnsupportedOperationException.
        return Collections.emptyMap();
    }

}
