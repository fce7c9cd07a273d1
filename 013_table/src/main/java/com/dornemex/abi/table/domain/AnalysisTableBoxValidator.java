/*
 * Checks an analysis table box before it is saved, and throws the first matching
 * AnalysisTableValidationException constant when a rule fails. validate is the entry point. It
 * runs the private checks in a fixed order: basic presence, source types, name lengths, per-field
 * references, lookups, filters, a field dependency cycle search, a table-level cycle check through
 * the resolver, and last a formula pass over copied properties. Source IDs are collected once from
 * the box and shared by the field and lookup checks. Field names of each referenced source table
 * or analysis table are loaded through the two injected domain objects. A static helper maps a
 * data type to the aggregation functions it allows.
 */
package com.dornemex.abi.table.domain;

import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.DesigningDataType;
import com.dornemex.abi.data.model.designtime.FilterItem;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.designtime.SourceTableBox;
import com.dornemex.abi.data.model.designtime.SourceType;
import com.dornemex.abi.data.model.designtime.analysis.AggregationType;
import com.dornemex.abi.data.model.designtime.analysis.AnalysisEntity;
import com.dornemex.abi.data.model.designtime.analysis.AnalysisLookup;
import com.dornemex.abi.data.model.designtime.analysis.AnalysisProperty;
import com.dornemex.abi.data.model.designtime.analysis.AnalysisTableBox;
import com.dornemex.abi.data.model.designtime.analysis.RefProperty;
import com.dornemex.abi.data.model.designtime.formula.FormulaHelper;
import com.dornemex.abi.table.analysis.AnalysisTableDependencyResolver;
import com.dornemex.abi.table.analysis.TableEntitySource;
import com.dornemex.abi.table.exception.AnalysisTableValidationException;
import com.dornemex.abi.util.LogUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 看板表模型校验器
 * 在保存看板表到数据库之前进行合法性检查
 */
public class AnalysisTableBoxValidator {

    // 校验常量
    private static final int MAX_NAME_LENGTH = 50;
    private static final int MAX_FIELD_COUNT = 50;
    /**
     * Captures the text between square brackets, so the formula "[Price]*[Qty]" yields the
     * references Price and Qty. A group runs up to the first closing bracket, so "[a[b]]" yields
     * "a[b".
     */
    private static final Pattern FORMULA_REF_PATTERN = Pattern.compile("\\[([^\\]]+)\\]");

    // 环检测颜色常量
    private static final int WHITE = 0; // 未访问
    /**
     * A GRAY node is on the current search path, so reaching a GRAY node again means the
     * references form a loop.
     */
    private static final int GRAY = 1;  // 处理中
    /**
     * A BLACK node and everything reachable from it have been searched without finding a loop, so
     * the node is never searched again.
     */
    private static final int BLACK = 2; // 已完成

    // 依赖的 Domain 对象（加载源表字段及看板表依赖检测需要）
    private final SourceTableDomain sourceTableDomain;
    private final AnalysisTableDomain analysisTableDomain;

    /**
     * Either domain may be null. The source-field loader then skips the source kind that needs it,
     * and the table-level cycle check returns without checking.
     */
    public AnalysisTableBoxValidator(SourceTableDomain sourceTableDomain,
                                     AnalysisTableDomain analysisTableDomain) {
        this.sourceTableDomain = sourceTableDomain;
        this.analysisTableDomain = analysisTableDomain;
    }

    /**
     * 聚合函数约束矩阵（定义在类中）
     */
    private static final EnumSet<AggregationType> STRING_AGGREGATIONS =
            EnumSet.of(AggregationType.FIRST_VALUE, AggregationType.COUNT, AggregationType.DISTINCT_COUNT);

    /**
     * Numbers allow all seven functions, while strings allow only the three that do not need
     * arithmetic or ordering.
     */
    private static final EnumSet<AggregationType> NUMBER_AGGREGATIONS =
            EnumSet.of(
                    AggregationType.FIRST_VALUE,
                    AggregationType.SUM,
                    AggregationType.COUNT,
                    AggregationType.DISTINCT_COUNT,
                    AggregationType.AVG,
                    AggregationType.MAX,
                    AggregationType.MIN
            );

