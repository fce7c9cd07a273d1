/*
 * Describes one code entry in an export package and converts it between the code view object and
 * an XML Code element. fromVO copies the code's fields and flattens its category chain into one
 * slash-separated name. toVO copies back only the id, name, description and path, and leaves the
 * category to the caller. The XML form keeps id, displayName and categoryName as attributes and
 * the description as a CDATA Desc child, but not the path, so an instance read with fromXml has a
 * null path. getExportPath gives where the code's file sits inside the archive.
 */
package com.dornemex.abi.codelibrary.imexport.model;

import com.dornemex.abi.codelibrary.model.CodeCategoryVO;
import com.dornemex.abi.codelibrary.model.CodeVO;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.IXmlSerializable;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 代码导入导出模型对象
 *
 */
public class CodeMeta implements IXmlSerializable {

    private static final String NODE_CODE = "Code";

    private static final String NODE_DESC = "Desc";

    /**
     * Folder of code files inside the archive, built with the platform separator, e.g.
     * resource/code on Unix.
     */
    private static final String EXPORT_DIR = StringUtils.join(new String[]{"resource", "code"}, File.separator);
    private static final String EXTENSION_JS = ".js";

    private String id;

    /**
     * 显示名称
     */
    private String displayName;

    /**
     * 代码描述
     */
    private String description;

    /**
     * 代码所在目录名称，多个名称之间以/分隔
     */
    private String categoryName;

    /**
     * 代码文件的路径
     */
    private String path;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * 获取代码导出后的文件名称
     *
     * @return 导出的代码文件名称
     */
    public String getExportName() {
        // The file name comes only from the id, so id abc gives abc.js whatever the displayName
        // is.
        return id + EXTENSION_JS;
    }

    /**
     * 获取代码导出后在压缩包内存储的文件路径
     *
     * @return 在压缩包内存储的文件路径
     */
    public String getExportPath() {
        return EXPORT_DIR + File.separator + getExportName();
    }

    /**
     * Expects categories ordered from the root down to the code's own category: names A then B
     * give categoryName A/B, and that order decides the tree rebuilt on import.
     */
    public void fromVO(CodeVO codeVO, List<CodeCategoryVO> categories) {
        this.id = codeVO.getId();
        this.displayName = codeVO.getDisplayName();
        this.description = codeVO.getDescription();
        this.path = codeVO.getPath();

        List<String> categoryNameList = new ArrayList<>(6);
        for (CodeCategoryVO category : categories) {
            categoryNameList.add(category.getName());
        }
        this.categoryName = StringUtils.join(categoryNameList, "/");
    }

    public CodeVO toVO() {
        CodeVO codeVO = new CodeVO();
        codeVO.setId(this.id);
        codeVO.setDisplayName(this.displayName);
        codeVO.setDescription(this.description);
        codeVO.setPath(this.path);
        return codeVO;
    }

    @Override
    public void fromXml(IXmlElement element) {
        this.id = element.getAttribute("id");
        this.displayName = element.getAttribute("displayName");
        this.categoryName = element.getAttribute("categoryName");

        // A missing Desc child leaves description unchanged, which is null on a fresh instance.
        IXmlElement descElement = element.getChild(NODE_DESC);
        if (descElement != null) {
            this.description = descElement.getText();
        }
    }

    @Override
    public IXmlElement toXml() {
        IXmlElement codeElement = XmlUtil.createNode(NODE_CODE);
        codeElement.setAttribute("id", this.id);
        codeElement.setAttribute("displayName", this.displayName);
        codeElement.setAttribute("categoryName", this.categoryName);

        // An empty description writes no Desc element, so reading the XML back leaves description
        // unset rather than empty.
        if (StringUtils.isNotEmpty(this.description)) {
            IXmlElement descElement = XmlUtil.createNode(NODE_DESC);
            XmlUtil.addCdata(descElement, this.description);
            codeElement.addChild(descElement);
        }

        return codeElement;
    }
}
