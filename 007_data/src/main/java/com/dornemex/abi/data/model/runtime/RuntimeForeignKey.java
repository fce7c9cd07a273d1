/*
 * Copies the associated entity name, the primary-key property name and the display property name
 * from a design-time ForeignKey when constructed; the setters change only this copy.
 */
package com.dornemex.abi.data.model.runtime;

import com.dornemex.abi.data.model.designtime.ForeignKey;

public class RuntimeForeignKey {
	//外键映射实体名
	private String entityAssociateName;
	//外键主键属性名称
	private String pkPropertyName;
	//外键显示字段名称
	private String displayPropertyName;

	/**
	 * The ForeignKey must be non-null; its values are read once here, so later changes to it are
	 * not seen.
	 */
	public RuntimeForeignKey(ForeignKey foreignKey) {
		this.entityAssociateName = foreignKey.getEntityAssociateName();
		this.pkPropertyName = foreignKey.getPkPropertyName();
		this.displayPropertyName = foreignKey.getDisplayPropertyName();
	}
	
	public String getEntityAssociateName() {
		return entityAssociateName;
	}

	public void setEntityAssociateName(String entityAssociateName) {
		this.entityAssociateName = entityAssociateName;
	}

	public String getPkPropertyName() {
		return pkPropertyName;
	}

	public void setPkPropertyName(String pkPropertyName) {
		this.pkPropertyName = pkPropertyName;
	}

	public String getDisplayPropertyName() {
		return displayPropertyName;
	}

	public void setDisplayPropertyName(String displayPropertyName) {
		this.displayPropertyName = displayPropertyName;
	}
}
