/*
 * Holds one group node of an analysis-center tree: up to four level id and name pairs, a list of
 * merge relation ids, and child nodes typed as AbstractQingCenterVO, so groups and other nodes can
 * nest. The merge id and child lists start as null and are created on the first add.
 * getFullPathName joins the level names into a display path, puts a localized label in front, and
 * caches the result. Publish name, target type and hand-over flag are plain fields kept for
 * IPublishDetailProvider.
 */
package com.dornemex.abi.publish.target.analysiscenter.model;

import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.util.IPublishDetailProvider;
import com.dornemex.abi.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class QingCenterGroupVO extends AbstractQingCenterVO implements IPublishDetailProvider {
	private String levelId1;
	private String levelName1;
	private String levelId2;
	private String levelName2;
	private String levelId3;
	private String levelName3;
	private String levelId4;
	private String levelName4;
	/**
	 * Cache for getFullPathName; a null or empty value makes the next call rebuild it, and no
	 * setter here writes it.
	 */
	private String fullPathName;
	/**
	 * 合并关系id
	 */
	private List<String> mergeRelationIds;
	
	/**
	 * 用于存储子节点VO对象
	 */
	private List<AbstractQingCenterVO> children;

	public String getLevelId1() {
		return levelId1;
	}

	public void setLevelId1(String levelId1) {
		this.levelId1 = levelId1;
	}

	public String getLevelId2() {
		return levelId2;
	}

	public void setLevelId2(String levelId2) {
		this.levelId2 = levelId2;
	}

	public String getLevelId3() {
		return levelId3;
	}

	public void setLevelId3(String levelId3) {
		this.levelId3 = levelId3;
	}

	public String getLevelId4() {
		return levelId4;
	}

	public void setLevelId4(String levelId4) {
		this.levelId4 = levelId4;
	}

	public String getLevelName1() {
		return levelName1;
	}

	public void setLevelName1(String levelName1) {
		this.levelName1 = levelName1;
	}

	public String getLevelName2() {
		return levelName2;
	}

	public void setLevelName2(String levelName2) {
		this.levelName2 = levelName2;
	}

	public String getLevelName3() {
		return levelName3;
	}

	public void setLevelName3(String levelName3) {
		this.levelName3 = levelName3;
	}

	public String getLevelName4() {
		return levelName4;
	}

	public void setLevelName4(String levelName4) {
		this.levelName4 = levelName4;
	}

	public List<String> getMergeRelationIds() {
		return mergeRelationIds;
	}

	public void setMergeRelationIds(List<String> mergeRelationIds) {
		this.mergeRelationIds = mergeRelationIds;
	}
	
	/**
	 * Creates the list on first use, so getMergeRelationIds returns null until this or the setter
	 * runs; duplicate ids are appended again.
	 */
	public void addMergeRelationId(String id) {
		if(mergeRelationIds == null) {
			mergeRelationIds = new ArrayList<>();
		}
		mergeRelationIds.add(id);
	}

	public List<AbstractQingCenterVO> getChildren() {
		return children;
	}

	public void setChildren(List<AbstractQingCenterVO> children) {
		this.children = children;
	}
	
	/**
	 * Adds one child per call, creating the list on first use; until then getChildren returns
	 * null.
	 */
	public void addChildren(AbstractQingCenterVO qingCenterVO) {
		if(children == null) {
			children = new ArrayList<AbstractQingCenterVO>();
		}
		children.add(qingCenterVO);
	}

	/**
	 * Appends each non-null level name in order 1 to 4, joined with "/"; for example, names "A"
	 * and "B" with levels 3 and 4 null give "label : A/B". If levelName1 is null but levelName2 is
	 * "B", the path starts with "/", giving "/B". Empty names are still appended. Once built, the
	 * value is cached, so later level-name setters do not change the result.
	 */
	@Override
	public String getFullPathName() {
		if(StringUtils.isEmpty(fullPathName)) {
			String pathName = "";
			if(levelName1 != null) {
				pathName += levelName1;
			}
			if(levelName2 != null) {
				pathName += "/" + levelName2;
			}
			if(levelName3 != null) {
				pathName += "/" + levelName3;
			}
			if(levelName4 != null) {
				pathName += "/" + levelName4;
			}
			// The label comes from Messages by key, with a built-in default string and the
			// ABI_THEME project name.
			fullPathName = Messages.getMLS("qingAnalysisCenter", "\u6570\u636e\u5de5\u4f5c\u53f0\u9605\u89c8\u5939",
					Messages.ProjectName.ABI_THEME) + " : " + pathName ;
		}
		return fullPathName;
	}

	  /**
	   * These three fields only back the IPublishDetailProvider accessors below.
	   */
	  private String publishName;
	    private int publishTargetType;

	    private boolean hasBeenHandedOver;

	    @Override
	    public void setPublishName(String publishName) {
	        this.publishName = publishName;
	    }

	    @Override
	    public String getPublishName() {
	        return publishName;
	    }

	    @Override
	    public void setPublishTargetType(int publishTargetType) {
	        this.publishTargetType = publishTargetType;
	    }

	    @Override
	    public int getPublishTargetType() {
	        return publishTargetType;
	    }

	    @Override
	    public void setHasBeenHandedOver(boolean hasBeenHandedOver) {
	        this.hasBeenHandedOver = hasBeenHandedOver;
	    }

	    @Override
	    public boolean isHasBeenHandedOver() {
	        return hasBeenHandedOver;
	    }

}
