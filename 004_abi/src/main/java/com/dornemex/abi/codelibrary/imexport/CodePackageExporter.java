/*
 * Fills a code-library export zip through the hook the base exporter calls. The zip holds a
 * package-meta.xml entry with the serialized package meta, followed by one entry per exported
 * code.
 */
package com.dornemex.abi.codelibrary.imexport;

import com.dornemex.abi.codelibrary.imexport.base.AbstractPackageExporter;
import com.dornemex.abi.codelibrary.imexport.model.CodeMeta;
import com.dornemex.abi.codelibrary.imexport.model.CodePackageMeta;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.util.IOUtil;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 代码库导出器
 *
 */
public class CodePackageExporter extends AbstractPackageExporter<CodePackageMeta> {
    @Override
    protected void writeZipEntry(ZipOutputStream zos, CodePackageMeta packageMeta) throws IOException {
        // package-meta.xml
        zos.putNextEntry(new ZipEntry("package-meta.xml"));
        // The meta must be the first entry, because the importer's parseMeta looks only at the
        // first entry.
        XmlUtil.save(packageMeta.toXml(), zos);
        zos.flush();
        // 代码文件
        for (CodeMeta code : packageMeta.getCodes()) {
            // Each code is written from its CODE_LIB stored path under its export path inside the
            // zip.
            IOUtil.writeZipEntry(zos, PersistentFileType.CODE_LIB, code.getPath(), code.getExportPath());
        }

    }
}