    /**
     * Date-times allow ordering (MAX, MIN) but not SUM or AVG, which gives five functions.
     */
    private static final EnumSet<AggregationType> DATETIME_AGGREGATIONS =
            EnumSet.of(
                    AggregationType.FIRST_VALUE,
                    AggregationType.COUNT,
                    AggregationType.DISTINCT_COUNT,
                    AggregationType.MAX,
                    AggregationType.MIN
            );

    /**
     * 原子化校验入口
     * 按顺序执行各项校验，任一阻断项失败即抛出异常。
     *
     * @param box 看板表模型盒子
     * @param subjectId 主题ID（用于环检测）
     * @throws AnalysisTableValidationException 校验失败时抛出
     */
    public void validate(AnalysisTableBox box, String subjectId) throws AnalysisTableValidationException {
        // A null box or entity is rejected before any other step, so every later step can
        // dereference the entity directly.
        if (box == null || box.getEntity() == null) {
            throw AnalysisTableValidationException.ENTITY_EMPTY;
        }

        // The first failing check wins, so the order decides which error the caller sees. For
        // example, two fields whose formulas reference each other are reported as
        // CALC_FIELD_CIRCULAR_REF by step 8 before step 10 ever compiles them. validateSources
        // also runs before collectSourceIds, so every collected ID is non-blank.
        AnalysisEntity entity = box.getEntity();

        // 1. 基础非空校验
        validateBasic(box, entity);

        // 2. 数据源类型校验
        validateSources(box);

        // 3. 收集 sourceId 集合用于后续校验
        Set<String> sourceIds = collectSourceIds(box);

        // 4. 名称长度校验
        validateLimits(entity);

        // 5. 字段唯一性校验
        validateProperties(box, entity, sourceIds, subjectId);

        // 6. 关联引用校验
        validateLookups(entity, sourceIds);

        // 7. 分组过滤校验
        validateFilters(entity);

        // 8. 计算字段循环引用检测
        validateCalcFieldDependencies(entity);

        // 9. 看板表循环依赖检测
        validateTableCircularRef(subjectId);

        // 10. 公式合法性校验
        validateCalcFieldFormulas(entity);
    }

    // ========== 单个校验方法 ==========

    /**
     * 基础非空校验
     */
    private void validateBasic(AnalysisTableBox box, AnalysisEntity entity)
            throws AnalysisTableValidationException {
        // isEmpty trims, so a name made only of spaces counts as empty.
        if (isEmpty(entity.getName())) {
            throw AnalysisTableValidationException.NAME_EMPTY;
        }

        List<AbstractSource> sources = box.getSources();
        // A null source list and an empty one are treated alike.
        if (sources == null || sources.isEmpty()) {
            throw AnalysisTableValidationException.NO_SOURCE;
        }

        List<Property> properties = entity.getProperties();
        if (properties == null || properties.isEmpty()) {
            throw AnalysisTableValidationException.NO_SELECTED_FIELD;
        }

        // 至少一个字段被勾选
        boolean hasSelected = false;
        // Having properties is not enough; at least one must be selected. Three properties that
        // are all unselected still give NO_SELECTED_FIELD.
        for (Property p : properties) {
            if (p.isSelected()) {
                hasSelected = true;
                break;
            }
        }
        if (!hasSelected) {
            throw AnalysisTableValidationException.NO_SELECTED_FIELD;
        }

        // 字段别名唯一性
        Set<String> aliasSet = new HashSet<>();
        // Null aliases are skipped here and are reported as FIELD_ALIAS_EMPTY later in
        // validateProperties. The comparison is exact String equality, so "Amount" and "amount" do
        // not clash.
        for (Property p : properties) {
            if (p.getAlias() != null && !aliasSet.add(p.getAlias())) {
                throw AnalysisTableValidationException.FIELD_ALIAS_DUPLICATE;
            }
        }
    }

