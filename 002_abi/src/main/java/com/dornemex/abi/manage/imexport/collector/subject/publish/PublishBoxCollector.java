/*
 * Saves a publish's box entry to an upload temp file and records the file's name on the publish
 * model, replacing any name recorded before.
 */
package com.dornemex.abi.manage.imexport.collector.subject.publish;

import com.dornemex.abi.filesystem.manager.CopyWriteCall;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.manage.exception.ImportThemeException;
import com.dornemex.abi.manage.imexport.collector.util.ImportUtil;
import com.dornemex.abi.manage.imexport.model.runtime.SubjectPublishImportModel;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.ZipInputStream;

public class PublishBoxCollector extends AbstractSubjectPublishModelCollector
{
	@Override
	protected void doCollect(ZipInputStream zis, SubjectPublishImportModel publishImportModel) throws ImportThemeException
	{
		try
		{
			// The whole entry is first read into memory, so the writer copies from a byte array
			// rather than from the zip stream; memory use grows with the entry size.
			byte[] bytes=ImportUtil.getBytesFromZipInputStream(zis);
			IFile tempFile=FileFactory.newTempFile(TempFileType.UPLOAD);
			tempFile.write(new CopyWriteCall(new BufferedInputStream(new ByteArrayInputStream(bytes)), false), true);
			// Only the temp file name is kept; the content must be found again through that name.
			publishImportModel.setBoxFile(tempFile.getName());
		} catch (IOException e)
		{
			throw new ImportThemeException(e);
		}
	}
}
