/*
 * Runtime card operations for a portal: choosing which layout schema a user sees, reading a
 * published card's basic info, finding cards the user may access by name, and removing layouts or
 * empty groups. Each DAO and the schema domain is built on first use from the executor passed to
 * the constructor, then reused by every later call. The schema domain also gets the transaction
 * manager. The two methods that open a transaction call markRollback on failure and end the
 * transaction in finally. Most methods turn SQLException into CardException.
 */
package com.dornemex.abi.publish.target.card.domain;

import com.dornemex.abi.collaboration.exception.CollaborationSpaceException;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.manage.dao.IThemeDao;
import com.dornemex.abi.manage.dao.impl.ThemeDaoImpl;
import com.dornemex.abi.manage.model.ThemePO;
import com.dornemex.abi.publish.dao.PublishInfoDao;
import com.dornemex.abi.publish.exception.PublishException;
import com.dornemex.abi.publish.exception.PublishNotFoundException;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.publish.target.card.dao.PublishCardDao;
import com.dornemex.abi.publish.target.card.exception.CardException;
import com.dornemex.abi.publish.target.card.model.CardVO;
import com.dornemex.abi.schema.dao.SchemaManageDao;
import com.dornemex.abi.schema.domain.SchemaDomain;
import com.dornemex.abi.schema.exception.SchemaManagerException;
import com.dornemex.abi.schema.model.SchemaAttrVO;
import com.dornemex.abi.schema.model.SchemaContentVO;
import com.dornemex.abi.schema.model.SchemaTypeEnum;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.StringUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 门户卡片运行时功能
 *
 */
public class CardRuntimeDomain {

	/**
	 * Supplied by the constructor: the context gives the current user id, the executor is shared
	 * by every object built below, and tx brackets the write methods.
	 */
	private UserContext userContext;
	private ITransactionManagement tx;
	private IDBExecutor dbExecutor;

	/**
	 * Null until the matching getter first runs; each getter builds its object once and keeps it
	 * here.
	 */
	private SchemaManageDao schemaManageDao;
	private PublishCardDao cardDao;
	private PublishInfoDao publishInfoDao;
	private IThemeDao themeDao;
	private SchemaDomain schemaDomain;
	
	public CardRuntimeDomain(UserContext userContext, ITransactionManagement tx, IDBExecutor dbExecutor) {
		this.userContext = userContext; 
		this.tx = tx;
		this.dbExecutor = dbExecutor;
	}

	private PublishCardDao getPublishCardDao(){
		if(cardDao == null){
			cardDao = new PublishCardDao(this.userContext,this.dbExecutor);
		}
		return cardDao;
	}
	
	private SchemaManageDao getSchemaManageDao(){
		if(schemaManageDao == null){
		    schemaManageDao = new SchemaManageDao(this.dbExecutor);
		}
		return schemaManageDao;
	}
	
	private SchemaDomain getSchemaDomain(){
		if(schemaDomain == null){
			schemaDomain = new SchemaDomain();
			// Unlike the DAOs, the schema domain is set up through setters, so it receives both
			// the shared executor and the transaction manager.
			schemaDomain.setDBExecutor(this.dbExecutor);
			schemaDomain.setTx(this.tx);
		}
		return schemaDomain;
	}
	
	private PublishInfoDao getPublishInfoDao() {
		if (publishInfoDao == null)
			publishInfoDao = new PublishInfoDao(this.dbExecutor);
		return publishInfoDao;
	}
	
	private IThemeDao getThemeDao() {
		if (themeDao == null)
			themeDao = new ThemeDaoImpl(this.dbExecutor);
		return themeDao;
	}
	
