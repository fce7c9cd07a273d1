/*
 * Swaps in fallback fonts for characters that the string's font cannot display. validateFont tests
 * every character against one font and records a replacement per index. Arabic-script characters
 * get an Arabic font. Others get a font whose family string lists the original family first, then
 * two fixed families. A copy carrying these single-character font attributes is returned only when
 * something was replaced; otherwise the same input object comes back.
 */
package com.dornemex.abi.export.common.util;

import com.dornemex.abi.export.pdf.ExFontMapper;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.CharacterIterator;
import java.util.HashMap;
import java.util.Map;

public class FontUtil {

    public static AttributedString validateFont(AttributedString str) {
        if (str == null) {
            return null;
        }
        AttributedCharacterIterator iter = str.getIterator();
        Map<Integer, Font> replacements = new HashMap<>();

        // Only the font on the first character is read, so every character is tested against that
        // single font even if later runs use another one.
        Font currentFont = (Font) iter.getAttribute(TextAttribute.FONT);
        if (currentFont == null) {
            currentFont = new Font(ExFontMapper.getDefaultFontName(), Font.PLAIN, ExFontMapper.getDefaultFontSizeOfPx());
        }

        for (char c = iter.first(); c != CharacterIterator.DONE; c = iter.next()) {
            if (!currentFont.canDisplay(c)) {
                int index = iter.getIndex();
                if (isArabicCharacter(c)) {
                    replacements.put(index, getNotoNaskhArabicFont(currentFont));
                } else {
                    replacements.put(index, getFallbackFont(currentFont));
                }
            }
        }

        if (!replacements.isEmpty()) {
            // Copying through the iterator keeps all existing attributes; each replacement then
            // covers exactly one position, index to index + 1.
            AttributedString newStr = new AttributedString(str.getIterator());
            replacements.forEach((index, font) -> {
                newStr.addAttribute(TextAttribute.FONT, font, index, index + 1);
            });
            return newStr;
        }

        return str;
    }

    private static Font getNotoNaskhArabicFont(Font original) {
        return new Font("Noto Naskh Arabic Regular", original.getStyle(), original.getSize());
    }

    /**
     * The whole quoted, comma-separated list is passed as a single family name. An original family
     * X yields "X" followed by the two fixed families, keeping the original style and size.
     */
    private static Font getFallbackFont(Font original) {
        String family = "\"Microsoft YaHei\", \"Segoe UI Symbol\"";
        if (original != null) {
            family = "\"" + original.getFamily() + "\", " + family;
        }
        return new Font(family, original.getStyle(), original.getSize());
    }

    /**
     * Checks one UTF-16 unit, so a lone surrogate half of a supplementary character is never
     * counted as Arabic.
     */
    public static boolean isArabicCharacter(char c) {
        return Character.UnicodeScript.of(c) == Character.UnicodeScript.ARABIC;
    }
}
