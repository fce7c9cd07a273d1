/*
 * Describes a file-backed source by file type, URL, file name, character set, a row count and
 * free-form string extensions, and writes these to or reads them from the attributes of one XML
 * element. Reading fills in defaults for attributes that are missing. The source hash is an MD5
 * hex digest cached in a transient field. setName sets it from the name, and otherwise
 * getSourceHashCode derives it from the file URL, so the result depends on which call comes first.
 */
package com.dornemex.abi.data.model.designtime.source;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.SourceType;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

public class FileSource extends AbstractSource implements IFileSavable {

    private String name;
    private FileType fileType;
    private String fileUrl;
    private String fileName;
    private String characterSet;
    /**
     * fromXml also uses 50 when the defineTypeRowCount attribute is absent.
     */
    private int defineTypeRowCount = 50;
    private Map<String, String> extensions = new HashMap<>(5);
    /**
     * Excluded from Java serialization; getSourceHashCode recomputes it from fileUrl when it is
     * null.
     */
    private transient String hashcode;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        // Only a non-null name that differs from the current one replaces the cached hash, so
        // setting null or the same name keeps the earlier digest.
        if (name != null && !name.equals(this.name)) {
            this.hashcode = DigestUtils.md5Hex(name);
        }
        this.name = name;
    }

    public String getCharacterSet() {
        return characterSet;
    }

    public void setCharacterSet(String characterSet) {
        this.characterSet = characterSet;
    }

    @Override
    public SourceType getType() {
        return SourceType.File;
    }

    public String getExtension(String key) {
        return this.extensions.get(key);
    }

    public void putExtension(String key, String value) {
        this.extensions.put(key, value);
    }

    @Override
    protected IXmlElement innerToXml() {
        IXmlElement node = XmlUtil.createNode("FileSource");
        node.setAttribute("name", name);
        // fileType must be set before serializing; toPersistance writes the constant name, e.g.
        // CSV.
        node.setAttribute("fileType", fileType.toPersistance());
        node.setAttribute("fileUrl", fileUrl);
        node.setAttribute("fileName", fileName);
        node.setAttribute("characterSet", characterSet);
        node.setAttribute("defineTypeRowCount", defineTypeRowCount + "");
        node.setAttribute("extensions", JsonUtil.encodeToString(extensions));
        return node;
    }

    @Override
    public void fromXml(IXmlElement node) throws ModelParseException {
        // Assigned directly rather than through setName, so no name-based hash is cached here and
        // getSourceHashCode later derives it from fileUrl.
        this.name = node.getAttribute("name");
        this.fileType = FileType.fromPersistance(node.getAttribute("fileType"));
        this.fileUrl = node.getAttribute("fileUrl");
        this.fileName = node.getAttribute("fileName");
        this.characterSet = null != node.getAttribute("characterSet") ? node.getAttribute("characterSet") : "GB18030";
        // A missing attribute gives 50; a non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        this.defineTypeRowCount = null != node.getAttribute("defineTypeRowCount") ? Integer.parseInt(node.getAttribute("defineTypeRowCount"))
                                                                                  : 50;
        String extensionJson = node.getAttribute("extensions");
        // Blank or absent JSON is skipped; otherwise entries are merged into the existing map, so
        // keys already present and not in the JSON survive.
        if (StringUtils.isNotBlank(extensionJson)) {
            this.extensions.putAll(JsonUtil.decodeFromString(extensionJson, HashMap.class));
        }
    }

    /* (non-Javadoc)
     * @see com.dornemex.abi.data.model.designtime.source.IFileSavable#getFileName()
     */
    @Override
    public String getFileName() {
        return fileName;
    }

    /* (non-Javadoc)
     * @see com.dornemex.abi.data.model.designtime.source.IFileSavable#setFileName(java.lang.String)
     */
    @Override
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /* (non-Javadoc)
     * @see com.dornemex.abi.data.model.designtime.source.IFileSavable#getFileUrl()
     */
    @Override
    public String getFileUrl() {
        return fileUrl;
    }

    /* (non-Javadoc)
     * @see com.dornemex.abi.data.model.designtime.source.IFileSavable#setFileUrl(java.lang.String)
     */
    @Override
    public void setFileUrl(String fileToken) {
        this.fileUrl = fileToken;
    }

    public FileType getFileType() {
        return fileType;
    }

    public void setFileType(FileType fileType) {
        this.fileType = fileType;
    }

    public int getDefineTypeRowCount() {
        return defineTypeRowCount;
    }

    public void setDefineTypeRowCount(int defineTypeRowCount) {
        this.defineTypeRowCount = defineTypeRowCount;
    }

    public enum FileType {
        EXCEL, CSV, TXT, XML;

        public String toPersistance() {
            return this.name();
        }
        
        /**
         * valueOf throws for both a null and an unmatched name, and the catch turns either into
         * ModelParseException; matching is case-sensitive, so csv fails where CSV works.
         */
        public static FileType fromPersistance(String name) throws ModelParseException {
            try{
                return FileType.valueOf(name);
            }catch(Exception ex) {
                throw new ModelParseException("Unknown FileType: " + name);
            }
        }
    }

    @Override
    public String getSourceHashCode() {
        // Computed once; later calls to setFileUrl do not refresh a digest already cached.
        if (this.hashcode == null) {
            this.hashcode = DigestUtils.md5Hex(this.getFileUrl());
        }
        return this.hashcode;
    }

    @Override
    public AbstractSource cloneUserRecentUsedSource() {
        FileSource fileSource = null;
        try {
            // If cloning is refused the error is logged and null is returned.
            fileSource = (FileSource) super.clone();
        } catch (CloneNotSupportedException e) {
            LogUtil.error("fileSource cloneUserRecentUsedSource error", e);
        }
        return fileSource;
    }

    @Override
    public boolean checkUserRelated() {
        return false;
    }

    public String getSimpleFileName() {
        // Cuts at the last dot, so report.v2.xlsx gives report.v2, and a name with no dot comes
        // back unchanged; fileName must not be null.
        int index = this.fileName.lastIndexOf('.');
        if (index > -1) {
            return this.fileName.substring(0, index);
        } else {
            return this.fileName;
        }
    }
}
