/*
 * Parses each quick search property entry of a publish as XML into an ExportPublishQsFileProperty
 * and appends it to the publish's property list. Like PublishQsFileCollector it accumulates
 * instead of replacing, but it keeps its own list, and nothing here links a property to a
 * particular file.
 */
package com.dornemex.abi.manage.imexport.collector.subject.publish;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.manage.exception.ImportThemeException;
import com.dornemex.abi.manage.imexport.collector.util.ImportUtil;
import com.dornemex.abi.manage.imexport.model.po.subject.ExportPublishQsFileProperty;
import com.dornemex.abi.manage.imexport.model.runtime.SubjectPublishImportModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

public class PublishQsPropertyCollector extends AbstractSubjectPublishModelCollector
{
	@Override
	protected void doCollect(ZipInputStream zis, SubjectPublishImportModel publishImportModel) throws ImportThemeException
	{
		IXmlElement element;
		try {
			// Reads the current entry of zis; a parse failure throws before anything is added, so
			// the list holds only fully parsed properties.
			element = XmlUtil.loadRootElement(ImportUtil.getInputStreamFromZipInputStream(zis));
			ExportPublishQsFileProperty exportThemeCarryData = new ExportPublishQsFileProperty();
			exportThemeCarryData.fromXml(element);
			List<ExportPublishQsFileProperty> carryDataProperty = publishImportModel.getPublishQsFileProperties();
			// The list is created on the first property; a publish without such entries keeps a
			// null list.
			if (carryDataProperty == null)
			{
				carryDataProperty = new ArrayList<ExportPublishQsFileProperty>();
				publishImportModel.setPublishQsFileProperties(carryDataProperty);
			}
			carryDataProperty.add(exportThemeCarryData);
		} catch (XmlParsingException e)
		{
			throw new ImportThemeException(e);
		} catch (IOException e)
		{
			throw new ImportThemeException(e);
		}
	}

}
