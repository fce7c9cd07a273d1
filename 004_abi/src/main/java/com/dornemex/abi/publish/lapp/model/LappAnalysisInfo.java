/*
 * Gathers the settings of one mobile app publication: parent directory, name, scene, snapshot
 * flag, layout, orientation, annotation and display style, description, url, large thumbnail, view
 * type, creator name and authorized users. It is a mutable bean with no logic of its own.
 * ImportAnalysisModel extends it to add import-specific fields.
 */
package com.dornemex.abi.publish.lapp.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lapp需要的数据模型
 * 
 */
public class LappAnalysisInfo {

    /**
     * 父级目录id
     */
    private String parentId;
    
    private String name;// 移动端应用名字
    
    private String scene;  //移动端应用的场景
    
    /**
     * 是否发布快照数据。是：true；否：false
     */
    private boolean isWithData;//是否快照数据
    
    /**
     * 列表布局类型
     */
    private String layoutType;
    
    /**
     * 打开时横竖屏
     */
    private String landscape;
    
    /**
     * 底部备注标注配置
     */
    private String bottomAnnotation;
    
    /**
     * 显示样式
     */
    private String displayStyle;
    
    private String description;  // 发布应用的描述
    
    private String url; 
    
    private String largeThumb;
    
    /**
     * Starts as an empty list, and the getter returns that list itself, so callers can append to
     * it directly. Each entry maps string keys to string values, and the key names come from
     * callers, not from this class.
     */
    private List<Map<String, String>> authorizedUsers = new ArrayList<>();
    
    /**
     * Held as a plain string, and nothing here checks that it is one of the codes defined by
     * ViewTypeEnum.
     */
    private String viewType;
    /**
     * 创建人姓名
     */
    private String creatorName;
    
    public String getLayoutType()
    {
        return layoutType;
    }
    
    public void setLayoutType(String layoutType)
    {
        this.layoutType = layoutType;
    }
    
    public String getLandscape()
    {
        return landscape;
    }
    
    public void setLandscape(String landscape)
    {
        this.landscape = landscape;
    }
    
    public String getBottomAnnotation()
    {
        return bottomAnnotation;
    }
    
    public void setBottomAnnotation(String bottomAnnotation)
    {
        this.bottomAnnotation = bottomAnnotation;
    }
    
    public String getDisplayStyle()
    {
        return displayStyle;
    }
    
    public void setDisplayStyle(String displayStyle)
    {
        this.displayStyle = displayStyle;
    }
    
    public String getParentId()
    {
        return parentId;
    }

    public void setParentId(String parentId)
    {
        this.parentId = parentId;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }
    
    public String getScene(){
        return this.scene;
    }
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
    
    /**
     * The field is named isWithData, but the accessors are isWithData and setWithData, which
     * JavaBeans introspection reads as a boolean property called withData.
     */
    public boolean isWithData()
    {
        return isWithData;
    }

    public void setWithData(boolean isWithData)
    {
        this.isWithData = isWithData;
    }
    
    public List<Map<String, String>> getAuthorizedUsers() {
        return authorizedUsers;
    }
    
    /**
     * Setting null replaces the initial empty list, so later getAuthorizedUsers calls return null.
     */
    public void setAuthorizedUsers(List<Map<String, String>> authorizedUsers) {
        this.authorizedUsers = authorizedUsers;
    }
    
    public String getLargeThumb() {
        return largeThumb;
    }
    
    public void setLargeThumb(String largeThumb) {
        this.largeThumb = largeThumb;
    }
    
    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

}
