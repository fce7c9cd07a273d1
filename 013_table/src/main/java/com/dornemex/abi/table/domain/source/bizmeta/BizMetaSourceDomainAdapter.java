/*
 * Lets a domain from the data module's AbstractDataSourceDomain hierarchy stand where this module
 * expects an AbstractBizMetaSourceDomain, so it can, for example, be registered in
 * SourceDomainFactory. Most calls are forwarded unchanged to the wrapped delegate. Three methods
 * differ: the legality check wraps the single entity in a list, the field-uniqueness check answers
 * false without asking the delegate, and iterator creation wraps the delegate's iterator in this
 * module's IDataSourceIterator.
 */
package com.dornemex.abi.table.domain.source.bizmeta;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.lock.LockRequireException;
import com.dornemex.abi.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.exception.db.DBCenterNoPermissionException;
import com.dornemex.abi.data.exception.db.DBCenterOwnerNoPermissionException;
import com.dornemex.abi.data.exception.entity.EntityNotSupportAnalysisException;
import com.dornemex.abi.data.exception.entity.EntityPermissionServiceException;
import com.dornemex.abi.data.exception.entity.NoEntityPermissionException;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.runtime.ProgressProcessor;
import com.dornemex.abi.data.model.runtime.RuntimeEntity;
import com.dornemex.abi.data.model.runtime.RuntimeProperty;
import com.dornemex.abi.data.model.runtime.process.IParentEntityFilterProcessor;
import com.dornemex.abi.data.model.runtime.process.ITreePropertyProcessor;
import com.dornemex.abi.data.model.vo.AbstractNode;
import com.dornemex.abi.data.model.vo.DesigntimeDataObject;
import com.dornemex.abi.data.model.vo.PreviewDataModel;
import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;
import com.dornemex.abi.datasource.spec.IDataSourceWriter;
import com.dornemex.abi.table.domain.source.IDataSourceIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BizMetaSourceDomainAdapter extends AbstractBizMetaSourceDomain {

	/**
	 * Of the data module's domain type, not the table module's AbstractDataSourceDomain that this
	 * adapter extends, and it does all the real work.
	 */
	private final AbstractDataSourceDomain delegate;

	public BizMetaSourceDomainAdapter(AbstractDataSourceDomain delegate) {
		this.delegate = delegate;
	}

	/**
	 * Forwarded as is: the adapter adds no checks, conversion or caching here, and the delegate's
	 * exceptions pass straight through.
	 */
	@Override
	public AbstractNode getUsableEntities(UserContext userContext, AbstractSource source)
			throws AbstractSourceException, AbstractIntegratedException {
		return delegate.getUsableEntities(userContext, source);
	}

	@Override
	public long getDataCount(UserContext userContext, RuntimeEntity runtimeEntity)
			throws AbstractSourceException, AbstractIntegratedException {
		return delegate.getDataCount(userContext, runtimeEntity);
	}

	@Override
	public PreviewDataModel getPreviewData(UserContext userContext, RuntimeEntity runtimeEntity, int rows)
			throws AbstractSourceException, AbstractIntegratedException {
		return delegate.getPreviewData(userContext, runtimeEntity, rows);
	}

	/**
	 * Paged variant, where rows and offset reach the delegate untouched.
	 */
	@Override
	public PreviewDataModel getPreviewData(UserContext userContext, RuntimeEntity runtimeEntity, int rows, int offset)
			throws AbstractSourceException, AbstractIntegratedException {
		return delegate.getPreviewData(userContext, runtimeEntity, rows, offset);
	}

	@Override
	public DesigntimeDataObject getDesigntimeDataObject(UserContext userContext, AbstractSource source,
			String associateName) throws AbstractSourceException, AbstractIntegratedException {
		return delegate.getDesigntimeDataObject(userContext, source, associateName);
	}

	@Override
	public DesigntimeDataObject getDesigntimeDataObject(UserContext userContext, AbstractSource source,
			String associateName, AbstractEntity entity) throws AbstractSourceException, AbstractIntegratedException {
		return delegate.getDesigntimeDataObject(userContext, source, associateName, entity);
	}

	/**
	 * The delegate alone builds the runtime entity from the design-time entity, the entity map and
	 * the property set.
	 */
	@Override
	public RuntimeEntity newRuntimeEntity(AbstractEntity designtimeDataObject, Map<String, AbstractEntity> entityMap,
			Set<String> whitePropertySet, AbstractSource source, UserContext userContext, String ownerId) {
		return delegate.newRuntimeEntity(designtimeDataObject, entityMap, whitePropertySet, source, userContext, ownerId);
	}

	/**
	 * Maps this module's single-entity signature onto the delegate's list-based check by wrapping
	 * the entity in a one-element list. The delegate is also passed as the domain argument, so the
	 * check runs against the delegate rather than this adapter.
	 */
	@Override
	public void checkSourceLegality(UserContext userContext, AbstractSource source, Entity entity) {
		List<Entity> entityList = new ArrayList<Entity>(1);
		entityList.add(entity);
		delegate.checkSourceLegality(userContext, source, entityList, delegate);
	}

	/**
	 * Always answers false without asking the delegate, whatever the property, so callers of this
	 * adapter never learn that a field is unique.
	 */
	@Override
	protected boolean isDataFieldUnique(UserContext userContext, RuntimeEntity runtimeEntity, RuntimeProperty fieldName)
			throws AbstractSourceException, AbstractIntegratedException {
		return false;
	}

	/**
	 * Extraction writes through the delegate, and any interruption or lock failure it raises
	 * reaches the caller unchanged.
	 */
	@Override
	public String extractData(UserContext userContext, IDataSourceWriter dataSourceWriter, RuntimeEntity runtimeEntity,
			ProgressProcessor progressProcessor)
			throws DataSourcePersistenceException, AbstractSourceException, AbstractIntegratedException,
			InterruptedException, LockRequireException {
		return delegate.extractData(userContext, dataSourceWriter, runtimeEntity, progressProcessor);
	}

	/**
	 * The delegate returns the data module's iterator type, a different interface from the one
	 * this method must return. A thin anonymous wrapper therefore forwards hasNext, next and close
	 * one to one.
	 */
	@Override
	public IDataSourceIterator createDataSourceIterator(UserContext userContext, RuntimeEntity runtimeEntity)
			throws AbstractSourceException {
		final com.dornemex.abi.data.domain.source.IDataSourceIterator dataIterator = delegate.createDataSourceIterator(userContext, runtimeEntity);
		IDataSourceIterator iterator = new IDataSourceIterator() {
			@Override
			public boolean hasNext() throws InterruptedException, AbstractSourceException {
				return dataIterator.hasNext();
			}

			@Override
			public Map<String, Object> next() throws AbstractSourceException {
				return dataIterator.next();
			}

			@Override
			public void close() {
				// Closing the wrapper closes the underlying iterator, so callers need only close
				// what this method returns.
				dataIterator.close();
			}
		};
		return iterator;
	}

	/**
	 * This and the permission and entity checks below are forwarded unchanged, and a failed check
	 * surfaces as the delegate's exception.
	 */
	@Override
	public void checkSourcePermission(UserContext userContext, AbstractSource source) throws AbstractSourceException {
		delegate.checkSourcePermission(userContext, source);
	}

	@Override
	public void initEntityTitle(UserContext userContext, Entity entity, AbstractSource source) {
		delegate.initEntityTitle(userContext, entity, source);
	}

	@Override
	public boolean execWhileExistError(Entity entity, AbstractSource source) {
		return delegate.execWhileExistError(entity, source);
	}

	@Override
	public boolean canEntityChangeOnline() {
		return delegate.canEntityChangeOnline();
	}

	@Override
	public IParentEntityFilterProcessor createParentFilterProcessor() {
		return delegate.createParentFilterProcessor();
	}

	/**
	 * Reconciling local and live entities is left entirely to the delegate, as are the processors
	 * created here.
	 */
	@Override
	public void fixEntityType(Entity local, Entity live) {
		delegate.fixEntityType(local, live);
	}

	@Override
	public void checkDBCenterPermission(UserContext userContext, Entity entity, AbstractSource source)
			throws DBCenterNoPermissionException, DBCenterOwnerNoPermissionException {
		delegate.checkDBCenterPermission(userContext, entity, source);
	}

	@Override
	public void checkEntityPermission(UserContext userContext, Entity entity)
			throws NoEntityPermissionException, EntityPermissionServiceException {
		delegate.checkEntityPermission(userContext, entity);
	}

	@Override
	public void checkEntityPermission(UserContext userContext, Entity entity, AbstractSource source)
			throws NoEntityPermissionException {
		delegate.checkEntityPermission(userContext, entity, source);
	}

	@Override
	public void checkSupportQingAnalysis(UserContext userContext, Entity entity) throws EntityNotSupportAnalysisException {
		delegate.checkSupportQingAnalysis(userContext, entity);
	}

	@Override
	public void fixEntityExtension(UserContext userContext, Entity entity, DesigntimeDataObject designtimeDataObject) {
		delegate.fixEntityExtension(userContext, entity, designtimeDataObject);
	}

	@Override
	public ITreePropertyProcessor createTreePropertyProcessor() {
		return delegate.createTreePropertyProcessor();
	}

	@Override
	public void fixEntityPkFilterItem(Entity target) {
		delegate.fixEntityPkFilterItem(target);
	}

	/**
	 * Returns the delegate's list as is, and removeIfNotExist is passed on without interpretation.
	 */
	@Override
	public List<Property> fixLocalEntityPropertyFromLive(Entity local, Entity live, boolean removeIfNotExist) {
		return delegate.fixLocalEntityPropertyFromLive(local, live, removeIfNotExist);
	}

    /**
     * Whether design-time objects are cachable follows the delegate's answer.
     */
    @Override
    public boolean isDesignDataObjCachable() {
        return delegate.isDesignDataObjCachable();
    }

}
