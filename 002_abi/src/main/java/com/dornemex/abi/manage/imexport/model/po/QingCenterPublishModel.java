/*
 * Adds a catalog attribute to the shared publish model and implements both file-name interfaces,
 * so one model serves both subject and dashboard publishes. The catalog is stored on the publish
 * child of the base element. Every entry name is fixed and carries "qingcenter". The subject
 * schema paths and the dashboard ref and model paths are joined to the prefix with the platform
 * separator, and the other names are bare.
 */
package com.dornemex.abi.manage.imexport.model.po;

import java.io.File;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.imexport.model.po.AbstractPublishModel;

/**
 * 发布到分析中心（阅览夹）的发布信息：所在目录名称
 */
public class QingCenterPublishModel extends AbstractPublishModel
		implements ISubjectExportFilePathGetter, IDashboardExportFilePathGetter {

	private String catalog;

	public String getCatalog() {
		return catalog;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	@Override
	public IXmlElement toXml() {
		IXmlElement xml = super.toXml();
		if (catalog != null) {
			// The base element must contain a publish child. The catalog is written only when it
			// is non-null.
			xml.getChild("publish").setAttribute("catalog", catalog);
		}
		return xml;
	}

	@Override
	public void fromXml(IXmlElement xml) {
		super.fromXml(xml);
		// The catalog is overwritten with whatever the attribute yields, even when it is absent.
		catalog = xml.getChild("publish").getAttribute("catalog");
	}

	@Override
	public String getSchemaPropertyFilePathInZip(String publishPrefixPath) {
		// With the prefix "p" and "/" as separator, this gives
		// "p/subject-pub-qingcenter-schema.xml".
		return publishPrefixPath + File.separator + "subject-pub-qingcenter-schema.xml";
	}

	@Override
	public String getSchemaFilePathInZip(String publishPrefixPath) {
		return publishPrefixPath + File.separator + "subject-pub-qingcenter.schema";
	}

	@Override
	public String getQsFilePropertyFileNameInZip() {
		return "qingcenter_qs.xml";
	}

	@Override
	public String getQsFileNameInZip() {
		return "qingcenter.qs";
	}

	@Override
	public String getBoxModelFileNameInZip() {
		return "qingcenter.model";
	}

	@Override
	public String getDsbRefInfoPath(String publishPrefixPath) {
		return publishPrefixPath + File.separator + "dsb-pub-qingcenter-ref.xml";
	}

	@Override
	public String getDsbModelPath(String publishPrefixPath) {
		return publishPrefixPath + File.separator + "dsb-pub-qingcenter.model";
	}

	@Override
	public String getSchemaPropertyFileNameInZip() {
		// Unlike the subject schema path, the dashboard schema name is bare and has no prefix.
		return "dsb-pub-qingcenter-schema.xml";
	}

	@Override
	public String getSchemaFileNameInZip() {
		return "dsb-pub-qingcenter.schema";
	}

	@Override
	public String getPictureFileInZip() {
		return "dsb-pub-qingcenter-picture";
	}

	@Override
	public String getPicturePropertyFileNameInZip() {
		return "dsb-pub-qingcenter-picture.xml";
	}

	@Override
	public String getUnsupportedSourcePropertyFileNameInZip() {
		return "dsb-pub-qingcenter-unsupported.xml";
	}
}
