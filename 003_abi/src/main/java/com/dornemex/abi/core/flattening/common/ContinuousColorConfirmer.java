/*
 * Maps a numeric value to a CSS hsl() colour string, either along a continuous gradient or by
 * picking one of 2 to 20 stepped colours, and builds the matching legend. The constructor takes
 * the data's minimum and maximum. A ContinuousColor definition, or a default derived from the
 * data's signs, supplies optional min, max and middle bounds, a forward and a backward gradient,
 * and a segment count. getColor first resolves the scope, middle and per-side distances, turns
 * each gradient into start-and-delta integers and, when stepped, fills boundary and colour arrays.
 * These are all kept in fields that setDefinition clears.
 */
package com.dornemex.abi.core.flattening.common;

import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.ContinuousColor;
import com.dornemex.abi.core.model.exhibition.common.Legends;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

public class ContinuousColorConfirmer {

private AnalyticalField _analyticalField;
private ContinuousColor _definition;

/**
 * Data extremes from the constructor; they fill any bound the definition leaves unset and pick the
 * default palette by sign.
 */
private BigDecimal _realMin;
private BigDecimal _realMax;

/**
 * Resolved value range and, for two-gradient definitions, its middle; segmenting can move left or
 * right outward so every step has equal width.
 */
private BigDecimal _scopeLeft;
private BigDecimal _scopeMiddle;
private BigDecimal _scopeRight;

/**
 * Span from the middle, or from one end when not diverging, to each far end; a side is null when
 * it is empty, and both are null when the range is empty or reversed.
 */
private BigDecimal _distanceForward;
private BigDecimal _distanceBackward;

/**
 * Six ints per gradient, start and delta for hue, saturation and lightness in that order; null
 * when the definition lacks that gradient.
 */
private int[] _colorSuiteForward;
private int[] _colorSuiteBackward;

/**
 * Parallel arrays sized by the segment count, with boundaries sorted low to high; each colour
 * applies from its boundary up to the next one.
 */
private String[] _segmentColor;
private BigDecimal[] _segmentBoundary;

public ContinuousColorConfirmer(BigDecimal min, BigDecimal max) {
    _realMin = min;
    _realMax = max;
}

public void setDefinition(ContinuousColor model) {
    _definition = model;
    // Clearing the suites and segments makes the next getColor recompute scope, distances and
    // segments for the new definition.
    _colorSuiteForward = null;
    _colorSuiteBackward = null;
    _segmentColor = null;
    _segmentBoundary = null;
}

private ContinuousColor getDefinition() {
    if (_definition == null)
        _definition = createDefaultDefinition();
    return _definition;
}

public void setAnalyticalField(AnalyticalField analyticalField) {
    _analyticalField = analyticalField;
}

public AnalyticalField getAnalyticalField() {
    return _analyticalField;
}

public String getColor(BigDecimal value) {
    // This branch runs whenever either gradient is unset, which includes definitions giving only
    // one of them; precalculate must come before presegment because segmenting reads the resolved
    // scope and distances.
    if (_colorSuiteForward == null || _colorSuiteBackward == null) {
        precalculate();
        _colorSuiteForward = preprocessColor(getDefinition().getColorForward());
        _colorSuiteBackward = preprocessColor(getDefinition().getColorBackward());
    }
    if (getDefinedSegment() == 0)
        return getContinuousColor(value);
    else {
        if (_segmentColor == null) presegment();
        return getStairColor(value);
    }
}

/**
 * 获得阶色
 *
 * @param value 数值
 * @return 颜色
 */
private String getStairColor(BigDecimal value) {
    int segment = getDefinedSegment();

    // Scans from the highest boundary down and returns the first one the value reaches; e.g.
    // boundaries 0, 25, 50, 75 and value 60 give index 2, while values below the lowest boundary
    // fall through to the first colour.
    for (int i = segment - 1; i >= 0; i--) {
        if (value.compareTo(_segmentBoundary[i]) >=0)
            return _segmentColor[i];
    }
    return _segmentColor[0];
}

/**
 * 获得连续色
 *
 * @param value 数值
 * @return 颜色
 */
private String getContinuousColor(BigDecimal value) {
    // delta over max value, from 0 to 1.
    double deltaRatio = 0;
    // 色彩修正组，包含：开始值Hue|变化值，开始值Sat|变化值，开始值Lum|变化值
    int[] colorSuite = null;

    // 不合法的参数： 范围
    boolean invalid = _distanceForward == null && _distanceBackward == null;
    // With no usable distance the ratio stays 0, which gives the gradient's A end (hueA,
    // saturationA, lightnessA).
    if (invalid) {
        if (_colorSuiteForward != null) colorSuite = _colorSuiteForward;
        else colorSuite = _colorSuiteBackward;
    } else if (isDefinedDiverging()) {
        // A value exactly at the middle takes the forward side; when a side's distance is null,
        // the ratio stays 0 and that whole side shows its A colour.
        if (value.compareTo(_scopeMiddle) >= 0) {
            // 向右发散
            if (_distanceForward != null)
                deltaRatio = confirmDeltaRatio(_distanceForward, value.subtract(_scopeMiddle));
            colorSuite = _colorSuiteForward;
        } else {
            // 向左发散
            if (_distanceBackward != null)
                deltaRatio = confirmDeltaRatio(_distanceBackward, _scopeMiddle.subtract(value));
            colorSuite = _colorSuiteBackward;
        }
    } else {
        // 不发散的话，用左边和右边的距离都一样。
        if (_colorSuiteForward != null) {
            // The ratio is 1 at the left end and 0 at the right end, so low values get the B
            // colour and high values the A colour; the backward-only case mirrors this from the
            // right end.
            deltaRatio = confirmDeltaRatio(_distanceForward, value.subtract(_scopeLeft));
            colorSuite = _colorSuiteForward;
        } else {
            deltaRatio = confirmDeltaRatio(_distanceBackward, _scopeRight.subtract(value));
            colorSuite = _colorSuiteBackward;
        }
    }

    return createHslColor(colorSuite, deltaRatio);
}

private double confirmDeltaRatio(BigDecimal absMaxFromMin, BigDecimal absValueFromMin) {
    // Ratio is (span minus offset) divided by span, truncated to two decimals; e.g. span 100 and
    // offset 25 give 0.75, and values past either end yield results outside 0 to 1 that
    // createHslColor clamps.
    return absMaxFromMin.subtract(absValueFromMin).divide(absMaxFromMin, 2, RoundingMode.DOWN).doubleValue();
}

private String createHslColor(final int[] colorSuite, double deltaRatio) {
    deltaRatio = deltaRatio < 0 ? 0 : deltaRatio;
    deltaRatio = deltaRatio > 1 ? 1 : deltaRatio;

    // With the default green suite {142, 0, 90, -70, 20, 60} and ratio 0.75: hue 142, saturation
    // 90 + floor(-52.5) = 37, lightness 20 + 45 = 65, giving hsl(142, 37%, 65%).
    final int hue = colorSuite[0] + (int) Math.floor(deltaRatio * colorSuite[1]);
    final int saturation = colorSuite[2] + (int) Math.floor(deltaRatio * colorSuite[3]);
    final int lightness = colorSuite[4] + (int) Math.floor(deltaRatio * colorSuite[5]);

    return "hsl(" + hue + ", " + saturation + "%, " + lightness + "%)";
}

public BigDecimal getScopeLeft() {
    return _scopeLeft;
}

public BigDecimal getScopeRight() {
    return _scopeRight;
}

/**
 * Reads scope fields and segment colours that getColor fills, so at least one getColor call must
 * come first.
 */
public Legends.ContinuousColorLegend createLegend(String minText, String maxText) {
    Legends.ContinuousColorLegend ccl = new Legends.ContinuousColorLegend(minText, maxText);

    if (getDefinedSegment() == 0) {
        String color1, color2, pos, color3, color4;
        // The middle is drawn as a hard split: colours are sampled 0.01% of the range below and
        // above it so each side's near-middle colour appears, and pos is the middle's fraction of
        // the range; e.g. range 0 to 200 with middle 50 gives pos 0.25.
        if (isDefinedDiverging()
                && (!isDefinedMiddle() || isDefinedMiddleValid())
                && _scopeMiddle != null) {

            // 计算微量和中点比例
            BigDecimal distance = _scopeRight.subtract(_scopeLeft);
            BigDecimal tiny = distance.multiply(BigDecimal.valueOf(0.0001));
            BigDecimal middlePos = _scopeMiddle.subtract(_scopeLeft).divide(distance, 4, RoundingMode.HALF_UP);

            color1 = getColor(_scopeLeft);
            color2 = getColor(_scopeMiddle.subtract(tiny));
            pos = Float.toString(middlePos.floatValue());
            color3 = getColor(_scopeMiddle.add(tiny));
            color4 = getColor(_scopeRight);
        } else {
            color1 = getColor(_scopeLeft);
            color2 = getColor(_scopeRight);
            pos = null;
            color3 = null;
            color4 = null;
        }
        ccl.setGradientColor(color1, color2, pos, color3, color4);
    } else {
        // 离散色（有阶）
        ccl.setSegmentColor(Arrays.asList(_segmentColor));
    }

    return ccl;
}

private ContinuousColor createDefaultDefinition() {
    // 绿色
    ContinuousColor.GradientColor gradientG = new ContinuousColor.GradientColor(
            142, 90, 20,
            142, 20, 80);
    // 大红色
    ContinuousColor.GradientColor gradientR = new ContinuousColor.GradientColor(
            349, 90, 30,
            349, 20, 80);

    // Non-negative data, including all zeros, gets green only, and non-positive data gets red
    // only; mixed-sign data diverges at 0, with red below and green above.
    boolean dataPositive = _realMin.signum() >= 0;
    boolean dataNegative = _realMax.signum() <= 0;

    ContinuousColor model = new ContinuousColor();
    if (dataPositive) {
        model.setColorForward(gradientG);
    } else if (dataNegative) {
        model.setColorBackward(gradientR);
    } else {
        model.setColorForward(gradientG);
        model.setColorBackward(gradientR);
        model.setMiddle("0");
    }

    return model;
}

/**
 * Throws NumberFormatException when the text is not a decimal number.
 */
private BigDecimal getDefinedNumber(String text) {
    return text == null ? null : new BigDecimal(text);
}

private boolean isDefinedDiverging() {
    return getDefinition().getColorForward() != null && getDefinition().getColorBackward() != null;
}

private int getDefinedSegment() {
    Integer segment = getDefinition().getSegment();
    // A null count or one outside 2 to 20 selects continuous colouring.
    return segment != null && 2 <= segment && segment <= 20 ? segment : 0;
}

private boolean isDefinedUsingWholeColorRange() {
    return getDefinition().isUsingWholeColorRange();
}

private boolean isDefinedMiddle() {
    return getDefinition().getMiddle() != null;
}

/**
 * 获取中点定义的合法性：中点已定义，且左右两侧的距离都存在时合法。
 *
 * @return 合法性
 */
private boolean isDefinedMiddleValid() {
    return getDefinition().getMiddle() != null && _distanceForward != null && _distanceBackward != null;
}

private void precalculate() {
    // 预先计算·范围
    BigDecimal definedMin = getDefinedNumber(getDefinition().getMin());
    BigDecimal definedMax = getDefinedNumber(getDefinition().getMax());
    // 预先计算·范围左
    _scopeLeft = definedMin == null ? _realMin : definedMin;
    // 预先计算·范围右
    _scopeRight = definedMax == null ? _realMax : definedMax;

    // An empty or reversed range nulls the middle and both distances, so getContinuousColor falls
    // back to the A colour.
    boolean invalidScope = _scopeLeft.compareTo(_scopeRight) >= 0;
    if (invalidScope) {
        _scopeMiddle = null;
        _distanceForward = null;
        _distanceBackward = null;
    } else if (isDefinedDiverging()) {
        precalculateDiverging(definedMin, definedMax);
    } else {
        _scopeMiddle = null;
        // 在_scopeMiddle为null时，赋值距离1和距离2：等距
        _distanceForward = _scopeRight.subtract(_scopeLeft);
        _distanceBackward = _distanceForward;
    }
}

/**
 * An unset middle becomes the midpoint with one more decimal place than the bounds; e.g. left 1
 * and right 4 give 2.5.
 */
private void precalculateDiverging(BigDecimal definedMin, BigDecimal definedMax) {
    // 预先计算·中间
    _scopeMiddle = getDefinedNumber(getDefinition().getMiddle());

    // 中间值未定义：采用默认中间值
    if (_scopeMiddle == null) {
        // 小数位数舍入最终结果为：左右小数位数最大值 + 1
        int scale = Math.max(_scopeLeft.scale(), _scopeRight.scale()) + 1;
        // 临时变量：一半距离
        BigDecimal distance = _scopeRight.subtract(_scopeLeft).divide(new BigDecimal(2), scale, RoundingMode.HALF_DOWN);
        // 默认中间
        _scopeMiddle = _scopeLeft.add(distance);
    }
    // 中间值正常，阶色启动，（没有定义中间值左或者右时）需要自动修正左值或者右值
    else if (getDefinedSegment() > 0) {
        // When stepped with an explicit middle on or outside one end, an undefined end on the far
        // side is mirrored across the middle; e.g. left 0, right 10 and middle 10 with no defined
        // bounds give right 20. Bounds the definition sets are not moved here.
        if (definedMin == null && definedMax == null) {
            if (_scopeRight.compareTo(_scopeMiddle) <= 0)
                _scopeRight = _scopeMiddle.add(_scopeMiddle.subtract(_scopeLeft));
            else if (_scopeMiddle.compareTo(_scopeLeft) <= 0)
                _scopeLeft = _scopeMiddle.subtract(_scopeRight.subtract(_scopeMiddle));
        } else if (definedMin == null) {
            if (_scopeMiddle.compareTo(_scopeLeft) <= 0)
                _scopeLeft = _scopeMiddle.subtract(_scopeRight.subtract(_scopeMiddle));
        } else if (definedMax == null) {
            if (_scopeRight.compareTo(_scopeMiddle) <= 0)
                _scopeRight = _scopeMiddle.add(_scopeMiddle.subtract(_scopeLeft));
        }
    }

    // 优化：预先计算·距离1和2
    precalculateDistanceForwardBackward();
}
// 优化：预先计算·距离1和2
private void precalculateDistanceForwardBackward() {
    // 中间值不在范围内时，对应一侧的距离为null
    _distanceForward = _scopeRight.compareTo(_scopeMiddle) > 0 ? _scopeRight.subtract(_scopeMiddle) : null;
    _distanceBackward = _scopeMiddle.compareTo(_scopeLeft) > 0 ? _scopeMiddle.subtract(_scopeLeft) : null;

    // With an explicit middle and both sides present, both take the larger span unless the whole
    // colour range is requested; e.g. left 0, middle 20, right 100 give 80 each, so value 0 gets
    // ratio 0.75 and stops short of the A colour.
    if (isDefinedMiddleValid() && !isDefinedUsingWholeColorRange()) {
        // 优化：两个距离，这里取大值。
        if (_distanceForward.compareTo(_distanceBackward) > 0) _distanceBackward = _distanceForward;
        else _distanceForward = _distanceBackward;
    }
}

private int[] preprocessColor(ContinuousColor.GradientColor gc) {
    int[] suite = null;
    if (gc != null) {
        suite = new int[6];
        suite[0] = gc.getHueA();
        suite[2] = gc.getSaturationA();
        suite[4] = gc.getLightnessA();

        // For example, a gradient from 30 to 330 has a delta of 300, which is folded to -60.
        int hueDelta = gc.getHueB() - gc.getHueA();
        // 色相沿较短的方向变化（比如：30°到330°应取30°到0°再到330°）
        if (hueDelta > 180) hueDelta -= 360;
        else if (hueDelta < -180) hueDelta += 360;

        suite[1] = hueDelta;
        suite[3] = gc.getSaturationB() - gc.getSaturationA();
        suite[5] = gc.getLightnessB() - gc.getLightnessA();
    }
    return suite;
}

private void presegment() {
    // 分段
    int segment = getDefinedSegment();

    _segmentColor = new String[segment];
    _segmentBoundary = new BigDecimal[segment];

    // 两个极值的距离
    BigDecimal distance = _scopeRight.subtract(_scopeLeft);

    // segment is at least 2 here because getColor calls presegment only for counts 2 to 20; a zero
    // or negative span gives every step the left boundary and the left colour.
    boolean invalid = distance.signum() <= 0 || segment <= 1;
    if (invalid) {
        String color = getContinuousColor(_scopeLeft);
        for (int i = 0; i < segment; i++) {
            _segmentBoundary[i] = _scopeLeft;
            _segmentColor[i] = color;
        }
    } else if (isDefinedMiddleValid() && isDefinedDiverging()) {
        // Only definitions with both gradients, a given middle and both sides non-empty split
        // around the middle; a computed default midpoint uses the even split below.
        presegmentDiverging(segment, distance);
    } else {
        presegmentForFull(_scopeLeft, distance, segment);
    }
}

/**
 * Shares the steps between the sides in proportion to their spans, rounding to whole steps (half
 * steps for an odd count, whose middle step straddles the middle), then stretches one end of the
 * scope so every step has the same width.
 */
private void presegmentDiverging(int segment, BigDecimal distance) {
    // 奇数分段
    boolean odd = segment % 2 == 1;

    // 距离左（绝对值）
    BigDecimal distanceLeft = _scopeMiddle.subtract(_scopeLeft);
    // 距离右（绝对值）
    BigDecimal distanceRight = _scopeRight.subtract(_scopeMiddle);

    // 精确的右边分段数，小数点后5位精度（四舍五入）
    double exactRightSegment = new BigDecimal(segment).multiply(distanceRight).divide(distance, 5, RoundingMode.HALF_UP).floatValue();

    // 奇数时修正半格
    final double exactRightShare = exactRightSegment;
    if (odd) exactRightSegment += 0.5;

    // 实际右边分段数
    double rightSegments = (int) (exactRightSegment + 0.5);
    // e.g. 5 steps with the middle halfway: the share of 2.5 plus 0.5 is 3.0, rounded to 3, then
    // minus 0.5 gives 2.5 per side.
    if (odd) {
        // 奇数（例如9：4.5左+4.5右，中间一格左右各占一半），则左右拖出去一半
        rightSegments -= 0.5;

        // 右不为0
        rightSegments = rightSegments <= 0 ? 0.5 : rightSegments;
    } else {
        // 偶数， 左右至少存在一个分段：
        rightSegments = rightSegments == 0 ? 1 : rightSegments;
        // Each side keeps between 1 and segment minus 1 steps.
        rightSegments = rightSegments == segment ? segment - 1 : rightSegments;
    }

    // 左边有多少分段
    final double leftSegments = segment - rightSegments;

    // The right side got fewer steps than its share, so the right width is kept and the left end
    // moves out; e.g. 4 steps, left 0, middle 70, right 100: share 1.2 rounds to 1, width 30, left
    // becomes 70 - 90 = -20. Division keeps the dividend's scale, so integer spans give whole
    // widths.
    if (rightSegments < exactRightShare) {
        // 不够完整的（保持右边，调整左边）
        BigDecimal distancePerSegment = distanceRight.divide(BigDecimal.valueOf(rightSegments), RoundingMode.HALF_UP);
        distanceLeft = distancePerSegment.multiply(BigDecimal.valueOf(leftSegments));
        _scopeLeft = _scopeMiddle.subtract(distanceLeft);
    } else if (rightSegments > exactRightShare) {
        // 多出来了（保持左边，调整右边）
        BigDecimal distancePerSegment = distanceLeft.divide(BigDecimal.valueOf(leftSegments), RoundingMode.HALF_UP);
        // Here the right side got more than its share; e.g. 4 steps, left 0, middle 30, right 100:
        // share 2.8 rounds to 3, the left width of 30 is kept, and right becomes 30 + 90 = 120.
        distanceRight = distancePerSegment.multiply(BigDecimal.valueOf(rightSegments));
        _scopeRight = _scopeMiddle.add(distanceRight);
    }

    // 优化：预先计算·距离1和2
    precalculateDistanceForwardBackward();

    // e.g. 5 steps over 0 to 100 with middle 50: half width 10, left boundaries 0 and 20, middle
    // step from 40 coloured as 50, right boundaries 60 and 80 coloured as 80 and 100.
    if (odd) {
        // 半格距离
        BigDecimal halfSegmentDistance = _scopeRight.subtract(_scopeLeft).divide(BigDecimal.valueOf(segment), RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(0.5));

        int segmentIndex = 0;

        int segmentCount = (int) leftSegments;
        if (segmentCount > 0) {
            // 排除一半格距离
            BigDecimal partDistance = distanceLeft.subtract(halfSegmentDistance);
            presegmentForHalf(_scopeLeft, partDistance, segmentIndex, segmentCount, 0);
        }

        segmentIndex += segmentCount;
        // The middle step starts half a width below the middle and takes the colour at the middle
        // itself.
        _segmentBoundary[segmentIndex] = _scopeMiddle.subtract(halfSegmentDistance);
        _segmentColor[segmentIndex] = getContinuousColor(_scopeMiddle);

        segmentIndex++;

        segmentCount = (int) rightSegments;
        if (segmentCount > 0) {
            BigDecimal start = _scopeMiddle.add(halfSegmentDistance);
            // 排除一半格距离
            BigDecimal partDistance = distanceRight.subtract(halfSegmentDistance);
            presegmentForHalf(start, partDistance, segmentIndex, segmentCount, 1);
        }
    } else {
        // 实际左边部分
        presegmentForHalf(_scopeLeft, distanceLeft, 0, (int) leftSegments, 0);
        // 实际右边部分
        presegmentForHalf(_scopeMiddle, distanceRight, (int) leftSegments, (int) rightSegments, 1);
    }
}

/**
 * colorOffset 0 colours each step by its lower boundary and 1 by its upper end, so on either side
 * each step takes the colour of its end farther from the middle.
 */
private void presegmentForHalf(BigDecimal start, BigDecimal distance, int offsetIdx, int segmentCount, int colorOffset) {
    // 每隔固定比例
    final double perRatio = 1.0 / segmentCount;
    for (int i = 0; i < segmentCount; i++) {
        // The double fraction is turned into a decimal, so for three steps the fraction 1/3
        // becomes 0.3333333333333333 and boundaries are not exact thirds.
        BigDecimal boundary = start.add(distance.multiply(BigDecimal.valueOf(perRatio * i)));
        _segmentBoundary[offsetIdx + i] = boundary;
        // from center with colorIndex offset
        BigDecimal keyValue = start.add(distance.multiply(BigDecimal.valueOf(perRatio * (i + colorOffset))));
        _segmentColor[offsetIdx + i] = getContinuousColor(keyValue);
    }
}

/**
 * Boundaries step by distance/n while key values step by distance/(n-1), so the first step shows
 * the left-end colour and the last the right-end colour; e.g. 4 steps over 0 to 100 give
 * boundaries 0, 25, 50, 75 and key values 0, about 33.33, about 66.67 and 100.
 */
private void presegmentForFull(BigDecimal start, BigDecimal distance, int segmentCount) {
    // 每隔固定比例
    final double perRatioForBoundary = 1.0 / segmentCount;
    final double perRatioForKeyValue = 1.0 / (segmentCount - 1);
    for (int i = 0; i < segmentCount; i++) {
        BigDecimal boundary = start.add(distance.multiply(BigDecimal.valueOf(perRatioForBoundary * i)));
        _segmentBoundary[i] = boundary;
        BigDecimal keyValue = start.add(distance.multiply(BigDecimal.valueOf(perRatioForKeyValue * i)));
        _segmentColor[i] = getContinuousColor(keyValue);
    }
}
}
