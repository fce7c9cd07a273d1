/*
 * Map resource in an export package. Its metadata goes to and from a Map XML element, and
 * exportFile copies up to five stored map files into the zip. Each file's stored name is kept in
 * its own field, but its entry name is built from the map id plus a fixed suffix, so the stored
 * names never appear in the entry path.
 */
package com.dornemex.abi.imexport.model.resource;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.util.IOUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.IOException;
import java.util.zip.ZipOutputStream;

public class QingMap {

	/**
	 * id is also the base name of every zip entry this map exports.
	 */
	private String id;
	private String name;
	private String desc;
	private String categoryName;
	private String nameSpace;
	private String version;
	/**
	 * modelFileName through backgroundImageFileName hold the names under which each file is kept
	 * in map storage. They are not written to XML, and within this class only exportFile reads
	 * them.
	 */
	private String modelFileName;
	private String svgFileName;
	private String configFileName;
	private String thumbnailFileName;
	private String backgroundImageFileName;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @param version the version to set
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	public String getNameSpace() {
		return nameSpace;
	}

	public void setNameSpace(String nameSpace) {
		this.nameSpace = nameSpace;
	}

    /**
     * Description: 模型文件的名称 <br>
     */
    public String getModelFileName() {
		return modelFileName;
	}

    /**
     * Description: 设置模型文件的名称 <br>
     * 
     * @param modelFileName
     */
	public void setModelFileName(String modelFileName) {
		this.modelFileName = modelFileName;
	}
	/**
     * Description: svg文件的名称 <br>
     */
	public String getSvgFileName() {
		return svgFileName;
	}

	/**
     * Description: 设置svg文件的名称 <br>
     * 
     * @param svgFileName
     */
	public void setSvgFileName(String svgFileName) {
		this.svgFileName = svgFileName;
	}

	public String getConfigFileName() {
		return configFileName;
	}


	public void setConfigFileName(String configFileName) {
		this.configFileName = configFileName;
	}


	public String getThumbnailFileName() {
		return thumbnailFileName;
	}

	public void setThumbnailFileName(String thumbnailFileName) {
		this.thumbnailFileName = thumbnailFileName;
	}

	public String getBackgroundImageFileName() {
		return backgroundImageFileName;
	}


	public void setBackgroundImageFileName(String backgroundImageFileName) {
		this.backgroundImageFileName = backgroundImageFileName;
	}

	public IXmlElement toXml() {

		// id, name, categoryName and nameSpace are always set as attributes. version and the Desc
		// child are set only when non-null, and Desc is stored as CDATA.
		IXmlElement xml = XmlUtil.createNode("Map");
		xml.setAttribute("id", id);
		xml.setAttribute("name", name);
		xml.setAttribute("categoryName", categoryName);
		if (version != null) {
			xml.setAttribute("version", version);
		}
		
		xml.setAttribute("nameSpace", nameSpace);
		if (desc != null) {
			IXmlElement descElm = XmlUtil.createNode("Desc");
			XmlUtil.addCdata(descElm, desc);
			xml.addChild(descElm);
		}

		return xml;
	}

	public void fromXml(IXmlElement mapElement, String type, String version) {

		// The same attributes that toXml writes are read back, so a round trip keeps id, name,
		// category, version and name space. The five stored file names are not restored from XML.
		id = mapElement.getAttribute("id");
		name = mapElement.getAttribute("name");
		categoryName = mapElement.getAttribute("categoryName");
		// this.version is needed because the parameter of the same name hides the field. The
		// stored value comes from the attribute, not from the argument.
		this.version = mapElement.getAttribute("version");
		nameSpace = mapElement.getAttribute("nameSpace");
		// Without a Desc child, desc keeps its previous value and is not cleared.
		IXmlElement descElm = mapElement.getChild("Desc");
		if (descElm != null) {
			desc = descElm.getText();
		}
	}

	/**
	 * 将地图的各个文件写至zip包中，文件名为空的跳过
	 * 
	 * @param zos
	 * @throws IOException
	 */
	public void exportFile(ZipOutputStream zos) throws IOException {
		// Each of the five files is checked on its own: a blank stored name skips only that entry,
		// so a map can export anywhere from zero to five entries. id must be set first, because
		// every entry name is built from it.
		if (StringUtils.isNotBlank(modelFileName)) {
			IOUtil.writeZipEntry(zos, PersistentFileType.MAP, modelFileName,
					getModelZipFilePathName());
		}

		if (StringUtils.isNotBlank(svgFileName)) {
			IOUtil.writeZipEntry(zos, PersistentFileType.MAP, svgFileName,
					getSvgZipFilePathName());
		}

		if (StringUtils.isNotBlank(configFileName)) {
			IOUtil.writeZipEntry(zos, PersistentFileType.MAP, configFileName,
					getConfigZipFilePathName());
		}

		if (StringUtils.isNotBlank(thumbnailFileName)) {
			IOUtil.writeZipEntry(zos, PersistentFileType.MAP, thumbnailFileName,
					getThumbnailZipFilePathName());
		}

		if (StringUtils.isNotBlank(backgroundImageFileName)) {
			IOUtil.writeZipEntry(zos, PersistentFileType.MAP, backgroundImageFileName,
					getBackgroundImageZipFilePathName());
		}
	}

	private String getModelZipFilePathName() {
		// For id m1 this gives resource/map/m1.model. The other four path methods differ only in
		// the suffix.
		return getZipPathPrefix() + getModelZipFileName();
	}

	/**
	 * 模型文件名： fid+ .model
	 * 
	 * @return
	 */
	public String getModelZipFileName() {
		// The public name methods return the bare file name. The private path methods put
		// resource/map/ in front of it.
		return id + Constants.MAP_MODEL_FILE_NAME_EXTENSION;
	}

	private String getSvgZipFilePathName() {
		return getZipPathPrefix() + getSvgZipFileName();
	}

	/**
	 * svg文件名：fid + .svg
	 * 
	 * @return
	 */
	public String getSvgZipFileName() {
		return id + Constants.MAP_SVG_FILE_NAME_EXTENSION;
	}

	private String getConfigZipFilePathName() {
		return getZipPathPrefix() + getConfigZipFileName();
	}

	/**
	 * config文件名：fid + .config
	 * 
	 * @return
	 */
	public String getConfigZipFileName() {
		return id + Constants.MAP_CONFIG_FILE_NAME_EXTENSION;
	}

	private String getThumbnailZipFilePathName() {
		return getZipPathPrefix() + getThumbnailZipFileName();
	}

	/**
	 * 缩略图文件名：fid + .thumbnail
	 * 
	 * @return
	 */
	public String getThumbnailZipFileName() {
		return id + Constants.MAP_THUMBNAIL_FILE_NAME_EXTENSION;
	}

	private String getBackgroundImageZipFilePathName() {
		return getZipPathPrefix() + getBackgroundImageZipFileName();
	}

	/**
	 * 背景图片文件名：fid + .background-image
	 * 
	 * @return
	 */
	public String getBackgroundImageZipFileName() {
		return id + Constants.MAP_BACKGROUND_IMAGE_FILE_NAME_EXTENSION;
	}

	/**
	 * The prefix already ends with a separator, so callers append the file name directly, giving
	 * resource/map/.
	 */
	private String getZipPathPrefix() {
		String pathPrefix = Constants.RESOURCE_FOLDER + "/"
				+ Constants.MAP_FOLDER + "/";
		return pathPrefix;
	}

}
