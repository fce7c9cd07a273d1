/*
 * A multi-file data source identified by a form id. getBoxId returns that form id, so the form id
 * also serves as the box id, and it is null until setFormId is called.
 */
package com.dornemex.abi.common.cache;

/**
 * 无代码卡片的数据源：box模型加数据文件，以表单id区分。JSON中的formId属性用于识别此类型。
 */
public class NocodeCardDataSource extends MultiFileDataSource {
    private static final long serialVersionUID = 6043826313530364377L;
    private String formId;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    @Override
    public String getBoxId() {
        return formId;
    }
}
