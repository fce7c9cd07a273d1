/*
 * Records a validation error for an entity: its state, description, entity name, error code, a
 * priority for ordering, and optional string key-value details. isHigherPriority compares two
 * records so callers can keep the more urgent one.
 */
package com.dornemex.abi.data.model.designtime;

import java.util.HashMap;
import java.util.Map;

/**
 * 实体校验状态信息
 */
public class EntityErrorInfo {

    /**
     * 错误状态
     */
    private EntityErrorState errorState;

    /**
     * 错误描述
     */
    private String errorDesc;

    /**
     * 实体名称
     */
    private String entityName;

    /**
     * 错误的优先级(初始值为0).优先级越高,在树中显示的顺序越靠前.
     */
    private transient int priority = 0;
    /**
     * 定制信息
     */
    private Map<String, String> customInfo;
    
    /**
     * Stays 0 until setErrorCode is called.
     */
    private int errorCode;
    
    public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

    /**
     * Private, so code outside the class must supply an error state through the public
     * constructor.
     */
    private EntityErrorInfo() {

    }
    
    public EntityErrorInfo(EntityErrorState errState) {
        this.errorState = errState;
    }

    /**
     * 获取错误状态
     * 
     * @return 返回错误状态
     */
    public EntityErrorState getErrorState() {
        return errorState;
    }

    /**
     * 设置错误描述（如果需要）
     * 
     * @param errorDesc
     *            错误描述
     */
    public void setErrorDesc(String errorDesc) {
        this.errorDesc = errorDesc;
    }

    /**
     * 获取错误描述
     * 
     * @return 返回错误描述（如果未设置则返回null）
     */
    public String getErrorDesc() {
        return errorDesc;
    }

    /**
     * 设置实体名称
     * 
     * @param entityName
     *            实体名称
     */
    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /**
     * 获取实体名称
     * 
     * @return 返回实体名称
     */
    public String getEntityName() {
        return entityName;
    }

    /**
     * 设置错误优先级
     * 
     * @param priority
     *            优先级
     * @see EntityErrorState
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * 获取错误的优先级
     * 
     * @return 返回优先级
     */
    public int getPriority() {
        return priority;
    }

    /**
     * 定制属性
     * @param key
     * @param value
     */
    public void addCustomInfo(String key, String value) {
    	// The map stays null until the first key is added, and a repeated key replaces its earlier
    	// value.
    	if (customInfo == null) {
    		customInfo = new HashMap<String, String>();
    	}
    	customInfo.put(key, value);
    }
   
    /**
     * 判断比当前更高的优先级信息.当参数为null时返回true.
     * 
     * @param entityErrorInfo 错误信息对象
     * @return true:如果当前优先级比参数高;否则返回false
     */
    public boolean isHigherPriority(EntityErrorInfo entityErrorInfo) {
        if (entityErrorInfo == null) {
            return true;
        }

        // The comparison is strictly greater: two records with priority 2 give false in either
        // direction, and a null argument gives true.
        return this.priority > entityErrorInfo.getPriority();
    }

}
