/*
 * Lists the operation-log entries for maps and map library categories, each pairing a message key
 * with a default Chinese format string under the ABI theme project; getOpDesc returns that bridge.
 */
package com.dornemex.abi.map.oplog;

import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.i18n.model.MultiLangEnumBridge;

public enum MapOpLogEnum {

	/**
	 * Placeholders are positional: %1$s is the map name and %2$s its library category.
	 */
	NEW_MAP(new MultiLangEnumBridge("newMap", "新增地图“%1$s”（地图库分类“%2$s”）",
			Messages.ProjectName.ABI_THEME)),
	
	EDIT_MAP(new MultiLangEnumBridge("editMap", "编辑地图“%1$s”（地图库分类“%2$s”）",
			Messages.ProjectName.ABI_THEME)),
	
	/**
	 * Takes three arguments in order: old name, new name, category.
	 */
	RENAME_MAP(new MultiLangEnumBridge("renameMap", "编辑地图“%1$s”名称为“%2$s”（地图库分类“%3$s”）",
			Messages.ProjectName.ABI_THEME)),
	
	DELETE_MAP(new MultiLangEnumBridge("deleteMap", "删除地图“%1$s”（地图库分类“%2$s”）",
			Messages.ProjectName.ABI_THEME)),

	/**
	 * Arguments in order: map name, source category, target category.
	 */
	MOVE_MAP(new MultiLangEnumBridge("moveMap", "移动地图“%1$s”由“%2$s”到“%3$s”",
			Messages.ProjectName.ABI_THEME)),
	
	EXPORT_MAP(new MultiLangEnumBridge("exportMap", "导出地图“%1$s”（地图库分类“%2$s”）",
			Messages.ProjectName.ABI_THEME)),
	
	/**
	 * The third argument is the number of exported items, shown after the first map's name and
	 * category.
	 */
	EXPORT_MAPS(new MultiLangEnumBridge("exportMaps", "导出地图“%1$s”（地图库分类“%2$s”）等%3$s项",
			Messages.ProjectName.ABI_THEME)),
	
	IMPORT_MAP(new MultiLangEnumBridge("importMap", "导入地图“%1$s”（地图库分类“%2$s”）",
			Messages.ProjectName.ABI_THEME)),
	
	/**
	 * Uses a single plain %s, so only the category name is passed.
	 */
	NEW_MAP_DIRECTORY(new MultiLangEnumBridge("newMapDirectory", "新增地图库分类“%s”",
			Messages.ProjectName.ABI_THEME)),
	
	EDIT_MAP_DIRECTORY(new MultiLangEnumBridge("editMapDirectory", "编辑地图库分类“%1$s”名称为“%2$s”",
			Messages.ProjectName.ABI_THEME)),
	
	DELETE_MAP_DIRECTORY(new MultiLangEnumBridge("deleteMapDirectory", "删除地图库分类“%s”",
			Messages.ProjectName.ABI_THEME));

	private final MultiLangEnumBridge opDesc;

	private MapOpLogEnum(MultiLangEnumBridge opDesc) {
		this.opDesc = opDesc;
	}

	public MultiLangEnumBridge getOpDesc() {
		return opDesc;
	}
}
