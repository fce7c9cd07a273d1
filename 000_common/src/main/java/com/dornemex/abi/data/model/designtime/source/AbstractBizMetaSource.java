/*
 * Holds the shared part of a business-metadata source, its name and bizMetaType, and sets the XML
 * frame that subclasses fill in. innerToXml creates a BizMetaSource element with both attributes
 * and then passes that element to detailToXml. fromXml reads both attributes back and then calls
 * detailFromXml on the same element. A subclass therefore reads and writes its own content
 * alongside the common attributes.
 */
package com.dornemex.abi.data.model.designtime.source;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.SourceType;
import com.dornemex.abi.util.LogUtil;

/**
 * 业务元数据源的公共部分：名称与业务元数据类型（bizMetaType，据此由 SourceFactory 选择实现类）。
 * 子类通过 detailToXml/detailFromXml 读写自己的内容。
 */
public abstract class AbstractBizMetaSource extends AbstractSource {

    private String name;

    private String bizMetaType;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public String getBizMetaType() {
        return bizMetaType;
    }

    public void setBizMetaType(String bizMetaType) {
        this.bizMetaType = bizMetaType;
    }

    @Override
    public SourceType getType() {
        return SourceType.BizMeta;
    }

    /**
     * 是否为公共（不依赖当前用户的）数据源
     */
    public abstract boolean isPublic();

    @Override
    protected IXmlElement innerToXml() {
        IXmlElement node = XmlUtil.createNode("BizMetaSource");
        node.setAttribute("name", name);
        node.setAttribute("bizMetaType", bizMetaType);
        detailToXml(node);
        return node;
    }

    @Override
    public void fromXml(IXmlElement node) throws ModelParseException {
        name = node.getAttribute("name");
        String bizMetaTypeValue = node.getAttribute("bizMetaType");
        // A missing bizMetaType attribute leaves the current value in place, whereas name is
        // overwritten even with null.
        if (bizMetaTypeValue != null) {
            bizMetaType = bizMetaTypeValue;
        }
        detailFromXml(node);
    }

    protected abstract void detailToXml(IXmlElement node);

    protected abstract void detailFromXml(IXmlElement node) throws ModelParseException;

    @Override
    public AbstractSource cloneUserRecentUsedSource() {
        AbstractBizMetaSource source = null;
        try {
            // If cloning fails, the error is only logged and the method returns null rather than
            // throwing.
            source = (AbstractBizMetaSource) super.clone();
        } catch (CloneNotSupportedException e) {
            LogUtil.error("bizMetaSource cloneUserRecentUsedSource error", e);
        }
        return source;
    }
}
