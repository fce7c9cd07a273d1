/*
 * Holds the settings of a free-form ECharts container: a list of code references identified by
 * uid, a data pretreatment script and an option string. toXmlMore and fromXmlMore store the
 * references as Code children of a References node and the two scripts as CDATA children.
 * toRenderAttr passes on only the two scripts. The reference list is created lazily, and
 * getOutsideReferences stamps every reference with the "Code" type before handing the list out.
 */
package com.dornemex.abi.core.model.analysis.square.chart.property;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 扩展自由图表容器属性。
 */
public class EChartsDisplayerChartProperty extends AbstractChartProperty {

    /**
     * Null until first needed; the private getOutsideReferenceList creates it on demand.
     */
    private List<OutsideReference> codeRefs;

    private String pretreat; /* 数据预处理函数 */

    private String option; /* 图形参数 */

    /**
     * Returns the field list itself, so changes made by callers affect what toXmlMore writes. The
     * type is reset to "Code" on every call because the XML keeps only the uid.
     */
    public List<OutsideReference> getOutsideReferences() {
        // Called for its side effect, so makeSureOutsideReferenceType never loops over a null
        // list.
        getOutsideReferenceList();
        makeSureOutsideReferenceType();
        return codeRefs;
    }

    private List<OutsideReference> getOutsideReferenceList() {
        if (codeRefs == null)
            codeRefs = new ArrayList<OutsideReference>();
        return codeRefs;
    }

    private void makeSureOutsideReferenceType() {
        for (OutsideReference ref : codeRefs) {
            ref.setRefType("Code");
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void toXmlMore(IXmlElement node) {
        IXmlElement nodeRefs = XmlUtil.createNode("References");
        for (OutsideReference ref : getOutsideReferenceList()) {
            // Only the uid is persisted; the reference type is implied by the Code element name.
            IXmlElement nodeRef = XmlUtil.createNode("Code");

            XmlUtil.writeAttrWhenExist(nodeRef, "uid", ref.getUid());

            nodeRefs.addChild(nodeRef);
        }
        node.addChild(nodeRefs);

        // An absent script writes no child, and fromXmlMore reads a missing child back as null.
        if (pretreat != null) {
            IXmlElement nodePretreat = XmlUtil.createNode("Pretreat");
            XmlUtil.addCdata(nodePretreat, pretreat);
            node.addChild(nodePretreat);
        }

        if (option != null) {
            IXmlElement nodeOption = XmlUtil.createNode("Option");
            XmlUtil.addCdata(nodeOption, option);
            node.addChild(nodeOption);
        }
    }

    @Override
    protected void fromXmlMore(IXmlElement node)
            throws PersistentModelParseException {
        IXmlElement nodeRefs = XmlUtil.getChild(node, "References");
        // Code children without a uid are dropped; references that are read are appended after any
        // already held.
        List<IXmlElement> refNodes = XmlUtil.getChildren(nodeRefs, "Code");
        for (IXmlElement nodeRef : refNodes) {
            String uid = XmlUtil.readAttrWhenExist(nodeRef, "uid");

            if (uid != null) {
                OutsideReference ref = new OutsideReference();
                ref.setUid(uid);

                getOutsideReferenceList().add(ref);
            }
        }

        IXmlElement nodePretreat = XmlUtil.getChild(node, "Pretreat");
        pretreat = nodePretreat == null ? null : XmlUtil.getCdata(nodePretreat);

        IXmlElement nodeOption = XmlUtil.getChild(node, "Option");
        option = nodeOption == null ? null : XmlUtil.getCdata(nodeOption);
    }

    @Override
    public Map<String, Object> toRenderAttr() {
        Map<String, Object> attr = new HashMap<String, Object>();
        attr.put("pretreatCode", pretreat);
        attr.put("optionString", option);

        return attr;
    }

}
