/*
 * Renders charts and legends by calling named JavaScript functions in one shared script engine.
 * The engine is built once per process from five bundled scripts. Each drawing call wraps the
 * caller's AWT `Graphics` in a mock HTML canvas, passes the 2D context and any arguments to the
 * script function, and returns the canvas once the script has drawn on it. Chart models travel as
 * JSON that the script turns into its own model through `changeStringToJsModel`. Most public
 * methods only choose a script function name and forward their flags to `drawChart`.
 */
package com.dornemex.abi.export.chart;

import com.dornemex.abi.common.jsengine.IJsRtEnv;
import com.dornemex.abi.common.jsengine.JsEngineFactory;
import com.dornemex.abi.common.jsengine.exception.JavaScriptException;
import com.dornemex.abi.common.jsengine.mock.Canvas;
import com.dornemex.abi.common.jsengine.mock.Context2D;
import com.dornemex.abi.common.jsengine.util.JavaModelWrapUtil;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractChartModel;
import com.dornemex.abi.export.common.exception.ExportJavaScriptException;
import com.dornemex.abi.util.JsonUtil;

import java.awt.Graphics;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Js 绘制图表服务
 */
public class JsDrawChart {

    /**
     * `volatile` lets the double-checked read in `getInstance` see a fully built instance without
     * taking the lock.
     */
    private static volatile JsDrawChart instance = null;
    private IJsRtEnv jsRtEnv;

    /**
     * Passes an empty map of pre-put objects and the five script resource paths to the engine
     * factory. A `JavaScriptException` is rethrown as `ExportJavaScriptException`, keeping its
     * cause and message.
     */
    private JsDrawChart() throws ExportJavaScriptException {
        Map<String, Object> prePutObjects = new HashMap<>();
        try {
            this.jsRtEnv = JsEngineFactory.createJsEngine(prePutObjects, new String[]{
                    "/com/dornemex/abi/export/chart/js/qing-common.js",
                    "/com/dornemex/abi/export/chart/js/chart-model.js",
                    "/com/dornemex/abi/export/chart/js/mock.js",
                    "/com/dornemex/abi/export/chart/js/chart-render.js",
                    "/com/dornemex/abi/export/chart/js/chart-draw.js",
            });
        } catch (JavaScriptException e) {
            throw new ExportJavaScriptException(e.getCause(), e.getMessage());
        }
    }

    /**
     * The first caller builds the engine while holding the class lock, and later callers skip the
     * lock. If construction throws, `instance` stays null and the next call tries again.
     */
    public static JsDrawChart getInstance() throws ExportJavaScriptException {
        if (null == instance) {
            synchronized (JsDrawChart.class) {
                if (null == instance) {
                    instance = new JsDrawChart();
                }
            }
        }
        return instance;
    }

    /**
     * The canvas gets the requested size and forwards drawing to `jdkGraphics`, honouring `rtl`.
     * Script drawing therefore lands on the AWT graphics.
     */
    private Context2D createContext2D(Graphics jdkGraphics, int canvasWidth, int canvasHeight, boolean rtl) {
        Canvas htmlCanvas = new Canvas();
        htmlCanvas.width = canvasWidth;
        htmlCanvas.height = canvasHeight;
        htmlCanvas.setJdkGraphics(jdkGraphics, rtl);
        return htmlCanvas.getContext2D();
    }

    private Object executeFunction(String function, Object... args) {
        return  jsRtEnv.executeFunction(function, args);
    }

