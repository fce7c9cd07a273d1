/*
 * Models a projection over a single data source: which entities it covers, which field keys are
 * selected and which source visitors read them. createDataSetModel builds one from the visitor
 * registered for one entity, filtering that entity's properties by name into both the key set and
 * a fresh MetaInfo. The constructors can instead default the selection to every property of the
 * first visitor's first entity. As a leaf model it adds no join step in initProgress, and
 * getModelDesc gives an order-independent JSON description.
 */
package com.dornemex.abi.datasource.model;

import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.join.util.RowValueComparator;
import com.dornemex.abi.datasource.meta.DSFieldKey;
import com.dornemex.abi.datasource.meta.DSMeta;
import com.dornemex.abi.datasource.meta.DSMetaEntity;
import com.dornemex.abi.datasource.meta.DSMetaProperty;
import com.dornemex.abi.datasource.meta.DataType;
import com.dornemex.abi.datasource.meta.MetaInfo;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.domain.progress.dataengine.DynamicJoinProgress;
import com.dornemex.abi.util.JsonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <code>DataSetModel</code> 用于描述底表查询投影的数据集模型
 *
 */
public class DataSetModel extends AbstractDataSetModel {

    private final List<IDataSourceVisitor>  dataSourceVisitors;

    private final Set<DSFieldKey> selectedFields;

    public DataSetModel(Set<String> entityNames, MetaInfo metaInfo,
                        Set<DSFieldKey> selectedFields,
                        List<IDataSourceVisitor> dataSourceVisitors) {
        super(metaInfo);
        this.entityNames.addAll(entityNames);
        // With no selection given, every property of the first entity of the first visitor is
        // selected, so the visitor list must then be non-empty; these keys are built from the bare
        // property name, unlike createDataSetModel, which also passes the entity name.
        if(selectedFields == null){
            DSMetaEntity dsMetaEntity = dataSourceVisitors.get(0).getMeta().getEntities().get(0);
            this.selectedFields = new HashSet<>(dsMetaEntity.getProperties().size());
            for(DSMetaProperty metaProperty : dsMetaEntity.getProperties()){
                this.selectedFields.add(new DSFieldKey(metaProperty.getName()));
            }
        } else{
            // The caller's set is kept as is, not copied.
            this.selectedFields = selectedFields;
        }
        this.dataSourceVisitors = dataSourceVisitors;
    }

    public DataSetModel(Set<String> entityNames, MetaInfo metaInfo,
                        Set<DSFieldKey> selectedFields,
                        List<IDataSourceVisitor> dataSourceVisitors,
                        RowValueComparator rowValueComparator) {
        this(entityNames, metaInfo, selectedFields, dataSourceVisitors);
        // A comparator means rows arrive ordered by its comparison field, so that field is marked
        // and isSortedBy reports true for it.
        if(rowValueComparator != null){
            this.rowValueComparator = rowValueComparator;
            markSortedField(rowValueComparator.getComparisonField());
        }
    }

    public List<IDataSourceVisitor> getDataSourceVisitors() {
        return Collections.unmodifiableList(dataSourceVisitors);
    }

    public Set<DSFieldKey> getSelectedFields() {
        return Collections.unmodifiableSet(selectedFields);
    }

    public static DataSetModel createDataSetModel(MultiDataSourceWrap multiDataSourceWrap,
                                                  String entityName,
                                                  Set<String> selectedFields) throws AbstractDataSourceException {
        // Null is treated as empty, which the loop below reads as select every property; for
        // properties id and name, null or {} selects both, while {"name"} selects only name.
        if(selectedFields == null){
            selectedFields = new HashSet<>();
        }
        Set<String> entityNames = new HashSet<>();
        entityNames.add(entityName);
        // The visitor must be registered under exactly the one-element set {entityName}; a miss
        // returns null and getMeta then throws NullPointerException.
        IDataSourceVisitor dataSourceVisitor = multiDataSourceWrap.get(entityNames);
        DSMeta dSMeta = dataSourceVisitor.getMeta();
        DSMetaEntity dsMetaEntity = dSMeta.getEntities().get(0);
        List<DSMetaProperty> dsMetaProperties = dsMetaEntity.getProperties();
        MetaInfo metaInfo = new MetaInfo();
        Set<DSFieldKey> selectedFieldKeys = new HashSet<>();
        for(int columnIndex = 0; columnIndex < dsMetaProperties.size(); columnIndex++){
            DSMetaProperty property = dsMetaProperties.get(columnIndex);
            String fieldName = property.getName();
            if(selectedFields.isEmpty() || selectedFields.contains(fieldName)){
                DSFieldKey fieldKey = new DSFieldKey(entityName, fieldName);
                selectedFieldKeys.add(fieldKey);
                String displayName = property.getDisplayName();
                DataType dataType = property.getDataType();
                metaInfo.addField(fieldKey.toFullName(), displayName, dataType, property.isHide(), property.getPrecision());
            }
        }
        // _ROWID_ is not taken from the entity's properties but appended after them as a hidden
        // INT column, and only when named explicitly, so an empty selection does not add it here.
        if(selectedFields.contains("_ROWID_")){
            DSFieldKey fieldKey = new DSFieldKey(entityName, "_ROWID_");
            selectedFieldKeys.add(fieldKey);
            metaInfo.addField(fieldKey.toFullName(), "_ROWID_", DataType.INT, true);
        }
        List<IDataSourceVisitor> dataSourceVisitors = new ArrayList<>();
        dataSourceVisitors.add(dataSourceVisitor);
        return new DataSetModel(entityNames, metaInfo, selectedFieldKeys, dataSourceVisitors);
    }

    @Override
    public String getModelDesc() {
        // Entity names and full field names are sorted because they come from hash sets, so two
        // models with the same entities and fields produce the same string.
        List<String> leftOrderedEntityNames = new ArrayList<>(getEntityNames());
        Collections.sort(leftOrderedEntityNames);
        List<String> leftOrderedFields = new ArrayList<>(10);
        Set<DSFieldKey> leftSelectedFields = getSelectedFields();
        for (DSFieldKey dsFieldKey : leftSelectedFields) {
            leftOrderedFields.add(dsFieldKey.toFullName());
        }
        Collections.sort(leftOrderedFields);
        Map<String, String> desc = new LinkedHashMap<>();
        desc.put("ModelType:", "SimpleType");
        desc.put("entities", leftOrderedEntityNames.toString());
        desc.put("fields:", leftOrderedFields.toString());
        return JsonUtil.encodeToString(desc);
    }

    /**
     * Does nothing: only JoinDataSetModel appends a step to the progress, and it calls this on its
     * child models.
     */
    @Override
    public void initProgress(DynamicJoinProgress dynamicJoinProgress,
                             Map<String, DSMetaEntity> entityMap) {
    }
}
