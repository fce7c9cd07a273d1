/*
 * Describes the directory text of push-related op-log entries for each chat target. Every
 * description is a multilingual template with a "$param" slot for the push config name. Each
 * constant also holds a mutable parameter description and scene. Enum constants are single shared
 * instances, so any value set through a setter is seen by every later user of that constant.
 */
package com.dornemex.abi.publish.target.lapp.oplog;

import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.i18n.model.MultiLangEnumBridge;
import com.dornemex.abi.oplog.IOpLogConstant;

public enum LappPushOpLog implements IOpLogConstant {
    /**
     * 空字符串
     */
    EMPTY_DIR(
            new MultiLangEnumBridge("emptyDir", "", Messages.ProjectName.ABI_THEME)
    ),
    /**
     * 云之家推送明细
     */
    YZJ_PUSH_LOG_DIR(
            new MultiLangEnumBridge("yzjPushLogDir", "（云之家定时推送配置”$param“）", Messages.ProjectName.ABI_THEME)
    ),
    /**
     * 企业微信推送明细
     */
    QYWX_PUSH_LOG_DIR(
            new MultiLangEnumBridge("qywxPushLogDir", "（企业微信定时推送配置”$param“）", Messages.ProjectName.ABI_THEME)
    ),
    /**
     * 钉钉推送明细
     */
    DINGDING_PUSH_LOG_DIR(
            new MultiLangEnumBridge("dingdingPushLogDir", "（钉钉定时推送配置”$param“）", Messages.ProjectName.ABI_THEME)
    );

    /**
     * Template with the "$param" slot; getDirDesc returns it resolved but unfilled.
     */
    private MultiLangEnumBridge dirDesc;
    /**
     * Starts as LappOpLogParam.SINGLE_PARAM for every constant and can be replaced later through
     * setParamsDesc.
     */
    private String paramsDesc;
    /**
     * Stays null until setLogScene is called, and nothing in the constructor sets it.
     */
    private LappOpLogScene logScene;

    private LappPushOpLog(MultiLangEnumBridge dirDesc) {
        this.dirDesc = dirDesc;
        this.paramsDesc = LappOpLogParam.SINGLE_PARAM;
    }

    @Override
    public String getDirDesc() {
        return dirDesc.getMLS();
    }

    /**
     * 设置日志场景
     * @param logScene
     */
    public void setLogScene(LappOpLogScene logScene) {
        // The scene is stored on the shared constant, so the last caller's value wins for every
        // later reader.
        this.logScene = logScene;
    }

    /**
     * 获得当前日志场景
     * @return
     */
    public String getLogScene() {
        // Requires a prior setLogScene call; while logScene is still null this dereference throws
        // a NullPointerException.
        return this.logScene.getValue();
    }

    @Override
    public void setParamsDesc(String paramsDesc) {
        this.paramsDesc = paramsDesc;
    }

    @Override
    public String getParamsDesc() {
        return this.paramsDesc;
    }
}
