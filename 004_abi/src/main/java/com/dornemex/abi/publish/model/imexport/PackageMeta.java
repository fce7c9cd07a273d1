/*
 * Builds and reads the root Meta element of a permission-label export package. toXml stamps the
 * element with a fixed type and the current format version, then nests each label's XML under
 * PermissionLabels. fromXml takes the version from the element being read and passes it to every
 * label, which passes it on to its operation permissions.
 */
package com.dornemex.abi.publish.model.imexport;

import com.dornemex.abi.common.exception.IntegratedRuntimeException;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class PackageMeta {
    /**
     * Written on export only; import uses whatever version the file carries rather than this
     * constant.
     */
    public static final String VERSION = "20250214";

    private static final String TYPE = "permissionLabel";

    private List<ExportPermissionLabel> exportPermissionLabels;

    public List<ExportPermissionLabel> getExportPermissionLabels() {
        return exportPermissionLabels;
    }

    public void setExportPermissionLabels(List<ExportPermissionLabel> exportPermissionLabels) {
        this.exportPermissionLabels = exportPermissionLabels;
    }

    public IXmlElement toXml() throws IntegratedRuntimeException {
        final IXmlElement metaElement = XmlUtil.createNode("Meta");
        metaElement.setAttribute("type", TYPE);
        metaElement.setAttribute("version", VERSION);
        // With no labels, the Meta element has no PermissionLabels child at all.
        if (CollectionUtils.isNotEmpty(exportPermissionLabels)) {
            IXmlElement permissionLabelsElement = XmlUtil.createNode("PermissionLabels");
            for (int i = 0; i < exportPermissionLabels.size(); i++) {
                permissionLabelsElement.addChild(exportPermissionLabels.get(i).toXml());
            }
            metaElement.addChild(permissionLabelsElement);
        }
        return metaElement;
    }

    public void fromXml(IXmlElement metaElement) {
        final IXmlElement permissionLabelsElement = metaElement.getChild("PermissionLabels");
        String version = metaElement.getAttribute("version");
        // The type attribute is not checked here. When PermissionLabels is absent or has no
        // children, the label list is left as it was, which is null on a new instance.
        if (permissionLabelsElement != null && permissionLabelsElement.hasChildren()) {
            List<IXmlElement> permLabelElements = permissionLabelsElement.getChildren();
            exportPermissionLabels = new ArrayList<>(permLabelElements.size());
            for (int i = 0; i < permLabelElements.size(); i++) {
                ExportPermissionLabel permissionLabel = new ExportPermissionLabel();
                permissionLabel.fromXml(permLabelElements.get(i), version);
                exportPermissionLabels.add(permissionLabel);
            }
        }
    }
}
