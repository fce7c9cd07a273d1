/*
 * Turns one schema content entry of a subject into a temp file and a SchemaBO, filed under a key
 * built from the fourth and fifth path segments. It shares that keyed map with
 * SubjectSchemaPropertyCollector: whichever entry arrives first creates the
 * SubjectSchemaImportModel, and the other fills the same object. The schema name and default flag
 * are taken from the property only if the property entry was collected before this one.
 */
package com.dornemex.abi.manage.imexport.collector.subject;

import com.dornemex.abi.filesystem.manager.CopyWriteCall;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.manage.exception.ImportThemeException;
import com.dornemex.abi.manage.imexport.collector.ICollectable;
import com.dornemex.abi.manage.imexport.model.po.subject.ExportSchemaProperty;
import com.dornemex.abi.manage.imexport.model.runtime.AbstractThemeImportModel;
import com.dornemex.abi.manage.imexport.model.runtime.SubjectImportModel;
import com.dornemex.abi.manage.imexport.model.runtime.SubjectSchemaImportModel;
import com.dornemex.abi.schema.model.SchemaBO;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.zip.ZipInputStream;

/**
 * 对应方案的Content属性读取器，路径中第4段为方案类型(square,custom)，第5段为方案文件名
 *
 */
public class SubjectSchemaCollector implements ICollectable
{

	@Override
	public void collect(ZipInputStream zis, String[] zipEntryPath, AbstractThemeImportModel exportThemeCollectModel) throws ImportThemeException
	{
		SubjectImportModel subjectCollectModel = (SubjectImportModel) exportThemeCollectModel;
		LinkedHashMap<String, SubjectSchemaImportModel> schemaImportModels = subjectCollectModel.getSchemaImportModels();
		// The map is created lazily and stored back on the subject, so later entries share it;
		// LinkedHashMap keeps schemas in the order they first appear.
		if (schemaImportModels == null)
		{
			schemaImportModels = new LinkedHashMap<String, SubjectSchemaImportModel>();
			subjectCollectModel.setSchemaImportModels(schemaImportModels);
		}
		// Needs at least five path segments; a path whose fourth and fifth segments are square and
		// sales gives the key square/sales.
		String schemaKey = zipEntryPath[3] + "/" + zipEntryPath[4];
		SubjectSchemaImportModel schemaImportModel = schemaImportModels.get(schemaKey);
		if (schemaImportModel == null)
		{
			schemaImportModel = new SubjectSchemaImportModel();
			schemaImportModels.put(schemaKey, schemaImportModel);
		}
		try {
			// 0: 自定义方案, 1: square方案
			int sourceType = 0;
			boolean isDefaultSchema = false;
			// Only the exact segment square gives source 1; every other type, custom included,
			// stays 0.
			if ("square".equals(zipEntryPath[3]))
				sourceType = 1;
			IFile schemaContentFile = FileFactory.newTempFile(TempFileType.UPLOAD);
			// The rest of the current entry is copied into a fresh upload temp file, and only the
			// file's name is kept on the model.
			schemaContentFile.write(new CopyWriteCall(zis, false), true);
			schemaImportModel.setSchemaContentFileName(schemaContentFile.getName());
			SchemaBO bo = new SchemaBO();
			ExportSchemaProperty schemaProperty = schemaImportModel.getSchemaProperty();
			String schemaName = zipEntryPath[4];
			// With no property collected yet, the name falls back to the fifth path segment and
			// isDefault stays false; only the exact string true marks a default.
			if (schemaProperty != null)
			{
				if ("true".equals(schemaProperty.getIsDefault()))
					isDefaultSchema = true;
				schemaName = schemaProperty.getName() != null ? schemaProperty.getName() : schemaName;
			}
			bo.setSchemaName(schemaName);
			bo.setSource(sourceType);
			bo.setIsDefault(isDefaultSchema);
			schemaImportModel.setSchemaBO(bo);
		} catch (IOException e)
		{
			throw new ImportThemeException(e);
		}
	}

}
