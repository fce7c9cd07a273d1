/*
 * Maps AWT fonts to iText BaseFont instances for PDF export. It keeps two tables: one from a
 * font's main name to the file or URL it was read from, and one from every name the font reports
 * to that main name. The constructor fills both tables from an optional configured font directory
 * and from two TrueType fonts bundled as classpath resources. It also copies those resources to
 * the temp directory, registers them with the local GraphicsEnvironment and builds a fallback
 * BaseFont. awtToPdf and getAwtFontByName resolve names through the alias table; pdfToAwt goes the
 * other way, picking a name from a BaseFont's name records.
 */
package com.dornemex.abi.export.pdf;

import com.dornemex.abi.common.constants.SystemProperties;
import com.dornemex.abi.export.common.exception.ExportFontException;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.IOUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;
import com.dornemex.abi.util.SystemPropertyUtil;
import com.lowagie.text.DocumentException;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.FontMapper;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;

/**
 * 类ExFontMapper的实现描述：自定义字体匹配类
 */
public class ExFontMapper implements FontMapper {

    /**
     * Name that awtToPdf tries when the requested font is not in the tables; it resolves only if
     * one of the fonts loaded here reports this name.
     */
    private static final String DEFAULT_FONT_NAME = "Microsoft YaHei";
    private static final String DEFAULT_FONT_PATH = "/com/dornemex/abi/export/fonts/msyh.ttf";
    // 阿拉伯字体
    public static final String NNAR_FONT_NAME = "Noto Naskh Arabic Regular";
    private static final String NNAR_FONT_PATH = "/com/dornemex/abi/export/fonts/NotoNaskhArabic-Regular.ttf";
    /**
     * Point size of every AWT Font built in this class, both for name lookups in createBaseFont
     * and for fonts returned from pdfToAwt calls made here.
     */
    private static final int DEFAULT_FONT_SIZE = 12;

    /**
     * 字体别名表
     */
    private HashMap<String, String> aliases;
    /**
     * Keyed by a font's main name (its 1033 record, else its first record), with the path or URL
     * it was loaded from; aliases maps every full name the font reports, the main one included, to
     * this key.
     */
    private HashMap<String, BaseFontParameters> mapper;

    /**
     * Fallback built once in the constructor from the configured or default name; awtToPdf returns
     * it when lookup or creation fails.
     */
    private BaseFont baseFont;
    /**
     * Set after the first "no font found" message so awtToPdf logs it once; setLoggedFontErrorMsg
     * can clear it.
     */
    private boolean isLoggedFontErrorMsg;

    /**
     * Order matters: the directory fonts and bundled fonts must be in the tables before baseFont
     * is built, because createBaseFont resolves the name through awtToPdf, which reads aliases and
     * mapper.
     */
    public ExFontMapper() {
        aliases = new HashMap<String, String>();
        mapper = new HashMap<String, BaseFontParameters>();

        loadPresetFontInfo();

        //PDF 文档中 默认的字体 Microsoft YaHei 在资源文件中,注册为临时文件
        loadEmbedFont(DEFAULT_FONT_NAME, DEFAULT_FONT_PATH);
        // The resource is copied to a file because Font.createFont is given a File here; the copy
        // is only needed for AWT registration, not for the table entry made just above.
        registerEmbedFont(DEFAULT_FONT_PATH, "msyh.ttf");

        //支持阿拉伯字符
        loadEmbedFont(NNAR_FONT_NAME, NNAR_FONT_PATH);
        registerEmbedFont(NNAR_FONT_PATH, "NotoNaskhArabic-Regular.ttf");

        // 输出别名及字体信息
        LogUtil.info("ExFontMapper.aliases=" + aliases.toString());
        LogUtil.info("ExFontMapper.mapper=" + mapper.toString());

        // A configured name that is not in the tables still resolves, since awtToPdf falls back to
        // DEFAULT_FONT_NAME.
        String configFontName = getConfigFontName();
        if (configFontName != null) {
            this.baseFont = createBaseFont(configFontName);
        } else {
            this.baseFont = createDefaultBaseFont();
        }
    }

    private void loadPresetFontInfo() {
        // getFontsDir returns null for a blank property, leaving only the two bundled fonts in the
        // tables.
        String prop = getFontsDir();
        if (prop != null) {
            insertDirectory(prop);
        }
    }