    /**
     * Script arguments are laid out as context, width, height and model in slots 0 to 3, then the
     * extras. `drawPie` passes four extras, so `len` becomes 8 and slots 4 to 7 hold size,
     * show-label, hide-negative and label type. The script's return value is ignored, and the
     * caller reads the result from the graphics or the returned canvas.
     */
    public Canvas drawChart(String function, int canvasWidth, int canvasHeight,
                             Object model, Graphics jdkGraphics, boolean rtl, Object... otherParams) {

        Context2D ctx = createContext2D(jdkGraphics, canvasWidth, canvasHeight, rtl);
        int len = 4;
        Object[] jsParams;
        // Ordinary varargs calls with no extras give an empty array, which makes `len` 4. The null
        // branch is taken only when a null array is passed explicitly.
        if (otherParams != null) {
            int preLen = len;
            len += otherParams.length;
            jsParams = new Object[len];
            int paramsStartIndex = 0;
            for (int i = preLen; i < len; i++) {
                jsParams[i] = otherParams[paramsStartIndex++];
            }
        } else {
            jsParams = new Object[len];
        }

        jsParams[0] = ctx;
        jsParams[1] = canvasWidth;
        jsParams[2] = canvasHeight;
        if (model != null) {
            // A null model leaves slot 3 null. Otherwise the model's simple class name and its
            // JSON are converted by the script into the object the drawing function receives.
            jsParams[3] = executeFunction("changeStringToJsModel", model.getClass().getSimpleName(), JsonUtil.encodeToString(model));
        }

        executeFunction(function, jsParams);
        return ctx.canvas;
    }

    public Canvas drawPie(int canvasWidth, int canvasHeight, AbstractChartModel model, String size,
                          Graphics jdkGraphics, boolean rtl, boolean isShowLabel, boolean isHideNegative, int iLabelType) {

        return drawChart("drawPie", canvasWidth, canvasHeight, model, jdkGraphics, rtl, size, isShowLabel, isHideNegative, iLabelType);
    }

    public Canvas drawHorizontalAxis(int canvasWidth, int canvasHeight,
            AbstractChartModel model, Graphics jdkGraphics, boolean rtl, boolean isShowLabel, boolean isLabelInBar) {

        return drawChart("drawHorizontalAxis", canvasWidth, canvasHeight, model, jdkGraphics, rtl, isShowLabel, isLabelInBar);
    }

    public Canvas drawVerticalAxis(int canvasWidth, int canvasHeight,
            AbstractChartModel model, Graphics jdkGraphics, boolean rtl, boolean isShowLabel, boolean isLabelInBar) {

        return drawChart("drawVerticalAxis", canvasWidth, canvasHeight, model, jdkGraphics, rtl, isShowLabel, isLabelInBar);
    }

    public Canvas drawVerticalBar(int canvasWidth, int canvasHeight,
            AbstractChartModel model, Graphics jdkGraphics, boolean rtl, boolean isShowLabel, boolean isLabelInBar) {

        return drawChart("drawVerticalBar", canvasWidth, canvasHeight, model, jdkGraphics, rtl, isShowLabel, isLabelInBar);
    }

    public Canvas drawHorizontalBar(int canvasWidth, int canvasHeight,
            AbstractChartModel model, Graphics jdkGraphics, boolean rtl, boolean isShowLabel, boolean isLabelInBar) {

        return drawChart("drawHorizontalBar", canvasWidth, canvasHeight, model, jdkGraphics, rtl, isShowLabel, isLabelInBar);
    }

    public Canvas drawLineChart(int canvasWidth, int canvasHeight, AbstractChartModel model, Graphics jdkGraphics, boolean rtl,
            boolean isShowLabel) {

        // Line and area charts call the script functions prefixed "drawSeparated".
        return drawChart("drawSeparatedLineChart", canvasWidth, canvasHeight, model, jdkGraphics, rtl, isShowLabel);
    }

    public Canvas drawLineChartNumberAxis(int canvasWidth, int canvasHeight, AbstractChartModel model, Graphics jdkGraphics, boolean rtl, boolean isShowLabel) {

        return drawChart("drawSeparatedLineChartNumberAxis", canvasWidth, canvasHeight, model, jdkGraphics, rtl, isShowLabel);
    }

    public Canvas drawLineChartCategoryAxis(int canvasWidth, int canvasHeight, AbstractChartModel model, Graphics jdkGraphics, boolean rtl, boolean isShowLabel) {

        return drawChart("drawSeparatedLineChartCategoryAxis", canvasWidth, canvasHeight, model, jdkGraphics, rtl, isShowLabel);
    }

    public Canvas drawAreaChart(int canvasWidth, int canvasHeight, AbstractChartModel model, Graphics jdkGraphics, boolean rtl,
            boolean isShowLabel) {

        return drawChart("drawSeparatedAreaChart", canvasWidth, canvasHeight, model, jdkGraphics, rtl, isShowLabel);
    }

