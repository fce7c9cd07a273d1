/*
 * Parses the dashboard reference entry into the single ExportDsbRefProperty held by the dashboard
 * import model. The property is created and attached on first use.
 */
package com.dornemex.abi.manage.imexport.collector.dashboard;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.manage.exception.ImportThemeException;
import com.dornemex.abi.manage.imexport.collector.ICollectable;
import com.dornemex.abi.manage.imexport.collector.util.ImportUtil;
import com.dornemex.abi.manage.imexport.model.po.dashboard.ExportDsbRefProperty;
import com.dornemex.abi.manage.imexport.model.runtime.AbstractThemeImportModel;
import com.dornemex.abi.manage.imexport.model.runtime.DashboardImportModel;

import java.io.IOException;
import java.util.zip.ZipInputStream;

/**
 * 仪表盘的属性加载器
 */
public class DsbRefCollector implements ICollectable {


    @Override
    public void collect(
            ZipInputStream zis,
            String[] zipEntryPath,
            AbstractThemeImportModel exportThemeCollectModel
            ) throws ImportThemeException {
        DashboardImportModel dashboardImportModel = (DashboardImportModel)exportThemeCollectModel;
        // Unlike the list-based collectors, this keeps one property object per model. A second
        // entry of this kind is parsed into the same object rather than a new one.
        ExportDsbRefProperty dsbRefProperty = dashboardImportModel.getDsbRefProperty();
        if (dsbRefProperty == null) {
            dsbRefProperty = new ExportDsbRefProperty();
            // The property is attached before parsing. If the read or fromXml fails, the model
            // still holds a property that was not filled from this entry.
            dashboardImportModel.setDsbRefProperty(dsbRefProperty);
        }
        try {
            IXmlElement element = XmlUtil.loadRootElement(ImportUtil.getInputStreamFromZipInputStream(zis));
            dsbRefProperty.fromXml(element);
        } catch (XmlParsingException e) {
            // XML, model and read errors are each rethrown as ImportThemeException.
            throw new ImportThemeException(e);
        } catch (ModelParseException e) {
            throw new ImportThemeException(e);
        } catch (IOException e) {
            throw new ImportThemeException(e);
        }
    }

}