    /**
     * 名称长度校验
     */
    private void validateLimits(AnalysisEntity entity) throws AnalysisTableValidationException {
        // The limit is inclusive: an alias of 50 characters passes and one of 51 fails. length
        // counts UTF-16 code units, so each common Chinese character counts as one.
        if (entity.getAlias() != null && entity.getAlias().length() > MAX_NAME_LENGTH) {
            throw AnalysisTableValidationException.NAME_TOO_LONG;
        }

        List<Property> properties = entity.getProperties();
        if (properties != null) {
            for (Property p : properties) {
                // This runs before validateProperties, so an over-long alias is reported even when
                // an earlier property has an empty name.
                if (p.getAlias() != null && p.getAlias().length() > MAX_NAME_LENGTH) {
                    throw AnalysisTableValidationException.FIELD_ALIAS_TOO_LONG;
                }
            }
        }
    }

    /**
     * 数据源类型校验
     */
    private void validateSources(AnalysisTableBox box) throws AnalysisTableValidationException {
        List<AbstractSource> sources = box.getSources();
        // When reached from validate, a null list has already been rejected by validateBasic.
        if (sources == null) return;

        for (AbstractSource source : sources) {
            // A null element or a source without a type fails before any ID check.
            if (source == null || source.getType() == null) {
                throw AnalysisTableValidationException.SOURCE_TYPE_EMPTY;
            }

            // sourceId 非空校验（TableEntitySource 及其子类）
            if (source instanceof TableEntitySource) {
                TableEntitySource tes = (TableEntitySource) source;
                if (isEmpty(tes.getId())) {
                    throw AnalysisTableValidationException.SOURCE_ID_EMPTY;
                }
            }
        }
    }

    /**
     * 字段唯一性 + sourceId + 公式字段引用合法性 + 非计算字段 associateName 校验
     */
    private void validateProperties(AnalysisTableBox box, AnalysisEntity entity,
                                     Set<String> sourceIds, String subjectId)
            throws AnalysisTableValidationException {
        // The lookup IDs and the sourceId-to-field-names map are built once, before the loop.
        // Building the map can itself throw ENTITY_NOT_FOUND, and a source whose fields could not
        // be loaded gets no map entry.
        List<Property> properties = entity.getProperties();
        if (properties == null) return;

        // 收集关联配置 ID
        Set<String> lookupIds = collectLookupIds(entity);

        // 预加载所有源表/看板表的字段名映射（sourceId → 字段名集合）
        Map<String, Set<String>> sourceFieldsMap = loadSourceFieldsMap(box, subjectId);

        Set<String> seenAliases = new HashSet<>();

        // Checks stop at the first failing property. The alias set repeats the uniqueness test
        // from validateBasic, now that null and blank aliases are rejected.
        for (Property p : properties) {
            // 字段名非空
            if (isEmpty(p.getName())) {
                throw AnalysisTableValidationException.FIELD_NAME_EMPTY;
            }

            // 字段别名非空
            if (isEmpty(p.getAlias())) {
                throw AnalysisTableValidationException.FIELD_ALIAS_EMPTY;
            }

            // 字段别名唯一性（再次检查，从字段维度）
            if (!seenAliases.add(p.getAlias())) {
                throw AnalysisTableValidationException.FIELD_ALIAS_DUPLICATE;
            }

            // AnalysisProperty 校验
            if (p instanceof AnalysisProperty) {
                AnalysisProperty ap = (AnalysisProperty) p;

                // sourceId 非空时验证引用存在
                if (!isEmpty(ap.getSourceId())) {
                    // sourceIds holds only the IDs of TableEntitySource sources, so a property
                    // that points at any other source kind fails here.
                    if (!sourceIds.contains(ap.getSourceId())) {
                        throw AnalysisTableValidationException.SOURCE_REF_NOT_FOUND;
                    }

                    // 非计算字段 associateName 存在校验：AnalysisProperty 字段名必须在对应源表中存在
                    Set<String> sourceFields = sourceFieldsMap.get(ap.getSourceId());
                    // A missing map entry skips the name check. An entry with an empty set, such
                    // as a source table model that loaded as null, rejects every non-blank
                    // associateName. The comparison uses the source's field names, not its
                    // aliases.
                    if (sourceFields != null && !isEmpty(ap.getAssociateName())) {
                        if (!sourceFields.contains(ap.getAssociateName())) {
                            throw AnalysisTableValidationException.FIELD_NOT_IN_SOURCE;
                        }
                    }
                }

                // lookupId 非空时验证引用存在
                if (!isEmpty(ap.getLookupId())) {
                    // A lookupId must equal the non-null ID of one of this entity's own lookups.
                    if (!lookupIds.contains(ap.getLookupId())) {
                        throw AnalysisTableValidationException.LOOKUP_REF_NOT_FOUND;
                    }
                }
            }

            // 公式/计算字段校验
            if (p.getFormula() != null && p.getFormula().trim().isEmpty()) {
                // A null formula passes. Only a formula made entirely of whitespace, such as "  ",
                // is rejected here; what the formula says is checked later in
                // validateCalcFieldFormulas.
                throw AnalysisTableValidationException.FORMULA_EMPTY;
            }
        }
    }

