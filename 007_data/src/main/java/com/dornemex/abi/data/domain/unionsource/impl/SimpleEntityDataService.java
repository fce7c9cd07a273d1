/*
 * Data service for a single entity bound to one source. Each public method looks up the entity's
 * source, asks SourceDomainFactory for the matching domain, builds and initialises a
 * RuntimeEntity, attaches an EntityExtractContext, and then hands extraction, preview or counting
 * to that domain. Extraction streams rows into a QS file writer on the context's data file and
 * closes the writer in finally whenever it was created. Preview and count first run
 * FixProcesser.fixEntityForPreview on the entity. Preview stops early with an error-only model
 * when the entity carries errors after that step.
 */
package com.dornemex.abi.data.domain.unionsource.impl;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.lock.LockRequireException;
import com.dornemex.abi.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.abi.data.domain.source.SourceDomainFactory;
import com.dornemex.abi.data.domain.unionsource.EntityExtractContext;
import com.dornemex.abi.data.domain.unionsource.WhitePropertyUtil;
import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.EntityErrorInfo;
import com.dornemex.abi.data.model.runtime.RuntimeEntity;
import com.dornemex.abi.data.model.runtime.process.FixProcesser;
import com.dornemex.abi.data.model.vo.Entities;
import com.dornemex.abi.data.model.vo.PreviewDataModel;
import com.dornemex.abi.data.model.vo.Sources;
import com.dornemex.abi.data.util.EntityErrorHelper;
import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;
import com.dornemex.abi.datasource.spec.qs.QSDataSourceWriter;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.util.LogUtil;

import java.util.Map;
import java.util.Set;

public class SimpleEntityDataService extends AbstractEntityDataService {

    /**
     * Set once by the constructor and shared by every call; the preview methods write the entity
     * name into this instance's own error info.
     */
    private Entity entity;

    public SimpleEntityDataService(Entity aEntity) {
        this.entity = aEntity;
    }

    /**
     * Writes the entity's data to aContext.getDataFile() and returns whatever the source domain's
     * extractData returns.
     */
    @Override
    public String extractEntityData(EntityExtractContext aContext)
            throws AbstractSourceException, AbstractIntegratedException, DataSourcePersistenceException, InterruptedException, LockRequireException {

        //记录写数据文件时的异常，关闭写入器时传入
        Exception exception = null;
        // Kept outside the try so finally can close it. It stays null if the writer constructor
        // throws, and then nothing is closed.
        QSDataSourceWriter dataSourceWriter = null;

        try {
            dataSourceWriter = new QSDataSourceWriter(aContext.getDataFile());
            // The white property set is computed from the entity and its relations, stored on the
            // context, and also passed to newRuntimeEntity.
            Set<String> whitePropertySet = WhitePropertyUtil.getWhitePropertySet(entity, aContext.getRelations(entity.getName()));
            aContext.setWhitePropertySet(whitePropertySet);

            AbstractSource source = aContext.getSource(entity.getSource());
            AbstractDataSourceDomain domain = SourceDomainFactory.getSourceDomain(source);

            RuntimeEntity runtimeEntity = domain.newRuntimeEntity(entity,
                    aContext.getEntityNamesMap(), whitePropertySet, source, aContext.getUserContext(),
                    aContext.getOwnerId());
            runtimeEntity.init(null);

            // Registered before start and extractData, so the listener is attached for the whole
            // write.
            domain.addDataSourceCloseListener(dataSourceWriter, runtimeEntity);

            LogUtil.info("record qs file with entity name relation info,fileName:" + aContext.getDataFile().getName()
                    + ",entityName:" + entity.getAssociateName()
                    + ",alias:" + entity.getAlias()
                    + ",userId:" + aContext.getOwnerId());

            // The writer is started with the runtime entity's meta info, so init must run first.
            dataSourceWriter.start(runtimeEntity.getMetaInfo());

            // The context receives the entity and is linked to the runtime entity before
            // extractData reads from them.
            aContext.setQsEntity(entity);
            runtimeEntity.setEntityExtractContext(aContext);

            String result = domain.extractData(aContext.getUserContext(), dataSourceWriter, runtimeEntity, aContext.newProgress());
            // Reached only when extractData returns normally; on an exception, only close in
            // finally runs.
            dataSourceWriter.finishWriteData();
            return result;
        } catch (AbstractSourceException e) {
            // Each catch records the exception for close and rethrows it unchanged. Only these
            // four types are recorded; any other throwable, such as LockRequireException, reaches
            // finally with exception still null.
            exception = e;
            throw e;
        } catch (DataSourcePersistenceException e) {
            exception = e;
            throw e;
        } catch (AbstractIntegratedException e) {
            exception = e;
            throw e;
        } catch (InterruptedException e) {
            exception = e;
            throw e;
        } finally {
            if (dataSourceWriter != null) {
                dataSourceWriter.close(exception);
            }
        }
    }

