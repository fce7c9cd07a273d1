package com.dornemex.abi.publish.target.lapp.push.chatrobot.wxqyh;

/**
 * 微信企业号推送所用应用的信息，由宿主的轻应用策略（ILappStrategy）给出
 */
public class WxqyhRobotPushAppInfo {
}
