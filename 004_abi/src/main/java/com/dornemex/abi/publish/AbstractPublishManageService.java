/*
 * Exposes publish-record, permission-label and resource-lock operations as byte-array responses,
 * with subclasses supplying the publish domain through getPublishManageDomain. The four fields are
 * filled through setters and must be set before any instance method runs. Each instance method
 * reads string entries from the params map, decodes JSON where needed and calls a domain object:
 * the subclass's AbstractPublishManageDomain, a new CommonPublishDomain, a new
 * PubPermissionLabelDomain or a source domain from PublishSourceDomainFactory. Results are wrapped
 * in ResponseSuccessWrap and written by ResponseUtil.output, and caught exceptions go through the
 * same output call as error bytes. The static methods take the context, transaction and executor
 * as arguments, so they need no instance.
 */
package com.dornemex.abi.publish;

import com.dornemex.abi.behavior.impl.BehaviorService;
import com.dornemex.abi.common.context.IUserContextable;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBAccessable;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.lock.IResourceLock;
import com.dornemex.abi.common.lock.ResourceLockFactory;
import com.dornemex.abi.common.lock.model.ResourceLockResult;
import com.dornemex.abi.publish.domain.AbstractPublishManageDomain;
import com.dornemex.abi.publish.domain.CommonPublishDomain;
import com.dornemex.abi.publish.domain.IPublishSourceDomain;
import com.dornemex.abi.publish.domain.IRefPublishDomain;
import com.dornemex.abi.publish.domain.PubPermissionLabelDomain;
import com.dornemex.abi.publish.domain.PublishSourceDomainFactory;
import com.dornemex.abi.publish.exception.MismatchSourceTypeException;
import com.dornemex.abi.publish.exception.PublishException;
import com.dornemex.abi.publish.model.AbstarctPublishVO;
import com.dornemex.abi.publish.model.AbstractPublishSourceModel;
import com.dornemex.abi.publish.model.PermLabelRefPublish;
import com.dornemex.abi.publish.model.PermissionInfo;
import com.dornemex.abi.publish.model.PermissionLabelTarget;
import com.dornemex.abi.publish.model.PermissionLabelVO;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.publish.model.PublishVOJsonDecoder;
import com.dornemex.abi.publish.model.SceneType;
import com.dornemex.abi.publish.model.ValueTextPair;
import com.dornemex.abi.publish.model.VerifyVo;
import com.dornemex.abi.publish.model.imexport.ExportPermissionLabel;
import com.dornemex.abi.publish.util.PublishUtil;
import com.dornemex.abi.response.AbstractResponseWrap;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.schedule.IScheduleEngineable;
import com.dornemex.abi.space.CollaborationSpacePermission;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.StringUtils;
import com.dornemex.abi.util.pagination.PaginationRequestData;
import com.dornemex.abi.util.pagination.PaginationUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.BooleanUtils;

/**
 * Subclasses decide which publish domain handles save, update, delete and operator queries;
 * everything else here is shared. BehaviorService supplies interestInBehavior, which the save and
 * single-delete paths call after success.
 */
