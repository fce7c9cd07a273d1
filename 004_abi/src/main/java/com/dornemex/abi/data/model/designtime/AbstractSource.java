/*
 * Base for data sources. toXml is final: it lets each subclass build its node through innerToXml
 * and then stamps the type attribute from getType, so every source's XML records its SourceType.
 * Unless a subclass overrides them, a source reports no macro ids and an Unknown connection type.
 */
package com.dornemex.abi.data.model.designtime;

import com.dornemex.abi.common.xml.IXmlElement;

import java.util.Collections;
import java.util.List;

public abstract class AbstractSource implements ISource, Cloneable {

    @Override
    public final IXmlElement toXml() {
        final IXmlElement node = innerToXml();
        // Set after innerToXml returns, so it overwrites any type attribute a subclass wrote; for
        // example, a source whose getType is SourceType.DB gets type="DB".
        node.setAttribute("type", getType().toPersistence());
        return node;
    }

    /**
     * 转换成XmlElement。实现类应通过本方法定制转换内容
     *
     * @return node
     */
    protected abstract IXmlElement innerToXml();

    /**
     * 从 non-parsed Node 获取 Source 名称
     */
    public static String getSourceName(IXmlElement node) {
        return node.getAttribute("name");
    }

    @Override
    public List<String> collectMacroUId() {
        return Collections.emptyList();
    }

    /**
     * 检查当前数据源是否关联了当前用户
     */
    public abstract boolean checkUserRelated();

    /**
     * 获取当前数据源的连接依赖类型
     *
     * @return type
     */
    public DBConnectionType getDBConnectionType() {
        return DBConnectionType.Unknown;
    }


}
