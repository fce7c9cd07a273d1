/*
 * Fixed at construction with no setters, so changing the ImportType means building a new item;
 * each importer picks its own meta and data types.
 */
package com.dornemex.abi.codelibrary.imexport.model;

/**
 * 一项待导入的内容：元数据、数据及其导入方式
 */
public class ImportItem<M, D> {

    private final M meta;
    private final D data;
    private final ImportType importType;

    public ImportItem(M meta, D data, ImportType importType) {
        this.meta = meta;
        this.data = data;
        this.importType = importType;
    }

    public M getMeta() {
        return meta;
    }

    public D getData() {
        return data;
    }

    public ImportType getImportType() {
        return importType;
    }
}
