/*
 * Resolves a set of entity names within one box to a data source visitor. Cached visitors come
 * from the parent MultiDataSourceWrap. For a single direct-model entity, get builds a live visitor
 * through the source's domain. For a single union entity, get merges the cached visitor with live
 * visitors for its direct-model members, grouped by source. isCacheJoinFile uses the flag set in
 * the constructor to decide whether a join result may be cached.
 */
package com.dornemex.abi.data.domain.visitor;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.abi.data.domain.source.SourceDomainFactory;
import com.dornemex.abi.data.domain.unionsource.WhitePropertyUtil;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.exception.UnSupportDataSourceException;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.Relation;
import com.dornemex.abi.data.model.designtime.UnionEntity;
import com.dornemex.abi.data.util.UnionTableFilterUtil;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.meta.DSMetaEntity;
import com.dornemex.abi.datasource.model.MultiDataSourceWrap;
import com.dornemex.abi.datasource.spec.AbstractSingleDataSourceVisitor;
import com.dornemex.abi.datasource.spec.EmptySingleDataSourceVisitor;
import com.dornemex.abi.datasource.spec.ListSingleDataSourceVisitor;
import com.dornemex.abi.util.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Box内的数据源访问包装类
 */
public class BoxDataSourceWrap extends MultiDataSourceWrap {

	private UserContext userContext;

	/**
	 * Keyed by source name; looked up with an entity's source or with a key of a union's
	 * same-source grouping.
	 */
	private Map<String, AbstractSource> sourceMap;

	/**
	 * Keyed by entity name, the same names that callers pass to get and isCacheJoinFile.
	 */
	private Map<String, AbstractEntity> entityMap;

	/* 当前Box下的关联 */
	private List<Relation> relations;

	/* box挂载的文件夹ID */
	private String ownerId;

	/* box下所有实体的元数据 */
	private Map<String, DSMetaEntity> dsMetaEntityMap;

	/* 是否有直连模型的实体 */
	private boolean hasDirectModelEntity = false;

	/**
	 * Copied onto single-entity direct-model visitors built by get.
	 */
	private String tag;

	private String boxId;

	public BoxDataSourceWrap(UserContext userContext, String boxId, Map<String, AbstractSource> sourceMap,
			Map<String, AbstractEntity> entityMap, List<Relation> relations, String ownerId,
			Map<String, DSMetaEntity> dsMetaEntityMap, Map<Set<String>, ? extends AbstractSingleDataSourceVisitor> cacheDataSourceMap, String tag) {
		// The raw cast lets the map, typed with a wildcard, be handed to the parent constructor.
		super((Map) cacheDataSourceMap);
		this.userContext = userContext;
		this.sourceMap = sourceMap;
		this.entityMap = entityMap;
		this.relations = relations;
		this.ownerId = ownerId;
		this.boxId = boxId;

		// Any one direct-model entity sets the flag; it never goes back to false.
		for (Map.Entry<String, AbstractEntity> entry : entityMap.entrySet()) {
			AbstractEntity abstractEntity = entry.getValue();
			if (abstractEntity.hasDirectModel()) {
				hasDirectModelEntity = true;
			}
		}

		this.dsMetaEntityMap = dsMetaEntityMap;

		this.tag = tag;
	}

	/**
	 * 需要缓存业务表文件：实体都不是直连模型
	 */
	protected boolean isCacheJoinFile(Set<String> entityNameSet) {
		// Without any direct-model entity in the box the loop is skipped and caching is always
		// allowed.
		if (hasDirectModelEntity) {
			for (String entityName : entityNameSet) {
				AbstractEntity abstractEntity = entityMap.get(entityName);
				if (abstractEntity.hasDirectModel()) {
					return false;
				}
			}
		}
		return true;
	}

	public Map<String, String> getUnionTableAdditionFilter(String primaryKey, String subTableBizName) {
		// Passes a name lookup into entityMap so the utility can resolve entities in this box.
		return UnionTableFilterUtil.getUnionTableAdditionFilter(primaryKey, subTableBizName, entityMap::get);
	}

