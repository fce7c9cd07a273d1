/*
 * Extracts, previews and counts data for the one designtime entity the service is built with. Each
 * operation looks up the entity's source, gets the matching source domain from the factory, builds
 * a runtime entity, calls init(null), and attaches an extract context holding the entity before it
 * asks the domain for data. Extraction streams rows into a parquet writer on the context's local
 * data file. The preview methods first repair the entity and return only its error info while
 * errors remain; otherwise they add the base class's property diagnostics.
 */
package com.dornemex.abi.table.domain.entity;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.lock.LockRequireException;
import com.dornemex.abi.data.domain.unionsource.EntityExtractContext;
import com.dornemex.abi.data.domain.unionsource.WhitePropertyUtil;
import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.EntityErrorInfo;
import com.dornemex.abi.data.model.runtime.RuntimeEntity;
import com.dornemex.abi.data.model.vo.Entities;
import com.dornemex.abi.data.model.vo.PreviewDataModel;
import com.dornemex.abi.data.model.vo.Sources;
import com.dornemex.abi.data.util.EntityErrorHelper;
import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;
import com.dornemex.abi.datasource.spec.parquet.PQDataSourceWriter;
import com.dornemex.abi.table.domain.process.SourceTableFixProcessor;
import com.dornemex.abi.table.domain.source.AbstractDataSourceDomain;
import com.dornemex.abi.table.domain.source.SourceDomainFactory;
import com.dornemex.abi.util.LogUtil;

import java.io.IOException;
import java.util.Set;

public class SimpleEntityDataService extends AbstractEntityDataService {
	/**
	 * Shared by every call on this instance; the preview paths pass it to fixEntityForPreview and
	 * write its name into its error info.
	 */
	private Entity entity;
	public SimpleEntityDataService(Entity entity) {
		this.entity=entity;
	}
	@Override
	public String extractEntityData(EntityExtractContext context) throws AbstractSourceException, AbstractIntegratedException, DataSourcePersistenceException, InterruptedException, LockRequireException {
		// Kept so the finally block can pass the failure to close(exception); it stays null on
		// success, on unchecked exceptions and on LockRequireException, because none of these are
		// caught.
		Exception exception=null;
		PQDataSourceWriter dataSourceWriter=null;
		try {
			dataSourceWriter = new PQDataSourceWriter(context.getDataFile().getLocalFileSystemFile());
			// The same white-property set is stored on the context and passed to newRuntimeEntity,
			// so both use one set.
			Set<String> whitePropertySet = WhitePropertyUtil.getWhitePropertySet(entity, context.getRelations(entity.getName()));
			context.setWhitePropertySet(whitePropertySet);
			AbstractSource source = context.getSource(entity.getSource());
			AbstractDataSourceDomain domain = SourceDomainFactory.getSourceDomain(source);
			RuntimeEntity runtimeEntity = domain.newRuntimeEntity(this.entity, context.getEntityNamesMap(),whitePropertySet,source, context.getUserContext(), context.getOwnerId());
			runtimeEntity.init(null);
			// The listener is registered with the writer and runtime entity before start(), so it
			// is in place for the whole extraction.
			domain.addDataSourceCloseListener(dataSourceWriter, runtimeEntity);
			LogUtil.info("record qs file with entity name relation info,fileName:"+context.getDataFile().getName()+",entityName:"+entity.getAssociateName()+",alias:"+entity.getAlias()+",userId:"+context.getOwnerId());
			// start() takes the runtime entity's meta info, which is read here after init(null).
			dataSourceWriter.start(runtimeEntity.getMetaInfo());
			context.setQsEntity(this.entity);
			runtimeEntity.setEntityExtractContext(context);
			String result=domain.extractData(context.getUserContext(), dataSourceWriter, runtimeEntity,context.newProgress());
			// finishWriteData runs only when extractData returns normally; on an exception the
			// finally block still closes the writer with the recorded cause.
			dataSourceWriter.finishWriteData();
			return result;
		}catch (AbstractSourceException e) {
			exception=e;
			throw e;
		}catch (DataSourcePersistenceException e) {
			exception=e;
			throw e;
		}catch(AbstractIntegratedException e) {
			exception=e;
			throw e;
		}catch (InterruptedException e) {
			exception=e;
			throw e;
		}catch (IOException e) {
			exception=e;
			throw new DataSourcePersistenceException(e);
		}finally{
			// The writer is null only if its constructor threw, and then there is nothing to
			// close.
			if(dataSourceWriter!=null){
				dataSourceWriter.close(exception);
			}
		}
	}

