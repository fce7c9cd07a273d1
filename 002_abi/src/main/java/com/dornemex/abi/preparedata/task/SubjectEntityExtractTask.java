/*
 * Builds and runs an entity extraction job for one subject. The constructor copies the subject's
 * theme id, relations, inner entity relations, entity names, owner and sources into fields. It
 * then wraps them, with the target data file, user context and callback, into one
 * EntityExtractContext. doEntityExecute later hands that context to the data service the factory
 * picks for the entity.
 */
package com.dornemex.abi.preparedata.task;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.lock.LockRequireException;
import com.dornemex.abi.data.domain.unionsource.EntityExtractContext;
import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.BizUnionInnerEntityRelations;
import com.dornemex.abi.data.model.runtime.IMultiFilePrepareDataCallBack;
import com.dornemex.abi.data.service.EntityDataServiceFactory;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.manage.handler.convertQSHandler.domain.ConvertQSHandleDomain;
import com.dornemex.abi.subject.model.SubjectBO;

import java.util.List;

public class SubjectEntityExtractTask extends
        AbstractMultiFileExtractTask {

    private String themeID;
    private List<BizUnionInnerEntityRelations> bizUnionInnerEntityRelations;

    public SubjectEntityExtractTask(UserContext userContext, AbstractEntity entity,
            SubjectBO subjectBO, IFile finalDataFile,
            IMultiFilePrepareDataCallBack backFunction, boolean startBySchedule,
            boolean isSchedule) {

        super(userContext, entity, finalDataFile, backFunction);
        this.themeID = subjectBO.getThemeID();
        // relations, entityNamesMap, ownerId and sourcesMap are inherited fields, and they must be
        // set here because buildContext reads them.
        this.relations = subjectBO.getBox().getRelations();
        this.bizUnionInnerEntityRelations = subjectBO.getBox()
                .getBizUnionInnerEntityRelations();
        this.entityNamesMap = subjectBO.getEntityNamesMap();
        this.ownerId = subjectBO.getOwnerId();
        this.sourcesMap = subjectBO.getSourcesMap();

        // Must run after every field above is assigned, since buildContext copies their current
        // values into the context; the two schedule flags are set afterwards because they are not
        // kept as fields.
        this.entityExtractContext = buildContext();
        this.entityExtractContext.setStartBySchedule(startBySchedule);
        this.entityExtractContext.setSchedule(isSchedule);
    }

    private EntityExtractContext buildContext() {
        EntityExtractContext context = new EntityExtractContext();

        context.setDataFile(this.finalDataFile);
        context.setEntityNamesMap(this.entityNamesMap);
        context.setSourcesMap(this.sourcesMap);
        context.setRelations(this.relations);
        context.setUserContext(this.userContext);
        context.setCallBackFunction(this.backFunction);
        context.setThemeId(this.themeID);
        context.setOwnerId(this.ownerId);
        context.setBizUnionInnerEntityRelations(this.bizUnionInnerEntityRelations);
        // The subject callback is handed the inherited iDBExecutor, the task's getTx() result and
        // the user context, so it works through this task's executor and transaction.
        context.setSubjectEntityExtractDataCallBack(new ConvertQSHandleDomain(iDBExecutor, getTx(), userContext));

        return context;
    }

    @Override
    protected String doEntityExecute(EntityExtractContext context)
            throws InterruptedException, AbstractSourceException, AbstractIntegratedException, AbstractDataSourceException, LockRequireException {
        // A new data service is created on each call for the entity given to the constructor, and
        // its returned string goes straight back to the caller.
        return EntityDataServiceFactory.newDataService(this.entity)
                .extractEntityData(context);
    }

}
