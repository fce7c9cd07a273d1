// The chart scripts of the in-process export, in their plainest working form: the functions the
// Java side calls, each drawn by one of the plain renderers.
// Charts of a square (the chart's own image): (ctx, width, height, model, attributes).
function drawColumnChart(ctx, w, h, model) { renderColumns(ctx, w, h, model, false); }
function drawStackColumnChart(ctx, w, h, model) { renderColumns(ctx, w, h, model, false); }
function drawPercentStackedColumnChart(ctx, w, h, model) { renderColumns(ctx, w, h, model, false); }
function drawProgressColumn(ctx, w, h, model) { renderColumns(ctx, w, h, model, false); }
function drawWaterfall(ctx, w, h, model) { renderColumns(ctx, w, h, model, false); }
function drawComposite(ctx, w, h, model) { renderColumns(ctx, w, h, model, false); }
function drawRadar(ctx, w, h, model) { renderColumns(ctx, w, h, model, false); }
function drawBarChart(ctx, w, h, model) { renderColumns(ctx, w, h, model, true); }
function drawStackedBarChart(ctx, w, h, model) { renderColumns(ctx, w, h, model, true); }
function drawPercentStackedBarChart(ctx, w, h, model) { renderColumns(ctx, w, h, model, true); }
function drawProgressBar(ctx, w, h, model) { renderColumns(ctx, w, h, model, true); }
function drawFunnel(ctx, w, h, model) { renderColumns(ctx, w, h, model, true); }
function drawLineChart(ctx, w, h, model) { renderLines(ctx, w, h, model, false); }
function drawAreaChart(ctx, w, h, model) { renderLines(ctx, w, h, model, true); }
function drawPercentAreaChart(ctx, w, h, model) { renderLines(ctx, w, h, model, true); }
function drawSquarePie(ctx, w, h, model) { renderWedges(ctx, w, h, model); }
function drawSquareRose(ctx, w, h, model) { renderWedges(ctx, w, h, model); }
function drawSquareRing(ctx, w, h, model) { renderWedges(ctx, w, h, model); }
function drawProgressCircle(ctx, w, h, model) { renderWedges(ctx, w, h, model); }
function drawDial(ctx, w, h, model) { renderWedges(ctx, w, h, model); }
function drawSunburst(ctx, w, h, model) { renderWedges(ctx, w, h, model); }
function drawScatter(ctx, w, h, model) { renderPoints(ctx, w, h, model); }
function drawKPI(ctx, w, h, model) { renderValues(ctx, w, h, model); }
function drawGrid(ctx, w, h, model) { renderValues(ctx, w, h, model); }
function drawCustomList(ctx, w, h, model) { renderValues(ctx, w, h, model); }
function drawIndicatorCard(ctx, w, h, model) { renderValues(ctx, w, h, model); }
function drawRectTree(ctx, w, h, model) { renderSlices(ctx, w, h, model); }

// Charts in the cells of an analysis table: (ctx, width, height, model, ...).
function drawPie(ctx, w, h, model) { renderWedges(ctx, w, h, model); }
function drawVerticalBar(ctx, w, h, model) { renderColumns(ctx, w, h, model, false); }
function drawHorizontalBar(ctx, w, h, model) { renderColumns(ctx, w, h, model, true); }
function drawVerticalAxis(ctx, w, h, model) { renderAxis(ctx, w, h, model, true); }
function drawHorizontalAxis(ctx, w, h, model) { renderAxis(ctx, w, h, model, false); }
function drawSeparatedLineChart(ctx, w, h, model) { renderLines(ctx, w, h, model, false); }
function drawSeparatedLineChartNumberAxis(ctx, w, h, model) { renderAxis(ctx, w, h, model, false); }
function drawSeparatedLineChartCategoryAxis(ctx, w, h, model) { renderAxis(ctx, w, h, model, true); }
function drawSeparatedAreaChart(ctx, w, h, model) { renderLines(ctx, w, h, model, true); }
function drawSeparatedAreaChartNumberAxis(ctx, w, h, model) { renderAxis(ctx, w, h, model, false); }
function drawSeparatedAreaChartCategoryAxis(ctx, w, h, model) { renderAxis(ctx, w, h, model, true); }
function drawScatterChart(ctx, w, h, model) { renderPoints(ctx, w, h, model); }
function drawScatterXAxis(ctx, w, h, model) { renderAxis(ctx, w, h, model, true); }
function drawScatterYAxis(ctx, w, h, model) { renderAxis(ctx, w, h, model, false); }

function drawHeatMap(ctx, w, h, color) {
    new Painter(ctx).rect(0, 0, w, h, Qing.color(color, null, 0));
}

function drawContinuousColorLegend(ctx, w, h, minText, maxText, segmentColors, color1, color2) {
    var colors = Qing.toArray(segmentColors);
    renderLegend(ctx, colors.length ? colors : [color1, color2], [minText, maxText]);
}

function drawDiscreteColorLegend(ctx, w, h, colors, texts) {
    renderLegend(ctx, Qing.toArray(colors), Qing.toArray(texts));
}

function drawSizeLegend(ctx, w, ratios, texts, baseDiameter) {
    var p = new Painter(ctx), labels = Qing.toArray(texts);
    Qing.toArray(ratios).forEach(function (ratio, i) {
        var d = Math.max(2, baseDiameter * Qing.toNumber(ratio));
        p.circle(2 + d / 2, 4 + 20 * i + d / 2, d, Qing.palette[0]);
        p.text(labels[i] == null ? "" : labels[i], d + 8, 16 + 20 * i);
    });
}
