/*
 * Publish-source model for a dashboard. It holds the parsed DashboardModel, a map of ModelBook
 * contents keyed by string, and an InputStream of dashboard content. The setters store the
 * references they are given and the getters return them as stored.
 */
package com.dornemex.abi.publish.model;

import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.dashboard.model.DashboardModel;

import java.io.InputStream;
import java.util.Map;

public class PublishDashboardModel extends AbstractPublishSourceModel {
    private DashboardModel dsbModel;

    private Map<String, ModelBook> allRefContents;

    /**
     * The stream is kept exactly as given; this holder never opens, reads or closes it.
     */
    private InputStream dashboardStream;

    public InputStream getDashboardStream() {
        return dashboardStream;
    }

    public void setDashboardStream(InputStream dashboardStream) {
        this.dashboardStream = dashboardStream;
    }

    public DashboardModel getDsbModel() {
        return dsbModel;
    }

    public void setDsbModel(DashboardModel dsbModel) {
        this.dsbModel = dsbModel;
    }

    public Map<String, ModelBook> getAllRefContents() {
        return allRefContents;
    }

    public void setAllRefContents(Map<String, ModelBook> allRefContents) {
        this.allRefContents = allRefContents;
    }

}
