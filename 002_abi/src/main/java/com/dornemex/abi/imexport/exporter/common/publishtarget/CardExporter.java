/*
 * Exports a card publish target. It loads the card's base info by publish id and the card group by
 * the publish path. Only when the group exists does it record the group name, target type,
 * description and thumbnail on the publish object. A thumbnail path is also added to the package
 * metadata's thumbnail resources.
 */
package com.dornemex.abi.imexport.exporter.common.publishtarget;

import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.imexport.exporter.exception.ExportException;
import com.dornemex.abi.imexport.model.PackageMeta;
import com.dornemex.abi.imexport.model.publish.AbstractPublishObject;
import com.dornemex.abi.imexport.model.publish.target.PublishToCard;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.target.card.dao.PublishCardDao;
import com.dornemex.abi.publish.target.card.model.CardGroupPO;
import com.dornemex.abi.publish.target.card.model.CardVO;

import java.io.IOException;
import java.sql.SQLException;

/**
 * 推送到工作台-我的卡片 导出类
 */
public class CardExporter extends AbstractPublishExporter {

    private PublishCardDao cardDao;

    /**
     * Creates the DAO once, from the context and executor set at the first call; setter calls made
     * after that do not reach it.
     */
    private PublishCardDao getPublishCardDao(){
        if (cardDao == null) {
            cardDao = new PublishCardDao(userContext, dbExecutor);
        }
        return cardDao;
    }

    @Override
    public void exportTarget(AbstractPublishObject publishObj, PublishPO publishPO,
                             PackageMeta meta)
            throws ExportException, SQLException, AbstractException, IOException {

        String publishId = publishPO.getId();
        PublishToCard publishToCard = new PublishToCard();
        // Loaded before the group check but used only when a group exists; a null result just
        // leaves description and thumbnail unset.
        CardVO cardInfo = getPublishCardDao().loadPublishCardBaseInfo(publishId);
        //检查该分组是否存在
        CardGroupPO cardGroupPO = getPublishCardDao().loadGroupByIdForExport(publishPO.getPath());
        // If no group matches, the method returns without touching publishObj, so it gets no card
        // target.
        if (cardGroupPO != null) {
            // The exported path is the group's name, not the publishPO.getPath() value used for
            // the lookup.
            publishToCard.setPath(cardGroupPO.getName());
            publishToCard.setTargetType(publishPO.getPublishTargetType());
            if (null != cardInfo) {
                publishToCard.setDesc(cardInfo.getCardDesc());
                String imagePath = cardInfo.getImagePath();
                if (imagePath != null) {
                    publishToCard.setThumbnail(cardInfo.getImagePath());

                    // The same path goes into the package's thumbnail resource list as well as
                    // onto the target.
                    meta.getResources().getThumbnailImagePaths().add(cardInfo.getImagePath());
                }
            }
            publishObj.setPublishTarget(publishToCard);
        }
    }
}
