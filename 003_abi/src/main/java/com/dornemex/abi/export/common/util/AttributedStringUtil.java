/*
 * Builds styled strings for drawing text in a given font and direction, and measures their width.
 * getAttributedString shapes Arabic letters and tags the whole text with a run direction. When the
 * target is a PdfGraphics2D, it also reorders the text into visual order itself. It then applies
 * the font and passes the result to FontUtil.validateFont for per-character fallback fonts.
 * getAttributedStringTextWidth lays out such a string and returns its advance.
 */
package com.dornemex.abi.export.common.util;

import com.dornemex.abi.export.pdf.ExFontMapper;
import com.dornemex.abi.util.StringUtils;
import com.lowagie.text.pdf.PdfGraphics2D;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;

public class AttributedStringUtil {

    /**
     * A null font is replaced by the default font and size from ExFontMapper.
     */
    public static AttributedString getAttributedString(String text, Font font, Graphics g, boolean rtl) {
        if (font == null) {
            font = new Font(ExFontMapper.getDefaultFontName(), Font.PLAIN, ExFontMapper.getDefaultFontSizeOfPx());
        }
        // Blank text skips shaping, direction and font, and comes back as a plain
        // AttributedString.
        if (StringUtils.isBlank(text)) {
            return new AttributedString(text);
        }
        AttributedString atr = new AttributedString(PrintTextMultiLangUtil.arabicShaping(text));
        if (rtl) {
            atr.addAttribute(TextAttribute.RUN_DIRECTION, TextAttribute.RUN_DIRECTION_RTL);
        } else {
            atr.addAttribute(TextAttribute.RUN_DIRECTION, TextAttribute.RUN_DIRECTION_LTR);
        }
        // For PDF output the bidi reordering happens here, so the rebuilt string holds characters
        // in display order. Only the attributes of the first character, the run direction, are
        // carried over to the new string.
        if (g instanceof PdfGraphics2D) {
            text = PrintTextMultiLangUtil.bidiShaping(atr);
            atr = new AttributedString(text, atr.getIterator().getAttributes());
        }
        atr.addAttribute(TextAttribute.FONT, font);
        return FontUtil.validateFont(atr);
    }

    public static float getAttributedStringTextWidth(AttributedString attributedString) {
        if (attributedString == null) {
            return 0;
        }
        // Uses an identity transform with antialiasing and fractional metrics. Empty strings
        // return 0 before this point because TextLayout rejects zero-length text.
        FontRenderContext frc = new FontRenderContext(null, true, true);
        AttributedCharacterIterator iterator = attributedString.getIterator();
        int length = iterator.getEndIndex() - iterator.getBeginIndex();
        if (length == 0) {
            return 0;
        }
        TextLayout textLayout = new TextLayout(iterator, frc);
        return textLayout.getAdvance();
    }

}
