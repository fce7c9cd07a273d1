/*
 * Answers the macro permission check by passing the inherited user context to IntegratedHelper;
 * the request params are never read.
 */
package com.dornemex.abi.macro.service;

import com.dornemex.abi.util.IntegratedHelper;

import java.util.Map;

/**
 * 宏定义服务：权限由集成平台判断
 */
public class MacroService extends AbstractMacroService {

    @Override
    protected boolean checkMacroPermImpl(Map<String, String> params) {
        return IntegratedHelper.checkMacroPermission(userContext);
    }
}
