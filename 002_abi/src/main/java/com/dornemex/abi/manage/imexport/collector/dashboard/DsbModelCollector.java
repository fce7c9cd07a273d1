/*
 * Stores the raw bytes of the dashboard model entry on the dashboard import model, replacing any
 * earlier content.
 */
package com.dornemex.abi.manage.imexport.collector.dashboard;

import com.dornemex.abi.manage.exception.ImportThemeException;
import com.dornemex.abi.manage.imexport.collector.ICollectable;
import com.dornemex.abi.manage.imexport.collector.util.ImportUtil;
import com.dornemex.abi.manage.imexport.model.runtime.AbstractThemeImportModel;
import com.dornemex.abi.manage.imexport.model.runtime.DashboardImportModel;

import java.io.IOException;
import java.util.zip.ZipInputStream;

/**
 * 仪表盘的model收集器
 */
public class DsbModelCollector implements ICollectable {

    @Override
    public void collect(ZipInputStream zis, String[] zipEntryPath,
            AbstractThemeImportModel exportThemeCollectModel) throws ImportThemeException {
        // The model must be a DashboardImportModel, or the cast throws ClassCastException.
        DashboardImportModel dashboardImportModel = (DashboardImportModel)exportThemeCollectModel;
        try {
            dashboardImportModel.setDsbContent(ImportUtil.getBytesFromZipInputStream(zis));
        } catch (IOException e) {
            // Read errors reach the caller wrapped in ImportThemeException, and the earlier
            // content is left unchanged.
            throw new ImportThemeException(e);
        }
        
    }

}
