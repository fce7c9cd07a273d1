/*
 * Reads rows across several related entities by first building a join model over the requested
 * fields. It runs a local join when the merged data is not already available, then delegates every
 * row read to the joined visitor's iterator. Join option, all-fields flag and dimensions must be
 * set before init to take effect. Until init builds a delegate, hasNextRow returns false and
 * nextRow returns null, and the same holds after close. When the tenant's partial-field join
 * property is on, the requested fields are first refreshed through a per-box, per-owner history
 * held in the global session cache under a named lock.
 */
package com.dornemex.abi.datasource.spec.mult;

import com.dornemex.abi.common.constants.SystemProperties;
import com.dornemex.abi.common.lock.ILock;
import com.dornemex.abi.common.lock.LockFactory;
import com.dornemex.abi.common.lock.LockRequireException;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.exception.DataSourceJoinException;
import com.dornemex.abi.datasource.exception.DataSourceNoDataException;
import com.dornemex.abi.datasource.exception.UnAnalysableException;
import com.dornemex.abi.datasource.join.JoinOption;
import com.dornemex.abi.datasource.join.cache.BoxTableFieldAnalysisHistory;
import com.dornemex.abi.datasource.join.util.MainJoinDataSetModelInitializer;
import com.dornemex.abi.datasource.meta.DSFieldKey;
import com.dornemex.abi.datasource.meta.DSMetaEntity;
import com.dornemex.abi.datasource.meta.DSMetaRelation;
import com.dornemex.abi.datasource.meta.MetaInfo;
import com.dornemex.abi.datasource.model.AbstractDataSetModel;
import com.dornemex.abi.datasource.model.JoinDataSetModel;
import com.dornemex.abi.datasource.model.MultiDataSourceWrap;
import com.dornemex.abi.datasource.model.filter.IPushdownFilter;
import com.dornemex.abi.datasource.spec.AbstractDataSourceVisitor;
import com.dornemex.abi.datasource.spec.AbstractSingleDataSourceVisitor;
import com.dornemex.abi.datasource.spec.IDataIterator;
import com.dornemex.abi.datasource.spec.IPreAggDataIterator;
import com.dornemex.abi.domain.progress.ProcessingFeedback;
import com.dornemex.abi.domain.progress.dataengine.DynamicJoinProgress;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.SystemPropertyUtil;

