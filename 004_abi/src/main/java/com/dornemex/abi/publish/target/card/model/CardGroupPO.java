/*
 * Holds a stored card group: id, name, owner user id, create and update times, preset flag and
 * space id. toVO copies the fields a caller sees into a CardGroupVO. getFullPathName builds and
 * caches a display string: a localized card-library label, then the group name. Publish name,
 * target type and hand-over flag are plain fields kept for IPublishDetailProvider.
 */
package com.dornemex.abi.publish.target.card.model;

import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.util.IPublishDetailProvider;
import com.dornemex.abi.util.StringUtils;

import java.util.Date;

public class CardGroupPO implements IPublishDetailProvider {

    private String fId;
    private String name;
    private String userId;
    private Date createTime;
    private Date updateTime;
    private boolean isPreset;
    private String spaceId;
    /**
     * Cache for getFullPathName; it is rebuilt only while null or empty, and no setter here writes
     * it.
     */
    private String fullPathName;

    public String getfId() {
        return fId;
    }

    public void setfId(String fId) {
        this.fId = fId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public boolean isPreset() {
        return isPreset;
    }

    public void setPreset(boolean isPreset) {
        this.isPreset = isPreset;
    }

    public String getSpaceId() {
        return spaceId;
    }

    public void setSpaceId(String spaceId) {
        this.spaceId = spaceId;
    }

    /**
     * Passes only name, fId (as id), the preset flag and spaceId; userId, createTime and
     * updateTime are left out of the result.
     */
    public CardGroupVO toVO() {
        CardGroupVO vo = new CardGroupVO();
        vo.setName(this.name);
        vo.setId(this.fId);
        vo.setPreset(this.isPreset);
        vo.setSpaceId(this.spaceId);
        return vo;
    }

    @Override
    public String getFullPathName() {
        // Built once. With name "Sales" the result is "label : Sales", and a null name gives
        // "label : null". A later setName does not change the cached value.
        if (StringUtils.isEmpty(fullPathName)) {
            // The label comes from Messages by key, with a built-in default string and the
            // ABI_THEME project name.
            this.fullPathName = Messages.getMLS("cardRepository", "\u5361\u7247\u5e93",
                    Messages.ProjectName.ABI_THEME) + " : " + this.name;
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
