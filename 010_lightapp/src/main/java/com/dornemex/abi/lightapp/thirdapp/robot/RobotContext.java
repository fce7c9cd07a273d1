/*
 * The user context for scheduled push calls. It only supplies the app name "robot"; all state
 * comes from AbstractUserContext.
 */
package com.dornemex.abi.lightapp.thirdapp.robot;

import com.dornemex.abi.lightapp.thirdapp.AbstractUserContext;

/**
 * 定时推送（机器人）调用的上下文，外部用户id为推送配置id
 */
public class RobotContext extends AbstractUserContext {

    @Override
    public String getThirdAppName() {
        return "robot";
    }
}
