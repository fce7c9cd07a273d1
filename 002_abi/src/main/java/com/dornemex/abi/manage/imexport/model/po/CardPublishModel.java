/*
 * Adds card attributes to the shared publish model and names the zip entries of a card subject
 * publish. toXml and fromXml put cardGroup, imagePath, cardDesc and reference on the publish child
 * of the base element, with reference stored as one JSON string. cardPngContent is held only in
 * memory and never written. The path methods return fixed names: the two schema paths are joined
 * to a prefix, and the qs and model names are bare.
 */
package com.dornemex.abi.manage.imexport.model.po;

import java.io.File;
import java.util.List;
import java.util.Map;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.imexport.model.po.AbstractPublishModel;
import com.dornemex.abi.util.JsonUtil;

/**
 * 卡片发布信息：卡片组、缩略图、描述及引用的外部资源（地图）
 */
public class CardPublishModel extends AbstractPublishModel implements ISubjectExportFilePathGetter {

	private String cardGroup;

	private String imagePath;

	private String cardDesc;

	/**
	 * 外部引用，每项为 ImportUtil.createRefMap 生成的属性表
	 */
	private List<Map<String, String>> reference;

	/**
	 * 导入时读到的缩略图内容，不写入xml
	 */
	private byte[] cardPngContent;

	public String getCardGroup() {
		return cardGroup;
	}

	public void setCardGroup(String cardGroup) {
		this.cardGroup = cardGroup;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getCardDesc() {
		return cardDesc;
	}

	public void setCardDesc(String cardDesc) {
		this.cardDesc = cardDesc;
	}

	public List<Map<String, String>> getReference() {
		return reference;
	}

	public void setReference(List<Map<String, String>> reference) {
		this.reference = reference;
	}

	public byte[] getCardPngContent() {
		return cardPngContent;
	}

	public void setCardPngContent(byte[] cardPngContent) {
		this.cardPngContent = cardPngContent;
	}

	@Override
	public IXmlElement toXml() {
		IXmlElement xml = super.toXml();
		// This relies on super.toXml having created a publish child, because setAttribute is
		// called on it with no null check.
		IXmlElement node = xml.getChild("publish");
		if (cardGroup != null) {
			node.setAttribute("cardGroup", cardGroup);
		}
		if (imagePath != null) {
			node.setAttribute("imagePath", imagePath);
		}
		if (cardDesc != null) {
			node.setAttribute("cardDesc", cardDesc);
		}
		if (reference != null) {
			// The list of attribute maps becomes a single JSON string attribute, which fromXml
			// decodes back.
			node.setAttribute("reference", JsonUtil.encodeToString(reference));
		}
		return xml;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void fromXml(IXmlElement xml) {
		super.fromXml(xml);
		// fromXml needs the same publish child that toXml writes.
		IXmlElement node = xml.getChild("publish");
		cardGroup = node.getAttribute("cardGroup");
		imagePath = node.getAttribute("imagePath");
		cardDesc = node.getAttribute("cardDesc");
		String referenceText = node.getAttribute("reference");
		// reference is replaced only when the attribute is present. It is decoded as a raw List
		// and cast without a check, so the element types are not verified here.
		if (referenceText != null) {
			reference = (List<Map<String, String>>) JsonUtil.decodeFromString(referenceText, List.class);
		}
	}

	@Override
	public String getSchemaPropertyFilePathInZip(String publishPrefixPath) {
		// The separator comes from the platform, so a prefix "pub/1" gives
		// "pub/1/subject-pub-card-schema.xml" where File.separator is "/", and a backslash path
		// elsewhere.
		return publishPrefixPath + File.separator + "subject-pub-card-schema.xml";
	}

	@Override
	public String getSchemaFilePathInZip(String publishPrefixPath) {
		return publishPrefixPath + File.separator + "subject-pub-card.schema";
	}

	@Override
	public String getQsFilePropertyFileNameInZip() {
		// This name and the two below have no prefix, so the caller decides where they go.
		return "card_qs.xml";
	}

	@Override
	public String getQsFileNameInZip() {
		return "card.qs";
	}

	@Override
	public String getBoxModelFileNameInZip() {
		return "card.model";
	}
}
