/*
 * Turns front-end colour strings into AWT colours, converting HSL to RGB with the usual piecewise
 * hue formula and clamping every channel to 0..1.
 */
package com.dornemex.abi.common.jsengine.util;

import java.awt.Color;

/**
 * Colour strings of the front end to AWT colours.
 */
public class ColorTransUtil {

    private ColorTransUtil() {
    }

    /**
     * "hsl(h,s%,l%)" (also "hsla(h,s%,l%,a)") to a colour; "#rrggbb" is decoded as well. null, or
     * a string in neither form, gives null.
     */
    public static Color HSL2Color(String hsl) {
        if (hsl == null) {
            return null;
        }
        String s = hsl.trim();
        if (s.startsWith("#")) {
            try {
                return Color.decode(s);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        int open = s.indexOf('(');
        int close = s.lastIndexOf(')');
        // The prefix test ignores case, and the closing bracket must come after the opening one.
        if (!s.toLowerCase().startsWith("hsl") || open < 0 || close < open) {
            return null;
        }
        String[] parts = s.substring(open + 1, close).split(",");
        if (parts.length < 3) {
            return null;
        }
        try {
            // Hue is given in degrees and becomes a fraction of a turn; saturation and lightness
            // accept "50%" or a plain fraction such as 0.5.
            float h = Float.parseFloat(parts[0].trim()) / 360f;
            float sat = percent(parts[1]);
            float l = percent(parts[2]);
            float alpha = parts.length > 3 ? Float.parseFloat(parts[3].trim()) : 1f;
            float r;
            float g;
            float b;
            if (sat == 0) {
                r = g = b = l;
            } else {
                // For hsl(0,100%,50%), l = 0.5 gives q = 0.5 + 1 - 0.5 = 1 and p = 0. Red gets t =
                // 1/3 and returns q = 1, green gets t = 0 and returns p, and blue wraps -1/3 to
                // 2/3 and returns p, giving pure red.
                float q = l < 0.5f ? l * (1f + sat) : l + sat - l * sat;
                float p = 2f * l - q;
                r = hueToRgb(p, q, h + 1f / 3f);
                g = hueToRgb(p, q, h);
                b = hueToRgb(p, q, h - 1f / 3f);
            }
            return new Color(clamp(r), clamp(g), clamp(b), clamp(alpha));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static float percent(String value) {
        String v = value.trim();
        if (v.endsWith("%")) {
            return Float.parseFloat(v.substring(0, v.length() - 1)) / 100f;
        }
        return Float.parseFloat(v);
    }

    /**
     * One wrap is enough for hues from 0 to 360 after a third has been added or taken away.
     */
    private static float hueToRgb(float p, float q, float t) {
        if (t < 0f) t += 1f;
        if (t > 1f) t -= 1f;
        if (t < 1f / 6f) return p + (q - p) * 6f * t;
        if (t < 1f / 2f) return q;
        if (t < 2f / 3f) return p + (q - p) * (2f / 3f - t) * 6f;
        return p;
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }
}
