/*
 * Holds publish information: role and user viewer id lists, permission label names, string fields
 * such as ids, names, path, theme and namespace, and an int target type. toXml writes these as
 * attributes of a publish child under a Data root, with the lists stored as JSON strings, and
 * fromXml reads the same attribute names back into the fields. Some fields can be reached under
 * two accessor names, such as getAnalysis and getAnasisy or the singular-named viewer list
 * accessors, and each pair acts on the same backing field.
 */
package com.dornemex.abi.imexport.model.po;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 发布信息po基类
 */
public abstract class AbstractPublishModel {
    /**
     * 被授权的角色查看者Id集(入口和门户)
     */
    private List<String> authorizedRoleViewerIds = new ArrayList<String>();
    /**
     * 被授权的用户查看者Id集(入口和门户)
     */
    private List<String> authorizedUserViewerIds = new ArrayList<String>();
    /**
     * 被授权的权限标签名称集(元数据)
     */
    private List<String> authorizedPermLabelNames = new ArrayList<String>();

	/**
	 * 发布Id
	 */
	private String publishId;
	
	/**
	 * 标签Id
	 */
	private String tagId;
	
	/**
	 * 来源
	 */
	private String source;
	
	/**
	 * 发布模式Id
	 */
	private String schemaId;
	
	/**
	 * 发布名称
	 */
	private String name;
	
	/**
	 * 目录名称
	 */
	private String path;
	
	/**
	 * 分析类型
	 */
	private String analysis;
	
	/**
	 * 携带的数据类型
	 */
	private String carryData;
	
	/**
	 * 发布目标类型
	 */
	private int publishTargetType;
	
	/**
	 * 主题名称
	 */
	private String themeName;
	
	/**
	 * 主题组名称
	 */
	private String themeGroupName;
	
	/**
	 * 主题类型
	 */
	private String themeType;
	
	/**
	 * 命名空间
	 */
	private String nameSpace;
	
	/**
	 * 所属组Id
	 */
	private String spaceId;
	
	/**
	 * 空间创建者Id
	 */
	private String spaceCreatorId;
	
	/**
	 * 修改者Id
	 */
	private String modifierId;

	/**
	 * 修改者Id
	 */
	public String getModifierId() {
		// modifierId, spaceId and spaceCreatorId are neither written by toXml nor read by fromXml,
		// so they are lost in an XML round trip.
		return modifierId;
	}

	/**
	 * 修改者Id
	 */
	public void setModifierId(String modifierId) {
		this.modifierId = modifierId;
	}

	/**
	 * 获取所属组Id
	 */
	public String getSpaceId() {
		return spaceId;
	}

	/**
	 * 设置所属组Id
	 */
	public void setSpaceId(String spaceId) {
		this.spaceId = spaceId;
	}

	/**
	 * 空间创建者Id
	 */
	public String getSpaceCreatorId() {
		return spaceCreatorId;
	}

	/**
	 * 空间创建者Id
	 */
	public void setSpaceCreatorId(String spaceCreatorId) {
		this.spaceCreatorId = spaceCreatorId;
	}

	/**
	 * 获得被授权的角色查看者Id(入口和门户)
	 * @return authorizedRoleViewerIds
	 */
	public List<String> getAuthorizedRoleViewerIds() {
	    // Returns the live list, so changes the caller makes show up in this model and in later
	    // toXml output.
	    return authorizedRoleViewerIds;
	}

	/**
	 * 设置被授权的角色查看者Id(入口和门户)
	 * @param authorizedRoleViewerIds 被授权的角色查看者Id
	 */
	public void setAuthorizedRoleViewerIds(List<String> authorizedRoleViewerIds) {
	    // Stores the reference as given. A null list makes toXml omit the attribute and makes
	    // addAuthorizedRoleViewerId throw NullPointerException.
	    this.authorizedRoleViewerIds = authorizedRoleViewerIds;
	}

	/**
	 * 获得被授权的用户查看者Id集(入口和门户)
	 * @return authorizedUserViewerIds
	 */
	public List<String> getAuthorizedUserViewerIds() {
	    return authorizedUserViewerIds;
	}

	/**
	 * 设置被授权的用户查看者Id集(入口和门户)
	 * @param authorizedUserViewerIds 被授权的用户查看者Id集
	 */
	public void setAuthorizedUserViewerIds(List<String> authorizedUserViewerIds) {
	    this.authorizedUserViewerIds = authorizedUserViewerIds;
	}

	/**
	 * 获得被授权的权限标签名称集(元数据)
	 * @return authorizedPermLabelNames
	 */
	public List<String> getAuthorizedPermLabelNames() {
	    return authorizedPermLabelNames;
	}

	/**
	 * 设置被授权的权限标签名称集(元数据)
	 * @param authorizedPermLabelNames 被授权的权限标签名称集
	 */
	public void setAuthorizedPermLabelNames(List<String> authorizedPermLabelNames) {
	    this.authorizedPermLabelNames = authorizedPermLabelNames;
	}

