// The chart scripts of the in-process export, in their plainest working form (the renderer of the
// browser is not rebuilt): common helpers for numbers, colours and lists handed in from Java.
var Qing = {
    palette: ["#2970FF", "#08C787", "#FFB200", "#F858D0", "#00A3F4", "#74D70B", "#FF5522"],

    toNumber: function (value) {
        var n = parseFloat(value);
        return isNaN(n) ? 0 : n;
    },

    // A JS array of a JS array, a Java list or a Java array; null gives an empty array.
    toArray: function (list) {
        if (list == null) {
            return [];
        }
        return Array.isArray(list) ? list : Java.from(list);
    },

    // "#RRGGBB" as it is, "@i" as the i-th colour of the palette, anything else the first colour.
    color: function (css, palette, index) {
        var colors = palette && palette.length ? palette : Qing.palette;
        if (typeof css === "string" && /^#[0-9a-fA-F]{6}$/.test(css)) {
            return css;
        }
        if (typeof css === "string" && css.charAt(0) === "@") {
            return colors[Qing.toNumber(css.substring(1)) % colors.length];
        }
        return colors[(index || 0) % colors.length];
    }
};
