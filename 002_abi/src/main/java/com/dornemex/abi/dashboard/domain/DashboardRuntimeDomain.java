package com.dornemex.abi.dashboard.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.dashboard.dao.DashboardSerializationUtil;
import com.dornemex.abi.dashboard.exception.DashboardEncryptedLicenseException;
import com.dornemex.abi.dashboard.exception.DashboardException;
import com.dornemex.abi.dashboard.exception.NotSelectMapException;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;
import com.dornemex.abi.dashboard.model.DashboardModel;
import com.dornemex.abi.dashboard.model.DashboardModelUtil;
import com.dornemex.abi.dashboard.model.ReferenceMap;
import com.dornemex.abi.dashboard.reference.IRefHandler;
import com.dornemex.abi.dashboard.reference.ISecondPublishable;
import com.dornemex.abi.dashboard.reference.impl.RefHandlerFactory;
import com.dornemex.abi.manage.dao.IThemeDao;
import com.dornemex.abi.manage.dao.IThemeGroupDao;
import com.dornemex.abi.manage.dao.impl.ThemeDaoImpl;
import com.dornemex.abi.manage.dao.impl.ThemeGroupDaoImpl;
import com.dornemex.abi.manage.exception.EncryptedLicenseCheckException;
import com.dornemex.abi.map.dao.MapManageDao;
import com.dornemex.abi.map.model.MapVO;
import com.dornemex.abi.publish.dao.DashboardPublishDao;
import com.dornemex.abi.publish.dao.PublishInfoDao;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.util.LogUtil;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runtime access to published dashboards and their schemas. A user's own saved schema and outside
 * references are stored beside the published content and take precedence over it when present. The
 * DAOs and ref handlers are created lazily on first use and all share the injected executor.
 */
public class DashboardRuntimeDomain {

	private IDBExecutor dbExecutor;

	private ITransactionManagement tx;

	private UserContext userContext;
	
	private Map<RefTypeEnum, IRefHandler> refHandlerMap;

	private DashboardPublishDao dashboardPublishDao;
	
	private PublishInfoDao publishInfoDao;
	
	private IThemeGroupDao iThemeGroupDao;
	
	private IThemeDao iThemeDao;

	private MapManageDao mapManageDao;

	public DashboardRuntimeDomain(UserContext userContext, ITransactionManagement tx,
			IDBExecutor dbExecutor) {
		this.userContext = userContext;
		this.tx = tx;
		this.dbExecutor = dbExecutor;
	}

	/**
	 * Handlers are cached per ref type for the life of this object, and the EnumMap is created on
	 * the first call. A null handler is not kept, so the factory is asked again on the next call
	 * for that type.
	 */
	public IRefHandler getRefHandler(RefTypeEnum refType) {
		if (refHandlerMap == null) {
			refHandlerMap = new EnumMap<RefTypeEnum, IRefHandler>(RefTypeEnum.class);
		}
		IRefHandler refHandler = refHandlerMap.get(refType);
		if (refHandler == null) {
			refHandler = RefHandlerFactory.createHandler(refType, dbExecutor, this.userContext, this.tx);
			refHandlerMap.put(refType, refHandler);
		}
		return refHandler;
	}

	public DashboardPublishDao getDashboardPublishDao() {
		if (dashboardPublishDao == null) {
			dashboardPublishDao = new DashboardPublishDao(this.dbExecutor);
		}
		return dashboardPublishDao;
	}

	private PublishInfoDao getPublishInfoDao() {
		if (publishInfoDao == null) {
			publishInfoDao = new PublishInfoDao(this.dbExecutor);
		}
		return publishInfoDao;
	}
	
	protected IThemeGroupDao getThemeGroupDao() {
		if(iThemeGroupDao==null){
			iThemeGroupDao=new ThemeGroupDaoImpl(dbExecutor);
		}
		return iThemeGroupDao;
	}

	protected IThemeDao getThemeDao() {
		if(iThemeDao==null){
			iThemeDao=new ThemeDaoImpl(dbExecutor);
		}
		return iThemeDao;
	}

	private MapManageDao getMapManageDao() {
		if (mapManageDao == null) {
			mapManageDao = new MapManageDao();
			mapManageDao.setDBExecutor(this.dbExecutor);
		}
		return mapManageDao;
	}

	/**
	 * Returns null when the publish id has no stored content. After deserialising, references are
	 * rebound from the stored ref list. License failures are rethrown with their message and error
	 * code kept.
	 */
	public DashboardModel loadDsbModel(String publishId) throws AbstractIntegratedException,
			DashboardException {

		try {
			DashboardModel dashboardModel = null;

			InputStream dashboardModelContent = getDashboardPublishDao()
					.loadDsbModelContentStream(publishId);
			if (dashboardModelContent != null) {
				dashboardModel = DashboardSerializationUtil.toModel(dashboardModelContent);
				List<ReferenceMap> refItems = getDashboardPublishDao().getRefList(publishId);
				dashboardModel.fixReferences(refItems);
			}
			return dashboardModel;

		} catch (PersistentModelParseException e) {
			throw new DashboardException(e);
		} catch (SQLException e) {
			throw new DashboardException(e);
		} catch (EncryptedLicenseCheckException e) {
			throw new DashboardEncryptedLicenseException(e.getMessage(), e.getErrorCode());
		}
	}

