/*
 * Splits the span between a minimum and a maximum into evenly spaced, rounded boundary values and
 * gives each boundary a ratio that rises from a starting fraction up to about 1. The constructor
 * measures the span and, unless both ends are equal, builds the two lists at once. getRatio then
 * maps a value to the ratio of the highest boundary that is not above it. parseDistance reads the
 * leading two digits and the decimal exponent of a span, and confirmSegment uses them to pick a
 * step of 1, 2 or 5 times a power of ten.
 */
package com.dornemex.abi.core.flattening.longer;

import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.exhibition.common.Legends;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * 比率分段值计算
 */
class RatioConfirmer {

    private AnalyticalField _analyticalField;
    private BigDecimal _min;
    private BigDecimal _max;
    /**
     * Null means min equals max. Every getter then answers with a single segment of ratio 1 and
     * never touches the lists, and _max stays unset.
     */
    private BigDecimal _distance;
    /**
     * Boundary values and their ratios are index-aligned and ascending, and only confirmSegment
     * fills them.
     */
    private List<BigDecimal> _segmentedValues;
    private List<BigDecimal> _segmentedRatios;

    public RatioConfirmer(BigDecimal min, BigDecimal max) {
        _min = min;
        if (min.compareTo(max) == 0) {
            _distance = null;
        }
        else {
            _max = max;
            _distance = max.subtract(min);
            confirmSegment();
        }
    }

    public void setAnalyticalField(AnalyticalField analyticalField) {
        _analyticalField = analyticalField;
    }

    public AnalyticalField getAnalyticalField() {
        return _analyticalField;
    }

    public BigDecimal getRatio(BigDecimal value) {
        if (_distance == null) {
            return BigDecimal.ONE; // 100%
        }

        // Scans from the top so the first hit is the highest boundary at or below value; with
        // boundaries 0, 2, 4, 6, 8 and 10, a value of 5 stops at 4. A value below the first
        // boundary, which is min floored to a step, reaches the throw.
        for (int i = _segmentedValues.size() - 1; i >= 0; i--) {
            if (value.compareTo(_segmentedValues.get(i)) >= 0) {
                return _segmentedRatios.get(i);
            }
        }
        throw new RuntimeException("The value must be more than the _min.  value is:" + value + "  _min is:" + _min);
    }

    public Legends.SizeLegend createLegend() {
        Legends.SizeLegend legend = new Legends.SizeLegend();
        return legend;
    }

    public int getSegmentCount() {
        return _distance == null ? 1 : _segmentedRatios.size();
    }

    public BigDecimal getSegmentedValue(int idx) {
        return _distance == null ? _min : _segmentedValues.get(idx);
    }

    public BigDecimal getSegmentedRatio(int idx) {
        return _distance == null ? BigDecimal.ONE : _segmentedRatios.get(idx);
    }

