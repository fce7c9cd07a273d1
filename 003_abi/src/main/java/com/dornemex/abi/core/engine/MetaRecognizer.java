/*
 * Gathers the fields an analysis uses into measure and non-measure key sets, then works out which
 * fields to traverse and which eliminations to apply. Callers feed fields through classifyFields,
 * possibly several times, and may call appointEliminations; they then call recognizing.
 * recognizing rebuilds the traversal set from both classified sets and resolves the eliminations,
 * so getTraversalFields returns null until it has run. Eliminations come from the appointed list
 * when one was given, otherwise from the metadata, which is asked to fix its own eliminations when
 * it has none. isAllOneToOne stands apart and only reads the metadata's entity-relation graph.
 */
package com.dornemex.abi.core.engine;

import com.dornemex.abi.core.exception.DataUnanalysableException;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.meta.Elimination;
import com.dornemex.abi.core.model.meta.MetaField;
import com.dornemex.abi.datasource.exception.UnAnalysableException;
import com.dornemex.abi.datasource.meta.DSElimination;
import com.dornemex.abi.datasource.meta.DSFieldKey;
import com.dornemex.abi.datasource.meta.DSMeta;
import com.dornemex.abi.datasource.meta.DSMetaEntity;
import com.dornemex.abi.datasource.meta.DSMetaRelation;
import com.dornemex.abi.datasource.model.graph.DirectedGraph;
import com.dornemex.abi.datasource.spec.IMetaVisitor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** 获取在分析过程中会用到的字段列表和消除列表，并对字段分类 */
class MetaRecognizer {

    /** 度量字段 */
    private Set<DSFieldKey> _measures = new HashSet<>();

    /** 其它字段 */
    private Set<DSFieldKey> _nonmeasures = new HashSet<>();

    /** 外部指定的消除列表 */
    private Set<DSElimination> _dsEliminations;

    /** 要遍历的字段，包括度量等字段，以及消除中的 id 字段 */
    private Set<DSFieldKey> _traversalFields;

    /** 要应用的消除列表 */
    private Set<Elimination> _eliminations;

    /**
     * Source of the DSMeta read by isAllOneToOne and recognizeEliminations.
     */
    private IMetaVisitor _metaVisitor;

    /**
     * @param metaVisitor
     *            模型对元数据的访问者
     */
    public MetaRecognizer(IMetaVisitor metaVisitor) {

        _metaVisitor = metaVisitor;
    }

    /** 判断给定的字段集合涉及的表之间是否均为 1:1 */
    public boolean isAllOneToOne(Set<String> tableNames) {

        // Despite the parameter name, the input is full field names; only their distinct table
        // parts are kept, so two fields of one table count once. Any name whose table part decodes
        // to null makes the result false at once.
        Set<String> tables = new HashSet<>(tableNames.size());
        for (String tableNameAndField : tableNames) {
            String[] tableAndField = MetaField.decodeFullName(tableNameAndField);
            if (tableAndField[0] == null)
                return false;
            tables.add(tableAndField[0]);
        }

        /* 取出所有表，以及表之间的连接关系，创建子图，用 tables 过滤后，看所有连接是否为 1:1 */
        DSMeta meta = _metaVisitor.getMeta();
        // With no metadata there are no relations to break the rule, so the answer is true.
        if (meta == null)
            return true;

        DirectedGraph<String, DSMetaRelation> erDirectedGraph = new DirectedGraph<>(); // 实体名做节点，关系做边
        for (DSMetaEntity entity : meta.getEntities()) {
            erDirectedGraph.addVertex(entity.getName());
        }
        for (DSMetaRelation relation : meta.getRelations()) {
            erDirectedGraph.addEdge(relation.getFromEntity().getName(), relation.getToEntity().getName(), relation);
        }

        // The smallest connected subgraph spanning the selected tables. The result is true only if
        // every edge in it is one-to-one; a subgraph with no edges, such as one table, also gives
        // true because allMatch on an empty stream is true.
        DirectedGraph<String, DSMetaRelation> minConnectedSubGraph = erDirectedGraph
                .getSelectedVertexMinConnectedSubGrapgh(tables);
        return minConnectedSubGraph.getEdges().stream()
                .allMatch(relation -> relation.getRelationType() == DSMetaRelation.DSMetaRelationType.oneToOne);

    }

    /** 给定字段列表，将其中用到的字段分为度量和非度量 */
    public void classifyFields(List<AnalyticalField> fields, /* nullable */ Boolean appointedAsMeasure) {

        if (fields == null)
            return;

        for (int i = 0; i < fields.size(); i++) {
            AnalyticalField field = fields.get(i);

            // An explicit flag overrides the field's own measure setting for the whole list; null
            // means each field decides.
            boolean isMeasure = (appointedAsMeasure == null) ? field.isMeasure() : appointedAsMeasure;
            classifyField(isMeasure, field.getMetaField());
            // Sort-by fields and the parent-child id and parent-id fields are always registered as
            // non-measures, whatever flag the main field got.
            if (field.getSortAccordingField() != null) {
                classifyField(false, field.getSortAccordingField());
            }
            if (field.isParentChildDimension()) {
                classifyField(false, field.getParentChildDimensionIdField());
                classifyField(false, field.getParentChildDimensionParentIdField());
            }

        }
    }