    private void loadEmbedFont(String fontName, String fontPath) {
        // The classpath resource URL string, not the temp copy, becomes the stored path that
        // BaseFont.createFont is later given.
        insertFont(fontName, getClass().getResource(fontPath).toString());
    }

    /**
     * 将字体注册为系统字体
     */
    private void registerEmbedFont(String fontPath, String fileName) {
        InputStream is = null;
        OutputStream out = null;
        try {
            is = getClass().getResourceAsStream(fontPath);
            // The file name is fixed per font, so every instance in the JVM writes to and reads
            // the same file.
            String filePath = System.getProperty("java.io.tmpdir") + File.separator + fileName;
            File file = new File(filePath);
            // An existing file is reused as is, without comparing it to the resource.
            if (!file.exists()) {
                try {
                    out = new FileOutputStream(filePath);
                    IOUtil.copy(is, out);
                } catch (FileNotFoundException e) {
                    LogUtil.error(e.getMessage(), e);
                } catch (IOException e) {
                    LogUtil.error(e.getMessage(), e);
                }
            }
            // Registration runs even when the copy failed; registerCustomeFont then logs the read
            // error and returns null, and the returned Font is not kept.
            registerCustomeFont(Font.TRUETYPE_FONT, file);

        } finally {
            CloseUtil.close(new Closeable[]{is});
            CloseUtil.close(new Closeable[]{out});
        }
    }

    /**
     * 通过输入的字体名称, 获得字体在文件中的路径
     */
    private boolean insertFont(String name, String fontURL) {
        // Lower-casing only serves the extension checks; fontURL keeps its case.
        name = name.toLowerCase(Locale.ENGLISH);
        try {
            // A name without any dot, as the plain font names from loadEmbedFont are, is read as a
            // single font; dotted names with other extensions match no branch yet still return
            // true.
            if (!name.contains(".") || name.endsWith(".ttf") || name.endsWith(".otf") || name.endsWith(".afm")) {
                // Each returned row holds platform ID, encoding ID, language ID and the name, the
                // layout insertNames and pdfToAwt index into.
                String[][] names = BaseFont.getFullFontName(fontURL, "Cp1252", null);
                insertNames(names, fontURL);
            } else if (name.endsWith(".ttc")) {
                String path = fontURL;
                // Each font in a collection is addressed by appending ",index" to the path, e.g.
                // "x.ttc,0" and "x.ttc,1", and gets its own table entries.
                String[] ttcs = BaseFont.enumerateTTCNames(path);
                for (int j = 0; j < ttcs.length; j++) {
                    String nt = path + "," + j;
                    String[][] names = BaseFont.getFullFontName(nt, "Cp1252", null);
                    insertNames(names, nt);
                }
            }
            return true;
        } catch (Exception e) {
            LogUtil.error(e.getMessage(), e);
        }
        return false;
    }

    /**
     * 根据字体名称获得字体
     */
    public Font getAwtFontByName(String fontName) throws ExportFontException {
        // Only the exact name or its alias is tried here; there is no styled-name or default-name
        // step as in awtToPdf, and a miss returns the fallback baseFont converted to AWT.
        BaseFontParameters p = getBaseFontParameters(fontName);
        if (p == null) { // 没找到
            StringBuilder sb = new StringBuilder();
            sb.append("qing-").append("没有找到").append(fontName).append("字体，使用默认字体")
                    .append(DEFAULT_FONT_NAME).append("代替。");
            LogUtil.info(sb.toString());
            return getDefaultFont();
        }
        BaseFont baseFont = null;
        try {
            // With cached set to true, iText may hand back a font from its own cache instead of
            // reading the file again.
            baseFont = BaseFont.createFont(p.fontName, p.encoding, p.embedded, p.cached, p.ttfAfm, p.pfb);
            LogUtil.info(p.toString());
            LogUtil.info("当前使用字体为：" + p.fontName);
        } catch (DocumentException e) {
            // Creation errors are rethrown here, whereas awtToPdf logs them and falls back.
            throw new ExportFontException(e, "Init " + p.fontName + " occurs an DocumentException.");
        } catch (IOException e) {
            throw new ExportFontException(e, "Init " + p.fontName + " occurs an IOException.");
        }
        // The result is always plain and DEFAULT_FONT_SIZE points, named by pdfToAwt from the
        // file's name records.
        return pdfToAwt(baseFont, DEFAULT_FONT_SIZE);
    }

