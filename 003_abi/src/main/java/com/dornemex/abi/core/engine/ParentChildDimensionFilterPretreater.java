/*
 * Rewrites discrete filters on fields that belong to a parent-child dimension group, skipping
 * fields already used as dimensions. The public pretreat visits the model's filters and registers
 * one Handler per matching filter with the full names of its id and parent-id fields. A single
 * distinct-value read over all those fields then feeds every row to every handler, each building a
 * child-to-parent map. Each handler finally rewrites its own filter in place: a full selection
 * becomes the list of root ids, and otherwise any selected id whose ancestor is also selected is
 * dropped.
 */
package com.dornemex.abi.core.engine;

import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.exception.DataTraversalException;
import com.dornemex.abi.core.exception.UserStoppedException;
import com.dornemex.abi.core.model.analysis.AbstractQingModel;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.filter.AbstractAnalyticalFilter;
import com.dornemex.abi.core.model.analysis.common.filter.DiscreteFilter;
import com.dornemex.abi.core.model.meta.MetaField;
import com.dornemex.abi.core.model.meta.MetaTable;
import com.dornemex.abi.core.model.meta.ParentChildDimension;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.exception.DataSourceNoDataException;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** 预处理父子维字段上的离散过滤：去掉祖先已被选中的取值；全选时只保留根节点。 */
public class ParentChildDimensionFilterPretreater {

    /**
     * Id and parent-id names of every handler, read together in one pass; handlers sharing a table
     * share fields here.
     */
    private Set<String> _fieldFullNames = new HashSet<>();
    private List<Handler> _handlers = new ArrayList<>();

    public void pretreat(AbstractQingModel model, List<AnalyticalField> dimensionFields,
            IDataSourceVisitor dataSourceVisitor) throws AnalysisException {

        Set<String> dimensions = new HashSet<>();
        for (AnalyticalField field : dimensionFields) {
            dimensions.add(field.getMetaField().getFullName());
        }

        /* 收集需要单独提取父子维信息的过滤字段和其信息  */
        model.visitFilters(new AbstractQingModel.IFilterVisitor() {

                    @Override
                    public void visit(AnalyticalField field, AbstractAnalyticalFilter filter) {

                        MetaField mf = field.getMetaField();
                        String groupName = mf.getGroupName();

                        // Only discrete filters on fields that name a group are considered.
                        if (groupName != null && "discrete".equals(filter.getName())) {

                            DiscreteFilter discreteFilter = (DiscreteFilter) filter;
                            MetaTable mt = mf.getMetaTable();
                            ParentChildDimension pcd = mt.searchParentChildDimension(groupName);

                            // 作为维度使用的字段不处理
                            if (pcd != null && !dimensions.contains(mf.getFullName())) {
                                append(mt.getName(), pcd.getIdFieldName(), pcd.getParentIdFieldName(),
                                        discreteFilter);
                            }
                        }
                    }
                });

        // Runs the data pass and rewrites the filters collected above.
        pretreat(dataSourceVisitor);
    }

    private void append(String metaTableName, String idFieldPureName, String parentIdFieldPureName,
            DiscreteFilter filter) {

        String idField = MetaField.encodeFullName(metaTableName, idFieldPureName);
        String parentIdField = MetaField.encodeFullName(metaTableName, parentIdFieldPureName);
        _fieldFullNames.add(idField);
        _fieldFullNames.add(parentIdField);

        Handler handler = new Handler(idField, parentIdField, filter);
        _handlers.add(handler);
    }

    private void pretreat(IDataSourceVisitor dataSourceVisitor) throws AnalysisException {

        DataSourceGreenChannel greenChannel = new DataSourceGreenChannel(dataSourceVisitor);
        try {
            greenChannel.getDistinctValue(
                    _fieldFullNames, new DataSourceGreenChannel.AbstractValueCollecter() {
                        @Override
                        public void accept(Map<String, Object> values) {
                            // Every row goes to every handler; each picks out only its own two
                            // fields.
                            for (Handler handler : _handlers) {
                                handler.collect(values);
                            }
                        }
                    });
        } catch (UserStoppedException ex) {
            throw ex;
        } catch (DataSourceNoDataException ex) {
            // With no data the filters are left unchanged, since cut is never reached.
            return;
        } catch (AbstractDataSourceException ex) {
            // Other data source failures are wrapped as a distinct-value error.
            throw DataTraversalException.createGetDistinctError(ex);
        }

        // Cutting waits until all rows are in, because ancestor lookups need the complete
        // child-to-parent map.
        for (Handler handler : _handlers) {
            handler.cut();
        }
    }

    private static class Handler {

        private String _idField;
        private String _parentIdField;
        /** 用 id 值找其父 id 值 */
        Map<String, String> _parentSearcher = new HashMap<>();
        private DiscreteFilter _filter;

        public Handler(String idField, String parentIdField, DiscreteFilter filter) {

            _idField = idField;
            _parentIdField = parentIdField;
            _filter = filter;
        }

        public void collect(Map<String, Object> values) {

            // A missing or null value becomes a null string, so a null id can become a key too.
            Object idValue = values.get(_idField);
            Object parentIdValue = values.get(_parentIdField);
            String id = idValue == null ? null : idValue.toString();
            String parentId = parentIdValue == null ? null : parentIdValue.toString();

            _parentSearcher.put(id, parentId);
        }

        public void cut() {

            List<String> shortSelecteds = new ArrayList<>();

            // A full selection is replaced by the explicit root ids with the full flag cleared.
            if (_filter.isFullValue()) {
                pickRootItems(shortSelecteds);
                _filter.setFullValue(false);
            } else {
                List<String> selecteds = _filter.getSelecteds();
                deleteBeIncludedItems(selecteds, shortSelecteds);
            }

            _filter.setSelecteds(shortSelecteds);
        }

        private void pickRootItems(List<String> shortSelecteds) {

            for (Iterator<Map.Entry<String, String>> it = _parentSearcher.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, String> pair = it.next();

                String parentIdValue = pair.getValue();
                // A root is an id whose parent value is null; an id whose parent is merely absent
                // from the data is not treated as a root.
                if (parentIdValue == null) {
                    String idValue = pair.getKey();
                    shortSelecteds.add(idValue);
                }
            }
        }

        private void deleteBeIncludedItems(List<String> selecteds, List<String> shortSelecteds) {

            // A set of the selections for quick ancestor checks; the order of the output follows
            // the original list.
            Set<String> allSelecteds = new HashSet<>();
            for (String idValue : selecteds) {
                allSelecteds.add(idValue);
            }

            for (String idValue : selecteds) {

                // Example: selections [A, B, C] where B's parent is A and C's parent is X,
                // unselected: B is dropped and the result is [A, C].
                if (!isAncestorSelected(idValue, allSelecteds)) {
                    shortSelecteds.add(idValue);
                }
            }
        }

        private boolean isAncestorSelected(String idValue, Set<String> allSelecteds) {

            String searching = idValue;
            // 限制向上查找的层数，防止父子关系成环时死循环
            int endlessPreventor = 0;

            // At most 20 steps up, so a selected ancestor more than 20 levels above is not found
            // and the id is kept.
            while (searching != null && endlessPreventor < 20) {
                endlessPreventor++;
                searching = _parentSearcher.get(searching);

                // The first lookup already moves to the parent, so an id never counts as its own
                // ancestor.
                if (searching != null && allSelecteds.contains(searching)) {
                    return true;
                }
            }

            return false;
        }

    }

}
