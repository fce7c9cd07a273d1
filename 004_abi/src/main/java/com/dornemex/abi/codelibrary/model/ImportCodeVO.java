/*
 * Pairs a selected code's ID with the ImportType chosen for it during import; both fields are null
 * until set.
 */
package com.dornemex.abi.codelibrary.model;

import com.dornemex.abi.codelibrary.imexport.model.ImportType;

/**
 * 导入时选中的条码及其导入方式
 */
public class ImportCodeVO {

    private String id;
    private ImportType importType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ImportType getImportType() {
        return importType;
    }

    public void setImportType(ImportType importType) {
        this.importType = importType;
    }
}