    /**
     * 关联引用校验
     */
    private void validateLookups(AnalysisEntity entity, Set<String> sourceIds)
            throws AnalysisTableValidationException {
        List<AnalysisLookup> lookups = entity.getLookups();
        if (lookups == null || lookups.isEmpty()) return;

        // Match values are compared against property names, not aliases.
        Set<String> propertyNames = collectPropertyNames(entity);

        for (AnalysisLookup lookup : lookups) {
            // id 非空
            if (isEmpty(lookup.getId())) {
                throw AnalysisTableValidationException.LOOKUP_ID_EMPTY;
            }

            // sourceId 非空
            if (isEmpty(lookup.getSourceId())) {
                throw AnalysisTableValidationException.LOOKUP_NO_SOURCE;
            }

            // sourceId 在数据源列表中存在
            if (!sourceIds.contains(lookup.getSourceId())) {
                // The lookup's source must be one of the collected TableEntitySource IDs, the same
                // rule that applies to property sourceIds.
                throw AnalysisTableValidationException.LOOKUP_SOURCE_NOT_FOUND;
            }

            // 引用属性非空
            List<RefProperty> refProperties = lookup.getRefProperties();
            if (refProperties == null || refProperties.isEmpty()) {
                throw AnalysisTableValidationException.LOOKUP_NO_REF_PROPERTY;
            }

            // Each ref property needs both a property name and an aggregation. These names later
            // become dependency edges in buildFieldDependencyGraph.
            for (RefProperty rp : refProperties) {
                // property 非空
                if (isEmpty(rp.getProperty())) {
                    throw AnalysisTableValidationException.LOOKUP_REF_PROPERTY_EMPTY;
                }

                // aggregation 非空
                if (rp.getAggregation() == null) {
                    throw AnalysisTableValidationException.LOOKUP_AGGREGATION_EMPTY;
                }
            }

            // 匹配条件非空
            List<FilterItem> matchFilters = lookup.getMatchFilters();
            if (matchFilters == null || matchFilters.isEmpty()) {
                throw AnalysisTableValidationException.LOOKUP_NO_MATCH_FILTER;
            }

            // A null compareOp is accepted just like EQUAL; any other operator fails.
            for (FilterItem mf : matchFilters) {
                // match 运算符仅支持等于
                if (mf.getCompareOp() != null &&
                        mf.getCompareOp() != FilterItem.CompareOp.EQUAL) {
                    throw AnalysisTableValidationException.LOOKUP_MATCH_OP_UNSUPPORTED;
                }

                // 匹配字段在看板表属性中存在
                if (!isEmpty(mf.getValue()) && !propertyNames.contains(mf.getValue())) {
                    // A blank value skips this check. Otherwise the value must equal a property
                    // name, e.g. "customer_id" must be the name of a property of this entity.
                    throw AnalysisTableValidationException.LOOKUP_MATCH_FIELD_NOT_FOUND;
                }
            }
        }
    }

