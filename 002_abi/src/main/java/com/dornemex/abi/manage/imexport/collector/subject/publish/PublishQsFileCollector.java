/*
 * Stores each quick search file entry of a publish as its own upload temp file and appends the
 * file name to the publish's list, so a publish can carry any number of these files in entry
 * order.
 */
package com.dornemex.abi.manage.imexport.collector.subject.publish;

import com.dornemex.abi.filesystem.manager.CopyWriteCall;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.manage.exception.ImportThemeException;
import com.dornemex.abi.manage.imexport.model.runtime.SubjectPublishImportModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

/**
 * quicksearch文件读取器，inputstream中是文件的文本内容
 * 
 * 
 */
public class PublishQsFileCollector extends AbstractSubjectPublishModelCollector
{
	@Override
	protected void doCollect(ZipInputStream zis, SubjectPublishImportModel publishImportModel) throws ImportThemeException
	{
		try {
			/*
			 * 将查询文件存储为临时文件
			 */
			IFile tempFile = FileFactory.newTempFile(TempFileType.UPLOAD);
			// Copies the rest of the current entry straight from the zip stream, unlike
			// PublishBoxCollector, which buffers the bytes first.
			tempFile.write(new CopyWriteCall(zis, false), true);
			List<String> publishQsFiles = publishImportModel.getPublishQsFiles();
			// The list is created on the first file and kept on the model, so later files of the
			// same publish are appended rather than replacing it.
			if (publishQsFiles == null)
			{
				publishQsFiles = new ArrayList<String>();
				publishImportModel.setPublishQsFiles(publishQsFiles);
			}
			publishQsFiles.add(tempFile.getName());
		} catch (IOException e)
		{
			throw new ImportThemeException(e);
		}
	}
}