	/**
	 * 先按带额外后缀的tag查询用户布局，没有就按bizTag查询用户布局，再没有就取发布的默认布局。<br>
	 * 
	 * @param publishId
	 * @param bizTag
	 * @param additionalBizTag  用户布局tag的额外后缀
	 * @return
	 * @throws AbstractIntegratedException 
	 * @throws PersistentModelTooModernException 
	 * @throws PersistentModelParseException 
	 * @throws CardException 
	 * @throws SchemaManagerException 
	 */
	public SchemaContentVO loadSquareSchema(String publishId, String bizTag, String additionalBizTag) throws AbstractIntegratedException, PersistentModelParseException, PersistentModelTooModernException, CardException, SchemaManagerException {
		String userId = this.userContext.getUserId();
		
		String fId;
		try {
			// Example: bizTag "home" with suffix "_m" gives "home_m"; an empty suffix leaves just
			// "home".
			String fullBizTag = StringUtils.isEmpty(additionalBizTag) ? bizTag : bizTag + additionalBizTag;

			// First choice is the user's own layout under the suffixed tag, looked up with source
			// 1.
			fId = getSchemaManageDao().getDefaultUserSchemaId(fullBizTag, userId, 1);
			
			if(fId == null){
				// Second choice is the user's layout under the plain bizTag.
				fId = getSchemaManageDao().getDefaultUserSchemaId(bizTag, userId, 1);
			}
			
			if(fId == null){
				// Last resort is the schema id stored on the publish record itself.
				PublishPO po = getPublishInfoDao().getPublishInfoByInfoId(publishId);
				fId = po.getSchemaId();
			}
			
			// Whichever id was found, content is loaded with the suffixed tag, not necessarily the
			// tag that matched.
			return getSchemaDomain().loadSchemaContent(fId,fullBizTag,userId,1);
		} catch (SQLException e) {
			throw new CardException(e);
		}catch (SchemaManagerException e) {
			throw e;
		}
	}
		
	
	public SchemaContentVO loadDefaultSchemaContent(String bizTag, String userId, int source) throws AbstractIntegratedException, SchemaManagerException {
		
        String fId;
       
        try {
            fId = getSchemaManageDao().getDefaultUserSchemaId(bizTag, userId, source);
            // A null or empty id means there is no saved layout, so null is returned and nothing
            // is loaded; the lookup uses the given source while the load passes 1.
            if(fId != null && fId.length() != 0){
                SchemaContentVO contentVO = getSchemaDomain().loadSchemaContent(fId,bizTag,userId,1);
                return contentVO;
            }
            return null;
        }  catch (SQLException e) {
            throw new SchemaManagerException(e);
        }
	}

	
	/**
	 * 通过id查询卡片基本信息
	 * @param publishId
	 * @throws PublishException
	 * @throws AbstractIntegratedException 
	 */
	public Map<String,String> loadCardInfo(String publishId) throws AbstractIntegratedException, PublishException{
		try {
			PublishPO publishPO = getPublishInfoDao().getPublishInfoByInfoId(publishId);
			// Thrown inside the try, but the SQLException handler does not catch it, so it reaches
			// the caller as is.
			if (publishPO == null) {
				throw new PublishNotFoundException();
			}
			
			Map<String, String> result = new HashMap<String, String>();
			result.put("id", publishPO.getId());
			result.put("name", publishPO.getName());
			result.put("publishSourceType", publishPO.getPublishSourceType().name());
			// Map values are strings, so the booleans become "true" or "false".
			result.put("haveToCarryData", publishPO.isCarryData() + "");
			result.put("isPreset", publishPO.isPreset() + "");

			// Only subject-sourced publications get theme keys; the tag id is used as the theme
			// id, and themeID and themeName are left out when no theme is found.
			if (PublishSourceEnum.subject == publishPO.getPublishSourceType()) {
				ThemePO themePO = getThemeDao().getThemeByID(publishPO.getTagId());
				if (themePO != null) {
					result.put("themeID", themePO.getThemeID());
					result.put("themeName", themePO.getThemeName());
				}
			}
			return result;
			
		} catch (SQLException e) {
			throw new CardException(e);
		}
	}
	
	/**
	 * 删除门户卡片对应的自定义布局配置
	 * @param userId
	 * @param deleteQingCardConfigs value为JSON格式的卡片配置，包含HomepageCardId和QingCardId
	 * @throws CardException
	 */
	public void removeCardFromHomepage(String userId,Map<String,String> deleteQingCardConfigs) throws CardException{
	    // Returning before beginRequired means an empty request opens no transaction.
	    if(deleteQingCardConfigs == null || deleteQingCardConfigs.isEmpty()){
	        return;
        }
	    try{
	        tx.beginRequired();
	 
	      //适配多个卡片删除
	        for (Map.Entry<String, String> entry : deleteQingCardConfigs.entrySet()) {
	            String deleteQingCardConfig = deleteQingCardConfigs.get(entry.getKey());
	            Map<String,String> deleteQingCardConfigMap = (Map<String,String>) JsonUtil.decodeFromString(deleteQingCardConfig, Map.class);
	            //门户卡片id
	            String homepageCardId = deleteQingCardConfigMap.get("HomepageCardId");
	            //青干服卡片id
	            String qinggancardId = deleteQingCardConfigMap.get("QingCardId");
	            // The layout tag is QingCardId followed by HomepageCardId, e.g. "q1" and "h9" give
	            // "q1h9".
	            String deleteBitag = qinggancardId+homepageCardId;
	            //删除该卡片对应的布局
	            getSchemaManageDao().deleteSchemaByBizTag(deleteBitag);
	        }
	    } catch (AbstractIntegratedException e) {
	        tx.markRollback();
	        throw new CardException(e);
        } catch (SQLException e) {
            tx.markRollback();
            throw new CardException(e);
        }finally{
	        // Runs on success and on failure alike, pairing with beginRequired.
	        tx.end();
	    }
	}
	public List<CardVO> loadAllPermCardBaseInfoByCardName(String cardName) throws CardException, AbstractIntegratedException {
		String userId = userContext.getUserId();
		// Role ids are fetched outside the try, so only the DAO's SQLException becomes
		// CardException.
		Set<String> roleIds = IntegratedHelper.getUserRoleIds(userId);
		
		try{
		    return getPublishCardDao().loadAllPermCardBaseInfoByCardName(cardName,userId,roleIds);
		}catch (SQLException e) {
			throw new CardException(e);
		}
	}
	

	/**
	 * 清理没有包含任何卡片的目录
	 */
	public void cleanEmptyGroupByUserId(String presetUserId) throws CardException {
		try{
			tx.beginRequired();
		    // Acts on the user id passed in, not the one in the user context.
		    getPublishCardDao().cleanEmptyGroupByUserId(presetUserId);
		}catch (AbstractIntegratedException e) {
		    tx.markRollback();
			throw new CardException(e);
		}catch (SQLException e) {
		    tx.markRollback();
			throw new CardException(e);
		}finally{
			tx.end();
		}

	}
	
	
	public void resetCustomSquare(String bizTag) throws SchemaManagerException, AbstractIntegratedException, CollaborationSpaceException {
		String userId = this.userContext.getUserId();
		
		// Each square-type layout of the current user under bizTag is deleted one at a time, with
		// no transaction opened here; an empty list changes nothing.
		List<SchemaAttrVO> schemaAttrs = getSchemaDomain().loadSchemaAttrs(bizTag, userId,SchemaTypeEnum.square.getType());
		for (SchemaAttrVO schemaAttrVO : schemaAttrs) {
			getSchemaDomain().deleteSchema(schemaAttrVO.getfId(), userId);
		}
	}
 
	

}