	/**
	 * Content comes from selectRefContent, so the user's saved copy wins over the published one.
	 * Outside references follow the same order: the user's rows first, then the published rows.
	 * Returns null when neither content exists.
	 */
	public ModelBook loadSchema(String publishId, ReferenceMap ref)
			throws AbstractIntegratedException, DashboardException {
		try {
			ModelBook modelBook = null;

			byte[] refContent = selectRefContent(publishId, ref);

			if (refContent != null) {
				List<OutsideReference> outSideRef = getDashboardPublishDao().loadSchemaRefOfUser(
						ref.get("id"));
				// An empty user list means there are no personal rows, so the published references
				// are used instead.
				if (outSideRef.size() == 0) {
					outSideRef = getDashboardPublishDao().loadSchemaRef(ref.get("id"));
				}
				modelBook = DashboardModelUtil.byteToSchemaModel(refContent);
				if (outSideRef.size() > 0) {
					// Names are refreshed from the current map records before binding, so each
					// reference carries the map's present name.
					setOutSideRefName(outSideRef);
					modelBook.fixReferences(outSideRef);
				}
			}
			return modelBook;
		} catch (com.dornemex.abi.core.exception.PersistentModelParseException e) {
			throw PersistentModelParseException.createParseError(e);
		} catch (PersistentModelTooModernException e) {
			throw PersistentModelParseException.createParseError(e);
		} catch (SQLException e) {
			throw new DashboardException(e);
		}
	}

	/**
	 * Each reference's refToId is looked up as a map id, with one lookup per reference.
	 */
	public void setOutSideRefName(List<OutsideReference> outerRefList)
			throws AbstractIntegratedException, SQLException {
		for (int i = 0; i < outerRefList.size(); i++) {
			OutsideReference outerRef = outerRefList.get(i);
			String mapId = outerRef.getRefToId();
			MapVO mapVO = getMapManageDao().loadMap(mapId);
			outerRef.setRefName(mapVO.getMapName());
		}
	}

	/**
	 * The schema is serialised before the transaction starts, so an XML failure never opens one.
	 * Any AbstractIntegratedException or SQLException marks rollback, so the deletes below cannot
	 * persist without the matching inserts.
	 */
	public void saveSchema(String publishId, ReferenceMap ref, ModelBook modelBook)
			throws AbstractIntegratedException, DashboardException {
		byte[] refContentBytes = XmlUtil.toByteArray(modelBook.toXml());
		try {
			this.tx.beginRequired();
			String uid = ref.getUid();
			List<OutsideReference> outSideRef = modelBook.pickReferences();
			for (int i = 0; i < outSideRef.size(); i++) {
				// Every outside reference must carry a uid. The check runs before any delete, so a
				// rejected save leaves the stored rows untouched.
				if(outSideRef.get(i).getUid() == null){
					throw new NotSelectMapException();
				}
			}
			String userId = this.userContext.getUserId();
			// The old user rows are deleted before the new ones are written, so a save replaces
			// the earlier copy rather than adding to it.
			getDashboardPublishDao().deleteOuterRefOfUser(ref.get("id"));
			getDashboardPublishDao().deleteRefContentUser(userId, publishId, uid);
			saveOuterRef(outSideRef, ref);
			getDashboardPublishDao().saveRefContentUser(userId, publishId, ref, refContentBytes);
		} catch (AbstractIntegratedException e) {
			this.tx.markRollback();
			throw e;
		} catch (SQLException e) {
			this.tx.markRollback();
			throw new DashboardException(e);
		} finally {
			this.tx.end();
		}
	}

	public void saveOuterRef(List<OutsideReference> outsideRefList, ReferenceMap refMap)
			throws AbstractIntegratedException, SQLException {

		for (int i = 0; i < outsideRefList.size(); i++) {
			OutsideReference outsideRef = outsideRefList.get(i);
			ReferenceMap newRefMap = new ReferenceMap();
			newRefMap.setRefToFullPath(outsideRef.getRefToFullPath());
			newRefMap.setRefToId(outsideRef.getRefToId());
			newRefMap.setRefType(outsideRef.getRefType());
			newRefMap.setUid(outsideRef.getUid());
			getDashboardPublishDao().saveRefInfoOfUser(newRefMap, refMap.get("id"));
		}

	}

