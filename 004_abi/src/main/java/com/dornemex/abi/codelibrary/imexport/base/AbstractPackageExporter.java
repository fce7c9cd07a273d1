/*
 * Writes an export package as a zip into a new temporary export file and returns that file's name;
 * writeZip handles stream setup and cleanup, and subclasses add the entries through writeZipEntry.
 */
package com.dornemex.abi.codelibrary.imexport.base;

import com.dornemex.abi.codelibrary.exception.WritePackageErrorException;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.xml.IXmlSerializable;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileWriter;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.util.CloseUtil;

import java.io.IOException;
import java.util.zip.ZipOutputStream;

/**
 * @ClassName AbstractPackageExporter
 * @Description 导入包导出器，用于生成导出的数据包
 */
public abstract class AbstractPackageExporter<T extends IXmlSerializable> implements IPackageExporter<T> {

	@Override
	public String writeZip(T packageMeta) throws AbstractException {
		IFile exportFile = null;
		IFileWriter fileWriter = null;
		ZipOutputStream zos = null;
		Exception exception = null;
		try {
			exportFile = createExportFile();
			fileWriter = exportFile.createWriter();
			// Closed first in finally, so the zip data is completed before the writer itself
			// closes.
			zos = new ZipOutputStream(fileWriter.getOutputStream());

			writeZipEntry(zos, packageMeta);
			return exportFile.getName();
		} catch (IOException e) {
			// Only an IOException removes the partly written file; the writer is then closed with
			// that exception, and on success with null.
			FileFactory.clearFile(exportFile);
			exception = e;
			throw new WritePackageErrorException(e);
		} finally {
			CloseUtil.close(zos);
			if (fileWriter != null) {
				fileWriter.close(exception);
			}
		}
	}

	protected IFile createExportFile() {
		return FileFactory.newTempFile(TempFileType.EXPORT);
	}

	protected abstract void writeZipEntry(ZipOutputStream zos, T packageMeta) throws IOException;

}
