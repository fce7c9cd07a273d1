/*
 * Models a basic-data macro through its entity path and its selected property names, and turns it
 * into either a persistence object or an export resource. The ordered array selectedPropertyNames
 * decides which properties are written in both forms. The list selectedProperties only supplies
 * display aliases, matched by property name during export. toEntityMacroPO joins the names into
 * one comma-separated string and keeps the entity path. convertToExportMacro also takes the entity
 * number from the path and pairs each name with its alias.
 */
package com.dornemex.abi.macro.model.vo;

import com.dornemex.abi.imexport.model.resource.ExportEntityMacro;
import com.dornemex.abi.imexport.model.resource.ExportEntityProperty;
import com.dornemex.abi.imexport.model.resource.ExportMacro;
import com.dornemex.abi.macro.model.po.EntityMacroPO;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 基础数据宏
 */
public class EntityMacro extends Macro {
	/**
	 * 宏类型分割符，用以区分不同应用下同名模型
	 */
	private static final char SPLIT_CHAR = (char) 1;

	/**
	 * Read only as a name-to-alias source during export, so an entry whose name is not in
	 * selectedPropertyNames is never exported.
	 */
	private List<EntityProperty> selectedProperties;

	/**
	 * Order here is kept in both the persisted comma list and the exported property list.
	 */
	private String[] selectedPropertyNames;

	/**
	 * 宏模型属性路径，用以区分不同应用下同名模型
	 * <tt>Application SPLIT_CHAR ModelPackage SPLIT_CHAR ModelName</tt>
	 */
	private String entityPath;
	/** 宏模型属性全名 */
	private String entityFullName;

	private List<String> notExistPropertyNames;

	/** 冗余字段, 不持久化到数据库 */
	private String masterAppId;

	/**
	 * 实体编码
	 */
	private String entityNumber;

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String[] getSelectedPropertyNames() {
		return selectedPropertyNames;
	}

	public void setSelectedPropertyNames(String[] selectedPropertyNames) {
		this.selectedPropertyNames = selectedPropertyNames;
	}

	public String getEntityPath() {
		return entityPath;
	}

	public void setEntityPath(String entityPath) {
		this.entityPath = entityPath;
	}

	public String getEntityFullName() {
		return entityFullName;
	}

	public void setEntityFullName(String entityFullName) {
		this.entityFullName = entityFullName;
	}

	public List<String> getNotExistPropertyNames() {
		return notExistPropertyNames;
	}

	public void setNotExistPropertyNames(List<String> notExistPropertyNames) {
		this.notExistPropertyNames = notExistPropertyNames;
	}

	public List<EntityProperty> getSelectedProperties() {
		return selectedProperties;
	}

	public void setSelectedProperties(List<EntityProperty> selectedProperties) {
		this.selectedProperties = selectedProperties;
	}

	public String getMasterAppId() {
		return masterAppId;
	}

	public void setMasterAppId(String masterAppId) {
		this.masterAppId = masterAppId;
	}

	/**
	 * Copies the shared macro fields and stores only the entity path, not the full name or
	 * aliases. A null or empty name array leaves properties unset instead of writing an empty
	 * string.
	 */
	public EntityMacroPO toEntityMacroPO() throws IOException {
		EntityMacroPO entityMacroPO = new EntityMacroPO();
		entityMacroPO.setFid(getFid());
		entityMacroPO.setCreatorId(getCreatorId());
		entityMacroPO.setName(getName());
		entityMacroPO.setDesc(getDesc());
		entityMacroPO.setType(getType());
		entityMacroPO.setMultiValued(isMultiValued());
		if (selectedPropertyNames != null && selectedPropertyNames.length > 0) {
			// For example, {"code", "name"} is stored as "code,name".
			entityMacroPO.setProperties(StringUtils.join(selectedPropertyNames, ','));
		}
		entityMacroPO.setEntityPath(getEntityPath());
		return entityMacroPO;
	}

	@Override
	protected ExportMacro convertToExportMacro() {
		ExportEntityMacro exportMacro = new ExportEntityMacro();
		exportMacro.setEntityPath(getEntityPath());
		String[] paths = StringUtils.split(getEntityPath(), SPLIT_CHAR);
		if (paths != null && paths.length == 3) {
			exportMacro.setEntityNumber(paths[2]);
		}
		exportMacro.setEntityFullName(getEntityFullName());
		String[] selectedPropertyNames = getSelectedPropertyNames();
		// A null array gives length 0, so both collections start empty and the loop below does
		// nothing.
		int len = selectedPropertyNames == null ? 0 : getSelectedPropertyNames().length;
		List<ExportEntityProperty> exportProps = new ArrayList<>(len);
		Map<String, String> propertyAlias = new HashMap<>(len);
		// If two properties share a name, the later one's alias overwrites the earlier one in the
		// map.
		if (CollectionUtils.isNotEmpty(getSelectedProperties())) {
			for (EntityProperty property : getSelectedProperties()) {
				propertyAlias.put(property.getName(), property.getAlias());
			}
		}
		for (int i = 0; i < len; i++) {
			ExportEntityProperty exportProp = new ExportEntityProperty();
			exportProp.setName(selectedPropertyNames[i]);
			String alias = propertyAlias.get(selectedPropertyNames[i]);
			// A name with no matching property, or with a null alias, is exported with the name as
			// its own alias.
			if (alias == null) {
				alias = selectedPropertyNames[i];
			}
			exportProp.setAlias(alias);
			exportProps.add(exportProp);
		}
		exportMacro.setSelectedPropertyNames(exportProps);
		return exportMacro;
	}

}
