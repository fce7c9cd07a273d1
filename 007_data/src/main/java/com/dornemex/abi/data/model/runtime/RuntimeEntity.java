/*
 * Builds a runtime view of a design-time entity. The constructor wraps its sub-entity definitions
 * and properties in runtime objects, resolves input and output data types, and indexes properties
 * by name, keeping the non-calculated ones in a separate list and map. A later init call picks the
 * output properties, records which ones need type or enum conversion, and builds the output
 * MetaInfo. Filters take a separate path: reBuildFiltersInToOr may first rewrite IN and NOT_IN
 * items, then initFilter parses the entity's filter list and splits it into a pushdownable part
 * and a non-pushdownable part. Collections that init fills stay null until it has run.
 */
package com.dornemex.abi.data.model.runtime;

import com.fasterxml.jackson.core.type.TypeReference;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.domain.source.db.DataTypeToDesigningDataType;
import com.dornemex.abi.data.domain.unionsource.EntityExtractContext;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.FilterItem;
import com.dornemex.abi.data.model.designtime.Parild;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.designtime.formula.FormulaHelper;
import com.dornemex.abi.datasource.meta.DataType;
import com.dornemex.abi.datasource.meta.MetaInfo;
import com.dornemex.abi.datasource.spec.qs.QSDataSourceWriter;
import com.dornemex.abi.util.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.metric.reporter.cloudmetric.measurements.Measure;

/**
 * 运行时的实体类，按照AbstractEntity屏蔽了设计时的信息，按照对外实际的来做
 **/

public class RuntimeEntity {

    /**
     * Handed to the parsed filter in initFilter through bindRuntimeInfo, together with this entity
     * and the property map.
     */
    private UserContext userContext;
    /**
     * 应该与类型对应的entityId
     */
    private String ownerId;

    /**
     * Set by the constructor and replaceable through setSource. initFilter passes the current
     * value to the parsed filter, so any replacement must happen before initFilter is called.
     */
    private AbstractSource source;
    /**
     * 设计时的实体
     **/
    private AbstractEntity designtimeDataObject;

    /**
     * 全部的字段
     */
    private List<RuntimeProperty> allProperties;

    /**
     * Holds one RuntimeParild per Parild of the design-time entity, in the same order. It is never
     * null after construction and is empty when the entity has none.
     */
    private List<RuntimeParild> allParilds;

    /**
     * Keyed by RuntimeParild name. If two share a name, the map keeps the last one while the list
     * keeps both.
     */
    private Map<String, RuntimeParild> allParildMap;

    /**
     * Maps every property name, calculated ones included, to the associate name taken from the
     * design-time Property.
     */
    private Map<String, String> allAssociateNameMap;
    /***
     * 全部的字段map
     */
    private Map<String, RuntimeProperty> allPropertiesMap;

    /**
     * 输入的数据类型
     */
    private Map<String,DataType> allInputDataTypeMap;
    /**
     * 全部的原生字段，不可计算的字段
     */
    private List<RuntimeProperty> allPriProperties;

    /**
     * Has the same membership as allPriProperties: neither a calculation nor invalid4Union. It is
     * keyed by property name.
     */
    private Map<String, RuntimeProperty> allPriPropertyMap;

    /***
     * 标记选择的有效的原生数据源字段
     */
    private List<RuntimeProperty> selectedPriProperties;

    /**
     * 选择的字段map，key是字段的名称
     */
    private Map<String, RuntimeProperty> selectedPriPropertyMap;

    /**
     * 选择的字段的map，key是字段的associateName
     */
    private Map<String, RuntimeProperty> selectedPriAssociatePropertyMap;

    /**
     * 输出的字段， 可以构造输出的数据模型。
     */
    private List<RuntimeProperty> outputProperties;

    /**
     * 输出的计算字段.
     */
    private List<RuntimeProperty> outputCalculateProperties;

    /**
     * Filled by init with non-calculated, union-valid properties that either have an enum value
     * map or have different input and output types. Membership does not depend on
     * isSelectProperty. A property that meets both tests is added twice.
     */
    private List<RuntimeProperty> needToChangeTypeSelectedPriProperties;

    /***
     * 构造数据模型MetaInfo
     */
    private MetaInfo metaInfo;

    /**
     * 白名单中的字段
     */
    private Set<String> whitePropertySet;

    private QSDataSourceWriter dataSourcePersistentWriter;

