package com.dornemex.abi.data.model.designtime;

/**
 * 实体类型.
 * 
 */
public enum EntityType {
  /**
   * 单表.
   */
  SINGLE,

  /**
   * 通用联合.
   */
  COMMON_UNION,

  /**
   * 业务联合.
   */
  BIZ_UNION,
}