    /**
     * 分组过滤校验（筛选字段引用合法性）
     */
    private void validateFilters(AnalysisEntity entity) throws AnalysisTableValidationException {
        List<FilterItem> filters = entity.getFilters();
        if (filters == null || filters.isEmpty()) return;

        // As with lookups, filters refer to properties by name, not by alias.
        Set<String> propertyNames = collectPropertyNames(entity);

        for (FilterItem filter : filters) {
            // 过滤字段非空且在属性集中存在
            String fieldName = filter.getProprety();
            // A blank field name and an unknown field name fail with the same error.
            if (isEmpty(fieldName) || !propertyNames.contains(fieldName)) {
                throw AnalysisTableValidationException.FILTER_FIELD_NOT_FOUND;
            }

            // 过滤值非空（运算符不为 NULL/NOT_NULL 时）
            if (filter.getCompareOp() != null
                    && filter.getCompareOp() != FilterItem.CompareOp.NULL
                    && filter.getCompareOp() != FilterItem.CompareOp.NOT_NULL) {
                // NULL and NOT_NULL take no operand, so only the other non-null operators need a
                // non-blank value. When the operator is null, the value is not checked.
                if (isEmpty(filter.getValue())) {
                    throw AnalysisTableValidationException.FILTER_VALUE_EMPTY;
                }
            }
        }
    }

    /**
     * 构建字段依赖图
     * 正则提取公式中的 [字段名] 引用及关联字段的引用属性，构建有向图
     *
     * @param entity 看板表实体
     * @return 字段依赖图（字段名 → 依赖字段名集合）
     */
    private Map<String, Set<String>> buildFieldDependencyGraph(AnalysisEntity entity) {
        Map<String, Set<String>> graph = new HashMap<>();
        List<Property> properties = entity.getProperties();
        if (properties == null) return graph;

        // 构建 lookupId -> AnalysisLookup 的映射，用于查找关联字段的引用属性
        Map<String, AnalysisLookup> lookupMap = new HashMap<>();
        // Lookups without an ID are left out of the map. validateProperties has already rejected
        // any property whose lookupId matches no lookup, so every lookupId reaching this point
        // resolves.
        if (entity.getLookups() != null) {
            for (AnalysisLookup lookup : entity.getLookups()) {
                if (lookup.getId() != null) {
                    lookupMap.put(lookup.getId(), lookup);
                }
            }
        }

        for (Property p : properties) {
            // Only AnalysisProperty instances get outgoing edges. Other Property kinds, and names
            // that match no property, can still appear as targets when some field references them.
            if (!(p instanceof AnalysisProperty)) continue;
            AnalysisProperty ap = (AnalysisProperty) p;
            String fieldName = ap.getName();
            if (fieldName == null) continue;

            Set<String> deps = new HashSet<>();

            // 正则提取公式中的 [字段名] 引用
            if (ap.getFormula() != null) {
                // Each bracketed reference becomes an edge from this field's name. For example,
                // field Total with formula "[Price]*[Qty]" gets Total → {Price, Qty}, and repeated
                // references collapse in the set.
                Matcher matcher = FORMULA_REF_PATTERN.matcher(ap.getFormula());
                while (matcher.find()) {
                    deps.add(matcher.group(1));
                }
            }

            // 关联字段依赖其关联配置引用的字段
            if (!isEmpty(ap.getLookupId())) {
                // A lookup-backed field depends on the names of its lookup's ref properties. Field
                // X with lookup L, whose refProperties are Amount and Count, gets X → {Amount,
                // Count}.
                AnalysisLookup lookup = lookupMap.get(ap.getLookupId());
                if (lookup != null && lookup.getRefProperties() != null) {
                    for (RefProperty rp : lookup.getRefProperties()) {
                        if (rp.getProperty() != null) {
                            deps.add(rp.getProperty());
                        }
                    }
                }
            }

            // Fields without references are not stored as keys. They still enter the cycle search
            // when another field depends on them.
            if (!deps.isEmpty()) {
                graph.put(fieldName, deps);
            }
        }

        return graph;
    }

