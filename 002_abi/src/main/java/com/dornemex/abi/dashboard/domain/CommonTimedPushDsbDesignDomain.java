/*
 * Loads, saves and reads the schemas of dashboards that belong to a timed-push target, working on
 * the push copy of the model rather than the ordinary dashboard. The push DAO and domain helper
 * are created lazily on first use from the inherited executor, user context and transaction.
 * Saving writes the model content first, then lets each reference handler that supports timed push
 * update its reference, and finally deletes references that were stored before but are gone from
 * the new model. Schema loading reads a cached model book keyed by the reference's file key when
 * one exists, and otherwise reads the database.
 */
package com.dornemex.abi.dashboard.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.dashboard.cache.DashboardModelBookCache;
import com.dornemex.abi.dashboard.exception.DashboardEncryptedLicenseException;
import com.dornemex.abi.dashboard.exception.DashboardException;
import com.dornemex.abi.dashboard.exception.ModelBookTemporaryStorageException;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;
import com.dornemex.abi.dashboard.model.DashboardModel;
import com.dornemex.abi.dashboard.model.DashboardModelUtil;
import com.dornemex.abi.dashboard.model.ReferenceMap;
import com.dornemex.abi.dashboard.reference.IRefHandler;
import com.dornemex.abi.dashboard.reference.ITimingPushable;
import com.dornemex.abi.manage.exception.EncryptedLicenseCheckException;
import com.dornemex.abi.publish.target.dsbtimingpush.dao.DsbTimingPushDao;
import com.dornemex.abi.publish.target.dsbtimingpush.domain.DsbTimingPushDomain;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.util.StringUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

/**
 * 大屏推送目标修改大屏业务类
 * 
 */
public class CommonTimedPushDsbDesignDomain extends CommonDsbDesignDomain {
	/**
	 * Both helpers stay null until their getters first run, then are reused for the life of this
	 * object.
	 */
	private DsbTimingPushDao dsbTimingPushDao;
	private DsbTimingPushDomain dsbTimingPushDomain;

	/**
	 * 定时推送构造器
	 * 
	 * @param userContext
	 * @param tx
	 * @param dbExecutor
	 * @param scheduleEngine
	 */
	public CommonTimedPushDsbDesignDomain(UserContext userContext, ITransactionManagement tx, IDBExecutor dbExecutor, IScheduleEngine scheduleEngine) {
		super(userContext, tx, dbExecutor, scheduleEngine);
	}

	private DsbTimingPushDao getDsbTimingPushDao() {
		if (dsbTimingPushDao == null) {
			dsbTimingPushDao = new DsbTimingPushDao(dbExecutor);
		}
		return dsbTimingPushDao;
	}

	private DsbTimingPushDomain getDsbTimingPushDomain() {
		if (dsbTimingPushDomain == null) {
			dsbTimingPushDomain = new DsbTimingPushDomain(dbExecutor, userContext, tx);
		}
		return dsbTimingPushDomain;
	}

	public DashboardModel loadDashboardModelForEdit(String configId, int sourceType) throws AbstractIntegratedException, SQLException, PersistentModelParseException, EncryptedLicenseCheckException {
		// 获取的是定时推送大屏模型
		DashboardModel dashboardModel = getDsbTimingPushDao().loadDsbModel(configId, sourceType);
		// References are loaded apart from the model, so their source paths can be filled in
		// before they are applied.
		List<ReferenceMap> refItems = getDsbTimingPushDao().getRefListForEditDsb(configId, sourceType);
		for (int i = 0; i < refItems.size(); i++) {
			ReferenceMap refItem = refItems.get(i);
			String refType = refItem.getRefType();
			// Only blank source paths are resolved, so a path already stored is kept;
			// RefTypeEnum.valueOf throws IllegalArgumentException for a type name it does not
			// know.
			if (StringUtils.isBlank((CharSequence) refItem.get("widgetSourcePath"))) {
				IRefHandler refHandler = getRefHandler(RefTypeEnum.valueOf(refType));
				String widgetSourcePath = refHandler.loadRefFullPath(refItem, userContext.getUserId());
				// A null path from the handler leaves the entry blank rather than storing null.
				if (widgetSourcePath != null) {
					refItem.put("widgetSourcePath", widgetSourcePath);
				}
			}
		}

		// Runs after the loop so the model receives the completed source paths.
		dashboardModel.fixReferences(refItems);
		return dashboardModel;
	}