import java.io.Closeable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MultiDataIterator implements IPreAggDataIterator {
	
	private MultiDataSourceWrap multiDataSourceWrap;

	private List<DSMetaEntity> entities;
	
	private List<DSMetaRelation> relations;
    
    /**
     * Delegate row source; stays null when init returns early or finds no model, and is reset to
     * null by close.
     */
    private IDataIterator joinResultDataIterator;
    
    /**
     * Read only on the partial-field path of init; the other path always joins all fields.
     */
    private boolean isAllFieldsNeeded = false;

	private JoinOption joinOption;
	/**
	 * Forwarded in init only when the delegate is itself an IPreAggDataIterator.
	 */
	private Set<Dimension> dimensions;

    public MultiDataIterator(MultiDataSourceWrap multiDataSourceWrap, List<DSMetaEntity> entities,
            List<DSMetaRelation> relations) {
        this.entities = entities;
        this.relations = relations;
        this.multiDataSourceWrap = multiDataSourceWrap;
    }
    
    /**
     * Non-join models never need a join. A join model needs one when the wrap has no visitor for
     * its entities, or when that visitor reports the model's field names as not existing.
     */
    private boolean needJoin(AbstractDataSourceVisitor visitor, AbstractDataSetModel mainDdataSetModel) {
    	if (!(mainDdataSetModel instanceof JoinDataSetModel)) {
    		return false;
    	}
    	
    	JoinDataSetModel joinModel = (JoinDataSetModel)mainDdataSetModel;
    	return (null == visitor || !visitor.isFieldsExisted(joinModel.getMetaInfo().getFieldNames()));
    }

    /**
     * Mutates the caller's set in place: with entities [A], fields {A.x, B.y} become {A.x}.
     */
    private void removeNotExistedEntityField(Set<DSFieldKey> fields) {
        Set<String> existedEntityNames = new HashSet<>(16);
        for (DSMetaEntity entity : this.entities) {
            existedEntityNames.add(entity.getName());
        }
        Iterator<DSFieldKey> iterator = fields.iterator();
        while (iterator.hasNext()) {
            DSFieldKey fieldKey = iterator.next();
            if (!existedEntityNames.contains(fieldKey.getEntityName())) {
                iterator.remove();
            }
        }
    }

    /**
     * Looks each entity up as a one-name set; an entity whose lookup throws is logged and left
     * out, so the map can hold fewer entries than there are entities.
     */
    private Map<String, MetaInfo> getSingleEntityMetaInfo() {
        Map<String, MetaInfo> entityMetas = new HashMap<>();
        for (DSMetaEntity entity : this.entities) {
            String entityName = entity.getName();
            Set<String> entityNameSet = new HashSet<>();
            entityNameSet.add(entityName);
            try {
                AbstractSingleDataSourceVisitor sourceVisitor = multiDataSourceWrap.get(entityNameSet);
                entityMetas.put(entityName, sourceVisitor.getMetaInfo());
            } catch (AbstractDataSourceException e) {
                LogUtil.error("", e);
            }
        }
        return entityMetas;
    }

    private Map<String, DSMetaEntity> getDSMetaEntityMap() {
        // If two entities share a name, the later one wins.
        Map<String, DSMetaEntity> entityMap = new HashMap<>(this.entities.size());
        for (DSMetaEntity entity : this.entities) {
            entityMap.put(entity.getName(), entity);
        }
        return entityMap;
    }

    /**
     * The key doubles as lock name and cache key: box "b1" and owner "u7" give
     * "b1.u7.AnalysisFields". If the lock is not won within 5000 ms, if locking fails or is
     * interrupted, or if the wrap cannot supply box or owner ids, the input fields come back
     * unchanged.
     */
    private Set<DSFieldKey> syncAndUpdateAnalysisField(Set<DSFieldKey> fields) {
        ILock lock = null;
        try {
            String boxId = multiDataSourceWrap.getBoxId();
            String ownerId = multiDataSourceWrap.getOwnerId();
            String themeAnalysisFieldCacheKey = boxId + "." + ownerId + ".AnalysisFields";
            lock = LockFactory.createLock(themeAnalysisFieldCacheKey);
            if (!lock.tryLock(5 * 1000)) {
                return fields;
            }

            BoxTableFieldAnalysisHistory history = SessionUtil.getGlobalSessionImpl().getCache(themeAnalysisFieldCacheKey, BoxTableFieldAnalysisHistory.class);
            if (null == history) {
                // First use for this box and owner starts an empty history, which is stored below.
                history = new BoxTableFieldAnalysisHistory();
                history.setBoxId(boxId);
                history.setUserId(ownerId);
            }

            Set<DSFieldKey> updatedFields = history.refreshAnalysisFields(fields, getSingleEntityMetaInfo());
            // The refreshed history is written back while the lock is still held.
            SessionUtil.getGlobalSessionImpl().setCache(history);
            return updatedFields;
        } catch (UnsupportedOperationException e) {
            LogUtil.warn("mutilsource map not supported get theme or ownerId");
            return fields;
        } catch (InterruptedException e) {
            LogUtil.warn("lock failed for query analysis fields");
            return fields;
        } catch (LockRequireException e) {
            LogUtil.warn("lock failed for query analysis fields");
            return fields;
        } finally {
            // Lock is null only when an exception came before createLock returned.
            if (null != lock) {
                lock.unlock();
            }
        }

    }

    /**
     * Validates and trims the fields, builds the join model, joins if needed, then initialises the
     * delegate. Passing an empty set, or one left empty after trimming, returns without a
     * delegate.
     */
    @Override
    public void init(Set<DSFieldKey> fields, Set<IPushdownFilter> filters, String cacheKey) throws AbstractDataSourceException, InterruptedException {
        AbstractDataSetModel mainDataSetModel;
        Set<DSFieldKey> interestFields;
        // Runs before trimming: any field whose entity is either end of an invalid relation aborts
        // the whole init.
        if (existInvalidRelation(fields)) {
            throw new UnAnalysableException("relation referene a not existed property");
        }
        // 提前1: 如果有联合字段，但是联合字段的实体已经没有，则直接移除此关联字段
        removeNotExistedEntityField(fields);
        if (fields.isEmpty()) {
            // TODO 提前终止,无数据
            return;
        }

        // 1.构建join结构模型
        if (SystemPropertyUtil.getTenantBoolean(SystemProperties.QS_JOIN_PART_FIELDS)) {
            // The model is built from the history's field set, which may differ from the fields
            // asked for.
            Set<DSFieldKey> fieldKeysUseByModelInitialize = syncAndUpdateAnalysisField(fields);


            MainJoinDataSetModelInitializer dataSetModelInitializer = new MainJoinDataSetModelInitializer(this.entities,
                    this.relations, this.multiDataSourceWrap);
            dataSetModelInitializer.setNeedJoinAllFields(this.isAllFieldsNeeded);
            mainDataSetModel = dataSetModelInitializer.initialize(fieldKeysUseByModelInitialize, filters);
            // The delegate must only see requested fields, so this keeps the model's fields that
            // were also asked for.
            interestFields = getInterestInitializedFields(fieldKeysUseByModelInitialize, fields);
        } else {
            MainJoinDataSetModelInitializer dataSetModelInitializer = new MainJoinDataSetModelInitializer(this.entities,
                    this.relations, this.multiDataSourceWrap);
            // With the property off, isAllFieldsNeeded is ignored and all fields are joined.
            dataSetModelInitializer.setNeedJoinAllFields(true);
            mainDataSetModel = dataSetModelInitializer.initialize(fields, filters);
            interestFields = fields;
        }
        // A null model leaves the delegate null, so iteration yields no rows.
        if (mainDataSetModel != null) {
            // 2.执行join流程，生成最终的合并后的数据源
            AbstractDataSourceVisitor visitor = this.multiDataSourceWrap.get(mainDataSetModel.getEntityNames());
            DynamicJoinProgress dynamicJoinProgress = new DynamicJoinProgress();
            if (needJoin(visitor, mainDataSetModel)) {
                // Progress is cached in the wrap and sent before the join is submitted, so it
                // exists while the join runs.
                this.multiDataSourceWrap.cacheJoinProgress(dynamicJoinProgress);
                mainDataSetModel.initProgress(dynamicJoinProgress, this.getDSMetaEntityMap());
                ProcessingFeedback.sendProgress(dynamicJoinProgress);
                visitor = submitJoinTask(mainDataSetModel);
            }
            // Covers both a missing existing visitor when no join ran and a join that produced no
            // visitor.
            if (visitor == null) {
                throw new DataSourceJoinException("join result file not found");
            }
            if (!visitor.hasData()) {
                throw new DataSourceNoDataException("no data after join");
            }
            this.joinResultDataIterator = visitor.iterator();
            if (this.joinResultDataIterator instanceof IPreAggDataIterator) {
                ((IPreAggDataIterator) this.joinResultDataIterator).appointDimensions(this.dimensions);
            }
            // The delegate gets the narrowed fields but the full filter set.
            this.joinResultDataIterator.init(interestFields, filters, cacheKey);
        }

    }

    /**
     * 由于当前对join的结果表如给定的字段分析后，会忽略某些无需join的字段
     *
     * 对于这样的结果，我们在构建DataIterator 时仅仅使用那些被过滤了的 initializedFields
     * 然而我们在join完成后还是需要对结果重新让filters生效，这个时候仅仅需要使用 fieldsBeforeInitialize
     *
     * 本方法主要是取交集
     */
    private Set<DSFieldKey> getInterestInitializedFields(Set<DSFieldKey> initializedFields, Set<DSFieldKey> fieldsBeforeInitialize) {
        Set<DSFieldKey> interestFields = new HashSet<>(fieldsBeforeInitialize.size());
        Set<String> interestFieldNames = new HashSet<>(fieldsBeforeInitialize.size());
        // Matching is by full name and keeps the key objects from initializedFields: before {A.x,
        // A.y} and initialized {A.x, B.z} give {A.x}.
        for (DSFieldKey dsFieldKey : fieldsBeforeInitialize) {
            interestFieldNames.add(dsFieldKey.toFullName());
        }
        for (DSFieldKey fieldKey : initializedFields) {
            String fullFieldName = fieldKey.toFullName();
            if (interestFieldNames.contains(fullFieldName)) {
                interestFields.add(fieldKey);
            }
        }
        return interestFields;
    }
 
	public void setJoinOption(JoinOption option) {
		this.joinOption = option;
	}

    /**
     * Checks every field against every relation and stops at the first field whose entity sits on
     * an invalid relation.
     */
    private boolean existInvalidRelation(Set<DSFieldKey> fields) {
        for (DSFieldKey dsFieldKey : fields) {
            for (DSMetaRelation relation: this.relations) {
                if ((dsFieldKey.getEntityName().equals(relation.getFromEntity().getName()) || dsFieldKey.getEntityName().equals(relation.getToEntity().getName()) ) && relation.isInvalid()) {
                    return true;
                }
            }
        }
        return false;
    }

	@Override
	public boolean hasNextRow() throws AbstractDataSourceException, InterruptedException {
		if (this.joinResultDataIterator != null) {
			return this.joinResultDataIterator.hasNextRow();
		}
		return false;
	}

	@Override
	public Map<String, Object> nextRow() throws AbstractDataSourceException, InterruptedException {
		if (this.joinResultDataIterator != null) {
			return this.joinResultDataIterator.nextRow();
		}
		return null;
	}
	
	public void setAllFieldsNeeded(boolean isAllFieldsNeeded) {
		this.isAllFieldsNeeded = isAllFieldsNeeded;
	}

	@Override
	public void close() {
		// Nulling the delegate makes later reads return false and null.
		CloseUtil.close(new Closeable[]{this.joinResultDataIterator});
		this.joinResultDataIterator = null;		
	}

	/**
	 * A new executor per call; a null joinOption makes the executor use its default option.
	 */
	protected AbstractDataSourceVisitor submitJoinTask(AbstractDataSetModel mainDataSetModel) throws DataSourceJoinException {
    	LocalJoinExecutor joinExecutor = new LocalJoinExecutor(this.joinOption, this.multiDataSourceWrap);
    	return joinExecutor.execute(mainDataSetModel);
	}

	@Override
	public void appointDimensions(Set<Dimension> dimensions) {
		this.dimensions = dimensions;
	}
	
}
