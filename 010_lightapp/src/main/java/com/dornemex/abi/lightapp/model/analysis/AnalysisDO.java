package com.dornemex.abi.lightapp.model.analysis;

import com.alibaba.fastjson.annotation.JSONField;
import com.dornemex.abi.lightapp.model.CoreBaseDO;

/**
 * Persistent fields of an analysis, shared by the row, permission and import views.
 */
public class AnalysisDO extends CoreBaseDO {
    /**
     * In JSON this field is named "parentId", not "directoryId". Boxed Long, so it can be null
     * when no directory is set.
     */
    @JSONField(name = "parentId")
    private Long directoryId;
    private String creatorName;
    /**
     * 产品，IERP/EAS
     */
    @JSONField(name = "scene",deserializeUsing = ProductTypeJsonCoverter.class)
    private ProductType productType;
    /** 分析名称 **/
    private String name;
    /**  schemaId  **/
    private String schemaId;
    /**  数据集（数据集+字段情况）的ID **/
    private String qsId;
    private String publishId;
    /**  布局类型  **/
    private String layoutType;
    private String description;
    private String url;

    private String largeThumb;
    /** 是否为demo，默认false  **/
    private boolean isDemo  = false;
    /**
     * isDeleted and isLandscape default to false. In a row loaded by AnalysisBO.parseObject they
     * are true only for the text "true".
     */
    private boolean isDeleted;
    @JSONField(serializeUsing = ViewTypeJsonCoverter.class,deserializeUsing = ViewTypeJsonCoverter.class)
    private ViewTypeEnum viewType;
    private String unionId;
    private boolean isLandscape;

    /** 图片底部标注  **/
    private String bottomAnnotation;

    /** 列表展示样式 **/
    @JSONField(serializeUsing =DisplayStyleJsonCoverter.class,deserializeUsing = DisplayStyleJsonCoverter.class )
    private DisplayStyleEnum displayStyle;

    /**
     * @return the directoryId
     */
    public Long getDirectoryId() {
        // May be null; unboxing it to long throws NullPointerException.
        return directoryId;
    }

    /**
     * @param directoryId the directoryId to set
     */
    public void setDirectoryId(Long directoryId) {
        this.directoryId = directoryId;
    }

    /**
     * @return the creatorName
     */
    public String getCreatorName() {
        return creatorName;
    }

    /**
     * @param creatorName the creatorName to set
     */
    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    /**
     * @return the productType
     */
    public ProductType getProductType() {
        return productType;
    }

    /**
     * @param productType the productType to set
     */
    public void setProductType(ProductType productType) {
        this.productType = productType;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the schemaId
     */
    public String getSchemaId() {
        return schemaId;
    }

    /**
     * @param schemaId the schemaId to set
     */
    public void setSchemaId(String schemaId) {
        this.schemaId = schemaId;
    }

    /**
     * @return the qsId
     */
    public String getQsId() {
        return qsId;
    }

    /**
     * @param qsId the qsId to set
     */
    public void setQsId(String qsId) {
        this.qsId = qsId;
    }

    /**
     * @return the publishId
     */
    public String getPublishId() {
        return publishId;
    }

    /**
     * @param publishId the publishId to set
     */
    public void setPublishId(String publishId) {
        this.publishId = publishId;
    }

    /**
     * @return the layoutType
     */
    public String getLayoutType() {
        return layoutType;
    }

    /**
     * @param layoutType the layoutType to set
     */
    public void setLayoutType(String layoutType) {
        this.layoutType = layoutType;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * @param url the url to set
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * @return the largeThumb
     */
    public String getLargeThumb() {
        return largeThumb;
    }

    /**
     * @param largeThumb the largeThumb to set
     */
    public void setLargeThumb(String largeThumb) {
        this.largeThumb = largeThumb;
    }

    /**
     * @return the isDemo
     */
    public boolean isDemo() {
        // The boolean getters use the "is" prefix and the setters are named setDemo, setDeleted
        // and setLandscape. Bean-based tools therefore see the properties demo, deleted and
        // landscape, not isDemo.
        return isDemo;
    }

    /**
     * @param isDemo the isDemo to set
     */
    public void setDemo(boolean isDemo) {
        this.isDemo = isDemo;
    }

    /**
     * @return the isDeleted
     */
    public boolean isDeleted() {
        return isDeleted;
    }

    /**
     * @param isDeleted the isDeleted to set
     */
    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    /**
     * @return the viewType
     */
    public ViewTypeEnum getViewType() {
        return viewType;
    }

    /**
     * @param viewType the viewType to set
     */
    public void setViewType(ViewTypeEnum viewType) {
        this.viewType = viewType;
    }

    /**
     * @return the unionId
     */
    public String getUnionId() {
        return unionId;
    }

    /**
     * @param unionId the unionId to set
     */
    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    /**
     * @return the isLandscape
     */
    public boolean isLandscape() {
        return isLandscape;
    }

    /**
     * @param isLandscape the isLandscape to set
     */
    public void setLandscape(boolean isLandscape) {
        this.isLandscape = isLandscape;
    }

    /**
     * @return the bottomAnnotation
     */
    public String getBottomAnnotation() {
        return bottomAnnotation;
    }

    /**
     * @param bottomAnnotation the bottomAnnotation to set
     */
    public void setBottomAnnotation(String bottomAnnotation) {
        this.bottomAnnotation = bottomAnnotation;
    }

    /**
     * Serialized as its code "1" or "2" through DisplayStyleJsonCoverter. An empty or unknown code
     * reads back as null.
     */
    public DisplayStyleEnum getDisplayStyle() {
        return displayStyle;
    }

    public void setDisplayStyle(DisplayStyleEnum displayStyle) {
        this.displayStyle = displayStyle;
    }
}
