/*
 * Describes one field of a model at design time: its names, data types, format, precision,
 * formula, foreign key, enum values and a set of status flags. It also keeps a transient map of
 * extension values keyed by PropertyExtensionKey constants, and several boolean queries read that
 * map, falling back to a fixed default when a key is absent. toXml and fromXml turn the persisted
 * part into a Property element with optional ForeignKey and Enums children. createCopy builds a
 * new instance from most of the fields. The parsed formula, its dependences and the parent are
 * transient, are set by callers, and never go to XML.
 */
package com.dornemex.abi.data.model.designtime;

import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.util.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * define the meta information of the property.
 */
public class Property{
  private String name;
  private String associateName;
  private String alias;
  /**
   * dataType is the field's own type; appointedDataType, when set, overrides it through
   * getOutputDataType.
   */
  private DesigningDataType dataType;
  private DesigningDataType appointedDataType;
  /**
   * precision is always written to XML, but it is read back only when the attribute is non-empty,
   * so otherwise it keeps its current value, 0 on a new object.
   */
  private int precision;
  private String format;
  private String nativeDataType;
  //是否是选择集字段,默认为true
  private boolean selected=true;
  //当前字段是否为没有枚举值的枚举属性
  private boolean isVoidEnumProp;
  /** 是否在数据建模中隐藏 **/
  private boolean hideInDataModeling;
  //外键信息
  private ForeignKey foreignKey;
  //企业枚举属性的枚举值信息
  private Map<String,String> enumValue;
  //元数据中的描述信息
  private String commentInfo;
  private String group;

  public String getCommentInfo() {
    return commentInfo;
  }

  public void setCommentInfo(String commentInfo) {
    this.commentInfo = commentInfo;
  }

  //公式信息
  private String formula;
  //公式是否无效
  private Boolean isFormulaInvalid;
  //多维数据源字段是否是预分组字段
  private Boolean preAgg;
  //数据源类型
  private String sourceType;
  //维度的lookup引用字段
  private String lookupRef;
  /**
   * relatedBaseProperty is never null: it starts as an empty string and its setter maps null to an
   * empty string. This lets toXml call isEmpty on it without a null check.
   */
  private String relatedBaseProperty ="";
  //合并字段集时当前字段是否无效
  private boolean _invalid4Union =false;
  private boolean isInvalidForParent=false;
  //是否有子属性
  private boolean hasChild=false;
  //是否已经不存在
  private boolean isNotExisted = false;
  //数据类型是否改变
  private boolean isDataTypeChanged = false;
  //数据类型是否不支持分析
  private boolean notSupportAnalysis = false;
  /**
   * The map is transient and never written by toXml. Its values are untyped, and the boolean
   * readers below cast them to Boolean, so those keys must hold Boolean values.
   */
  private transient Map<String,Object> extensionProps=new HashMap<String,Object>();

  public void addExtensionData(String key,Object value){
    extensionProps.put(key,value);
  }

  public Map<String, Object> getExtensionProps() {
    return extensionProps;
  }

  public boolean isHasChild() {
    return hasChild;
  }

  public void setHasChild(boolean hasChild) {
    this.hasChild = hasChild;
  }

  public boolean isNotExisted() {
    return isNotExisted;
  }

  public void setNotExisted(boolean notExisted) {
    isNotExisted = notExisted;
  }

  public boolean isDataTypeChanged() {
    return isDataTypeChanged;
  }

  public void setDataTypeChanged(boolean dataTypeChanged) {
    isDataTypeChanged = dataTypeChanged;
  }

  public boolean isNotSupportAnalysis() {
    return notSupportAnalysis;
  }

  public void setNotSupportAnalysis(boolean notSupportAnalysis) {
    this.notSupportAnalysis = notSupportAnalysis;
  }

  //公式相关信息
  private transient IExpr _expr;
  /**
   * Stays null until the first setDependences call creates it.
   */
  private transient Set<String> _dependences;
  
  //父属性
  private transient Property parent;

