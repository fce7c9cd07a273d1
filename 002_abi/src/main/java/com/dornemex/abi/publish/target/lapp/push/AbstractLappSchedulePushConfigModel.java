/*
 * Base type for target-specific push config models, carrying the common
 * LappSchedulePushConfigModel. AbstractPushMessageService.getPushModel reads the name and
 * description from it, so the model must be set before that call.
 */
package com.dornemex.abi.publish.target.lapp.push;

import com.dornemex.abi.publish.lapp.model.LappSchedulePushConfigModel;

public class AbstractLappSchedulePushConfigModel {

     private LappSchedulePushConfigModel lappSchedulePushConfigModel;

    public LappSchedulePushConfigModel getLappSchedulePushConfigModel() {
        return lappSchedulePushConfigModel;
    }

    public void setLappSchedulePushConfigModel(LappSchedulePushConfigModel lappSchedulePushConfigModel) {
        this.lappSchedulePushConfigModel = lappSchedulePushConfigModel;
    }

}