    /**
	 * 添加被授权的权限标签名称集(元数据)
	 * @param authorizedPermLabelName
	 *            被授权的权限标签名称
	 */
    public void addAuthorizedPermLabelNames(String authorizedPermLabelName) {
	// Appends without filtering duplicates to whichever list was last set or decoded by fromXml.
	this.authorizedPermLabelNames.add(authorizedPermLabelName);
    }

	/**
	 * 分析类型
	 * @return analysis
	 */
	public String getAnalysis() {
	    // Same field as getAnasisy.
	    return analysis;
	}

	/**
	 * @param analysis
	 *            set anasisy分析类型
	 */
	public void setAnalysis(String analysis) {
	    this.analysis = analysis;
	}

	/**
	 * @return authorizedRoleViewerIds 被授权的角色查看者Id
	 */
	public List<String> getAuthorizedRoleViewerId() {
	    // Returns the same list as getAuthorizedRoleViewerIds.
	    return authorizedRoleViewerIds;
	}

	/**
	 * @param authorizedRoleViewerId
	 *            set authorizedRoleViewerId
	 */
	public void addAuthorizedRoleViewerId(String authorizedRoleViewerId) {
	    // Adds to the same list that getAuthorizedRoleViewerIds returns.
	    this.authorizedRoleViewerIds.add(authorizedRoleViewerId);
	}

    /**
	 * @param authorizedRoleViewerIds
	 *            set authorizedRoleViewerId
	 */
    public void setAuthorizedRoleViewerId(List<String> authorizedRoleViewerIds) {
	// Same effect as setAuthorizedRoleViewerIds.
	this.authorizedRoleViewerIds = authorizedRoleViewerIds;
    }

    /**
	 * @return authorizedUserViewerIds 被授权的用户查看者Id
	 */
    public List<String> getAuthorizedUserViewerId() {
	// Same list as getAuthorizedUserViewerIds.
	return authorizedUserViewerIds;
    }

	/**
	 * @param authorizedUserViewerId set authorizedUserViewerId
	 */
	public void addAuthorizedUserViewerId(String authorizedUserViewerId) {
	    // Adds to the same list that getAuthorizedUserViewerIds returns, without filtering
	    // duplicates.
	    this.authorizedUserViewerIds.add(authorizedUserViewerId);
	}

	/**
	 * @param authorizedUserViewerIds set authorizedUserViewerIds
	 */
	public void setAuthorizedUserViewerId(List<String> authorizedUserViewerIds) {
	    // Same effect as setAuthorizedUserViewerIds.
	    this.authorizedUserViewerIds = authorizedUserViewerIds;
	}

	/**
	 * 发布Id
	 * @return
	 */
	public String getPublishId() {
		return publishId;
	}

	/**
	 * 发布Id
	 * @param publishId
	 */
	public void setPublishId(String publishId) {
		this.publishId = publishId;
	}

	/**
	 * 标签Id
	 * @return
	 */
	public String getTagId() {
		return tagId;
	}

	/**
	 * 标签Id
	 * @param tagId
	 */
	public void setTagId(String tagId) {
		this.tagId = tagId;
	}

	/**
	 * 来源
	 * @return
	 */
	public String getSource() {
		return source;
	}

	/**
	 * 来源
	 * @param source
	 */
	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * 发布模式Id
	 * @return
	 */
	public String getSchemaId() {
		return schemaId;
	}

	/**
	 * 发布模式Id
	 * @param schemaId
	 */
	public void setSchemaId(String schemaId) {
		this.schemaId = schemaId;
	}

	/**
	 * 发布名称
	 * @return
	 */
	public String getName() {
		return name;
	}

	/**
	 * 发布名称
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 目录名称
	 * @return
	 */
	public String getPath() {
		return path;
	}

	/**
	 * 目录名称
	 * @param path
	 */
	public void setPath(String path) {
		this.path = path;
	}

	public String getAnasisy() {
		// Alias of getAnalysis; the spelling matches the XML attribute name anasisy.
		return analysis;
	}

	public void setAnasisy(String analysis) {
		this.analysis = analysis;
	}

	public String getCarryData() {
		return carryData;
	}

	public void setCarryData(String carryData) {
		this.carryData = carryData;
	}

	public int getPublishTargetType() {
		// Holds 0 until set, and toXml writes that 0 as well.
		return publishTargetType;
	}

	public void setPublishTargetType(int publishTargetType) {
		this.publishTargetType = publishTargetType;
	}

	public String getThemeName() {
		return themeName;
	}

	public void setThemeName(String themeName) {
		this.themeName = themeName;
	}

	public String getThemeGroupName() {
		return themeGroupName;
	}

	public void setThemeGroupName(String themeGroupName) {
		this.themeGroupName = themeGroupName;
	}

	public String getThemeType() {
		return themeType;
	}

	public void setThemeType(String themeType) {
		this.themeType = themeType;
	}