  public Property() {
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setGroup(String group){
      this.group=group;
  }

  public String getGroup(){
      return group;
  }

  public boolean isInvalid4Union() {
    return _invalid4Union;
  }

  public void setInvalid4Union(boolean _invalid4Union) {
    this._invalid4Union = _invalid4Union;
  }
  
  public boolean isHideInDataModeling() {
    return hideInDataModeling;
  }
  
  public void setHideInDataModeling(boolean hideInDataModeling) {
    this.hideInDataModeling = hideInDataModeling;
  }
  
  public boolean isInvalidForParent() {
    return isInvalidForParent;
  }

  public void setInvalidForParent(boolean invalidForParent) {
    isInvalidForParent = invalidForParent;
  }

  /**
   * Returns null when the key is absent or maps to null. A stored value of a different type than
   * requested makes type.cast throw ClassCastException.
   */
  public <T> T getExtensionValue(String key,Class<T> type){
    Object value=extensionProps.get(key);
    if (null==value){
      return null;
    }
    return type.cast(value);
  }

  /**
   * A missing key reads as false here; a present value that is not a Boolean makes the cast throw
   * ClassCastException.
   */
  public boolean isPkProperty() {
    Object value = extensionProps.get(PropertyExtensionKey.IS_PK_PROPERTY);
    return value == null ? false : (Boolean) value;
  }

  public boolean isParentPkProperty() {
    Object value = extensionProps.get(PropertyExtensionKey.IS_PARENT_PK_PROPERTY);
    return value == null ? false : (Boolean) value;
  }

  /**
   * Reads the IS_INPUT_PROP extension entry, not the selected field, and a missing key reads as
   * true.
   */
  public boolean isSelectProperty() {
    Object value = extensionProps.get(PropertyExtensionKey.IS_INPUT_PROP);
    return value == null ? true : (Boolean) value;
  }

  public boolean isOutputProperty() {
    Object value = extensionProps.get(PropertyExtensionKey.IS_OUTPUT_PROP);
    return value == null ? true : (Boolean) value;
  }

  public boolean isDataModelSupported() {
    Object value = extensionProps.get(PropertyExtensionKey.IS_DATA_MODEL_SUPPORTED);
    return value == null ? true : (Boolean) value;
  }

   /**
   * @return the parent
   */
  public Property getParent() {
    return parent;
  }

  /**
   * @param parent the parent to set
   */
  public void setParent(Property parent) {
    this.parent = parent;
  }

  public Object getMetaField(){
    return extensionProps.get(PropertyExtensionKey.META_FIELD);
  }

  public String getAssociateName() {
    return associateName;
  }

  public void setAssociateName(String assocaiteName) {
    this.associateName = assocaiteName;
  }

  public String getAlias() {
    return alias;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }


  public DesigningDataType getDataType() {
    return dataType;
  }

  public void setDataType(DesigningDataType dataType) {
    this.dataType = dataType;
  }

   public String getNativeDataType() {
     return nativeDataType;
   }

   public void setNativeDataType(String nativeDataType) {
     this.nativeDataType = nativeDataType;
   }

  public DesigningDataType getAppointedDataType() {
    return this.appointedDataType;
  }

  public void setAppointedDataType(DesigningDataType dataType) {
    this.appointedDataType = dataType;
  }
  
  /**
   * With appointedDataType null the result is dataType; once appointedDataType holds any value,
   * that value is returned instead.
   */
  public DesigningDataType getOutputDataType() {
    return this.appointedDataType == null ? this.dataType : this.appointedDataType;
  }

  public ForeignKey getForeignKey() {
    return this.foreignKey;
  }

  public void setForeignKey(ForeignKey foreignKey) {
    this.foreignKey = foreignKey;
  }

  public String getFormatString() {
    return format;
  }

  public void setFormatString(String format) {
    this.format = format;
  }

  public int getPrecision(){
    return this.precision;
  }

  public void setPrecision(int precision){
    this.precision=precision;
  }

  public String getRelatedBaseProperty() {
    return relatedBaseProperty;
  }

  public void setRelatedBaseProperty(String basePropRelated) {
    this.relatedBaseProperty =null != basePropRelated?basePropRelated:"";
  }

  public boolean isSelected(){
    return this.selected;
  }

  public void setSelected(boolean isSelected){
    this.selected=isSelected;
  }

  public Map<String,String> getEnumValue(){
    return this.enumValue;
  }

   public void setEnumValue(Map<String,String> enumValue){
     this.enumValue=enumValue;
   }

   public String getFormula() {
    return formula;
  }

  /**
   * 设置公式，有公式的字段是计算字段
   * @param formula 公式
   */
  public void setFormula(String formula) {
    this.formula = formula;
  }
  
  public boolean isFormulaInvalid() {
    // The backing Boolean only ever holds TRUE or null, because setFormulaInvalid stores null for
    // false; null reads as false here.
    return isFormulaInvalid != null && isFormulaInvalid.booleanValue();
  }

  public void setFormulaInvalid(boolean isInvalid) {
    this.isFormulaInvalid = (isInvalid ? Boolean.TRUE : null);
  }

  public IExpr getParsedFormula() {
    return this._expr;
  }

  public void setParsedFormula(IExpr expr) {
    this._expr = expr;
  }

  public Set<String> getDependences() {
    return _dependences;
  }

  /**
   * Adds to any existing set instead of replacing it, so a call with {a} followed by one with {b}
   * leaves {a, b}. A null argument makes addAll throw NullPointerException.
   */
  public void setDependences(Set<String> dependences) {
    if (this._dependences==null){
      this._dependences=new HashSet<String>();
    }
    this._dependences.addAll(dependences);
  }

  /**
   * Any formula string counts, even one that failed to parse. isValidCalculation also needs a
   * parsed expression and no invalid mark.
   */
  public boolean isCalculation() {
    return (this.formula!=null);
  }
  
  public boolean  isValidCalculation(){
    return this._expr != null && !this.isFormulaInvalid();
  }
  
  public boolean isPreAgg() {
    return this.preAgg != null && this.preAgg.booleanValue();
  }

  /**
   * The boxed field starts null, which isPreAgg reads as false. After this call, or after fromXml
   * reads a preAgg attribute, isPreAgg reflects the stored value.
   */
  public void setPreAgg(boolean preAgg) {
    this.preAgg = preAgg;
  }

  /**
   * 数据源类型
   * @return 数据源类型
   */
  public String getSourceType() {
    return sourceType;
  }

  public void setSourceType(String sourceType) {
    this.sourceType = sourceType;
  }

  /**
   * lookup引用字段
   * @return lookup引用字段
   */
  public String getLookupRef() {
    return lookupRef;
  }

  public void setLookupRef(String lookupRef) {
    this.lookupRef = lookupRef;
  }

    /**
     * Name and alias are checked before anything is written. dataType must also be set, since
     * toPersistence is called on it.
     */
    public IXmlElement toXml() {
      if(this.name == null || this.alias == null){
        throw new IllegalArgumentException("Property's name and alias must be not null.");
      }
      
        IXmlElement node = XmlUtil.createNode("Property");
        node.setAttribute("name", this.name);
        node.setAttribute("associateName", this.associateName);
        node.setAttribute("alias", this.alias);
        node.setAttribute("dataType", this.dataType.toPersistence());
        if(group!=null){
            node.setAttribute("group", this.group);
        }
        if(this.appointedDataType != null)
          node.setAttribute("appointedDataType", this.appointedDataType.toPersistence());
        if (this.format!=null){
          node.setAttribute("format",format);
        }
        // selected defaults to true, so only the false case is written. On a new object, fromXml
        // treats a missing attribute as true.
        if(!this.isSelected()){
          node.setAttribute("selected","false");
        }
        if (formula!=null){
          node.setAttribute("formula",formula);
        }
        // The base-property link is stored under the attribute name propertyRelated, which fromXml
        // reads back into relatedBaseProperty.
        if (!this.relatedBaseProperty.isEmpty()){
          node.setAttribute("propertyRelated", relatedBaseProperty);
        }
        if(foreignKey!=null){
          IXmlElement fkInfoNode= foreignKey.toXml();
          node.addChild(fkInfoNode);
        }
        // The map is wrapped in an EnumValue that builds the child element; fromXml looks this
        // child up by the name Enums.
        if(enumValue!=null){
          EnumValue eValue=new EnumValue(enumValue);
          IXmlElement enumValueNode=eValue.toXml();
          node.addChild(enumValueNode);
        }
        
        // precision and hideInDataModeling are always written as text. preAgg is passed to
        // XmlUtil.writeAttrBoolWhenExist as the possibly null Boolean.
        node.setAttribute("precision", String.valueOf(this.precision));
        XmlUtil.writeAttrBoolWhenExist(node, "preAgg", this.preAgg);
        node.setAttribute("hideInDataModeling", String.valueOf(hideInDataModeling));
        
        if (this.sourceType != null)
          node.setAttribute("sourceType", sourceType);
        if (this.lookupRef != null)
          node.setAttribute("lookupRef", lookupRef);
        return node;
    }

    /**
     * associateName falls back to name when its attribute is missing. Fields are assigned in
     * place, and selected and hideInDataModeling are only ever switched away from their defaults
     * here. On a reused object those two flags therefore keep earlier values when their attributes
     * are absent.
     */
    public void fromXml(IXmlElement node) throws ModelParseException {
      this.name = node.getAttribute("name");
      this.associateName = node.getAttribute("associateName");
      if(associateName == null)
        this.associateName = name;
      this.alias = node.getAttribute("alias");
      if(this.name == null || this.alias == null)
        throw new ModelParseException("Property's name and alias must be not null.");
      String group=node.getAttribute("group");
      if(group!=null){
          this.group=group;
      }
      this.dataType = DesigningDataType.fromPersistence(node.getAttribute("dataType"));
      String adt = node.getAttribute("appointedDataType");
      if(adt != null) {
        this.appointedDataType = DesigningDataType.fromPersistence(adt);
      }
      this.format = node.getAttribute("format");
      // Only the exact text false clears selected and only true sets hideInDataModeling. Any other
      // value, or no attribute, leaves the current setting.
      if("false".equals(node.getAttribute("selected"))) {
        this.setSelected(false);
      }
      if("true".equals(node.getAttribute("hideInDataModeling"))) {
        this.setHideInDataModeling(true);
      }
      this.formula = node.getAttribute("formula");
      IXmlElement fKNode= node.getChild("ForeignKey");
      if (fKNode!=null){
        foreignKey =new ForeignKey();
        foreignKey.fromXml(fKNode);
      }
      IXmlElement enumValueNode=node.getChild("Enums");
      if (enumValueNode!=null){
        EnumValue eValue=new EnumValue(new HashMap<String,String>());
        eValue.fromXml(enumValueNode);
        this.enumValue = eValue.getEnumValue();
      }
      if (null != node.getAttribute("propertyRelated")) {
        this.relatedBaseProperty = node.getAttribute("propertyRelated");
      }
      // Empty or missing text leaves precision unchanged; non-numeric text makes Integer.parseInt
      // throw NumberFormatException.
      String precision = node.getAttribute("precision");
      if (StringUtils.isNotEmpty(precision)) {
        this.precision = Integer.parseInt(precision);
      }

      this.preAgg = XmlUtil.readAttrBoolWhenExist(node, "preAgg");
      this.sourceType = node.getAttribute("sourceType");
      this.lookupRef = node.getAttribute("lookupRef");
    }

  public boolean isSupportOrm() {
    Object value = extensionProps.get(PropertyExtensionKey.IS_ORM_SUPPORTED);
    return value == null ? true : (Boolean) value;
  }

  /**
   * Dependences and enum values are copied into new collections, and extension entries go into the
   * copy's own map. The objects held in those entries, the ForeignKey and the data types are
   * shared with the original. Fields not set here keep their defaults in the copy; these include
   * parent, the parsed formula, preAgg, commentInfo, isVoidEnumProp and the invalid flags.
   */
  public Property createCopy() {
    Property p = new Property();
    p.setGroup(this.group);
    p.setAlias(this.alias);
    p.setAppointedDataType(this.appointedDataType);
    p.setAssociateName(this.associateName);
    p.setDataType(this.dataType);
    p.setNativeDataType(this.nativeDataType);
    // The copy's dependence set is still null, so setDependences creates it and fills it with
    // exactly these entries.
    if (null != this.getDependences()) {
      Set<String> dependenseCopy = new HashSet<String>();
      dependenseCopy.addAll(this.getDependences());
      p.setDependences(dependenseCopy);
    }
    p.setForeignKey(this.getForeignKey());
    p.setFormatString(this.getFormatString());
    p.setFormula(this.getFormula());
    p.setSelected(this.isSelected());
    p.setName(this.getName());
    p.extensionProps.putAll(this.extensionProps);
    p.setNotExisted(this.isNotExisted);
    p.setDataTypeChanged(this.isDataTypeChanged);
    p.setNotSupportAnalysis(this.notSupportAnalysis);
    p.setHideInDataModeling(this.hideInDataModeling);
    p.setSourceType(this.sourceType);
    p.setLookupRef(this.lookupRef);
    p.setPrecision(this.precision);
    p.setRelatedBaseProperty(this.relatedBaseProperty);
    if (null != this.getEnumValue()) {
      Map<String, String> enumCopy = new HashMap<String, String>();
      enumCopy.putAll(this.getEnumValue());
      p.setEnumValue(enumCopy);
    }
    return p;
  }

  public void setIsVoidEnumProp(boolean enumProp){
    this.isVoidEnumProp = enumProp;
  }

  public boolean isVoidEnumProp() {
    return isVoidEnumProp;
  }
}
