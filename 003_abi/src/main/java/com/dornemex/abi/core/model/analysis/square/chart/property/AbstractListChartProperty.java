/*
 * Adds list-style settings to the chart base: auto-scroll, sticky rows, a top-N limit, sort order
 * and affection source fields. Sort and affection source are stored as lists of field indexes, but
 * the accessors only ever use the first entry. The resolved AnalyticalField objects are transient
 * and come from outside through the setters, so they are never persisted. listToXml and
 * listFromXml are protected final helpers that subclasses call to write and read these settings.
 */
package com.dornemex.abi.core.model.analysis.square.chart.property;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractListChartProperty extends AbstractChartProperty {

    private static final String ASCEND_SORT = "ascend";

    /**
     * Starts true, so a newly built property scrolls until listFromXml or the setter changes it.
     */
    private boolean autoScroll = true;
    private Integer stickRows;
    private Integer topN;
    private List<Integer> sortFields;
    private List<String> sortords;
    private List<Integer> affectionSrcFields;

    private transient AnalyticalField _sortField;
    private transient AnalyticalField _affectionSrcField;

    public boolean isAutoScroll() {
        return autoScroll;
    }

    public void setAutoScroll(boolean autoScroll) {
        this.autoScroll = autoScroll;
    }

    public Integer getStickRows() {
        return stickRows;
    }

    /**
     * Returns -1 when no limit was set.
     */
    public int getTopN() {
        return topN == null ? -1 : topN;
    }

    public void setTopN(int topN) {
        this.topN = topN;
    }

    public boolean isNeedSort() {
        return sortFields != null && !sortFields.isEmpty();
    }

    /**
     * Throws if no sort is configured, so check isNeedSort first.
     */
    public int getSortFieldIndex() {
        return sortFields.get(0);
    }

    public String getSortord() {
        return sortords != null && !sortords.isEmpty() ? sortords.get(0) : null;
    }

    /**
     * Only the exact string "ascend" counts as ascending; null or any other value means
     * descending.
     */
    public boolean isAscendent() {
        return ASCEND_SORT.equals(getSortord());
    }

    /**
     * Replaces any earlier sort with a single entry. Descending is stored as a null sortord, which
     * listToXml leaves out of the Sort node.
     */
    public void setSort(int fieldIdx, boolean isAsc) {
        sortFields = new ArrayList<>();
        sortFields.add(fieldIdx);

        sortords = new ArrayList<>();
        sortords.add(isAsc ? ASCEND_SORT : null);
    }

    public boolean isAffectionSrcFieldConfiged() {
        return affectionSrcFields != null && !affectionSrcFields.isEmpty();
    }

    /**
     * Throws if nothing is configured, so check isAffectionSrcFieldConfiged first.
     */
    public int getAffectionSrcFieldIndex() {
        return affectionSrcFields.get(0);
    }

    public void setAffectionSrcField(AnalyticalField field) {
        _affectionSrcField = field;
    }

    public AnalyticalField getAffectionSrcField() {
        return _affectionSrcField;
    }

    public void setSortField(AnalyticalField field) {
        _sortField = field;
    }

    public AnalyticalField getSortField() {
        return _sortField;
    }

    protected final void listToXml(IXmlElement node) {
        XmlUtil.writeAttrDefaultTrue(node, "autoScroll", autoScroll);
        XmlUtil.writeAttrIntWhenExist(node, "stickRows", stickRows);

        XmlUtil.writeAttrIntWhenExist(node, "topN", topN);

        // sortords is read by the same index as sortFields, so the two lists have to stay the same
        // length. Both setSort and listFromXml keep them paired.
        if (sortFields != null) {
            for (int i = 0; i < sortFields.size(); ++i) {
                Integer idx = sortFields.get(i);
                String sortord = sortords.get(i);

                IXmlElement nodeSort = XmlUtil.createNode("Sort");
                XmlUtil.writeAttrIntWhenExist(nodeSort, "field", idx);
                XmlUtil.writeAttrWhenExist(nodeSort, "sortord", sortord);
                node.addChild(nodeSort);
            }
        }

        if (affectionSrcFields != null) {
            for (int i = 0; i < affectionSrcFields.size(); ++i) {
                Integer idx = affectionSrcFields.get(i);

                IXmlElement nodeAffectionSrc = XmlUtil.createNode("AffectionSrc");
                XmlUtil.writeAttrIntWhenExist(nodeAffectionSrc, "field", idx);
                node.addChild(nodeAffectionSrc);
            }
        }
    }

    protected final void listFromXml(IXmlElement node) {
        autoScroll = XmlUtil.readAttrDefaultTrue(node, "autoScroll");
        stickRows = XmlUtil.readAttrIntWhenExist(node, "stickRows");

        topN = XmlUtil.readAttrIntWhenExist(node, "topN");

        // Sort nodes without a field attribute are skipped entirely, so their sortord is dropped
        // too. Matching entries are added onto any existing lists.
        List<IXmlElement> sortNodes = XmlUtil.getChildren(node, "Sort");
        int c = sortNodes.size();
        for (int i = 0; i < c; ++i) {
            IXmlElement nodeSort = sortNodes.get(i);
            Integer idx = XmlUtil.readAttrIntWhenExist(nodeSort, "field");
            if (idx != null) {
                if (sortFields == null) {
                    sortFields = new ArrayList<>(c);
                    sortords = new ArrayList<>(c);
                }
                sortFields.add(idx);
                sortords.add(XmlUtil.readAttrWhenExist(nodeSort, "sortord"));
            }
        }

        // Nodes without a field attribute are skipped. The list is created only when the first
        // index is found, so with no valid nodes it stays null.
        List<IXmlElement> affectionSrcNodes = XmlUtil.getChildren(node, "AffectionSrc");
        int affectionSrcCount = affectionSrcNodes.size();
        for (int i = 0; i < affectionSrcCount; ++i) {
            IXmlElement nodeAffectionSrc = affectionSrcNodes.get(i);
            Integer idx = XmlUtil.readAttrIntWhenExist(nodeAffectionSrc, "field");
            if (idx != null) {
                if (affectionSrcFields == null) {
                    affectionSrcFields = new ArrayList<>(affectionSrcCount);
                }
                affectionSrcFields.add(idx);
            }
        }
    }

}
