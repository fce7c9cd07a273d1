/*
 * Lists the op-log entry scenes: the push-detail and scheduled-push-config screens for each of
 * three chat targets. Each scene carries a multilingual label under the ABI theme project, and
 * getValue resolves that label through the bridge on every call rather than storing a fixed
 * string.
 */
package com.dornemex.abi.publish.target.lapp.oplog;

import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.i18n.model.MultiLangEnumBridge;

public enum LappOpLogScene {
    /**
     * 云之家推送明细入口
     */
    YZJ_PUSH_LOG(
            new MultiLangEnumBridge("yzjPushLog", "云之家推送明细", Messages.ProjectName.ABI_THEME)
    ),
    /**
     *  企业微信推送明细入口
     */
    QYWX_PUSH_LOG(
            new MultiLangEnumBridge("qywxPushLog", "企业微信推送明细", Messages.ProjectName.ABI_THEME)
    ),
    /**
     * 钉钉推送明细入口
     */
    DINGDING_PUSH_LOG(
            new MultiLangEnumBridge("dingdingPushLog", "钉钉推送明细", Messages.ProjectName.ABI_THEME)
    ),
    /**
     * 云之家推送配置入口
     */
    YZJ_PUSH_CONFIG(
            new MultiLangEnumBridge("yzjPushConfig", "云之家定时推送配置", Messages.ProjectName.ABI_THEME)
    ),
    /**
     * 企业微信推送配置入口
     */
    WXQYH_PUSH_CONFIG(
            new MultiLangEnumBridge("wxqyhPushConfig", "企业微信定时推送配置", Messages.ProjectName.ABI_THEME)
    ),
    /**
     * 钉钉推送配置入口
     */
    DINDDING_PUSH_CONFIG(
            new MultiLangEnumBridge("dinddingPushConfig", "钉钉定时推送配置", Messages.ProjectName.ABI_THEME)
    );

    /**
     * Bridge that holds the message key, the default text and the owning project used to look up
     * the label.
     */
    private MultiLangEnumBridge value;

    private LappOpLogScene(MultiLangEnumBridge value) {
        this.value = value;
    }

    /**
     * Delegates to getMLS each time, so no resolved text is cached in the constant.
     */
    public String getValue() {
        return value.getMLS();
    }
}