	@Override
	public AbstractSingleDataSourceVisitor get(Set<String> entityNames) throws AbstractDataSourceException {
		// Only single-name requests get special handling; a request with several names, or a plain
		// entity that is not direct-model, falls through to the cached lookup at the end.
		if (entityNames.size() == 1) {
			// Taking the sole element by array index is enough because the set holds exactly one
			// name.
			String entityName = (String) entityNames.toArray()[0];
			AbstractEntity abstractEntity = entityMap.get(entityName);
			DSMetaEntity dsMetaEntity = dsMetaEntityMap.get(entityName);
			if (abstractEntity instanceof Entity) {
				Entity entity = (Entity)abstractEntity;
				if (abstractEntity.hasDirectModel()) {
					String sourceName = entity.getSource();
					com.dornemex.abi.data.model.designtime.AbstractSource source = sourceMap.get(sourceName);
					AbstractDataSourceDomain sourceDomain ;
					try {
						sourceDomain = SourceDomainFactory.getSourceDomain(source);
					} catch (UnSupportDataSourceException e) {
						// The checked exception is rethrown unchecked, so an unsupported source
						// fails the whole call instead of being skipped.
						throw new RuntimeException(e.getMessage(), e);
					}
					// Restricts the visitor to the properties this entity exposes, given the box's
					// relations.
					Set<String> whitePropertySet = WhitePropertyUtil.getWhitePropertySet(abstractEntity, relations);
					SingleEntityDirectModelDataSourceVisitor sourceVisitor = sourceDomain.createDirectModelDataSourceVisitor(userContext, source, entity, dsMetaEntity, whitePropertySet, ownerId);
					sourceVisitor.setTag(tag);

					return sourceVisitor;
				}
			} else if (abstractEntity instanceof UnionEntity) {
				// May be null when nothing is cached for this union; it is then simply left out of
				// the list.
				AbstractSingleDataSourceVisitor dataSourceVisitor =  super.get(entityNames); // 获取缓存的组合表数据
				UnionEntity unionEntity = (UnionEntity) abstractEntity;
				Map<String, Set<Entity>> sameSourceDirectModelEntityMap = unionEntity.getSameSourceDirectModelEntityMap();
				List<AbstractSingleDataSourceVisitor> dataSourceVisitors = new ArrayList<>();
				if (dataSourceVisitor != null) {
					dataSourceVisitors.add(dataSourceVisitor);
				}
				// Each entry groups the union's direct-model members that share one source, so one
				// visitor is built for each source.
				for (Map.Entry<String, Set<Entity>> sourceEntry : sameSourceDirectModelEntityMap.entrySet()) {
					Set<Entity> entitySet =  sourceEntry.getValue();
					AbstractSource source = sourceMap.get(sourceEntry.getKey());
					AbstractDataSourceDomain sourceDomain ;
					try {
						sourceDomain = SourceDomainFactory.getSourceDomain(source);
					} catch (UnSupportDataSourceException e) {
						throw new RuntimeException(e.getMessage(), e);
					}
					// 如果只有一个直连模型实体 直接构造访问器（此时也有可能该实体的源连接了其他实体，都省略）
					// 如果有多个直连模型实体构造一个组合表直连模型来进行访问器的构造（等于Box中新建了一张组合表）
					if (entitySet.size() == 1) {
						Iterator<Entity> entityIterator = entitySet.iterator();
						while (entityIterator.hasNext()) {
							Entity entity = entityIterator.next();
							Set<String> whitePropertySet = WhitePropertyUtil.getWhitePropertySet(entity, relations);
							dataSourceVisitor = sourceDomain.createDirectModelDataSourceVisitor(userContext, source, entity, dsMetaEntity, whitePropertySet, ownerId);
							dataSourceVisitors.add(dataSourceVisitor);
						}
					} else {
						try {
							UnionEntity newUnionEntity = unionEntity.createNewUnionEntity(entitySet);
							Set<String> whitePropertySet = WhitePropertyUtil.getWhitePropertySet(newUnionEntity, relations);
							// This path calls createDirectDataSourceVisitor, not
							// createDirectModelDataSourceVisitor, and the result gets no tag.
							dataSourceVisitor = sourceDomain.createDirectDataSourceVisitor(userContext, source, newUnionEntity, dsMetaEntity, whitePropertySet, ownerId);
							dataSourceVisitors.add(dataSourceVisitor);
						} catch (ModelParseException e) {
							// The error is logged and the group is skipped, so its entities add no
							// visitor while the other sources go on.
							LogUtil.error(e.getMessage(), e);
						}

					}
				}
				// For example, a cached visitor plus one source grouping two entities gives two
				// visitors, which are wrapped in a list delegate; exactly one is returned
				// unwrapped, and none gives an empty delegate.
				if (dataSourceVisitors.size() == 0) {
					return new EntitySingleDataSourceVisitorDelegate(abstractEntity, dsMetaEntity, new EmptySingleDataSourceVisitor());
				} else if (dataSourceVisitors.size() == 1) {
					return dataSourceVisitors.get(0);
				} else {
					return new EntitySingleDataSourceVisitorDelegate(unionEntity, dsMetaEntity, new ListSingleDataSourceVisitor(dataSourceVisitors));
				}
			}
		}
		return super.get(entityNames);
	}

	public String getBoxId() {
		return this.boxId;
	}

	public String getOwnerId() {
		return this.ownerId;
	}
}
