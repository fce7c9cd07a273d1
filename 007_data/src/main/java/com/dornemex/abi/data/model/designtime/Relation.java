/*
 * Describes a link from a property of one entity to a property of another, with a cardinality and
 * two flag bits, and maps it to and from a "Relation" XML element. Related stores the cardinality
 * as "1-1", "1-n" or "n-1", and both bits share one int attribute.
 */
package com.dornemex.abi.data.model.designtime;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;

public class Relation {
    public static enum Related {
        From1To1,
        From1ToN, // 对于 张三： 爱好（爬山，游泳）是 1-N
        FromNTo1; // 对于 北京： 居住者（张三，李四）是 N-1

        /**
         * There are only three constants, so the final throw is reached only if a constant is
         * added without a matching branch here.
         */
        public String toPersistance() {
            if (this == From1To1) {
                return "1-1";
            } else if (this == From1ToN) {
                return "1-n";
            } else if (this == FromNTo1) {
                return "n-1";
            }
            throw new RuntimeException("Modify here.");
        }

        /**
         * Uses an exact, case-sensitive match, so null or any other text, such as "1-N", throws
         * ModelParseException.
         */
        public static Related fromPersistance(String name) throws ModelParseException {
            if ("1-1".equals(name)) {
                return From1To1;
            }
            if ("1-n".equals(name)) {
                return From1ToN;
            }
            if ("n-1".equals(name)) {
                return FromNTo1;
            }
            throw new ModelParseException("Unknown Related: " + name);
        }
    }

    /**
     * Mask for fromPoint
     */
    public static final int KFW_FROM_POINT = 0x01;

    /**
     * Mask for toPoint
     */
    public static final int KFW_TO_POINT = 0x02;

    private String fromEntity;
    private String toEntity;
    private String fromProperty;
    private String toProperty;
    private Related related;
    /**
     * A bit set of KFW_FROM_POINT and KFW_TO_POINT, where 0 means neither bit and 3 means both.
     */
    private int keepFifthWheel = 0;

    public String getFromEntity() {
        return fromEntity;
    }

    public void setFromEntity(String name) {
        fromEntity = name;
    }

    public String getToEntity() {
        return toEntity;
    }

    public void setToEntity(String name) {
        toEntity = name;
    }

    public String getFromProperty() {
        return fromProperty;
    }

    public void setFromProperty(String name) {
        fromProperty = name;
    }

    public String getToProperty() {
        return toProperty;
    }

    public void setToProperty(String name) {
        toProperty = name;
    }

    public Related getRelated() {
        return related;
    }

    public void setRelated(Related related) {
        this.related = related;
    }

    public boolean isFromPointKeepFifthWheel() {
        return (keepFifthWheel & KFW_FROM_POINT) == KFW_FROM_POINT;
    }

    /**
     * Sets or clears only the from bit and leaves the to bit as it is; for example 2 with true
     * becomes 3, and 3 with false becomes 2.
     */
    public void setFromPointKeepFifthWheel(boolean isKeep) {
        if (isKeep) {
            keepFifthWheel |= KFW_FROM_POINT;
        } else {
            keepFifthWheel &= ~KFW_FROM_POINT;
        }
    }

    public boolean isToPointKeepFifthWheel() {
        return (keepFifthWheel & KFW_TO_POINT) == KFW_TO_POINT;
    }

    public void setToPointKeepFifthWheel(boolean isKeep) {
        if (isKeep) {
            keepFifthWheel |= KFW_TO_POINT;
        } else {
            keepFifthWheel &= ~KFW_TO_POINT;
        }
    }

    public IXmlElement toXml() {
        IXmlElement node = XmlUtil.createNode("Relation");
        node.setAttribute("fromEntity", fromEntity);
        node.setAttribute("fromProperty", fromProperty);
        node.setAttribute("toEntity", toEntity);
        node.setAttribute("toProperty", toProperty);
        // related must be set before this call, because its persistence string is read here.
        node.setAttribute("related", related.toPersistance());
        XmlUtil.writeAttrIntWhenExist(node, "keepFifthWheel", keepFifthWheel);
        return node;
    }

    public void fromXml(IXmlElement node) throws ModelParseException {
        fromEntity = node.getAttribute("fromEntity");
        fromProperty = node.getAttribute("fromProperty");
        toEntity = node.getAttribute("toEntity");
        toProperty = node.getAttribute("toProperty");

        // All four endpoint attributes are required, and related is parsed only after they pass.
        if (fromEntity == null || fromProperty == null || toEntity == null || toProperty == null) {
            throw new ModelParseException("Incomplete Relation.");
        }

        related = Related.fromPersistance(node.getAttribute("related"));
        String kfw = node.getAttribute("keepFifthWheel");
        // When the attribute is absent the field keeps its current value, which is 0 for a new
        // object.
        if (kfw != null) {
            keepFifthWheel = Integer.parseInt(kfw);
        }
    }
}