    /**
     * A field classified both ways lands in both sets; each set removes its own duplicates.
     */
    private void classifyField(boolean isMeasure, MetaField mf) {

        Set<String> fieldNames = getUsedFieldNames(mf);
        if (isMeasure) {
            registerMeasureFields(fieldNames);
        } else {
            registerOtherFields(fieldNames);
        }
    }

    /** 对于原始字段，字段就是它自己；对于有效的计算字段，字段为其依赖的字段以及它自己；对于无效的计算字段，无输出 */
    private Set<String> getUsedFieldNames(MetaField mf) {

        // An invalid calculation returns this set empty, so nothing is registered for it.
        Set<String> fields = new HashSet<>();

        if (!mf.isCalculation()) {
            fields.add(mf.getFullName());
        } else {
            if (mf.isValidCalculation()) { // 跳过无效的计算字段
                Set<String> dependence = mf.getAllDependence();
                if (dependence != null && dependence.size() != 0)
                    fields.addAll(dependence);
                fields.add(mf.getFullName());
            }
        }

        return fields;
    }

    private void registerMeasureField(String fieldName) {
        // Index 0 of the decoded name is the table part and index 1 the field part.
        String[] twoParts = MetaField.decodeFullName(fieldName);
        _measures.add(new DSFieldKey(twoParts[0], twoParts[1]));
    }

    private void registerMeasureFields(Set<String> fieldNames) {

        if (fieldNames == null)
            return;
        for (String fieldName : fieldNames) {
            registerMeasureField(fieldName);
        }
    }

    private void registerOtherFields(String fieldName) {
        String[] twoParts = MetaField.decodeFullName(fieldName);
        _nonmeasures.add(new DSFieldKey(twoParts[0], twoParts[1]));
    }

    private void registerOtherFields(Set<String> fieldNames) {

        if (fieldNames == null)
            return;
        for (String fieldName : fieldNames) {
            registerOtherFields(fieldName);
        }
    }

    /** 由外部指定消除列表 */
    public void appointEliminations(List<Elimination> eliminations) {

        // Null or empty input keeps any earlier appointment, and a recognizer that never got one
        // falls back to the metadata's eliminations.
        if (eliminations == null || eliminations.isEmpty())
            return;
        _dsEliminations = new HashSet<>();
        for (Elimination elimination : eliminations) {
            DSElimination dsElimination = new DSElimination();
            dsElimination.setIdField(elimination.getIdField());
            dsElimination.addAssociatedFields(elimination.getAssociatedFields());
            _dsEliminations.add(dsElimination);
        }
    }

    /**
     * 确定度量和非度量字段中哪些是要遍历的，以及需要的消除列表；如果中间出现了消除中无法识别的字段，unanalysable<br>
     * 再次调用会重新计算
     */
    public void recognizing() throws DataUnanalysableException {

        // A fresh set on each call, so elimination id fields added by an earlier run are dropped
        // before this run adds its own.
        _traversalFields = new HashSet<>();
        _traversalFields.addAll(_nonmeasures);
        _traversalFields.addAll(_measures);

        // Must run after the traversal set is built, because fixEliminations reads it and
        // transEliminations adds to it.
        recognizeEliminations();
    }

    /** 需要遍历的字段，包括度量等字段，以及消除中的 id 字段 */
    public Set<DSFieldKey> getTraversalFields() {
        return _traversalFields;
    }

    /** 要应用的消除列表 */
    public Set<Elimination> getEliminations() {
        return _eliminations;
    }

    private void recognizeEliminations() throws DataUnanalysableException {

        DSMeta dsMeta = _metaVisitor.getMeta();

        // Runs even when eliminations were appointed; the metadata derives its eliminations from
        // the traversal fields and measures, and its failure is rethrown as
        // DataUnanalysableException.
        if (dsMeta.getEliminations() == null) {
            try {
                dsMeta.fixEliminations(_traversalFields, _measures);
            } catch (UnAnalysableException e) {
                throw new DataUnanalysableException(e);
            }
        }

        Set<DSElimination> dses;
        if (_dsEliminations == null) { // 未指定消除时使用元数据中的消除
            // A copy of the metadata's eliminations, or null when it still has none.
            dses = (dsMeta.getEliminations() == null) ? null : new HashSet<>(dsMeta.getEliminations());
        } else {
            dses = _dsEliminations;
        }

        // 转换为模型的消除，并把 id 字段加入遍历字段
        _eliminations = transEliminations(dses);
    }

    private Set<Elimination> transEliminations(Set<DSElimination> dses) {

        // Null rather than an empty set, so getEliminations can return null after recognizing.
        if (dses == null || dses.isEmpty())
            return null;

        Set<Elimination> eliminations = new HashSet<>(dses.size());

        for (DSElimination dse : dses) {
            Elimination elimination = new Elimination();
            elimination.setIdField(dse.getIdField());
            elimination.setAssociatedFields(dse.getAssociatedFields());

            eliminations.add(elimination);

            String idField = dse.getIdField();
            // The id field joins the traversal fields so its values are read when the elimination
            // is applied.
            if (idField != null) {
                String[] twoParts = MetaField.decodeFullName(idField);
                _traversalFields.add(new DSFieldKey(twoParts[0], twoParts[1]));
            }
        }

        return eliminations;
    }

}