	@Override
	public PreviewDataModel getPreviewData(UserContext userContext, int previewRows, Entities entities, Sources sources)
			throws AbstractSourceException, AbstractIntegratedException {
		AbstractSource foundSource = sources.getSource(entity.getSource());
		if(foundSource!=null){
			AbstractDataSourceDomain sourceDomain = SourceDomainFactory.getSourceDomain(foundSource);
			SourceTableFixProcessor.fixEntityForPreview(userContext, entity, foundSource,
					entities.getEntities());
			// The error check runs after the repair, so it sees the entity as fixEntityForPreview
			// left it.
			if(EntityErrorHelper.isErrorExist(entity)){
				PreviewDataModel errorPreview = new PreviewDataModel();
				EntityErrorInfo errorInfo = entity.getErrorInfo();
				// The entity name is set on the error info so the caller can tell which entity
				// failed; no rows or diagnostics are filled in this case.
				errorInfo.setEntityName(entity.getName());
				errorPreview.setEntityErrorInfo(errorInfo);
				return errorPreview;
			}
			RuntimeEntity runtimeEntity;
			// Unlike extraction, this passes no white-property set and uses the current user's id
			// as the owner.
			runtimeEntity = sourceDomain.newRuntimeEntity(entity,entities.getEntityMap(),null,foundSource, userContext,userContext.getUserId());
			runtimeEntity.init(null);
			
			// The new context holds only the entity, without the data file, relations or progress
			// that extraction uses.
			EntityExtractContext entityExtractContext=new EntityExtractContext();
			entityExtractContext.setQsEntity(entity);
			runtimeEntity.setEntityExtractContext(entityExtractContext);
			PreviewDataModel dataModel = sourceDomain.getPreviewData(userContext, runtimeEntity,previewRows);
			
			this.fillOtherPreviewInfo(entity, userContext, dataModel);
			return dataModel;
	}else{
		// A missing source is raised as IllegalArgumentException rather than as a source
		// exception.
		throw new IllegalArgumentException(entity.getSource()+" source not found.");
		}
	}
	
	@Override
	public PreviewDataModel getPreviewData(UserContext userContext, int previewRows, int offset, Entities entities,
			Sources sources) throws AbstractSourceException, AbstractIntegratedException {
		AbstractSource foundSource = sources.getSource(entity.getSource());
		if(foundSource!=null){
			AbstractDataSourceDomain sourceDomain = SourceDomainFactory.getSourceDomain(foundSource);
			// Unlike the other preview overload, this one checks source legality before the
			// repair, and any exception from it propagates.
			sourceDomain.checkSourceLegality(userContext, foundSource, entity);
			SourceTableFixProcessor.fixEntityForPreview(userContext, entity, foundSource,
					entities.getEntities());
			if(EntityErrorHelper.isErrorExist(entity)){
				PreviewDataModel errorPreview = new PreviewDataModel();
				EntityErrorInfo errorInfo = entity.getErrorInfo();
				errorInfo.setEntityName(entity.getName());
				errorPreview.setEntityErrorInfo(errorInfo);
				return errorPreview;
			}
			RuntimeEntity runtimeEntity;
			runtimeEntity = sourceDomain.newRuntimeEntity(entity,entities.getEntityMap(),null,foundSource, userContext,userContext.getUserId());
			runtimeEntity.init(null);
			EntityExtractContext entityExtractContext=new EntityExtractContext();
			entityExtractContext.setQsEntity(entity);
			runtimeEntity.setEntityExtractContext(entityExtractContext);
			// previewRows and offset are passed unchanged, so paging is left to the source domain.
			PreviewDataModel dataModel = sourceDomain.getPreviewData(userContext, runtimeEntity,previewRows,offset);
			
			this.fillOtherPreviewInfo(entity, userContext, dataModel);
			return dataModel;
	}else{
		throw new IllegalArgumentException(entity.getSource()+" source not found.");
		}
	}

	@Override
	public long getDataCount(UserContext userContext, Entities entities, Sources sources)
			throws AbstractSourceException, AbstractIntegratedException {
		AbstractSource foundSource = sources.getSource(entity.getSource());
		if (foundSource != null) {
			AbstractDataSourceDomain sourceDomain = SourceDomainFactory.getSourceDomain(foundSource);
			RuntimeEntity runtimeEntity;
			runtimeEntity = sourceDomain.newRuntimeEntity(entity,entities.getEntityMap(),null,foundSource, userContext,userContext.getUserId());
			runtimeEntity.init(null);
			EntityExtractContext entityExtractContext=new EntityExtractContext();
			entityExtractContext.setQsEntity(entity);
			runtimeEntity.setEntityExtractContext(entityExtractContext);
			// Counting skips the repair and the error check, so it works on the entity as it
			// stands.
			return sourceDomain.getDataCount(userContext, runtimeEntity);
		} else {
			throw new IllegalArgumentException(entity.getSource() + " source not found.");
		}
	}

}
