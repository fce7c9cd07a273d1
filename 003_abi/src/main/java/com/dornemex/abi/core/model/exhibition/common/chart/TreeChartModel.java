/*
 * Models a tree chart as a root TreeChartNode whose children nest recursively, plus chart-level
 * captions for the dimension levels, the measure and its format, and the details. Each node
 * carries a dimension label and code value, a measure text, an optional color and detail texts.
 * Equality is checked through isEqualTo, which walks the whole tree, children included.
 */
package com.dornemex.abi.core.model.exhibition.common.chart;

import com.dornemex.abi.core.model.exhibition.common.AbstractComparableObject;
import com.dornemex.abi.monitor.heapsize.OccupyByte;

import java.util.ArrayList;
import java.util.List;

/**
 * 树形图（矩形树图、旭日图）的展示模型：根节点下按维度层级嵌套的节点
 */
public class TreeChartModel extends AbstractChartModel {

    /**
     * Heap estimate for the model: an object header plus six references, aligned by OccupyByte.
     */
    public final static int HEAPZISE_OVERHEAD = OccupyByte.align(OccupyByte.OBJECT + OccupyByte.REFERENCE * 6);

    /**
     * 树节点：维度文本与编码值，叶子有度量（大小），可有颜色与明细文本
     */
    public static class TreeChartNode extends AbstractComparableObject {

        /**
         * Per-node heap estimate counting the six reference fields only.
         */
        public final static int HEAPZISE_OVERHEAD = OccupyByte.align(OccupyByte.OBJECT + OccupyByte.REFERENCE * 6);

        private String label;
        private String value;
        private String size;
        private String color;
        /**
         * Null until the first addDetailTexts call, so getDetailTexts returns null for a node
         * without details.
         */
        private List<String> detailTexts;
        /**
         * Null unless set; for equality a null list and an empty list differ.
         */
        private List<TreeChartNode> children;

        public void setDimension(String label, String value) {
            this.label = label;
            this.value = value;
        }

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }

        /**
         * The measure is stored in the field named size and returned unchanged by getMeasure.
         */
        public void setMeasure(String size) {
            this.size = size;
        }

        public String getMeasure() {
            return size;
        }

        public void setColor(String color) {
            this.color = color;
        }

        public String getColor() {
            return color;
        }

        public void addDetailTexts(String text) {
            if (detailTexts == null) {
                detailTexts = new ArrayList<String>();
            }
            detailTexts.add(text);
        }

        public List<String> getDetailTexts() {
            return detailTexts;
        }

        public void setChildren(List<TreeChartNode> children) {
            // The given list is stored directly, so the caller's later changes to it change the
            // node's children.
            this.children = children;
        }

        public List<TreeChartNode> getChildren() {
            return children;
        }

        @Override
        public boolean isEqualTo(Object obj) {
            // A node compares only with another node, never with a map form.
            if (!(obj instanceof TreeChartNode)) {
                return false;
            }
            TreeChartNode another = (TreeChartNode) obj;
            // Every field goes through isEqualEachOther, so children lists are compared in order
            // and recursively, node by node down to the leaves.
            return isEqualEachOther(label, another.label)
                    && isEqualEachOther(value, another.value)
                    && isEqualEachOther(size, another.size)
                    && isEqualEachOther(color, another.color)
                    && isEqualEachOther(detailTexts, another.detailTexts)
                    && isEqualEachOther(children, another.children);
        }
    }

    private TreeChartNode root;
    /** 各层维度的标题 */
    private List<String> labelCaptions;
    /** 度量（大小）的标题 */
    private String sizeCaption;
    private String sizeFormat;
    /** 明细（颜色字段）的标题 */
    private List<String> detailCaptions;
    /** 明细是否为离散颜色，与detailCaptions一一对应 */
    private List<Boolean> detailDiscretes;

    public void setRoot(TreeChartNode root) {
        this.root = root;
    }

    public TreeChartNode getRoot() {
        return root;
    }

    public void setDimensionTitle(List<String> labelCaptions) {
        this.labelCaptions = labelCaptions;
    }

    public List<String> getDimensionTitle() {
        return labelCaptions;
    }

    public void setMeasureTitle(String sizeCaption) {
        this.sizeCaption = sizeCaption;
    }

    public String getMeasureTitle() {
        return sizeCaption;
    }

    public void setMeasureFormat(String sizeFormat) {
        this.sizeFormat = sizeFormat;
    }

    public String getMeasureFormat() {
        return sizeFormat;
    }

    /**
     * Both lists are created together and appended together, keeping caption i and its discrete
     * flag at the same index; detailDiscretes has no getter but takes part in equality.
     */
    public void addDetailCaption(String caption, boolean isDiscrete) {
        if (detailCaptions == null) {
            detailCaptions = new ArrayList<String>();
            detailDiscretes = new ArrayList<Boolean>();
        }
        detailCaptions.add(caption);
        detailDiscretes.add(isDiscrete);
    }

    public List<String> getDetailCaptions() {
        return detailCaptions;
    }

    @Override
    public boolean isEqualTo(Object obj) {
        if (!(obj instanceof TreeChartModel)) {
            return false;
        }
        TreeChartModel another = (TreeChartModel) obj;
        // The root is compared recursively through the node's isEqualTo; two models without a root
        // are equal on this part.
        return isEqualEachOther(root, another.root)
                && isEqualEachOther(labelCaptions, another.labelCaptions)
                && isEqualEachOther(sizeCaption, another.sizeCaption)
                && isEqualEachOther(sizeFormat, another.sizeFormat)
                && isEqualEachOther(detailCaptions, another.detailCaptions)
                && isEqualEachOther(detailDiscretes, another.detailDiscretes);
    }
}
