/*
 * Copies a publish's schema content entry into an upload temp file and records that file's name on
 * the publish model.
 */
package com.dornemex.abi.manage.imexport.collector.subject.publish;

import com.dornemex.abi.filesystem.manager.CopyWriteCall;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.manage.exception.ImportThemeException;
import com.dornemex.abi.manage.imexport.model.runtime.SubjectPublishImportModel;

import java.io.IOException;
import java.util.zip.ZipInputStream;

/**
 * Publish下方案内容读取器
 * 
 * 
 */
public class PublishSchemaCollector extends AbstractSubjectPublishModelCollector
{
	@Override
	protected void doCollect(ZipInputStream zis, SubjectPublishImportModel publishImportModel) throws ImportThemeException
	{
		try
		{
			IFile schemaContentFile = FileFactory.newTempFile(TempFileType.UPLOAD);
			// Each call makes a new temp file; a second schema entry for the same publish
			// overwrites the recorded name, and the earlier file is no longer referenced from the
			// model.
			schemaContentFile.write(new CopyWriteCall(zis, false), true);
			publishImportModel.setSchemaContentFileName(schemaContentFile.getName());
		} catch (IOException e)
		{
			throw new ImportThemeException(e);
		}
	}

}
