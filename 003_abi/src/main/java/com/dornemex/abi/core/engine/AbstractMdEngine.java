/*
 * Filters the aggregated cuboid of a multidimensional source so that only shown parent-child
 * members remain. The expand lists are filled when the model is set; after the base traversal,
 * confirmShownMembers indexes each parent-child dimension's members by id, records which of them
 * are parents of another member in the data, and removes every key holding a member that isShown
 * rejects. isShown walks up a member's ancestors and asks isExpanded whether each one is open on
 * its axis, checking the row dimensions before the column dimensions.
 */
package com.dornemex.abi.core.engine;

import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.model.analysis.IQingModel;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 多维数据源的计算引擎。多维数据源对树形（父子）维度的每个成员（含父节点）直接给出其数值，故引擎不向上汇总，
 * 而是按展开状态确定显示的成员：根成员，以及已展开成员的子成员；可视的维度筛选给出的成员视为根。
 */
public abstract class AbstractMdEngine extends AbstractEngine {

    private DataSourceGreenChannel _dataSourceGreenChannel;

    private final List<Expand> _rowExpands = new ArrayList<Expand>();

    private final List<Expand> _columnExpands = new ArrayList<Expand>();

    /** 各维度位置上作为父节点出现的成员 */
    private final Map<Integer, Set<ParentChildDimensionMember>> _parentMembers = new HashMap<Integer, Set<ParentChildDimensionMember>>();

    public void setDataSourceGreenChannel(DataSourceGreenChannel dataSourceGreenChannel) {
        _dataSourceGreenChannel = dataSourceGreenChannel;
    }

    protected DataSourceGreenChannel getDataSourceGreenChannel() {
        return _dataSourceGreenChannel;
    }

    /**
     * The expand states are read from the model here, after the subclass has stored it.
     */
    @Override
    protected void setAnalyticalModel(IQingModel model) {
        super.setAnalyticalModel(model);
        // Both lists are cleared first so a new model does not inherit the expand states of the
        // previous one.
        _rowExpands.clear();
        _columnExpands.clear();
        initTreeExpandState(_rowExpands, _columnExpands);
    }

    protected abstract List<AnalyticalField> getRowDimensions();

    protected abstract List<AnalyticalField> getColumnDimensions();

    /**
     * 读取行、列方向上已展开的树节点
     */
    protected abstract void initTreeExpandState(List<Expand> rowExpands, List<Expand> columnExpands);

    /**
     * 树形维度上可视筛选选中的成员 id；null 表示不限
     */
    protected abstract Set<String> visualDimensionFilter(AnalyticalField pcdField);

    /**
     * The members hidden by collapsed nodes are dropped right after the traversal, so totals and
     * prepared values see only the shown members. Data detail keeps every row.
     */
    @Override
    protected void traversalData() throws AnalysisException {
        super.traversalData();
        if (_dataDetailIntercepter == null) {
            confirmShownMembers();
        }
    }

    @Override
    public boolean searchPcdAsParent(int dimensionIdx, ParentChildDimensionMember member) {
        // Answers from the parent sets built by the last confirmShownMembers run; before that run,
        // or when no dimension is parent-child, every member gets false.
        Set<ParentChildDimensionMember> parents = _parentMembers.get(dimensionIdx);
        return parents != null && parents.contains(member);
    }

    private void confirmShownMembers() {
        // Cleared first so parents from an earlier run never answer searchPcdAsParent when this
        // run finds no parent-child dimension.
        _parentMembers.clear();
        int dimCount = _dimensionFields.size();
        List<Map<Object, ParentChildDimensionMember>> membersById = new ArrayList<Map<Object, ParentChildDimensionMember>>(dimCount);
        List<Set<String>> visualFilters = new ArrayList<Set<String>>(dimCount);
        boolean hasPcd = false;
        // Both lists line up with _dimensionFields and hold null at positions that are not
        // parent-child dimensions.
        for (int d = 0; d < dimCount; d++) {
            AnalyticalField field = _dimensionFields.get(d);
            if (field.isParentChildDimension()) {
                hasPcd = true;
                membersById.add(new HashMap<Object, ParentChildDimensionMember>());
                visualFilters.add(visualDimensionFilter(field));
            } else {
                membersById.add(null);
                visualFilters.add(null);
            }
        }
        if (!hasPcd) {
            return;
        }

        // First pass: index members by id for each dimension; when several keys carry the same id,
        // the member from the last key read is kept.
        Iterator<CompositeKey> it = _cuboid.createDimensionKeyIterator();
        while (it.hasNext()) {
            CompositeKey key = it.next();
            for (int d = 0; d < dimCount; d++) {
                Object member = key.getMember(d);
                if (membersById.get(d) != null && member instanceof ParentChildDimensionMember) {
                    ParentChildDimensionMember pcdm = (ParentChildDimensionMember) member;
                    membersById.get(d).put(pcdm.getIdValue(), pcdm);
                }
            }
        }
        // Second pass: a member counts as a parent when another member in the data names it as
        // parent; a parent absent from the data is not recorded.
        for (int d = 0; d < dimCount; d++) {
            Map<Object, ParentChildDimensionMember> members = membersById.get(d);
            if (members == null) {
                continue;
            }
            Set<ParentChildDimensionMember> parents = new HashSet<ParentChildDimensionMember>();
            for (ParentChildDimensionMember member : members.values()) {
                ParentChildDimensionMember parent = getParent(members, member);
                if (parent != null) {
                    parents.add(parent);
                }
            }
            _parentMembers.put(d, parents);
        }

        // Third pass: a key is removed as soon as one of its parent-child members is hidden; the
        // break keeps remove() from being called twice for one key.
        it = _cuboid.createDimensionKeyIterator();
        while (it.hasNext()) {
            CompositeKey key = it.next();
            for (int d = 0; d < dimCount; d++) {
                Map<Object, ParentChildDimensionMember> members = membersById.get(d);
                Object member = key.getMember(d);
                if (members != null && member instanceof ParentChildDimensionMember
                        && !isShown(key, d, (ParentChildDimensionMember) member, members, visualFilters.get(d))) {
                    it.remove();
                    break;
                }
            }
        }
    }

