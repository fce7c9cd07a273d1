/*
 * A record type for this package's app. It extends BaseDO without adding fields and keeps only a
 * fixed serialVersionUID.
 */
package com.dornemex.abi.lightapp.thirdapp.tencent.model;

import com.dornemex.abi.lightapp.model.BaseDO;

/**
 * 企业微信应用
 */
public class WxqyhDO extends BaseDO {

    private static final long serialVersionUID = 1L;
}
