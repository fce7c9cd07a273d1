/*
 * Reads an uploaded package, found by file name among the upload temporary files, through the zip
 * stream from EncryptedStreamUtil. readMeta hands that stream to parseMeta and returns the result,
 * and readZip hands it to readZipEntry. Each call opens and closes its own stream, so the two can
 * be called one after the other on the same file.
 */
package com.dornemex.abi.codelibrary.imexport.base;

import com.dornemex.abi.codelibrary.exception.ReadPackageErrorException;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.xml.IXmlSerializable;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.filesystem.stream.EncryptedStreamUtil;
import com.dornemex.abi.util.CloseUtil;

import java.io.IOException;
import java.util.zip.ZipInputStream;

/**
 * @ClassName AbstractPackageImporter
 * @Description 导入包读取器，用于解析导入包内容
 */
public abstract class AbstractPackageImporter<T extends IXmlSerializable> implements IPackageImporter<T> {

	@Override
	public T readMeta(String filename) throws AbstractException {
		T packageMeta = null;
		ZipInputStream zis = null;
		try {
			IFileVisitor fileVisitor = createFileVisitor(filename);
			zis = EncryptedStreamUtil.createZipInputStream(fileVisitor.getInputStream());
			packageMeta = parseMeta(zis);
		} catch (Throwable e) {
			throw new ReadPackageErrorException(e);
		} finally {
			CloseUtil.close(zis);
		}
		// Reached only when parsing succeeded, so the result is whatever parseMeta returned.
		return packageMeta;
	}

	@Override
	public void readZip(String filename) throws AbstractException {
		ZipInputStream zis = null;
		try {
			IFileVisitor fileVisitor = createFileVisitor(filename);
			zis = EncryptedStreamUtil.createZipInputStream(fileVisitor.getInputStream());
			readZipEntry(zis);
		} catch (AbstractException e) {
			// Unlike in readMeta, an AbstractException from readZipEntry keeps its own type and
			// message; only other throwables are wrapped.
			throw e;
		} catch (Throwable e) {
			throw new ReadPackageErrorException(e);
		} finally {
			CloseUtil.close(zis);
		}
	}

	protected IFileVisitor createFileVisitor(String filename) {
		return FileFactory.newFileVisitor(TempFileType.UPLOAD, filename);
	}

	protected abstract T parseMeta(ZipInputStream zis) throws IOException, XmlParsingException;

	protected abstract void readZipEntry(ZipInputStream zis) throws IOException, AbstractException;
}
