/*
 * Describes one table inside a subject import: its SchemaBO, its property metadata and the
 * relative name of the file holding its content. The content is read on demand from the upload
 * temp area rather than stored.
 */
package com.dornemex.abi.manage.imexport.model.runtime;

import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.manage.imexport.model.po.subject.ExportSchemaProperty;
import com.dornemex.abi.schema.model.SchemaBO;

import java.io.IOException;

public class SubjectSchemaImportModel {

    private SchemaBO schemaBO;
    
    //存放表相对文件地址
    private String schemaContentFileName;
    
    //表属性元数据
    private ExportSchemaProperty schemaProperty;

    public SchemaBO getSchemaBO() {
        return schemaBO;
    }

    public void setSchemaBO(SchemaBO schemaBO) {
        this.schemaBO = schemaBO;
    }

    /**
     * 设置表内容文件地址
     * @param schemaContentFileName
     */
    public void setSchemaContentFileName(String schemaContentFileName) {
        this.schemaContentFileName = schemaContentFileName;
    }
    
    /**
     * 根据表文件名获得内容（从编辑器上传文件中获得）
     * @return
     * @throws IOException
     */
    public byte[] getSchemaContent() throws IOException{
    	// Performs a fresh read on every call. setSchemaContentFileName must have been called
    	// first, and read errors propagate as IOException.
    	return FileFactory.getFileContent(TempFileType.UPLOAD,schemaContentFileName);
    }

	public ExportSchemaProperty getSchemaProperty() {
		return schemaProperty;
	}

	public void setSchemaProperty(ExportSchemaProperty schemaProperty) {
		this.schemaProperty = schemaProperty;
	}

}
