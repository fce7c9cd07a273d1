/*
 * Static helpers that turn a props map into a Props XML element and rebuild a map from one.
 * String, Number and Boolean values become attributes, and other non-null values become child
 * elements named by the capitalized key and holding JSON in CDATA. Reading reverses this:
 * attributes come back as strings and children as decoded JSON under the decapitalized element
 * name. The round trip is not exact for scalar types or for keys that begin with an uppercase
 * letter.
 */
package com.dornemex.abi.newdashboard.model.components;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.util.JsonUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PropsXmlHelper {

    /**
     * Private constructor; the class is used only through its static methods.
     */
    private PropsXmlHelper() {}

    /**
     * 将 Map<String,Object> 写入到 &lt;Props&gt; 节点中，返回 &lt;Props&gt; IXmlElement。
     * - 基本类型（String/Number/Boolean）写为属性
     * - 其余类型以 Json 写入同名子节点（CDATA）
     * - 键名首字母大写作为子节点名
     */
    public static IXmlElement writeMapProps(Map<String, Object> props) {
        IXmlElement nodeProps = XmlUtil.createNode("Props");
        // A null or empty map still yields an empty Props element, never null.
        if (props == null || props.isEmpty()) {
            return nodeProps;
        }
        for (Map.Entry<String, Object> entry : props.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Null values are dropped entirely, so after a round trip the key is absent rather
            // than mapped to null.
            if (value == null) {
                continue;
            }
            if (isSimpleValue(value)) {
                // Scalars are stored via toString, so 3 becomes "3" and true becomes "true";
                // readMapProps returns them as strings, not numbers or booleans.
                nodeProps.setAttribute(key, value.toString());
            } else {
                // Key "options" becomes child element "Options"; only the first character changes.
                IXmlElement childNode = XmlUtil.createNode(capitalize(key));
                XmlUtil.addCdata(childNode, JsonUtil.encodeToString(value));
                nodeProps.addChild(childNode);
            }
        }
        return nodeProps;
    }

    /**
     * 从传入的 &lt;Props&gt; 节点还原为 Map<String,Object>。
     * - 属性作为字符串写入 Map（键名保持原样）
     * - 子节点以其标签名（首字母小写）为键，内容按 Json 解析为对象
     */
    public static Map<String, Object> readMapProps(IXmlElement nodeProps) {
        // LinkedHashMap keeps attribute entries first, then child entries, each in the order the
        // element returns them; a child key equal to an attribute key overwrites it.
        Map<String, Object> result = new LinkedHashMap<>();
        // 属性写入
        List<String> attrKeys = nodeProps.getAttributeKeys();
        if (attrKeys != null) {
            for (String key : attrKeys) {
                String value = nodeProps.getAttribute(key);
                if (value != null) {
                    result.put(key, value);
                }
            }
        }
        // 子节点写入
        List<IXmlElement> children = nodeProps.getChildren();
        if (children != null) {
            for (IXmlElement child : children) {
                String nodeName = child.getName();
                String json = XmlUtil.getCdata(child);
                if (json != null && !json.isEmpty()) {
                    // Decoding to Object.class leaves the shape to JsonUtil, so nested maps and
                    // lists come back in whatever types it builds.
                    Object value = JsonUtil.decodeFromString(json, Object.class);
                    // Element "Options" maps back to key "options", but a key written as "Foo"
                    // would also come back as "foo".
                    result.put(decapitalize(nodeName), value);
                }
            }
        }
        return result;
    }

    private static boolean isSimpleValue(Object value) {
        // Character is not in this list, so a char value takes the JSON child path.
        return value instanceof String || value instanceof Number || value instanceof Boolean;
    }

    private static String capitalize(String name) {
        if (name == null || name.isEmpty()) {
            return name;
        }
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    private static String decapitalize(String name) {
        if (name == null || name.isEmpty()) {
            return name;
        }
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

}
