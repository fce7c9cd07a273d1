/*
 * Code-library entry for an export package; it adds to CodeMeta the step that copies its stored
 * file into the zip.
 */
package com.dornemex.abi.imexport.model.resource;

import com.dornemex.abi.codelibrary.imexport.model.CodeMeta;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.util.IOUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.IOException;
import java.util.zip.ZipOutputStream;

/**
 * 导出代码库的模型
 */
public class QingCode extends CodeMeta {

    public QingCode() {
        super();
    }

    /**
     * 将代码库文件写至zip包中的导出路径
     */
    public void exportFile(ZipOutputStream zos) throws IOException {
        // A blank path skips the copy. Otherwise the code-library file at getPath() is written
        // under getExportPath().
        if (StringUtils.isNotBlank(getPath())) {
            IOUtil.writeZipEntry(zos, PersistentFileType.CODE_LIB, getPath(), getExportPath());
        }
    }
}
