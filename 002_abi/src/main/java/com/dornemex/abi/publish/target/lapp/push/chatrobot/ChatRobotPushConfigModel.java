/*
 * Holds a chat robot push configuration whose webhooks are kept as a single string joined by
 * semicolons. setWebhookList joins a list into that string, and getWebhookList splits it back into
 * a list.
 */
package com.dornemex.abi.publish.target.lapp.push.chatrobot;

import com.dornemex.abi.publish.target.lapp.push.AbstractLappSchedulePushConfigModel;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChatRobotPushConfigModel extends AbstractLappSchedulePushConfigModel {

    /** 
     * the webhook 
     */
    private String webhook;

    public String getWebhook() {
        return webhook;
    }

    public void setWebhook(String webhook) {
        this.webhook = webhook;
    }

    /**
     * A null or empty list leaves the current webhook unchanged. ["a","b"] becomes "a;b". A
     * webhook that contains ";" comes back from getWebhookList as separate entries.
     */
    public void setWebhookList(List<String> webhookList) {
        if (CollectionUtils.isNotEmpty(webhookList)) {
            StringBuilder sWebhook = new StringBuilder();
            for (int i = 0; i < webhookList.size(); i++) {
                sWebhook.append(webhookList.get(i));
                if (i != webhookList.size() - 1) {
                    sWebhook.append(";");
                }
            }
            this.webhook = sWebhook.toString();
        }
    }

    /**
     * A blank value gives a new empty list. Otherwise the result is a fixed-size Arrays.asList
     * view, so add and remove throw UnsupportedOperationException. split keeps "a;;b" as three
     * entries but drops trailing empty entries.
     */
    public List<String> getWebhookList() {
        if (StringUtils.isBlank(webhook)) {
            return new ArrayList<String>();
        } else {
            return Arrays.asList(webhook.split(";"));
        }
    }

}
