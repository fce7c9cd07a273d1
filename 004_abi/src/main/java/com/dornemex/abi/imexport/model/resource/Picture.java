/*
 * Image-library entry in an export package. Its category, image name, id and name space go to and
 * from a Picture XML element, and exportFile copies the stored image into the zip. The zip entry
 * is named from the id plus the image's extension, so the full image name survives only in the
 * XML.
 */
package com.dornemex.abi.imexport.model.resource;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.util.IOUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.IOException;
import java.util.zip.ZipOutputStream;

public class Picture {

    private String categoryName;

    private String imageName;

    private String id;

    private String nameSpace;

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNameSpace() {
        return nameSpace;
    }

    public void setNameSpace(String nameSpace) {
        this.nameSpace = nameSpace;
    }

    public IXmlElement toXml() {
        IXmlElement xml = XmlUtil.createNode("Picture");

        xml.setAttribute("categoryName", categoryName);
        xml.setAttribute("imageName", imageName);
        xml.setAttribute("id", id);
        xml.setAttribute("nameSpace", nameSpace);

        return xml;
    }

    public void fromXml(IXmlElement xml, String type, String version) {

        categoryName = xml.getAttribute("categoryName");
        imageName = xml.getAttribute("imageName");
        nameSpace = xml.getAttribute("nameSpace");
        id = xml.getAttribute("id");
    }

    private String getZipEntryPath() {
        // The entry name always uses '/' as separator. For example, id 123 with logo.png gives
        // resource/picture/123.png.
        String pathPrefix = Constants.RESOURCE_FOLDER + "/" + Constants.PICTURE_FOLDER;

        return pathPrefix + "/" + getFileName();
    }

    /**
     * 对图片库文件导出写至zip包中
     * 
     * @param zos
     * @throws IOException
     */
    public void exportFile(ZipOutputStream zos) throws IOException {
        // With a blank id no entry is written. Otherwise the image-library file keyed by id is
        // copied to the entry path.
        if (StringUtils.isNotBlank(id)) {
            IOUtil.writeZipEntry(zos, PersistentFileType.IMAGE_LIBRARY, id, getZipEntryPath());
        }
    }

    /**
     * 文件名= fid + 后缀，例如：123.png
     * 
     * @return
     */
    public String getFileName() {
        // The extension runs from the last dot in imageName. For example, id 7 with imageName
        // a.b.jpg gives 7.jpg. An imageName without a dot makes substring(-1) throw
        // StringIndexOutOfBoundsException.
        return id + imageName.substring(imageName.lastIndexOf('.'));
    }
}