public abstract class AbstractPublishManageService extends BehaviorService
		implements IUserContextable, IDBAccessable, IScheduleEngineable {

	/**
	 * Source of the current user id, which is used as creator and modifier and as the fallback
	 * space id when a request gives none.
	 */
	protected UserContext userContext;
	/**
	 * Passed to every domain built here; publicSchema_setDefaultAttr is the only method that calls
	 * markRollback on it directly.
	 */
	protected ITransactionManagement tx;
	protected IDBExecutor dbExecutor;
	/**
	 * Read only in loadPermLabelRefPublish, where PublishManageDomainFactory needs it to build
	 * per-type domains.
	 */
	protected IScheduleEngine scheduleEngine;

	/**
	 * These setters are the only writers of the fields, so an instance method called before
	 * injection sees null and fails on first use.
	 */
	@Override
	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	@Override
	public void setTx(ITransactionManagement tx) {
		this.tx = tx;
	}

	@Override
	public void setDBExecutor(IDBExecutor dbExecutor) {
		this.dbExecutor = dbExecutor;
	}

	public void setScheduleEngine(IScheduleEngine scheduleEngine) {
		this.scheduleEngine = scheduleEngine;
	}

	/**
	 * Called again at every use, and savePublishInfo calls it twice. Whether permission building
	 * and saving share one domain object therefore depends on the subclass.
	 */
	protected abstract AbstractPublishManageDomain getPublishManageDomain();

	/**
	 * Builds a fresh CommonPublishDomain per call. Any exception from the lookup, checked or not,
	 * comes back as error bytes rather than being thrown.
	 */
	public static final byte[] getRuntimePublishInfo(UserContext userContext, ITransactionManagement tx,
			IDBExecutor dbExecutor, String publishId, boolean isCheckPermission) {
		CommonPublishDomain commonPublishDomain = new CommonPublishDomain(userContext, tx, dbExecutor);
		try {
			Map<String, String> result = commonPublishDomain.getRuntimePublishInfo(publishId, isCheckPermission);
			return ResponseUtil.output(new ResponseSuccessWrap(result));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * Permission checking is turned off when the caller says the publish is shared or when push
	 * info exists for the id. For example, shared absent and no push record leaves the check on,
	 * while shared "true" turns it off without regard to push info.
	 */
	public static final byte[] getRuntimePublishInfoForLapp(UserContext userContext, ITransactionManagement tx,
			IDBExecutor dbExecutor, Map<String, String> params) {
		String publishId = params.get("publishId");
		// Boolean.parseBoolean gives false for a missing entry and for anything other than a
		// case-insensitive "true".
		boolean isShared = Boolean.parseBoolean(params.get("shared"));
		CommonPublishDomain commonPublishDomain = new CommonPublishDomain(userContext, tx, dbExecutor);
		try {
			// The push-info lookup is inside the try, so a database failure here becomes an error
			// response instead of defaulting the check.
			boolean isPushed = commonPublishDomain.existLappPushInfo(publishId);
			boolean isCheckPermission = true;

			if (isShared || isPushed) {
				isCheckPermission = false;
			}

			Map<String, String> result = commonPublishDomain.getRuntimePublishInfo(publishId, isCheckPermission);
			return ResponseUtil.output(new ResponseSuccessWrap(result));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}


	/**
	 * Unlike the runtime lookups, this path passes no permission flag; the domain decides what
	 * checks apply.
	 */
	public static final byte[] getPublishInfoForEditSchema(UserContext userContext, ITransactionManagement tx,
			IDBExecutor dbExecutor, String publishId) {
		CommonPublishDomain commonPublishDomain = new CommonPublishDomain(userContext, tx, dbExecutor);
		try {
			Map<String, String> result = commonPublishDomain.getPublishInfoForEditSchema(publishId);
			return ResponseUtil.output(new ResponseSuccessWrap(result));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * Creates or updates one publish record. An empty id marks a new record, which then gets a
	 * generated id, a creation time and a creator. Every save stamps the current user as modifier
	 * and the same instant as update time. Permission receivers are built from the VO before the
	 * save, and the response carries the record id.
	 */
	@CollaborationSpacePermission
	public final byte[] savePublishInfo(Map<String, String> params) {
		String publishJsonString = params.get("publishInfo");
		String modelJsonString = params.get("schemeModel");
		String oldPublishId = params.get("oldPublishId");
		String tag = params.get("tag");
		String dsbPublishId = params.get("sDsbPublishId");
		String scene = params.get("scene");

		AbstractResponseWrap wrap = null;
		String userId = userContext.getUserId();
		// Decoding and permission building run before the try, so malformed publishInfo JSON or a
		// failure in buildPermissionInfo throws out of the method instead of becoming an error
		// response.
		AbstarctPublishVO publishVO = PublishVOJsonDecoder.decode(publishJsonString);
		// One Date feeds both the VO's creation time in milliseconds and the PO's update time, so
		// a new record's two timestamps are equal.
		Date now = new Date();
		// Both null and "" count as new. An id present in the JSON keeps the original creation
		// data, since creation time and creator are only set in this branch.
		if (publishVO.getId() == null || "".equals(publishVO.getId())) {
			publishVO.setId(PublishUtil.getPublishId(UUID.randomUUID().toString()));
			publishVO.setCreateTime(now.getTime());
			publishVO.setCreatorId(userId);
		}
		// The PO is made after the id is assigned, so a newly generated id reaches the saved
		// record and the response.
		PublishPO publishInfo = publishVO.toPO(userId);
		publishInfo.setModifierId(userId);
		publishInfo.setUpdateTime(now);

		// 构建接收者
		List<PermissionInfo> permInfos = getPublishManageDomain().buildPermissionInfo(publishVO);

		try {
			getPublishManageDomain().savePublishInfo(tag, publishInfo, permInfos, modelJsonString, oldPublishId,
					dsbPublishId, scene);
			// Returns the stored id, whether it came from the request or was generated above.
			wrap = new ResponseSuccessWrap(publishInfo.getId());
			interestInBehavior(wrap, 0L, null);
			return ResponseUtil.output(wrap);
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * Saves many publish records in one domain call and returns the domain's VerifyVo list. The
	 * scheme, old-id and dsb-id lists are optional JSON arrays.
	 */
	@CollaborationSpacePermission
	public final byte[] batchSavePublishInfos(Map<String, String> params) {
		String publishInfoJsonStr = params.get("publishInfos");
		String schemeModelJsonStr = params.get("schemeListJsons");
		String oldPublishIdJsonStr = params.get("oldPublishIds");
		String dsbPublishIdJsonStr = params.get("dsbPublishIds");
		String tag = params.get("tag");
		String scene = params.get("scene");

		try {
			// Decoding here is inside the try, so bad JSON yields an error response, unlike the
			// single-record save.
			List<AbstarctPublishVO> publishVOS = PublishVOJsonDecoder.decodeToList(publishInfoJsonStr);

			// When the parameter is empty the domain receives null, not an empty list, for this
			// and the next two lists.
			List<String> schemeModelJsons = null;
			if (StringUtils.isNotEmpty(schemeModelJsonStr)) {
				schemeModelJsons = JsonUtil.decodeFromStringToList(schemeModelJsonStr, String.class);
			}

			List<String> oldPublishIds = null;
			if (StringUtils.isNotEmpty(oldPublishIdJsonStr)) {
				oldPublishIds = JsonUtil.decodeFromStringToList(oldPublishIdJsonStr, String.class);
			}

			List<String> dsbPublishIds = null;
			if (StringUtils.isNotEmpty(dsbPublishIdJsonStr)) {
				dsbPublishIds = JsonUtil.decodeFromStringToList(dsbPublishIdJsonStr, String.class);
			}

			List<VerifyVo> verifyVos = getPublishManageDomain().batchSavePublishInfo(tag, scene, publishVOS,
					schemeModelJsons, oldPublishIds, dsbPublishIds);
			AbstractResponseWrap wrap = new ResponseSuccessWrap(verifyVos);

			return ResponseUtil.output(wrap);
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * Runs the domain's name check for each VO and keeps only non-null results. An empty or
	 * missing list returns an empty array, and a list where every name passes also returns an
	 * empty array.
	 */
	public final byte[] verifyPublishName(Map<String, String> params) {
		String publishJsonString = params.get("publishInfos");
		// Decoding happens before the try, so malformed JSON throws out of the method.
		List<AbstarctPublishVO> publishVOS = PublishVOJsonDecoder.decodeToList(publishJsonString);
		try {
			List<VerifyVo> verifyVos = new ArrayList<VerifyVo>(10);
			if (CollectionUtils.isNotEmpty(publishVOS)) {
				AbstractPublishManageDomain publishManageDomain = getPublishManageDomain();
				for (int i = 0; i < publishVOS.size(); i++) {
					VerifyVo verifyVo = publishManageDomain.verifyPublishName(publishVOS.get(i));
					if(verifyVo != null){
						verifyVos.add(verifyVo);
					}
				}
			}

			ResponseSuccessWrap wrap = new ResponseSuccessWrap(verifyVos);
			return ResponseUtil.output(wrap);
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * Deletes one record by the id parameter and answers true once the domain returns without
	 * throwing.
	 */
	@CollaborationSpacePermission
	public final byte[] deletePublishInfo(Map<String, String> params) {
		AbstractResponseWrap wrap = null;
		String infoId = params.get("id");

		try {
			getPublishManageDomain().deletePublishInfo(infoId);
			wrap = new ResponseSuccessWrap(true);
			interestInBehavior(wrap, 0, null);
			return ResponseUtil.output(wrap);
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * Deletes several records within a space and returns whatever publish id list the domain
	 * reports.
	 */
	@CollaborationSpacePermission
	public final byte[] deletePublishInfos(Map<String, String> params) {

		// The ids are decoded outside the try with an unchecked cast, so bad JSON throws out
		// rather than producing an error response.
		@SuppressWarnings("unchecked")
		List<String> infoIds = JsonUtil.decodeFromString(params.get("ids"), List.class);
		String spaceId = params.get("spaceId");
		// A missing or empty spaceId falls back to the current user id. The same fallback appears
		// in the permission-label methods.
		if (StringUtils.isEmpty(spaceId)) {
			spaceId = userContext.getUserId();
		}
		try {
			List<String> publishIds = getPublishManageDomain().deletePublishInfos(infoIds, spaceId);
			ResponseSuccessWrap wrap = new ResponseSuccessWrap(publishIds);
			return ResponseUtil.output(wrap);
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * The update type selects what is rebuilt. Types 0, 1, 4 and 5 convert only the VO to a PO and
	 * pass null permissions, while 2, 3, 6, 7, 9, 11 and 12 also rebuild permission infos for that
	 * type. Any other value, such as 8 or 10, raises PublishException, which is returned as an
	 * error response.
	 */
	@CollaborationSpacePermission
	public final byte[] updatePublishInfo(Map<String, String> params) {
		String userId = userContext.getUserId();
		// Parsed before the try, so a missing or non-numeric updateType throws
		// NumberFormatException out of the method.
		int updateType = Integer.parseInt(params.get("updateType"));
		String name = params.get("name");
		String publishJsonString = params.get("publishInfo");
		// Decoded outside the try; a null VO would fail inside the switch and come back as an
		// error response.
		AbstarctPublishVO publishVO = PublishVOJsonDecoder.decode(publishJsonString);
		PublishPO publishInfo = null;
		List<PermissionInfo> permInfos = null;
		String modelJsonString = params.get("schemeModel");

		try {
			switch (updateType) {
			case 0:
			case 1:
			case 4:
			case 5: {
				publishInfo = publishVO.toPO(userId);
				break;
			}
			case 2:
			case 3:
			case 6:
			case 7:
			case 9:
			case 11:
			case 12: {
				publishInfo = publishVO.toPO(userId);
				permInfos = getPublishManageDomain().buildUpdatePermissionInfo(publishVO, updateType);
				break;
			}
			default:
				throw new PublishException("invalid updateType: " + updateType);
			}

			getPublishManageDomain().updatePublishInfo(updateType, publishInfo, permInfos, modelJsonString, name);
			// The response carries the whole PO built from the request, not just its id.
			ResponseSuccessWrap wrap = new ResponseSuccessWrap(publishInfo);
			return ResponseUtil.output(wrap);
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * Rebuilds permission infos for each VO with update type 11, keys them by VO id and hands the
	 * VOs and the map to the domain in one call. An empty list skips the domain and still answers
	 * true.
	 */
	@CollaborationSpacePermission
	public byte[] updatePublishPermLabel(Map<String, String> params) {
		try {
			String publishInfoJson = params.get("publishInfos");
			List<AbstarctPublishVO> publishVOS = PublishVOJsonDecoder.decodeToList(publishInfoJson);
			if (CollectionUtils.isNotEmpty(publishVOS)) {
				Map<String, List<PermissionInfo>> permissionInfoMap = new HashMap<String, List<PermissionInfo>>(
						publishVOS.size());
				for (int i = 0; i < publishVOS.size(); i++) {
					AbstarctPublishVO publishVO = publishVOS.get(i);
					List<PermissionInfo> permissionInfos = getPublishManageDomain()
							.buildUpdatePermissionInfo(publishVO, 11);
					// VOs sharing an id overwrite each other here, so only the last one's
					// permissions reach the map.
					permissionInfoMap.put(publishVO.getId(), permissionInfos);
				}
				getPublishManageDomain().updatePublishPermLabel(publishVOS, permissionInfoMap);
			}

			ResponseSuccessWrap wrap = new ResponseSuccessWrap(true);
			return ResponseUtil.output(wrap);
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * Expects a JSON object mapping publish ids to lists of user ids; the generic types are not
	 * checked at decode time.
	 */
	public byte[] saveMessage(Map<String, String> params) {
		try {
			String publishIdUserMapStr = params.get("publishIdUserMap");
			@SuppressWarnings("unchecked")
			Map<String, List<String>> publishIdUserMap = JsonUtil.decodeFromString(publishIdUserMapStr, Map.class);
			getPublishManageDomain().saveMessage(publishIdUserMap);

			return ResponseUtil.output(new ResponseSuccessWrap(true));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * The two flags are parsed differently. BooleanUtils.toBoolean also accepts "yes", "on" and
	 * "y", while Boolean.parseBoolean accepts only "true", so timedPush "yes" is read as false.
	 */
	public byte[] loadPublishOperModel(Map<String, String> params) {
		try {
			String biztag = params.get("biztag");
			boolean isEdit = BooleanUtils.toBoolean(params.get("isEdit"));
			boolean isTimedPush = Boolean.parseBoolean(params.get("timedPush"));
			String reftoPublishId = params.get("dsbRefToPublishId");

			ResponseSuccessWrap wrap = new ResponseSuccessWrap(
					getPublishManageDomain().loadParentPublishOperModel(biztag, isEdit, reftoPublishId, isTimedPush));
			return ResponseUtil.output(wrap);
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * The third argument to loadPublishOperList is always true on this path.
	 */
	public byte[] loadPublishOperList(Map<String, String> params) {
		try {
			String publishId = params.get("publishId");
			String dsbPublishId = params.get("dsbPublishId");
			boolean isTimedPush = Boolean.parseBoolean(params.get("timedPush"));
			ResponseSuccessWrap wrap = new ResponseSuccessWrap(getPublishManageDomain().loadPublishOperList(publishId,
					dsbPublishId, true, isTimedPush));
			return ResponseUtil.output(wrap);
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * Decodes the roles JSON array and returns the users the domain finds for those role ids.
	 */
	public byte[] loadUserByRoles(Map<String, String> params) {
		try {
			String rolesJson = params.get("roles");
			@SuppressWarnings("unchecked")
			List<String> roleIdList = JsonUtil.decodeFromString(rolesJson, List.class);
			ResponseSuccessWrap wrap = new ResponseSuccessWrap(getPublishManageDomain().loadUserByRoles(roleIdList));
			return ResponseUtil.output(wrap);
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * The source domain is chosen by the decoded PublishSourceEnum and writes its own response
	 * bytes. Only MismatchSourceTypeException is turned into an error response here.
	 */
	public byte[] getAllSchemaAttrs(Map<String, String> params) {
		String publishJsonString = params.get("publishSourceType");
		String bizTag = params.get("bizTag");
		String iSource = params.get("source");
		// A missing source leaves 0. The parseInt runs outside the try, so a non-numeric value
		// throws NumberFormatException to the caller.
		int source = 0;
		if (iSource != null) {
			source = Integer.parseInt(iSource);
		}
		String isEditPublishInfo = params.get("isEditPublishInfo");
		String userId = userContext.getUserId();

		try {
			PublishSourceEnum publishSourceEnum = JsonUtil.decodeFromString(publishJsonString,
					PublishSourceEnum.class);
			IPublishSourceDomain publishSourceDomain = PublishSourceDomainFactory
					.createPublishSourceDomain(userContext, dbExecutor, tx, publishSourceEnum);
			return publishSourceDomain.getAllSchemaAttrs(bizTag, source, userId,
					Boolean.parseBoolean(isEditPublishInfo));
		} catch (MismatchSourceTypeException e) {
			return ResponseUtil.output(e);
		}

	}

	/**
	 * Looks up schema attributes for one publish through the source domain picked by
	 * publishSourceType; source defaults to 0 as in getAllSchemaAttrs.
	 */
	public byte[] getSchemaAttrByPublishId(Map<String, String> params) {
		String publishId = params.get("publishId");
		String publishJsonString = params.get("publishSourceType");
		String iSource = params.get("source");
		int source = 0;
		if (iSource != null) {
			source = Integer.parseInt(iSource);
		}
		// A fixed user id is passed here, not the one from userContext.
		String userId = "SystemUser";

		try {
			PublishSourceEnum publishSourceEnum = JsonUtil.decodeFromString(publishJsonString,
					PublishSourceEnum.class);
			IPublishSourceDomain publishSourceDomain = PublishSourceDomainFactory
					.createPublishSourceDomain(userContext, dbExecutor, tx, publishSourceEnum);
			return publishSourceDomain.getSchemaAttrByPublishId(publishId, userId, source);
		} catch (MismatchSourceTypeException e) {
			return ResponseUtil.output(e);
		}

	}

	/**
	 * Sets default attributes for a public schema. The source type is inferred from the publish
	 * record rather than read from a parameter, and every caught failure marks the transaction for
	 * rollback before answering.
	 */
	public byte[] publicSchema_setDefaultAttr(Map<String, String> params) {
		String publishJsonString = params.get("publishInfo");
		String bizTag = params.get("bizTag");
		String modelJsonString = params.get("model");

		String userId = userContext.getUserId();

		AbstarctPublishVO publishVO = PublishVOJsonDecoder.decode(publishJsonString);
		// A missing id is generated so the PO has one for source-type confirmation; no creation
		// time or creator is set on this path.
		if (publishVO.getId() == null || "".equals(publishVO.getId())) {
			publishVO.setId(PublishUtil.getPublishId(UUID.randomUUID().toString()));
		}
		PublishPO publishInfo = publishVO.toPO(userId);

		try {
			PublishSourceEnum publishSourceEnum = PublishSourceDomainFactory
					.confirmSourceTypeByPublishInfo(userContext, tx, dbExecutor, publishInfo);
			IPublishSourceDomain publishSourceDomain = PublishSourceDomainFactory
					.createPublishSourceDomain(userContext, dbExecutor, tx, publishSourceEnum);
			return publishSourceDomain.setPublicPlanDefaultAttr(bizTag, modelJsonString, userId);
		} catch (AbstractIntegratedException e) {
			// Each catch branch marks rollback before writing the error so work done in the
			// transaction is not committed; the other methods in this class leave that to the
			// domains.
			tx.markRollback();
			return ResponseUtil.output(e);
		} catch (SQLException e) {
			tx.markRollback();
			return ResponseUtil.output(e);
		} catch (MismatchSourceTypeException e) {
			tx.markRollback();
			return ResponseUtil.output(e);
		}
	}

	/**
	 * The domain signals a rejected operation by throwing, so success is a plain true and a
	 * refusal comes back as an error response.
	 */
	public byte[] judgePublishOper(Map<String, String> params) {
		try {
			String publishId = params.get("publishId");
			String dsbPublishId = params.get("dsbPublishId");
			String scene = params.get("scene");
			String publishOper = params.get("publishOperValue");
			getPublishManageDomain().judgePublishOper(publishId, dsbPublishId, scene, publishOper);
			ResponseSuccessWrap wrap = new ResponseSuccessWrap(true);
			return ResponseUtil.output(wrap);
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * Passes both the decoded enum, to choose the domain, and the raw publishSourceType string to
	 * the lookup. The names are returned under the input text as key; for inputText "Sales" the
	 * result is {"Sales": [...]}.
	 */
	public byte[] getPublishedRecordNameByInputText(Map<String, String> params) {
		String publishSourceType = params.get("publishSourceType");
		String inputText = params.get("inputText");
		String publishTargetType = params.get("publishTargetType");
		String userId = userContext.getUserId();

		try {
			PublishSourceEnum publishSourceEnum = JsonUtil.decodeFromString(publishSourceType,
					PublishSourceEnum.class);
			IPublishSourceDomain publishSourceDomain = PublishSourceDomainFactory
					.createPublishSourceDomain(userContext, dbExecutor, tx, publishSourceEnum);
			List<String> publishedRecordNameList = publishSourceDomain.getPublishedRecordNameByInputText(userId,
					inputText, publishSourceType, publishTargetType);
			Map<String, List<String>> publishedNameMap = new HashMap<String, List<String>>(1);
			publishedNameMap.put(inputText, publishedRecordNameList);
			ResponseSuccessWrap wrap = new ResponseSuccessWrap(publishedNameMap);
			return ResponseUtil.output(wrap);
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * Locks the operator resource and, only if that succeeds, the target resource in the same lock
	 * group. The response carries just the first lock's outcome, and the second result is not
	 * read.
	 */
	public byte[] checkOperatorResourceLock(Map<String, String> params) {
		String groupId = params.get("groupId");
		// Both ids drop their first 13 characters and lose every hyphen. This runs before the try,
		// so a missing value, or one shorter than 13 characters, throws out of the method.
		String opResourceId = params.get("OpResourceId").substring(13)
				.replaceAll("-", "");
		String resourceId = params.get("resourceId").substring(13)
				.replaceAll("-", "");
		try {
			// The group id is given as both of the first two arguments, the same as in the other
			// lock methods, so all of them address one lock group per groupId.
			IResourceLock resourceLock = ResourceLockFactory.createLock(groupId, groupId, true);
			ResourceLockResult resourceLockResult = resourceLock.lock(opResourceId);
			if (resourceLockResult.isSuccessed()) {
				resourceLock.lock(resourceId);
			}
			return ResponseUtil.output(new ResponseSuccessWrap(resourceLockResult.isSuccessed()));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * Probes whether the resource is free: a successful lock is released at once, so the caller
	 * learns availability without keeping the lock.
	 */
	public byte[] tryRequireResourceLock(Map<String, String> params) {
		String groupId = params.get("groupId");
		String resourceId = params.get("resourceId").substring(13)
				.replaceAll("-", "");
		try {
			IResourceLock resourceLock = ResourceLockFactory.createLock(groupId, groupId, true);
			ResourceLockResult lockResult = resourceLock.lock(resourceId);
			if (lockResult.isSuccessed()) {
				resourceLock.unlock(resourceId);
			}
			return ResponseUtil.output(new ResponseSuccessWrap(lockResult.isSuccessed()));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * Unlike tryRequireResourceLock, a successful lock is kept; closeResourceLock is the shown way
	 * to release it.
	 */
	public byte[] tryAddResourceLock(Map<String, String> params) {
		String groupId = params.get("groupId");
		String resourceId = params.get("resourceId").substring(13)
				.replaceAll("-", "");
		try {
			IResourceLock resourceLock = ResourceLockFactory.createLock(groupId, groupId, true);
			ResourceLockResult lockResult = resourceLock.lock(resourceId);
			return ResponseUtil.output(new ResponseSuccessWrap(lockResult.isSuccessed()));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * Releases the target resource and then the optional operator resource, using the same id
	 * normalization as when locking. It answers true whenever the unlock calls do not throw.
	 */
	public byte[] closeResourceLock(Map<String, String> params) {
		String groupId = params.get("groupId");
		String opResourceIdParam = params.get("OpResourceId");
		// OpResourceId may be absent, in which case only resourceId is released; resourceId itself
		// has no null guard and is normalized outside the try.
		String opResourceId = opResourceIdParam == null ? null : opResourceIdParam.substring(13)
				.replaceAll("-", "");
		String resourceId = params.get("resourceId").substring(13)
				.replaceAll("-", "");
		try {
			IResourceLock resourceLock = ResourceLockFactory.createLock(groupId, groupId, true);
			resourceLock.unlock(resourceId);
			if (opResourceId != null) {
				resourceLock.unlock(opResourceId);
			}
			return ResponseUtil.output(new ResponseSuccessWrap(true));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * Loads the stored publish record, turns each selected schema entry into a source model, and
	 * lets the source domain compare them. The four listed exception types become error responses;
	 * any other exception leaves the method.
	 */
	public byte[] checkBeforeEditAndPublishInfo(Map<String, String> params) {
		String publishId = params.get("publishId");
		String publishSourceType = params.get("publishSourceType");
		String arrJsonSelectSchema = params.get("arrJsonSelectSchemaModel");

		try {
			PublishPO publishPO = getPublishManageDomain().loadPublishInfo(publishId);
			PublishSourceEnum publishSourceEnum = JsonUtil.decodeFromString(publishSourceType,
					PublishSourceEnum.class);
			IPublishSourceDomain publishSourceDomain = PublishSourceDomainFactory
					.createPublishSourceDomain(userContext, dbExecutor, tx, publishSourceEnum);
			@SuppressWarnings("unchecked")
			List<String> schemaModelStrList = JsonUtil.decodeFromString(arrJsonSelectSchema, List.class);
			List<AbstractPublishSourceModel> abstractPublishSourceModelList = new ArrayList<AbstractPublishSourceModel>(
					schemaModelStrList.size());
			for (int i = 0; i < schemaModelStrList.size(); i++) {
				// Each element is encoded back to a JSON string so parsePublishSourceModel always
				// receives text, whatever form the decoder produced.
				AbstractPublishSourceModel abstractPublishSourceModel = publishSourceDomain
						.parsePublishSourceModel(JsonUtil.encodeToString(schemaModelStrList.get(i)));
				abstractPublishSourceModelList.add(abstractPublishSourceModel);
			}
			return ResponseUtil.output(new ResponseSuccessWrap(
					publishSourceDomain.checkBeforeEditAndPublishInfo(publishPO, abstractPublishSourceModelList)));
		} catch (AbstractIntegratedException e) {
			return ResponseUtil.output(e);
		} catch (SQLException e) {
			return ResponseUtil.output(e);
		} catch (MismatchSourceTypeException e) {
			return ResponseUtil.output(e);
		} catch (PublishException e) {
			return ResponseUtil.output(e);
		}

	}

	/**
	 * The answer is true when no record is found for the id and false when one exists, so callers
	 * must read it as "missing".
	 */
	public byte[] checkPublishInfoIsExist(Map<String, String> params) {
		String publishId = params.get("publishId");
		try {
			PublishPO publishPO = getPublishManageDomain().loadPublishInfo(publishId);
			// A null publishId reaches loadPublishInfo unchanged; the result depends on how the
			// domain treats it.
			return ResponseUtil.output(new ResponseSuccessWrap((Boolean) (publishPO == null)));
		} catch (AbstractIntegratedException e) {
			return ResponseUtil.output(e);
		} catch (SQLException e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * Builds a CommonPublishDomain for the current context and returns its publish-permission
	 * check; the params map is not read.
	 */
	public final byte[] checkPublishPermPermission(Map<String, String> params) {
		try {
			return ResponseUtil.output(new ResponseSuccessWrap(
					new CommonPublishDomain(userContext, tx, dbExecutor).checkPublishPermPermission()));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * Returns the users with permission on the publish, filtered by the optional search text, from
	 * a fresh CommonPublishDomain.
	 */
	public byte[] loadUserPermissionsByPublishId(Map<String, String> params) {
		try {
			String publishId = params.get("publishId");
			String searchText = params.get("searchText");
			return ResponseUtil.output(
					new ResponseSuccessWrap(new CommonPublishDomain(userContext, tx, dbExecutor).loadUserPermissionsByPublishId(publishId, searchText)));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * The userId here comes from the request, not from userContext, so one user can ask about
	 * another's permissions on a publish.
	 */
	public byte[] loadUserPermissionsDetail(Map<String, String> params) {
		try {
			String userId = params.get("userId");
			String publishId = params.get("publishId");
			return ResponseUtil.output(
					new ResponseSuccessWrap(new CommonPublishDomain(userContext, tx, dbExecutor).loadUserPermissionsDetail(userId, publishId)));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * Lists every user with permission as reported by CommonPublishDomain; no parameters are read.
	 */
	public byte[] loadAllUserWithPermission(Map<String, String> params) {
		try {
			return ResponseUtil.output(
					new ResponseSuccessWrap(new CommonPublishDomain(userContext, tx, dbExecutor).loadAllUserWithPermission()));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * Paged listing of publish records for a given user. The page numbers are parsed inside the
	 * try, so a missing targetPage or pageSize returns an error response, and the boolean flags
	 * default to false when absent.
	 */
	public byte[] loadAllPublishInfosByUserId(Map<String, String> params) {
		try {
			String userId = params.get("userId");
			Integer targetPage = Integer.parseInt(params.get("targetPage"));
			Integer pageSize = Integer.parseInt(params.get("pageSize"));
			String searchText = params.get("searchText");
			String currentType = params.get("currentType");
			String pathType = params.get("pathType");
			String publishType = params.get("publishType");
			String sortField = params.get("sortField");
			String sortOrder = params.get("sortOrder");
			boolean isQingRpt = Boolean.parseBoolean(params.get("isQingRpt"));
			boolean hasLappContext = Boolean.parseBoolean(params.get("hasLappContext"));

			return ResponseUtil.output(new ResponseSuccessWrap(new CommonPublishDomain(userContext, tx, dbExecutor)
					.loadAllPublishInfosByUserId(userId, targetPage, pageSize, searchText, currentType, pathType,
							publishType, sortField, sortOrder, isQingRpt, hasLappContext)));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * Forwards the search and filter values to getHitNumberOfAllPath; both flags are false unless
	 * given as "true".
	 */
	public byte[] loadHitNumberOfAllPathAllType(Map<String, String> params) {
		try {
			String searchText = params.get("searchText");
			String currentType = params.get("currentType");
			String currentPath = params.get("currentPath");
			String currentPublishType = params.get("currentPublishType");
			boolean isQingRpt = Boolean.parseBoolean(params.get("isQingRpt"));
			boolean excludeLapp = Boolean.parseBoolean(params.get("excludeLapp"));

			return ResponseUtil.output(new ResponseSuccessWrap(
					new CommonPublishDomain(userContext, tx, dbExecutor).getHitNumberOfAllPath(searchText, currentType,
							currentPath, currentPublishType, isQingRpt, excludeLapp)));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * Checks through CommonPublishDomain whether a preset publish exists, with isQingRpt
	 * defaulting to false.
	 */
	public byte[] existPresetPublish(Map<String, String> params) {
		try {
			boolean isQingRpt = Boolean.parseBoolean(params.get("isQingRpt"));
			return ResponseUtil.output(
					new ResponseSuccessWrap(new CommonPublishDomain(userContext, tx, dbExecutor).existPresetPublish(isQingRpt)));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * Lists permission labels for a space, optionally narrowed by scene type. An unknown scene
	 * name makes SceneType.valueOf throw IllegalArgumentException, which is returned as an error
	 * response.
	 */
	@CollaborationSpacePermission
	public byte[] loadPermLabels(Map<String, String> params) {
		try {
			String sceneTypeStr = params.get("sceneType");
			String spaceId = params.get("spaceId");
			if (StringUtils.isEmpty(spaceId)) {
				spaceId = userContext.getUserId();
			}
			SceneType sceneType = StringUtils.isEmpty(sceneTypeStr) ? null : SceneType.valueOf(sceneTypeStr);
			PubPermissionLabelDomain permLabelDomain = new PubPermissionLabelDomain(tx, dbExecutor, userContext);
			List<PermissionLabelVO> permLabels = permLabelDomain.loadPermLabels(sceneType, spaceId);
			return ResponseUtil.output(new ResponseSuccessWrap(permLabels));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * Returns the targets attached to one permission label.
	 */
	public byte[] loadPermissionLabelTarget(Map<String, String> params) {
		try {
			String permLabelId = params.get("permLabelId");
			PubPermissionLabelDomain permLabelDomain = new PubPermissionLabelDomain(tx, dbExecutor, userContext);
			List<PermissionLabelTarget> labelTargets = permLabelDomain.loadPermissionLabelTarget(permLabelId);
			return ResponseUtil.output(new ResponseSuccessWrap(labelTargets));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * Saves a label with its target list and returns the label id from the domain. A label without
	 * a space id is given the current user id first.
	 */
	@CollaborationSpacePermission
	public byte[] savePermissionLabel(Map<String, String> params) {
		try {
			String permLabelJson = params.get("permLabel");
			String labelTargetsJson = params.get("permLabelTargets");
			PermissionLabelVO permLabelVO = JsonUtil.decodeFromString(permLabelJson, PermissionLabelVO.class);
			if (StringUtils.isEmpty(permLabelVO.getSpaceId())) {
				permLabelVO.setSpaceId(userContext.getUserId());
			}
			List<PermissionLabelTarget> labelTargets = JsonUtil
					.decodeFromStringToList(labelTargetsJson, PermissionLabelTarget.class);
			PubPermissionLabelDomain permLabelDomain = new PubPermissionLabelDomain(tx, dbExecutor, userContext);
			String permLabelId = permLabelDomain.savePermissionLabel(permLabelVO, labelTargets);
			return ResponseUtil.output(new ResponseSuccessWrap(permLabelId));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * The spaceId fallback runs before the try; the ids are decoded inside it, so bad JSON becomes
	 * an error response.
	 */
	@CollaborationSpacePermission
	public byte[] deletePermissionLabel(Map<String, String> params) {
		String spaceId = params.get("spaceId");
		if (StringUtils.isEmpty(spaceId)) {
			spaceId = userContext.getUserId();
		}
		try {
			@SuppressWarnings("unchecked")
			List<String> permLabelIds = JsonUtil
					.decodeFromString(params.get("permLabelIds"), List.class);
			PubPermissionLabelDomain permLabelDomain = new PubPermissionLabelDomain(tx, dbExecutor, userContext);
			permLabelDomain.deletePermissionLabel(permLabelIds, spaceId);
			return ResponseUtil.output(new ResponseSuccessWrap(Boolean.TRUE));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * Results come back as a Set, so a user reached through several roles or labels appears once.
	 */
	public byte[] loadUserIdsByRoleIdAndPermLabelId(Map<String, String> params) {
		try {
			String roleIdsStr = params.get("roleIds");
			String permLabelIdsStr = params.get("permLabelIds");
			String sceneType = params.get("sceneType");
			String publishId = params.get("publishId");
			@SuppressWarnings("unchecked")
			List<String> roleIds = JsonUtil.decodeFromString(roleIdsStr, List.class);
			@SuppressWarnings("unchecked")
			List<String> permLabelIds = JsonUtil.decodeFromString(permLabelIdsStr, List.class);
			CommonPublishDomain commonPublishDomain = new CommonPublishDomain(userContext, tx, dbExecutor);
			Set<String> userIds = commonPublishDomain.getUserIdsByRoleIdAndPermLabelId(roleIds, permLabelIds, sceneType,
					publishId);
			return ResponseUtil.output(new ResponseSuccessWrap(userIds));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * User ids are decoded as Long values, so non-numeric ids make decoding fail and return an
	 * error response.
	 */
	public byte[] loadUserNameByUserIds(Map<String, String> params) {
		try {
			String userIdsStr = params.get("userIds");
			List<Long> userIds = JsonUtil.decodeFromStringToList(userIdsStr, Long.class);
			CommonPublishDomain commonPublishDomain = new CommonPublishDomain(userContext, tx, dbExecutor);
			List<ValueTextPair> userNames = commonPublishDomain.getUserNameByUserId(userIds);
			return ResponseUtil.output(new ResponseSuccessWrap(userNames));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * Role ids stay strings; the pairs returned are role names even though the local variable is
	 * called userNames.
	 */
	public byte[] loadRoleNameByRoleIds(Map<String, String> params) {
		try {
			String roleIdsStr = params.get("roleIds");
			List<String> roleIds = JsonUtil.decodeFromStringToList(roleIdsStr, String.class);

			CommonPublishDomain commonPublishDomain = new CommonPublishDomain(userContext, tx, dbExecutor);
			List<ValueTextPair> userNames = commonPublishDomain.getRoleNameByRoleId(roleIds);
			return ResponseUtil.output(new ResponseSuccessWrap(userNames));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * Returns one page of publishes that reference a permission label, with totalRow, currentPage,
	 * pageSize and data. An empty spaceId switches both the count and the load to the snap
	 * variants and uses the user id as space. Only non-snap rows get their path text filled in
	 * after loading.
	 */
	public byte[] loadPermLabelRefPublish(Map<String, String> params) {
		try {
			String spaceId = params.get("spaceId");
			// The same flag later decides which count and load queries run and whether path text
			// is resolved.
			boolean isFromSnap = false;
			if (StringUtils.isEmpty(spaceId)) {
				isFromSnap = true;
				spaceId = userContext.getUserId();
			}
			Integer targetPage = Integer.parseInt(params.get("targetPage"));
			Integer pageSize = Integer.parseInt(params.get("pageSize"));
			String searchText = params.get("searchText");
			String permLabelId = params.get("permLabelId");
			String publishToTypeStr = params.get("publishToType");
			// Left null when absent, so the domain gets no publish-type filter value.
			Integer publishToType = StringUtils.isEmpty(publishToTypeStr) ? null
					: Integer.valueOf(Integer.parseInt(publishToTypeStr));
			String sceneTypeStr = params.get("sceneType");
			SceneType sceneType = StringUtils.isEmpty(sceneTypeStr) ? null : SceneType.valueOf(sceneTypeStr);
			String sortField = params.get("sortField");
			// Boolean.parseBoolean makes a missing isDesc false.
			Boolean isDesc = Boolean.parseBoolean(params.get("isDesc"));

			Map<String, Object> result = new HashMap<String, Object>(16);
			PubPermissionLabelDomain permLabelDomain = new PubPermissionLabelDomain(tx, dbExecutor, userContext);
			int totalRow = 0;
			if (isFromSnap) {
				totalRow = permLabelDomain.countPermLabelRefFromSnap(spaceId, permLabelId, searchText, publishToType,
						sceneType);
			} else {
				totalRow = permLabelDomain.countPermLabelRef(spaceId, permLabelId, searchText, publishToType, sceneType);
			}

			// The page size and offset used for loading come from this corrected data, not from
			// the raw parameters.
			PaginationRequestData paginationData = PaginationUtil.getCorrectRequestData(totalRow, targetPage,
					pageSize);
			List<PermLabelRefPublish> refPublishes = new ArrayList<PermLabelRefPublish>(10);
			// With no matching rows, no load query runs and data is the empty list created above.
			if (paginationData.getTotalRow() > 0) {
				if (isFromSnap) {
					refPublishes = permLabelDomain.loadPermLabelRefIdsFromSnap(spaceId, permLabelId, searchText,
							publishToType, sceneType, sortField, isDesc, paginationData.getPageSize(),
							paginationData.getOffSet());
				} else {
					refPublishes = permLabelDomain.loadPermLabelRefIds(spaceId, permLabelId, searchText, publishToType,
							sceneType, sortField, isDesc, paginationData.getPageSize(), paginationData.getOffSet());
				}
				// Snap rows are returned as the load produced them, without path text lookups.
				if (!isFromSnap) {
					// full paths are cached per path code
					Map<String, String> pathMap = new HashMap<String, String>(16);
					for (int i = 0; i < refPublishes.size(); i++) {
						PermLabelRefPublish refPublish = refPublishes.get(i);
						// 注：此处只有轻应用需要进来取名称和路径
						if (isLappPublish(refPublish.getPublishToType(), refPublish.getPathCode())) {
							// Rows that pass isLappPublish are resolved one by one with no cache,
							// because each gets its own name as well as its path.
							AbstractPublishManageDomain publishManageDomain = PublishManageDomainFactory
									.getPublishManageDomain(refPublish.getPublishToType(), userContext, tx,
											dbExecutor, scheduleEngine);
							// The factory's domain for these publish types must also implement
							// IRefPublishDomain; otherwise the cast throws ClassCastException and
							// the whole request returns an error.
							IRefPublishDomain refPublishDomain = (IRefPublishDomain) publishManageDomain;

							Map<String, String> nameAndFullPath = refPublishDomain.loadFullPath(refPublish.getPathCode(),
									refPublish.getPublishId());
							// loadFullPath returns its results under these two fixed keys.
							String fullPath = nameAndFullPath.get("REF_PUBLISH_FULL_PATH_KEY");
							String publishName = nameAndFullPath.get("REF_PUBLISH_NAME_KEY");
							refPublish.setPublishName(publishName);
							refPublish.setPathText(fullPath);
						} else {
							// Other rows share full paths by path code. For three rows with
							// pathCode "A", loadFullPath runs once and the later two read the
							// cached text. A null path is stored but reads back as null, so that
							// code is looked up again on the next row.
							String fullPath = pathMap.get(refPublish.getPathCode());
							if (fullPath == null) {
								AbstractPublishManageDomain publishManageDomain = PublishManageDomainFactory
										.getPublishManageDomain(refPublish.getPublishToType(),
												userContext, tx, dbExecutor, scheduleEngine);
								IRefPublishDomain refPublishDomain = (IRefPublishDomain) publishManageDomain;

								Map<String, String> nameAndFullPath = refPublishDomain
										.loadFullPath(refPublish.getPathCode(), refPublish.getPublishId());
								fullPath = nameAndFullPath.get("REF_PUBLISH_FULL_PATH_KEY");
								pathMap.put(refPublish.getPathCode(), fullPath);
							}
							refPublish.setPathText(fullPath);
						}
					}
				}
			}
			// Values come from the corrected pagination data, so the response may show a different
			// page or size than the request asked for.
			result.put("totalRow", paginationData.getTotalRow());
			result.put("currentPage", paginationData.getTargetPage());
			result.put("pageSize", paginationData.getPageSize());
			result.put("data", refPublishes);
			return ResponseUtil.output(new ResponseSuccessWrap(result));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * True only when the publish type is 2 and the path code is exactly "lightapp"; any other pair
	 * uses the cached path lookup.
	 */
	private boolean isLappPublish(int pubType, String pubPath) {
		return 2 == pubType && "lightapp".equals(pubPath);
	}

	/**
	 * Parses the named import file and returns its labels without saving them, so the caller can
	 * review them before importPermissionLabels.
	 */
	public byte[] loadImportPermissionLabels(Map<String, String> params) {
		String fileName = params.get("fileName");
		try {
			PubPermissionLabelDomain permLabelDomain = new PubPermissionLabelDomain(tx, dbExecutor, userContext);
			List<ExportPermissionLabel> permissionLabels = permLabelDomain.parsePermLabelImportFile(fileName);
			ResponseSuccessWrap wrap = new ResponseSuccessWrap(permissionLabels);
			return ResponseUtil.output(wrap);
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * Imports the given labels into the space and returns the names the domain reports as
	 * conflicts. An empty spaceId falls back to the user id.
	 */
	public byte[] importPermissionLabels(Map<String, String> params) {
		try {
			String spaceId = params.get("spaceId");
			if (StringUtils.isEmpty(spaceId)) {
				spaceId = userContext.getUserId();
			}
			String permissionLabelsJson = params.get("permissionLabels");
			List<ExportPermissionLabel> permissionLabels = JsonUtil.decodeFromStringToList(permissionLabelsJson,
					ExportPermissionLabel.class);
			PubPermissionLabelDomain permLabelDomain = new PubPermissionLabelDomain(tx, dbExecutor, userContext);
			List<String> conflictNames = permLabelDomain.importPermissionLabels(spaceId, permissionLabels);
			return ResponseUtil.output(new ResponseSuccessWrap(conflictNames));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * The id list is decoded outside the try, so bad JSON throws out. On success the response
	 * holds the file name the domain wrote.
	 */
	public byte[] exportPermissionLabels(Map<String, String> params) {
		List<String> permissionLabelIds = JsonUtil
				.decodeFromStringToList(params.get("permissionLabelIds"), String.class);
		try {
			PubPermissionLabelDomain permLabelDomain = new PubPermissionLabelDomain(tx, dbExecutor, userContext);
			String fileName = permLabelDomain.exportPermissionLabels(permissionLabelIds);
			return ResponseUtil.output(new ResponseSuccessWrap(fileName));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}

	/**
	 * The publish id list is decoded before the try, so malformed JSON throws out; the domain both
	 * loads and processes the matching records.
	 */
	public byte[] getPublishInfoByIds(Map<String, String> params) {
		List<String> publishIds = JsonUtil
				.decodeFromStringToList(params.get("publishIds"), String.class);
		try {
			CommonPublishDomain commonPublishDomain = new CommonPublishDomain(userContext, tx, dbExecutor);
			return ResponseUtil
					.output(new ResponseSuccessWrap(commonPublishDomain.getAndHandlePublishInfoByIds(publishIds)));
		} catch (Exception e) {
			return ResponseUtil.output(e);
		}
	}
	
}
