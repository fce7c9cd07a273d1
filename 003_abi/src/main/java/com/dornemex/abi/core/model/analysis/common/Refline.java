/*
 * Reference line for a chart measure: which measure by index, how the line's value is derived, an
 * optional fixed value and a label, with XML save and load. The defaults of measure 0 and type AVG
 * are also what fromXml falls back to, so a sparse node reproduces a new instance.
 */
package com.dornemex.abi.core.model.analysis.common;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;

/**
 * 参考线。
 */
public class Refline {

    private int measure = 0;
    private ReflineType type = ReflineType.AVG;
    private String value;
    private String label;

    public void setMeasureIndex(int measure) {
        this.measure = measure;
    }
    public int getMeasureIndex() {
        return this.measure;
    }

    public void setType(ReflineType type) {
        this.type = type;
    }
    public ReflineType getType() {
        return this.type;
    }

    public void setValue(String value) {
        this.value = value;
    }
    public String getValue() {
        return this.value;
    }

    public void setLabel(String text) {
        this.label = text;
    }
    public String getLabel() {
        return this.label;
    }

    public IXmlElement toXml() {
        IXmlElement node = XmlUtil.createNode("Refline");
        XmlUtil.writeAttrIntWhenExist(node, "measure", this.measure);
        // type must be non-null, because toPersistance is called on it directly.
        XmlUtil.writeAttrNotNull(node, "type", this.type.toPersistance());
        XmlUtil.writeAttrWhenExist(node, "value", this.value);
        XmlUtil.writeAttrWhenExist(node, "label", this.label);
        return node;
    }

    public void fromXml(IXmlElement node) throws PersistentModelParseException {
        Integer measure = XmlUtil.readAttrIntWhenExist(node, "measure");
        this.measure = (measure == null) ? 0 : measure;
        // A type attribute that readAttrNotNull rejects with NullException falls back to AVG; an
        // unrecognised name also becomes AVG through ReflineType.fromPersistance.
        try {
            String type = XmlUtil.readAttrNotNull(node, "type");
            this.type = ReflineType.fromPersistance(type);
        } catch (XmlUtil.NullException ex) {
            this.type = ReflineType.AVG;
        }
        // A missing value or label leaves the field null, replacing any earlier content.
        this.value = XmlUtil.readAttrWhenExist(node, "value");
        this.label = XmlUtil.readAttrWhenExist(node, "label");
    }

    public enum ReflineType {

        AVG,
        MEDIAN,
        CONST,
        ;

        public String toPersistance() {
            return this.name();
        }

        /**
         * Never throws; null or unknown names map to AVG.
         */
        public static ReflineType fromPersistance(String name) {
            try {
                return ReflineType.valueOf(name);
            } catch (Exception ex) {
                return ReflineType.AVG;
            }
        }
    }
}