    private Font getDefaultFont() {
        return pdfToAwt(baseFont, DEFAULT_FONT_SIZE);
    }

    private BaseFont createDefaultBaseFont() {
        return createBaseFont(DEFAULT_FONT_PATH);
    }

    private BaseFont createBaseFont(String fontName) {
        // The style is plain, so awtToPdf never takes its styled-name branch for this call.
        return awtToPdf(new Font(fontName, Font.PLAIN, DEFAULT_FONT_SIZE));
    }

    @Override
    public BaseFont awtToPdf(Font font) {
        try {
            // Lookup order: exact or aliased name, then the name with " Bold"/" Italic" appended
            // for non-plain fonts, then DEFAULT_FONT_NAME, then baseFont, then iText's built-in
            // font. Example: a bold italic "Sample" missing from the tables is retried as "Sample
            // Bold Italic".
            BaseFontParameters p = getBaseFontParameters(font.getFontName());
            if (p == null) {
                int style = font.getStyle();
                if (style != Font.PLAIN) {
                    String styledName = font.getFontName();
                    if ((style & Font.BOLD) != 0) {
                        styledName += " Bold";
                    }
                    if ((style & Font.ITALIC) != 0) {
                        styledName += " Italic";
                    }
                    p = getBaseFontParameters(styledName);
                }
            }
            if (p == null) {
                p = getBaseFontParameters(DEFAULT_FONT_NAME);
            }
            if (p == null) {
                // During construction baseFont is still null, so a total miss there ends in
                // BaseFont.createFont().
                if (baseFont != null)
                    return baseFont;
                if (!isLoggedFontErrorMsg) {
                    isLoggedFontErrorMsg = true;
                    String msg = new StringBuffer("Can't find any font named [").append(font.getName())
                            .append("] installed in your system, default font is not Available too.").toString();
                    LogUtil.info(msg);
                }
                // With no arguments iText returns its built-in Helvetica in Cp1252, which has no
                // CJK or Arabic glyphs.
                return BaseFont.createFont();
            } else {

                BaseFont basefont = BaseFont.createFont(p.fontName, p.encoding, p.embedded, p.cached, p.ttfAfm, p.pfb);
                return basefont;
            }
        } catch (Exception e) {
            // Any failure, including a stale path in the table, is logged and then handled by the
            // same fallback as a miss.
            LogUtil.error("awtToPdf error:", e);
        }

        if (baseFont != null)
            return baseFont;

        try {
            return BaseFont.createFont();
        } catch (Exception e) {
            // ExceptionConverter makes the checked exception unchecked, since the FontMapper
            // method declares none.
            throw new ExceptionConverter(e);
        }
    }

    private BaseFontParameters getBaseFontParameters(String name) {
        // If an alias points at a key missing from mapper, the name itself is tried directly;
        // lookups are case-sensitive and return null when unknown.
        String alias = aliases.get(name);
        if (alias == null) {
            return mapper.get(name);
        } else {
            BaseFontParameters p = mapper.get(alias);
            if (p == null) {
                p = mapper.get(name);
            }
            return p;
        }
    }

    private void insertNames(String[][] names, String path) {
        String main = null;

        for (int k = 0; k < names.length; ++k) {
            String[] name = names[k];
            // Language 1033 is English (US); that record becomes the main name, else the first
            // record does.
            if (name[2].equals("1033")) {
                main = name[3];
                break;
            }
        }

        if (main == null) {
            main = names[0][3];
        }

        BaseFontParameters p = new BaseFontParameters(path);
        // A later font with the same main name replaces the earlier entry and takes over shared
        // aliases, so the bundled fonts, inserted after the directory scan, win on a name clash.
        mapper.put(main, p);
        for (int k = 0; k < names.length; ++k)
            aliases.put(names[k][3], main);
    }

