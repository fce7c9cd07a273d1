/*
 * Manages dashboard themes for the shared theme-management flow: deleting, copying, loading,
 * exporting to a zip, importing, and re-pointing map references after an import. Each dashboard's
 * reference rows (ReferenceMap) come from DashboardDao and are dispatched by their ref type to an
 * IRefHandler. Handlers are cached per type on this instance, and those that also implement
 * IExImportable write and read their own content during export and import. DAOs and helper domains
 * are built lazily from the inherited userContext, tx and dbExecutor, so these must be set before
 * the first call that needs them. Copying can also duplicate referenced subject themes through a
 * SubjectManageDomain.
 */
package com.dornemex.abi.manage.domain.impl;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.namespace.NameSpace;
import com.dornemex.abi.common.ref.ISwitchPathAndIdHandler;
import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.common.session.IUserSession;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.dashboard.dao.DashboardDao;
import com.dornemex.abi.dashboard.dao.DashboardSerializationUtil;
import com.dornemex.abi.dashboard.exception.DashboardException;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;
import com.dornemex.abi.dashboard.model.DashboardModel;
import com.dornemex.abi.dashboard.model.ReferenceMap;
import com.dornemex.abi.dashboard.reference.IExImportable;
import com.dornemex.abi.dashboard.reference.IRefHandler;
import com.dornemex.abi.dashboard.reference.impl.RefHandlerFactory;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.imagelibrary.domain.QingImageLibraryDomain;
import com.dornemex.abi.imagelibrary.exception.ImglibException;
import com.dornemex.abi.manage.domain.AbstractThemeManageDomain;
import com.dornemex.abi.manage.domain.ThemeDomain;
import com.dornemex.abi.manage.exception.EncryptedLicenseCheckException;
import com.dornemex.abi.manage.exception.ExportThemeException;
import com.dornemex.abi.manage.exception.ImportThemeException;
import com.dornemex.abi.manage.exception.ThemeManagementException;
import com.dornemex.abi.manage.imexport.collector.dashboard.DsbWidgetSchemaCollecor;
import com.dornemex.abi.manage.imexport.collector.dashboard.DsbWidgetSchemaPropertyCollector;
import com.dornemex.abi.manage.imexport.collector.util.ImportUtil;
import com.dornemex.abi.manage.imexport.model.po.ExportThemeModel;
import com.dornemex.abi.manage.imexport.model.po.dashboard.AbstractExportRefProperty;
import com.dornemex.abi.manage.imexport.model.po.dashboard.ExportDsbRefProperty;
import com.dornemex.abi.manage.imexport.model.po.dashboard.ExportDsbSchemaProperty;
import com.dornemex.abi.manage.imexport.model.runtime.AbstractThemeImportModel;
import com.dornemex.abi.manage.imexport.model.runtime.DashboardImportModel;
import com.dornemex.abi.manage.model.ThemePO;
import com.dornemex.abi.manage.model.ThemeVO;
import com.dornemex.abi.map.imexport.model.ExportMapModel;
import com.dornemex.abi.map.model.MapVO;
import com.dornemex.abi.publish.dao.DashboardPublishDao;
import com.dornemex.abi.publish.domain.CommonPublishDomain;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.target.AbstractPublishTargetImexportDomain;
import com.dornemex.abi.publish.target.PublishTargetImexportDomainFactory;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.schema.dao.SchemaManageDao;
import com.dornemex.abi.subject.exception.SubjectNotFoundException;
import com.dornemex.abi.util.BoxUtil;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DashboardManageDomain extends AbstractThemeManageDomain {
	private DashboardDao dashboardDao;

	private DashboardPublishDao dashboardPublishDao;

	private CommonPublishDomain commonPublishDomain;

	/**
	 * One handler per reference type, filled on demand by getRefHandler; null until the first
	 * lookup.
	 */
	private Map<RefTypeEnum, IRefHandler> refHandlerMap;

	private QingImageLibraryDomain imageLibraryDomain;

	private AbstractThemeManageDomain subjectManageDomain;

	private ThemeDomain themeDomain;

	private SchemaManageDao schemaManageDao;

	public static final String CACHE_IMPORT_PICTURE = "cacheImportPic";
	public static final String CACHE_IMPORT_PICTURE_SUFFIX = "_dsbPicture";
	public static final String CACHED_DSBID_SUFFIX = "dsb";
	public static final String CACHED_PUBLISHID_SUFFIX = "publishDsb";
	public static final String IS_PRESET = "isPreset";
	/**
	 * Session key that exportTheme removes from the user session once a dashboard has been
	 * written.
	 */
	public static final String CACHE_EXPORT_PICTURE = "cacheExportPic";

	/**
	 * Context, transaction, executor and scheduler go to the parent; the lazy getters below read
	 * them only on first use.
	 */
	public DashboardManageDomain(final UserContext userContext, final ITransactionManagement tx, final IDBExecutor dbExecutor, final IScheduleEngine scheduleEngine) {
		super(userContext, tx, dbExecutor, scheduleEngine);
	}

	public DashboardManageDomain() {

	}

	/**
	 * Built once on first call and reused afterwards, so a dbExecutor set later is not picked up
	 * by an already created DAO. The other lazy getters follow the same rule.
	 */
	protected DashboardDao getDashboardDao() {
		if (dashboardDao == null) {
			dashboardDao = new DashboardDao(dbExecutor);
		}
		return dashboardDao;
	}

	private CommonPublishDomain getCommonPublishDomain() {
		if (commonPublishDomain == null) {
			commonPublishDomain = new CommonPublishDomain(userContext, tx, dbExecutor);
		}
		return commonPublishDomain;
	}

	private DashboardPublishDao getDashboardPublishDao() {
		if (dashboardPublishDao == null) {
			dashboardPublishDao = new DashboardPublishDao(dbExecutor);
		}
		return dashboardPublishDao;
	}

	/**
	 * Looks up the cached handler for a type and, on a miss, creates one through RefHandlerFactory
	 * with this instance's executor, user context and transaction, then stores it. Every later
	 * lookup for that type returns the same object.
	 */
	private IRefHandler getRefHandler(final RefTypeEnum refType) {
		if (refHandlerMap == null) {
			refHandlerMap = new HashMap<>();
		}
		IRefHandler refHandler = refHandlerMap.get(refType);
		if (refHandler == null) {
			refHandler = RefHandlerFactory.createHandler(refType, dbExecutor, userContext, tx);
			refHandlerMap.put(refType, refHandler);
		}
		return refHandler;
	}

	private QingImageLibraryDomain getImageLibraryDomain() {
		if (imageLibraryDomain == null) {
			imageLibraryDomain = new QingImageLibraryDomain();
			imageLibraryDomain.setDBExecutor(dbExecutor);
			imageLibraryDomain.setTx(tx);
			imageLibraryDomain.setUserContext(userContext);
		}
		return imageLibraryDomain;
	}

	/**
	 * Used only when doCopy is asked to copy the subject themes a dashboard points to.
	 */
	private AbstractThemeManageDomain getSubjectManageDomain() {
		if (subjectManageDomain == null) {
			subjectManageDomain = new SubjectManageDomain(userContext, tx, dbExecutor, scheduleEngine);
		}
		return subjectManageDomain;
	}

	protected ThemeDomain getThemeDomain() {
		if (themeDomain == null) {
			themeDomain = new ThemeDomain(userContext, dbExecutor);
		}
		return themeDomain;
	}

	protected SchemaManageDao getSchemaManageDao() {
		if (schemaManageDao == null) {
			schemaManageDao = new SchemaManageDao(dbExecutor);
		}
		return schemaManageDao;
	}

	@Override
	protected void doSaveOrUpdate(ThemePO themePO) throws AbstractIntegratedException {

	}

	/**
	 * Outer reference rows are deleted one by one by their "id" before the dashboard itself. SQL
	 * failures are wrapped in ThemeManagementException.
	 */
	@Override
	protected void doDelete(String spaceId, ThemeVO themeVO) throws AbstractIntegratedException, ThemeManagementException {
		try {
			String themeID = themeVO.getThemeID();
			List<ReferenceMap> refList = getDashboardDao().getRefList(themeID);
			for (int i = 0; i < refList.size(); i++) {
				ReferenceMap ref = refList.get(i);
				String fId = ref.get("id");
				getDashboardDao().deleteOuterRef(fId);
			}
			getDashboardDao().deleteDashboard(themeID);
		} catch (SQLException e) {
			throw new ThemeManagementException(e);
		}
	}

	@Override
	protected void doDelete(String spaceId, List<ThemeVO> themeList) throws ThemeManagementException, AbstractIntegratedException {
		try {
			if (CollectionUtils.isEmpty(themeList)) {
				return;
			}
			List<String> themeIds = themeList.stream().map(ThemeVO::getThemeID).collect(Collectors.toList());
			List<ReferenceMap> refList = getDashboardDao().getRefList(themeIds);
			for (int i = 0; i < refList.size(); i++) {
				ReferenceMap ref = refList.get(i);
				String fId = ref.get("id");
				getDashboardDao().deleteOuterRef(fId);
			}
			getDashboardDao().deleteDashboard(themeIds);
		} catch (SQLException e) {
			throw new ThemeManagementException(e);
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected void doCopy(Map<String, String> params, String oldDsbId, String newDsbId, ThemePO themePO, List<IFileRollback> rollbackCollector)
			throws AbstractIntegratedException, ThemeManagementException, SubjectNotFoundException {

		try {

			DashboardModel dashboardModel = getDashboardDao().loadDashboard(oldDsbId);
			InputStream dsbStream = getDashboardDao().loadDashboardStream(oldDsbId);

			if (dashboardModel == null) {
				return;
			}

			// Replaced immediately by the DAO result; the new list is never read.
			List<ReferenceMap> refItems = new ArrayList<ReferenceMap>();
			refItems = getDashboardDao().getRefList(oldDsbId);

			getDashboardDao().saveDsbContent(newDsbId, dashboardModel, dsbStream);
			// Keyed by source subject id, so a subject that several widgets reference is copied
			// once. For example, two refs to subject S yield one copy S', and both refs are
			// re-pointed to S'.
			Map<String, ThemeVO> themeVOMap = new HashMap<>();

			for (int i = 0; i < refItems.size(); i++) {
				ReferenceMap refItem = refItems.get(i);
				IRefHandler refHandler = getRefHandler(RefTypeEnum.valueOf(refItem.getRefType()));
				// Boolean.parseBoolean is true only for "true" in any letter case. A missing or
				// other value copies references unchanged.
				boolean copyThemes = Boolean.parseBoolean(params.get("copyThemes"));
				if (copyThemes && RefTypeEnum.subject.name().equals(refItem.getRefType())) {
					String refToId = refItem.getRefToId();
					if (!themeVOMap.containsKey(refToId)) {
						String copyName = getCopyName(params.get("toSpaceId"), params.get("groupID"), refToId);
						// These puts change the caller's params map in place. The values stay
						// there after the call and are overwritten for each distinct subject
						// copied.
						params.put("themeID", refToId);
						params.put("copyName", copyName);
						params.put("themeType", "0");
						params.put("analysisCase", "true");
						params.put("spaceId", params.get("spaceId"));
						ThemeVO themeVO = getSubjectManageDomain().copyTheme(params);
						themeVOMap.put(refToId, themeVO);
					}
					// The reference is re-pointed to the copy before copyReference runs, so the
					// new dashboard refers to the copied subject rather than the original.
					refItem.setRefToId(themeVOMap.get(refToId).getThemeID());
				}
				refHandler.copyReference(oldDsbId, newDsbId, refItem, rollbackCollector);
			}
		} catch (SubjectNotFoundException e) {
			// Rethrown as a new SubjectNotFoundException that carries only the message.
			// ThemeManagementException passes through unchanged, and the other listed types are
			// wrapped.
			throw new SubjectNotFoundException(e.getMessage());
		} catch (PersistentModelParseException e) {
			throw new ThemeManagementException(e);
		} catch (SQLException e) {
			throw new ThemeManagementException(e);
		} catch (ThemeManagementException e) {
			throw e;
		} catch (DashboardException e) {
			throw new ThemeManagementException(e);
		} catch (AbstractException e) {
			throw new ThemeManagementException(e);
		}
	}

	/**
	 * Picks a copy name that is unique among the themes visible in the target space and group. It
	 * throws SubjectNotFoundException when the source theme id is unknown. Only themes of the same
	 * type are compared.
	 */
	private String getCopyName(String spaceId, String groupID, String themeID) throws AbstractIntegratedException, SQLException, SubjectNotFoundException {
		List<ThemeVO> themeVOS = getThemeDomain().listUserVisibleThemes(spaceId, groupID);
		ThemePO themePO = getThemeDomain().getThemeByID(themeID);
		if (themePO == null) {
			throw new SubjectNotFoundException();
		}
		String themeName = themePO.getThemeName();
		String themeType = themePO.getThemeType();
		List<String> samePrefixNames = new ArrayList<>();
		boolean duplicateNameExist = false;
		int c = themeVOS.size();
		for (int i = 0; i < c; i++) {
			ThemeVO themeVO = themeVOS.get(i);
			String nameInCategory = themeVO.getThemeName();
			String typeInCategory = themeVO.getThemeType();
			// An exact name match forces a suffix. Names that merely start with the theme name are
			// kept as candidates that the suffix must avoid.
			if (themeType.equals(typeInCategory) && themeName.equals(nameInCategory)) {
				duplicateNameExist = true;
			} else if (themeType.equals(typeInCategory) && nameInCategory.indexOf(themeName) == 0) {
				samePrefixNames.add(nameInCategory);
			}
		}

		// The smallest n from 1 up whose "name_n" is not taken is chosen. The scan restarts after
		// each hit because candidates are unsorted. For example, with candidates ["Sales_2",
		// "Sales_1"]: the first pass finds Sales_1 and n becomes 2, the next finds Sales_2 and n
		// becomes 3, the third finds nothing, giving "Sales_3".
		if (duplicateNameExist) {
			int suffixIdx = 1;
			boolean finish = false;
			while (!finish) {
				boolean flag = false;

				for (int i = 0; i < samePrefixNames.size(); i++) {
					String samePrefixName = samePrefixNames.get(i);
					if (samePrefixName.equals(themeName + "_" + suffixIdx)) {
						suffixIdx++;
						flag = true;
						break;
					}
				}
				finish = !flag;
			}

			if (finish) {
				themeName += "_" + suffixIdx;
			}
		}
		// Without an exact match, the original name is returned even if "Sales_1" and similar
		// names exist.
		return themeName;
	}

	@Override
	protected void doMove(String groupID, String themeID, String themeName) throws AbstractIntegratedException {

	}

	/**
	 * Returns null when no dashboard is stored under dsbId. Otherwise each reference row is
	 * enriched before fixReferences applies the list to the model.
	 */
	public DashboardModel loadModel(String dsbId) throws AbstractIntegratedException, SQLException, PersistentModelParseException,
			EncryptedLicenseCheckException {

		DashboardModel dashboardModel = getDashboardDao().loadDashboard(dsbId);
		if (dashboardModel != null) {
			List<ReferenceMap> refItems = getDashboardDao().getRefList(dsbId);

			for (int i = 0; i < refItems.size(); i++) {
				ReferenceMap refItem = refItems.get(i);
				String refType = refItem.getRefType();
				String refToId = refItem.getRefToId();
				// A refType string that matches no RefTypeEnum constant makes valueOf throw
				// IllegalArgumentException. This holds for every valueOf call in this class.
				IRefHandler refHandler = getRefHandler(RefTypeEnum.valueOf(refType));
				// Stored as the text "true" or "false" under IS_PRESET.
				refItem.put(IS_PRESET, String.valueOf(refHandler.isRefPreset(refToId)));
				// An existing widgetSourcePath is kept. A blank one is filled from the handler for
				// the current user and stays blank when the handler returns null.
				if(StringUtils.isBlank((CharSequence)refItem.get("widgetSourcePath"))) {
					String widgetSourcePath = refHandler.loadRefFullPath(refItem, userContext.getUserId());
					if (widgetSourcePath != null) {
						refItem.put("widgetSourcePath", widgetSourcePath);
					}
				}
			}

			dashboardModel.fixReferences(refItems);
		}
		return dashboardModel;
	}

	/**
	 * Ids of the subjects this dashboard references, written as the relative themes in the export
	 * properties.
	 */
	public List<String> getRelativeSubjectIdForExport(String dsbId) throws AbstractIntegratedException, SQLException {
		return getDashboardDao().getDsbRelativeIdForExport(dsbId, RefTypeEnum.subject.name());
	}

	@Override
	protected void doOverwrite(String themeID) throws AbstractIntegratedException, SQLException {
		List<ReferenceMap> refList = getDashboardDao().getRefList(themeID);
		for (int i = 0; i < refList.size(); i++) {
			ReferenceMap ref = refList.get(i);
			String fId = ref.get("id");
			getDashboardDao().deleteOuterRef(fId);
		}
		getDashboardDao().deleteDashboard(themeID);

	}

	@Override
	public void exportTheme(String themeGroupName, String themeGroupFolderPath, ThemeVO themeVo, boolean needPublish, ZipOutputStream zos) throws ExportThemeException,
			AbstractIntegratedException {
		try {
			String dsbName = themeVo.getThemeName();
			String dsbId = themeVo.getThemeID();
			String uuid = UUID.randomUUID().toString();
			ExportThemeModel dsbProperty = new ExportThemeModel();
			dsbProperty.setId(dsbId);
			dsbProperty.setName(dsbName);
			dsbProperty.setThemeType(themeVo.getThemeType());
			dsbProperty.setDescription(themeVo.getDescription());
			// Preset dashboards are exported in the system namespace and all others in the user
			// namespace.
			String nameSpace = themeVo.isPreset() ? NameSpace.system.toPersistance() : NameSpace.user.toPersistance();
			dsbProperty.setNameSpace(nameSpace);
			List<String> relativeTheme = getRelativeSubjectIdForExport(dsbId);
			dsbProperty.setRelativeTheme(relativeTheme);

			String dsbFolderPath = themeGroupFolderPath + File.separator + uuid;
			IXmlElement propertyElement = dsbProperty.toXml();
			String dsbPropertyPath = dsbFolderPath + File.separator + "qing-dsb.xml";
			// Each putNextEntry opens the zip entry that the following XmlUtil.save writes into,
			// so this pairing and order must be kept.
			zos.putNextEntry(new ZipEntry(dsbPropertyPath));
			XmlUtil.save(propertyElement, zos);

			DashboardModel dashboardModel = loadModel(dsbId);

			if (dashboardModel != null) {
				// Built before the model entries because the same list is both saved as
				// qing-dsbmodel.xml and passed to the handlers below.
				List<Map<String, String>> refInfo = getRefInfo(dsbId, dsbFolderPath, zos);
				ExportDsbRefProperty dsbExportProperty = new ExportDsbRefProperty();
				dsbExportProperty.setReference(refInfo);
				IXmlElement dsbPropertyElement = dsbExportProperty.toXml();
				String dsbModelPropertyPath = dsbFolderPath + File.separator + "qing-dsbmodel.xml";
				zos.putNextEntry(new ZipEntry(dsbModelPropertyPath));
				XmlUtil.save(dsbPropertyElement, zos);
				String dsbModelPath = dsbFolderPath + File.separator + "qing-dsb.model";
				IXmlElement dsbElement = dashboardModel.toXml();
				zos.putNextEntry(new ZipEntry(dsbModelPath));
				XmlUtil.save(dsbElement, zos);

				// 导出需要各个模块单独处理的数据
				exportDsbRefContent(zos, refInfo, dsbFolderPath, dsbId, themeVo.isPreset());
			}

			if (needPublish) {
				String userId = userContext.getUserId();
				// Publish records of preset dashboards are stored under the preset user, so that
				// id is queried instead of the current user.
				String queryUserId = themeVo.isPreset() ? IntegratedHelper.getPresetUserId() : userId;
				List<PublishPO> publishInfos = getCommonPublishDomain().loadPublishInfos(themeVo.getThemeID(), queryUserId);
				for (int i = 0; i < publishInfos.size(); i++) {
					PublishPO publishInfo = publishInfos.get(i);
					AbstractPublishTargetImexportDomain publishTargetImexportDomain = PublishTargetImexportDomainFactory.createPublishTargetImexportDomain(userContext, tx,
							dbExecutor, scheduleEngine, publishInfo.getPublishTargetType());
					// Publish target types the factory returns no domain for are left out of the
					// export.
					if (publishTargetImexportDomain != null) {
						publishTargetImexportDomain.doExportPublishInfo(zos, themeGroupName, publishInfo, themeVo, dsbFolderPath);
					}
				}
			}
			IUserSession session = SessionUtil.getUserSessionImpl();
			session.remove(CACHE_EXPORT_PICTURE);
		} catch (AbstractIntegratedException e) {
			throw e;
		} catch (Exception e) {
			throw new ExportThemeException(e);
		}
	}

	@Override
	protected void doImport(AbstractThemeImportModel exportThemeCollectModel) throws ImportThemeException, AbstractIntegratedException {
		List<IFile> successImportFiles = new ArrayList<>();
		try {
			String dsbId = exportThemeCollectModel.getThemeID();
			saveImportDsb(exportThemeCollectModel, dsbId, successImportFiles);
			doImportPublishInfo(exportThemeCollectModel, successImportFiles);
		} catch (ImportThemeException e) {
			FileFactory.clearFile(successImportFiles);
			throw e;
		} catch (AbstractIntegratedException e) {
			FileFactory.clearFile(successImportFiles);
			throw e;
		} catch (Exception e) {
			FileFactory.clearFile(successImportFiles);
			throw new ImportThemeException(e);
		}
	}

	private void saveImportDsb(AbstractThemeImportModel exportThemeCollectModel, String dsbId, List<IFile> successImportFile) throws AbstractIntegratedException,
			PersistentModelParseException, SQLException, PersistentModelTooModernException, IOException, ImglibException, EncryptedLicenseCheckException,
			com.dornemex.abi.core.exception.PersistentModelParseException {
		// The import model must be a DashboardImportModel; any other subtype makes this cast throw
		// ClassCastException.
		DashboardImportModel exportDashboardCollectModel = (DashboardImportModel) exportThemeCollectModel;
		byte[] dsbContent = exportDashboardCollectModel.getDsbContent();
		InputStream boxStream = BoxUtil.parseByteToInputStream(dsbContent);
		// With no packaged content, neither the dashboard nor any reference content is imported.
		if (dsbContent != null) {
			DashboardModel dsbModel = DashboardSerializationUtil.toModel(boxStream);
			getDashboardDao().saveDsbContent(dsbId, dsbModel, boxStream);
			// Schema pieces are split out to their handlers before the per-type imports run, so
			// importRefContent sees the already separated model.
			separateImportModel(exportDashboardCollectModel);
			Set<RefTypeEnum> refTypes = exportDashboardCollectModel.getImportRefTypes();
			for (RefTypeEnum refType : refTypes) {
				IRefHandler refHandler = getRefHandler(refType);
				if (refHandler instanceof IExImportable) {
					((IExImportable) refHandler).importRefContent(dsbId, exportDashboardCollectModel, successImportFile);
				}
			}
		}
	}

	/**
	 * Pairs schema properties and schema file keys by position: the i-th property belongs to the
	 * i-th key. It returns early if either list is absent. A key list shorter than the property
	 * list makes get(i) throw IndexOutOfBoundsException.
	 */
	private void separateImportModel(DashboardImportModel dsbImportModel) {
		RefTypeEnum typeWhenCollectProp = DsbWidgetSchemaPropertyCollector.refType;
		List<AbstractExportRefProperty> schemaPropertys = dsbImportModel.getContentProperties(typeWhenCollectProp);
		RefTypeEnum typeWhenCollectFile = DsbWidgetSchemaCollecor.refType;
		List<String> schemaFileKeys = dsbImportModel.getFileKeys(typeWhenCollectFile);
		if (schemaPropertys == null || schemaFileKeys == null) {
			return;
		}
		for (int i = 0; i < schemaPropertys.size(); i++) {
			ExportDsbSchemaProperty dsbSchemaProperty = (ExportDsbSchemaProperty) schemaPropertys.get(i);
			RefTypeEnum refType = RefTypeEnum.valueOf(dsbSchemaProperty.getRefType());
			IRefHandler refHandler = getRefHandler(refType);
			if (refHandler instanceof IExImportable) {
				((IExImportable) refHandler).separateImportModel(dsbImportModel, dsbSchemaProperty, schemaFileKeys.get(i));
			}
		}
	}

	/**
	 * Resolves references that carry only a full path into ids. The path is split at its last "/":
	 * "grp/sub/Chart" gives group "grp/sub" and name "Chart". A non-empty path with no "/" makes
	 * substring(0, -1) throw. On success the id is set, the path cleared, and the row written to
	 * the publish or dashboard table according to isPublish. Unresolved refs stay untouched.
	 */
	public void updateRef(List<ReferenceMap> refItems, String userId, boolean isPublish) throws AbstractIntegratedException, SQLException {
		for (int i = 0; i < refItems.size(); i++) {
			ReferenceMap ref = refItems.get(i);
			String fullPath = ref.getRefToFullPath();
			if (fullPath != null && !"".equals(fullPath)) {
				int idx = fullPath.lastIndexOf("/");
				String groupName = fullPath.substring(0, idx);
				String name = fullPath.substring(idx + 1, fullPath.length());
				String refType = ref.getRefType();
				RefTypeEnum refTypeEnum = RefTypeEnum.valueOf(refType);
				IRefHandler refHandler = getRefHandler(refTypeEnum);
				ISwitchPathAndIdHandler switchPathAndIdHandler = refHandler.getSwitchPathAndIdHandler();
				if (switchPathAndIdHandler != null) {
					String newRefToId = switchPathAndIdHandler.switchRefPathToId(groupName, name, userId);
					if (newRefToId != null) {
						ref.setRefToId(newRefToId);
						ref.setRefToFullPath(null);
						if (isPublish) {
							getDashboardPublishDao().updateRef(ref);
						} else {
							getDashboardDao().updateRef(ref);
						}
					}
				}
			}
		}
	}

	/**
	 * Turns each reference row into a string map holding id, fileKey, uid, refType, refToId,
	 * fullPath and outSideRef. fullPath is replaced by the handler's id-to-path translation when
	 * it has one; otherwise the stored path is kept. outSideRef is the JSON of the map references
	 * attached to that row.
	 */
	private List<Map<String, String>> getRefInfo(String dsbId, String dsbFolderPath, ZipOutputStream zos) throws AbstractIntegratedException, SQLException, ImglibException,
			IOException {
		List<ReferenceMap> references = getDashboardDao().getRefList(dsbId);
		String userId = userContext.getUserId();
		List<Map<String, String>> refInfo = new ArrayList<>(10);
		int c = references.size();
		for (int i = 0; i < c; i++) {
			ReferenceMap refItem = references.get(i);
			Map<String, String> item = new HashMap<>();
			String refType = refItem.getRefType();
			String refToId = refItem.getRefToId();

			String fullPath = refItem.getRefToFullPath();
			String fId = refItem.get("id");
			item.put("id", fId);
			item.put("fileKey", refItem.getFileKey());
			item.put("uid", refItem.getUid());

			item.put("refType", refType);
			item.put("refToId", refItem.getRefToId());
			IRefHandler refHandler = getRefHandler(RefTypeEnum.valueOf(refType));
			ISwitchPathAndIdHandler switchPathAndIdHandler = refHandler.getSwitchPathAndIdHandler();
			if (switchPathAndIdHandler != null) {
				String fullPathAfterSwitch = switchPathAndIdHandler.switchRefIdToPath(refToId, userId);
				if (fullPathAfterSwitch != null) {
					fullPath = fullPathAfterSwitch;
				}
			}
			item.put("fullPath", fullPath);

			// Blank map paths are filled in before encoding so the exported JSON carries paths
			// that updateMapRef can resolve on import.
			List<OutsideReference> outSideRefList = getDashboardDao().loadSchemaRef(fId);
			setMapFullPath(outSideRefList);
			item.put("outSideRef", JsonUtil.encodeToString(ImportUtil.createRefMap(outSideRefList)));
			refInfo.add(item);
		}
		return refInfo;
	}

	/**
	 * Fills each blank map reference path in place as "<namespace>/<group>/<map>". updateMapRef
	 * later splits this text on "/" and reads exactly the first three parts.
	 */
	private void setMapFullPath(List<OutsideReference> outSideRefList) throws AbstractIntegratedException, SQLException {
		for (int j = 0; j < outSideRefList.size(); j++) {
			OutsideReference outSideRef = outSideRefList.get(j);
			if (StringUtils.isBlank(outSideRef.getRefToFullPath())) {
				String mapId = outSideRef.getRefToId();
				MapVO mapVO = getMapManageDao().getMapPath(mapId);
				String mapNameSpace = NameSpace.getNameSpace(mapVO.getNameSpace()).toPersistance();
				String mapPath = mapNameSpace + "/" + mapVO.getMapGroupName() + "/" + mapVO.getMapName();
				outSideRef.setRefToFullPath(mapPath);
			}
		}
	}

	/**
	 * Each exported string map is copied back into a ReferenceMap, so handlers see the same fields
	 * written to qing-dsbmodel.xml, including the translated fullPath. Handlers that are not
	 * IExImportable add nothing.
	 */
	private void exportDsbRefContent(ZipOutputStream zos, List<Map<String, String>> refInfo, String dsbFolderPath, String dsbId, boolean isPreset) throws IOException,
			AbstractIntegratedException, SQLException, ImglibException {
		for (int i = 0; i < refInfo.size(); i++) {
			ReferenceMap referenceMap = new ReferenceMap();
			referenceMap.putAll(refInfo.get(i));
			String refType = referenceMap.get("refType");
			IRefHandler refHandler = getRefHandler(RefTypeEnum.valueOf(refType));
			if (refHandler instanceof IExImportable) {
				((IExImportable) refHandler).exportRefContent(dsbId, dsbFolderPath, isPreset, referenceMap, zos);
			}
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void collectExportMapModel(ThemeVO themeVo, List<ExportMapModel> exportMapModels, List<String> mapIdList, boolean withPublish) throws AbstractIntegratedException,
			SQLException {
		String userId = userContext.getUserId();
		String queryUserId = themeVo.isPreset() ? IntegratedHelper.getPresetUserId() : userId;
		List<ReferenceMap> refList = getDashboardDao().getRefList(themeVo.getThemeID());
		for (int j = 0; j < refList.size(); j++) {
			ReferenceMap refItem = refList.get(j);
			List<OutsideReference> outSideRefList = getDashboardDao().loadSchemaRef(refItem.get("id"));
			for (int g = 0; g < outSideRefList.size(); g++) {
				OutsideReference outSideRef = outSideRefList.get(g);
				String mapId = outSideRef.getRefToId();
				if (mapIdList.indexOf(mapId) == -1) {
					ExportMapModel exportMapModel = getMapManageDao().loadMapWithGroupName(mapId);
					if (exportMapModel != null) {
						exportMapModels.add(exportMapModel);
					}
					// The id is recorded even when no map model was found, so a missing map is not
					// queried again.
					mapIdList.add(mapId);
				}
			}
		}
		if (withPublish) {
			List<PublishPO> publishInfos = getPublishInfoDao().loadPublishInfoByTagId(themeVo.getThemeID(), queryUserId);
			for (int t = 0; t < publishInfos.size(); t++) {
				PublishPO publishPO = publishInfos.get(t);
				String schemaId = publishPO.getSchemaId();
				List<OutsideReference> outSideRefList = getSchemaDao().loadSchemaRef(schemaId);
				for (int g = 0; g < outSideRefList.size(); g++) {
					OutsideReference outSideRef = outSideRefList.get(g);
					String mapId = outSideRef.getRefToId();
					if (mapIdList.indexOf(mapId) == -1) {
						ExportMapModel exportMapModel = getMapManageDao().loadMapWithGroupName(mapId);
						if (exportMapModel != null) {
							exportMapModels.add(exportMapModel);
						}
						mapIdList.add(mapId);
					}
				}
			}
		}
	}

	@SuppressWarnings({ "rawtypes" })
	@Override
	public void updateMapRef(Map<String, String> importMapId, String dsbId) throws AbstractIntegratedException, SQLException {

		List<ReferenceMap> dsbRefs = getDashboardDao().getRefList(dsbId);
		String userId = userContext.getUserId();
		try {
			// All updates share one transaction. Listed failures mark it for rollback, and finally
			// always ends it.
			tx.beginRequired();
			for (int i = 0; i < dsbRefs.size(); i++) {
				ReferenceMap ref = dsbRefs.get(i);
				// getRefList keyed by a widget reference id returns that reference's outside map
				// references.
				List<ReferenceMap> outSideRefList = getDashboardDao().getRefList(ref.get("id"));
				for (int j = 0; j < outSideRefList.size(); j++) {
					ReferenceMap outSideRef = outSideRefList.get(j);
					String mapPath = outSideRef.getRefToFullPath();
					String mapId = importMapId.get(mapPath);
					if (mapId != null) {
						getDashboardDao().updateOutSideRef(mapId, outSideRef.get("id"));
					} else {
						String fullPath = outSideRef.getRefToFullPath();
						if (!StringUtils.isBlank(fullPath)) {
							// Relies on the three-part "<namespace>/<group>/<map>" form written by
							// setMapFullPath. The first part is converted to a namespace code by
							// ImportUtil.
							String[] path = fullPath.split("/");
							String nameSpace = ImportUtil.getNameSpaceCode(path[0]);
							String mapGroupName = path[1];
							String mapName = path[2];
							ExportMapModel exportMapModel = getMapManageDao().loadMapByNameAndGroupName(mapGroupName, mapName, nameSpace);
							if (exportMapModel != null) {
								mapId = exportMapModel.getMapId();
								getDashboardDao().updateOutSideRef(mapId, outSideRef.get("id"));
							}
						}
					}
				}
			}

			List<PublishPO> publishPOs = getPublishInfoDao().loadPublishInfoByTagId(dsbId, userId);
			for (int i = 0; i < publishPOs.size(); i++) {
				PublishPO publishPO = publishPOs.get(i);
				String publishId = publishPO.getId();
				List<ReferenceMap> refList = getDashboardPublishDao().getRefList(publishId);
				for (int j = 0; j < refList.size(); j++) {
					ReferenceMap ref = refList.get(j);
					List<ReferenceMap> outSideRefList = getDashboardPublishDao().getRefList(ref.get("id"));
					for (int k = 0; k < outSideRefList.size(); k++) {
						ReferenceMap outSideRef = outSideRefList.get(k);
						String mapPath = outSideRef.getRefToFullPath();
						String mapId = importMapId.get(mapPath);
						if (mapId != null) {
							getDashboardPublishDao().updateOutSideRef(mapId, outSideRef.get("id"));
						} else {
							String fullPath = outSideRef.getRefToFullPath();
							if (!StringUtils.isBlank(fullPath)) {
								String[] path = fullPath.split("/");
								String nameSpace = ImportUtil.getNameSpaceCode(path[0]);
								String mapGroupName = path[1];
								String mapName = path[2];
								ExportMapModel exportMapModel = getMapManageDao().loadMapByNameAndGroupName(mapGroupName, mapName, nameSpace);
								if (exportMapModel != null) {
									mapId = exportMapModel.getMapId();
									getDashboardPublishDao().updateOutSideRef(mapId, outSideRef.get("id"));
								}
							}
						}
					}
				}
			}
		} catch (AbstractIntegratedException e) {
			tx.markRollback();
			throw e;
		} catch (SQLException e) {
			tx.markRollback();
			throw e;
		} finally {
			tx.end();
		}

	}

	@Override
	public List<String> getThemeLockedKeysWithoutPublish(String themeId) throws AbstractIntegratedException, SQLException {
		return Collections.singletonList(getDashboardLockedKey(themeId));
	}

	@Override
	public List<String> getPublishedSchemaLockedKeys(String themeId) throws AbstractIntegratedException, SQLException {
		// Publish records are loaded with no user id, and each yields one lock key derived from
		// its own id.
		List<PublishPO> publishPOS = getCommonPublishDomain().loadPublishInfos(themeId, null);
		return publishPOS.stream().map(publishPO -> getDashboardLockedKey(publishPO.getId())).collect(Collectors.toList());
	}
}
