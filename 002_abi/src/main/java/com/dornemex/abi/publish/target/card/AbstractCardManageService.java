/*
 * Exposes card and card-group operations of the big-screen publish module as request handlers that
 * take a string parameter map and return a serialized response. Each handler reads its arguments
 * from the map, converts flags and numbers, and delegates to the card domain obtained from the
 * parent class. It then wraps the result in ResponseSuccessWrap and passes it to
 * ResponseUtil.output. An exception raised inside a handler's try block goes through the same
 * ResponseUtil.output call, so callers get bytes in both cases. The thumbnail update also pushes
 * the new image name to a page client through the server channel publisher.
 */
package com.dornemex.abi.publish.target.card;

import com.dornemex.abi.collaboration.access.CheckSpacePermit;
import com.dornemex.abi.collaboration.access.SpaceResourceEnum;
import com.dornemex.abi.common.framework.server.msgpublish.ServerChannelMessagePublisher;
import com.dornemex.abi.publish.AbstractPublishManageService;
import com.dornemex.abi.publish.target.card.domain.AbstractCardManageDomain;
import com.dornemex.abi.publish.target.card.model.CardGroupVO;
import com.dornemex.abi.publish.target.card.model.CardVO;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.space.CollaborationSpacePermission;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * 应用发布-大屏卡片，卡片管理，服务抽象基类
 * <br>
 * 涵盖卡片及卡片组的查询、组的增删改、缩略图更新、嵌入发布信息导出等
 */
public abstract class AbstractCardManageService extends AbstractPublishManageService {

    /** 大屏的appId */
    private static final String APPID = "qing";

    /**
     * The parent's publish domain is cast to the card domain, so a subclass must supply an
     * AbstractCardManageDomain there. Any other type makes the handlers below fail with a
     * ClassCastException, which their try blocks turn into an error response.
     */
    protected AbstractCardManageDomain getAbstractCardManageDomain() {
        return (AbstractCardManageDomain) getPublishManageDomain();
    }

