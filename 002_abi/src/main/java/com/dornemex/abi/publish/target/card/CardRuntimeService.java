/*
 * Serves card runtime requests, namely schema loading, card lookups, homepage removal and custom
 * square reset, on top of two domain objects. The user context, transaction manager and DB
 * executor arrive through setters. Each domain is created on first use from whatever those three
 * fields hold at that moment, so the setters must run before any handler, and later setter calls
 * do not reach a domain that already exists. Handlers read the parameter map, call a domain, and
 * serialize the result or the caught exception with ResponseUtil.output.
 */
package com.dornemex.abi.publish.target.card;

import com.dornemex.abi.common.context.IUserContextable;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBAccessable;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.publish.domain.CommonPublishDomain;
import com.dornemex.abi.publish.target.card.domain.CardRuntimeDomain;
import com.dornemex.abi.publish.target.card.exception.CardException;
import com.dornemex.abi.publish.target.card.model.CardVO;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.schema.exception.NoDefaultSchemeDefined;
import com.dornemex.abi.schema.model.SchemaContentVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CardRuntimeService implements IUserContextable, IDBAccessable {

    private UserContext userContext;
    private ITransactionManagement tx;
    private IDBExecutor dbExecutor;
    /**
     * Both domain fields start null and are filled lazily by their getters, so code should read
     * them only through getCardRuntimeDomain and getCommonPublishDomain.
     */
    private CardRuntimeDomain cardRuntimeDomain;
    private CommonPublishDomain commonPublishDomain;

    /*
     * (non-Javadoc)
     * @see com.dornemex.abi.common.context.IUserContextable#setUserContext(com.dornemex.abi.common.context.UserContext)
     */
    @Override
    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    public void setTx(ITransactionManagement tx) {
        this.tx = tx;
    }

    /*
     * (non-Javadoc)
     * @see com.dornemex.abi.common.dao.IDBAccessable#setDBExecutor(com.dornemex.abi.common.dao.IDBExecutor)
     */
    @Override
    public void setDBExecutor(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    /**
     * 获取 cardRuntimeDomain 节点
     * @return
     */
    private CardRuntimeDomain getCardRuntimeDomain() {
        // The domain is created once and reused, so a setter value that is still null at this
        // point stays inside the domain for the life of this service.
        if (cardRuntimeDomain == null) {
            cardRuntimeDomain = new CardRuntimeDomain(userContext, tx, dbExecutor);
        }
        return cardRuntimeDomain;
    }


    /**
     * 获取公共接口.
     * @return 公共接口
     */
    private CommonPublishDomain getCommonPublishDomain() {
        if (commonPublishDomain == null) {
            commonPublishDomain = new CommonPublishDomain(userContext, tx, dbExecutor);
        }
        return commonPublishDomain;
    }

    /**
     * 加载schema内容
     * @param params
     * @return
     */
    public byte[] loadSquareSchema(Map<String, String> params) {
        String publishId = params.get("publishId");
        String bizTag = params.get("bizTag");
        String schemaAdditionalTag = params.get("schemaAdditionalTag");
        try {
            SchemaContentVO vo = getCardRuntimeDomain().loadSquareSchema(publishId, bizTag, schemaAdditionalTag);
            return ResponseUtil.output(new ResponseSuccessWrap(vo));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 加载schema内容及发布的操作权限(opers)
     * @param params
     * @return
     */
    public byte[] loadSquareSchemaWithOper(Map<String, String> params) {
        String publishId = params.get("publishId");
        String bizTag = params.get("bizTag");
        String schemaAdditionalTag = params.get("schemaAdditionalTag");
        try {
            // 加载schema
            SchemaContentVO vo = getCardRuntimeDomain().loadSquareSchema(publishId, bizTag, schemaAdditionalTag);
            // The response is a map with two entries: the schema under "schemaContentVo" and the
            // publish operation list under "operation". If loading the operations fails, the
            // schema already loaded is discarded and an error response is returned.
            Map<String, Object> result = new HashMap<>(4);
            result.put("schemaContentVo", vo);
            // 加载opers
            result.put("operation", this.getCommonPublishDomain().loadPublishOperList(publishId, null, true, false));

            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 获取默认的schema配置
     * @param params
     * @return
     */
    public byte[] loadDefaultSquareSchema(Map<String, String> params) {
        String bizTagId = params.get("bizTagId");
        try {
            SchemaContentVO vo =
                getCardRuntimeDomain().loadDefaultSchemaContent(bizTagId, userContext.getUserId(), 1);
            // A null result from the domain becomes NoDefaultSchemeDefined, so the caller gets an
            // error response rather than a success wrapper holding null.
            if (null == vo) {
                //未找到默认主题
                throw new NoDefaultSchemeDefined("no default subject found");
            }
            return ResponseUtil.output(new ResponseSuccessWrap(vo));
        } catch (AbstractException e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 加载卡片信息
     * @param params
     * @return
     */
    public byte[] loadCardInfo(Map<String, String> params) {
        String publishId = params.get("publishId");
        try {
            Map<String, String> cardInfo = getCardRuntimeDomain().loadCardInfo(publishId);
            return ResponseUtil.output(new ResponseSuccessWrap(cardInfo));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 按卡片名称加载有权限的卡片，返回卡片id到名称的映射
     * @param params
     * @return
     */
    public byte[] loadCardInfoByName(Map<String, String> params) {
        String cardName = params.get("cardName");
        Map<String, String> nameIdPair = new HashMap<String, String>();
        List<CardVO> cardVOs = new ArrayList<CardVO>();
        try {
            cardVOs = this.getCardRuntimeDomain().loadAllPermCardBaseInfoByCardName(cardName);
            // The map is keyed by card id, so two cards that share a name both appear. An id
            // repeated in the list keeps the name of its last occurrence.
            for (CardVO cardVO : cardVOs) {
                nameIdPair.put(cardVO.getId(), cardVO.getName());
            }
            return ResponseUtil.output(new ResponseSuccessWrap(nameIdPair));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 将卡片从首页移除
     *
     * @param params
     * @throws CardException
     */
    public void removeCardFromHomepage(Map<String, String> params) throws CardException {
        // Unlike the other handlers, this one returns nothing and catches nothing: a CardException
        // from the domain reaches the caller. The whole parameter map goes to the domain together
        // with the current user's id.
        String userId = userContext.getUserId();

        getCardRuntimeDomain().removeCardFromHomepage(userId, params);
    }

    /**
     * 恢复自定义的卡片.
     * @param params bizTag.
     * @return 成功恢复卡片.
     */
    public byte[] resetCustomSquare(Map<String, String> params) {
        String bizTag = params.get("bizTag");
        try {
            this.getCardRuntimeDomain().resetCustomSquare(bizTag);
            // Success is reported as a plain true; the domain's outcome is not inspected beyond
            // the absence of an exception.
            return ResponseUtil.output(new ResponseSuccessWrap(true));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

}
