/*
 * A record type for this package's app. It extends BaseDO without adding fields and keeps only a
 * fixed serialVersionUID.
 */
package com.dornemex.abi.lightapp.thirdapp.dingding.model;

import com.dornemex.abi.lightapp.model.BaseDO;

/**
 * 钉钉应用
 */
public class DingDingDO extends BaseDO {

    private static final long serialVersionUID = 1L;
}
