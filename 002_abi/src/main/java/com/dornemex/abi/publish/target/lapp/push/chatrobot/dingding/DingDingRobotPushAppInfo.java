package com.dornemex.abi.publish.target.lapp.push.chatrobot.dingding;

/**
 * 钉钉推送所用应用的信息，由宿主的轻应用策略（ILappStrategy）给出
 */
public class DingDingRobotPushAppInfo {
}
