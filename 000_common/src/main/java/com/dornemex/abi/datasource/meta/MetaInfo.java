/*
 * Keeps the column descriptions as five parallel lists indexed by column, plus shared references
 * to views, parent-child dimensions and eliminations. addField appends to all five lists at once,
 * so a column has the same index in each. The setters replace one list at a time, so callers must
 * keep the lengths matching; the hide and precision getters still tolerate a shorter list.
 * initSelectedField derives a narrower MetaInfo for an iterator that carries the same shared
 * references.
 */
package com.dornemex.abi.datasource.meta;

import com.dornemex.abi.datasource.meta.view.AbstractDSViewItem;
import com.dornemex.abi.datasource.meta.view.DSMetaEntitySubView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The columns of a row set (a data file or an iterator): per field its full name, display name,
 * type, hidden flag and precision, in column order; plus the entity's views, parent-child
 * dimensions and eliminations.
 */
public class MetaInfo {

    /**
     * Column property name that initSelectedField treats as a row id.
     */
    private static final String ROWID = "_ROWID_";

    /**
     * Full column names; a name's position is its column index.
     */
    private List<String> fieldNames = new ArrayList<String>();
    private List<String> fieldDisplayNames = new ArrayList<String>();
    private List<DataType> fieldDataTypes = new ArrayList<DataType>();
    private List<Boolean> fieldIsHides = new ArrayList<Boolean>();
    private List<Integer> precisions = new ArrayList<Integer>();
    private List<DSMetaEntitySubView> subViews;
    private List<AbstractDSViewItem> viewItems;
    private List<DSParentChildDimension> dsParentChildDimensions;
    private List<DSElimination> eliminations;

    /**
     * The short forms default to not hidden and precision 0.
     */
    public void addField(String name, String displayName, DataType dataType) {
        addField(name, displayName, dataType, false, 0);
    }

    public void addField(String name, String displayName, DataType dataType, boolean hide) {
        addField(name, displayName, dataType, hide, 0);
    }

    /**
     * Appends to every list in the same call, so all five keep the same length.
     */
    public void addField(String name, String displayName, DataType dataType, boolean hide, int precision) {
        fieldNames.add(name);
        fieldDisplayNames.add(displayName);
        fieldDataTypes.add(dataType);
        fieldIsHides.add(hide);
        precisions.add(precision);
    }

    public int getSize() {
        return fieldNames.size();
    }

    public String getFieldName(int index) {
        return fieldNames.get(index);
    }

    public String getFieldDisplayName(int index) {
        return fieldDisplayNames.get(index);
    }

    public DataType getFieldDataType(int index) {
        return fieldDataTypes.get(index);
    }

    public Boolean getFieldIsHides(int index) {
        // A column past the end of the hide list reads as not hidden; the name, display name and
        // type getters throw IndexOutOfBoundsException instead.
        return index < fieldIsHides.size() ? fieldIsHides.get(index) : Boolean.FALSE;
    }

    public int getPrecision(int index) {
        // A column past the end, or a null entry, gives 0.
        Integer precision = index < precisions.size() ? precisions.get(index) : null;
        return precision == null ? 0 : precision;
    }

    /**
     * The column of the field, or -1 when there is none.
     */
    public int getFieldNameIndex(String fieldName) {
        // Returns the first matching column only; matching is on the exact full name.
        return fieldNames.indexOf(fieldName);
    }

    public List<String> getFieldNames() {
        return fieldNames;
    }

    /**
     * Replaces the list itself; the other column lists stay as they are.
     */
    public void setFieldNames(List<String> fieldNames) {
        this.fieldNames = fieldNames;
    }

    public List<String> getFieldDisplayNames() {
        return fieldDisplayNames;
    }

    public void setFieldDisplayNames(List<String> fieldDisplayNames) {
        this.fieldDisplayNames = fieldDisplayNames;
    }

    public List<DataType> getFieldDataTypes() {
        return fieldDataTypes;
    }

    public void setFieldDataTypes(List<DataType> fieldDataTypes) {
        this.fieldDataTypes = fieldDataTypes;
    }

    public List<Boolean> getFieldIsHides() {
        return fieldIsHides;
    }

    public void setFieldIsHides(List<Boolean> fieldIsHides) {
        this.fieldIsHides = fieldIsHides;
    }

    public List<Integer> getPrecisions() {
        return precisions;
    }

    public void setPrecisions(List<Integer> precisions) {
        this.precisions = precisions;
    }

    public List<DSMetaEntitySubView> getSubViews() {
        return subViews;
    }

    public void setSubViews(List<DSMetaEntitySubView> subViews) {
        this.subViews = subViews;
    }

    public List<AbstractDSViewItem> getViewItems() {
        return viewItems;
    }

    public void setViewItems(List<AbstractDSViewItem> viewItems) {
        this.viewItems = viewItems;
    }

    public List<DSParentChildDimension> getDsParentChildDimensions() {
        return dsParentChildDimensions;
    }

    public void setDsParentChildDimensions(List<DSParentChildDimension> dsParentChildDimensions) {
        this.dsParentChildDimensions = dsParentChildDimensions;
    }

    public List<DSElimination> getEliminations() {
        return eliminations;
    }

    public void setEliminations(List<DSElimination> eliminations) {
        this.eliminations = eliminations;
    }

    /**
     * Picks the columns that an iterator returns. Fills interestingFieldIndexs with the columns of
     * the requested fields (in column order) and allFullFieldNames with every column name; the
     * rowid columns are picked when the rowid key is requested. Returns the columns picked.
     */
    public MetaInfo initSelectedField(List<Integer> interestingFieldIndexs, List<String> allFullFieldNames,
            Set<DSFieldKey> fields, DSFieldKey rowidFieldKey, String cacheSessionKey) {
        // Requested full names; rowid columns are chosen by a separate flag.
        Set<String> wanted = new HashSet<String>();
        boolean rowidWanted = false;
        if (fields != null) {
            for (DSFieldKey field : fields) {
                wanted.add(field.toFullName());
                // Only the property name is compared, so any requested field whose property equals
                // the rowid key's property, under any entity, selects every rowid column.
                if (rowidFieldKey != null && rowidFieldKey.getPropertyName().equals(field.getPropertyName())) {
                    rowidWanted = true;
                }
            }
        }
        // The callers' lists are emptied first, so earlier contents never mix with this result.
        interestingFieldIndexs.clear();
        allFullFieldNames.clear();
        MetaInfo selected = new MetaInfo();
        for (int index = 0; index < getSize(); index++) {
            String name = fieldNames.get(index);
            allFullFieldNames.add(name);
            // Example: columns [Order.amount, Order._ROWID_, Item._ROWID_, Item.qty], fields
            // {Order.amount, Order._ROWID_} and rowid key property "_ROWID_" give indexes [0, 1,
            // 2], and all four names are listed.
            boolean isRowid = ROWID.equals(new DSFieldKey(name).getPropertyName());
            // Null fields select no column, but every name is still listed.
            if (wanted.contains(name) || (isRowid && rowidWanted)) {
                interestingFieldIndexs.add(index);
                selected.addField(name, getFieldDisplayName(index), getFieldDataType(index), getFieldIsHides(index),
                        getPrecision(index));
            }
        }
        // The same lists are shared, not copied, so the picked columns keep the views, dimensions
        // and eliminations.
        selected.subViews = subViews;
        selected.viewItems = viewItems;
        selected.dsParentChildDimensions = dsParentChildDimensions;
        selected.eliminations = eliminations;
        return selected;
    }
}
