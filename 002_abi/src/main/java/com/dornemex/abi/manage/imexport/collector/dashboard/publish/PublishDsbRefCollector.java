/*
 * Parses an XML entry into an ExportDsbRefProperty and sets it as the single ref property of the
 * publish model. Unlike the list-based collectors, a second entry for the same publish replaces
 * the earlier property instead of adding one.
 */
package com.dornemex.abi.manage.imexport.collector.dashboard.publish;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.manage.exception.ImportThemeException;
import com.dornemex.abi.manage.imexport.collector.util.ImportUtil;
import com.dornemex.abi.manage.imexport.model.po.dashboard.ExportDsbRefProperty;
import com.dornemex.abi.manage.imexport.model.runtime.DashboardPublishImportModel;

import java.io.IOException;
import java.util.zip.ZipInputStream;

public class PublishDsbRefCollector extends
        AbstractDashboardPublishModelCollector {

    @Override
    protected void doCollect(ZipInputStream zis,
            DashboardPublishImportModel publishImportModel)
            throws ImportThemeException {
        try {
            IXmlElement element = XmlUtil.loadRootElement(ImportUtil
                    .getInputStreamFromZipInputStream(zis));
            ExportDsbRefProperty publishDsbRefProperty = new ExportDsbRefProperty();
            // The property is filled entirely from the root element loaded from the current
            // entry's stream.
            publishDsbRefProperty.fromXml(element);
            // This is reached only after parsing succeeds. On an XML, model-parse or IO failure
            // the model keeps any earlier value and ImportThemeException propagates.
            publishImportModel.setDsbRefProperty(publishDsbRefProperty);
        } catch (XmlParsingException e) {
            throw new ImportThemeException(e);
        } catch (ModelParseException e) {
            throw new ImportThemeException(e);
        } catch (IOException e) {
            throw new ImportThemeException(e);
        }
    }
}
