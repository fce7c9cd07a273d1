/*
 * Converts card references between a publish id and a JSON-encoded PathModel made of namespace,
 * group name and card name. Going from id to path, it reads the publish record and its group, then
 * marks preset cards with the system namespace and others with the user namespace. Going from path
 * to id, it decodes the model and may redirect the lookup to the preset user. It then searches by
 * group, name and user, and falls back to a scan of the cards the current user can select. The
 * persistent replace methods call the inherited update methods with the card type.
 */
package com.dornemex.abi.dashboard.reference.impl;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.namespace.NameSpace;
import com.dornemex.abi.common.ref.AbstractSwitchPathAndIdHandler;
import com.dornemex.abi.common.ref.model.PathModel;
import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.publish.PublishManageDomainFactory;
import com.dornemex.abi.publish.dao.PublishInfoDao;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.target.card.dao.PublishCardDao;
import com.dornemex.abi.publish.target.card.domain.AbstractCardManageDomain;
import com.dornemex.abi.publish.target.card.exception.CardException;
import com.dornemex.abi.publish.target.card.model.CardGroupPO;
import com.dornemex.abi.publish.target.card.model.CardVO;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;

import java.sql.SQLException;
import java.util.List;

public class CardSwitchPathAndIdHandler extends AbstractSwitchPathAndIdHandler {

    private PublishCardDao publishCardDao;
    private PublishInfoDao publishInfoDao;
    private AbstractCardManageDomain cardManageDomain;

    public CardSwitchPathAndIdHandler(UserContext userContext, ITransactionManagement tx, IDBExecutor dbExecutor) {
        super(userContext, tx, dbExecutor);
    }

    private PublishCardDao getPublishCardDao() {
        if (publishCardDao == null) {
            publishCardDao = new PublishCardDao(userContext, dbExecutor);
        }
        return publishCardDao;
    }

    private PublishInfoDao getPublishInfoDao() {
        if (publishInfoDao == null) {
            publishInfoDao = new PublishInfoDao(dbExecutor);
        }
        return publishInfoDao;
    }

    private AbstractCardManageDomain getCardManageDomain() {
        if (cardManageDomain == null) {
            // The factory's result is cast. If it returns any other domain type, the cast throws
            // ClassCastException on first use.
            cardManageDomain = (AbstractCardManageDomain) PublishManageDomainFactory
                    .getPublishManageDomain(5, userContext, tx, dbExecutor, null);
        }
        return cardManageDomain;
    }

    /**
     * This overload takes refPath directly as the group name and name as the card name. It does no
     * JSON decoding, no namespace check and no fallback search.
     */
    @Override
    public String switchRefPathToId(String refPath, String name, String userId)
            throws AbstractIntegratedException, SQLException {
        return getPublishCardDao().loadPublishId(refPath, name, userId, 5);
    }

    @Override
    public String switchRefIdToPath(String refToId, String userId)
            throws AbstractIntegratedException, SQLException {
        // Returns null when either the publish record or its card group is missing.
        PublishPO publishPO = getPublishInfoDao().getPublishInfoByInfoId(refToId);
        if (publishPO != null) {
            String publishName = publishPO.getName();
            String cardGroupId = publishPO.getPath();
            CardGroupPO cardGroupPO = getPublishCardDao().loadGroupByIdForExport(cardGroupId);
            if (cardGroupPO != null) {
                // The namespace records whether the card is preset. The two-argument
                // switchRefPathToId reads it back to decide whether to search the preset user's
                // cards.
                String nameSpace =
                        publishPO.isPreset() ? NameSpace.system.toPersistance() : NameSpace.user.toPersistance();
                PathModel pathModel = new PathModel();
                pathModel.setNameSpace(nameSpace);
                pathModel.setGroupName(cardGroupPO.getName());
                pathModel.setName(publishName);
                return JsonUtil.encodeToString(pathModel);
            }
        }
        return null;
    }

	@Override
	public void replacePersistentPathToId(String refPath, String refId, String userId)
			throws SQLException, AbstractIntegratedException {
		// 更新图文
		this.updateRefPathToId(RefTypeEnum.card, refPath, refId, userId);
	}
	
	@Override
	public void replacePersistentIdToPath(String refPath, String refToId, String userId)
			throws SQLException, AbstractIntegratedException {
		// 更新图文
		this.updateRefIdToPath(RefTypeEnum.card, refPath, refToId, userId);
	}
	
    /**
     * Matches CardHandler.isRefPreset but reads through PublishInfoDao. A missing record gives
     * false.
     */
    public boolean RefIsPreset(String refToId) throws AbstractIntegratedException, SQLException {
        PublishPO publishInfo = getPublishInfoDao().getPublishInfoByInfoId(refToId);
        if (publishInfo != null) {
            return publishInfo.isPreset();
        }
        return false;
    }

    /**
     * 将卡片路径转换为发布id，当前用户下找不到时查找有权限的卡片
     */
    @Override
    public String switchRefPathToId(String fullPath, String userId) throws AbstractIntegratedException, SQLException {
        // Input that decodes to null returns null at once, with no lookup.
        PathModel pathModel = JsonUtil.decodeFromString(fullPath, PathModel.class);
        if (pathModel == null) {
            return null;
        }
        // Both conditions must hold. For a non-admin, or a user-namespace path, the caller's
        // userId is kept. Replacing userId affects only the primary lookup, not the fallback scan.
        if (NameSpace.system.toPersistance().equals(pathModel.getNameSpaceWithSign())
                && IntegratedHelper.isCurrentUserInQingAdminRole()) {
            // 系统源，并且当前用户是轻分析管理员，查找预置用户上该名称的卡片
            userId = IntegratedHelper.getPresetUserId();
        }
        String groupName = pathModel.getGroupName();
        String cardName = pathModel.getName();
        String publishId = getPublishCardDao().loadPublishId(groupName, cardName, userId,
                5);
        // The fallback runs only when the owner lookup finds nothing. It returns the first
        // selectable card with the same group and name.
        if (publishId == null) {
            publishId = getAuthorizedPublish(groupName, cardName);
        }
        return publishId;
    }

    @Override
    public String createEmptyPath() {
        PathModel pathModel = new PathModel();
        pathModel.setGroupName(getGroupHasDeleted());
        pathModel.setName(getPublishHasDeleted());
        pathModel.setNameSpace(NameSpace.user.toPersistance());
        return JsonUtil.encodeToString(pathModel);			
    }
    
    private boolean isSameFullpath(String groupName, String cardName, CardVO cardVO) {
        // A null group or card name never matches. Otherwise the group must equal the card's path
        // text and the name must equal the card's name.
        if (groupName == null || cardName == null) {
            return false;
        }

        return groupName.equals(cardVO.getPathText()) && cardName.equals(cardVO.getName());
    }


    /**
     * 查找有权限的卡片中分组名和名称匹配的发布id
     *
     * @param groupName
     * @param cardName
     */

    private String getAuthorizedPublish(String groupName, String cardName) throws AbstractIntegratedException {
        String publishId = null;
        try {
            // The first match wins. A CardException is logged and swallowed, so it returns null
            // just like a search with no match.
            List<CardVO> allPermCards = getCardManageDomain().loadAllSelectorPublishInfos(false);
            for (CardVO permCard : allPermCards) {
                if (isSameFullpath(groupName, cardName, permCard)) {
                    publishId = permCard.getId();
                    break;
                }
            }
        } catch (CardException e) {
            LogUtil.error("get all user authorized publish info failed when import dashboard", e);
        }
        return publishId;
    }
}