    private void confirmSegment() {
        int[] head = parseDistance(_distance);
        int head2Digit = head[0];
        int times = head[1]; // _distance's 10th exponent
        int base;
        // e.g. 1x10^(times)
        if (head2Digit >= 30 && head2Digit < 60) {
            base = 1;
        }
        // e.g. 5x10^(times-1)
        else if (head2Digit >= 11 && head2Digit < 30) {
            base = 5;
            times -= 1;
            // 11 ~ 15, 检测剩余距离是否改用 base 2
            if (head2Digit < 15) {
                // For heads 11 to 14, the span is measured again from min floored to a step of 5.
                // If its head is still under 15, the step narrows to 2, which gives more segments.
                BigDecimal sectionLength = calculateSectionLength(base, times);
                BigDecimal startLine = calculateSectionLine(_min, sectionLength);
                BigDecimal moreDistance = _max.subtract(startLine);
                if (parseDistance(moreDistance)[0] < 15) {
                    base = 2;
                }
            }
        }
        // e.g. 2x10^(times)
        else {
            // Covers heads 10 and 60 to 99. A span of 80 gives a step of 20, and a span of 10
            // drops one exponent to give a step of 2.
            base = 2;
            times = head2Digit == 10 ? times - 1 : times; // e.g. _min:0, _max:10
        }
        // 以 base 为基数的线段长度, e.g. 5x10^(times)
        BigDecimal sectionLength = calculateSectionLength(base, times);
        BigDecimal startLine = calculateSectionLine(_min, sectionLength);
        BigDecimal endLine = calculateSectionLine(_max, sectionLength);
        // Both lines are multiples of the step, so the division is exact and UNNECESSARY never has
        // to round; min 0 and max 10 with step 2 give 5 steps.
        BigDecimal count = endLine.subtract(startLine).divide(sectionLength, 0, RoundingMode.UNNECESSARY);
        BigDecimal ratioStart;
        BigDecimal ratioDistance;
        // Fewer than five steps start the ratios at 0.25, otherwise at 0.15; both schemes end near
        // 1.
        if (count.intValue() < 5) {
            ratioStart = new BigDecimal("0.25");
            ratioDistance = new BigDecimal("0.75");
        }
        else {
            ratioStart = new BigDecimal("0.15");
            ratioDistance = new BigDecimal("0.85");
        }
        // Truncated to 4 decimals; with 5 steps this is 0.85 / 5 = 0.17.
        BigDecimal ratioSectionLength = ratioDistance.divide(count, 4, RoundingMode.DOWN);

        BigDecimal value = startLine;
        BigDecimal ratio = ratioStart;
        MathContext ratioContext = new MathContext(2, RoundingMode.HALF_DOWN);
        _segmentedValues = new ArrayList<>(count.intValue() + 1);
        _segmentedRatios = new ArrayList<>(count.intValue() + 1);
        int segmentCount = count.intValue() + 1;
        // Adds count + 1 boundaries. Each ratio is recomputed from ratioStart, with the product
        // rounded to 2 significant digits, so errors do not pile up. For min 0 and max 10 the
        // pairs are 0/0.15, 2/0.32, 4/0.49, 6/0.66, 8/0.83 and 10/1.00.
        for (int i = 0; i < segmentCount; i++) {
            _segmentedValues.add(value);
            _segmentedRatios.add(ratio);
            value = value.add(sectionLength);
            ratio = ratioStart.add(ratioSectionLength.multiply(new BigDecimal(i + 1), ratioContext));
        }
    }

    private BigDecimal calculateSectionLine(BigDecimal value, BigDecimal sectionLength) {
        // Floors value to a multiple of sectionLength: 7 with step 2 gives 6, and -3 gives -4.
        return value.divide(sectionLength, 0, RoundingMode.FLOOR).multiply(sectionLength);
    }

    /* base x 10^(times) */
    private BigDecimal calculateSectionLength(int base, int times) {
        // BigDecimal.pow rejects a negative exponent unless it is given a MathContext, here one
        // with -times digits of precision.
        if (times < 0) {
            return new BigDecimal(base).multiply(BigDecimal.TEN.pow(times, new MathContext(-times, RoundingMode.HALF_UP)));
        } else {
            return new BigDecimal(base).multiply(BigDecimal.TEN.pow(times));
        }
    }

    /**
     * Parse distance to 10 power of big decimal.
     * @param distance 100 ~ 1, 0.1, 0.01, ...
     * @return [head 2 digit, 10 exponent]
     */
    private int[] parseDistance(BigDecimal distance) {

        // The exponent is the digit count of the unscaled value minus the scale, less one. For
        // 2.50 the unscaled value is 250 with scale 2, so times is 0 and the head is 25.
        String text = distance.unscaledValue().toString();
        int txtLen = text.length();
        int bdScale = distance.scale();
        // 0.1 is (1 unscaleValue, 1 scale) -> (txtLen - bdScale) -1 = -1
        int times = (txtLen - bdScale) - 1;
        // A single digit is padded so that 5 reads as head 50, keeping heads in the two-digit
        // range that confirmSegment compares against.
        if (txtLen == 1) {
            text = text.substring(0, 1) + "0";
        }
        else {
            text = text.substring(0, 2);
        }
        int head2Digit = Integer.parseInt(text);


        return new int[] { head2Digit, times };
    }

}
