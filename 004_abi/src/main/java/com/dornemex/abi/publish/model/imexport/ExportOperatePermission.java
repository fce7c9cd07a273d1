/*
 * Carries one operation-level permission of a permission label through export and import. toXml
 * writes it as an OperatePermission element with three attributes, fromXml reads the same
 * attributes back, and toPO turns it into the stored OperatePermission object.
 */
package com.dornemex.abi.publish.model.imexport;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.publish.model.OperatePermission;

public class ExportOperatePermission {
    // 场景类型
    private String sceneType;
    // 操作类型
    private int operateType;
    // 无权限默认值
    private int noPermValue;

    public String getSceneType() {
        return sceneType;
    }

    public void setSceneType(String sceneType) {
        this.sceneType = sceneType;
    }

    public int getOperateType() {
        return operateType;
    }

    public void setOperateType(int operateType) {
        this.operateType = operateType;
    }

    public int getNoPermValue() {
        return noPermValue;
    }

    public void setNoPermValue(int noPermValue) {
        this.noPermValue = noPermValue;
    }

    /**
     * Integers are written as decimal strings, so operateType 3 becomes "3", which fromXml parses
     * back to 3.
     */
    public IXmlElement toXml() {
        IXmlElement operatePermissionElement = XmlUtil.createNode("OperatePermission");
        operatePermissionElement.setAttribute("sceneType", this.sceneType);
        operatePermissionElement.setAttribute("operateType", Integer.toString(this.operateType));
        operatePermissionElement.setAttribute("noPermValue", Integer.toString(this.noPermValue));
        return operatePermissionElement;
    }

    /**
     * Integer.parseInt throws NumberFormatException when an attribute value is null or not a
     * decimal integer, so malformed input stops the read after sceneType has already been set.
     */
    public void fromXml(IXmlElement xml, String version) {
        this.sceneType = xml.getAttribute("sceneType");
        this.operateType = Integer.parseInt(xml.getAttribute("operateType"));
        this.noPermValue = Integer.parseInt(xml.getAttribute("noPermValue"));
    }

    /**
     * The caller supplies the record id and the owning label id, because the XML carries neither.
     */
    public OperatePermission toPO(String dbID, String permLabelId) {
        OperatePermission operatePermission = new OperatePermission();
        operatePermission.setId(dbID);
        operatePermission.setPermLabelId(permLabelId);
        operatePermission.setSceneType(this.sceneType);
        operatePermission.setOperateType(this.operateType);
        operatePermission.setNoPermValue(this.noPermValue);
        return operatePermission;
    }
}