    /**
     * The area-chart axis variants pass no extras, so the script receives only the four fixed
     * arguments.
     */
    public Canvas drawAreaChartNumberAxis(int canvasWidth, int canvasHeight, AbstractChartModel model, Graphics jdkGraphics, boolean rtl) {

        return drawChart("drawSeparatedAreaChartNumberAxis", canvasWidth, canvasHeight, model, jdkGraphics, rtl);
    }

    public Canvas drawAreaChartCategoryAxis(int canvasWidth, int canvasHeight, AbstractChartModel model, Graphics jdkGraphics, boolean rtl) {

        return drawChart("drawSeparatedAreaChartCategoryAxis", canvasWidth, canvasHeight, model, jdkGraphics, rtl);
    }

    public Canvas drawHeatMap(int canvasWidth, int canvasHeight,
            String sColor, String size, Graphics jdkGraphics, boolean rtl) {

        // Heat maps go straight to the script with a colour and a size, and no chart model.
        Context2D ctx = createContext2D(jdkGraphics, canvasWidth, canvasHeight, rtl);
        executeFunction("drawHeatMap", ctx, canvasWidth, canvasHeight, sColor, size);
        return ctx.canvas;
    }

    public Canvas drawHeatMap(int width, int height, String sColor,
                              Graphics jdkGraphics, boolean rtl) {

        // Passes a null size to the five-argument form.
        return drawHeatMap(width, height, sColor, null, jdkGraphics, rtl);
    }

    public Canvas drawRectTree(int canvasWidth, int canvasHeight,
            AbstractChartModel model, Graphics jdkGraphics, boolean rtl, float sizeRatio, boolean isShowLabel, boolean isHideNegative) {

        // Each side is scaled by the square root of `sizeRatio`, so the area scales by the ratio
        // itself. The result is rounded, trimmed by 4 or 3 pixels and floored at 0. For example,
        // 400×300 at ratio 0.25 gives 200−4=196 by 150−3=147.
        canvasWidth = Math.max(0, (int) (canvasWidth * Math.sqrt(sizeRatio) + 0.5) - 4);
        canvasHeight = Math.max(0, (int) (canvasHeight * Math.sqrt(sizeRatio) + 0.5) - 3);
        // Both flags reach the script as one map in slot 4, not as separate arguments.
        Map<String, Object> jsonAttr = new HashMap<>();
        jsonAttr.put("showLabel", isShowLabel);
        jsonAttr.put("hideNegative", isHideNegative);
        return drawChart("drawRectTree", canvasWidth, canvasHeight, model, jdkGraphics, rtl, jsonAttr);
    }

    /**
     * 绘制散点图 X轴
     *
     * @param model 图表模型
     */
    public Canvas drawScatterNumberXAxis(int canvasWidth, int canvasHeight, AbstractChartModel model, Graphics jdkGraphics, boolean rtl) {

        // Calls the script function `drawScatterXAxis`.
        return drawChart("drawScatterXAxis", canvasWidth, canvasHeight, model, jdkGraphics, rtl);
    }

    /**
     * 绘制散点图 Y轴
     *
     * @param model 图表模型
     */
    public Canvas drawScatterNumberYAxis(int canvasWidth, int canvasHeight, AbstractChartModel model, Graphics jdkGraphics, boolean rtl) {

        // Calls the script function `drawScatterYAxis`.
        return drawChart("drawScatterYAxis", canvasWidth, canvasHeight, model, jdkGraphics, rtl);
    }

    /**
     * 绘制散点图
     *
     * @param canvasWidth
     *            图表宽度
     * @param canvasHeight
     *            图表高度
     * @param model
     *            图表模型
     * @return 图表画布
     */
    public Canvas drawScatterChart(int canvasWidth, int canvasHeight,
            AbstractChartModel model, Graphics jdkGraphics, boolean rtl) {

        return drawChart("drawScatterChart", canvasWidth, canvasHeight, model, jdkGraphics, rtl);
    }

