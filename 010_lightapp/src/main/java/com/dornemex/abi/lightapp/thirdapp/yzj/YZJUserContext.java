/*
 * The user context for YZJ calls. It only supplies the app name "yzj"; all state comes from
 * AbstractUserContext.
 */
package com.dornemex.abi.lightapp.thirdapp.yzj;

import com.dornemex.abi.lightapp.thirdapp.AbstractUserContext;

/**
 * 云之家用户上下文
 */
public class YZJUserContext extends AbstractUserContext {

    @Override
    public String getThirdAppName() {
        return "yzj";
    }
}
