/*
 * Handles references of the card type, whose refToId is a card publish id. It reads the publish
 * record to gather the values needed for a second publish, to build a readable "group/name" path
 * and to report whether the card is preset. Path and id conversion is handed to a
 * CardSwitchPathAndIdHandler, built lazily from the inherited userContext, tx and dbExecutor like
 * the DAOs here.
 */
package com.dornemex.abi.dashboard.reference.impl;

import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.ref.ISwitchPathAndIdHandler;
import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.dashboard.model.ReferenceMap;
import com.dornemex.abi.dashboard.reference.ISecondPublishable;
import com.dornemex.abi.manage.domain.impl.SubjectManageDomain;
import com.dornemex.abi.manage.model.ThemePO;
import com.dornemex.abi.publish.dao.PublishInfoDao;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.publish.target.card.dao.PublishCardDao;
import com.dornemex.abi.publish.target.card.model.CardGroupPO;
import com.dornemex.abi.util.IntegratedHelper;

import java.sql.SQLException;
import java.util.Map;

/**
 * @卡片引用处理
 *
 */
class CardHandler extends QingRefHandler implements ISecondPublishable {

    private PublishInfoDao publishInfoDao;
    private PublishCardDao publishCardDao;
    private SubjectManageDomain subjectManageDomain;
    private ISwitchPathAndIdHandler switchPathAndIdHandler;

    /**
     * The card-specific value that getSchemaCacheSuffix returns.
     */
    private static final String SCHEMA_CACHE_SUFFIX = "_card";

    public CardHandler() {
        super(RefTypeEnum.card);
    }

    private PublishInfoDao getPublishInfoDao() {
        if (publishInfoDao == null) {
            publishInfoDao = new PublishInfoDao(dbExecutor);
        }
        return publishInfoDao;
    }

    private PublishCardDao getPublishCardDao() {
        if (publishCardDao == null) {
            publishCardDao = new PublishCardDao(userContext, dbExecutor);
        }
        return publishCardDao;
    }

    private SubjectManageDomain getSubjectManageDomain() {
        if (subjectManageDomain == null) {
            subjectManageDomain = new SubjectManageDomain(userContext, null, dbExecutor, null);
        }
        return subjectManageDomain;
    }

    @Override
    public ISwitchPathAndIdHandler getSwitchPathAndIdHandler() {
        if (switchPathAndIdHandler == null) {
            switchPathAndIdHandler = new CardSwitchPathAndIdHandler(userContext, tx, dbExecutor);
        }
        return switchPathAndIdHandler;
    }

    @Override
    public void collectSecondPublishInfo(ReferenceMap referenceMap, Map<String, String> collector)
            throws AbstractIntegratedException, SQLException {
        // publishId is put into the collector before the null check. A missing publish record
        // therefore still yields that one entry and nothing else.
        PublishPO cardpublishPO = getPublishInfoDao().getPublishInfoByInfoId(referenceMap.getRefToId());
        collector.put("publishId", referenceMap.getRefToId());
        if (cardpublishPO != null) {
            // The boolean is stored as the text "true" or "false", because the collector holds
            // only strings.
            collector.put("haveToCarryData", cardpublishPO.isCarryData() + "");
            String publishSourceType = cardpublishPO.getPublishSourceType().name();
            String bizTag = cardpublishPO.getTagId();
            collector.put("publishSourceType", publishSourceType);
            collector.put("bizTag", bizTag);
            // For a subject source the tag id serves as the theme id. themeName is added only when
            // a theme with that id is found.
            if (PublishSourceEnum.subject == cardpublishPO.getPublishSourceType()) {
                collector.put("themeId", bizTag);
                ThemePO themePO = getThemeDao().getThemeByID(cardpublishPO.getTagId());
                if (themePO != null) {
                    String themeName = themePO.getThemeName();
                    collector.put("themeName", themeName);
                }
            }
        }
    }

    protected String getSchemaCacheSuffix() {
        return SCHEMA_CACHE_SUFFIX;
    }

    /**
     * Returns, for example, "Sales/Weekly" for a card named Weekly in group Sales. It returns null
     * when the publish record or its group is missing. userId is dereferenced, so it must not be
     * null when a record exists.
     */
    @Override
    public String loadRefFullPath(ReferenceMap refItem, String userId)
            throws AbstractIntegratedException, SQLException {
        String refToId = refItem.getRefToId();
        PublishPO publishPO = getCommonPublishDomain().loadPublishInfo(refToId);
        if (publishPO != null) {
            String publishName = publishPO.getName();
            String cardGroupId = publishPO.getPath();
            // 用户记录跟当前用户一致，不需要进行记录owner并且返回转换路经
            String ownerId = publishPO.getCreatorId();
            if (!userId.equals(ownerId)) {
                String ownerName = IntegratedHelper.getUserName(ownerId);
                refItem.put("ownerName", ownerName);
                refItem.put("publishName", publishName);
            }
            // The publish record's path field holds the card group id, and that id is resolved
            // here to the group name.
            CardGroupPO cardGroupPO = getPublishCardDao().loadGroupByIdForExport(cardGroupId);
            if (cardGroupPO != null) {
                return cardGroupPO.getName() + "/" + publishName;
            }
        }
        return null;
    }

    @Override
    public boolean isRefPreset(String refToId) throws AbstractIntegratedException, SQLException {
        // A reference whose publish record can't be found counts as not preset.
        PublishPO publishPO = getCommonPublishDomain().loadPublishInfo(refToId);
        if (publishPO != null) {
            return publishPO.isPreset();
        }
        return false;
    }

}
