/*
 * Holds the runtime state of a dashboard during a publish import, with the same layout as the
 * plain dashboard import model: raw content, reference descriptor, per-type content properties and
 * file keys, and per-type schema and file-key lists. It differs in how getImportRefTypes gets its
 * result. The types come mainly from whatever was registered through setContentProperties, and
 * only picture references are taken from the descriptor. Both setDsbRefProperty and the
 * setContentProperties calls should therefore happen before the import types are requested. The
 * per-type lists are created empty and shared by reference with callers.
 */
package com.dornemex.abi.manage.imexport.model.runtime;

import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.manage.imexport.model.po.dashboard.AbstractExportRefProperty;
import com.dornemex.abi.manage.imexport.model.po.dashboard.ExportDsbRefProperty;
import com.dornemex.abi.manage.imexport.model.po.dashboard.ExportDsbSchemaProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 概述：发布iget导入主题实体
 * 功能：发布iget导入主题实体
 */
public class DashboardPublishImportModel extends AbstractPublishImportModel {

	/**
	 * 根据当前环境导入result中收集的引用类型
	 * 
	 * @return
	 */
	public Set<RefTypeEnum> getImportRefTypes() {
		// iget图片域替换结构
		Set<RefTypeEnum> collectedRefTypes = contentPropertiesMap.keySet();
		// Copied into a fresh set because a HashMap key-set view is backed by the map and does not
		// support add. For example, content properties set for subject and card, plus references
		// typed card and picture, give {subject, card, picture}.
		Set<RefTypeEnum> refTypes = new HashSet<RefTypeEnum>(collectedRefTypes.size());
		for (RefTypeEnum refType : collectedRefTypes) {
			refTypes.add(refType);
		}

		List<Map<String, String>> ref = dsbRefProperty.getReference();
		// Every reference entry is still parsed, so an unknown or missing "refType" throws even
		// when the entry is not a picture. Non-picture types from the descriptor are ignored here
		// and appear only if they were registered in contentPropertiesMap.
		for (int i = 0, c = ref.size(); i < c; i++) {
			RefTypeEnum type = RefTypeEnum.valueOf(ref.get(i).get("refType"));
			if (type == RefTypeEnum.picture) {
				refTypes.add(RefTypeEnum.valueOf(ref.get(i).get("refType")));
			}
		}
		return refTypes;
	}

	private byte[] dsbContent;

	private ExportDsbRefProperty dsbRefProperty;

	/**
	 * Keyed by reference type; its key set is the main source for getImportRefTypes. Setting a
	 * type again replaces its list, and unset types read back as null.
	 */
	private Map<RefTypeEnum, List<AbstractExportRefProperty>> contentPropertiesMap = new HashMap<RefTypeEnum, List<AbstractExportRefProperty>>();

	private Map<RefTypeEnum, List<String>> fileKeysMap = new HashMap<RefTypeEnum, List<String>>();

	private List<ExportDsbSchemaProperty> subjectRef = new ArrayList<ExportDsbSchemaProperty>();

	private List<String> subjectFileKeys = new ArrayList<String>();

	private List<ExportDsbSchemaProperty> cardRef = new ArrayList<ExportDsbSchemaProperty>();

	private List<String> cardFileKeys = new ArrayList<String>();

	private List<ExportDsbSchemaProperty> qingCenterRef = new ArrayList<ExportDsbSchemaProperty>();

	private List<String> qingCenterFileKeys = new ArrayList<String>();

	private List<ExportDsbSchemaProperty> appmenuRef = new ArrayList<ExportDsbSchemaProperty>();

	private List<String> appmenuFileKeys = new ArrayList<String>();

	private List<ExportDsbSchemaProperty> unsupportedSourceProperties = new ArrayList<ExportDsbSchemaProperty>();

	public byte[] getDsbContent() {
		return dsbContent;
	}

	public void setDsbContent(byte[] dsbContent) {
		this.dsbContent = dsbContent;
	}

	public ExportDsbRefProperty getDsbRefProperty() {
		return dsbRefProperty;
	}

	public void setDsbRefProperty(ExportDsbRefProperty dsbRefProperty) {
		this.dsbRefProperty = dsbRefProperty;
	}

	public List<AbstractExportRefProperty> getContentProperties(
			RefTypeEnum refType) {
		return contentPropertiesMap.get(refType);
	}

	public void setContentProperties(RefTypeEnum refType,
			List<AbstractExportRefProperty> contentProperties) {
		this.contentPropertiesMap.put(refType, contentProperties);
	}

	public List<String> getFileKeys(RefTypeEnum refType) {
		return fileKeysMap.get(refType);
	}

	public void setFileKeys(RefTypeEnum refType, List<String> fileKeys) {
		this.fileKeysMap.put(refType, fileKeys);
	}

	public void addUnsupportedSourceProperty(
			ExportDsbSchemaProperty refProperty) {
		unsupportedSourceProperties.add(refProperty);
	}

	public List<ExportDsbSchemaProperty> getUnsupportedSourceProperties() {
		return unsupportedSourceProperties;
	}

	public List<ExportDsbSchemaProperty> getSubjectRef() {
		return subjectRef;
	}

	public List<String> getSubjectFileKeys() {
		return subjectFileKeys;
	}

	public List<ExportDsbSchemaProperty> getCardRef() {
		return cardRef;
	}

	public List<String> getCardFileKeys() {
		return cardFileKeys;
	}

	public List<ExportDsbSchemaProperty> getQingCenterRef() {
		return qingCenterRef;
	}

	public List<String> getQingCenterFileKeys() {
		return qingCenterFileKeys;
	}

	public List<ExportDsbSchemaProperty> getAppmenuRef() {
		return appmenuRef;
	}

	public List<String> getAppmenuFileKeys() {
		return appmenuFileKeys;
	}

	/**
	 * 根据域引用类型获取相应的ref
	 * 
	 * @param refType
	 * @return
	 */
	public List<ExportDsbSchemaProperty> getRefByType(RefTypeEnum refType) {
		// A null refType throws NullPointerException; qingcenter/qingcenter_qing and
		// appmenu/appmenu_qing each share one list, and any other type returns null.
		switch (refType) {
		case subject:
			return subjectRef;
		case card:
			return cardRef;
		case qingcenter:
		case qingcenter_qing:
			return qingCenterRef;
		case appmenu:
		case appmenu_qing:
			return appmenuRef;
		default:
			return null;
		}
	}

	/**
	 * 根据域引用类型获取文件名字集合
	 * 
	 * @param refType
	 * @return
	 */
	public List<String> getFileKeysByType(RefTypeEnum refType) {
		// Dispatches with the same pairing as getRefByType and returns the live list, so callers
		// add file keys in place; returns null for unmatched types.
		switch (refType) {
		case subject:
			return subjectFileKeys;
		case card:
			return cardFileKeys;
		case qingcenter:
		case qingcenter_qing:
			return qingCenterFileKeys;
		case appmenu:
		case appmenu_qing:
			return appmenuFileKeys;
		default:
			return null;
		}
	}
}
