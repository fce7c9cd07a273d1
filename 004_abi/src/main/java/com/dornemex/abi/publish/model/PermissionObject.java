/*
 * Pairs a PermissionInfo with a viewer name and converts it to and from an AuthorizedId XML
 * element. The element's type attribute holds the PermissionTypeEnum name and its value attribute
 * holds the viewer id.
 */
package com.dornemex.abi.publish.model;

import com.dornemex.abi.common.exception.IntegratedRuntimeException;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.StringUtils;

public class PermissionObject {

    private PermissionInfo permissionInfo;

    private String viewerName;

    public PermissionInfo getPermissionInfo() {
        return this.permissionInfo;
    }

    public void setPermissionInfo(PermissionInfo permissionInfo) {
        this.permissionInfo = permissionInfo;
    }

    public String getViewerName() {
        return this.viewerName;
    }

    public void setViewerName(String viewerName) {
        this.viewerName = viewerName;
    }

    public IXmlElement toXml() throws IntegratedRuntimeException {
        IXmlElement authorizedIdElement = XmlUtil.createNode("AuthorizedId");
        // permissionInfo must be set first; an int type with no matching constant makes
        // getSchemaTypeEnum throw UnsupportedOperationException.
        PermissionTypeEnum permissionTypeEnum = PermissionTypeEnum.getSchemaTypeEnum(this.permissionInfo.getType());
        authorizedIdElement.setAttribute("type", permissionTypeEnum.name());
        authorizedIdElement.setAttribute("value", this.permissionInfo.getViewerId());
        // For example, type 1, viewer "r1" and no name give AuthorizedId type="role" value="r1"
        // name="".
        authorizedIdElement.setAttribute("name", StringUtils.isNotEmpty(this.viewerName) ? this.viewerName : "");
        return authorizedIdElement;
    }

    /**
     * Role and user ids are resolved to names through IntegratedHelper; a permission label id is
     * returned as its own name, and every other type gives an empty string.
     */
    private String getPermissionName(String viewerId, PermissionTypeEnum permissionTypeEnum) throws IntegratedRuntimeException {
        if (permissionTypeEnum == PermissionTypeEnum.role) {
            return IntegratedHelper.getRoleName(viewerId);
        }

        if (permissionTypeEnum == PermissionTypeEnum.user) {
            return IntegratedHelper.getUserName(viewerId);
        }

        if (permissionTypeEnum == PermissionTypeEnum.perm_label) {
            return viewerId;
        }

        return "";
    }

    public void fromXml(IXmlElement authorizedIdElement, String type, String version) {
        this.permissionInfo = new PermissionInfo();
        // Replaces any previous permissionInfo. The type attribute must be an exact constant name
        // such as "role", or valueOf throws IllegalArgumentException.
        this.permissionInfo.setType(PermissionTypeEnum.valueOf(authorizedIdElement.getAttribute("type")).getType());
        this.permissionInfo.setViewerId(authorizedIdElement.getAttribute("value"));
        this.viewerName = authorizedIdElement.getAttribute("name");
    }
}
