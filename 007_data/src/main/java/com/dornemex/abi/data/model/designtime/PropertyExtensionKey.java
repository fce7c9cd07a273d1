/*
 * Holds the string keys for entries in Property's extension map. Property itself reads
 * IS_PK_PROPERTY, IS_PARENT_PK_PROPERTY, IS_INPUT_PROP, IS_OUTPUT_PROP, IS_DATA_MODEL_SUPPORTED,
 * IS_ORM_SUPPORTED and META_FIELD. When one of its boolean keys is missing, the two primary-key
 * flags read as false and the other four as true.
 */
package com.dornemex.abi.data.model.designtime;

public class PropertyExtensionKey {
  /**
   * Lookups compare the string values, not the constant names, so stored entries must use exactly
   * these texts, including their letter case.
   */
  public static final String IS_PK_PROPERTY           = "isPkProperty";
  public static final String IS_PARENT_PK_PROPERTY    = "isParentPkProperty";
  public static final String IS_FLEX_FIELD            = "isFlexField";
  public static final String IS_MULBASEDATA_FIELD     = "isMulBasedataField";
  public static final String SUB_FLEX_FIELD_KEY       = "subFlexFieldKey";
  public static final String IS_ORM_SUPPORTED         = "isOrmSupported";
  public static final String FROM_ORIGIN_PROP_NAME    = "fromOriginPropName";
  public static final String META_FIELD  = "metaField";
  public static final String IS_FROM_PARENT_PROP = "isFromParentProp";
  /**
   * 属性是否允许数据建模，默认为true
   */
  public static final String IS_DATA_MODEL_SUPPORTED = "isDataModelSupported";
  /**是否是普通输入属性，默认为true**/
  public static final String IS_INPUT_PROP="isInputProp";
  /**是否是普通输出属性，默认为true**/
  public static final String IS_OUTPUT_PROP="isOutPutProp";

  public static final String IS_ITEM_CLASS = "isItemClass";
  public static final String IS_ADMIN_DIVISION = "isAdminDivision";
  //多选/多值分析
  public static final String IS_MUL_COMBO = "isMulCombo";
  public static final String PROP_RESERVED_NAME="reservedName";
  /**
   * 该属性是否是合并结果中首节点不能删除的属性
   */
  public static final String PROP_UNREMOVABLE="unionPropUnRemovable";
  /**
   * 单据弹性域过滤名称
   */
  public static final String BILL_FLEX_FIELD_FILTER_NAME="billFlexFieldFilterName";

}
