/*
 * Adds card-only data to the publish view object: image path, description, a card info id, and
 * hide flags and sort orders that are kept apart for personal groups and for the directory tree.
 * toPO builds a CardPO to be saved from these fields and the inherited publish fields, and records
 * the given userId as creator.
 */
package com.dornemex.abi.publish.target.card.model;

import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.publish.model.PublishVO;

import java.util.Date;

public class CardVO extends PublishVO {
    private String imagePath;
    private String cardDesc;
    /**
     * cardInfoId, the hide flags and the two order values are not copied by toPO.
     */
    private String cardInfoId;

    //个人空间隐藏
    private boolean hideInPersonGroup;
    //目录树选择时隐藏
    private boolean hideInDirectoryGroup;
    //在个人分组排序
    private int personGroupOrder;
    //在目录树分组排序
    private int directoryGroupOrder;

    public String getCardInfoId() {
        return cardInfoId;
    }

    public void setCardInfoId(String cardInfoId) {
        this.cardInfoId = cardInfoId;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getCardDesc() {
        return cardDesc;
    }

    public void setCardDesc(String cardDesc) {
        this.cardDesc = cardDesc;
    }

    public boolean isHideInPersonGroup() {
        return hideInPersonGroup;
    }

    public void setHideInPersonGroup(boolean hideInPersonGroup) {
        this.hideInPersonGroup = hideInPersonGroup;
    }

    public boolean isHideInDirectoryGroup() {
        return hideInDirectoryGroup;
    }

    public void setHideInDirectoryGroup(boolean hideInDirectoryGroup) {
        this.hideInDirectoryGroup = hideInDirectoryGroup;
    }

    public int getPersonGroupOrder() {
        return personGroupOrder;
    }

    public void setPersonGroupOrder(int personGroupOrder) {
        this.personGroupOrder = personGroupOrder;
    }

    public int getDirectoryGroupOrder() {
        return directoryGroupOrder;
    }

    public void setDirectoryGroupOrder(int directoryGroupOrder) {
        this.directoryGroupOrder = directoryGroupOrder;
    }

    /**
     * userId becomes the creator id; the modifier id is taken from this VO.
     */
    @Override
    public CardPO toPO(String userId) {

        CardPO publishInfo = new CardPO();
        publishInfo.setId(this.id);
        publishInfo.setName(this.name);
        publishInfo.setPath(this.path);
        publishInfo.setPathText(this.pathText);
        publishInfo.setPublishTargetType(this.publishTargetType);
        // A null source type leaves the PO's source type unset. A string that matches no
        // PublishSourceEnum constant makes valueOf throw IllegalArgumentException.
        if (this.publishSourceType != null) {
            PublishSourceEnum publishSourceEnum = PublishSourceEnum.valueOf(this.publishSourceType);
            publishInfo.setPublishSourceType(publishSourceEnum);
        }
        publishInfo.setCanAnalysis(this.isCanAnalysis);
        publishInfo.setTagId(this.tagId);
        publishInfo.setCreatorId(userId);
        publishInfo.setSchemaId(this.schemaId);
        // Create and update times start from the same instant, but create time is set again
        // further down.
        Date date = new Date();
        publishInfo.setCreateTime(date);
        publishInfo.setUpdateTime(date);
        publishInfo.setCarryData(this.carryData);
        publishInfo.setOverwrite(this.isOverwrite());
        publishInfo.setAddOldPermission(this.isAddOldPermission());
        publishInfo.setImagePath(this.imagePath);
        publishInfo.setCardDesc(cardDesc);
        publishInfo.setCarryUsers(this.carryUsers);
        publishInfo.setNoOperValueMap(this.noOperValueMap);
        publishInfo.setLastBiztag(lastBiztag);
		publishInfo.setPublishSourceFId(this.publishSourceFId);
		publishInfo.setExecutingTagMap(this.executingTagMap);
		// A non-null create time on this VO is turned into a Date and replaces the one set above;
		// otherwise a fresh current Date does. Update time keeps the first value either way.
		if (this.getCreateTime() != null) {
			publishInfo.setCreateTime(new Date(this.getCreateTime()));
		} else {
			publishInfo.setCreateTime(new Date());
		}
		publishInfo.setSpaceId(this.getSpaceId());
		publishInfo.setModifierId(this.getModifierId());
        return publishInfo;
    }
    
}
