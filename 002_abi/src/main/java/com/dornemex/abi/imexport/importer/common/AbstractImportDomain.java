/*
 * Reads an uploaded import package, a zip opened through EncryptedStreamUtil, into an
 * ImportedModel for subclasses. The first entry must be the package-meta.xml descriptor, and its
 * type must match the requested MetaTypeEnum. Each later entry is copied into its own temp file
 * and recorded by the last element of its name. If any step fails, the uploaded file and every
 * temp file already recorded are deleted before the error is rethrown, and the finally block
 * closes both streams.
 */
package com.dornemex.abi.imexport.importer.common;

import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.filesystem.manager.CopyWriteCall;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.filesystem.stream.EncryptedStreamUtil;
import com.dornemex.abi.imexport.importer.exception.ImportMetaFileException;
import com.dornemex.abi.imexport.importer.exception.ImportMetaTypeException;
import com.dornemex.abi.imexport.model.ImportedModel;
import com.dornemex.abi.imexport.model.MetaTypeEnum;
import com.dornemex.abi.imexport.model.PackageMeta;
import com.dornemex.abi.imexport.util.ImExportUtil;
import com.dornemex.abi.manage.imexport.collector.util.ImportUtil;
import com.dornemex.abi.util.CloseUtil;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class AbstractImportDomain {
	protected abstract Map<String, String> doImport(String fileName) throws SQLException, AbstractException, IOException;
	/**
	 * 解析数据包：zip ->xml ->
	 * 
	 * @param fileName
	 * @param metaTypeEnum
	 * @return
	 * @throws Throwable
	 */
	protected ImportedModel parseZipFile(String fileName, MetaTypeEnum metaTypeEnum) throws Throwable {
		InputStream in = null;
		ZipInputStream zis = null;
		ImportedModel importedModel = null;
		Throwable exception=null;
		try {
			importedModel = new ImportedModel();

			IFileVisitor zipFile = FileFactory.newFileVisitor(TempFileType.UPLOAD, fileName);
			in = zipFile.getInputStream();

			zis = EncryptedStreamUtil.createZipInputStream(in);
			ZipEntry zipEntry = zis.getNextEntry();
			// A missing or misnamed first entry means there is no descriptor up front, so nothing
			// further is read.
			if (zipEntry == null || !zipEntry.getName().endsWith("package-meta.xml")) {
				throw new ImportMetaFileException();
			}

			PackageMeta packageMeta = new PackageMeta();
			// 创建xml对象
			IXmlElement mateXmlElement = XmlUtil.loadRootElement(
					ImportUtil.getInputStreamFromZipInputStream(zis));

			packageMeta.fromXml(mateXmlElement);
			importedModel.setPackageMeta(packageMeta);

			// 类型检查
			String type = packageMeta.getType();
			// Importing a package exported under one enum value with a different value fails here
			// with ImportMetaTypeException.
			if (!metaTypeEnum.name().equals(type)) {
				// 包类型不匹配
				throw new ImportMetaTypeException();
			}

			// 获取zip文件解压后的zip入口
			while((zipEntry = zis.getNextEntry()) != null) {
				String[] zipEntryPath = ImExportUtil.parseEntryNameToList(zipEntry.getName());

				// Only the last element becomes the map key, so a later entry ending in the same
				// element replaces the earlier mapping.
				String zipEntryFileName = zipEntryPath[zipEntryPath.length - 1];
				// 上传文件
				TempFileType tempFileType = TempFileType.UPLOAD;
				// handlerException repeats this .qs test so each temp file is deleted from the
				// same area it was written to.
				if (zipEntryFileName.endsWith(".qs")) {
					// 数据文件
					tempFileType = TempFileType.TEMP_QS;
				}

				byte[] bytes = ImportUtil.getBytesFromZipInputStream(zis);
				IFile tempFile = FileFactory.newTempFile(tempFileType);
				tempFile.write(new CopyWriteCall(new ByteArrayInputStream(bytes), false), true);

				importedModel.getTempFileMap().put(zipEntryFileName, tempFile.getName());
			}

			return importedModel;
		} catch (Throwable e) {
			// The finally block runs on success too, so the recorded throwable is how it tells
			// failure apart.
			exception=e;
			throw e;
		}finally {
			if(exception!=null) {
				// Cleanup runs only on failure; on success the temp files remain, named in the
				// model's temp file map.
				handlerException( fileName, importedModel);
			}
			CloseUtil.close(new Closeable[]{zis});
			CloseUtil.close(new Closeable[]{in});
		}

	}


	/**
	 * The null checks cover a model or map that was never filled before the failure.
	 */
	private void handlerException(String fileName, ImportedModel importedModel) {
		       
			FileFactory.clearTempFile(TempFileType.UPLOAD, fileName);
			if (importedModel!=null) {
				Map<String, String> tempFileMap = importedModel.getTempFileMap();
				if(tempFileMap!=null) {
					for (Map.Entry<String, String> zipFileEntry : tempFileMap.entrySet()) {
						TempFileType tempFileType = TempFileType.UPLOAD;
						if (zipFileEntry.getKey().endsWith(".qs")) {
							// 数据文件
							tempFileType = TempFileType.TEMP_QS;
						}
				
						FileFactory.clearTempFile(tempFileType, zipFileEntry.getValue());

					}
				}

				
			}
}
}
