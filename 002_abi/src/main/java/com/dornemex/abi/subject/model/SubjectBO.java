/*
 * Mutable holder for one subject, meaning its box, identifying and display strings, owner and two
 * string-keyed maps of entities and sources. It only stores and returns what the setters receive,
 * with no validation or copying, so every field is null until set and each map is shared with
 * whoever passed it in. Callers fill it through the setters and read it back through the matching
 * getters.
 */
package com.dornemex.abi.subject.model;

import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.Box;

import java.util.Map;

public class SubjectBO {
    /**
     * Box model the subject works on, kept as the same reference that was passed in.
     */
    private Box box;
    private String themeID;
    /**
     * Exposed through getGroupID and setGroupID, not through accessors that carry the theme
     * prefix.
     */
    private String themeGroupID;
    private String themeName;
    private String description;
    private String imgUrl;
    private String themeType;
    private String ownerId;
    /**
     * String-keyed entities; the setter stores the caller's map itself, so later changes to that
     * map show through this getter.
     */
    private Map<String, AbstractEntity> entityNamesMap;
    /**
     * String-keyed sources, stored by reference in the same way as the entity map.
     */
    private Map<String, AbstractSource> sourcesMap;

    public Box getBox() {
        return box;
    }

    public void setBox(Box box) {
        this.box = box;
    }

    public String getThemeID() {
        return themeID;
    }

    public void setThemeID(String id) {
        this.themeID = id;
    }

    /**
     * Returns themeGroupID; the accessor name differs from the field name.
     */
    public String getGroupID() {
        return themeGroupID;
    }

    public void setGroupID(String group) {
        this.themeGroupID = group;
    }

    public String getThemeName() {
        return themeName;
    }

    public void setThemeName(String name) {
        this.themeName = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getThemeType() {
        return themeType;
    }

    public void setThemeType(String themeType) {
        this.themeType = themeType;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public Map<String, AbstractEntity> getEntityNamesMap() {
        return entityNamesMap;
    }

    public void setEntityNamesMap(Map<String, AbstractEntity> entityNamesMap) {
        this.entityNamesMap = entityNamesMap;
    }

    public Map<String, AbstractSource> getSourcesMap() {
        return sourcesMap;
    }

    public void setSourcesMap(Map<String, AbstractSource> sourcesMap) {
        this.sourcesMap = sourcesMap;
    }
}
