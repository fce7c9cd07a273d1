/*
 * Upload-step response: PushMessageResult plus the msg_data_id value that doPush reads as the
 * media id for the push request.
 */
package com.dornemex.abi.publish.target.lapp.push.missioncloud;

import com.dornemex.abi.publish.target.lapp.push.PushMessageResult;

public class MissionCloudUploadImgTextResult extends PushMessageResult {
    private String msg_data_id;

    public String getMediaId() {
        return msg_data_id;
    }

    public void setMediaId(String mediaId) {
        msg_data_id = mediaId;
    }

}