    /**
     * 计算字段循环引用检测
     * 使用 DFS 检测字段依赖图中是否存在环
     *
     * @param entity 看板表实体
     * @throws AnalysisTableValidationException 检测到循环引用时抛出
     */
    private void validateCalcFieldDependencies(AnalysisEntity entity)
            throws AnalysisTableValidationException {
        Map<String, Set<String>> graph = buildFieldDependencyGraph(entity);
        // With no edges at all, no cycle is possible.
        if (graph.isEmpty()) return;

        // 收集所有节点（包括仅作为被依赖项出现的节点）
        Set<String> allNodes = new HashSet<>(graph.keySet());
        // Names that appear only as dependencies also need a colour entry. Otherwise color.get in
        // the loop below would return null, and comparing it with WHITE would unbox null and
        // throw.
        for (Set<String> deps : graph.values()) {
            allNodes.addAll(deps);
        }

        Map<String, Integer> color = new HashMap<>();
        for (String node : allNodes) {
            color.put(node, WHITE);
        }

        // Starting from every node that is still WHITE covers parts of the graph that are not
        // connected to each other. Nodes turned BLACK by an earlier search are skipped.
        for (String node : allNodes) {
            if (color.get(node) == WHITE && dfsDetectFieldCycle(node, graph, color)) {
                throw AnalysisTableValidationException.CALC_FIELD_CIRCULAR_REF;
            }
        }
    }

    private boolean dfsDetectFieldCycle(String node, Map<String, Set<String>> graph,
                                         Map<String, Integer> color) {
        // Example: A = "[B]+1" and B = "[A]*2" give A → {B} and B → {A}. Starting at A, A turns
        // GRAY, then B turns GRAY, then B's neighbour A is found GRAY, so true is returned. A
        // field that references itself, such as A = "[A]", is caught on its first neighbour.
        color.put(node, GRAY);
        Set<String> neighbors = graph.get(node);
        if (neighbors != null) {
            for (String neighbor : neighbors) {
                Integer neighborColor = color.get(neighbor);
                // An absent entry counts as unvisited. Within this validator every neighbour was
                // coloured beforehand, so this only matters for other callers.
                if (neighborColor == null) neighborColor = WHITE;
                if (neighborColor == GRAY) {
                    return true; // 回边，形成环
                }
                // Recursion goes one level deeper for each step along a reference chain, so the
                // stack depth equals the longest chain of field references.
                if (neighborColor == WHITE && dfsDetectFieldCycle(neighbor, graph, color)) {
                    return true;
                }
            }
        }
        // The node turns BLACK only after all its neighbours finish, so a second path can reach it
        // without a false loop. With A → {B, C} and B → {C}, C is already BLACK when A reaches it
        // directly.
        color.put(node, BLACK);
        return false;
    }

    /**
     * 看板表循环依赖检测（调用 AnalysisTableDependencyResolver）
     */
    private void validateTableCircularRef(String subjectId) throws AnalysisTableValidationException {
        // Without an analysis table domain there is no resolver, and this check is skipped.
        if (analysisTableDomain == null) return;
        AnalysisTableDependencyResolver resolver =
                analysisTableDomain.createDependencyResolver();
        // Only the subject ID goes to the resolver; the box being validated is not passed in. A
        // null or empty list means no cycle was found.
        List<String> cycle = resolver.detectCycle(subjectId);
        if (cycle != null && !cycle.isEmpty()) {
            throw AnalysisTableValidationException.TABLE_CIRCULAR_REF;
        }
    }