	/**
	 * 转换成xml表达形式的文件
	 * @return
	 */
	public IXmlElement toXml() {
		// The result is a Data root holding a single publish element, and each non-null field
		// becomes one attribute of it.
		IXmlElement xml = XmlUtil.createNode("Data");
		IXmlElement node = XmlUtil.createNode("publish");

		// The lists are stored as JSON text. A null list is skipped, while an empty list is still
		// written.
		if (authorizedRoleViewerIds != null) {
			node.setAttribute("authorizedRoleViewerId", JsonUtil.encodeToString(authorizedRoleViewerIds));
        }
        if (authorizedUserViewerIds != null) {
            node.setAttribute("authorizedUserViewerId", JsonUtil.encodeToString(authorizedUserViewerIds));
        }
		if (authorizedPermLabelNames != null) {
		    node.setAttribute("authorizedPermLabelNames", JsonUtil.encodeToString(authorizedPermLabelNames));
        }
		if (publishId != null) {
			node.setAttribute("publishId", publishId);
		}
		if (tagId != null) {
			node.setAttribute("tagId", tagId);
		}
		if (source != null) {
			node.setAttribute("source", source);
		}
		if (schemaId != null) {
			node.setAttribute("schemaId", schemaId);
		}
		if (name != null) {
			node.setAttribute("name",name);
		}
		if (path != null) {
			node.setAttribute("path", path);
		}
		if (analysis != null) {
			node.setAttribute("anasisy", analysis);
		}
		if (carryData != null) {
			node.setAttribute("carryData", carryData);
		}
		// Integer.valueOf never returns null, so publishTargetType is written on every call, which
		// gives fromXml's parseInt a value to read.
		if (Integer.valueOf(publishTargetType) != null) {
			node.setAttribute("publishTargetType", String.valueOf(publishTargetType));
		}
		if (themeName != null) {
			node.setAttribute("themeName",themeName);
		}
		if (themeGroupName != null) {
			// String.valueOf of a non-null String returns the same text.
			node.setAttribute("themeGroupName", String.valueOf(themeGroupName));
		}
		if (themeType != null) {
			node.setAttribute("themeType", themeType);
		}
		if (nameSpace != null) {
            node.setAttribute("nameSpace", nameSpace);
        }
		xml.addChild(node);
		return xml;
	}

	/**
	 * 从xml表达形式读取发布信息
	 * @param xml
	 */
	@SuppressWarnings("unchecked")
	public void fromXml(IXmlElement xml){
		IXmlElement node = xml.getChild("publish");
		// The argument is the Data element from toXml, not the publish node itself. The role and
		// user lists take whatever decoding returns for their attributes, with no fallback.
		List<String> authorizedRoleViewerIds = (List<String>) JsonUtil.decodeFromString(node.getAttribute("authorizedRoleViewerId"), List.class);
        List<String> authorizedUserViewerIds = (List<String>) JsonUtil.decodeFromString(node.getAttribute("authorizedUserViewerId"), List.class);
        String authorizedPermLabelId = node.getAttribute("authorizedPermLabelNames");
        List<String> authorizedPermLabelIds = null;
        // When the permission label attribute is absent, an empty list is used so that
        // addAuthorizedPermLabelNames can still append.
        if (authorizedPermLabelId != null){
            authorizedPermLabelIds = (List<String>) JsonUtil.decodeFromString(authorizedPermLabelId, List.class);
        }else {
            authorizedPermLabelIds = new ArrayList<String>(1);
        }
        // All three lists are replaced rather than merged, which drops any values added before the
        // call.
        this.authorizedPermLabelNames = authorizedPermLabelIds;
        this.authorizedRoleViewerIds = authorizedRoleViewerIds;
        this.authorizedUserViewerIds = authorizedUserViewerIds;

		// Each string field is overwritten from its attribute, so no earlier value survives a
		// call.
		publishId = node.getAttribute("publishId");
		tagId = node.getAttribute("tagId");
		source = node.getAttribute("source");
		schemaId = node.getAttribute("schemaId");
		name = node.getAttribute("name");
		path = node.getAttribute("path");
		// Reads the anasisy spelling that toXml writes.
		analysis = node.getAttribute("anasisy");
		carryData = node.getAttribute("carryData");
		// Throws NumberFormatException if the attribute is missing or is not an integer.
		publishTargetType = Integer.parseInt(node.getAttribute("publishTargetType"));
		themeName = (node.getAttribute("themeName"));
		themeGroupName = (node.getAttribute("themeGroupName"));
		themeType = (node.getAttribute("themeType"));
		nameSpace = node.getAttribute("nameSpace");
	}

    /**
     * @return the nameSpace
     */
    public String getNameSpace() {
        return nameSpace;
    }

    /**
     * @param nameSpace the nameSpace to set
     */
    public void setNameSpace(String nameSpace) {
        this.nameSpace = nameSpace;
    }
}