    /**
     * 绘制气泡比例图
     *
     * @param canvasWidth
     *            图例宽度
     * @param canvasHeight
     *            图例高度
     * @param arrRatio
     *            气泡尺寸指数
     * @param arrText
     *            气泡尺寸文字
     * @param iBaseDiameter
     *            基础尺寸
     * @return HTML5画布
     */
    public Canvas drawSizeLegend(int canvasWidth, int canvasHeight,
            String[] arrRatio, String[] arrText, double iBaseDiameter, Graphics jdkGraphics, boolean rtl) {
        Context2D ctx = createContext2D(jdkGraphics, canvasWidth, canvasHeight, rtl);
        // Only the width is passed to the script, so `canvasHeight` only sizes the canvas. Both
        // string arrays are wrapped by `JavaModelWrapUtil` before being passed.
        executeFunction("drawSizeLegend", ctx, canvasWidth, JavaModelWrapUtil.wrap(arrRatio), JavaModelWrapUtil.wrap(arrText), iBaseDiameter);
        return ctx.canvas;
    }

    public Canvas drawSizeLegend(int canvasWidth, int canvasHeight,
            List<String> ratioList, List<String> textList, int iBaseDiameter,
            Graphics jdkGraphics, boolean rtl) {

        // Null lists become null arrays, and the int diameter is widened to the double overload.
        return drawSizeLegend(canvasWidth, canvasHeight,
                listToArray(ratioList), listToArray(textList), iBaseDiameter, jdkGraphics, rtl);
    }

    /**
     * 绘制渐变色图例
     *
     * @param canvasWidth
     *            图例宽度
     * @param canvasHeight
     *            图例高度
     * @param sMinText
     *            最小值
     * @param sMaxText
     *            最大值
     * @param arrSegmentColor
     *            不连续颜色集合
     * @param sColor1
     *            颜色1
     * @param sColor2
     *            颜色2
     * @return HTML5画布
     */
    public Canvas drawContinuousColorLegend(int canvasWidth,
            int canvasHeight, String sMinText, String sMaxText,
            List<String> arrSegmentColor, String sColor1, String sColor2,
            String sPos, String sColor3, String sColor4, Graphics jdkGraphics, boolean rtl) {

        Context2D ctx = createContext2D(jdkGraphics, canvasWidth, canvasHeight, rtl);
        // The segment colours are passed as the Java list itself, without conversion or wrapping.
        executeFunction("drawContinuousColorLegend", ctx, canvasWidth, canvasHeight,
                sMinText, sMaxText, arrSegmentColor, sColor1, sColor2, sPos, sColor3, sColor4);

        return ctx.canvas;
    }

    /**
     * 绘制离散颜色图例
     *
     * @param canvasWidth
     *            图例宽度
     * @param canvasHeight
     *            图例高度
     * @param colors
     *            颜色
     * @param texts
     *            颜色提示文本数组
     * @param captions
     *            图例标题数组
     * @param sOthersText
     *            其他所有图例标题
     * @return HTML5画布
     */
    public Canvas drawDiscreteColorLegend(int canvasWidth,
            int canvasHeight, List<String> colors, List<String> texts,
            List<String> captions, String sOthersText, Graphics jdkGraphics, boolean rtl) {

        Context2D ctx = createContext2D(jdkGraphics, canvasWidth, canvasHeight, rtl);
        // Each list is copied to an array and wrapped before reaching the script. A null list
        // reaches `wrap` as a null array.
        executeFunction("drawDiscreteColorLegend", ctx, canvasWidth, canvasHeight,
                JavaModelWrapUtil.wrap(listToArray(colors)), JavaModelWrapUtil.wrap(listToArray(texts)), JavaModelWrapUtil.wrap(listToArray(captions)), sOthersText);

        return ctx.canvas;
    }

    /**
     * Returns null for a null list. Otherwise it copies elements in order, so ["red", "blue"]
     * becomes a two-element array with "red" at index 0.
     */
    private String[] listToArray(List<String> stringList) {
        if (stringList == null) {
            return null;
        }
        String[] arrString = new String[stringList.size()];
        for (int i = 0; i < stringList.size(); i++) {
            String colorString = stringList.get(i);
            arrString[i] = colorString;
        }

        return arrString;
    }
}
