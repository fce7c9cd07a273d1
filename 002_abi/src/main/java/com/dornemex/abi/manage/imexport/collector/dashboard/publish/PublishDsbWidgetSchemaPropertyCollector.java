/*
 * Parses a widget schema property entry from the zip into an ExportDsbSchemaProperty and appends
 * it to the publish model's content properties under the subject ref type. The XML root element is
 * loaded from the entry's stream, passed to fromXml, and the result is added to a list created on
 * first use. Because refType matches the one used for schema file keys, schema files and their
 * properties share one ref type in the model. Failures are wrapped in ImportThemeException.
 */
package com.dornemex.abi.manage.imexport.collector.dashboard.publish;

import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.manage.exception.ImportThemeException;
import com.dornemex.abi.manage.imexport.collector.util.ImportUtil;
import com.dornemex.abi.manage.imexport.model.po.dashboard.AbstractExportRefProperty;
import com.dornemex.abi.manage.imexport.model.po.dashboard.ExportDsbSchemaProperty;
import com.dornemex.abi.manage.imexport.model.runtime.DashboardPublishImportModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

public class PublishDsbWidgetSchemaPropertyCollector extends
        AbstractDashboardPublishModelCollector {

    /**
     * This is the key for the content property list and has the same value as
     * PublishDsbWidgetSchemaCollector.refType.
     */
    public static final RefTypeEnum refType = RefTypeEnum.subject;

    @Override
    protected void doCollect(ZipInputStream zis,
            DashboardPublishImportModel publishImportModel)
            throws ImportThemeException {
        try {
            IXmlElement element = XmlUtil.loadRootElement(ImportUtil
                    .getInputStreamFromZipInputStream(zis));
            ExportDsbSchemaProperty schemaProperty = new ExportDsbSchemaProperty();
            // If fromXml throws ModelParseException, the list is left unchanged.
            schemaProperty.fromXml(element);
            List<AbstractExportRefProperty> schemaProperties = publishImportModel
                    .getContentProperties(refType);
            // The first schema property for this publish creates the list and registers it before
            // the add, so later entries append to it.
            if (schemaProperties == null) {
                schemaProperties = new ArrayList<AbstractExportRefProperty>();
                publishImportModel.setContentProperties(refType,
                        schemaProperties);
            }
            schemaProperties.add(schemaProperty);
        } catch (ModelParseException e) {
            throw new ImportThemeException(e);
        } catch (XmlParsingException e) {
            throw new ImportThemeException(e);
        } catch (IOException e) {
            throw new ImportThemeException(e);
        }
    }

}
