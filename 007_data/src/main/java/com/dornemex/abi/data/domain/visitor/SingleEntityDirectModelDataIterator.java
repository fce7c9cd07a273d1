/*
 * Reads rows for one direct-model entity from an underlying data source and keeps those that pass
 * the filters that could not be pushed down. innerInit copies the entity and widens the referenced
 * property map with filter properties and their calculation dependencies. It then merges the
 * report filters, prunes unreferenced properties, builds the runtime entity and creates the
 * underlying iterator, unless the filter prediction is always false. hasNextRowImpl pulls raw
 * rows, rebuilds each into resultMap keyed by full field names and stops at the first row that
 * matches. nextRowImpl returns that map, so each nextRowImpl must follow a hasNextRowImpl that
 * returned true. closeImpl releases the underlying iterator.
 */
package com.dornemex.abi.data.domain.visitor;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.abi.data.domain.source.IDataSourceIterator;
import com.dornemex.abi.data.domain.source.SourceDomainFactory;
import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.exception.DataSourceBizException;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.exception.UnSupportDataSourceException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.FilterItem;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.runtime.IRuntimeFilter;
import com.dornemex.abi.data.model.runtime.RuntimeEntity;
import com.dornemex.abi.data.model.runtime.RuntimeFilterUtil;
import com.dornemex.abi.data.model.runtime.RuntimeProperty;
import com.dornemex.abi.data.util.OutputDataTypeUtils;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.exception.DataSourceAccessBizException;
import com.dornemex.abi.datasource.exception.DataSourceAccessException;
import com.dornemex.abi.datasource.meta.DSFieldKey;
import com.dornemex.abi.datasource.meta.MetaInfo;
import com.dornemex.abi.datasource.model.filter.AbstractUnderDSFilter;
import com.dornemex.abi.datasource.util.FilterUtil;
import com.dornemex.abi.util.MapUtils;
import com.dornemex.abi.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 针对单 Entity 的直接建模数据迭代器。
 * 
 */
public class SingleEntityDirectModelDataIterator extends AbstractEntityDirectModelDataIterator
{
    /**
     * 下层数据源数据迭代器。
     */
    private IDataSourceIterator dataSourceIterator;


    /**
     * 运行时实体
     */
    protected RuntimeEntity runtimeEntity;

    /**
     * 结果Map
     */
    private Map<String, Object> resultMap;

    /**
     * 构造一个数据迭代器。
     * 
     * @param abstractEntityDataSourceVisitor 对应直接建模数据源访问者
     * @param userContext 用户上下文
     * @param source 数据源
     * @param entity 直接建模实体元数据
     * @param whitePropertySet 字段白名单
     * @param ownerId 拥有者 id
     * @param metaInfo 元数据信息
     */
    public SingleEntityDirectModelDataIterator(AbstractEntityDataSourceVisitor abstractEntityDataSourceVisitor,
            UserContext userContext,
            AbstractSource source, Entity entity, Set<String> whitePropertySet, String ownerId, MetaInfo metaInfo)
    {
        super(abstractEntityDataSourceVisitor, userContext, source, entity, whitePropertySet, ownerId, metaInfo);
    }

    /**
     * Casts the base class's entity field to Entity; a different runtime type throws
     * ClassCastException.
     */
    protected Entity getEntity()
    {
        return (Entity) entity;
    }

