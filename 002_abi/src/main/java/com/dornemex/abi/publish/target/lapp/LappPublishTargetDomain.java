/*
 * Adapts the generic publish-target domain to a light-app target, where publish entries are held
 * remotely rather than in a local path tree. Path lookups answer with the fixed "lightapp"
 * constant, and saving, updating or overwriting a publish only rewrites its name so it ends in a
 * fresh random UUID. getPublishNameOrRename cuts that 36-character suffix off before handing over
 * to the parent class. Loading publish views posts the requested ids to a remote endpoint through
 * LappHelper, together with a light-app user id, user type and synced datacenter UUID, and turns
 * each returned analysis into a LappPublishVO. The user details come lazily from the registered
 * ILappStrategy, and the datacenter UUID comes from a lazily created LappSyncDomain.
 */
package com.dornemex.abi.publish.target.lapp;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.publish.exception.PublishException;
import com.dornemex.abi.publish.lapp.env.LappApiEnum;
import com.dornemex.abi.publish.lapp.model.LappUserContext;
import com.dornemex.abi.publish.lapp.model.PublishLappConfigVO;
import com.dornemex.abi.publish.lapp.util.LappHelper;
import com.dornemex.abi.publish.model.AbstractPublishSourceModel;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.publish.target.AbstractPublishTargetDomain;
import com.dornemex.abi.publish.target.lapp.model.LappPublishVO;
import com.dornemex.abi.publish.target.lapp.strategy.ILappStrategy;
import com.dornemex.abi.publish.thumbnail.domain.ThumbnailDomain;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.schedule.exception.ScheduleEngineException;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class LappPublishTargetDomain extends AbstractPublishTargetDomain {

	/**
	 * 缩略图
	 */
	private ThumbnailDomain thumbnailDomain;

	/**
	 * Fixed path id and path name for light-app publishes; LappPublishTargetImexportDomain also
	 * uses it as the path of new PublishPOs.
	 */
	public static final String PATH = "lightapp";

	/**
	 * First config entry with a non-blank light-app user id, filled by getPublishLappConfigVO;
	 * while it stays null, every later call repeats the strategy lookup.
	 */
	private PublishLappConfigVO initPublishLappConfigVO;

	/**
	 * Set as a side effect of getPublishLappConfigVO; getLappMap prefers it over the config entry
	 * when it carries a non-empty user id.
	 */
	private LappUserContext lappUserContext;

	private ILappStrategy lappStrategy;

	private LappSyncDomain lappSyncDomain;

	public LappPublishTargetDomain(UserContext userContext,
			ITransactionManagement tx, IDBExecutor dbExecutor,
			IScheduleEngine scheduleEngine) {
		super(userContext, tx, dbExecutor, scheduleEngine);
		this.thumbnailDomain = new ThumbnailDomain(userContext, tx, dbExecutor,scheduleEngine);
	}

	private LappSyncDomain getLappSyncDomain(){
		if(lappSyncDomain == null){
			lappSyncDomain = new LappSyncDomain(userContext, tx, dbExecutor);
		}
		return lappSyncDomain;
	}

	private PublishLappConfigVO getPublishLappConfigVO(){
		if(initPublishLappConfigVO == null){
			List<PublishLappConfigVO> publishLappConfigVOs = new ArrayList<PublishLappConfigVO>();
			// The strategy fills the passed list with config entries and returns the user context,
			// so the list has to exist, empty, before the call.
			lappUserContext = getLappStrategyImpl().getLappUserContext(publishLappConfigVOs, userContext,dbExecutor, tx, scheduleEngine);
			for(PublishLappConfigVO publishLappConfigVO : publishLappConfigVOs){
				// The null check keeps the first qualifying entry; for user ids "", "a", "b" the
				// entry with "a" is chosen and later ones are skipped.
				if(StringUtils.isNotBlank(publishLappConfigVO.getLappUserId()) && initPublishLappConfigVO == null){
					initPublishLappConfigVO = publishLappConfigVO;
				}
			}
		}
		return initPublishLappConfigVO;
	}



	private Map<String,String> getLappMap() throws AbstractException{
		// Called only to fill lappUserContext and initPublishLappConfigVO; its return value is not
		// used here.
		getPublishLappConfigVO();
		String lappUserId = null;
		String lappUserType = null;
		// The strategy's context wins; the config entry is the fallback, and if neither has data
		// both values stay null, which loadPublishVOByIdOrPaths treats as nothing to load.
		if(lappUserContext != null && StringUtils.isNotEmpty(lappUserContext.getLappUserId())){
			lappUserId = lappUserContext.getLappUserId();
			lappUserType = lappUserContext.getLappUserType();
		}else if(initPublishLappConfigVO != null){
			lappUserId = initPublishLappConfigVO.getLappUserId() ;
			lappUserType = initPublishLappConfigVO .getLappUserType() ;
		}

		// Read back by key in loadPublishVOByIdOrPaths and passed whole to LappHelper.postByForm;
		// datacenterUUID is null while no datacenter is synced.
		Map<String, String> paramMap = new HashMap(4);
		paramMap.put("lappUserId",lappUserId);
		paramMap.put("lappUserType",lappUserType);
		paramMap.put("datacenterUUID", getLappSyncDomain().getSyncedDatacenterUUID());
		return paramMap;
	}

	/**
	 * 获取轻应用的实现
	 */
	private ILappStrategy getLappStrategyImpl(){
		// Looked up from the registrar on every call and overwrites the field, so the field only
		// holds the latest result; a missing implementation raises an unchecked RuntimeException.
		lappStrategy = CustomStrategyRegistrar.getStrategy(ILappStrategy.class);
		if(lappStrategy == null){
			throw new RuntimeException("cannot found the implement of ILappStrategy.");
		}
		return lappStrategy;
	}

	public PublishPO savePublish(String tag, PublishSourceEnum publishSourceEnum, PublishPO publishPO, List<AbstractPublishSourceModel> publishModels) {
		// Appends a 36-character random UUID string to the current name; the tag, source type and
		// models are not read.
		publishPO.setName(publishPO.getName()+ UUID.randomUUID().toString());
		return publishPO;
	}

	public void deletePublish(PublishPO publishPO) throws AbstractIntegratedException, PublishException {
		try {
			// Only thumbnails tied to the publish id are removed, without a transaction of its
			// own; each checked failure is wrapped in PublishException.
			thumbnailDomain.deleteByPublishIdWithoutTx(publishPO.getId());
		} catch (SQLException e) {
			throw new PublishException(e);
		} catch (ScheduleEngineException e) {
			throw new PublishException(e);
		} catch (PersistentModelParseException e) {
			throw new PublishException(e);
		} catch (PersistentModelTooModernException e) {
			throw new PublishException(e);
		}
	}

	public void updatePublish(int updateType, PublishPO publishPO) {
		// Any existing UUID suffix is replaced by a new one, so the name keeps a single suffix.
		publishPO.setName(stripUuidSuffix(publishPO.getName())+ UUID.randomUUID().toString());
	}

	/**
	 * Removes a trailing 36 characters only if they parse as a UUID and print back identically in
	 * lowercase canonical form; null, short names and other endings are returned unchanged.
	 */
	private static String stripUuidSuffix(String name) {
		// The strict comparison needs at least one character before the suffix, so a name made of
		// a UUID alone is left whole.
		if (name != null && name.length() > 36) {
			String suffix = name.substring(name.length() - 36);
			try {
				if (UUID.fromString(suffix).toString().equals(suffix)) {
					return name.substring(0, name.length() - 36);
				}
			} catch (IllegalArgumentException e) {
				// not a UUID suffix
			}
		}
		return name;
	}

	public void overwritePublish(String tag, int updateType, PublishPO publishPO, List<AbstractPublishSourceModel> publishModels) throws AbstractIntegratedException, PublishException {
		// Like updatePublish, this only replaces the UUID suffix; the tag and models are ignored.
		publishPO.setName(stripUuidSuffix(publishPO.getName())+ UUID.randomUUID().toString());
	}

	@Override
	public String loadOrCreatePath(String userId, String pathId, String pathName) throws AbstractIntegratedException, SQLException {
		// Both branches return pathId unchanged; nothing is loaded or created.
		if(PATH.equals(pathId)){
			return PATH;
		}
		return pathId;
	}

	@Override
	public String loadPathNameByPath(String path, String publishId) {
		return PATH;
	}

	@Override
	public String getPublishNameOrRename(int publishTargetType, String publishName, String publishNewName, String path, String toUserId, int i)
			throws AbstractIntegratedException, SQLException {
		// Unlike stripUuidSuffix, this drops the last 36 characters of any longer name without
		// checking them, so a plain 40-character name shrinks to its first 4 characters.
		if(publishName!=null && publishName.length()>36){
			publishName=publishName.substring(0, publishName.length()-36);
		}
		return super.getPublishNameOrRename(publishTargetType, publishName, publishNewName, path, toUserId, i);
	}

	/**
	 * Builds a map from publish id to LappPublishVO; it is empty for null or empty ids, a missing
	 * user id or type, or an empty response.
	 */
	public Map<String, Object> loadPublishVOByIdOrPaths(Set<String> ids)
			throws AbstractException {
		Map<String, Object> resMap = new HashMap<String, Object>(2);
		if (CollectionUtils.isEmpty(ids)) {
			return resMap;
		}
		Map<String , String> lappMap = getLappMap();
		String lappUserId = lappMap.get("lappUserId");
		String lappUserType = lappMap.get("lappUserType");
		if(StringUtils.isEmpty(lappUserId) || StringUtils.isEmpty(lappUserType)){
			return resMap;
		}
		Map<String, String> publishIdsParams = new HashMap<String, String>(4);
		// The id set is sent as one JSON array string in the "publishIds" form field.
		publishIdsParams.put("publishIds", JsonUtil.encodeToString(ids));
		String originalStr = LappHelper.postByForm(LappApiEnum.QING_LOAD_ANALYSIS_BY_ID_URL, null,publishIdsParams, lappMap);
		// An empty response becomes an empty map, so the "data" lookup gives null and the loop
		// below is skipped.
		Map<String, List> decodedMap = StringUtils.isEmpty(originalStr) ? Collections.emptyMap() : JsonUtil.decodeFromString(originalStr, Map.class);
		List<Map<String,Object>> analysisList = decodedMap.get("data") ;
		if(analysisList != null && !analysisList.isEmpty()){
			for(int i=0;i<analysisList.size();i++){
				Map<String, Object> analysis = analysisList.get(i);
				LappPublishVO lappPublishVO = new LappPublishVO();
				lappPublishVO.fromAnalysis(analysis);
				// Keyed by the publish id read from the analysis; a repeated id keeps the last
				// entry.
				resMap.put(lappPublishVO.getPublishId(), lappPublishVO);
			}
		}
		return resMap;
	}

	@Override
	public String loadPathNamePOByPathId(String pathId) throws AbstractIntegratedException, SQLException {
		return PATH;
	}
}
