/*
 * Converts lengths between pixels, points, twips, lometric units and spreadsheet column widths,
 * assuming a fixed 96 dpi and 72 points per inch.
 */
package com.dornemex.abi.export.common.util;

public class UnitUtil {
    public static final float UNIT_PT = 72f;

    private static final float LOMETRIC_PER_INCH = 25.43f;
    private static final float DEFAULT_DPI = 96f;
    private static final int PT_PER_TWIP = 20;
    private static final int PIXEL_PER_CHARACTE = 8;
    private static final int CHARACTE_PER_EXCEL_WIDTH = 256;

    public static float getCurrentDpi() {
        return DEFAULT_DPI;
    }

    /**
     * For example, 96 pixels give 96 * 72 / 96 = 72 pt.
     */
    public static float pixelToPt(long x) {
        return x * UNIT_PT / UnitUtil.getCurrentDpi();
    }

    public static float ptToPixel(float pt) {
        return pt * UnitUtil.getCurrentDpi() / UNIT_PT;
    }

    public static float lomToPt(float dfLom) {
        return dfLom / LOMETRIC_PER_INCH * UNIT_PT;
    }

    /**
     * At 20 twips per point, 96 pixels become 72 * 20 = 1440 twips.
     */
    public static float pixelToTwip(long x) {
        return UnitUtil.pixelToPt(x) * PT_PER_TWIP;
    }

    /**
     * Counts 8 pixels per character and 256 width units per character, so 64 pixels give 64 / 8 *
     * 256 = 2048.
     */
    public static double pixelToExcelWidth(double x) {
        return x / PIXEL_PER_CHARACTE * CHARACTE_PER_EXCEL_WIDTH;
    }
}
