/*
 * Reads one zip entry of an imported subject as XML, builds a Box from its root element and stores
 * it on the subject import model, replacing any Box set earlier for that subject.
 */
package com.dornemex.abi.manage.imexport.collector.subject;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.manage.exception.ImportThemeException;
import com.dornemex.abi.manage.imexport.collector.ICollectable;
import com.dornemex.abi.manage.imexport.collector.util.ImportUtil;
import com.dornemex.abi.manage.imexport.model.runtime.AbstractThemeImportModel;
import com.dornemex.abi.manage.imexport.model.runtime.SubjectImportModel;

import java.io.IOException;
import java.util.zip.ZipInputStream;

/**
 * Subject的Box属性读取器
 *
 */
public class SubjectBoxCollector implements ICollectable
{

	@Override
	public void collect(ZipInputStream zis, String[] zipEntryPath, AbstractThemeImportModel themeImportModel) throws ImportThemeException
	{
		// The import model must be a SubjectImportModel; any other type fails here with
		// ClassCastException, which is thrown before the try and so is not wrapped.
		SubjectImportModel subjectCollectModel=(SubjectImportModel)themeImportModel;
		try
		{
			Box box=new Box();
			// zipEntryPath is ignored; the content comes from whichever entry zis is positioned
			// on, so the caller must dispatch the box entry here.
			IXmlElement contentElement=XmlUtil.loadRootElement(ImportUtil.getInputStreamFromZipInputStream(zis));
			box.fromXml(contentElement, true);
			subjectCollectModel.setBox(box);
		} catch (ModelParseException e)
		{
			// Parse, XML and read failures are all wrapped in ImportThemeException, so the caller
			// handles a single checked type.
			throw new ImportThemeException(e);
		} catch (XmlParsingException e)
		{
			throw new ImportThemeException(e);
		} catch (IOException e)
		{
			throw new ImportThemeException(e);
		}
	}

}