	public void saveTimedPushDsbModel(String configId, DashboardModel dsbModel, int publishToType) throws DashboardException, AbstractIntegratedException, SQLException {
		List<ReferenceMap> refItems = dsbModel.pickReferences();
		// The stored references are read before the content update, giving the list that
		// clearInvalidReference compares the new references against.
		List<ReferenceMap> oldRefItems = getDsbTimingPushDomain().getRefList(configId, publishToType);
		try {
			getDsbTimingPushDomain().updateDsbModelContent(configId, publishToType, dsbModel);
		} catch (EncryptedLicenseCheckException e) {
			// The license failure is rethrown as a dashboard exception that keeps its message and
			// error code.
			throw new DashboardEncryptedLicenseException(e.getMessage(), e.getErrorCode());
		}
		for (ReferenceMap refItem : refItems) {
			IRefHandler refHandler = getRefHandler(RefTypeEnum.valueOf(refItem.getRefType()));
			// Handlers that do not implement ITimingPushable are skipped, so their references are
			// not updated here.
			if (refHandler instanceof ITimingPushable) {
				((ITimingPushable) refHandler).updateTimingPushReference(configId, publishToType, refItem);
			}
		}

		// Runs last, after the new references have been written.
		clearInvalidReference(configId, refItems, oldRefItems, publishToType);
	}

	public ModelBook loadSchema(String configId, ReferenceMap referenceMap, String editSchema, int publishToType) throws AbstractIntegratedException, DashboardException {
		String uid = referenceMap.getUid();
		String fileKey = referenceMap.getFileKey();

		DashboardModelBookCache dashboardCache = new DashboardModelBookCache(fileKey);
		ModelBook modelBook = null;
		List<OutsideReference> outsideRef = null;
		try {
			// On a cache hit the outside references come from the reference map and the database
			// is not read.
			if (dashboardCache.exists()) {
				modelBook = dashboardCache.toModelBook();
				outsideRef = DashboardModelUtil.getOuterRefList(referenceMap);
			} else {
				byte[] schemaContent = this.getDsbTimingPushDomain().loadRefContent(configId, uid, publishToType);
				// When the map has no id, it is looked up by config id and uid and stored in the
				// map, so loadSchemaRef below receives it.
				if (referenceMap.get("id") == null) {
					// 暂时找不到这个ID时，根据已经取到的配置和uid从数据库中查询
					String fid = this.getDsbTimingPushDomain().loadRefInfoPkId(configId, uid, publishToType);
					referenceMap.put("id", fid);
				}

				outsideRef = this.getDsbTimingPushDomain().loadSchemaRef(referenceMap.get("id"), publishToType);

				// With no stored content the model book stays null and the method returns null.
				if (schemaContent != null) {
					modelBook = DashboardModelUtil.byteToSchemaModel(schemaContent);

					// Only the value "1" writes the content and outside references to the cache;
					// any other value, null included, skips caching.
					if ("1".equals(editSchema)) {
						dashboardCache.setValue(schemaContent);
						try {
							dashboardCache.save();

							if (outsideRef != null) {
								DashboardModelUtil.cacheOuterRef(referenceMap, outsideRef);
							}
						} catch (IOException e) {
							throw new ModelBookTemporaryStorageException(e);
						}
					}
				}

			}

			// References are fixed only when there is a model book and at least one outside
			// reference.
			if ((modelBook != null) && (outsideRef != null) && (outsideRef.size() > 0)) {
				fixOutSideRefName(outsideRef);

				modelBook.fixReferences(outsideRef);
			}
		} catch (PersistentModelTooModernException e) {
			// Both kinds of persisted-model error become the dashboard parse error, and SQL errors
			// become a DashboardException.
			throw PersistentModelParseException.createParseError(e);
		} catch (SQLException e) {
			throw new DashboardException(e);
		} catch (com.dornemex.abi.core.exception.PersistentModelParseException e) {
			throw PersistentModelParseException.createParseError(e);
		}

		return modelBook;
	}

	/**
	 * 清除无效的引用
	 * 
	 * @param configId
	 * @param refItems
	 * @param oldRefItems
	 * @param publishToType
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	private void clearInvalidReference(String configId, List<ReferenceMap> refItems, List<ReferenceMap> oldRefItems, int publishToType) throws AbstractIntegratedException, SQLException {
		// An old reference is deleted when no new reference has the same uid; for example, with
		// old uids A and B and new uids A and C, only B is deleted and C is left alone.
		for (int i = 0; i < oldRefItems.size(); i++) {
			boolean isDelete = true;
			ReferenceMap oldRefItem = oldRefItems.get(i);

			for (int j = 0; j < refItems.size(); j++) {
				String uid = refItems.get(j).getUid();
				if (uid.equals(oldRefItem.getUid())) {
					isDelete = false;
					break;
				}
			}

			// 清除无效的引用
			if (isDelete) {
				// The handler is chosen from the old reference's own type, so the reference is
				// deleted through the handler that owns it.
				RefTypeEnum refType = RefTypeEnum.valueOf(oldRefItem.getRefType());
				IRefHandler refHandler = getRefHandler(refType);
				if (refHandler instanceof ITimingPushable) {
					((ITimingPushable) refHandler).deleteTimingPushReference(configId, oldRefItem, publishToType);
				}
			}
		}
	}
}
