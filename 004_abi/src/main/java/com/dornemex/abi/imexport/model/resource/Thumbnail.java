/*
 * Represents one thumbnail by its id, which is its only attribute in the XML both ways. It copies
 * the stored image into a zip under resource/thumbnail/<id>.png, taking card thumbnails from
 * persistent CARD_THUMBNAIL storage and lapp thumbnails from the temporary UPLOAD area.
 */
package com.dornemex.abi.imexport.model.resource;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.util.IOUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipOutputStream;

public class Thumbnail {

private String id;

public String getId() {
return id;
}

public void setId(String id) {
this.id = id;
}

public IXmlElement toXml() {
IXmlElement xml = XmlUtil.createNode("Thumbnail");
xml.setAttribute("id", id);
return xml;
}

public void fromXml(IXmlElement xml, String type, String version) {
this.id = xml.getAttribute("id");
}

public void exportCardThumbnailFile(ZipOutputStream zos) throws IOException {
// A blank or null id writes nothing.
if (StringUtils.isNotBlank(id)) {
IOUtil.writeZipEntry(zos, PersistentFileType.CARD_THUMBNAIL, id, getCardThumbnailZipEntryPath());
}
}

private String getCardThumbnailZipEntryPath() {
// Built with File.separator, so the entry name depends on the platform, for example
// resource/thumbnail/ab12.png on Unix-like systems; the lapp path is built the same way.
String pathPrefix = "resource" + File.separator + "thumbnail";
return pathPrefix + File.separator + getThumbnailFileName();
}

public void exportLappThumbnailFile(ZipOutputStream zos) throws IOException {
if (StringUtils.isNotBlank(id)) {
IOUtil.writeZipEntry(zos, TempFileType.UPLOAD, id, getLappThumbnailZipEntryPath());
}
}

private String getLappThumbnailZipEntryPath() {
String pathPrefix = "resource" + File.separator + "thumbnail";
return pathPrefix + File.separator + getThumbnailFileName();
}

/**
* 缩略图文件名
*/
public String getThumbnailFileName() {
return id + ".png";
}
}
