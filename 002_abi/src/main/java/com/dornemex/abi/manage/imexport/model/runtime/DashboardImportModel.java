/*
 * Holds the runtime state of one dashboard being imported: its raw content bytes, its reference
 * descriptor, per-reference-type content properties and file keys, and per-type schema and
 * file-key lists. getImportRefTypes derives its result from the descriptor, so setDsbRefProperty
 * has to be called before it. The per-type schema and file-key lists are created empty with the
 * object and handed out by reference. Callers fill them in place, either through the plain getters
 * or through the two type-dispatching lookups, which map paired reference types onto one shared
 * list. Unsupported source properties are gathered in their own list through
 * addUnsupportedSourceProperty.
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

public class DashboardImportModel extends AbstractThemeImportModel {
	/**
	 * Keyed by string with a list of strings per key; null until setCacheDsbIdAndUid is called,
	 * since no default map is created.
	 */
	private Map<String, List<String>> cacheDsbIdAndUid;

	public void setCacheDsbIdAndUid(Map<String, List<String>> cacheDsbIdAndUid){
		this.cacheDsbIdAndUid = cacheDsbIdAndUid;
	}

	public Map<String, List<String>> getCacheDsbIdAndUid(){
		return cacheDsbIdAndUid;
	}
	
	/**
	 * 根据当前环境导入result中收集的引用类型
	 * 
	 * @return
	 */
	public Set<RefTypeEnum> getImportRefTypes() {
		// Each reference entry is a string map whose "refType" value must spell a RefTypeEnum
		// constant exactly; valueOf throws IllegalArgumentException for an unknown name and
		// NullPointerException when the key is absent.
		List<Map<String, String>> ref = dsbRefProperty.getReference();
		// A set, so repeated types collapse: references typed subject, card, subject yield the
		// two-element set {subject, card}, and an empty reference list yields an empty set.
		Set<RefTypeEnum> refTypes = new HashSet<RefTypeEnum>(ref.size());
		for (int i = 0, c = ref.size(); i < c; i++) {
			refTypes.add(RefTypeEnum.valueOf(ref.get(i).get("refType")));
		}
		return refTypes;
	}

	private ExportDsbRefProperty dsbRefProperty;
	
	private byte[] dsbContent;

	/**
	 * One list per reference type; setContentProperties replaces any earlier list for that type,
	 * and getContentProperties returns null for a type never set.
	 */
	private Map<RefTypeEnum, List<AbstractExportRefProperty>> contentPropertiesMap = new HashMap<RefTypeEnum, List<AbstractExportRefProperty>>();

	/**
	 * Same contract as contentPropertiesMap: a later setFileKeys for a type overwrites the earlier
	 * list, and unset types read back as null.
	 */
	private Map<RefTypeEnum, List<String>> fileKeysMap = new HashMap<RefTypeEnum, List<String>>();

	private List<ExportDsbSchemaProperty> subjectRefSchemaProperty = new ArrayList<ExportDsbSchemaProperty>();

	private List<String> subjectFileKeys = new ArrayList<String>();

	private List<ExportDsbSchemaProperty> cardRefSchemaProperty = new ArrayList<ExportDsbSchemaProperty>();

	private List<String> cardFileKeys = new ArrayList<String>();

	private List<ExportDsbSchemaProperty> qingCenterRefSchemaProperty = new ArrayList<ExportDsbSchemaProperty>();

	private List<String> qingCenterFileKeys = new ArrayList<String>();

	private List<ExportDsbSchemaProperty> appmenuRefSchemaProperty = new ArrayList<ExportDsbSchemaProperty>();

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

	public List<AbstractExportRefProperty> getContentProperties(RefTypeEnum refType) {
		return contentPropertiesMap.get(refType);
	}

	public void setContentProperties(RefTypeEnum refType, List<AbstractExportRefProperty> contentProperties) {
		this.contentPropertiesMap.put(refType, contentProperties);
	}

	public List<String> getFileKeys(RefTypeEnum refType) {
		return fileKeysMap.get(refType);
	}

	public void setFileKeys(RefTypeEnum refType, List<String> fileKeys) {
		this.fileKeysMap.put(refType, fileKeys);
	}

	public void addUnsupportedSourceProperty(ExportDsbSchemaProperty refProperty) {
		unsupportedSourceProperties.add(refProperty);
	}

	public List<ExportDsbSchemaProperty> getUnsupportedSourceProperties() {
		return unsupportedSourceProperties;
	}

	public List<ExportDsbSchemaProperty> getSubjectRefSchemaProperty() {
		return subjectRefSchemaProperty;
	}

	public List<String> getSubjectFileKeys() {
		return subjectFileKeys;
	}

	public List<ExportDsbSchemaProperty> getCardRefSchemaProperty() {
		return cardRefSchemaProperty;
	}

	public List<String> getCardFileKeys() {
		return cardFileKeys;
	}

	public List<ExportDsbSchemaProperty> getQingCenterRefSchemaProperty() {
		return qingCenterRefSchemaProperty;
	}

	public List<String> getQingCenterFileKeys() {
		return qingCenterFileKeys;
	}

	public List<ExportDsbSchemaProperty> getAppmenuRefSchemaProperty() {
		return appmenuRefSchemaProperty;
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
	public List<ExportDsbSchemaProperty> getRefSchemaPropertyByType(RefTypeEnum refType) {
		// A null refType throws NullPointerException here. qingcenter and qingcenter_qing resolve
		// to the same list, as do appmenu and appmenu_qing, so entries added under either member
		// of a pair are seen by both; any other type returns null, so callers must check before
		// adding.
		switch (refType) {
		case subject:
			return subjectRefSchemaProperty;
		case card:
			return cardRefSchemaProperty;
		case qingcenter:
		case qingcenter_qing:
			return qingCenterRefSchemaProperty;
		case appmenu:
		case appmenu_qing:
			return appmenuRefSchemaProperty;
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
	public List<String> getFileKeyByType(RefTypeEnum refType) {
		// Uses the same type pairing as getRefSchemaPropertyByType, so a type's schema list and
		// file-key list are picked consistently; unmatched types give null.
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
