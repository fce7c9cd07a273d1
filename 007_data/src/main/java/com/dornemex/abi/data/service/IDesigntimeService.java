/*
 * Declares the design-time operations used while setting up extraction, from connection and
 * encoding checks to previews, formula checks and model saving. Each operation takes its inputs as
 * a map of string arguments and returns its response as raw bytes. Parsing and encoding are left
 * to implementations and callers.
 */
package com.dornemex.abi.data.service;

import com.dornemex.abi.behavior.IBehaviorService;

import java.util.Map;

/**
 * 抽取设计时服务
 */
public interface IDesigntimeService extends IBehaviorService {

  /**
   * 尝试猜测给定的文件的编码
   *
   * @return 返回猜测到的编码
   */
  byte[] guessFileEncoding(Map<String,String> argMap);


  /**
   * 通过参数信息校验连接是否可用
   */
  byte[] checkConnection(Map<String,String> argMap);

  /**
   * 获取对应的数据目录
   */
  byte[] getCatlog(Map<String,String> argMap);

  /**
   * Follows the same contract as its neighbours: inputs only from the string map, result only as a
   * byte array.
   */
  byte[] getDatabaseNameList(Map<String,String> argMap);

  byte[] getUsableEntities(Map<String,String> argMap);
  /**
   * 获取数据预览结果
   */
  byte[] getPreviewData(Map<String,String> argMap);

  /**
   * 获取表的字段信息
   */
  byte[] getTableFields(Map<String,String> argMap);

  byte[] getUnionDesigntimeDataObject(Map<String,String> argMap);

  byte[] checkFormula(Map<String,String> argMap);

  byte[] checkAllFormula(Map<String,String> argMap);

  /**
   * 获取当前场景数据的数量
   */
  byte[] getDataCount(Map<String,String> argMap );

  /**
   *查询数据字段是否重复
   */
  byte[] isDataFieldUnique(Map<String,String> argMap);

  byte[] cronExpression(Map<String,String> argMap);

  /**
   * 保存场景的<code>jsonModel</code>
   */
  byte[] saveModel(Map<String,String> argMap);

  /**
   * 加载给定场景的<code>jsonModel</code>
   */
  byte[] loadModel(Map<String,String> argMap);

  byte[] openAPIInitialCheck(Map<String,String> argMap);

  byte[] getPreviewDataSysVars(Map<String,String> argMap);

}