    @Override
    protected void innerInit(Map<String, Property> referenceDMPropertyMap, List<FilterItem> filterItems)
            throws AbstractDataSourceException, InterruptedException
    {
        // The domain is chosen from the source. An unsupported source surfaces to callers as a
        // DataSourceAccessException rather than UnSupportDataSourceException.
        AbstractDataSourceDomain sourceDomain = null;
        try
        {
            sourceDomain = SourceDomainFactory.getSourceDomain(source);
        }
        catch (UnSupportDataSourceException e)
        {
            throw new DataSourceAccessException(e);
        }
        
        Entity newEntity = null;
        try
        {
            // Filters are replaced and properties pruned on newEntity below. A copy failure is
            // wrapped the same way as an unsupported source.
            newEntity = getEntity().copy();
        }
        catch (ModelParseException e)
        {
            throw new DataSourceAccessException(e);
        }

        List<FilterItem> dmEntityFilterItems = newEntity.getFilters();// 实体自定义的过滤会、平台过滤会
        Map<String, Property> dmEntityPropertyMap = abstractEntityDataSourceVisitor.getDMEntityPropertyNameMap();
        // Adds each filter's property to the caller's referenceDMPropertyMap, so pruning below
        // keeps it. Only filters whose property is found in the visitor's map are considered. For
        // a calculated property, its direct dependencies are added too. Example: a filter on
        // calculated "profit" depending on {"revenue","cost"} adds three entries. Dependencies of
        // those dependencies are not followed.
        if (dmEntityFilterItems != null && !dmEntityFilterItems.isEmpty())
        {
            for (FilterItem dmEntityFilterItem : dmEntityFilterItems)
            {
                String dmEntityFilterItemPropertyName = dmEntityFilterItem.getProprety();
                Property dmEntityFilterItemProperty = dmEntityPropertyMap.get(dmEntityFilterItemPropertyName);
                if (dmEntityFilterItemProperty != null)
                {
                    String dmEntityPropertyName = dmEntityFilterItemProperty.getName();
                    // A property that is already referenced is skipped whole, so its dependencies
                    // are not expanded here.
                    if (!referenceDMPropertyMap.containsKey(dmEntityPropertyName))
                    {
                        referenceDMPropertyMap.put(dmEntityPropertyName, dmEntityFilterItemProperty);
                        if (dmEntityFilterItemProperty.isCalculation())
                        {
                            Set<String> dmEntityFilterItemPropertyDependenceNameSet = dmEntityFilterItemProperty.getDependences();
                            if (dmEntityFilterItemPropertyDependenceNameSet != null
                                    && !dmEntityFilterItemPropertyDependenceNameSet.isEmpty())
                            {
                                for (String dmEntityFilterItemPropertyDependenceName : dmEntityFilterItemPropertyDependenceNameSet)
                                {
                                    if (!referenceDMPropertyMap.containsKey(dmEntityFilterItemPropertyDependenceName))
                                    {
                                        Property dmEntityFilterItemPropertyDependence = dmEntityPropertyMap
                                                .get(dmEntityFilterItemPropertyDependenceName);
                                        referenceDMPropertyMap.put(dmEntityFilterItemPropertyDependenceName,
                                                dmEntityFilterItemPropertyDependence);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // 将报表过滤添加到过滤器中
        dmEntityFilterItems = appendFilterItem(referenceDMPropertyMap, dmEntityFilterItems, filterItems, FilterItem.LogicOp.AND);

        // The merged list, with the report filters ANDed onto the entity's own filters, replaces
        // the copy's filters.
        newEntity.setFilters(dmEntityFilterItems);
        List<Property> dmEntityProperties = newEntity.getProperties();
        // Removes properties that nothing references, using Iterator.remove to avoid
        // ConcurrentModificationException. Example: properties a, b, c with referenced {a, c}
        // leave a and c.
        Iterator<Property> propertyIterator = dmEntityProperties.iterator();
        while (propertyIterator.hasNext())
        {
            Property dmProperty = propertyIterator.next();
            String dmPropertyName = dmProperty.getName();
            if (!referenceDMPropertyMap.containsKey(dmPropertyName))
            {
                propertyIterator.remove();
            }
        }

        // The runtime entity is built from the pruned copy, so it only knows referenced
        // properties. Later steps and hasNextRowImpl read it from this field.
        runtimeEntity = sourceDomain.newRuntimeEntity(newEntity, null, this.whitePropertySet, source, this.userContext,
                this.ownerId);
        try
        {
            // When the prediction says no row can match, no underlying iterator is created.
            // dataSourceIterator then stays null, and both hasNextRowImpl and closeImpl guard
            // against that.
            RuntimeFilterUtil.Prediction prediction = sourceDomain.initRuntimeFilter(runtimeEntity);
            if (prediction.isAlwaysFalse())
            { // 过滤没有意义，无需进行查询
                this.hasData = false;
            }
            else
            {
                // 初始化迭代器需要输出的字段，除了输出字段，还需要输出无法下推的过滤所涉及的字段
                IRuntimeFilter unpushDownableFilter = runtimeEntity.getUnPushdownableFilter();
                List<RuntimeProperty> unpushDownableProperties = new ArrayList<RuntimeProperty>();
                if (unpushDownableFilter != null)
                {
                    unpushDownableFilter.collectProperties(unpushDownableProperties);
                }
                // Unpushdownable filters are evaluated in memory, so their properties must be
                // fetched even when they are not output columns. The set removes overlap between
                // the two sources.
                int len = outputDMPropertyMap.size() + unpushDownableProperties.size();
                Set<String> outputPropertySetFromDataSource = new HashSet<String>(len);
                outputPropertySetFromDataSource.addAll(outputDMPropertyMap.keySet());
                for (RuntimeProperty runtimeProperty : unpushDownableProperties)
                {
                    outputPropertySetFromDataSource.add(runtimeProperty.getName());
                }

                // Must run before doInnerInit, because the iterator is created from the
                // initialised runtime entity.
                runtimeEntity.init(outputPropertySetFromDataSource);

                this.dataSourceIterator = doInnerInit(sourceDomain);
            }
        }
        catch (DataSourceBizException e)
        {
            // Business errors keep their business kind as DataSourceAccessBizException. Other
            // source errors become DataSourceAccessException, with message and cause kept.
            throw new DataSourceAccessBizException(e.getMessage(), e);
        }
        catch (AbstractSourceException e)
        {
            throw new DataSourceAccessException(e.getMessage(), e);
        }
    }
    
    
    /**
     * Hook for subclasses to supply a different underlying iterator. It relies on runtimeEntity
     * having been built and initialised by innerInit.
     */
    protected IDataSourceIterator doInnerInit(AbstractDataSourceDomain sourceDomain) throws AbstractSourceException
    {
        return sourceDomain.createDataSourceIterator(userContext, runtimeEntity);
    }

    @Override
    protected boolean hasNextRowImpl()
            throws AbstractDataSourceException, InterruptedException
    {
        // Either flag being false ends iteration before the underlying iterator is touched.
        if(!_hasData) {
            return false;
        }

        if (!this.hasData)
        {
            return this.hasData;
        }
        try
        {
            // 行数据
            Map<String, Object> oneRowData = null;
            // Loops until a raw row passes all in-memory filters. Null rows and rejected rows are
            // skipped, and false is returned once the source is exhausted.
            while (dataSourceIterator.hasNext())
            {
                oneRowData = dataSourceIterator.next();
                if (oneRowData == null)
                {
                    continue;
                }

                Set<Map.Entry<String, Property>> outputDMPropertyNameSet = outputDMPropertyMap.entrySet();
                int columnSize = outputDMPropertyNameSet.size();
                // A new map per row means a map already handed out by nextRowImpl is not
                // overwritten. With load factor 1, the map holds columnSize entries without
                // resizing.
                resultMap = new HashMap<String, Object>(columnSize, 1f);

                for (Map.Entry<String, Property> outputDMPropertyEntry : outputDMPropertyNameSet)
                {
                    Property property = outputDMPropertyEntry.getValue();
                    String propertyName = property.getName();
                    // Raw rows are keyed by bare property name, while resultMap uses full names.
                    Object value = oneRowData.get(property.getName());
                   
                    // 属性分组不在运行时实体的 allParildMap 中时，按输出数据类型转换值
                    if (!StringUtils.isNotEmpty(property.getGroup()) 
                    		|| !MapUtils.isNotEmpty(runtimeEntity.getAllParildMap())
                    		|| !runtimeEntity.getAllParildMap().containsKey(property.getGroup())) {
                    	// Conversion is skipped only when the property has a group and that group
                    	// is a key in the runtime entity's map. Example: group "g1" present in the
                    	// map keeps the raw value, while an empty group or an empty map converts
                    	// it.
                    	value = OutputDataTypeUtils.handle(property.getOutputDataType(), value);
                    }
                    
                    // Keys are full names built from the name of the visitor's meta entity (a
                    // union's, for a union's child) and property name. The unpushdown filters look
                    // values up by their field's toFullName(), so both must use this format.
                    DSFieldKey dsFieldKey = new DSFieldKey(abstractEntityDataSourceVisitor.dsMetaEntity.getName(), propertyName);
                    resultMap.put(dsFieldKey.toFullName(), value);
                }

                // A row survives only if every unpushdown filter matches and the combination hook
                // accepts it. The hook is still called when an unpushdown filter has already
                // failed.
                boolean allFilterMatch = true;
                // 执行不能在下推到存储层的制约条件
                if (unPushDownDSFilters != null && !unPushDownDSFilters.isEmpty())
                {
                    for (AbstractUnderDSFilter unPushDownDSFilter : this.unPushDownDSFilters)
                    {
                        // A filter on a field that is not in resultMap receives null as its value.
                        Object paramObject = resultMap.get(unPushDownDSFilter.getField().toFullName());
                        if (!FilterUtil.isMatchFilter(unPushDownDSFilter, paramObject))
                        {
                            allFilterMatch = false;
                            break;
                        }
                    }
                }

                // 执行组合过滤器关系
                if (this.detailCombinationFilters != null && !this.detailCombinationFilters.isEmpty())
                {
                    boolean filterMatch = this.innerApplyCombinationFilterMatch(resultMap);
                    if (!filterMatch)
                    {
                        allFilterMatch = false;
                    }
                }

                if (allFilterMatch)
                {
                    return allFilterMatch;
                }
            }

            return false;
        }
        catch (DataSourceBizException e)
        {
            throw new DataSourceAccessBizException(e.getMessage(), e);
        }
        catch (AbstractSourceException e)
        {
            throw new DataSourceAccessException(e.getMessage(), e);
        }
    }

    @Override
    protected Map<String, Object> nextRowImpl() throws AbstractDataSourceException, InterruptedException
    {
        // Returns the row found by the last successful hasNextRowImpl. It is null before one has
        // run, and repeated calls return the same map.
        return resultMap;
    }

    @Override
    protected void closeImpl()
    {
        if (this.dataSourceIterator != null)
        {
            // The iterator is null when the prediction was always false or init did not reach
            // creation.
            this.dataSourceIterator.close();
        }
    }

    /**
     * The flag is ignored; output columns stay as chosen in innerInit.
     */
    @Override
    public void setAllFieldsNeeded(boolean isAllFieldsNeeded) {
            // 暂不支持

    }

    /**
     * 子类可以通过复写该方法应用组合过滤条件，<br>
     * 通过组合过滤条件进行更加复杂的数据过滤。<br>
     * 默认实现： 总是保留这行
     * 
     * @param rowData 行数据
     * @return 返回 true 则保留这行，否则这行将不被保留。
     */
    @SuppressWarnings("unused")
    protected boolean innerApplyCombinationFilterMatch(Map<String, Object> rowData)
            throws AbstractDataSourceException, InterruptedException
    {
        return true;
    }
    
    /**
     * Hook for combining filters; the default ignores dmPropertyMap and lets FilterItem merge the
     * lists with the given operator.
     */
    protected List<FilterItem> appendFilterItem(Map<String, Property> dmPropertyMap, List<FilterItem> dmEntityFilterItems, List<FilterItem> filterItems, FilterItem.LogicOp logicOp)
    {
        return FilterItem.appendFilterItem(dmEntityFilterItems, filterItems, logicOp);
    }
}
