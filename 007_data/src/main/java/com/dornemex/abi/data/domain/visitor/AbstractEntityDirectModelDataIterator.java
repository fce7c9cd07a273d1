/*
 * Prepares an entity-backed data iterator by turning requested fields and pushdown filters into
 * design-time properties and filter items before a subclass starts reading. initImpl resolves
 * every selected and filtered field through the visitor's cached name maps. It expands calculated
 * properties into their dependencies, and group (Parild) fields into the group's id, parent id and
 * display fields. It then moves discrete filters that cannot be pushed down out of the caller's
 * filter set and converts the remaining filters into AND-joined FilterItems. The result lands in
 * the fields unPushDownDSFilters, detailCombinationFilters and outputDMPropertyMap, and in the
 * arguments passed to the subclass hook innerInit. Order matters: filter removal must happen
 * before conversion, and reference collection happens before removal.
 */
package com.dornemex.abi.data.domain.visitor;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.FilterItem;
import com.dornemex.abi.data.model.designtime.Parild;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.util.ParildNameKeySelector;
import com.dornemex.abi.data.util.direct.PushdownToMdFilterItemMapper;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.meta.DSFieldKey;
import com.dornemex.abi.datasource.meta.DSMetaProperty;
import com.dornemex.abi.datasource.meta.MetaInfo;
import com.dornemex.abi.datasource.model.filter.AbstractUnderDSFilter;
import com.dornemex.abi.datasource.model.filter.DetailCombinationFilter;
import com.dornemex.abi.datasource.model.filter.IPushdownFilter;
import com.dornemex.abi.datasource.model.filter.UnderDSContinuousFilter;
import com.dornemex.abi.datasource.model.filter.UnderDSDiscreteFilter;
import com.dornemex.abi.datasource.spec.AbstractDataIterator;
import com.dornemex.abi.util.MapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractEntityDirectModelDataIterator extends AbstractDataIterator {

    /**
     * Source of the cached property name maps that initImpl reads; this class does not rebuild
     * them.
     */
    protected AbstractEntityDataSourceVisitor abstractEntityDataSourceVisitor;

    protected UserContext userContext;

    protected AbstractSource source;

    protected AbstractEntity entity;

    protected Set<String> whitePropertySet;

    protected String ownerId;

    protected MetaInfo metaInfo;

    protected List<Integer> interestingFieldIndexs = new ArrayList<>();

    protected List<String>  allFullFieldNames = new ArrayList<>();

    protected Set<DSFieldKey> pushDownSelectedDSFieldKeys;

    /**
     * Set by initImpl: discrete filters taken out of the pushdown set because they have a positive
     * fiscal year start or a part value other than DATE_EXACT.
     */
    protected Set<AbstractUnderDSFilter> unPushDownDSFilters;
    
    /**
     * Set by initImpl, collected by type only; collecting them does not remove them from the
     * filter set.
     */
    protected Set<DetailCombinationFilter> detailCombinationFilters;

    /**
     * Set by initImpl: properties the iterator must produce, keyed by design-time name, covering
     * selected fields, fields of unpushed filters, calculation dependencies and group fields.
     */
    protected Map<String, Property> outputDMPropertyMap;

    /**
     * Only stores references; the collected filter and property state exists only after initImpl
     * has run.
     */
    public AbstractEntityDirectModelDataIterator(AbstractEntityDataSourceVisitor abstractEntityDataSourceVisitor, UserContext userContext, AbstractSource source, AbstractEntity entity, Set<String> whitePropertySet, String ownerId, MetaInfo metaInfo) {
        super(metaInfo);
        this.abstractEntityDataSourceVisitor = abstractEntityDataSourceVisitor;
        this.userContext = userContext;
        this.source = source;
        this.entity = entity;
        this.whitePropertySet = whitePropertySet;
        this.ownerId = ownerId;
    }

    /**
     * 进行一系列初始化调用
     *  根据引用的属性抽取
     *  
     * @param selectFields
     * @throws AbstractDataSourceException
     * @throws InterruptedException 
     */
    protected final void initImpl(Set<DSFieldKey> selectFields, Set<IPushdownFilter> dsFilters) throws AbstractDataSourceException, InterruptedException {

        // 计算属性的引用需要追溯到源属性
        Map<String, Property> allDMPropertyMap = this.abstractEntityDataSourceVisitor.getDMEntityPropertyNameMap();
        // This map is keyed by getName, so looking up a field's property name and calling getName
        // yields the same string. The lookup therefore acts as a check that the field is known to
        // the data source, and that string is then used as the design-time property name.
        Map<String, DSMetaProperty> allDSMetaPropertyMap = this.abstractEntityDataSourceVisitor.getDSMetaEntityPropertyNameMap();
        
        List<Parild> parilds = entity.getParilds();
        // collectReferenceDMPropertyFromParild looks groups up in this map by a property's group
        // name.
        Map<String, Parild> parildMap = MapUtils.collectionToMap(parilds, new ParildNameKeySelector());

        // Filled before any filter is removed, so it covers the fields of every incoming filter,
        // including those later found not pushable.
        Map<String, Property> referenceDMPropertyMap = new HashMap<>();
        // 收集所有被依赖的属性
        collectReferenceDMProperty(referenceDMPropertyMap, selectFields, dsFilters, allDSMetaPropertyMap, allDMPropertyMap);
        
        // 收集所有被参与分组的属性
        collectReferenceDMPropertyFromParild(referenceDMPropertyMap, parildMap, allDMPropertyMap);

        // 不能下推的表达式
        this.unPushDownDSFilters = collectUnPushDownDSFilters(dsFilters);
        // 不能下推的详细描述属性组合的过滤器
        this.detailCombinationFilters = collectDetailCombinationDSFilters(dsFilters);

        // 过滤器转FilterItem
        List<FilterItem> filterItems = changeDSFilterToFilterItem(dsFilters, allDMPropertyMap);

        // 收集所有需要输出的属性
        this.outputDMPropertyMap = new HashMap<>();
        // 被选择的属性
        collectOutputDMPropertyFromDSFieldKeys(this.outputDMPropertyMap, selectFields, allDMPropertyMap, allDSMetaPropertyMap);
        // 不能下推的过滤器属性也是需要的
        collectOutputDMPropertyFromUnPushDownDSFilter(this.outputDMPropertyMap, unPushDownDSFilters, allDMPropertyMap, allDSMetaPropertyMap);
        // 分组所需的属性
        collectReferenceDMPropertyFromParild(this.outputDMPropertyMap, parildMap, allDMPropertyMap);

        // Called last, after dsFilters has lost its unpushable entries, so filterItems describe
        // only the remaining filters. referenceDMPropertyMap, passed here instead of
        // outputDMPropertyMap, still covers all of them.
        innerInit(referenceDMPropertyMap, filterItems);
    }

    /**
     * 把Parild依赖的属性全部收集
     *
     * @param referenceDMPropertyMap
     * @param allDMPropertyMap
     */
    private static void collectReferenceDMPropertyFromParild(Map<String, Property> referenceDMPropertyMap, Map<String, Parild> parildMap, Map<String, Property> allDMPropertyMap) {
        // Additions are gathered in a separate map and merged after the loop, because putting new
        // keys into referenceDMPropertyMap while iterating its entry set would throw
        // ConcurrentModificationException.
        Set<Map.Entry<String, Property>> referenceDMPropertyNameSet = referenceDMPropertyMap.entrySet();
        Map<String, Property> additionReferenceDMPropertyMap = new HashMap<>(referenceDMPropertyNameSet.size());
        for (Map.Entry<String, Property> referenceDMPropertyEntry : referenceDMPropertyNameSet) {
            Property referenceDMProperty = referenceDMPropertyEntry.getValue();
            String dmPropertyName = referenceDMProperty.getName();
            String groupName = referenceDMProperty.getGroup();
            if (groupName != null) {
                // A non-null group name must match a Parild in parildMap; otherwise parild is null
                // and the next call throws NullPointerException.
                Parild parild = parildMap.get(groupName);
                String idField = parild.getIdField();
                String pidField = parild.getParentIdField();
                String displayField = parild.getDefaultDisplayField();
                // Only the id, parent id or display field pulls in the other two. For example,
                // referencing just group G's display field also adds G's id and parent id fields.
                // Other members of the group add nothing, and added fields are not expanded for
                // calculations.
                if (dmPropertyName.equals(idField) || dmPropertyName.equals(pidField) || dmPropertyName.equals(displayField)) {
                    // Values come straight from allDMPropertyMap, so a named field that is not a
                    // property of the entity is stored as null.
                    additionReferenceDMPropertyMap.put(idField, allDMPropertyMap.get(idField));
                    additionReferenceDMPropertyMap.put(pidField, allDMPropertyMap.get(pidField));
                    additionReferenceDMPropertyMap.put(displayField, allDMPropertyMap.get(displayField));
                }
            }
        }
        if (!additionReferenceDMPropertyMap.isEmpty()) {
            referenceDMPropertyMap.putAll(additionReferenceDMPropertyMap);
        }
    }

    /**
     * 因为有些过滤条件不能下推，所以收集这些依赖的属性
     * 
     * @param outputDMPropertyMap
     * @param unPushDownDSFilters
     * @param allDMPropertyMap
     * @param allDSMetaPropertyMap
     */
    private static void collectOutputDMPropertyFromUnPushDownDSFilter(Map<String, Property> outputDMPropertyMap, Set<AbstractUnderDSFilter> unPushDownDSFilters,  Map<String, Property> allDMPropertyMap, Map<String, DSMetaProperty> allDSMetaPropertyMap) {
        if (unPushDownDSFilters != null && !unPushDownDSFilters.isEmpty()) {
            Iterator<AbstractUnderDSFilter> unPushDownDSFilterIterator = unPushDownDSFilters.iterator();
            while (unPushDownDSFilterIterator.hasNext()) {
                AbstractUnderDSFilter unPushDownDSFilter = unPushDownDSFilterIterator.next();
                DSFieldKey dsFieldKey = unPushDownDSFilter.getField();
                String dsDSPropertyName = dsFieldKey.getPropertyName();
                // Unlike the selected-field path there is no null check: each unpushed filter's
                // field must exist in the data-source metadata, or getName throws.
                DSMetaProperty dsMetaProperty = allDSMetaPropertyMap.get(dsDSPropertyName);
                String dmPropertyName = dsMetaProperty.getName();
                collectOutputDMPropertyFromDMProperty(outputDMPropertyMap, dmPropertyName, allDMPropertyMap);
            }
        }
    }

    /**
     * Adds each selected field that the data-source metadata knows, plus its calculation
     * dependencies, to outputDMPropertyMap; unknown fields are skipped silently.
     */
    private static Set<DSFieldKey> collectOutputDMPropertyFromDSFieldKeys(Map<String, Property> outputDMPropertyMap, Set<DSFieldKey> dsFieldKeys, Map<String, Property> allDMPropertyMap, Map<String, DSMetaProperty> allDSMetaPropertyMap) {
        Set<DSFieldKey> pushDownSelectedDSFieldKeys = new HashSet<>();
        if(dsFieldKeys != null && !dsFieldKeys.isEmpty()){
            Iterator<DSFieldKey> dsFieldKeyIterator = dsFieldKeys.iterator();
            while(dsFieldKeyIterator.hasNext()){
                DSFieldKey dsFieldKey = dsFieldKeyIterator.next();
                String dsDSPropertyName = dsFieldKey.getPropertyName();
                DSMetaProperty dsMetaProperty = allDSMetaPropertyMap.get(dsDSPropertyName);
                if(dsMetaProperty != null){
                    String dmPropertyName = dsMetaProperty.getName();
                    collectOutputDMPropertyFromDMProperty(outputDMPropertyMap, dmPropertyName, allDMPropertyMap);
                }
            }
        }
        return pushDownSelectedDSFieldKeys;
    }

    /**
     * Depth-first expansion: a property is stored, and if it is calculated, each name in its
     * dependences is expanded the same way. For example, C depending on A and B, where B depends
     * on D, yields C, A, B and D.
     */
    private static void collectOutputDMPropertyFromDMProperty(Map<String, Property> outputDMPropertyMap, String dmPropertyName, Map<String, Property> allDMPropertyMap) {
        Property dmProperty = allDMPropertyMap.get(dmPropertyName);
        // The entry is stored before the calculation check, and a name reached twice is simply
        // written again. The name must exist in allDMPropertyMap, or isCalculation throws.
        outputDMPropertyMap.put(dmPropertyName, dmProperty);
        // 如果依赖的属性是计算属性，需要进一步判断它依赖了具体那些基础属性
        if (dmProperty.isCalculation()) {
            Set<String> originalDMPropertyNameSet = dmProperty.getDependences();
            for (String originalDMPropertyName : originalDMPropertyNameSet) {
                collectOutputDMPropertyFromDMProperty(outputDMPropertyMap, originalDMPropertyName, allDMPropertyMap);
            }
        }
    }

    private static void collectReferenceDMProperty(Map<String, Property> referenceDMPropertyMap, Set<DSFieldKey> fields, Set<IPushdownFilter> dsFilters, Map<String, DSMetaProperty> allDSMetaPropertyMap, Map<String, Property> allDMPropertyMap) throws AbstractDataSourceException{
        // 收集所有依赖的属性
        Set<DSFieldKey> referenceDSFieldKey = new HashSet<>();
        // Merging selected fields and every filter's associated fields into one set resolves a
        // field used in both ways only once. fields must be non-null here, while dsFilters may be
        // null.
        referenceDSFieldKey.addAll(fields);
        if (dsFilters != null && !dsFilters.isEmpty()) {
            for (IPushdownFilter underDSFilter : dsFilters) {
                referenceDSFieldKey.addAll(underDSFilter.getAssociatedFields());
            }
        }
        for (DSFieldKey fieldKey : referenceDSFieldKey) {
            String dsDSPropertyName = fieldKey.getPropertyName();
            DSMetaProperty dsMetaProperty = allDSMetaPropertyMap.get(dsDSPropertyName);
            // Fields unknown to the data-source metadata are skipped rather than treated as
            // errors.
            if (dsMetaProperty != null) {
                String dmPropertyName = dsMetaProperty.getName();
                collectReferenceDMPropertyFromDMProperty(referenceDMPropertyMap, dmPropertyName, allDMPropertyMap);
            }
        }
    }

    /**
     * Same depth-first expansion as collectOutputDMPropertyFromDMProperty, writing into the
     * reference map instead.
     */
    private static void collectReferenceDMPropertyFromDMProperty(Map<String, Property> referenceDMPropertyMap, String dmPropertyName, Map<String, Property> allDMPropertyMap) {
        Property dmProperty = allDMPropertyMap.get(dmPropertyName);
        referenceDMPropertyMap.put(dmPropertyName, dmProperty);
        // 如果依赖的属性是计算属性，需要进一步判断它依赖了具体那些基础属性
        if (dmProperty.isCalculation()) {
            Set<String> originalDMPropertyNameSet = dmProperty.getDependences();
            for(String originalDMPropertyName : originalDMPropertyNameSet){
                collectReferenceDMPropertyFromDMProperty(referenceDMPropertyMap, originalDMPropertyName, allDMPropertyMap);
            }
        }
    }

    /**
     * 找出不能下推的过滤器，并将其从dsFilters中移除
     * 
     * @param dsFilters
     */
    private Set<AbstractUnderDSFilter> collectUnPushDownDSFilters(Set<IPushdownFilter> dsFilters) {
        Set<AbstractUnderDSFilter> unPushDownDSFilters = new HashSet<>();
        if(dsFilters != null && !dsFilters.isEmpty()){
            // An explicit Iterator lets filters be removed from the caller's set during the scan.
            // That removal is what keeps them out of the FilterItems built later in initImpl.
            Iterator<IPushdownFilter> dsFilterIterator = dsFilters.iterator();
            while(dsFilterIterator.hasNext()){
                IPushdownFilter abstractUnderDSFilter = dsFilterIterator.next();
                // Only discrete filters are ever moved; filters of any other type stay in
                // dsFilters.
                if(abstractUnderDSFilter instanceof UnderDSDiscreteFilter){
                    UnderDSDiscreteFilter underDSDiscreteFilter = (UnderDSDiscreteFilter)abstractUnderDSFilter;
                    int fiscalYearStart = underDSDiscreteFilter.getFiscalYearStart();
                    // Any positive fiscal year start moves the filter. continue skips the
                    // part-value check, so the same filter is not removed a second time, which the
                    // iterator would reject with IllegalStateException.
                    if(fiscalYearStart > 0){
                        unPushDownDSFilters.add(underDSDiscreteFilter);
                        dsFilterIterator.remove();
                        continue;
                    }
                    // A null part value or DATE_EXACT keeps the filter pushable; every other part
                    // value moves it.
                    UnderDSDiscreteFilter.PartValue partValue = underDSDiscreteFilter.getPartValue();
                    if(partValue != null){
                        switch(partValue) {
                            case DATE_EXACT:
                                break;
                            default:
                                unPushDownDSFilters.add(underDSDiscreteFilter);
                                dsFilterIterator.remove();
                        }
                    }
                }
            }
        }
        return unPushDownDSFilters;
    }
    
    /**
     * 寻找所有详细描述属性组合顺排不能下推的过滤器
     * 
     * @param dsFilters
     * 
     * @see DetailCombinationFilter
     */
    private Set<DetailCombinationFilter> collectDetailCombinationDSFilters(Set<IPushdownFilter> dsFilters) {
        // Collects by type only and leaves dsFilters unchanged; with no or null filters the result
        // is an empty set.
        Set<DetailCombinationFilter> detailCombinationDSFilters = new HashSet<>();
        if(dsFilters != null && !dsFilters.isEmpty()){
            for(IPushdownFilter dsFilter : dsFilters){
                if (dsFilter instanceof DetailCombinationFilter) {
                    DetailCombinationFilter detailCombinationFilter = (DetailCombinationFilter)dsFilter;
                    detailCombinationDSFilters.add(detailCombinationFilter);
                }
            }
        }
        return detailCombinationDSFilters;
    }
    
    /**
     * Each filter's items are joined to the running list with AND, and the list returned by
     * appendFilterItem replaces the running list. Null or empty input gives an empty list.
     */
    private static List<FilterItem> changeDSFilterToFilterItem(Set<IPushdownFilter> dsFilters, Map<String, Property> dmPropertyMap) {
        List<FilterItem> newFilterItems = new ArrayList<>();
        if(dsFilters != null && !dsFilters.isEmpty()) {
            for(IPushdownFilter dsFilter : dsFilters){
                // 特殊处理特殊过滤器
                if (!(dsFilter instanceof AbstractUnderDSFilter)) {
                    List<FilterItem> filterItems = changeDetailCombinationFilterToFilterItem(dsFilter, dmPropertyMap);
                    newFilterItems = FilterItem.appendFilterItem(newFilterItems, filterItems, FilterItem.LogicOp.AND);
                    continue;
                }
                
                DSFieldKey dsFilterFieldKey = ((AbstractUnderDSFilter) dsFilter).getField();
                // The field's property name is looked up directly in the design-time map; the
                // property must exist or getName throws.
                Property dmProperty = dmPropertyMap.get(dsFilterFieldKey.getPropertyName());
                String dmPropertyName = dmProperty.getName();
                List<FilterItem> newSubFilterItems;
                if(dsFilter instanceof UnderDSDiscreteFilter){
                    newSubFilterItems = PushdownToMdFilterItemMapper.mapDiscrete((UnderDSDiscreteFilter)dsFilter, dmPropertyName);
                } else if(dsFilter instanceof  UnderDSContinuousFilter){
                    newSubFilterItems = PushdownToMdFilterItemMapper.mapContinuous((UnderDSContinuousFilter)dsFilter, dmPropertyName);
                } else {
                    // An AbstractUnderDSFilter that is neither discrete nor continuous contributes
                    // an empty list.
                    newSubFilterItems = new ArrayList<>();
                }
                newFilterItems = FilterItem.appendFilterItem(newFilterItems, newSubFilterItems, FilterItem.LogicOp.AND);
            }
            return newFilterItems;
        }
        return newFilterItems;
    }
    
    /**
     * 将详细描述属性组合顺排过滤器转换为FilterItem（同一属性的取值为OR关系，不同属性之间为AND关系）
     * 
     * @param dsFilters
     * @param dmPropertyMap
     * @return
     */
    private static List<FilterItem> changeDetailCombinationFilterToFilterItem(IPushdownFilter dsFilters,
            Map<String, Property> dmPropertyMap) {
        List<FilterItem> resultFilterItems = null;
        if (!(dsFilters instanceof DetailCombinationFilter)) {
            return null;
        }
        
        DetailCombinationFilter combinationFilter = (DetailCombinationFilter)dsFilters;
        List<DSFieldKey> fields = combinationFilter.getFields();
        // combinationMap gathers the distinct values seen per field name. propertyList keeps field
        // order, so the i-th value of each row belongs to the i-th field. Two fields with the same
        // name share one value set.
        Map<String, Set<String>> combinationMap = new HashMap<>(fields.size());
        List<String> propertyList = new ArrayList<>(fields.size());
        for (DSFieldKey field : fields) {
            combinationMap.put(field.getPropertyName(), new HashSet<>());
            propertyList.add(field.getPropertyName());
        }
        
        // 收集每个属性所有可能的取值
        for (List<String> combinationValues : combinationFilter.getItems()) {
            // Each row may hold at most as many values as there are fields; a longer row makes
            // propertyList.get throw.
            for (int i = 0; i < combinationValues.size(); i++) {
                String property = propertyList.get(i);
                combinationMap.get(property).add(combinationValues.get(i));
            }
        }
        
        // 转换成FilterItem
        for (Map.Entry<String, Set<String>> entry : combinationMap.entrySet()) {
            String property = entry.getKey();
            Set<String> propertyValues = entry.getValue();
            List<FilterItem> filterItems = new ArrayList<>(propertyValues.size());
            for (String value : propertyValues) {
                FilterItem filterItem = new FilterItem();
                filterItem.setCompareOp(FilterItem.CompareOp.EQUAL);
                // OR on each item joins the equality tests for the same property.
                filterItem.setLogicOp(FilterItem.LogicOp.OR);
                filterItem.setProperty(property);
                filterItem.setValue(value);
                filterItems.add(filterItem);
            }
            
            // The first property's list becomes the result; each later property's list is appended
            // to it with AND.
            if (resultFilterItems == null) {
                resultFilterItems = filterItems;
            } else {
                FilterItem.appendFilterItem(resultFilterItems, filterItems, FilterItem.LogicOp.AND);
            }
        }
        
        // Stays null when the filter has no fields.
        return resultFilterItems;
    }
    
    /**
     * Subclass hook called once at the end of initImpl, with the expanded referenced properties
     * and the AND-joined items of the filters still in the pushdown set.
     */
    protected abstract void innerInit(Map<String, Property> referenceDMPropertyMap, List<FilterItem> filterItems) throws AbstractDataSourceException, InterruptedException;

    protected boolean hasData = true;
}
