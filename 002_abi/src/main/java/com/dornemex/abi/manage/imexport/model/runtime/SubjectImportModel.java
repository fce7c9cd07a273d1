/*
 * Holds a subject being imported: one Box for the whole subject plus its table models, each a
 * SubjectSchemaImportModel. Both fields stay null until their setters are called.
 */
package com.dornemex.abi.manage.imexport.model.runtime;

import com.dornemex.abi.data.model.designtime.Box;

import java.util.LinkedHashMap;

/**
 * 概述:导入运行时使用的主题模型
 * 功能：含有box和表模型实体
 */
public class SubjectImportModel extends AbstractThemeImportModel {

    // 主题总box实体
    private Box box;

    // 主题中表信息集合
    private LinkedHashMap<String, SubjectSchemaImportModel> schemaImportModels;

    /**
     * 获得主题的box
     * 
     * @return
     * @see Box
     */
    public Box getBox() {
        return box;
    }

    /**
     * 设置主题的Box
     * 
     * @param box
     * @see Box
     */
    public void setBox(Box box) {
        this.box = box;
    }

    /**
     * 获得主题的所有表model
     * 
     * @return
     */
    public LinkedHashMap<String, SubjectSchemaImportModel> getSchemaImportModels() {
        // A LinkedHashMap, so iteration follows the order entries were put in. The map is returned
        // as is rather than copied, so changes made through it are seen by this model.
        return schemaImportModels;
    }

    /**
     * 设置主题中的所有表model
     * 
     * @param schemaImportModels
     * @see SubjectSchemaImportModel
     */
    public void setSchemaImportModels(LinkedHashMap<String, SubjectSchemaImportModel> schemaImportModels) {
        this.schemaImportModels = schemaImportModels;
    }

}
