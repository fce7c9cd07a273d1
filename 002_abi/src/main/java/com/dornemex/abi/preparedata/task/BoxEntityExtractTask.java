/*
 * Extracts one entity of a box on behalf of an owner. The constructor copies the box's relations
 * and its sources, keyed by name, into the inherited fields. It then builds the
 * EntityExtractContext from them and marks it with the two schedule flags. doEntityExecute hands
 * that context to the data service chosen for the entity. The service's result string becomes the
 * task's return value.
 */
package com.dornemex.abi.preparedata.task;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.abi.common.lock.LockRequireException;
import com.dornemex.abi.common.trace.TracerUtil;
import com.dornemex.abi.data.domain.unionsource.EntityExtractContext;
import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.data.model.runtime.IMultiFilePrepareDataCallBack;
import com.dornemex.abi.data.service.EntityDataServiceFactory;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.filesystem.manager.api.IFile;

public class BoxEntityExtractTask extends AbstractMultiFileExtractTask {

    public BoxEntityExtractTask(UserContext userContext, AbstractEntity entity, Box box, String ownerId, IFile finalDataFile, IMultiFilePrepareDataCallBack backFunction, boolean startBySchedule, boolean isSchedule) {
        super(userContext, entity, finalDataFile, backFunction);
        this.relations = box.getRelations();
        this.ownerId = ownerId;
        // Reads the request context and trace span again on the constructing thread, after super()
        // has already done so.
        serverRequestInvokeContext = ServerRequestInvokeContext.get();
        currentTraceSpan = TracerUtil.getCurrentTraceSpan();
        // A source whose name repeats overwrites the earlier entry, so the map keeps the last
        // source for each name.
        for (AbstractSource source : box.getSources()) {
            sourcesMap.put(source.getName(), source);
        }
        // Must come after relations, ownerId and sourcesMap are set, since buildContext copies
        // these fields into the new context.
        entityExtractContext = buildContext();
        this.entityExtractContext.setStartBySchedule(startBySchedule);
        this.entityExtractContext.setSchedule(isSchedule);
    }

    private EntityExtractContext buildContext() {
        EntityExtractContext entityExtractContext = new EntityExtractContext();
        entityExtractContext.setDataFile(finalDataFile);
        entityExtractContext.setRelations(relations);
        entityExtractContext.setUserContext(userContext);
        entityExtractContext.setCallBackFunction(backFunction);
        // Passes the map itself, so the context and this task share one map instance.
        entityExtractContext.setSourcesMap(sourcesMap);
        entityExtractContext.setOwnerId(ownerId);
        return entityExtractContext;
    }

    @Override
    protected String doEntityExecute(EntityExtractContext entityExtractContext) throws InterruptedException, AbstractSourceException, AbstractIntegratedException, AbstractDataSourceException, LockRequireException {
        // A new data service is obtained on each call, chosen from the entity.
        return EntityDataServiceFactory.newDataService(entity).extractEntityData(entityExtractContext);
    }
}
