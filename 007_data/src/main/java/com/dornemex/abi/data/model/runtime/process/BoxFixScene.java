package com.dornemex.abi.data.model.runtime.process;

/**
 * 修复的场景
 */
public enum BoxFixScene {
  /**
   * 建模
   */
  datamodeling,
  /**
   * 预览
   */
  preview,
  /**
   * 提取
   */
  extract,
  /**
   * 分析
   */
  analysis
}
