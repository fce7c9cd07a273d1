/*
 * Wraps a design-time Property with runtime state: the owning entity name, input and output data
 * types for calculated fields, the properties a calculation depends on, the owning design-time
 * entity and a string-keyed map of extra runtime values. Most getters delegate to the Property, so
 * they follow its current state. getMaxPrecision combines the property's precision with that of
 * its dependences, or with that of same-named properties in a union's child entities.
 */
package com.dornemex.abi.data.model.runtime;

import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.designtime.UnionEntity;
import com.dornemex.abi.datasource.meta.DataType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RuntimeProperty {
	private Property property;
	private String entityName;

	private DataType inputDataType; // 计算字段输入类型
	private DataType outputDataType; // 计算字段输出类型

	private List<RuntimeProperty> dependences; // 当前计算字段的依赖关系

	/**
	 * Created per instance; a repeated key replaces the earlier value.
	 */
	private Map<String, Object> runtimeValues = new HashMap<String, Object>();

	//属性所在的数模对象
	private AbstractEntity designtimeDataObject;

	/**
	 * entityName, the data types, dependences and the design-time entity stay null until their
	 * setters run.
	 */
	public RuntimeProperty(Property property) {
		this.property = property;
	}

	public void addRuntimeValue(String key, Object value) {
		runtimeValues.put(key, value);
	}

	/**
	 * 获取RuntimeValue
	 * 
	 * @return 如果key对应的value为null则返回null，否则转换为T类型（类型不符时抛出ClassCastException）
	 */
	public <T> T getRuntimeValue(String key, Class<T> tClass) {
		// A missing key and a stored null both yield null.
		Object value = runtimeValues.get(key);
		if (null == value) return null;
		return tClass.cast(value);
	}

	public String getEntityName() {
		return entityName;
	}


	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}


	public boolean isInvalid4Union() {
		return property.isInvalid4Union();
	}

	public Property getProperty() {
		return property;
	}

	public String getName() {
		return property.getName();
	}

	public String getGroup() {
		return property.getGroup();
	}


	public String getAssociateName() {
		return property.getAssociateName();
	}


	public String getAlias() {
		return property.getAlias();
	}


	public DataType getInputDataType() {
		return inputDataType;
	}

	public void setInputDataType(DataType inputDataType) {
		this.inputDataType = inputDataType;
	}


	public DataType getOutputDataType() {
		return outputDataType;
	}

	public void setOutputDataType(DataType outputDataType) {
		this.outputDataType = outputDataType;
	}


	public boolean isCalculation() {
		return property.isCalculation();
	}

	public boolean isInvalid4Parent() {
		return property.isInvalidForParent();
	}

	public boolean isDataModelSupported() {
		return property.isDataModelSupported();
	}


	public boolean isSelectProperty() {
		return property.isSelectProperty();
	}


	public Map<String, String> getEnumValue() {
		return property.getEnumValue();
	}

	public boolean isValidCalculation() {
		return property.isValidCalculation();
	}

	public IExpr getExpr() {
		return property.getParsedFormula();
	}


	/**
	 * Stores the given list itself; a null or empty list makes getMaxPrecision skip the dependence
	 * branch.
	 */
	public void setDependences(List<RuntimeProperty> dependences) {
		this.dependences = dependences;
	}


	public boolean isNotExisted() {
		return property.isNotExisted();
	}

	public List<RuntimeProperty> getDependences() {
		return dependences;
	}

	public boolean hasChild() {
		return property.isHasChild();
	}

	/**
	 * Null when the property has no parent.
	 */
	public String getParentProp() {
		if(null != property.getParent()) {
			return property.getParent().getName();
		}
		return null;
	}


	public Object getMetaField() {
		return property.getMetaField();
	}


	/**
	 * ORM support also requires that the property exists and is not invalid for unions.
	 */
	public boolean isSupportOrm() {
		return property.isSupportOrm() && !property.isNotExisted() && !property.isInvalid4Union();
	}


	public boolean isPkProperty() {
		return property.isPkProperty();
	}


	public boolean isParentPkProperty() {
		return property.isParentPkProperty();
	}


	public boolean isOutputSupported() {
		return property.isOutputProperty();
	}


	public AbstractEntity getDesigntimeDataObject() {
		return designtimeDataObject;
	}

	public void setDesigntimeDataObject(AbstractEntity designtimeDataObject) {
		this.designtimeDataObject = designtimeDataObject;
	}
	
	
	/**
	 * Calculated fields with dependences take the largest of their own precision and each
	 * dependence's getMaxPrecision, found recursively: own precision 2 with dependences of 4 and 3
	 * gives 4. Otherwise, for a union entity, the largest precision among same-named properties of
	 * its children is used, and children without such a property are skipped. All other cases
	 * return the property's own precision.
	 */
	public int getMaxPrecision(){
		int maxPrecision = property.getPrecision();
    	
		if(isCalculation() && dependences != null && !dependences.isEmpty()){
			for(RuntimeProperty d : dependences){
				maxPrecision = Math.max(maxPrecision, d.getMaxPrecision());
			}
			return maxPrecision;
		}
		
		if(designtimeDataObject != null && designtimeDataObject instanceof UnionEntity){
			UnionEntity unionEntity = (UnionEntity)designtimeDataObject;
			List<Entity> children = unionEntity.getChildren();
			Property otherProperty = null;
			for(Entity entity : children){
				otherProperty = entity.getProperty(property.getName());
				if(otherProperty != null){
					maxPrecision = Math.max(maxPrecision, otherProperty.getPrecision());
				}
			}
			return maxPrecision;
		}
		
		return maxPrecision;
	}
}
