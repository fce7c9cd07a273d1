/*
 * Publication view object for the mobile light app, extending PublishVO with analysis details,
 * flags and a display path. It can fill itself from a loosely typed analysis map. fromAnalysis
 * copies known keys into fields and joins a list of path segments into fullPathName, while
 * getFullPathName falls back to the directory name when no path was set.
 */
package com.dornemex.abi.publish.target.lapp.model;

import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.publish.model.PublishVO;
import com.dornemex.abi.publish.thumbnail.model.ThumbnailInfo;
import com.dornemex.abi.util.IPublishDetailProvider;
import com.dornemex.abi.util.StringUtils;

import java.util.ArrayList;
import java.util.Map;

/**
 * 
 * 轻应用发布vo
 * 
 */
public class LappPublishVO extends PublishVO implements IPublishDetailProvider {

	private ThumbnailInfo thumbnailInfo; // 缩略图

	private boolean deleted;

	private boolean demo;

	private String directoryName;

	private boolean favorite;

	/**
	 * 轻应用报表对应ID
	 */
	private String analysisId;

	private boolean landscape;

	private String analysisName;

	private String parentId;

	private String publishId;

	private String seq;

	/** 全路径名称 */
	private String fullPathName;

    private String publishName;
    
    
    /**
     * 是否已移交
     */
    private boolean hasBeenHandedOver;

	public ThumbnailInfo getThumbnailInfo() {
		return thumbnailInfo;
	}

	public void setThumbnailInfo(ThumbnailInfo thumbnailInfo) {
		this.thumbnailInfo = thumbnailInfo;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public boolean isDemo() {
		return demo;
	}

	public void setDemo(boolean demo) {
		this.demo = demo;
	}

	public String getDirectoryName() {
		return directoryName;
	}

	public void setDirectoryName(String directoryName) {
		this.directoryName = directoryName;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public String getAnalysisId() {
		return analysisId;
	}

	public void setAnalysisId(String analysisId) {
		this.analysisId = analysisId;
	}

	public boolean isLandscape() {
		return landscape;
	}

	public void setLandscape(boolean landscape) {
		this.landscape = landscape;
	}

	public String getAnalysisName() {
		return analysisName;
	}

	public void setAnalysisName(String analysisName) {
		this.analysisName = analysisName;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getPublishId() {
		return publishId;
	}

	public void setPublishId(String publishId) {
		this.publishId = publishId;
	}

	public String getSeq() {
		return seq;
	}

	public void setSeq(String seq) {
		this.seq = seq;
	}

	/**
	 * Built on first read and then cached: with no path set and directoryName "Sales", it is the
	 * localized light-app label, " : ", then "Sales". Later changes to directoryName are not
	 * reflected.
	 */
	public String getFullPathName() {
		if (fullPathName == null) {
			fullPathName = Messages.getMLS("lightapp", "移动轻应用", Messages.ProjectName.ABI_THEME) + " : " + directoryName;
		}
		return fullPathName;
	}
	
	public void setPublishName(String publishName) {
        this.publishName = publishName;
    }
    
    public String getPublishName() {
        return publishName;
    }

	public void setFullPathName(String fullPathName) {
		this.fullPathName = fullPathName;
	}

	
	public void setHasBeenHandedOver(boolean hasBeenHandedOver) {
		this.hasBeenHandedOver = hasBeenHandedOver;
	}

	public boolean isHasBeenHandedOver() {
		return hasBeenHandedOver;
	}

	/**
	 * 从分析信息Map组装成实体
	 * 
	 * @param analysis
	 */
	@SuppressWarnings("unchecked")
	public void fromAnalysis(Map<String, Object> analysis) {
		// A null or empty map leaves every field as it was.
		if (analysis == null || analysis.isEmpty()) {
			return;
		}
		// The boolean keys must hold Boolean values; unboxing null throws NullPointerException and
		// any other type throws ClassCastException.
		this.deleted = (Boolean) analysis.get("deleted");
		this.demo = (Boolean) analysis.get("demo");
		this.directoryName = (String) analysis.get("directoryName");
		this.favorite = (Boolean) analysis.get("favorite");
		this.analysisId = (String) analysis.get("id");
		this.landscape = (Boolean) analysis.get("landscape");
		this.analysisName = (String) analysis.get("analysisName");
		this.parentId = (String) analysis.get("parentId");
		this.publishId = (String) analysis.get("publishId");
		this.seq = (String) analysis.get("seq");
		// name is the field inherited from PublishVO.
		this.name = (String) analysis.get("name");
		// The segments must arrive as an ArrayList and must not be null whenever publishId is
		// non-empty.
		ArrayList<String> fullPathName = (ArrayList<String>) analysis.get("fullPathName");
		// Without a publishId, any earlier fullPathName stays, and getFullPathName may derive one
		// from directoryName later.
		if (StringUtils.isNotEmpty(publishId)) {
			StringBuilder sb = new StringBuilder().append(Messages.getMLS("lightapp", "移动轻应用", Messages.ProjectName.ABI_THEME))
					.append(" : ");
			// Segments are joined with "/" and no trailing slash: ["Reports", "Q1"] gives the
			// label, " : ", then "Reports/Q1". An empty list leaves only the label and separator.
			for (int j = 0; j < fullPathName.size(); j++) {
				sb.append(fullPathName.get(j));
				if (j < fullPathName.size() - 1) {
					sb.append("/");
				}
			}
			this.fullPathName = sb.toString();
		}

	}
}
