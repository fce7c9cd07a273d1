// The chart scripts of the in-process export, in their plainest working form: the chart model
// handed in as JSON, and its series, categories and values.
function changeStringToJsModel(className, json) {
    var model = JSON.parse(json) || {};
    model.className = className;
    return model;
}

function seriesOf(model) {
    if (model == null) {
        return [];
    }
    if (Array.isArray(model.series)) {
        return model.series.filter(function (s) {
            return s != null && Array.isArray(s.nodes);
        });
    }
    return Array.isArray(model.nodes) ? [model] : [];
}

function categoryLabels(model) {
    var categories = model && Array.isArray(model.categories) ? model.categories : [];
    return categories.map(function (c) {
        return c == null ? "" : String(c.label != null ? c.label : (c.text != null ? c.text : ""));
    });
}

function nodeValue(node) {
    return node == null ? 0 : Qing.toNumber(node.value);
}

// The scope the model gives (a cell of a table shares the scope of its column), else the lowest
// and highest value of all series, 0 included.
function valueScope(model) {
    var scope = model && Array.isArray(model.scopes) ? model.scopes[0] : null;
    if (scope != null && scope.max != null && Qing.toNumber(scope.max) > Qing.toNumber(scope.min)) {
        return { min: Math.min(0, Qing.toNumber(scope.min)), max: Qing.toNumber(scope.max) };
    }
    var min = 0, max = 0;
    seriesOf(model).forEach(function (s) {
        s.nodes.forEach(function (node) {
            var v = nodeValue(node);
            min = Math.min(min, v);
            max = Math.max(max, v);
        });
    });
    return { min: min, max: max === min ? min + 1 : max };
}
