/*
 * Parses one schema property entry of a subject as XML into an ExportSchemaProperty and attaches
 * it to the SubjectSchemaImportModel stored under the fourth and fifth path segments. The keyed
 * map and model are created on demand exactly as in SubjectSchemaCollector, so the property and
 * content entries of one schema meet in one object whichever arrives first.
 */
package com.dornemex.abi.manage.imexport.collector.subject;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.manage.exception.ImportThemeException;
import com.dornemex.abi.manage.imexport.collector.ICollectable;
import com.dornemex.abi.manage.imexport.collector.util.ImportUtil;
import com.dornemex.abi.manage.imexport.model.po.subject.ExportSchemaProperty;
import com.dornemex.abi.manage.imexport.model.runtime.AbstractThemeImportModel;
import com.dornemex.abi.manage.imexport.model.runtime.SubjectImportModel;
import com.dornemex.abi.manage.imexport.model.runtime.SubjectSchemaImportModel;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.zip.ZipInputStream;

/**
 * Subject下方案属性读取器，路径中第4段为方案类型(square,custom），第5段为方案文件名
 * 
 * 
 */
public class SubjectSchemaPropertyCollector implements ICollectable
{

	@Override
	public void collect(ZipInputStream zis, String[] zipEntryPath, AbstractThemeImportModel exportThemeCollectModel) throws ImportThemeException
	{
		SubjectImportModel subjectCollectModel = (SubjectImportModel) exportThemeCollectModel;
		LinkedHashMap<String, SubjectSchemaImportModel> schemaImportModels = subjectCollectModel.getSchemaImportModels();
		// Creating the map here as well lets either collector run first for a subject.
		if (schemaImportModels == null)
		{
			schemaImportModels = new LinkedHashMap<String, SubjectSchemaImportModel>();
			subjectCollectModel.setSchemaImportModels(schemaImportModels);
		}
		
		/*
		 * 将方案属性存储到属性模型
		 */
		String schemaKey = zipEntryPath[3] + "/" + zipEntryPath[4];
		SubjectSchemaImportModel schemaImportModel = schemaImportModels.get(schemaKey);
		if (schemaImportModel == null)
		{
			schemaImportModel = new SubjectSchemaImportModel();
			schemaImportModels.put(schemaKey, schemaImportModel);
		}
		
		try
		{
			ExportSchemaProperty schemaProperty = parseSchemaProperty(zis, zipEntryPath);
			// Replaces any property set earlier for this key; a SchemaBO already built from a
			// content entry is not updated by this.
			schemaImportModel.setSchemaProperty(schemaProperty);
		} catch (XmlParsingException e)
		{
			throw new ImportThemeException(e);
		} catch (IOException e)
		{
			throw new ImportThemeException(e);
		}
	}

	/**
	 * 构造方案属性实体模型
	 */
	private ExportSchemaProperty parseSchemaProperty(ZipInputStream zis, String[] zipEntryPath) throws XmlParsingException, IOException
	{
		// Reads the current zip entry; zipEntryPath is used only for the name fallback below.
		IXmlElement schemaPropertyElement = XmlUtil.loadRootElement(ImportUtil.getInputStreamFromZipInputStream(zis));
		ExportSchemaProperty schemaProperty = new ExportSchemaProperty();
		schemaProperty.fromXml(schemaPropertyElement);
		String schemaName = zipEntryPath[4];
		// The fifth segment becomes the name only when the XML gave neither id nor name; if it
		// gave an id without a name, the name stays null.
		if (schemaProperty.getId() == null && schemaProperty.getName() == null)
			schemaProperty.setName(schemaName);
		return schemaProperty;
	}

}
