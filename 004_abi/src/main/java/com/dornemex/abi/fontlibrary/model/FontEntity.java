/*
 * A bean for a font with its id, code, display name and resource list. addFontResource creates the
 * list on first use, so it can be called on a fresh instance.
 */
package com.dornemex.abi.fontlibrary.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 字体及其资源文件
 */
public class FontEntity {

    protected String id;
    protected String code;
    protected String displayName;
    /**
     * Null until it is set or until the first addFontResource. The setter keeps the caller's list,
     * so later adds change that same list.
     */
    protected List<FontResourcePo> fontResourcePos;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public List<FontResourcePo> getFontResourcePos() {
        return fontResourcePos;
    }

    public void setFontResourcePos(List<FontResourcePo> fontResourcePos) {
        this.fontResourcePos = fontResourcePos;
    }

    public void addFontResource(FontResourcePo fontResourcePo) {
        if (fontResourcePos == null) {
            fontResourcePos = new ArrayList<>();
        }
        fontResourcePos.add(fontResourcePo);
    }
}