    private static ParentChildDimensionMember getParent(Map<Object, ParentChildDimensionMember> members,
            ParentChildDimensionMember member) {
        Object parentId = member.getParentIdValue();
        // A null parent id, or one equal to the member's own id, marks a root.
        if (parentId == null || parentId.equals(member.getIdValue())) {
            return null;
        }
        return members.get(parentId);
    }

    /**
     * 成员显示的条件：在可视筛选之内，且其在数据中的各级祖先（可视筛选之内的）均已展开
     */
    private boolean isShown(CompositeKey key, int dimIdx, ParentChildDimensionMember member,
            Map<Object, ParentChildDimensionMember> members, Set<String> visualFilter) {
        // A member outside the visual filter is hidden even when all its ancestors are expanded.
        if (visualFilter != null && !visualFilter.contains(idText(member))) {
            return false;
        }
        AnalyticalField field = _dimensionFields.get(dimIdx);
        List<AnalyticalField> axisFields = getRowDimensions();
        List<Expand> expands = _rowExpands;
        // The level is the field's position on the row axis, or on the column axis when it is not
        // a row dimension; it is -1 when the field is on neither.
        int level = indexOf(axisFields, field);
        if (level < 0) {
            axisFields = getColumnDimensions();
            expands = _columnExpands;
            level = indexOf(axisFields, field);
        }
        // visited stops the walk if parent ids form a cycle.
        Set<ParentChildDimensionMember> visited = new HashSet<ParentChildDimensionMember>();
        visited.add(member);
        ParentChildDimensionMember ancestor = getParent(members, member);
        while (ancestor != null && visited.add(ancestor)) {
            // An ancestor outside the visual filter ends the walk with the member shown, so
            // members chosen by the filter act as roots.
            if (visualFilter != null && !visualFilter.contains(idText(ancestor))) {
                break;
            }
            if (!isExpanded(key, axisFields, level, ancestor, expands)) {
                return false;
            }
            ancestor = getParent(members, ancestor);
        }
        return true;
    }

    private boolean isExpanded(CompositeKey key, List<AnalyticalField> axisFields, int level,
            ParentChildDimensionMember member, List<Expand> expands) {
        // A field on neither axis has no expand state and counts as expanded.
        if (level < 0) {
            return true;
        }
        for (Expand expand : expands) {
            String[] keys = expand.getKeys();
            // An expand matches only at the field's own level and for this ancestor's id.
            if (expand.getLevel() != level || !keys[level].equals(idText(member))) {
                continue;
            }
            boolean matched = true;
            // Every earlier axis field must match the key too, so an expand applies only under the
            // same outer members. Example: with expand keys ["A", "7"] at level 1, member 7 is
            // open under outer member A but not under B.
            for (int i = 0; i < level && matched; i++) {
                int dimIdx = _dimensionFields.indexOf(axisFields.get(i));
                Object value = dimIdx < 0 ? null : key.getMember(dimIdx);
                String text = value instanceof ParentChildDimensionMember ? idText((ParentChildDimensionMember) value)
                        : String.valueOf(value);
                matched = keys[i].equals(text);
            }
            if (matched) {
                return true;
            }
        }
        return false;
    }

    private static int indexOf(List<AnalyticalField> fields, AnalyticalField field) {
        return fields == null ? -1 : fields.indexOf(field);
    }

    private static String idText(ParentChildDimensionMember member) {
        return member.getIdValue() == null ? null : member.getIdValue().toString();
    }
}
