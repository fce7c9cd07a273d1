/*
 * Persisted third-party app configuration row that adds nothing beyond BaseDO.
 */
package com.dornemex.abi.lightapp.model.thirdparty;

import com.dornemex.abi.lightapp.model.BaseDO;

/**
 * 第三方应用配置
 */
public class ThirdPartyConfigDO extends BaseDO {

    private static final long serialVersionUID = 1L;
}
