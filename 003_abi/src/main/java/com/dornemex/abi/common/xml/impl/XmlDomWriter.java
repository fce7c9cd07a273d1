/*
 * Adds the default namespace to the root when needed, then saves the tree through XmlUtil.save.
 */
package com.dornemex.abi.common.xml.impl;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an element tree as an XML document (UTF-8). A default namespace, when set, is declared on
 * the root element unless the root declares one already.
 */
public class XmlDomWriter {

    private String defaultNamespaceUri;

    public void setDefaultNamespaceUri(String defaultNamespaceUri) {
        this.defaultNamespaceUri = defaultNamespaceUri;
    }

    public void write(IXmlElement root, OutputStream out) throws IOException {
        // The attribute is set on the caller's own root, so the tree keeps it after the write;
        // root must not be null.
        if (defaultNamespaceUri != null && root.getAttribute("xmlns") == null) {
            root.setAttribute("xmlns", defaultNamespaceUri);
        }
        XmlUtil.save(root, out);
    }
}