    /**
     * Only stored and returned by this class; no method here reads it.
     */
    private RuntimeEntity sourceRuntimeEntity;

    private EntityExtractContext entityExtractContext;

    private AbstractEntity rootEntity;

    public EntityExtractContext getEntityExtractContext() {
        return entityExtractContext;
    }

    public void setEntityExtractContext(EntityExtractContext entityExtractContext) {
        this.entityExtractContext = entityExtractContext;
    }

    public UserContext getUserContext() {
        return userContext;
    }


    public RuntimeEntity getSourceRuntimeEntity() {
        return sourceRuntimeEntity;
    }

    public void setSourceRuntimeEntity(RuntimeEntity sourceRuntimeEntity) {
        this.sourceRuntimeEntity = sourceRuntimeEntity;
    }

    public AbstractEntity getRootEntity() {
        return rootEntity;
    }

    public void setRootEntity(AbstractEntity rootEntity) {
        this.rootEntity = rootEntity;
    }

    public RuntimeEntity getSubRuntimeEntity(String subEntityName, Set<String> whitePropertySet) {
        return null;
    }

    public QSDataSourceWriter getDataSourcePersistentWriter() {
        return dataSourcePersistentWriter;
    }

    public void setDataSourcePersistentWriter(QSDataSourceWriter dataSourcePersistentWriter) {
        this.dataSourcePersistentWriter = dataSourcePersistentWriter;
    }

