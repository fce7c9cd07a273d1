/*
 * A record type for this package's app. It extends BaseDO without adding fields and keeps only a
 * fixed serialVersionUID.
 */
package com.dornemex.abi.lightapp.thirdapp.yzj.model;

import com.dornemex.abi.lightapp.model.BaseDO;

/**
 * 云之家应用
 */
public class YzjDO extends BaseDO {

    private static final long serialVersionUID = 1L;
}
