/*
 * Persisted KIS dataset row that adds nothing beyond BaseDO.
 */
package com.dornemex.abi.lightapp.model.datacenter;

import com.dornemex.abi.lightapp.model.BaseDO;

/**
 * KIS数据集
 */
public class DatacenterKISDO extends BaseDO {

    private static final long serialVersionUID = 1L;
}