    /**
     * Previews up to aPreviewRows rows from the start. A source id that aSources cannot resolve
     * raises IllegalArgumentException instead of returning a model.
     */
    @Override
    public PreviewDataModel getPreviewData(UserContext aUserContext, int aPreviewRows, Entities aEntities,
                                           Sources aSources, Map<Entity,IFileVisitor> aQingFileVisitorMap)
            throws AbstractSourceException, AbstractIntegratedException {
        AbstractSource foundSource = aSources.getSource(entity.getSource());
        if (foundSource != null) {
            AbstractDataSourceDomain sourceDomain = SourceDomainFactory.getSourceDomain(foundSource);
            FixProcesser.fixEntityForPreview(aUserContext, entity, foundSource, aEntities.getEntities());
            // Checked after fixEntityForPreview, so errors found by that step already count here.
            if (EntityErrorHelper.isErrorExist(entity)) {
                //返回错误预览结果
                PreviewDataModel errorPreview = new PreviewDataModel();
                EntityErrorInfo errorInfo = entity.getErrorInfo();
                errorInfo.setEntityName(entity.getName());
                errorPreview.setEntityErrorInfo(errorInfo);
                return errorPreview;

            }
            // Unlike extraction, the white property set is null and the user's own id is the owner
            // id.
            RuntimeEntity runtimeEntity = sourceDomain.newRuntimeEntity(entity, aEntities.getEntityMap(), null, foundSource, aUserContext, aUserContext.getUserId());
            runtimeEntity.init(null);

            // A fresh context holding only the entity and the file visitor map, not an extraction
            // context.
            EntityExtractContext entityExtractContext = new EntityExtractContext();
            entityExtractContext.setQsEntity(entity);
            entityExtractContext.setReadQingFileMap(aQingFileVisitorMap);
            runtimeEntity.setEntityExtractContext(entityExtractContext);

            PreviewDataModel dataModel = sourceDomain.getPreviewData(aUserContext, runtimeEntity, aPreviewRows);
            // Adds missing-property names and the formula check to the domain's result before it
            // is returned.
            fillOtherPreviewInfo(entity, aUserContext, dataModel);
            return dataModel;

        } else {
            throw new IllegalArgumentException(entity.getSource() + " source not found.");
        }
    }

    /**
     * Same steps as the other preview method, except aOffset is passed through to the domain so a
     * later window of rows can be read.
     */
    @Override
    public PreviewDataModel getPreviewData(UserContext aUserContext, int aPreviewRows, int aOffset, Entities aEntities,
                                           Sources aSources, Map<Entity,IFileVisitor> aQingFileVisitorMap)
            throws AbstractSourceException, AbstractIntegratedException {
        AbstractSource foundSource = aSources.getSource(entity.getSource());
        if (foundSource != null) {
            AbstractDataSourceDomain sourceDomain = SourceDomainFactory.getSourceDomain(foundSource);
            FixProcesser.fixEntityForPreview(aUserContext, entity, foundSource, aEntities.getEntities());
            if (EntityErrorHelper.isErrorExist(entity)) {
                //返回错误预览结果
                PreviewDataModel errorPreview = new PreviewDataModel();
                EntityErrorInfo errorInfo = entity.getErrorInfo();
                errorInfo.setEntityName(entity.getName());
                errorPreview.setEntityErrorInfo(errorInfo);
                return errorPreview;
            }

            RuntimeEntity runtimeEntity = sourceDomain.newRuntimeEntity(entity, aEntities.getEntityMap(), null, foundSource, aUserContext, aUserContext.getUserId());
            runtimeEntity.init(null);

            EntityExtractContext entityExtractContext = new EntityExtractContext();
            entityExtractContext.setQsEntity(entity);
            entityExtractContext.setReadQingFileMap(aQingFileVisitorMap);
            runtimeEntity.setEntityExtractContext(entityExtractContext);
            // The domain call receives the offset; everything else matches the unpaged preview.
            PreviewDataModel dataModel = sourceDomain.getPreviewData(aUserContext, runtimeEntity, aPreviewRows, aOffset);
            fillOtherPreviewInfo(entity, aUserContext, dataModel);
            return dataModel;
        } else {
            throw new IllegalArgumentException(entity.getSource() + " source not found.");
        }
    }

    /**
     * Counts the entity's rows through the source domain and throws IllegalArgumentException when
     * the source cannot be found.
     */
    @Override
    public long getDataCount(UserContext aUserContext, Entities aEntities, Sources aSources,
                             Map<Entity, IFileVisitor> aQingFileVisitorMap)
            throws AbstractSourceException, AbstractIntegratedException {
        AbstractSource foundSource = aSources.getSource(entity.getSource());
        if (foundSource != null) {
            AbstractDataSourceDomain sourceDomain = SourceDomainFactory.getSourceDomain(foundSource);
            // There is no error check after this step: an entity that carries errors still goes on
            // to the count.
            FixProcesser.fixEntityForPreview(aUserContext, entity, foundSource, aEntities.getEntities());
            RuntimeEntity runtimeEntity = sourceDomain.newRuntimeEntity(entity, aEntities.getEntityMap(), null, foundSource, aUserContext, aUserContext.getUserId());
            runtimeEntity.init(null);

            EntityExtractContext entityExtractContext = new EntityExtractContext();
            entityExtractContext.setQsEntity(entity);
            entityExtractContext.setReadQingFileMap(aQingFileVisitorMap);
            runtimeEntity.setEntityExtractContext(entityExtractContext);

            // The count comes directly from the domain; the file visitor map reaches it only
            // through the attached context.
            return sourceDomain.getDataCount(aUserContext, runtimeEntity);
        } else {
            throw new IllegalArgumentException(entity.getSource() + " source not found.");
        }
    }
}
