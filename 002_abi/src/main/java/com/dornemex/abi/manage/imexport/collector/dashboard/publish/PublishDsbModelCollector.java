/*
 * Stores the raw bytes of a zip entry as the dashboard content of its publish model. An
 * IOException while reading is wrapped in ImportThemeException.
 */
package com.dornemex.abi.manage.imexport.collector.dashboard.publish;

import com.dornemex.abi.manage.exception.ImportThemeException;
import com.dornemex.abi.manage.imexport.collector.util.ImportUtil;
import com.dornemex.abi.manage.imexport.model.runtime.DashboardPublishImportModel;

import java.io.IOException;
import java.util.zip.ZipInputStream;

public class PublishDsbModelCollector extends
        AbstractDashboardPublishModelCollector {

    @Override
    protected void doCollect(ZipInputStream zis,
            DashboardPublishImportModel publishImportModel)
            throws ImportThemeException {
        try {
            byte[] publishDsbContent = ImportUtil
                    .getBytesFromZipInputStream(zis);
            // A second entry for the same publish replaces the earlier content rather than adding
            // to it.
            publishImportModel.setDsbContent(publishDsbContent);
        } catch (IOException e) {
            throw new ImportThemeException(e);
        }
    }

}