    /**
     * 公式/计算字段校验
     * 对字段副本执行公式处理，验证公式是否合法。
     */
    private void validateCalcFieldFormulas(AnalysisEntity entity)
            throws AnalysisTableValidationException {
        List<Property> properties = entity.getProperties();
        // With no properties there is nothing to compile.
        if (properties == null || properties.isEmpty()) return;

        // 检查是否有计算字段
        boolean hasCalcField = false;
        // If no property is a calculation, the copying and the FormulaHelper pass are skipped
        // entirely.
        for (Property p : properties) {
            if (p.isCalculation()) {
                hasCalcField = true;
                break;
            }
        }
        if (!hasCalcField) return;

        // 创建公式处理所需的上下文
        List<Property> propsCopy = new ArrayList<>(properties.size());
        // FormulaHelper receives the createCopy results, not the entity's own Property objects.
        for (Property p : properties) {
            propsCopy.add(p.createCopy());
        }

        Map<String, Property> propertiesMap = new HashMap<>();
        // Each copy is registered under its name and, when different, also under its alias. Keys
        // are written in list order, so if one property's alias equals another property's name,
        // the later property in the list owns that key.
        for (Property p : propsCopy) {
            if (p.getName() != null) {
                propertiesMap.put(p.getName(), p);
            }
            if (p.getAlias() != null && !p.getAlias().equals(p.getName())) {
                propertiesMap.put(p.getAlias(), p);
            }
        }

        // 执行公式处理，之后通过 Property.isValidCalculation() 识别公式错误
        FormulaHelper.handleAll(propsCopy, propertiesMap);

        // 检查每个计算字段是否有编译错误
        for (Property p : propsCopy) {
            // isValidCalculation is read only after handleAll has processed every copy. The first
            // calculation field that is still not valid stops the validation.
            if (p.isCalculation() && !p.isValidCalculation()) {
                throw AnalysisTableValidationException.CALC_FIELD_FORMULA_INVALID;
            }
        }
    }

    // ========== 辅助方法 ==========

    // 占位实现：始终返回空 map
    private Map<String, Set<String>> loadSourceFieldsMap(AnalysisEntity entity) {
        Map<String, Set<String>> result = new HashMap<>();

        if (entity.getProperties() == null) return result;

        return result;
    }

    /**
     * 通过源表/看板表 ID 加载字段名集合
     * 用于校验 AnalysisProperty 的 associateName 是否在对应源表中存在
     *
     * @param box      看板表模型盒子
     * @param subjectId 主题ID
     * @return sourceId → 字段名集合 的映射
     */
    private Map<String, Set<String>> loadSourceFieldsMap(AnalysisTableBox box, String subjectId)
            throws AnalysisTableValidationException {
        Map<String, Set<String>> result = new HashMap<>();
        // Without sources the map stays empty, and validateProperties then skips every
        // associateName check.
        if (box.getSources() == null) return result;

        for (AbstractSource source : box.getSources()) {
            // Non-table sources, and sources missing an ID or a table ID, are skipped and get no
            // map entry, so fields pointing at them go unchecked in validateProperties.
            if (source == null || !(source instanceof TableEntitySource)) continue;
            TableEntitySource tes = (TableEntitySource) source;
            String sourceId = tes.getId();
            String tableId = tes.getTableId();
            if (isEmpty(sourceId) || isEmpty(tableId)) continue;

            try {
                Set<String> fieldNames = new HashSet<>();
                // A type other than SourceTableEntity and AnalysisTableEntity still stores an
                // empty set. Such a source therefore rejects every non-blank associateName.
                if (tes.getType() == SourceType.SourceTableEntity) {
                    // This continue leaves the try before the put, so the source gets no entry at
                    // all.
                    if (sourceTableDomain == null) continue;
                    // Source table models are loaded by subject ID and table ID, while analysis
                    // tables below are loaded by table ID alone.
                    SourceTableBox stBox = sourceTableDomain.loadSourceTableModel(subjectId, tableId);
                    if (stBox != null) {
                        // 若指定了实体名称，只采集对应实体的字段；否则采集主实体
                        String entityName = tes.getEntityName();
                        AbstractEntity targetEntity = null;
                        if (!isEmpty(entityName)) {
                            // 按名称查找匹配的实体
                            List<AbstractEntity> entities = stBox.getEntities();
                            for (AbstractEntity e : entities) {
                                // The entity name must match exactly, including case.
                                if (entityName.equals(e.getName())) {
                                    targetEntity = e;
                                    break;
                                }
                            }
                            // 若未找到匹配实体
                            if (targetEntity == null) {
                                // 唯一实体场景：默认使用该实体；
                                // 多实体场景：抛出实体未找到异常。
                                if (entities.size() > 1) {
                                    // Example: with entityName "Detail" and entities Main and
                                    // Lines, this throws. With only Main, Main is used. With no
                                    // entities, targetEntity stays null and the source gets an
                                    // empty field set.
                                    throw AnalysisTableValidationException.ENTITY_NOT_FOUND;
                                }
                                if (!entities.isEmpty()) {
                                    targetEntity = entities.get(0);
                                }
                            }
                        } else {
                            // 未指定实体名称，使用主实体
                            targetEntity = stBox.getEntity();
                        }
                        // Only non-null property names are collected; aliases are not.
                        if (targetEntity != null && targetEntity.getProperties() != null) {
                            for (Property p : targetEntity.getProperties()) {
                                if (p.getName() != null) {
                                    fieldNames.add(p.getName());
                                }
                            }
                        }
                    }
                } else if (tes.getType() == SourceType.AnalysisTableEntity) {
                    if (analysisTableDomain == null) continue;
                    // Analysis table sources contribute the property names of the loaded table's
                    // entity.
                    AnalysisTableBox atBox = analysisTableDomain.loadAnalysisModel(tableId);
                    if (atBox != null && atBox.getEntity() != null
                            && atBox.getEntity().getProperties() != null) {
                        for (Property p : atBox.getEntity().getProperties()) {
                            if (p.getName() != null) {
                                fieldNames.add(p.getName());
                            }
                        }
                    }
                }
                // The set is stored even when empty, so a source that loaded without fields
                // rejects any associateName pointing at it.
                result.put(sourceId, fieldNames);
            } catch (com.dornemex.abi.table.exception.AnalysisTableValidationException e) {
                // ENTITY_NOT_FOUND from above must reach the caller. This more specific catch
                // rethrows it before the general catch turns the failure into a log entry.
                throw e;
            } catch (Exception e) {
                // Any other failure is only logged and the source gets no entry. Validation then
                // continues, and the field names for that source go unchecked.
                LogUtil.error("Failed to load source fields for sourceId=" + sourceId + ", tableId=" + tableId, e);
            }
        }

        return result;
    }

