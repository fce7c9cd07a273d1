/*
 * Reads data for a union entity by running each of its child entities through the source domain of
 * that child's source and merging the results into one output, for extraction, preview and row
 * counting. A business union pairs each child with the child at the same union location in its
 * root union, which is found by walking parent names. A common union gives all children one white
 * property set and the union's column-to-row settings. Extraction writes every child into a single
 * QSDataSourceWriter that is started once and closed in a finally block. The EntityExtractContext
 * is shared across children and is reset per child (current entity, white set) before each read.
 */
package com.dornemex.abi.data.domain.unionsource.impl;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.lock.LockRequireException;
import com.dornemex.abi.common.trace.TraceSpan;
import com.dornemex.abi.common.trace.TracerUtil;
import com.dornemex.abi.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.abi.data.domain.source.SourceDomainFactory;
import com.dornemex.abi.data.domain.unionsource.EntityExtractContext;
import com.dornemex.abi.data.domain.unionsource.WhitePropertyUtil;
import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.exception.UnSupportDataSourceException;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.BizUnionInnerEntityRelations;
import com.dornemex.abi.data.model.designtime.ColumnToRowProperty;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.EntityErrorInfo;
import com.dornemex.abi.data.model.designtime.FilterItem;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.designtime.Relation;
import com.dornemex.abi.data.model.designtime.UnionEntity;
import com.dornemex.abi.data.model.runtime.ProgressProcessor;
import com.dornemex.abi.data.model.runtime.RuntimeEntity;
import com.dornemex.abi.data.model.runtime.RuntimeProperty;
import com.dornemex.abi.data.model.runtime.process.FixProcesser;
import com.dornemex.abi.data.model.vo.Entities;
import com.dornemex.abi.data.model.vo.PreviewDataModel;
import com.dornemex.abi.data.model.vo.Sources;
import com.dornemex.abi.data.util.EntityErrorHelper;
import com.dornemex.abi.data.util.EntityNameKeySelector;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;
import com.dornemex.abi.datasource.spec.qs.QSDataSourceWriter;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.MapUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UnionEntityDataService extends AbstractEntityDataService {
	/**
	 * The union whose children are read. All operations work on this one instance, and
	 * getPreviewData and getDataCount first pass it to FixProcesser.
	 */
	private UnionEntity unionEntity;

	public UnionEntityDataService(UnionEntity unionEntity) {
		this.unionEntity = unionEntity;
	}

	/**
	 * Chooses the business or common path by entity type and returns the warning text that child
	 * extractions added to the context. Each catch stores the exception before rethrowing it, so
	 * the writer's close in finally learns that the run failed.
	 */
	@Override
	public String extractEntityData(EntityExtractContext context)
			throws AbstractSourceException, AbstractDataSourceException, AbstractIntegratedException, InterruptedException, LockRequireException {
		TraceSpan traceSpan = null;
		Exception exception = null;
		// Created before the try block, so the finally block can close it even if creating the
		// trace span fails.
		QSDataSourceWriter dataSourceWriter = new QSDataSourceWriter(context.getDataFile());
		try {
			traceSpan = createDataExtractTrace();
			switch (unionEntity.getEntityType()) {
			case BIZ_UNION:
				extractBizUnionEntity(context, dataSourceWriter);
				break;
			case COMMON_UNION:
				extractCommonUnionEntity(context, dataSourceWriter);
				break;
			default:
				// SINGLE, or any other non-union type, is rejected before anything is written.
				throw new UnSupportDataSourceException("union entity type can not be Single");
			}
			return context.getWarmingMsg();
		} catch (AbstractSourceException e) {
			exception = e;
			throw e;
		} catch (DataSourcePersistenceException e) {
			exception = e;
			throw e;
		} catch (AbstractIntegratedException e) {
			exception = e;
			throw e;
		} catch (AbstractDataSourceException e) {
			exception = e;
			throw e;
		}catch ( InterruptedException  e) {
			exception = e;
			throw e;
		}catch ( LockRequireException  e) {
			exception = e;
			throw e;
		} finally {
			// The writer gets the stored exception, or null on success, and is closed before the
			// trace span.
			dataSourceWriter.close(exception);
			TracerUtil.close(traceSpan);
		}
	}

	/**
	 * 提取业务实体
	 * 
	 * @param context
	 * @param dataSourceWriter
	 * @throws AbstractDataSourceException
	 * @throws AbstractSourceException
	 * @throws AbstractIntegratedException
	 * @throws LockRequireException
	 * @throws InterruptedException
	 */
	private void extractBizUnionEntity(EntityExtractContext context, QSDataSourceWriter dataSourceWriter) throws AbstractDataSourceException, AbstractSourceException,
			AbstractIntegratedException, LockRequireException, InterruptedException {
		// The root is resolved from the context's name map, and its name selects which inner
		// relation set applies to this extraction.
		UnionEntity bizRootUnionEntity = findBizRootUnionEntity(unionEntity, context.getEntityNamesMap());
		List<Relation> entityUnitInnerRelations = getBizUnionEntityInnerRelations(context, bizRootUnionEntity.getName());
		//使用第一个子节点所在的源创建运行时实体
		AbstractSource source = context.getSource(unionEntity.getChildren().get(0).getSource());
		AbstractDataSourceDomain sourceDomain = SourceDomainFactory.getSourceDomain(source);
		RuntimeEntity runtimeEntity = sourceDomain.newRuntimeEntity(unionEntity, null, null , source, context.getUserContext(), context.getOwnerId());
		runtimeEntity.init(null);
		// The union-level runtime entity is registered with the writer through the source domain
		// before writing starts.
		sourceDomain.addDataSourceCloseListener(dataSourceWriter, runtimeEntity);
		// Starts the output with the union's metadata. All child writes follow, and
		// finishWriteData runs only after the last child.
		dataSourceWriter.start(runtimeEntity.getMetaInfo());

		// plan be in progress
		ProgressProcessor progress = context.newProgress();
		// extract every row: cycle child entities (union units)
		for (Entity childEntity : unionEntity.getChildren()) {
			// Each child gets its own white set from the root's inner relations. Its sub runtime
			// entity is taken from the union-level entity by child name, not created anew.
			Set<String> whitePropertySet = WhitePropertyUtil.getWhitePropertySet(childEntity, entityUnitInnerRelations);
			RuntimeEntity subRuntimeEntity = runtimeEntity.getSubRuntimeEntity(childEntity.getName(), whitePropertySet);
			extractOneBizEntityChild(context, subRuntimeEntity, dataSourceWriter, progress , childEntity);
		}
		dataSourceWriter.finishWriteData();
	}
	
	
	/**
	 * Returns the relations of the first entry whose root union name matches. It returns an empty
	 * list when the context has no entries or none match, so callers never get null.
	 */
	private List<Relation> getBizUnionEntityInnerRelations(EntityExtractContext context ,String rootUnionEntityName){
		List<BizUnionInnerEntityRelations> innerRelations = context.getBizUnionInnerEntityRelations();
		if(null == innerRelations) {
			return Collections.emptyList();
		}
		for (BizUnionInnerEntityRelations br : innerRelations) {
			if(br.getRootUnionEntityName().equals(rootUnionEntityName)) {
				return br.getRelations();
			}
		}
		return Collections.emptyList();
	}

	/**
	 * 业务合并每个实体的合并
	 * 
	 * @param context
	 * @param unitRuntimeEntity
	 * @param dataSourceWriter
	 * @param progress
	 * @param unionUnit
	 * @throws AbstractSourceException
	 * @throws DataSourcePersistenceException
	 * @throws AbstractIntegratedException
	 * @throws LockRequireException
	 * @throws InterruptedException
	 */
	private void extractOneBizEntityChild(EntityExtractContext context, RuntimeEntity unitRuntimeEntity, QSDataSourceWriter dataSourceWriter, ProgressProcessor progress, Entity unionUnit)
			throws AbstractSourceException, DataSourcePersistenceException, AbstractIntegratedException, LockRequireException, InterruptedException {
		//寻找对应的表头
		UnionEntity bizRootUnionEntity = findBizRootUnionEntity(unionEntity, context.getEntityNamesMap());
		//寻找对应位置的表头 名称
		int unionLocation = unionUnit.getUnionLocation();
		// The union location is an index into the root's children, so a child with location 1 is
		// paired with the root's second child as its header. A location out of range throws.
		Entity rootEntityUnit = bizRootUnionEntity.getChildren().get(unionLocation);
		//抽数
		AbstractSource source = context.getSource(unionUnit.getSource());
		AbstractDataSourceDomain sourceDomain = SourceDomainFactory.getSourceDomain(source);
		//初始化运行时实体
		unitRuntimeEntity.init(null);
		//插入 业务合并的根表，单表按照表头字段存入数据
		unitRuntimeEntity.setRootEntity(rootEntityUnit);
		// Overwrites the context's current entity, so the source domain reads it as this child
		// during extractData.
		context.setQsEntity(unionUnit);
		unitRuntimeEntity.setEntityExtractContext(context);
		String warmingMsg = sourceDomain.extractData(context.getUserContext(), dataSourceWriter, unitRuntimeEntity, progress);
		// Warnings build up across children and are returned by extractEntityData.
		context.addWarmingMsg(warmingMsg);
	}

	/**
	 * 提取普通合并实体
	 * 
	 * @param context
	 * @param dataSourceWriter
	 * @throws AbstractIntegratedException
	 * @throws AbstractDataSourceException
	 * @throws AbstractSourceException
	 * @throws InterruptedException
	 * @throws LockRequireException
	 */
	private void extractCommonUnionEntity(EntityExtractContext context, QSDataSourceWriter dataSourceWriter)
			throws AbstractIntegratedException, AbstractDataSourceException, AbstractSourceException, InterruptedException, LockRequireException {
		// One white set, from the relations stored for the union's name, applies to every child.
		Set<String> whitePropertySet = WhitePropertyUtil.getWhitePropertySet(unionEntity, context.getRelations(unionEntity.getName()));
		// Built directly rather than through a source domain; here it only supplies the metadata
		// that starts the writer.
		RuntimeEntity runtimeEntity = new RuntimeEntity(unionEntity, null, null, context.getUserContext(), context.getOwnerId());
		runtimeEntity.init(null);
		dataSourceWriter.start(runtimeEntity.getMetaInfo());

		// plan be in progress
		ProgressProcessor progress = context.newProgress();
		// extract every row: cycle child entities (union units)
		List<ColumnToRowProperty> columnToRowProperties = unionEntity.getColumnToRowProperties();
		// The column-to-row settings stay on the shared context while the children are read, then
		// are cleared so later users of the context do not see them.
		context.setColumnToRowProperties(columnToRowProperties);
		for (Entity childEntity : unionEntity.getChildren()) {
			extractOneChildEntityData(context, whitePropertySet, dataSourceWriter, progress,childEntity);
		}
		context.setColumnToRowProperties(null);
		dataSourceWriter.finishWriteData();
	}

	/**
	 * 创建抽数trace
	 * 
	 * @return
	 */
	private TraceSpan createDataExtractTrace() {
		// The span name is a localised prefix, the union alias and a localised suffix. The method
		// attribute is recorded as extractData on the runtime class.
		TraceSpan traceSpan = TracerUtil.create(Messages.getMLS("mergeDataTable", "合并数据表[", Messages.ProjectName.ABI_DATA) + unionEntity.getAlias()
				+ Messages.getMLS("getData", "]取数", Messages.ProjectName.ABI_DATA));
		traceSpan.addClassMethodAttribute(this.getClass().getName() + ".extractData");
		traceSpan.addAttribute(Messages.getMLS("tableName", "数据表名", Messages.ProjectName.ABI_DATA), unionEntity.getName());
		traceSpan.addAttribute(Messages.getMLS("tableAlias", "数据表别名", Messages.ProjectName.ABI_DATA), unionEntity.getAlias());
		return traceSpan;
	}

	/**
	 * 具体抽取一个子实体数据
	 * 
	 * @param context
	 * @param whitePropertySet
	 * @param dataSourceWriter
	 * @param progress
	 * @param unionUnit
	 * @throws AbstractIntegratedException
	 * @throws AbstractDataSourceException
	 * @throws AbstractSourceException
	 * @throws InterruptedException
	 * @throws LockRequireException
	 */
	private void extractOneChildEntityData(EntityExtractContext context, Set<String> whitePropertySet, QSDataSourceWriter dataSourceWriter, ProgressProcessor progress, Entity unionUnit)
			throws AbstractIntegratedException, AbstractDataSourceException, AbstractSourceException, InterruptedException, LockRequireException {
		AbstractSource source = context.getSource(unionUnit.getSource());
		UserContext userContext = context.getUserContext();
		AbstractDataSourceDomain sourceDomain = SourceDomainFactory.getSourceDomain(source);
		// Each child uses its own source's domain, limited to the white set that was passed in.
		RuntimeEntity unitRuntimeEntity = sourceDomain.newRuntimeEntity(unionUnit, null, whitePropertySet, source, userContext, context.getOwnerId());
		unitRuntimeEntity.init(null);
		// The white set is also placed on the context, next to the current entity, before the
		// read.
		context.setWhitePropertySet(whitePropertySet);
		context.setQsEntity(unionUnit);
		unitRuntimeEntity.setEntityExtractContext(context);
		String warmingMsg = sourceDomain.extractData(context.getUserContext(), dataSourceWriter, unitRuntimeEntity, progress);
		context.addWarmingMsg(warmingMsg);
	}

	/**
	 * 寻找业务合并的根表
	 * @param current
	 * @param entityMap
	 * @return
	 */
	private UnionEntity findBizRootUnionEntity(UnionEntity current, Map<String, AbstractEntity> entityMap) {
		// Follows parent names up through the map until a name has no entry or there is no parent,
		// and returns the last union reached. For example, if A's parent is B and B's parent C is
		// not in the map, it returns B; a union with no parent returns itself. Each map entry
		// reached is cast to UnionEntity.
		String parentName = current.getParentName();
		UnionEntity parent = current;
		while (null != parentName) {
			UnionEntity temp = (UnionEntity) entityMap.get(parentName);
			if(null == temp) {
				break;
			}
			parentName = temp.getParentName();
			parent = temp;
		}
		return parent;
	}

	@Override
	public PreviewDataModel getPreviewData(UserContext userContext, int previewRows, Entities entities, Sources sources, Map<Entity, IFileVisitor> qingFileVisitorMap)
			throws AbstractSourceException, AbstractIntegratedException {
		// The full requested count is the starting budget for the first child.
		int reservedRows = previewRows;
		//修正用于预览的实体
		FixProcesser.fixEntityForPreview(userContext, unionEntity, sources.getSources(), entities.getEntities());
		
		// Checked after fixing, so it uses the child list as FixProcesser left it.
		if (unionEntity.getChildren().isEmpty()) {
			throw new UnSupportDataSourceException("table not exist");
		}
		// If any child has an error, the result carries only the union's error info and no rows.
		// For children X with error "a" and Y with error "b", the text is "X：a；Y：b", using
		// full-width separators with none after the last item.
		List<Entity> errorExistEntity = getErrorExistEntity();
		//如果子节点有错误，把子错误拼接到一个错误对象中，直接返回错误对象
		if (errorExistEntity.size()!=0){
			//错误描述
			String errorDescInfo="";
			//遍历错误对象，并拼接成错误描述
			for(int i=0;i<errorExistEntity.size();i++){
				Entity errorEntity = errorExistEntity.get(i);
				//获取实体名并设置到errorinfo里，给前段提示
				errorEntity.getErrorInfo().setEntityName(errorEntity.getName());
				EntityErrorInfo entityErrorInfo = errorEntity.getErrorInfo();
				String errorDesc = errorEntity.getName()+"："+entityErrorInfo.getErrorDesc();
				errorDescInfo = errorDescInfo + (i != errorExistEntity.size()-1 ? errorDesc + "；" : errorDesc);
			}
			unionEntity.getErrorInfo().setEntityName(unionEntity.getName());
			unionEntity.getErrorInfo().setErrorDesc(errorDescInfo);
			PreviewDataModel previewDataModel = new PreviewDataModel();
			previewDataModel.setEntityErrorInfo(unionEntity.getErrorInfo());
			return previewDataModel;
		}
		
		// Same type rule as extraction: SINGLE and any other type are rejected.
		switch (unionEntity.getEntityType()) {
		//本质还是数据合并
		case BIZ_UNION:
			return getBizUnionPreviewData(userContext, previewRows, entities, sources, qingFileVisitorMap, reservedRows);
		case COMMON_UNION:
			return getCommonUnionPreviewData(userContext, previewRows, sources, qingFileVisitorMap, reservedRows);
		default:
			throw new UnSupportDataSourceException("union entity type can not be Single");
		}
	}
	/**
	 * The offset is not passed on, so every preview starts at the first row of the first child.
	 */
	@Override
	public PreviewDataModel getPreviewData(UserContext userContext, int previewRows, int offset, Entities entities, Sources sources, Map<Entity, IFileVisitor> qingFileVisitorMap)
			throws AbstractSourceException, AbstractIntegratedException {
		return getPreviewData(userContext, previewRows, entities, sources, qingFileVisitorMap);
	}
	
	/**
	 * Keeps the children's order, and so the order of parts in the joined error text.
	 */
	private List<Entity> getErrorExistEntity() {
		List<Entity> errorEntityList = new ArrayList<>(unionEntity.getChildren().size());
		for (Entity entity : unionEntity.getChildren()) {
			if (EntityErrorHelper.isErrorExist(entity)) {
				errorEntityList.add(entity);
			}
		}
		return errorEntityList;
	}
	
	
	/**
	 * 
	 * 业务合并的预览数据
	 * 
	 * @param userContext
	 * @param rowCount
	 * @param entities
	 * @param sources
	 * @param qingFileVisitorMap
	 * @param reservedRows
	 * @return
	 * @throws AbstractSourceException 
	 * @throws AbstractIntegratedException 
	 */
	private PreviewDataModel getBizUnionPreviewData(UserContext userContext, int rowCount, Entities entities, Sources sources, Map<Entity, IFileVisitor> qingFileVisitorMap, int reservedRows)
			throws AbstractSourceException, AbstractIntegratedException {
		PreviewDataModel unionEntityPreviewData = new PreviewDataModel(new ArrayList());

		List<Entity> children = unionEntity.getChildren();
		
		// Builds the name map from the supplied entity list, not from an extraction context,
		// before resolving the root.
		Map<String, AbstractEntity> entityMap = MapUtils.collectionToMap(entities.getEntities(), new EntityNameKeySelector());
		UnionEntity bizRootUnionEntity = findBizRootUnionEntity(unionEntity, entityMap);
		// A fresh context for each preview, holding only the user context and the file visitor
		// map.
		EntityExtractContext context = new EntityExtractContext();
		context.setUserContext(userContext);
		context.setReadQingFileMap(qingFileVisitorMap);
		for (Entity entity : children) {
			AbstractSource source = sources.getSource(entity.getSource());
			AbstractDataSourceDomain sourceDomain = SourceDomainFactory.getSourceDomain(source);
			RuntimeEntity unitRuntimeEntity = sourceDomain.newRuntimeEntity(entity, null, null, source, userContext, context.getOwnerId());
			unitRuntimeEntity.init(null);
			context.setQsEntity(entity);
			//获取 表头和单表的location、关联
			int unionLocation = entity.getUnionLocation();
			Entity rootEntity = bizRootUnionEntity.getChildren().get(unionLocation);
			unitRuntimeEntity.setRootEntity(rootEntity);
			unitRuntimeEntity.setEntityExtractContext(context);
			//如果单表数据过滤字段在表头中未找到时，忽略此单表的预览
			if (containNotExistedFieldFilter(unitRuntimeEntity)) {
				continue;
			}
			// Each child is asked only for the rows still needed. With 100 requested, a first
			// child that returns 60 leaves 40. If the second returns 40 the budget reaches 0 and
			// the loop stops, as it also does if a child returns more than asked.
			PreviewDataModel result = sourceDomain.getPreviewData(userContext, unitRuntimeEntity, reservedRows);
			unionEntityPreviewData.getData().addAll(result.getData());
			//循环减掉已经处理过的行数，用来处理动态分页语句
			reservedRows = rowCount - unionEntityPreviewData.getData().size();
			if (reservedRows <= 0) {
				break;
			}
		}
		
		// Runs once, after the rows from all children are merged.
		fillOtherPreviewInfo(unionEntity, userContext, unionEntityPreviewData);
		return unionEntityPreviewData;
	}
	
	private PreviewDataModel getCommonUnionPreviewData(UserContext userContext, int rowCount, Sources sources, Map<Entity, IFileVisitor> fileVisitorMap, int reservedRows) throws AbstractSourceException, AbstractIntegratedException {
		PreviewDataModel unionEntityPreviewData = new PreviewDataModel(new ArrayList());
		List<Entity> children = unionEntity.getChildren();
		EntityExtractContext context = new EntityExtractContext();
		context.setUserContext(userContext);
		context.setReadQingFileMap(fileVisitorMap);
		List<ColumnToRowProperty> columnToRowProperties = unionEntity.getColumnToRowProperties();
		context.setColumnToRowProperties(columnToRowProperties);
		for (Entity entity : children) {
			AbstractSource source = sources.getSource(entity.getSource());
			AbstractDataSourceDomain sourceDomain = SourceDomainFactory.getSourceDomain(source);

			RuntimeEntity unitRuntimeEntity = sourceDomain.newRuntimeEntity(entity, null, null, source, userContext, context.getOwnerId());
			unitRuntimeEntity.init(null);
			context.setQsEntity(entity);
			unitRuntimeEntity.setEntityExtractContext(context);
			PreviewDataModel result = sourceDomain.getPreviewData(userContext, unitRuntimeEntity, reservedRows);

			unionEntityPreviewData.getData().addAll(result.getData());
			//循环减掉已经处理过的行数，用来处理动态分页语句
			reservedRows = rowCount - unionEntityPreviewData.getData().size();
			if (reservedRows <= 0) {
				break;
			}
		}
		fillOtherPreviewInfo(unionEntity, userContext, unionEntityPreviewData);
		// Cleared after fillOtherPreviewInfo, so the settings stay in place while it runs.
		context.setColumnToRowProperties(null);
		return unionEntityPreviewData;
	}

	/**
	 * SINGLE logs a warning and falls through to default, so it returns -1 like any other unknown
	 * type. Unlike preview, there is no check for children with errors.
	 */
	@Override
	public long getDataCount(UserContext userContext, Entities entities,Sources sources,  Map<Entity, IFileVisitor> qingFileVisitorMap) throws AbstractSourceException, AbstractIntegratedException {
		FixProcesser.fixEntityForPreview(userContext, unionEntity, sources.getSources(), entities.getEntities());
		switch (unionEntity.getEntityType()) {
		case BIZ_UNION:
			return getBizUnionEntityDataCount(userContext, entities, sources, qingFileVisitorMap);
		case COMMON_UNION:
			return getCommonUnionDataCount(userContext, sources, qingFileVisitorMap);
		case SINGLE:
			LogUtil.warn("union entity type can not be single ,there must be logical error in somewhere code ");
		default:
			return -1L;
		}
	}

	/**
	 * Sums the counts of all children after pairing each with its header, like the business
	 * preview. Children skipped in preview because of not-existing filter fields are still counted
	 * here.
	 */
	private long getBizUnionEntityDataCount(UserContext usercontext, Entities entities,Sources sources, Map<Entity, IFileVisitor> qingFileVisitorMap) throws AbstractSourceException, AbstractIntegratedException {
		List<Entity> children = unionEntity.getChildren();
		long totalCount = 0;
		Map<String, AbstractEntity> entityMap = MapUtils.collectionToMap(entities.getEntities(), new EntityNameKeySelector());
		UnionEntity bizRootUnionEntity = findBizRootUnionEntity(unionEntity, entityMap);
		EntityExtractContext context = new EntityExtractContext();
		context.setUserContext(usercontext);
		context.setReadQingFileMap(qingFileVisitorMap);;
		for (Entity entity : children) {
			AbstractSource source = sources.getSource(entity.getSource());
			AbstractDataSourceDomain sourceDomain = SourceDomainFactory.getSourceDomain(source);

			RuntimeEntity unitRuntimeEntity = sourceDomain.newRuntimeEntity(entity, null, null, source, usercontext, context.getOwnerId());
			unitRuntimeEntity.init(null);
			context.setQsEntity(entity);
			//获取 表头和单表的location、关联
			int unionLocation = entity.getUnionLocation();
			// Same index pairing as the business preview, so a location with no matching root
			// child throws here as well.
			Entity rootEntity = bizRootUnionEntity.getChildren().get(unionLocation);
			unitRuntimeEntity.setRootEntity(rootEntity);
			unitRuntimeEntity.setEntityExtractContext(context);
			long dataCount = sourceDomain.getDataCount(usercontext, unitRuntimeEntity);
			totalCount += dataCount;
		}
		return totalCount;
	}

	private long getCommonUnionDataCount(UserContext userContext, Sources sources,Map<Entity, IFileVisitor> qingFileVisitorMap) throws AbstractSourceException, AbstractIntegratedException {
		List<Entity> children = unionEntity.getChildren();
		long totalCount = 0;
		EntityExtractContext context = new EntityExtractContext();
		context.setUserContext(userContext);
		context.setReadQingFileMap(qingFileVisitorMap);
		// The settings are set for the whole loop and cleared afterwards, as in the common
		// preview.
		List<ColumnToRowProperty> columnToRowProperties = unionEntity.getColumnToRowProperties();
		context.setColumnToRowProperties(columnToRowProperties);
		for (Entity entity : children) {
			AbstractSource source = sources.getSource(entity.getSource());
			AbstractDataSourceDomain sourceDomain = SourceDomainFactory.getSourceDomain(source);

			RuntimeEntity unitRuntimeEntity = sourceDomain.newRuntimeEntity(entity, null, null, source, userContext, context.getOwnerId());
			unitRuntimeEntity.init(null);
			context.setQsEntity(entity);
			unitRuntimeEntity.setEntityExtractContext(context);
			long dataCount = sourceDomain.getDataCount(userContext, unitRuntimeEntity);
			totalCount += dataCount;
		}
		context.setColumnToRowProperties(null);
		return totalCount;
	}
	
	
	/**
	 * 判断单表是否过滤字段是否在表头中找到
	 * @param runtimeEntity
	 * @return
	 */
	private boolean containNotExistedFieldFilter(RuntimeEntity runtimeEntity) {
		// Returns true at the first filter whose property is in the entity's property map and is
		// flagged as not existing. A property named "custom_biz_entity_name" is exempt, and
		// filters on properties missing from the map are ignored.
		boolean hasInvalidFilter = false;
		List<FilterItem> filters = runtimeEntity.getFilters();
		//获取单表所有运行时数据
		Map<String, RuntimeProperty> propertyMap = runtimeEntity.getAllPropertiesMap();
		for (int i = 0; i < filters.size(); i++) {
			String propertyName = filters.get(i).getProprety();
			RuntimeProperty runtimeProperty = propertyMap.get(propertyName);
			if (runtimeProperty != null) {
				Property property = runtimeProperty.getProperty();
				if (property.isNotExisted() && !"custom_biz_entity_name".equals(property.getName())) {
						hasInvalidFilter = true;
						break;
				}
			}
		}
		return hasInvalidFilter;
	}
}
