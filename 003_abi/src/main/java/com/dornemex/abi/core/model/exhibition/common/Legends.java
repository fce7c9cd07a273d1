/*
 * Collects the legends an exhibition shows: discrete color, continuous color and size, each
 * optional and null until set. The discrete and size legends keep parallel lists filled pairwise
 * by add, so index i of each list describes the same entry. The continuous legend carries fixed
 * min and max texts plus a gradient or a list of segment colors.
 */
package com.dornemex.abi.core.model.exhibition.common;

import java.util.ArrayList;
import java.util.List;

/**
 * 图例：离散颜色、连续颜色、大小，各自可空
 */
public class Legends {

    /**
     * Each legend stays null when the chart has none, so readers must check before use.
     */
    private DiscreteColorLegend discreteColor;
    private ContinuousColorLegend continuousColor;
    private SizeLegend size;

    public DiscreteColorLegend getDiscreteColor() {
        return discreteColor;
    }

    public void setDiscreteColorLegend(DiscreteColorLegend discreteColor) {
        this.discreteColor = discreteColor;
    }

    public ContinuousColorLegend getContinuousColor() {
        return continuousColor;
    }

    public void setContinuousColorLegend(ContinuousColorLegend continuousColor) {
        this.continuousColor = continuousColor;
    }

    public SizeLegend getSize() {
        return size;
    }

    public void setSizeLegend(SizeLegend size) {
        this.size = size;
    }

    /**
     * 离散颜色图例：颜色与文本一一对应，超出调色板的项归入“其它”
     */
    public static class DiscreteColorLegend {
        private String title;
        /**
         * colors and texts are always appended together, so they have equal length and matching
         * indices.
         */
        private List<String> colors = new ArrayList<String>();
        private List<String> texts = new ArrayList<String>();
        /**
         * Null until the first captioned add; from then on, caption i belongs to text i.
         */
        private List<String> captions;
        /**
         * Number of items grouped as others; it stays 0 unless setOthersCount is called.
         */
        private int others;
        private String othersInfo;

        public void add(String color, String text) {
            colors.add(color);
            texts.add(text);
        }

        /**
         * An item with a caption besides its text; items added without one get a null caption.
         */
        public void add(String color, String text, String caption) {
            if (captions == null) {
                captions = new ArrayList<String>();
            }
            // Back-fills nulls for items added earlier without a caption. For example, after two
            // plain adds captions becomes [null, null], and this item's caption then lands at
            // index 2. Plain adds made later do not pad, so captions can trail texts until the
            // next captioned add.
            while (captions.size() < texts.size()) {
                captions.add(null);
            }
            add(color, text);
            captions.add(caption);
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public List<String> getColors() {
            return colors;
        }

        public List<String> getTexts() {
            return texts;
        }

        public List<String> getCaptions() {
            return captions;
        }

        /**
         * Replacing the list bypasses the padding, so the caller must keep it aligned with texts.
         */
        public void setCaptions(List<String> captions) {
            this.captions = captions;
        }

        public int getOthers() {
            return others;
        }

        public void setOthersCount(int others) {
            this.others = others;
        }

        public String getOthersInfo() {
            return othersInfo;
        }

        public void setOthersInfo(String othersInfo) {
            this.othersInfo = othersInfo;
        }
    }

    /**
     * 连续颜色图例：渐变色（可有中点），或分段色
     */
    public static class ContinuousColorLegend {

        /**
         * 渐变：color1到color2；有中点时pos为中点位置比例，之后color3到color4
         */
        public static class Gradient {
            private String color1;
            private String color2;
            private String pos;
            private String color3;
            private String color4;

            public String getColor1() {
                return color1;
            }

            public String getColor2() {
                return color2;
            }

            public String getPos() {
                return pos;
            }

            public String getColor3() {
                return color3;
            }

            public String getColor4() {
                return color4;
            }
        }

        private String title;
        private String minText;
        private String maxText;
        /**
         * Both scale forms start null, and nothing here stops both being set at once.
         */
        private Gradient gradientColor;
        private List<String> segmentColor;

        /**
         * minText and maxText are fixed at construction; the title and colors are set afterwards.
         */
        public ContinuousColorLegend(String minText, String maxText) {
            this.minText = minText;
            this.maxText = maxText;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getMinText() {
            return minText;
        }

        public String getMaxText() {
            return maxText;
        }

        /**
         * A new Gradient is built on every call, so a Gradient returned earlier is left unchanged.
         */
        public void setGradientColor(String color1, String color2, String pos, String color3, String color4) {
            Gradient gradient = new Gradient();
            gradient.color1 = color1;
            gradient.color2 = color2;
            gradient.pos = pos;
            gradient.color3 = color3;
            gradient.color4 = color4;
            this.gradientColor = gradient;
        }

        public Gradient getGradientColor() {
            return gradientColor;
        }

        public void setSegmentColor(List<String> segmentColor) {
            // The list is stored as given, so later changes by the caller show up in the legend.
            this.segmentColor = segmentColor;
        }

        public List<String> getSegmentColor() {
            return segmentColor;
        }
    }

    /**
     * 大小图例：大小比例与文本一一对应
     */
    public static class SizeLegend {
        private String title;
        /**
         * ratios and texts are filled together by add, so they share length and index.
         */
        private List<String> ratios = new ArrayList<String>();
        private List<String> texts = new ArrayList<String>();

        public void add(String ratio, String text) {
            ratios.add(ratio);
            texts.add(text);
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public List<String> getRatios() {
            return ratios;
        }

        public List<String> getTexts() {
            return texts;
        }
    }
}