    /**
     * Only TableEntitySource IDs are collected, with nulls dropped. Blank IDs cannot reach this
     * point because validateSources rejects them first.
     */
    private Set<String> collectSourceIds(AnalysisTableBox box) {
        Set<String> ids = new HashSet<>();
        if (box.getSources() != null) {
            for (AbstractSource source : box.getSources()) {
                if (source != null && source instanceof TableEntitySource) {
                    String id = ((TableEntitySource) source).getId();
                    if (id != null) {
                        ids.add(id);
                    }
                }
            }
        }
        return ids;
    }

    /**
     * Null lookup IDs are dropped. Blank ones are kept here and are rejected separately as
     * LOOKUP_ID_EMPTY in validateLookups.
     */
    private Set<String> collectLookupIds(AnalysisEntity entity) {
        Set<String> ids = new HashSet<>();
        if (entity.getLookups() != null) {
            for (AnalysisLookup lookup : entity.getLookups()) {
                if (lookup.getId() != null) {
                    ids.add(lookup.getId());
                }
            }
        }
        return ids;
    }

    /**
     * Property names, not aliases, are the keys that lookup match values and filter fields are
     * checked against.
     */
    private Set<String> collectPropertyNames(AnalysisEntity entity) {
        Set<String> names = new HashSet<>();
        if (entity.getProperties() != null) {
            for (Property p : entity.getProperties()) {
                if (p.getName() != null) {
                    names.add(p.getName());
                }
            }
        }
        return names;
    }

    private boolean isEmpty(String s) {
        // Trimming means whitespace-only strings count as empty: "  " is empty, while " a " is
        // not.
        return s == null || s.trim().isEmpty();
    }

    /**
     * 获取字段类型支持的聚合函数列表
     *
     * @param dataType 数据类型
     * @return 支持的聚合函数集合
     */
    public static EnumSet<AggregationType> getSupportedAggregations(DesigningDataType dataType) {
        // A missing type gets the same three-function string set as any type other than NUMBER and
        // DATETIME. NUMBER yields seven functions and DATETIME five; the returned sets are the
        // class's shared static instances.
        if (dataType == null) {
            return STRING_AGGREGATIONS;
        }
        switch (dataType) {
            case NUMBER:
                return NUMBER_AGGREGATIONS;
            case DATETIME:
                return DATETIME_AGGREGATIONS;
            default:
                return STRING_AGGREGATIONS;
        }
    }
}
