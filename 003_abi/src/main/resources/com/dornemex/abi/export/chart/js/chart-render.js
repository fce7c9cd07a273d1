// The chart scripts of the in-process export, in their plainest working form: one renderer for
// each way a chart shows its values (columns or bars, lines or areas, wedges, points, slices,
// values as text, an axis).
function renderColumns(ctx, width, height, model, horizontal) {
    var p = new Painter(ctx), series = seriesOf(model), scope = valueScope(model);
    var count = series.reduce(function (n, s) { return Math.max(n, s.nodes.length); }, 0);
    if (count === 0) {
        return;
    }
    var span = horizontal ? height : width, length = horizontal ? width : height;
    var band = span / count, thick = Math.max(1, band * 0.7 / series.length);
    var zero = length * (-scope.min) / (scope.max - scope.min);
    series.forEach(function (s, si) {
        var color = Qing.color(s.color, model.palette, si);
        s.nodes.forEach(function (node, i) {
            var size = length * nodeValue(node) / (scope.max - scope.min);
            var at = i * band + band * 0.15 + si * thick;
            var from = Math.min(zero, zero + size), extent = Math.abs(size);
            if (horizontal) {
                p.rect(p.rtl ? width - from - extent : from, at, extent, thick, color);
            } else {
                p.rect(at, height - from - extent, thick, extent, color);
            }
        });
    });
}

function renderLines(ctx, width, height, model, area) {
    var p = new Painter(ctx), scope = valueScope(model);
    seriesOf(model).forEach(function (s, si) {
        var color = Qing.color(s.color, model.palette, si), step = width / Math.max(1, s.nodes.length);
        var previous = null;
        s.nodes.forEach(function (node, i) {
            var x = step * (i + 0.5), y = height - height * (nodeValue(node) - scope.min) / (scope.max - scope.min);
            if (area) {
                p.rect(x - step / 2, y, step, height - y, color);
            } else if (previous != null) {
                p.line(previous.x, previous.y, x, y, color);
            }
            p.circle(x, y, 4, color);
            previous = { x: x, y: y };
        });
    });
}

function renderWedges(ctx, width, height, model) {
    var p = new Painter(ctx), series = seriesOf(model);
    if (series.length === 0) {
        return;
    }
    var nodes = series[0].nodes, total = nodes.reduce(function (t, node) { return t + Math.abs(nodeValue(node)); }, 0);
    var diameter = Math.min(width, height) - 4, start = 90;
    nodes.forEach(function (node, i) {
        var degrees = total === 0 ? 0 : 360 * Math.abs(nodeValue(node)) / total;
        p.wedge((width - diameter) / 2, (height - diameter) / 2, diameter, start, -degrees,
                Qing.color(node && node.color, model.palette, i));
        start -= degrees;
    });
}

function renderPoints(ctx, width, height, model) {
    var p = new Painter(ctx), scope = valueScope(model);
    seriesOf(model).forEach(function (s, si) {
        s.nodes.forEach(function (node, i) {
            var x = width * (i + 0.5) / s.nodes.length, y = height - height * (nodeValue(node) - scope.min) / (scope.max - scope.min);
            p.circle(x, y, 6, Qing.color(s.color, model.palette, si));
        });
    });
}

function renderSlices(ctx, width, height, model) {
    var p = new Painter(ctx), series = seriesOf(model);
    var nodes = series.length ? series[0].nodes : [];
    var total = nodes.reduce(function (t, node) { return t + Math.abs(nodeValue(node)); }, 0), x = 0;
    nodes.forEach(function (node, i) {
        var w = total === 0 ? 0 : width * Math.abs(nodeValue(node)) / total;
        p.rect(x, 0, w, height, Qing.color(node && node.color, model.palette, i));
        x += w;
    });
}

function renderValues(ctx, width, height, model) {
    var p = new Painter(ctx), line = 0, labels = categoryLabels(model);
    seriesOf(model).forEach(function (s) {
        s.nodes.forEach(function (node, i) {
            var text = node == null ? "" : (node.text != null ? node.text : node.value);
            p.text((labels[i] ? labels[i] + ": " : "") + text, 4, 16 + 16 * line++);
        });
    });
}

function renderAxis(ctx, width, height, model, horizontal) {
    var p = new Painter(ctx), labels = categoryLabels(model);
    if (horizontal) {
        p.line(0, 0, width, 0, "#999999");
    } else {
        p.line(width - 1, 0, width - 1, height, "#999999");
    }
    labels.forEach(function (label, i) {
        var at = ((horizontal ? width : height) / labels.length) * (i + 0.5);
        if (horizontal) {
            p.text(label, at, 14);
        } else {
            p.text(label, 2, at);
        }
    });
}

// A colour legend: a square and its text for each colour.
function renderLegend(ctx, colors, texts) {
    var p = new Painter(ctx);
    colors.forEach(function (color, i) {
        p.rect(2, 4 + 16 * i, 10, 10, Qing.color(color, null, i));
        p.text(texts[i] == null ? "" : texts[i], 16, 13 + 16 * i);
    });
}