    /**
     * Builds a new map on each call, keyed by associate name rather than by property name as the
     * other maps are. If two output properties share an associate name, the later one replaces the
     * earlier.
     */
    public Map<String, RuntimeProperty> getOutputPropertyMap() {
        Map<String, RuntimeProperty> resultMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(outputProperties)) {
            for (RuntimeProperty runtimeProperty : outputProperties) {
                resultMap.put(runtimeProperty.getAssociateName(), runtimeProperty);
            }
        }
        return resultMap;
    }

    /**
     * 无效的基础资料字段
     */
    private Map<String, Set<String>> invalidBaseDataProp = new HashMap<>();

    /**
     * Written only by initFilter. Both fields start null. initFilter resets them only once it
     * reaches the binding step, so an always-true or always-false prediction, or an invalid
     * filter, leaves any earlier values in place.
     */
    private IRuntimeFilter pushdownableFilter = null;
    private IRuntimeFilter unPushdownableFilter = null;
    /**
     * 计算字段map，key是字段的名称
     */
    private Map<String, RuntimeProperty> calculatePropertiesMap;

    /**
     * The order matters here. Sub-entities come first, then formula handling, then property
     * conversion, and the dependency links are built last because they are resolved through
     * allPropertiesMap.
     */
    public RuntimeEntity(AbstractEntity designtimeDataObject,
                         Set<String> whitePropertySet, AbstractSource source, UserContext userContext, String ownerId) {
        this.whitePropertySet = whitePropertySet;
        this.designtimeDataObject = designtimeDataObject;
        this.source = source;
        this.userContext = userContext;
        this.ownerId = ownerId;
        //sub entity
        allParilds = new ArrayList<>();
        allParildMap = new HashMap<>();
        // A null or empty Parild list leaves both collections empty rather than null.
        List<Parild> parilds = designtimeDataObject.getParilds();
        if (parilds != null && !parilds.isEmpty()) {
            for (Parild parild : parilds) {
                RuntimeParild runtimeParild = new RuntimeParild(parild);
                allParilds.add(runtimeParild);
                allParildMap.put(runtimeParild.getName(), runtimeParild);
            }
        }
        //首先把表达式处理了
        List<Property> allPropertyList = getPropertyList();
        // Runs once over the whole property list before any RuntimeProperty is created. Whatever
        // it sets on each Property is therefore already in place when the wrapper is built below.
        FormulaHelper.handleAll(allPropertyList);

        allProperties = new ArrayList<>(10);
        allPriProperties = new ArrayList<>(10);
        allPropertiesMap = new HashMap<>(16);
        allPriPropertyMap = new HashMap<>(16);
        allInputDataTypeMap = new HashMap<>(16);
        allAssociateNameMap = new HashMap<>(16);
        for (Property property : allPropertyList) {
            String propertyName = property.getName();
            // Both types are converted from design-time to runtime form. The input type comes from
            // getDataType and the output type from getOutputDataType; init compares the two to
            // decide whether a conversion is needed.
            DataType outputDataType =
                    DataTypeToDesigningDataType.designtimeToRuntime(property.getOutputDataType());
            DataType inputDataType =
                    DataTypeToDesigningDataType.designtimeToRuntime(property.getDataType());
            RuntimeProperty runtimeProperty = new RuntimeProperty(property);
            runtimeProperty.setDesigntimeDataObject(designtimeDataObject);
            runtimeProperty.setEntityName(designtimeDataObject.getName());
            runtimeProperty.setInputDataType(inputDataType);
            runtimeProperty.setOutputDataType(outputDataType);

            // Every property goes into the list. The maps are keyed by name, so with duplicate
            // names the list holds both entries while each map holds only the last.
            allProperties.add(runtimeProperty);
            allInputDataTypeMap.put(propertyName, inputDataType);
            allAssociateNameMap.put(propertyName, property.getAssociateName());
            allPropertiesMap.put(propertyName, runtimeProperty);
            // A property counts as a Pri property only when it is neither a calculation nor
            // invalid4Union; init applies the same test again.
            if (!runtimeProperty.isCalculation() && !runtimeProperty.isInvalid4Union()) {
                allPriProperties.add(runtimeProperty);
                allPriPropertyMap.put(propertyName, runtimeProperty);
            }

        }
        // Must run after the loop, because each dependency name is looked up in the now-complete
        // allPropertiesMap.
        buildPropDependency(allPropertyList);

    }

    /**
     * The constructor calls this, so the overridable method it delegates to runs before any
     * subclass fields are assigned.
     */
    private List<Property> getPropertyList(){
        return getAllPropertyToConvert();
    }


    /**
     * An override runs during construction and may rely only on designtimeDataObject, which is
     * assigned before this call. getColumnSize still counts the design-time list directly.
     */
    protected List<Property> getAllPropertyToConvert(){
        return designtimeDataObject.getProperties();
    }

    /**
     * Every call replaces all selection collections and the MetaInfo. A null or empty set means
     * every property is considered. Otherwise properties not named are skipped entirely. For
     * example, the set {"a","c"} over properties a, b, c leaves b out of the selection, the
     * type-change list, the calculation map and the output.
     */
    public void init(Set<String> outputPropertySetFromDataSource) {
        metaInfo = new MetaInfo();

        selectedPriProperties = new ArrayList<>();
        selectedPriPropertyMap = new HashMap<>();
        selectedPriAssociatePropertyMap = new HashMap<>();
        needToChangeTypeSelectedPriProperties = new ArrayList<>();
        outputCalculateProperties = new ArrayList<>();
        calculatePropertiesMap = new HashMap<>();

        outputProperties = new ArrayList<>();
        for (RuntimeProperty runtimeProperty : allProperties) {
            String columnName = runtimeProperty.getName();
            if(outputPropertySetFromDataSource!=null&&!outputPropertySetFromDataSource.isEmpty()){
                if (!outputPropertySetFromDataSource.contains(columnName)){
                    continue;
                }
            }

            DataType outputDataType = runtimeProperty.getOutputDataType();
            // This repeats the constructor's Pri test. Selection additionally needs
            // isSelectProperty, while the type-change checks below do not.
            if (!runtimeProperty.isCalculation() && !runtimeProperty.isInvalid4Union()) {
                if (runtimeProperty.isSelectProperty()) {
                    selectedPriProperties.add(runtimeProperty);
                    selectedPriPropertyMap.put(runtimeProperty.getName(), runtimeProperty);
                    selectedPriAssociatePropertyMap.put(runtimeProperty.getAssociateName(), runtimeProperty);
                }
                // Any non-null enum map counts, even an empty one.
                Map<String, String> enumValueMap = runtimeProperty.getEnumValue();
                if (enumValueMap != null) {
                    needToChangeTypeSelectedPriProperties.add(runtimeProperty);
                }
                DataType inputDataType = runtimeProperty.getInputDataType();
                if (!inputDataType.equals(outputDataType)) {
                    needToChangeTypeSelectedPriProperties.add(runtimeProperty);
                }

            }
            // Membership here depends on having an expression, not on isCalculation. The map is
            // keyed by column name.
            if (runtimeProperty.getExpr() != null) {
                outputCalculateProperties.add(runtimeProperty);
                calculatePropertiesMap.put(columnName, runtimeProperty);
            }
            // All three flags must allow output. The MetaInfo field and the outputProperties entry
            // are added together, so the two stay in the same order and size.
            if (!runtimeProperty.isInvalid4Parent() && runtimeProperty.isDataModelSupported() && runtimeProperty.isOutputSupported()) {
                metaInfo.addField(columnName, runtimeProperty.getAlias(), outputDataType, false,
                        runtimeProperty.getMaxPrecision());
                outputProperties.add(runtimeProperty);
            }
        }

    }

    /**
     * For each valid calculation with a non-empty dependency set, this replaces the
     * RuntimeProperty's dependencies with the runtime objects looked up by name. The list order
     * follows the Set's iteration order.
     */
    private void buildPropDependency(List<Property> properties) {
        for (Property property : properties) {
            if (property.isValidCalculation()) {
                Set<String> dependences = property.getDependences();
                if (dependences != null && !dependences.isEmpty()) {
                    String propertyName = property.getName();
                    RuntimeProperty runtimeProperty = allPropertiesMap.get(propertyName);
                    List<RuntimeProperty> dependencePropertys = new ArrayList<RuntimeProperty>(10);
                    for (String refPropertyName : dependences) {
                        dependencePropertys.add(allPropertiesMap.get(refPropertyName));
                    }
                    runtimeProperty.setDependences(dependencePropertys);
                }
            }
        }
    }

    /**
     * 解析JSON数组字符串，如 [ "A", "B" ]
     */
    private static List<String> convertToList(String jsonArray) {

        // Uses a shared Jackson ObjectMapper. Malformed JSON or any other parse failure is
        // rethrown unchecked, with the original exception as its cause.
        try {
            return Measure.objectMapper.readValue(jsonArray, new TypeReference<List<String>>() {
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Rewrites each IN filter into a chain of EQUAL items joined by OR, and each NOT_IN into
     * NOT_EQUAL items joined by AND, then replaces the entity's filter list. Example: IN
     * ["A","B","C"] with one left bracket, one right bracket and logic op AND becomes A (two left
     * brackets, OR), B (OR), C (two right brackets, AND). The first and last items carry the
     * original brackets plus one pair of the chain's own, so the chain stays one operand of the
     * items around it, and only the last carries the original logic op. An empty value array
     * drops the item entirely. Other operators pass through unchanged. Run this before initFilter
     * so that parseFilter sees the rewritten items.
     */
    public void reBuildFiltersInToOr() {
        // Items other than IN and NOT_IN are kept as the same objects. Generated items set only
        // the logic op, the brackets, compare type, property, value and compare op; the other
        // fields keep FilterItem's defaults.
        List<FilterItem> convertCompletedFilterItems = new ArrayList<>();
        for (FilterItem filterItem : designtimeDataObject.getFilters()) {

            if (filterItem.getCompareOp().equals(FilterItem.CompareOp.IN)) {
                List<String> values = convertToList(filterItem.getValue());

                for (int i = 0; i < values.size(); i++) {
                    FilterItem temFilteritem = new FilterItem();
                    temFilteritem.setLogicOp(FilterItem.LogicOp.OR);

                    // With a single value, the first and last branches both apply. IN ["A"] with
                    // op AND therefore becomes one EQUAL item A carrying both extra brackets and
                    // AND.
                    if (i == 0) {
                        temFilteritem.setLeftBracketCount(filterItem.getLeftBracketCount() + 1);

                    }
                    if (i == values.size() - 1) {
                        temFilteritem.setRightBracketCount(filterItem.getRightBracketCount() + 1);
                        temFilteritem.setLogicOp(filterItem.getLogicOp());
                    }

                    temFilteritem.setCompareType(filterItem.getCompareType());
                    temFilteritem.setProperty(filterItem.getProprety());
                    temFilteritem.setValue(values.get(i));
                    temFilteritem.setCompareOp(FilterItem.CompareOp.EQUAL);
                    convertCompletedFilterItems.add(temFilteritem);
                }

            } else if (filterItem.getCompareOp().equals(FilterItem.CompareOp.NOT_IN)) {
                // The chain uses AND so that every NOT_EQUAL must hold. NOT_IN ["X","Y"] with op
                // OR becomes X (one extra left bracket, AND) and Y (one extra right bracket, OR).
                List<String> values = convertToList(filterItem.getValue());

                for (int i = 0; i < values.size(); i++) {
                    FilterItem temFilteritem = new FilterItem();
                    temFilteritem.setLogicOp(FilterItem.LogicOp.AND);

                    if (i == 0) {
                        temFilteritem.setLeftBracketCount(filterItem.getLeftBracketCount() + 1);

                    }
                    if (i == values.size() - 1) {
                        temFilteritem.setRightBracketCount(filterItem.getRightBracketCount() + 1);
                        temFilteritem.setLogicOp(filterItem.getLogicOp());
                    }

                    temFilteritem.setCompareType(filterItem.getCompareType());
                    temFilteritem.setProperty(filterItem.getProprety());
                    temFilteritem.setValue(values.get(i));
                    temFilteritem.setCompareOp(FilterItem.CompareOp.NOT_EQUAL);
                    convertCompletedFilterItems.add(temFilteritem);
                }

            } else {
                convertCompletedFilterItems.add(filterItem);
            }
        }
        // Replaces the list on the design-time entity itself, so getFilters, initFilter and any
        // holder of that entity see the rewritten list. A second call finds no IN or NOT_IN items
        // and leaves the items unchanged.
        designtimeDataObject.setFilters(convertCompletedFilterItems);
    }

    /**
     * Parses the entity's current filter list, checks it against all property names, binds it to
     * this entity, then collects the pushdownable and non-pushdownable parts. Each part is joined
     * with AND into a single filter, or left null when it is empty.
     */
    public <T extends CompareFilter, K extends LogicalFilter> void initFilter(Class<T> compareFilterClass,
                                                                              Class<K> logicalFilterClass,
                                                                              RuntimeFilterUtil.Prediction prediction) {
        IRuntimeFilter filter = RuntimeFilterUtil.parseFilter(
                designtimeDataObject.getFilters(),
                compareFilterClass,
                logicalFilterClass, prediction
        );
        // The prediction is filled in by parseFilter. Either constant outcome returns before the
        // stored filters are touched.
        if (prediction.isAlwaysFalse()) {
            return;
        }
        if (prediction.isAlwaysTrue()) {
            return;
        }
        List<IRuntimeFilter> pushDownFilters = new ArrayList<>();
        List<IRuntimeFilter> unPushDownFilters = new ArrayList<>();

        if (filter != null) {
            // Validates against every property name, calculated ones included; an invalid result
            // skips binding and collection.
            filter.check(allPropertiesMap.keySet());
            if (!filter.isInvalid()) {
                filter.setSource(source);
                // Binding happens before collection, so each collected part carries the source,
                // the user context and this entity.
                filter.bindRuntimeInfo(userContext, this, allPropertiesMap);
                //先获取可下推的
                filter.collectPushDownFilter(pushDownFilters);
                //再获取不可下推的
                filter.collectUnPushdownableFilter(unPushDownFilters);

                pushdownableFilter = null;
                if (!pushDownFilters.isEmpty()) {


                    // A single part is used as is, with no logical wrapper.
                    if (pushDownFilters.size() == 1) {
                        pushdownableFilter = pushDownFilters.get(0);
                    } else if (pushDownFilters.size() >= 2) {

                        try {
                            // newInstance needs an accessible no-argument constructor, and any
                            // failure is rethrown unchecked. The fold is left-deep: four filters
                            // f0 to f3 become ((f0 AND f1) AND f2) AND f3.
                            K logicalFilter = logicalFilterClass.newInstance();
                            logicalFilter.setLeft(pushDownFilters.get(0));
                            logicalFilter.setOp(FilterItem.LogicOp.AND);
                            logicalFilter.setRight(pushDownFilters.get(1));
                            for (int index = 2; index < pushDownFilters.size(); index++) {

                                K logicalFilter2 = logicalFilterClass.newInstance();
                                logicalFilter2.setLeft(logicalFilter);
                                logicalFilter2.setOp(FilterItem.LogicOp.AND);
                                logicalFilter2.setRight(pushDownFilters.get(index));
                                logicalFilter = logicalFilter2;
                            }
                            pushdownableFilter = logicalFilter;
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }

                    }
                }
                // Uses the same left-deep AND folding as the pushdownable side, built from the
                // same logicalFilterClass.
                unPushdownableFilter = null;
                if (!unPushDownFilters.isEmpty()) {

                    if (unPushDownFilters.size() == 1) {
                        unPushdownableFilter = unPushDownFilters.get(0);
                    } else if (unPushDownFilters.size() >= 2) {

                        try {
                            K logicalFilter = logicalFilterClass.newInstance();
                            logicalFilter.setLeft(unPushDownFilters.get(0));
                            logicalFilter.setOp(FilterItem.LogicOp.AND);
                            logicalFilter.setRight(unPushDownFilters.get(1));
                            for (int index = 2; index < unPushDownFilters.size(); index++) {

                                K logicalFilter2 = logicalFilterClass.newInstance();
                                logicalFilter2.setLeft(logicalFilter);
                                logicalFilter2.setOp(FilterItem.LogicOp.AND);
                                logicalFilter2.setRight(unPushDownFilters.get(index));
                                logicalFilter = logicalFilter2;
                            }
                            unPushdownableFilter = logicalFilter;
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                }

            }
        }
    }

    /**
     * Null until initFilter collects at least one pushdownable part.
     */
    public IRuntimeFilter getPushdownableFilter() {
        return pushdownableFilter;
    }

    public IRuntimeFilter getUnPushdownableFilter() {
        return unPushdownableFilter;
    }


    public AbstractSource getSource() {
        return source;
    }

    public void setSource(AbstractSource source) {
        this.source = source;
    }

    public MetaInfo getMetaInfo() {
        return metaInfo;
    }

    public String getOwnerId() {
        return ownerId;
    }


    public List<RuntimeParild> getAllParilds() {
        return allParilds;
    }

    public Map<String, RuntimeParild> getAllParildMap() {
        return allParildMap;
    }

    public List<RuntimeProperty> getAllProperties() {
        return allProperties;
    }

    public Map<String, RuntimeProperty> getAllPropertiesMap() {
        return allPropertiesMap;
    }

    public  Map<String, String> getAllAssociateNameMap(){
        return allAssociateNameMap;
    }

    public  Map<String, DataType> getAllInputDataTypeMap(){
        return allInputDataTypeMap;
    }

    public List<RuntimeProperty> getAllPriProperties() {
        return allPriProperties;
    }

    public Map<String, RuntimeProperty> getAllPriPropertyMap() {
        return allPriPropertyMap;
    }

    public Map<String, RuntimeProperty> getSelectedPriPropertyMap() {
        return selectedPriPropertyMap;
    }

    public Map<String, RuntimeProperty> getSelectedPriAssociatePropertyMap() {
        return selectedPriAssociatePropertyMap;
    }

    public List<RuntimeProperty> getSelectedPriProperties() {
        return selectedPriProperties;
    }

    public List<RuntimeProperty> getNeedToChangeTypeSelectedPriProperties() {
        return needToChangeTypeSelectedPriProperties;
    }

    public List<RuntimeProperty> getOutputProperties() {
        return outputProperties;
    }

    public List<RuntimeProperty> getOutputCalculateProperties() {
        return outputCalculateProperties;
    }

    public Map<String, RuntimeProperty> getCalculatePropertiesMap() {
        return calculatePropertiesMap;
    }

    public Set<String> getWhitePropertySet() {
        return whitePropertySet;
    }

    /**
     * Returns the same design-time object that reBuildFiltersInToOr updates.
     */
    public AbstractEntity getOrinalEntity() {
        return designtimeDataObject;
    }

    public String getAssociateName() {
        return designtimeDataObject.getAssociateName();
    }

    public String getName() {
        return designtimeDataObject.getName();
    }

    public String getAlias() {
        return designtimeDataObject.getAlias();
    }

    /**
     * Returns the live map instance, so changes made by one caller are seen by every later caller.
     */
    public Map<String, Set<String>> getInvalidBaseFlexDatas() {
        return invalidBaseDataProp;
    }

    /**
     * Counts the design-time property list directly rather than allProperties, so it can differ
     * when getAllPropertyToConvert is overridden.
     */
    public int getColumnSize() {
        return designtimeDataObject.getProperties().size();
    }

    public boolean isUnionUnitEntity() {
        return designtimeDataObject.isUnionUnitEntity();
    }

    /**
     * 获取过滤条件
     */
    public List<FilterItem> getFilters() {
        // Reads the design-time list on every call, so it reflects any rewrite made by
        // reBuildFiltersInToOr.
        return this.designtimeDataObject.getFilters();
    }

    /**
     * Returns null unless the design-time object is an Entity; otherwise the lookup is delegated
     * to that Entity.
     */
    public <T> T getExtension(Class<T> tClass) {
        if (designtimeDataObject instanceof Entity) {
            Entity entity = (Entity) designtimeDataObject;
            return entity.getExtension(tClass);
        }
        return null;
    }
}