    /**
     * 加载图片
     *
     * @param params  fileName
     * @return byte[]
     */
    public byte[] loadImage(Map<String, String> params) {
        String fileName = params.get("fileName");
        try {
            // On success the domain's bytes are returned as they are, with no ResponseSuccessWrap,
            // while a failure returns the serialized exception, so the caller gets either raw
            // image data or an error payload from the same method.
            return getAbstractCardManageDomain().loadImage(fileName);

        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 更新卡片缩略图，生成新图片后向页面推送新图片名
     *
     * @param params  tag, publishId 发布id, subscribeKey, fromPageClientId
     * @return byte[]
     */
    public byte[] updateCardThumbnail(Map<String, String> params) {
        String tag = params.get("tag");
        String publishId = params.get("publishId");
        String subscribeKey = params.get("subscribeKey");
        String clientId = params.get("fromPageClientId");
        try {
            String newImageName = getAbstractCardManageDomain().updateCardThumbnail(tag, publishId);
            // The page is notified only when the domain produced a name; an empty or null name is
            // still returned in the success wrapper. If publishing throws, the thumbnail has
            // already been updated but the caller gets an error response.
            if (!StringUtils.isEmpty(newImageName)) {
                ServerChannelMessagePublisher.publish(clientId, subscribeKey, newImageName);
            }
            return ResponseUtil.output(new ResponseSuccessWrap(newImageName));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 装入卡片组
     *
     * @param params spaceId,isPreset,isLoadAll,excludeEmpty 除了spaceId其余为boolean类型且默认为false
     * @return byte[]
     *
     */
    @CheckSpacePermit(skipIfAbsent = true)
    public byte[] loadGroups(Map<String, String> params) {
        // getOrDefault below falls back to the current user's id only when the spaceId key is
        // missing; a key present with a null value passes null on. The three flags use
        // Boolean.parseBoolean, so a missing flag or any text other than "true" in any letter case
        // counts as false.
        try {
            // 未传spaceId时，默认使用当前用户id（个人空间）
            String spaceId = params.getOrDefault("spaceId", userContext.getUserId());
            boolean isPreset = Boolean.parseBoolean(params.get("isPreset"));
            boolean isLoadAll = Boolean.parseBoolean(params.get("isLoadAll"));
            boolean excludeEmpty = Boolean.parseBoolean(params.get("excludeEmpty"));
            List<CardGroupVO> groups = getAbstractCardManageDomain().loadGroups(spaceId, isPreset, isLoadAll, excludeEmpty);
            return ResponseUtil.output(new ResponseSuccessWrap(groups));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 装入发布卡片信息
     *
     * @param params path 路径; isPreset  true:装入预设，false:装入当前
     * @return byte[]
     */
    public byte[] loadPublishInfos(Map<String, String> params) {
        try {
            String path = params.get("path");
            // Unlike the other handlers' Boolean.parseBoolean, this comparison is case-sensitive:
            // "true" selects preset cards, while "TRUE" or "True" load the current ones.
            boolean isPreset = "true".equals(params.get("isPreset"));
            List<CardVO> cards =
                getAbstractCardManageDomain().loadPublishInfos(path, isPreset);
            return ResponseUtil.output(new ResponseSuccessWrap(cards));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
    * 装入所有发布信息
    *
    * @param params isPresetPublish
    * @return byte[]
    */
     public byte[] loadAllPublishInfos(Map<String, String> params) {
         try {
             // A missing isPresetPublish parses as false, so leaving the flag out gives the
             // non-preset publish infos.
             boolean isPresetPublish = Boolean.parseBoolean(params.get("isPresetPublish"));
             List<CardVO> cards = getAbstractCardManageDomain().loadAllPublishInfos(isPresetPublish);
             return ResponseUtil.output(new ResponseSuccessWrap(cards));
         } catch (Exception e) {
             return ResponseUtil.output(e);
         }
    }

     /**
      * 分页装载所有发布信息
      *
      * @param params isPresetPublish：是否预设; path：路径; targetPage：目标页码; pageSize：每页条数;
      *               searchText：搜索文案; currentType：当前类型; sortField：排序字段; sortOrder：排序规则;
      *               isLoadAll
      * @return byte[]
      */
    @CollaborationSpacePermission
    public byte[] loadAllPublishInfosByPagination(Map<String, String> params) {
        try {
            boolean isPresetPublish = Boolean.parseBoolean(params.get("isPresetPublish"));
            String pathId = params.get("path");
            // Integer.parseInt throws NumberFormatException when targetPage or pageSize is missing
            // or not a whole number, for example "2.5". The catch turns that into an error
            // response, so both values are effectively required. The other string parameters may
            // be null and are passed on as they are.
            Integer targetPage = Integer.parseInt(params.get("targetPage"));
            Integer pageSize = Integer.parseInt(params.get("pageSize"));
            String searchText = params.get("searchText");
            String currentType = params.get("currentType");
            String sortField = params.get("sortField");
            String sortOrder = params.get("sortOrder");
            boolean isLoadAll = Boolean.parseBoolean(params.get("isLoadAll"));

            return ResponseUtil.output(
                new ResponseSuccessWrap(getAbstractCardManageDomain().loadAllPublishInfosByPagination(isPresetPublish,
                    pathId, targetPage, pageSize, searchText, currentType,sortField, sortOrder, isLoadAll)));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 统计所有路径下的命中数
     *
     * @param params  spaceId， searchText，currentType为String参数，可以为空; isLoadAll为boolean参数
     * @return byte[]
     */
    public byte[] loadHitNumberOfAllPath(Map<String, String> params) {
        try {
            // As in loadGroups, the user's id is used only when the spaceId key is absent, not
            // when its value is null.
            String spaceId = params.getOrDefault("spaceId", userContext.getUserId());
            String searchText = params.get("searchText");
            String currentType = params.get("currentType");
            boolean isLoadAll = Boolean.parseBoolean(params.get("isLoadAll"));
            return ResponseUtil.output(new ResponseSuccessWrap(getAbstractCardManageDomain().getHitNumberOfAllPath(spaceId,
                searchText, currentType, isLoadAll)));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 装入所有的选择卡片信息
     *
     * @param params showDSBCard 是否加载大屏看板的卡片
     * @return byte[]
     */
    public byte[] loadAllSelectorPublishInfos(Map<String, String> params) {
        try {
            boolean showDSBCard = Boolean.parseBoolean(params.get("showDSBCard"));
            List<CardVO> cards = getAbstractCardManageDomain().loadAllSelectorPublishInfos(showDSBCard);
            return ResponseUtil.output(new ResponseSuccessWrap(cards));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 保存组
     *
     * @param params name, spaceId
     * @return byte[]
     */
    @CollaborationSpacePermission
    @CheckSpacePermit
    public byte[] saveGroup(Map<String, String> params) {
        String name = params.get("name");
        try {
            // The group is built with only a name and a space id, and no id is set. The object the
            // domain returns is sent back, not the one built here, so any fields the domain fills
            // in reach the caller.
            CardGroupVO vo = new CardGroupVO();
            vo.setName(name);
            vo.setSpaceId(params.get("spaceId"));
            vo = getAbstractCardManageDomain().saveGroup(vo);
            return ResponseUtil.output(new ResponseSuccessWrap(vo));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 更新组
     *
     * @param params id, name
     * @return byte[]
     */
    @CollaborationSpacePermission
    @CheckSpacePermit(type = SpaceResourceEnum.CARD_GROUP, pattern = "id")
    public byte[] updateGroup(Map<String, String> params) {
        String id = params.get("id");
        String name = params.get("name");
        try {
            CardGroupVO vo = new CardGroupVO();
            vo.setId(id);
            vo.setName(name);
            vo = getAbstractCardManageDomain().updateGroup(vo);
            // Only the id of the group returned by the domain is sent back, not the whole object
            // as in saveGroup.
            return ResponseUtil.output(new ResponseSuccessWrap(vo.getId()));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 删除组
     *
     * @param params id
     * @return byte[]
     */
    @CollaborationSpacePermission
    @CheckSpacePermit(type = SpaceResourceEnum.CARD_GROUP, pattern = "id")
    public byte[] deleteGroup(Map<String, String> params) {
        String id = params.get("id");
        try {
            getAbstractCardManageDomain().deleteGroup(id);
            // The response echoes the requested id as given; it is not read back from the domain.
            return ResponseUtil.output(new ResponseSuccessWrap(id));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 加载其他人大屏的组信息.
     * @param params param = {showDSBCard:"是否加载大屏看板的卡片"}.
     * @return 其他人的大屏的卡片的组信息.
     */
    public byte[] loadOtherOnesCardGroup(Map<String, String> params) {
        try {
            boolean showDSBCard = Boolean.parseBoolean(params.get("showDSBCard"));
            List<CardGroupVO> cardGroups = getAbstractCardManageDomain().loadOtherOnesCardGroup(showDSBCard);
            return ResponseUtil.output(new ResponseSuccessWrap(cardGroups));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 装入个人的组信息.
     * @param params param = {showDSBCard:"是否加载大屏看板的卡片"}.
     * @return 个人的组信息
     */
    public byte[] loadCardGroupByPerson(Map<String, String> params) {
        try {
            boolean showDSBCard = Boolean.parseBoolean(params.get("showDSBCard"));
            List<CardGroupVO> cardGroups = getAbstractCardManageDomain().loadCardGroupByPerson(showDSBCard);
            return ResponseUtil.output(new ResponseSuccessWrap(cardGroups));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 按目录加载卡片组信息
     * @param params param = {showDSBCard:"是否加载大屏看板的卡片"}.
     * @return 卡片组信息
     */
    public byte[] loadCardGroupByDirectory(Map<String, String> params) {
        try {
            boolean showDSBCard = Boolean.parseBoolean(params.get("showDSBCard"));
            List<CardGroupVO> cardGroups = getAbstractCardManageDomain().loadCardGroupByDirectory(showDSBCard);
            return ResponseUtil.output(new ResponseSuccessWrap(cardGroups));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 加载其他人分享给我的卡片基础信息.
     * @param params param = {ownerId:"卡片的所有者"}.
     * @return byte[] = {其他人分享给我的的卡片的基础信息}.
     */
    public byte[] loadOtherShareCardBaseInfo(Map<String, String> params) {
        String cardOwnerId = params.get("ownerId");
        try {
            List<CardVO> rs = getAbstractCardManageDomain().loadOtherShareCardBaseInfo(cardOwnerId);
            return ResponseUtil.output(new ResponseSuccessWrap(rs));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 导出嵌入的发布信息
     * @param params selectedPublishModelIds 选中的发布模型id（JSON数组）
     * @return 导出文件名
     */
    public byte[] exportEmbeddedPublishInfo(Map<String, String> params) {
        // The JSON decode runs before the try block, so any exception it throws leaves this method
        // instead of becoming an error response. The cast to a string list is unchecked, so the
        // element types are whatever the decoder produced.
        List<String> selectedPublishModelIds =
            (List<String>) JsonUtil.decodeFromString(params.get("selectedPublishModelIds"),
                List.class);
        try {
            String fileName = getAbstractCardManageDomain().doHiddenExport(selectedPublishModelIds);
            return ResponseUtil.output(new ResponseSuccessWrap(fileName));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
    /**
     * 根据发布id查询其所在页码
     *
     * @param params pathId,
     *             publishId,
     *             pageSize,
     *             spaceId
     * @return byte[]
     */
    public byte[] loadPageIndexByPublishId(Map<String, String> params) {
        try {
            String pathId = params.get("pathId");
            String publishId = params.get("publishId");
            // pageSize is parsed to a primitive int, so a missing or non-numeric value fails with
            // NumberFormatException and the caller gets an error response. pathId, publishId and
            // spaceId may be null and go to the domain as they are.
            int pageSize = Integer.parseInt(params.get("pageSize"));
            String spaceId = params.get("spaceId");

            return ResponseUtil.output(new ResponseSuccessWrap(
                getAbstractCardManageDomain().loadPageIndexByPublishId(pathId, publishId, pageSize,spaceId)));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
}
