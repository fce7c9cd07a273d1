/*
 * Collects integrated resources for a package, keyed by IntegratedType, with at most one sub node
 * per type. toXml wraps the sub nodes' XML in an Integrations element, fromXml rebuilds the map
 * through IntegratedXmlHelper, and exportFile lets each sub node write its own files into the zip
 * stream. The map is created lazily, so every read method first handles the case where it is still
 * null.
 */
package com.dornemex.abi.imexport.model;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.imexport.model.integration.IntegratedType;
import com.dornemex.abi.imexport.model.integration.IntegratedXmlHelper;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipOutputStream;

/**
 * 集成资源
 */
public class Integration {

    private static final String ELEMENT_NAME = "Integrations";

    /**
     * Null until the first addSubNode or a successful fromXml; hasContent treats null and empty
     * the same way.
     */
    private Map<IntegratedType, AbstractIntegratedSubNode> integrations;

    /**
     * 增加对应的子集成对象
     */
    public void addSubNode(IntegratedType type, AbstractIntegratedSubNode integratedSubNode) {
        if (integrations == null) 
            integrations = new HashMap<>();
        // A second node for the same type replaces the first.
        integrations.put(type, integratedSubNode);
    }

    public AbstractIntegratedSubNode getSubNodes(IntegratedType type) {
        if (integrations == null) {
            return null;
        }
        
        return integrations.get(type);
    }
    
    /**
     * 判断是否有内容, 用于判断pkg.xml中是否增加元素
     */
    public boolean hasContent() {
        if (integrations == null) {
            return false;
        } else {
            return !integrations.isEmpty();
        }
    }

    public IXmlElement toXml() {
        // Returns null either when there are no entries or when every sub node returns null, so
        // callers must check for null before adding the result to the package XML.
        if (hasContent()) {
            IXmlElement node = XmlUtil.createNode(ELEMENT_NAME);
            boolean isEmptyIntegrations = true;
            Collection<AbstractIntegratedSubNode> values = integrations.values();
            for (AbstractIntegratedSubNode value : values) {
                IXmlElement integratedElement = value.toXml();
                if (integratedElement != null) {
                    isEmptyIntegrations = false;
                    node.addChild(integratedElement);
                }
            }
            //集合成资源为空时不导出对应的结点
            if (isEmptyIntegrations) {
                return null;
            }
            return node;
        } else {
            return null;
        }
    }

    /**
     * 从XML中加载Integration对象 
     */
    public void fromXml(IXmlElement metaElement, String type, String version) {
        IXmlElement integrationElement = metaElement.getChild(ELEMENT_NAME);
        if (integrationElement == null) {
            return;
        }
        
        // Replaces the whole map with what the helper reads; when the element is absent, the
        // method returns early and the existing map is kept.
        integrations = IntegratedXmlHelper.getIntegrationFromXml(integrationElement, type, version);
    }

    public void exportFile(ZipOutputStream zos) throws IOException {
        if (!hasContent()) 
            return;
        
        // Nodes export in HashMap iteration order, which is not the order they were added.
        Collection<AbstractIntegratedSubNode> subNodes = integrations.values();
        
        for (AbstractIntegratedSubNode subNode : subNodes) {
            subNode.exportFile(zos);
        }
    }

    /**
     * Integration子节点的基类
     */
    public static abstract class AbstractIntegratedSubNode {
        
        /**
         * May return null, and Integration.toXml skips that node.
         */
        public abstract IXmlElement toXml();
        
        public abstract void exportFile(ZipOutputStream zos) throws IOException;
        
    }

}
