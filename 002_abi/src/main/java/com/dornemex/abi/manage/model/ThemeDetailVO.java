/*
 * Collects the detail fields for one theme: creation and modification dates as strings, its data
 * strategy, the subjects that dashboards reference, publish records, push entries and data source
 * information. Each field is set on its own with no checks between them, and the list fields stay
 * null until a setter supplies them.
 */
package com.dornemex.abi.manage.model;

import com.dornemex.abi.publish.model.PublishVO;

import java.util.List;

public class ThemeDetailVO {

    private String createDate;// 创建时间
    private String modifyDate;
    private String dataStrategy;
    /**
     * The accessors are named SubjectRefInDsb, so a property name taken from the getter and setter
     * is subjectRefInDsb and not the field name.
     */
    private List<String> subRefByDsb;
    private List<PublishVO> publishVO;
    private List<PushDetailVO> pushDetail;
    /**
     * hasDataSource and dataSourceCount are set separately and nothing keeps them consistent: a
     * count of 3 with the flag false is accepted.
     */
    private boolean hasDataSource;
    private int dataSourceCount;

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setModifyDate(String modifyDate) {
        this.modifyDate = modifyDate;
    }

    /**
     * Writes the same modifyDate field as setModifyDate, so whichever of the two is called last
     * decides the value.
     */
    public void setThemeModifyDate(String modifyDate) {
        this.modifyDate = modifyDate;
    }
    public String getModifyDate() {
        return modifyDate;
    }

    public void setDataStrategy(String dataStrategy) {
        this.dataStrategy = dataStrategy;
    }

    public String getDataStrategy() {
        return dataStrategy;
    }

    public void setSubjectRefInDsb(List<String> subRefInDsb){
        this.subRefByDsb = subRefInDsb;
    }

    public List<String> getSubjectRefInDsb(){
        return subRefByDsb;
    }
    public void setPublishVO(List<PublishVO> publishVO) {
        this.publishVO = publishVO;
    }

    public List<PublishVO> getPublishVO() {
        return publishVO;
    }

    public void setPushDetail(List<PushDetailVO> pushDetail) {
        this.pushDetail = pushDetail;
    }

    public List<PushDetailVO> getPushDetail() {
        return pushDetail;
    }

    public void setHasDataSource(boolean hasDataSource) {
        this.hasDataSource = hasDataSource;
    }

    public boolean isHasDataSource() {
        return hasDataSource;
    }

    public void setDataSourceCount(int dataSourceCount) {
        this.dataSourceCount = dataSourceCount;
    }

    public int getDataSourceCount() {
        return dataSourceCount;
    }
}
