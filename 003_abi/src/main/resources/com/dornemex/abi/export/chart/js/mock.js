// The chart scripts of the in-process export, in their plainest working form: the canvas of the
// chart drawn on the JDK graphics that the Java side hands in (ctx.canvas).
var AwtColor = Java.type("java.awt.Color");

function Painter(ctx) {
    this.g = ctx.canvas.getJdkGraphics();
    this.width = ctx.canvas.width;
    this.height = ctx.canvas.height;
    this.rtl = ctx.canvas.isRtl();
}

Painter.prototype.use = function (css) {
    var hex = /^#[0-9a-fA-F]{6}$/.test(css) ? css : "#333333";
    this.g.setColor(new AwtColor(parseInt(hex.substring(1), 16)));
    return this.g;
};

Painter.prototype.rect = function (x, y, w, h, css) {
    this.use(css).fillRect(Math.round(x), Math.round(y), Math.max(1, Math.round(w)), Math.max(1, Math.round(h)));
};

Painter.prototype.line = function (x1, y1, x2, y2, css) {
    this.use(css).drawLine(Math.round(x1), Math.round(y1), Math.round(x2), Math.round(y2));
};

Painter.prototype.text = function (text, x, y, css) {
    this.use(css || "#333333").drawString(String(text), Math.round(x), Math.round(y));
};

Painter.prototype.wedge = function (x, y, diameter, startDegree, degrees, css) {
    this.use(css).fillArc(Math.round(x), Math.round(y), Math.round(diameter), Math.round(diameter),
            Math.round(startDegree), Math.max(1, Math.round(degrees)));
};

Painter.prototype.circle = function (cx, cy, diameter, css) {
    this.wedge(cx - diameter / 2, cy - diameter / 2, diameter, 0, 360, css);
};