	/**
	 * Discards the user's saved schema and outside references, then returns the published schema
	 * bound to the published references. The deletes share a transaction with the reload, so a
	 * parse failure rolls them back. Returns null when there is no published content, and in that
	 * case the deletes still stand.
	 */
	public ModelBook resetAndGetPubSchema(String publishId, ReferenceMap referenceMap)
			throws AbstractIntegratedException, DashboardException {
		byte[] refContent = null;
		try {
			this.tx.beginRequired();

			String uid = referenceMap.getUid();

			String userId = this.userContext.getUserId();
			getDashboardPublishDao().deleteRefContentUser(userId, publishId, uid);
			getDashboardPublishDao().deleteOuterRefOfUser(referenceMap.get("id"));

			refContent = getDashboardPublishDao().loadRefContent(publishId, uid);
			if (refContent == null) {
				return null;
			} else {
				List<OutsideReference> outsideRef = getDashboardPublishDao().loadSchemaRef(
						referenceMap.get("id"));
				ModelBook modelBook = DashboardModelUtil.byteToSchemaModel(refContent);
				modelBook.fixReferences(outsideRef);
				return modelBook;
			}
		} catch (AbstractIntegratedException e) {
			this.tx.markRollback();
			throw e;
		} catch (com.dornemex.abi.core.exception.PersistentModelParseException e) {
			this.tx.markRollback();
			throw PersistentModelParseException.createParseError(e);
		} catch (PersistentModelTooModernException e) {
			this.tx.markRollback();
			throw PersistentModelParseException.createParseError(e);
		} catch (SQLException e) {
			this.tx.markRollback();
			throw new DashboardException(e);
		} finally {
			this.tx.end();
		}
	}

	/**
	 * The user's copy comes first and the published content second. Returns null when neither
	 * exists.
	 */
	public byte[] selectRefContent(String publishId, ReferenceMap ref)
			throws AbstractIntegratedException, SQLException {
		String uid = ref.getUid();
		String userId = this.userContext.getUserId();
		byte[] refContent = getDashboardPublishDao().selectRefContentUser(userId, publishId, uid);
		if (refContent == null) {
			refContent = getDashboardPublishDao().loadRefContent(publishId, uid);
		}
		return refContent;
	}

	/**
	 * Returns null when the publish record is missing. Every value is a string, and booleans are
	 * stored as "true" or "false". haveToCarryData is present only when true. RefTypeEnum.valueOf
	 * throws IllegalArgumentException for an unknown ref type.
	 */
	public Map<String, String> getPublishDsbRefInfo(String publishId, ReferenceMap referenceMap)
			throws AbstractIntegratedException, DashboardException {
		try {
			Map<String, String> result = new HashMap<String, String>();
			PublishPO publishPO = getPublishInfoDao().getPublishInfoByInfoId(publishId);
			if (publishPO == null) {
				return null;
			}
			String refPK = getDashboardPublishDao().getRefPK(publishId, referenceMap.getUid());
			result.put("refPK", refPK);
			String refType = referenceMap.getRefType();
			RefTypeEnum refTypeEnum = RefTypeEnum.valueOf(refType);
			result.put("refType", refTypeEnum.name());
			result.put("refUid", referenceMap.getUid());
			result.put("isPreset", "" + publishPO.isPreset());
			result.put("publishTargetType", "" + publishPO.getPublishTargetType());
			IRefHandler refHandler = getRefHandler(refTypeEnum);
			// Only handlers that implement ISecondPublishable add extra entries to the result.
			if (refHandler instanceof ISecondPublishable) {
				((ISecondPublishable) refHandler).collectSecondPublishInfo(referenceMap, result);
			}
			if (publishPO.isCarryData()) {
				result.put("haveToCarryData", "true");
			}
			return result;
		} catch (SQLException e) {
			throw new DashboardException(e);
		}
	}

	/**
	 * Points the current user's references that match fullPath at refToId instead, and clears the
	 * path. SQL failures are logged and not rethrown.
	 */
	public void updateRefToId(String fullPath, String refToId, String refType)
			throws AbstractIntegratedException {
		try {
			String userId = this.userContext.getUserId();
			List<ReferenceMap> pubRefInfo = getDashboardPublishDao().loadRefListByFullPath(
					fullPath, refType, userId);
			for (int j = 0; j < pubRefInfo.size(); j++) {
				ReferenceMap ref = pubRefInfo.get(j);
				ref.setRefToId(refToId);
				ref.setRefToFullPath(null);
				getDashboardPublishDao().updateRef(ref);
			}
		} catch (SQLException e) {
			LogUtil.error("fail to upload ref", e);
		}
	}

	/**
	 * This is the reverse of updateRefToId: the current user's references that match refToId are
	 * pointed at fullPath. SQL failures are logged and not rethrown.
	 */
	public void updateRefFullPath(String refToId, String fullPath, String refType)
			throws AbstractIntegratedException {
		try {
			String userId = this.userContext.getUserId();
			List<ReferenceMap> pubRefInfo = getDashboardPublishDao().loadRefListByRefToId(refToId,
					refType, userId);
			for (int i = 0; i < pubRefInfo.size(); i++) {
				ReferenceMap ref = pubRefInfo.get(i);
				ref.setRefToId(" ");
				ref.setRefToFullPath(fullPath);
				getDashboardPublishDao().updateRef(ref);
			}
		} catch (SQLException e) {
			LogUtil.error("fail to update ref", e);
		}
	}

	public List<ReferenceMap> getRefList(String publishId) throws AbstractIntegratedException,
			SQLException {
		return getDashboardPublishDao().getRefList(publishId);
	}

	public List<OutsideReference> loadOutsideReferences(String fid)
			throws AbstractIntegratedException, SQLException {
		return getDashboardPublishDao().loadSchemaRef(fid);
	}
}