    private int insertDirectory(String dir) {
        // Only the top level is scanned; subdirectories are passed to insertFont like files and
        // not descended into.
        File file = new File(dir);
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            int count = 0;
            for (int k = 0; k < files.length; ++k) {
                file = files[k];

                boolean insertResult = insertFont(file.toString(), file.toString());
                if (insertResult) {
                    ++count;
                }
            }
            return count;
        } else
            return 0;
    }

    public Font pdfToAwt(BaseFont font, int size) {
        String[][] names = font.getFullFontName();
        // A font with a single name record uses it directly.
        if (names.length == 1)
            return new Font(names[0][3], Font.PLAIN, size);
        String name3x = null;
        String name10 = null;
        for (int k = 0; k < names.length; ++k) {
            String[] name = names[k];
            // Preference is the first English (1033) record, then a Macintosh record (platform 1,
            // encoding 0), then the first record; the loop stops at the first 1033 record only.
            if (name[0].equals("1") && name[1].equals("0")) {
                name10 = name[3];
            } else if (name[2].equals("1033")) {
                name3x = name[3];
                break;
            }
        }
        String finalName = name3x;
        if (finalName == null) {
            finalName = name10;
        }
        if (finalName == null) {
            finalName = names[0][3];
        }
        return new Font(finalName, Font.PLAIN, size);
    }

    /**
     * Clearing the flag lets the next total miss in awtToPdf log its message again.
     */
    public void setLoggedFontErrorMsg(boolean isLoggedFontErrorMsg) {
        this.isLoggedFontErrorMsg = isLoggedFontErrorMsg;
    }

    /**
     * 获取当前引擎使用的默认字体
     */
    public static String getDefaultFontName() {
        // The configured name is returned as given, whether or not a font with that name was
        // loaded.
        String configFontName = getConfigFontName();
        if (configFontName != null) {
            return configFontName;
        }
        return DEFAULT_FONT_NAME;
    }

    /**
     * 获取引擎配置的字体名称
     */
    private static String getConfigFontName() {
        // A blank value is treated as unset.
        String fontName = SystemPropertyUtil.getString(SystemProperties.EXPORT_FONT_NAME);
        if (StringUtils.isNotBlank(fontName)) {
            return fontName;
        }
        return null;
    }

    /**
     * 默认字体大小
     */
    public static int getDefaultFontSizeOfPx() {
        return DEFAULT_FONT_SIZE;
    }

    /**
     * 获取配置的字体路径
     */
    private static String getFontsDir() {
        String path = SystemPropertyUtil.getString(SystemProperties.EXPORT_FONT_DIR);
        if (StringUtils.isBlank(path)) {
            LogUtil.info("Warnning! '" + SystemProperties.EXPORT_FONT_DIR.getKey() + "' is not configured!"
                    + " Going to use default font " + DEFAULT_FONT_NAME);
            return null;
        }
        // A trailing separator is appended only when neither "/" nor "\" ends the path.
        if (!path.endsWith("/") && !path.endsWith("\\")) {
            path += File.separator;
        }

        LogUtil.info("abi fonts dir=" + path);
        return path;
    }

    /**
     * 将字体注册为系统字体
     */
    private static Font registerCustomeFont(int fontFormat, File file) {
        Font font = null;
        try {
            // Registration lets AWT find the font by name; registerFont returns false when a font
            // with the same name is already registered, as on a second construction.
            font = Font.createFont(Font.TRUETYPE_FONT, file);
            font.deriveFont(Font.PLAIN, 12f);// size: 12
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            boolean register = ge.registerFont(font);
            if (register) {
                LogUtil.info("注册内嵌字体成功。");
            } else {
                LogUtil.info("注册内嵌字体失败。");
            }
        } catch (FontFormatException e) {
            LogUtil.error("字体格式化异常。" + e.getMessage(), e);
        } catch (IOException e) {
            LogUtil.error("读写字体文件异常。" + e.getMessage(), e);
        }
        return font;
    }

    /**
     * Arguments later passed to BaseFont.createFont; ttfAfm and pfb stay null, so iText reads the
     * font from fontName.
     */
    private static class BaseFontParameters {
        private String fontName;
        private String encoding;
        private boolean embedded;
        private boolean cached;
        private byte[] ttfAfm;
        private byte[] pfb;

        public BaseFontParameters(String fontName) {
            this.fontName = fontName;
            // IDENTITY_H with embedding writes glyphs by ID and embeds the font data, so any glyph
            // in the font can appear in the PDF.
            this.encoding = BaseFont.IDENTITY_H;
            this.embedded = true;
            this.cached = true;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            sb.append("fontName").append("=").append(fontName);
            sb.append(", encoding").append("=").append(encoding);
            sb.append(", embedded").append("=").append(embedded);
            sb.append(", cached").append("=").append(cached);
            sb.append("}");
            return sb.toString();
        }

    }
}
