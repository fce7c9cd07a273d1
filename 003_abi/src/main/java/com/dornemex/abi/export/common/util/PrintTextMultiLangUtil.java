/*
 * Provides ICU-based helpers for right-to-left and mixed-direction text. arabicShaping turns
 * Arabic letters into their contextual forms, and bidiShaping reorders an AttributedString into
 * visual order with mirroring. detectDirection guesses the base direction from the first strongly
 * directional letter. It looks letters up in two bit sets that the static initializer fills once
 * with Latin ranges and Hebrew and Arabic ranges.
 */
package com.dornemex.abi.export.common.util;

import com.ibm.icu.text.ArabicShaping;
import com.ibm.icu.text.Bidi;
import com.dornemex.abi.util.LogUtil;

import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.BitSet;

/**
 * 多语言支持类
 *
 */
public class PrintTextMultiLangUtil {

    /**
     * If shaping fails, only the exception message is logged and the input text is returned
     * unshaped.
     */
    public static String arabicShaping(String text) {
        try {
            ArabicShaping shaper = new ArabicShaping(ArabicShaping.LETTERS_SHAPE);
            return shaper.shape(text);
        } catch (Exception e) {
            LogUtil.error(e.getMessage());

        }
        return text;
    }

    /**
     * Bidi takes the paragraph direction from the RUN_DIRECTION attribute on the iterator.
     * DO_MIRRORING swaps paired characters, such as parentheses, inside right-to-left runs.
     */
    public static String bidiShaping(AttributedString as) {
        Bidi bidi = new Bidi(as.getIterator());
        return bidi.writeReordered(Bidi.DO_MIRRORING);
    }

    /**
     * Sets RUN_DIRECTION on the caller's own string before reordering. Any direction other than
     * these two leaves the existing attributes unchanged.
     */
    public static String bidiShaping(AttributedString as, int direction) {
        if (direction == Bidi.RTL) {
            as.addAttribute(TextAttribute.RUN_DIRECTION, TextAttribute.RUN_DIRECTION_RTL);
        } else if (direction == Bidi.DIRECTION_LEFT_TO_RIGHT) {
            as.addAttribute(TextAttribute.RUN_DIRECTION, TextAttribute.RUN_DIRECTION_LTR);
        }
        Bidi bidi = new Bidi(as.getIterator());
        return bidi.writeReordered(Bidi.DO_MIRRORING);
    }

    /**
     * Scans from the iterator's start and skips format characters. The first Latin letter found
     * gives LTR, and the first Hebrew or Arabic letter gives RTL. For example, "12 ab" is LTR
     * because digits and spaces are in neither set. A null string, or one with no such letter,
     * defaults to LTR.
     */
    public static int detectDirection(AttributedString as) {
        if (as == null) {
            return Bidi.DIRECTION_LEFT_TO_RIGHT;
        }
        AttributedCharacterIterator aci = as.getIterator();
        for (int i = 0; i < aci.getEndIndex(); i++) {
            char nowChar = aci.current();
            if (Character.getType(nowChar) == Character.FORMAT) {
                // skip format characters such as direction marks
                aci.next();
                continue;
            }
            if (LTR_CHARS.get(nowChar)) {
                return Bidi.DIRECTION_LEFT_TO_RIGHT;
            }
            if (RTL_CHARS.get(nowChar)) {
                return Bidi.RTL;
            }
            aci.next();
        }
        return Bidi.DIRECTION_LEFT_TO_RIGHT;
    }

    /**
     * Bit n is set when character value n counts as strongly left-to-right, or in RTL_CHARS
     * right-to-left; lookups index by the char value.
     */
    private static final BitSet LTR_CHARS = new BitSet(0x10FFFF);
    private static final BitSet RTL_CHARS = new BitSet(0x10FFFF);

    static {
        addRange(LTR_CHARS, 0x0041, 0x005A);
        addRange(LTR_CHARS, 0x0061, 0x007A);
        addRange(LTR_CHARS, 0x00C0, 0x00D6);
        addRange(LTR_CHARS, 0x00D8, 0x00F6);
        addRange(LTR_CHARS, 0x00F8, 0x02FF);
        addRange(LTR_CHARS, 0x1E00, 0x1EFF);
        addRange(RTL_CHARS, 0x0590, 0x05FF);
        addRange(RTL_CHARS, 0x0600, 0x06FF);
        addRange(RTL_CHARS, 0x0750, 0x077F);
        addRange(RTL_CHARS, 0x08A0, 0x08FF);
        addRange(RTL_CHARS, 0xFB50, 0xFDFF);
        addRange(RTL_CHARS, 0xFE70, 0xFEFF);
        addRange(RTL_CHARS, 0x10E60, 0x10E7F);
    }

    /**
     * Both ends are inclusive; BitSet.set takes an exclusive upper bound, hence end + 1.
     */
    private static void addRange(BitSet set, int start, int end) {
        set.set(start, end + 1);
    }
}
