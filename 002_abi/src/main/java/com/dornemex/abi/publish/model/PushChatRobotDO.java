/*
 * One webhook entry of a push configuration: its own id, the id of the configuration it belongs
 * to, and the webhook address. All three are plain strings with no validation.
 */
package com.dornemex.abi.publish.model;

/**
 * One chat-robot webhook of a push configuration (T_ABI_PUSH_CHAT_ROBOT).
 */
public class PushChatRobotDO {
    private String id;
    private String configId;
    private String webhook;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getConfigId() {
        return configId;
    }

    public void setConfigId(String configId) {
        this.configId = configId;
    }

    public String getWebhook() {
        return webhook;
    }

    public void setWebhook(String webhook) {
        this.webhook = webhook;
    }
}
