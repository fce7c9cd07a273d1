/*
 * Extends the generic publish record with card-only data: an image path, a description and a
 * temporary image file key. toVO turns the record into a CardVO for callers.
 */
package com.dornemex.abi.publish.target.card.model;

import com.dornemex.abi.publish.model.PublishPO;

public class CardPO extends PublishPO {
    private String imagePath;
    private String cardDesc;

    private String tempImageFileKey;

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

    /**
     * Copies the shared publish fields plus description and image path; tempImageFileKey is left
     * out.
     */
    public CardVO toVO() {
        CardVO vo = new CardVO();
        vo.setId(this.getId());
        vo.setName(this.getName());
        vo.setPath(this.getPath());
        vo.setSchemaId(this.getSchemaId());
        vo.setTagId(this.getTagId());
        vo.setPublishTargetType(this.getPublishTargetType());
        // getPublishSourceType() must be non-null here, because name() is called on it to store
        // the enum as a string.
        vo.setPublishSourceType(this.getPublishSourceType().name());
        vo.setCardDesc(cardDesc);
        vo.setImagePath(imagePath);
        return vo;
    }

    public String getTempImageFileKey() {
        return tempImageFileKey;
    }

    public void setTempImageFileKey(String tempImageFileKey) {
        this.tempImageFileKey = tempImageFileKey;
    }
}
