/*
 * Extends the shared prepare-data context with the id of the push configuration whose sources are
 * being prepared. The id stays null until it is set.
 */
package com.dornemex.abi.preparedata.handler.timingpush;

import com.dornemex.abi.preparedata.preparedatacontext.AbstractPrepareDataContext;

/**
 * The context of a timed push (robot or e-mail): the id of the push configuration whose sources
 * are prepared.
 */
public class TimingPushPrepareDataContext extends AbstractPrepareDataContext {
    private String configId;

    public String getConfigId() {
        return configId;
    }

    public void setConfigId(String configId) {
        this.configId = configId;
    }
}
