/*
 * Parses each dashboard picture property entry as XML into its own DsbPictureProperty. It appends
 * that property to the picture-typed content property list of the dashboard import model.
 * Properties end up in the order their entries are collected.
 */
package com.dornemex.abi.manage.imexport.collector.dashboard;

import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.manage.exception.ImportThemeException;
import com.dornemex.abi.manage.imexport.collector.ICollectable;
import com.dornemex.abi.manage.imexport.collector.util.ImportUtil;
import com.dornemex.abi.manage.imexport.model.po.dashboard.AbstractExportRefProperty;
import com.dornemex.abi.manage.imexport.model.po.dashboard.DsbPictureProperty;
import com.dornemex.abi.manage.imexport.model.runtime.AbstractThemeImportModel;
import com.dornemex.abi.manage.imexport.model.runtime.DashboardImportModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

/**
 * 仪表盘图片的属性的收集器，此类收集器用于收集仪表盘关联的图片
 */
public class DsbPicturePropertyCollector implements ICollectable {

    @Override
    public void collect(
            ZipInputStream zis,
            String[] zipEntryPath,
            AbstractThemeImportModel exportThemeCollectModel
            ) throws ImportThemeException {
        DashboardImportModel dashboardImportModel = (DashboardImportModel)exportThemeCollectModel;
        
        // The list is looked up by the picture reference type, and it is created and attached when
        // absent. This happens before parsing, so a failing first entry still leaves an empty list
        // on the model.
        List<AbstractExportRefProperty> picturePropertys = dashboardImportModel
                .getContentProperties(RefTypeEnum.picture);
        
        if (picturePropertys == null) {
            picturePropertys = new ArrayList<AbstractExportRefProperty>();
            dashboardImportModel.setContentProperties(RefTypeEnum.picture, picturePropertys);
        }
        try {
            IXmlElement element = XmlUtil.loadRootElement(ImportUtil.getInputStreamFromZipInputStream(zis));
            // A new object is made for each entry, which keeps earlier properties intact.
            DsbPictureProperty dsbPictureProperty = new DsbPictureProperty();
            dsbPictureProperty.fromXml(element);
            // The property is appended only after fromXml succeeds, so a malformed entry adds
            // nothing.
            picturePropertys.add(dsbPictureProperty);
        } catch (ModelParseException e) {
            // Model, XML and read errors are all wrapped in ImportThemeException for the caller.
            throw new ImportThemeException(e);
        } catch (XmlParsingException e) {
            throw new ImportThemeException(e);
        } catch (IOException e) {
            throw new ImportThemeException(e);
        }
        
    }

}
