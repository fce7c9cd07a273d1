/*
 * Parses each dataset property entry of a dashboard import as XML into a new
 * ExportDsbSchemaProperty. It appends that property to the dashboard import model's content
 * properties for the subject reference type. DsbWidgetSchemaCollecor stores dataset file keys
 * under the same type.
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
import com.dornemex.abi.manage.imexport.model.po.dashboard.ExportDsbSchemaProperty;
import com.dornemex.abi.manage.imexport.model.runtime.AbstractThemeImportModel;
import com.dornemex.abi.manage.imexport.model.runtime.DashboardImportModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

/**
 * 仪表盘关联的数据集的属性收集器
 */
public class DsbWidgetSchemaPropertyCollector implements ICollectable {
    /**
     * This public constant has the same value as the one in DsbWidgetSchemaCollecor. Changing only
     * one of them would file dataset properties and dataset files under different types.
     */
    public static final RefTypeEnum refType = RefTypeEnum.subject;
    @Override
    public void collect(
            ZipInputStream zis,
            String[] zipEntryPath,
            AbstractThemeImportModel exportThemeCollectModel
            ) throws ImportThemeException {
        DashboardImportModel dashboardImportModel = (DashboardImportModel)exportThemeCollectModel;
        
        List<AbstractExportRefProperty> dsbSchemaPropertys = dashboardImportModel
                .getContentProperties(refType);
        
        // The list is created and attached before parsing, so after a failed first entry the model
        // holds an empty list rather than null.
        if (dsbSchemaPropertys == null) {
            dsbSchemaPropertys = new ArrayList<AbstractExportRefProperty>();
            dashboardImportModel.setContentProperties(refType, dsbSchemaPropertys);
        }
        try {
            IXmlElement element = XmlUtil.loadRootElement(ImportUtil.getInputStreamFromZipInputStream(zis));
            ExportDsbSchemaProperty dsbSchemaProperty = new ExportDsbSchemaProperty();
            dsbSchemaProperty.fromXml(element);
            // The property is added only after fromXml returns, so a malformed entry leaves the
            // list unchanged.
            dsbSchemaPropertys.add(dsbSchemaProperty);
        } catch (ModelParseException e) {
            // Model, XML and read errors are all rethrown as ImportThemeException.
            throw new ImportThemeException(e);
        } catch (XmlParsingException e) {
            throw new ImportThemeException(e);
        } catch (IOException e) {
            throw new ImportThemeException(e);
        }
        
    }

}
