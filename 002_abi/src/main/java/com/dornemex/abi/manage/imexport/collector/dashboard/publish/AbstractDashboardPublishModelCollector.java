/*
 * Routes one zip entry of an imported dashboard to the publish model it belongs to, then lets a
 * subclass read the entry into that model. The final collect method finds or creates the publish
 * map on the dashboard model, and the publish entry keyed by the fourth path segment. Entries
 * sharing that segment therefore fill one DashboardPublishImportModel. Subclasses supply only
 * doCollect.
 */
package com.dornemex.abi.manage.imexport.collector.dashboard.publish;

import com.dornemex.abi.manage.exception.ImportThemeException;
import com.dornemex.abi.manage.imexport.collector.ICollectable;
import com.dornemex.abi.manage.imexport.model.runtime.AbstractPublishImportModel;
import com.dornemex.abi.manage.imexport.model.runtime.AbstractThemeImportModel;
import com.dornemex.abi.manage.imexport.model.runtime.DashboardImportModel;
import com.dornemex.abi.manage.imexport.model.runtime.DashboardPublishImportModel;

import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

public abstract class AbstractDashboardPublishModelCollector implements
        ICollectable {

    /**
     * The incoming model must be a DashboardImportModel, and any stored publish entry a
     * DashboardPublishImportModel; otherwise the casts throw ClassCastException.
     */
    @Override
    public final void collect(ZipInputStream zis, String[] zipEntryPath,
            AbstractThemeImportModel exportThemeCollectModel)
            throws ImportThemeException {
        DashboardImportModel dashboardImportModel = (DashboardImportModel) exportThemeCollectModel;
        Map<String, AbstractPublishImportModel> publishImportModels = dashboardImportModel
                .getPublishImportModels();
        // The map is created lazily and attached to the dashboard model so later entries reuse it.
        if (publishImportModels == null) {
            publishImportModels = new HashMap<String, AbstractPublishImportModel>();
            dashboardImportModel.setPublishImportModels(publishImportModels);
        }
        // A path shorter than four segments throws ArrayIndexOutOfBoundsException; for example
        // ["a","b","c","p1","x"] gives the publish name "p1".
        String publishName = zipEntryPath[3];
        DashboardPublishImportModel publishImportModel = (DashboardPublishImportModel) publishImportModels
                .get(publishName);
        if (publishImportModel == null) {
            publishImportModel = new DashboardPublishImportModel();
            publishImportModels.put(publishName, publishImportModel);
        }
        doCollect(zis, publishImportModel);
    }

    protected abstract void doCollect(ZipInputStream zis,
            DashboardPublishImportModel publishImportModel)
            throws ImportThemeException;

}
