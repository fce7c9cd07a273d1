/*
 * Parses a publish's schema property entry as XML into an ExportPublishSchemaProperty and sets it
 * on the publish model, replacing any property from an earlier entry of the same publish.
 */
package com.dornemex.abi.manage.imexport.collector.subject.publish;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.manage.exception.ImportThemeException;
import com.dornemex.abi.manage.imexport.collector.util.ImportUtil;
import com.dornemex.abi.manage.imexport.model.po.subject.ExportPublishSchemaProperty;
import com.dornemex.abi.manage.imexport.model.runtime.SubjectPublishImportModel;

import java.io.IOException;
import java.util.zip.ZipInputStream;

/**
 * Publish下方案属性读取器
 * 
 * 
 */
public class PublishShcemaPropertyCollector extends AbstractSubjectPublishModelCollector
{
	@Override
	protected void doCollect(ZipInputStream zis, SubjectPublishImportModel publishImportModel) throws ImportThemeException
	{
		IXmlElement element;
		try {
			// The XML comes from the current entry of zis; because the setter runs last, a parse
			// or read failure leaves any earlier property on the model untouched.
			element = XmlUtil.loadRootElement(ImportUtil.getInputStreamFromZipInputStream(zis));
			ExportPublishSchemaProperty schemaProperty = new ExportPublishSchemaProperty();
			schemaProperty.fromXml(element);
			publishImportModel.setPublishSchemaProperty(schemaProperty);
		} catch (XmlParsingException e)
		{
			throw new ImportThemeException(e);
		} catch (IOException e)
		{
			throw new ImportThemeException(e);
		}
	}

}
