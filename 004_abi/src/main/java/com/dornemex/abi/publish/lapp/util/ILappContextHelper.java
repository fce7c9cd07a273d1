/*
 * Supplies the ThirdPartyConfig from which light-app code reads its third-party settings.
 */
package com.dornemex.abi.publish.lapp.util;

import com.dornemex.abi.publish.lapp.model.ThirdPartyConfig;

public interface ILappContextHelper {

    /**
     * 获取第三方配置
     * @return
     */
    ThirdPartyConfig getThirdPartyConfig();
}
