/*
 * Map metadata for export, extending MapVO with a folder id, a strategy and the group's namespace.
 * toXml writes a Data root with a version attribute holding one map element; it adds an attribute
 * for each field that is not null and puts the description in as CDATA text. fromXml reads that
 * element back through the inherited setters. Strategy is neither written nor read, and
 * mapGroupNameSpace is written but not read.
 */
package com.dornemex.abi.map.imexport.model;

import com.dornemex.abi.common.namespace.NameSpace;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.map.model.MapType;
import com.dornemex.abi.map.model.MapVO;

/**
 * 
 * <pre>
 * Description: 导出的map信息
 * </pre>
 */

public class ExportMapModel extends MapVO {

	private String VERSION = "20200427";

	private String mapFloderUuid;

	private String strategy;

    private String mapGroupNameSpace;
    
    public IXmlElement toXml() {

		IXmlElement xml = XmlUtil.createNode("Data");
		xml.setAttribute("version", VERSION);

		IXmlElement node = XmlUtil.createNode(ExportConstant.MAP);
		if (getMapId() != null) {
			node.setAttribute("mapId", getMapId());
		}
		if (getMapName() != null) {
			node.setAttribute("mapName", getMapName());
		}
		if (getMapDescription() != null) {
			// The description goes into the element text as CDATA rather than an attribute, so
			// markup inside it is kept; fromXml gets it back through getText.
			XmlUtil.addCdata(node, getMapDescription());
		}
		// Namespace and group namespace are written with no null check, unlike the other
		// attributes, since both pass through NameSpace.getNameSpace first.
		node.setAttribute("nameSpace", NameSpace.getNameSpace(getNameSpace()).toString());
		if (getMapType() != null) {
			node.setAttribute("mapType", getMapType().toString());
		}
		if (getVersion() != null) {
			node.setAttribute("version", getVersion());
		}
		if (getMapGroupName() != null) {
			node.setAttribute("mapGroupName", getMapGroupName());
		}
		if (getMapGroupId() != null) {
			node.setAttribute("mapGroupId", getMapGroupId());
		}
		if (getMapFloderUuid() != null) {
			node.setAttribute("mapFloderUuid", getMapFloderUuid());
		}
        if (getCreateDate() != null) {
            node.setAttribute("createDate", getCreateDate());
        }
        node.setAttribute("mapGroupNameSpace", NameSpace.getNameSpace(mapGroupNameSpace).toString());
		xml.addChild(node);

		return xml;
	}

	public void fromXml(IXmlElement xml) {

		IXmlElement node = xml.getChild(ExportConstant.MAP);

		setMapId(node.getAttribute("mapId"));
		setMapName(node.getAttribute("mapName"));
		// A mapDesc attribute, when present, takes precedence over the element text; toXml never
		// writes that attribute, so this class's own output is read from the CDATA text.
		String mapDesc = node.getAttribute("mapDesc");
		if (mapDesc == null) {
			mapDesc = node.getText();
		}
		setMapDescription(mapDesc);
		setMapGroupName(node.getAttribute("mapGroupName"));
		setMapType(MapType.valueOf(node.getAttribute("mapType")));
		setVersion(node.getAttribute("version"));

		setNameSpace(NameSpace.valueOf(node.getAttribute("nameSpace")).toString());

		setMapFloderUuid(node.getAttribute("mapFloderUuid"));
		setMapGroupId(node.getAttribute("mapGroupId"));

		setCreateDate(node.getAttribute("createDate"));
	}

	public String getMapFloderUuid() {
		return mapFloderUuid;
	}

	public void setMapFloderUuid(String mapFloderUuid) {
		this.mapFloderUuid = mapFloderUuid;
	}

	public String getStrategy() {
		return strategy;
	}

	public void setStrategy(String strategy) {
		this.strategy = strategy;
	}

    public String getMapGroupNameSpace() {
        return mapGroupNameSpace;
    }

    public void setMapGroupNameSpace(String mapGroupNameSpace) {
        this.mapGroupNameSpace = mapGroupNameSpace;
    }
    
    /**
     * Joins group and map name with a slash: group Sales and map Q1 give Sales/Q1, and a null part
     * appears as the text null.
     */
    public String getMapPath() {
        return this.getMapGroupName() + "/" + this.getMapName();
    }
}
