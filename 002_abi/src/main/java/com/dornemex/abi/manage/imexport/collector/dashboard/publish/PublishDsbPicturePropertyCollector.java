/*
 * Parses an XML entry from the zip into a DsbPictureProperty and appends it to the picture content
 * properties of the publish model. The root element is loaded from the entry's stream and handed
 * to fromXml. The resulting property joins a list that is created and registered on first use, so
 * several picture property entries for one publish collect in entry order. Model-parse, XML and IO
 * failures are each wrapped in ImportThemeException.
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
import com.dornemex.abi.manage.imexport.model.po.dashboard.DsbPictureProperty;
import com.dornemex.abi.manage.imexport.model.runtime.DashboardPublishImportModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

public class PublishDsbPicturePropertyCollector extends
        AbstractDashboardPublishModelCollector {

    @Override
    protected void doCollect(ZipInputStream zis,
            DashboardPublishImportModel publishImportModel)
            throws ImportThemeException {
        try {
            IXmlElement element = XmlUtil.loadRootElement(ImportUtil
                    .getInputStreamFromZipInputStream(zis));
            DsbPictureProperty dsbPictureProperty = new DsbPictureProperty();
            // If fromXml throws ModelParseException, nothing is added to the list.
            dsbPictureProperty.fromXml(element);
            List<AbstractExportRefProperty> picturePropertys = publishImportModel
                    .getContentProperties(RefTypeEnum.picture);
            // The list is registered on the model before the add, so later calls for this publish
            // append to the same instance.
            if (picturePropertys == null) {
                picturePropertys = new ArrayList<AbstractExportRefProperty>();
                publishImportModel.setContentProperties(RefTypeEnum.picture,
                        picturePropertys);
            }
            picturePropertys.add(dsbPictureProperty);
        } catch (ModelParseException e) {
            throw new ImportThemeException(e);
        } catch (XmlParsingException e) {
            throw new ImportThemeException(e);
        } catch (IOException e) {
            throw new ImportThemeException(e);
        }
    }

}
