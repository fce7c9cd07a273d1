/*
 * Represents one permission label in an export package and converts it to and from a
 * PermissionLabel XML element. toXml writes the label name as an attribute and nests each
 * operation permission's own element under OperatePermissions. It stores the role and user id
 * lists as JSON text in the value attribute of RoleIds and UserIds. fromXml reverses this and
 * passes the package version down to each operation permission. spaceId and strategy are only held
 * here, and neither method writes or reads them.
 */
package com.dornemex.abi.publish.model.imexport;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

public class ExportPermissionLabel {

    private String spaceId;
    private String labelName;
    private String strategy;

    private List<ExportOperatePermission> operatePermissions;
    /**
     * Starts as an empty list, so toXml emits a RoleIds element even when no roles were added;
     * only a null passed to setRoleIds leaves the element out, and userIds behaves the same way.
     */
    private List<String> roleIds = new ArrayList<>();

    private List<String> userIds = new ArrayList<>();

    public String getStrategy() {
        return strategy;
    }

    public void setStrategy(String strategy) {
        this.strategy = strategy;
    }

    public String getSpaceId() {
        return spaceId;
    }

    public void setSpaceId(String spaceId) {
        this.spaceId = spaceId;
    }

    public String getLabelName() {
        return labelName;
    }

    public void setLabelName(String labelName) {
        this.labelName = labelName;
    }

    public List<ExportOperatePermission> getOperatePermissions() {
        return operatePermissions;
    }

    public void setOperatePermissions(List<ExportOperatePermission> operatePermissions) {
        this.operatePermissions = operatePermissions;
    }

    public List<String> getRoleIds() {
        return roleIds;
    }

    public void setRoleIds(List<String> roleIds) {
        this.roleIds = roleIds;
    }

    public List<String> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<String> userIds) {
        this.userIds = userIds;
    }

    public IXmlElement toXml() {
        final IXmlElement xml = XmlUtil.createNode("PermissionLabel");
        xml.setAttribute("labelName", labelName);

        // 操作级权限
        if (CollectionUtils.isNotEmpty(operatePermissions)) {
            // Children are added in list order, so fromXml rebuilds the permissions in the same
            // order.
            IXmlElement operatePermissionsElement = XmlUtil.createNode("OperatePermissions");
            for (int i = 0; i < operatePermissions.size(); i++) {
                operatePermissionsElement.addChild(operatePermissions.get(i).toXml());
            }
            xml.addChild(operatePermissionsElement);
        }
        // 角色信息
        if (roleIds != null) {
            // Checked only for null, unlike the operation permissions, so an empty list is still
            // encoded and written.
            IXmlElement roleIdsElement = XmlUtil.createNode("RoleIds");
            roleIdsElement.setAttribute("value", JsonUtil.encodeToString(roleIds));
            xml.addChild(roleIdsElement);
        }
        // 用户信息
        if (userIds != null) {
            IXmlElement userIdsElement = XmlUtil.createNode("UserIds");
            userIdsElement.setAttribute("value", JsonUtil.encodeToString(userIds));
            xml.addChild(userIdsElement);
        }
        return xml;
    }

    /**
     * Each list is replaced only when its child element is present; otherwise the field keeps its
     * current value, which on a new instance is an empty list for roles and users and null for
     * operation permissions.
     */
    public void fromXml(IXmlElement xml, String version) {
        labelName = xml.getAttribute("labelName");
        // 角色信息
        IXmlElement roleIdsElement = xml.getChild("RoleIds");
        if (roleIdsElement != null) {
            this.roleIds = JsonUtil.decodeFromStringToList(roleIdsElement.getAttribute("value"), String.class);
        }
        // 用户信息
        IXmlElement userIdsElement = xml.getChild("UserIds");
        if (userIdsElement != null) {
            this.userIds = JsonUtil.decodeFromStringToList(userIdsElement.getAttribute("value"), String.class);
        }
        // 操作级权限
        IXmlElement operatePermissionsElement = xml.getChild("OperatePermissions");
        if (operatePermissionsElement != null) {
            // Every child is read as an operation permission whatever its tag name, and the list
            // is sized to the child count.
            List<IXmlElement> operatePermElements = operatePermissionsElement.getChildren();
            operatePermissions = new ArrayList<>(operatePermElements.size());
            for (int i = 0; i < operatePermElements.size(); i++) {
                ExportOperatePermission exportOperatePermission = new ExportOperatePermission();
                exportOperatePermission.fromXml(operatePermElements.get(i), version);
                operatePermissions.add(exportOperatePermission);
            }
        }

    }
}
