/*
 * A record type for this package's app. It extends BaseDO without adding fields and keeps only a
 * fixed serialVersionUID.
 */
package com.dornemex.abi.lightapp.thirdapp.welink.model;

import com.dornemex.abi.lightapp.model.BaseDO;

/**
 * WeLink应用
 */
public class WelinkDO extends BaseDO {

    private static final long serialVersionUID = 1L;
}
