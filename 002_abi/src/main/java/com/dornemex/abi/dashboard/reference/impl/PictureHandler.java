/*
 * Manages dashboard references of the picture type: it links a widget to an image-library image,
 * stores that link for draft, published and timed-push dashboards, and moves pictures into and out
 * of theme zip archives. Each save method keeps refToId and clears refToFullPath when the image
 * file exists; otherwise it clears the id and keeps the JSON path model that createRefMap stored.
 * Export writes an XML property entry and the image bytes for each picture and records the
 * exported full paths in the user session, so exportPublishedRefContent can skip pictures already
 * written. Import pairs the picture properties with the file keys by index and saves images under
 * the chosen strategy: ignore, rename or overwrite. It caches "category/name" to file name in the
 * session under the zip file name, so later dashboards from the same zip reuse pictures already
 * saved. The domain, DAO and switch handler are built lazily and share the inherited executor,
 * user context and transaction.
 */
package com.dornemex.abi.dashboard.reference.impl;

import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.namespace.NameSpace;
import com.dornemex.abi.common.ref.ISwitchPathAndIdHandler;
import com.dornemex.abi.common.ref.model.PathModel;
import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.common.session.IUserSession;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.dashboard.exception.DashboardException;
import com.dornemex.abi.dashboard.model.ReferenceMap;
import com.dornemex.abi.dashboard.reference.AbstractRefHandler;
import com.dornemex.abi.dashboard.reference.IExImportPublishable;
import com.dornemex.abi.dashboard.reference.IExImportable;
import com.dornemex.abi.dashboard.reference.IPublishable;
import com.dornemex.abi.dashboard.reference.ITimingPushable;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.imagelibrary.dao.ImageLibraryDao;
import com.dornemex.abi.imagelibrary.domain.QingImageLibraryDomain;
import com.dornemex.abi.imagelibrary.exception.CategoryDuplicateNameException;
import com.dornemex.abi.imagelibrary.exception.CategoryPermissionException;
import com.dornemex.abi.imagelibrary.exception.ImageFileSizeLimitException;
import com.dornemex.abi.imagelibrary.exception.ImageNotFoundException;
import com.dornemex.abi.imagelibrary.exception.ImageTypeException;
import com.dornemex.abi.imagelibrary.exception.ImglibException;
import com.dornemex.abi.imagelibrary.model.CategoryTypeEnum;
import com.dornemex.abi.imagelibrary.model.ImageCategory;
import com.dornemex.abi.imagelibrary.model.ImageModel;
import com.dornemex.abi.imagelibrary.reference.PictureSwitchPathAndIdHandler;
import com.dornemex.abi.manage.domain.AbstractThemeManageDomain;
import com.dornemex.abi.manage.exception.ImportThemeException;
import com.dornemex.abi.manage.exception.ImportThemeFileSizeLimitException;
import com.dornemex.abi.manage.imexport.collector.util.ImportUtil;
import com.dornemex.abi.manage.imexport.model.po.IDashboardExportFilePathGetter;
import com.dornemex.abi.manage.imexport.model.po.dashboard.AbstractExportRefProperty;
import com.dornemex.abi.manage.imexport.model.po.dashboard.DsbPictureProperty;
import com.dornemex.abi.manage.imexport.model.po.dashboard.ExportDsbRefProperty;
import com.dornemex.abi.manage.imexport.model.po.dashboard.ExportDsbSchemaProperty;
import com.dornemex.abi.manage.imexport.model.runtime.DashboardImportModel;
import com.dornemex.abi.manage.imexport.model.runtime.DashboardPublishImportModel;
import com.dornemex.abi.manage.imexport.model.vo.ExportThemeVO;
import com.dornemex.abi.preparedata.exception.PublishedPrepareDataException;
import com.dornemex.abi.preparedata.exception.SubjectModelParseException;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * One instance caches its domain, DAO and switch handler after first use, so later calls on the
 * same instance reuse them together with the export path list.
 */
class PictureHandler extends AbstractRefHandler implements IExImportable, IPublishable, IExImportPublishable, ITimingPushable {
	
	public PictureHandler() {
		// The inherited refType set here is the key the import helpers pass to
		// getContentProperties and getFileKeys to select picture entries.
		setRefType(RefTypeEnum.picture);
	}
	
	/**
	 * Built once by getImageLibraryDomain; it holds the executor, user context and transaction
	 * this handler had at that first call.
	 */
	private QingImageLibraryDomain imageLibraryDomain;
	
	private ImageLibraryDao imageLibraryDao;
	
	/**
	 * Full paths written by exportRefContent on this instance; after each export the whole list is
	 * serialized into the session, replacing the earlier value.
	 */
	private List<String> cacheExportPic;
	
	/**
	 * Used by both import methods to turn a category name, picture name and user id into an image
	 * id when the picture was not saved from the zip.
	 */
	private ISwitchPathAndIdHandler switchPathAndIdHandler;
	
	private final static String CACHE_IMPORT_PICTURE_SUFFIX = "_dsbPicture"; // 从缓存中获取导入时的名称的后缀
	
	private final static String CACHE_EXPORT_PICTURE = "cacheExportPic"; // 存放缓存中导出的图片fileName的key
	
	/**
	 * dbExecutor, userContext and tx must already be set on the first call, because they are
	 * copied into the domain only once; reassigning them later does not reach a domain that
	 * already exists.
	 */
	private QingImageLibraryDomain getImageLibraryDomain() {
		if (imageLibraryDomain == null) {
			imageLibraryDomain = new QingImageLibraryDomain();
			imageLibraryDomain.setDBExecutor(dbExecutor);
			imageLibraryDomain.setUserContext(userContext);
			imageLibraryDomain.setTx(tx);
		}
		return imageLibraryDomain;
	}
	
	//get imageLibraryDao
	private ImageLibraryDao getImageLibraryDao() {
		// Created with whatever dbExecutor holds on the first call and kept afterwards.
		if (imageLibraryDao == null) {
			imageLibraryDao = new ImageLibraryDao(dbExecutor);
		}
		return imageLibraryDao;
	}
	
	@Override
	public ISwitchPathAndIdHandler getSwitchPathAndIdHandler() {
		if (switchPathAndIdHandler == null) {
			switchPathAndIdHandler = new PictureSwitchPathAndIdHandler(userContext, tx, dbExecutor);
		}
		return switchPathAndIdHandler;
	}

	/**
	 * Pictures carry no content beyond the reference row, so both maps are left untouched.
	 */
	@Override
	public void addRefContent(Map<String, String> map,
			Map<String, Object> categoryMap) throws AbstractException {
		
	}

	/**
	 * Each call gives the map a new random uid, so two calls for the same image produce two
	 * distinct references.
	 */
	@Override
	public ReferenceMap createRefMap(String refToId) {
		ReferenceMap refMap = new ReferenceMap();
		String uid = UUID.randomUUID().toString();
		refMap.setUid(uid);
		refMap.setRefToId(refToId);
		refMap.setRefType(RefTypeEnum.picture.name());
		//store pathModel to refToFullPath temporarily when creating, and clear it in saveOrUpdateReference
		try {
			// The JSON path model serves as a fallback address; if the lookup returns null or
			// fails with either caught exception, the error is only logged and the map is returned
			// without a full path.
			PathModel pathModel = getImageLibraryDao().getPathModel(refToId);
			if (pathModel != null) {
				refMap.setRefToFullPath(JsonUtil.encodeToString(pathModel));
			}
		} catch (AbstractIntegratedException e) {
			LogUtil.error("load image path error", e);
		} catch (SQLException e) {
			LogUtil.error("load image path error", e);
		}
		return refMap;
	}

	@Override
	public void saveOrUpdateReference(String dsbId, ReferenceMap refMap)
			throws AbstractIntegratedException, SQLException {
		// The uid identifies the widget's reference row, and it is the key for the delete below.
		String dsbWidgetId = refMap.getUid();
		// Example: if the library file for refToId exists, the id is kept and the path is dropped;
		// if the image has been removed from the library, the id is dropped and the path model is
		// kept so the picture can still be located by category and name.
		IFileVisitor file = FileFactory.newFileVisitor(PersistentFileType.IMAGE_LIBRARY, refMap.getRefToId());
		if (file.exists()) {
			refMap.setRefToFullPath(null);
		} else {
			refMap.setRefToId(null); // pathModel are already set to refToFullPath in createRefMap, clear it
		}
		// The delete comes before the save, so repeated saves for the same dashboard and uid
		// replace the row instead of adding another one.
		getDashboardDao().deleteDsbRef(dsbId, dsbWidgetId);
		getDashboardDao().saveRefInfo(refMap, dsbId);
	}

	/**
	 * Same id-or-path rule as saveOrUpdateReference, applied to the published tables, with
	 * delete-then-save keyed by the publish id and uid.
	 */
	@Override
	public void updatePublishedRef(String publishId, ReferenceMap refMap)
			throws AbstractIntegratedException, SQLException,
			DashboardException {
		String dsbWidgetId = refMap.getUid();
		IFileVisitor file = FileFactory.newFileVisitor(PersistentFileType.IMAGE_LIBRARY, refMap.getRefToId());
		if (file.exists()) {
			refMap.setRefToFullPath(null);
		} else {
			refMap.setRefToId(null); // pathModel are already set to refToFullPath in createRefMap, clear it
		}
		getDashboardPublishDao().deleteRefAndContent(publishId, dsbWidgetId);
		getDashboardPublishDao().saveRefInfo(refMap, publishId);
	}

	@Override
	public void copyReference(String fromDsbId, String toDsbId,
			ReferenceMap refMap, List<AbstractThemeManageDomain.IFileRollback> rollbackCollector)
			throws AbstractIntegratedException, SQLException {
		// Only the reference row is copied; the target dashboard points to the same library image,
		// so no file is duplicated and nothing is added to rollbackCollector.
		getDashboardDao().saveRefInfo(refMap, toDsbId);
	}

	@Override
	public void copyExecutionReference(String fromDsbId, String toDsbId,
			ReferenceMap refMap, List<AbstractThemeManageDomain.IFileRollback> rollbackCollector, int isOption)
			throws AbstractIntegratedException, SQLException {
		// Behaves like copyReference: the row is saved to the target dashboard as is and no files
		// are copied.
		getDashboardDao().saveRefInfo(refMap, toDsbId);
	}

	@Override
	public void deleteReference(String dsbId, ReferenceMap refMap)
			throws AbstractIntegratedException, SQLException {
		// Only the reference row is removed; the library image itself stays.
		getDashboardDao().deleteDsbRef(dsbId, refMap.getUid());
	}

	@Override
	public void deletePublishedRef(String publishId, String refUid, String refToId)
			throws AbstractIntegratedException, SQLException {
		// The row is found by publish id and reference uid alone; refToId does not take part.
		getDashboardPublishDao().deleteRefAndContent(publishId, refUid);
	}

	@Override
	public void exportRefContent(String dsbId, String dsbFolderPath, boolean isPreset, ReferenceMap referenceMap,
			ZipOutputStream zos) throws IOException, AbstractIntegratedException, SQLException,
			ImglibException {
		// Stays null when the image is missing, and then nothing is written to the zip for this
		// reference.
		byte[] imageContent = null;
		String refToId = referenceMap.get("refToId");
		String uid = referenceMap.get("uid");
		String refType = referenceMap.get("refType");
		// Each exported picture ends up at dsbFolderPath/qing-dsb-picture/<random uuid>/, holding
		// qing-dsb-picture.xml and the raw bytes in qing-dsb-ref-picture.
		String pictureFolder = dsbFolderPath + File.separator + "qing-dsb-picture";
		if (cacheExportPic == null) {
			cacheExportPic = new ArrayList<String>();
		}
		try {
			// Only ImageNotFoundException is absorbed here; other ImglibException types from
			// loadImage propagate to the caller.
			imageContent = getImageLibraryDomain().loadImage(refToId);
		} catch (ImageNotFoundException e) {
			LogUtil.error("ImageNotFoundException fileName:" + refToId, e);
		}
		// Both the bytes and the model must be present; if either is missing the reference is
		// skipped silently.
		ImageModel imageModel = getImageLibraryDomain().loadImageModel(refToId);
		if (imageContent != null && imageModel != null) {
			if (imageModel.isPreset()) { // 预置图片不导出
				return;
			}
			String categoryName = getImageLibraryDomain().getCategoryName(refToId);
			// A fresh folder per call keeps entries unique, so two references to the same image
			// write two separate copies and no zip entry names collide.
			String pictureFolderUuid = UUID.randomUUID().toString();
			DsbPictureProperty dsbPictureProperty = new DsbPictureProperty();
			String nameSpace = imageModel.isPreset() ? NameSpace.system.toPersistance() : NameSpace.user.toPersistance();
			dsbPictureProperty.setCategoryName(categoryName);
			dsbPictureProperty.setImageName(imageModel.getImageName());
			dsbPictureProperty.setRefType(refType);
			dsbPictureProperty.setUid(uid);
			dsbPictureProperty.setNameSpace(nameSpace);
			IXmlElement dsbPictureElement = dsbPictureProperty.toXml();
			// XmlUtil.save writes into the entry just opened; opening the next entry ends the XML
			// entry before the image bytes follow.
			zos.putNextEntry(new ZipEntry(pictureFolder + File.separator + pictureFolderUuid + File.separator + "qing-dsb-picture.xml"));
			XmlUtil.save(dsbPictureElement, zos);
			zos.putNextEntry(new ZipEntry(pictureFolder + File.separator + pictureFolderUuid + File.separator + "qing-dsb-ref-picture"));
			zos.write(imageContent);
			// The recorded key is the reference's fullPath, which is the same key
			// exportPublishedRefContent checks before exporting.
			cacheExportPic.add(referenceMap.get("fullPath"));
			IUserSession session = SessionUtil.getUserSessionImpl();
			session.set(CACHE_EXPORT_PICTURE, JsonUtil.encodeToString(cacheExportPic));
		}
	}

	/**
	 * Unlike exportRefContent, the entry paths come from the getter rather than a random folder,
	 * and a picture whose fullPath is already in the session list is not written again.
	 */
	@Override
	public void exportPublishedRefContent(String publishId,
			String folderPath, ReferenceMap refMap,
			IDashboardExportFilePathGetter dashboardExportFilePathGetter,
			ZipOutputStream zos) throws ImglibException, AbstractIntegratedException, IOException {
		
		// This local list shadows the field; it is rebuilt from the session value, and when
		// decoding yields null an empty list is used.
		List<String> cacheExportPic = JsonUtil.decodeFromString(SessionUtil.get(CACHE_EXPORT_PICTURE), List.class);
		if (cacheExportPic == null) {
			cacheExportPic = new ArrayList<String>();
		}
		String picturePath = folderPath + File.separator + dashboardExportFilePathGetter.getPictureFileInZip();
		String pictureProperty = folderPath + File.separator + dashboardExportFilePathGetter.getPicturePropertyFileNameInZip();
		String refToId = refMap.get("refToId");
		String imagePath = refMap.get("fullPath");
		ImageModel imageModel = getImageLibraryDomain().loadImageModel(refToId);
		// Any full path added earlier in the session by either export method makes indexOf return
		// a non-negative index, so the picture is skipped; a missing model skips it as well.
		if (cacheExportPic.indexOf(imagePath) == -1 && imageModel != null) {
			if (imageModel.isPreset()) { // 预置图片不导出
				return;
			}
			String categoryName = getImageLibraryDomain().getCategoryName(refToId);
			String nameSpace = imageModel.isPreset() ? NameSpace.system.toPersistance() : NameSpace.user.toPersistance();
			DsbPictureProperty dsbPictureProperty = new DsbPictureProperty();
			dsbPictureProperty.setCategoryName(categoryName);
			dsbPictureProperty.setImageName(imageModel.getImageName());
			dsbPictureProperty.setRefType(refMap.get("refType"));
			dsbPictureProperty.setUid(refMap.get("uid"));
			dsbPictureProperty.setNameSpace(nameSpace);
			IXmlElement dsbPictureElement = dsbPictureProperty.toXml();
			// The property entry is written before the bytes are loaded, so a missing image still
			// leaves a property entry in the zip.
			zos.putNextEntry(new ZipEntry(pictureProperty));
			XmlUtil.save(dsbPictureElement, zos);
			byte[] imageContent = null;
			try {
				imageContent = getImageLibraryDomain().loadImage(refToId);
			} catch (ImageNotFoundException e) {
				LogUtil.error("ImageNotFoundException: ", e);
			}
			// With no bytes, no picture entry is opened and only the property entry exists.
			if (imageContent != null) {
				zos.putNextEntry(new ZipEntry(picturePath));
				zos.write(imageContent);
			}
			// The path is recorded even when the bytes were missing, so a later call will not
			// retry the same picture.
			cacheExportPic.add(imagePath);
			IUserSession session = SessionUtil.getUserSessionImpl();
			session.set(CACHE_EXPORT_PICTURE, JsonUtil.encodeToString(cacheExportPic));
		}
	}

	/**
	 * First saves every picture carried in the zip through importPicture, then builds and saves
	 * one reference row for each picture-type entry in the dashboard's reference list.
	 */
	@Override
	public void importRefContent(String dsbId, DashboardImportModel dsbImportModel, List<IFile> successImportFile)
			throws ImglibException, AbstractIntegratedException, SQLException, IOException {
		Map<String, String> importPicture = importPicture(dsbImportModel, successImportFile);
		ExportDsbRefProperty dsbRefProperty = dsbImportModel.getDsbRefProperty();
		List<Map<String, String>> refList = dsbRefProperty.getReference();
		for (int j = 0; j < refList.size(); j ++) {
			Map<String, String> item = refList.get(j);
			String newRefToId = null;
			// RefTypeEnum.valueOf throws IllegalArgumentException for an unknown type name and
			// NullPointerException when refType is null, which ends the whole loop.
			if (RefTypeEnum.picture == RefTypeEnum.valueOf(item.get("refType"))) {
				ReferenceMap ref = new ReferenceMap();
				String fullPath = item.get("fullPath");
				String uid = item.get("uid");
				ref.setRefType(item.get("refType"));
				ref.setUid(uid);
				// The namespaced path is the key looked up in the map from importPicture; a hit
				// means the picture was saved from this zip and its file name becomes the id.
				fullPath = ImportUtil.getFullPathWithNameSpace(fullPath);
				if (importPicture.get(fullPath) != null) {
					ref.setRefToId(importPicture.get(fullPath));
					ref.setRefToFullPath(null);
				} else {
					// The path needs at least three segments: "ns/Icons/logo.png" gives namespace
					// "ns", group "Icons" and name "logo.png"; fewer segments throw
					// ArrayIndexOutOfBoundsException, and any extra segments are ignored.
					String[] path = fullPath.split("/");
					String nameSpace = path[0];
					String groupName = path[1];
					String picName = path[2];
					String userId = userContext.getUserId();
					// System-namespace pictures are resolved as the preset user, but only when
					// checkPublicPermission passes; otherwise newRefToId stays null and the
					// reference falls back to its path.
					if (nameSpace.equals(NameSpace.system.toPersistance())) {
						if (getImageLibraryDomain().checkPublicPermission()) {
							userId = IntegratedHelper.getPresetUserId();
							newRefToId = getSwitchPathAndIdHandler().switchRefPathToId(groupName, picName, userId);
						}
					} else {
							newRefToId = getSwitchPathAndIdHandler().switchRefPathToId(groupName, picName, userId);
					}
					// When resolution succeeds only the id is kept; when it fails the id is null
					// and the namespaced path is stored instead.
					if (newRefToId != null) { // 使用refToFullPath时，refToId的值不生效
						fullPath = null;
					}
					ref.setRefToId(newRefToId);
					ref.setRefToFullPath(fullPath);
				}
				// The row is saved without deleting anything first, so each call adds rows for
				// this dashboard.
				getDashboardDao().saveRefInfo(ref, dsbId);
			}
		}
	}

	/**
	 * Unlike importRefContent, the maps are returned to the caller instead of being saved here,
	 * and each one also carries the fileKey from the reference entry.
	 */
	@Override
	public List<ReferenceMap> importPublishedRefContent(
			String publishId, DashboardImportModel dsbImportModel,
			DashboardPublishImportModel dashboardPublishImportModel, List<IFile> successImportFile)
			throws ImportThemeException, AbstractIntegratedException {
		Map<String, String> importPic = saveImportImage(dsbImportModel, dashboardPublishImportModel, successImportFile);
		ExportDsbRefProperty dsbRef = dashboardPublishImportModel.getDsbRefProperty();
		List<ReferenceMap> refItems = new ArrayList<ReferenceMap>();
		// Without a reference property no references are built, and an empty list is returned
		// after the pictures have still been saved.
		if (dsbRef != null) {
			List<Map<String, String>> refList = dsbRef.getReference();
			int c = refList.size();
			for (int j = 0; j < c; j++) {
				Map<String, String> ref = refList.get(j);
				String newRefToId = null;
				if (RefTypeEnum.picture == RefTypeEnum.valueOf(ref.get("refType"))) {
					ReferenceMap item = new ReferenceMap();
					String fullPath = ref.get("fullPath");
					item.setFileKey(ref.get("fileKey"));
					item.setUid(ref.get("uid"));
					item.setRefType(ref.get("refType"));
					fullPath = ImportUtil.getFullPathWithNameSpace(fullPath);
					String imageFileName = importPic.get(fullPath);
					if (imageFileName != null) {
						item.setRefToFullPath(null);
						item.setRefToId(imageFileName);
					} else {
						String[] path = fullPath.split("/");
						String nameSpace = path[0];
						String groupName = path[1];
						String picName = path[2];
						String userId = userContext.getUserId();
						// SQLException aborts the import as ImportThemeException, while permission
						// and other image-library failures are only logged, so the reference keeps
						// its path and a null id.
						try {
							if (nameSpace.equals(NameSpace.system.toPersistance())) {
								if (getImageLibraryDomain().checkPublicPermission()) {
									userId = IntegratedHelper.getPresetUserId();
									newRefToId = getSwitchPathAndIdHandler().switchRefPathToId(groupName, picName, userId);
								}
							} else {
								newRefToId = getSwitchPathAndIdHandler().switchRefPathToId(groupName, picName, userId);
							}
						} catch (SQLException e) {
							throw new ImportThemeException(e);
						}  catch (CategoryPermissionException e) {
							LogUtil.warn("没有权限导入图片：" + Arrays.toString(path));
						} catch (ImglibException e) {
							LogUtil.warn("导入图片失败：" + Arrays.toString(path));
						}
						if (newRefToId != null) { // 使用refToFullPath时，refToId的值不生效
							fullPath = null;
						}
						item.setRefToId(newRefToId);
						item.setRefToFullPath(fullPath);
					}
					refItems.add(item);
				}
			}
		}
		return refItems;
	}
	
	/**
	 * 导入仪表盘时内容时，从缓存中取出name
	 * @param exportDashboardCollectModel
	 * @param successImportFile
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 * @throws CategoryDuplicateNameException
	 * @throws ImageTypeException
	 * @throws ImageFileSizeLimitException
	 * @throws IOException
	 */
	private Map<String, String> importPicture(DashboardImportModel exportDashboardCollectModel, List<IFile> successImportFile) 
			throws AbstractIntegratedException, SQLException, CategoryDuplicateNameException, 
			ImageTypeException, ImageFileSizeLimitException, IOException, ImglibException {
		// Caches category name to id for this call only; an ignore-strategy deletion removes its
		// entry so a later picture looks the category up again.
		Map<String, String> categoryNames = new HashMap<String, String>();
		IFileVisitor zipFile = exportDashboardCollectModel.getZipFile();
		List<AbstractExportRefProperty> picturePropertys = exportDashboardCollectModel.getContentProperties(refType);
		List<String> pictureFileKeys = exportDashboardCollectModel.getFileKeys(refType);
		// The session key is the zip file name plus the suffix, so all dashboards imported from
		// one zip share the pictures already saved.
		Map<String, String> importPicFileName = (Map<String, String>) JsonUtil
				.decodeFromString(SessionUtil.get(zipFile.getName() + CACHE_IMPORT_PICTURE_SUFFIX), Map.class);
		String userId = userContext.getUserId();
		if (importPicFileName == null) {
			importPicFileName = new HashMap<String, String>();
		}
		String sourceStrategy = exportDashboardCollectModel.getSourceStrategy();
		// An unknown or null strategy name makes valueOf throw before any picture is handled.
		ExportThemeVO.StrategyType strategyEnum = ExportThemeVO.StrategyType.valueOf(sourceStrategy);
		boolean insertCategory = false;
		// Properties and file keys are matched by position: the i-th property uses the i-th key,
		// so a key list shorter than the property list throws IndexOutOfBoundsException.
		if (picturePropertys != null && pictureFileKeys != null) {
			for (int i = 0; i < picturePropertys.size(); i++) {
				insertCategory = false;
				DsbPictureProperty pictureProperty = (DsbPictureProperty)picturePropertys.get(i);
				String pictureFileKey  = pictureFileKeys.get(i);
				String categoryName = pictureProperty.getCategoryName();
				String imageName = pictureProperty.getImageName();
				// Example: category "Icons" and image "logo.png" give the cache key
				// "Icons/logo.png"; a key already in the cache skips the picture, including a
				// repeat later in the same list.
				String imagePath = categoryName + "/" + imageName;
				String imageFileName = importPicFileName.get(imagePath);
				if (null == imageFileName) {
					String categoryId = null;
					if (categoryNames.get(categoryName) == null) {
						// Only when the importing user is the preset user is the category looked
						// up and created as PUBLIC; for anyone else it is PRIVATE.
						boolean isPublic = IntegratedHelper.getPresetUserId().equals(userId);
						categoryId = getImageLibraryDao().getCategoryIdByName(categoryName, isPublic, userId);
						if (categoryId == null) {
							CategoryTypeEnum picCategoryType = isPublic ? CategoryTypeEnum.PUBLIC : CategoryTypeEnum.PRIVATE;
							ImageCategory category = new ImageCategory(null, categoryName, picCategoryType);
							categoryId = getImageLibraryDao().saveOrUpdateCategory(userId, category);
							// The flag records that this picture created the category, so the
							// ignore branch can undo exactly that creation.
							insertCategory = true;
						}
						categoryNames.put(categoryName, categoryId);
					} else {
						categoryId = categoryNames.get(categoryName);
					}
					// The duplicate check covers only the target category; a name that is free
					// there goes to the plain save in the else branch.
					boolean imageNameDuplicate = getImageLibraryDao().checkImageNameDuplicate(imageName, categoryId);
					if (imageNameDuplicate) {
						if (ExportThemeVO.StrategyType.ignore == strategyEnum) {
							// Under the ignore strategy, when the flag shows that this picture
							// created a category, that category is deleted and removed from
							// categoryNames before the image is skipped. A skipped image gets no
							// cache entry.
							if (insertCategory) {
								insertCategory = false;
								categoryNames.remove(categoryName);
								getImageLibraryDao().deleteCategory(categoryId);
							}
							continue;
						} else if (ExportThemeVO.StrategyType.rename == strategyEnum) {
							// The picture is saved under a freshly generated id, with the original
							// imageName passed to saveImage.
							String fId = dbExecutor.genStringId("T_ABI_IMGLIB_IMG_INFO");
							imageFileName = saveImage(successImportFile, categoryId, pictureFileKey, imageName, fId);
						} else if (ExportThemeVO.StrategyType.overwrite == strategyEnum) {
							// Overwrite saves the new content under a fresh id, then deletes the
							// existing image's file, thumbnail and row and gives the new image its
							// name. When no existing model is found, no references are repointed.
							ImageModel imageModel = getImageLibraryDao().loadModelByImageNameAndCategoryName(categoryName, imageName, userId);
							// The new image is saved before the old one is deleted, so a failed
							// save leaves the existing image in place.
							String imageId = dbExecutor.genStringId("T_ABI_IMGLIB_IMG_INFO");
							String oldFileName = null;
							imageFileName = saveImage(successImportFile, categoryId, pictureFileKey, imageName, imageId); 
							if (imageModel != null) {
								oldFileName = imageModel.getImageFileName();
								getImageLibraryDomain().deleteImageFile(imageModel.getImageFileName(), false); 
								getImageLibraryDomain().deleteImageFile(imageModel.getThumbnailFileName(), false); 
								getImageLibraryDao().deleteImage(imageModel.getId());
								// After the old row is deleted, the original name is assigned to
								// the new id in the same category.
								getImageLibraryDao().renameImage(imageName, imageId, categoryId);
							}
							// References to the old file name are repointed to the new one in four
							// places: published dashboards, draft dashboards, email timed pushes
							// and robot timed pushes. Only the rows that the loaders return for
							// the current user id are changed.
							if (oldFileName != null) {
								List<ReferenceMap> oldFileNamePublishRef = getDashboardPublishDao().loadRefListByRefToId(oldFileName, RefTypeEnum.picture.name(), userId);
								int len = oldFileNamePublishRef.size();
								for (int j = 0; j < len; j++) {
									ReferenceMap ref = oldFileNamePublishRef.get(j);
									getDashboardPublishDao().updateRefToIdByRefId(ref.get("id"), imageFileName);
								}
								List<ReferenceMap> oldFileNameRef = getDashboardDao().loadRefListByRefToId(oldFileName, RefTypeEnum.picture.name(), userId);
								int len1 = oldFileNameRef.size();
								for (int j = 0; j < len1; j++) {
									ReferenceMap ref = oldFileNameRef.get(j);
									getDashboardDao().updateRefToIdByRefId(ref.get("id"), imageFileName);
								}
								List<ReferenceMap> oldFileNameEmailTimingPushRef = getDsbTimingPushDao().loadRefListByRefToId(oldFileName, RefTypeEnum.picture.name(), userId);
								int len2 = oldFileNameEmailTimingPushRef.size();
								for (int j = 0; j < len2; j++) {
									ReferenceMap ref = oldFileNameEmailTimingPushRef.get(j);
									getDsbTimingPushDao().updateRefToIdByRefId(ref.get("id"), imageFileName);
								}
								List<ReferenceMap> oldFileNameRobotTimingPushRef = getDsbTimingPushDao().loadRobotPushRefListByRefToId(oldFileName, RefTypeEnum.picture.name(), userId);
								int len3 = oldFileNameRobotTimingPushRef.size();
								for (int j = 0; j < len3; j++) {
									ReferenceMap ref = oldFileNameRobotTimingPushRef.get(j);
									getDsbTimingPushDao().updateRefToIdByRefId(ref.get("id"), imageFileName);
								}
							}
						}
					} else {
						String fId = dbExecutor.genStringId("T_ABI_IMGLIB_IMG_INFO");
						imageFileName = saveImage(successImportFile, categoryId, pictureFileKey, imageName, fId);
					}
					// Each saved picture is cached immediately, so a repeat of the same category
					// and name later in the list is not imported twice.
					importPicFileName.put(imagePath, imageFileName);
				}
			}
		}
		// The session entry is rewritten even when no picture was saved, and it then holds the map
		// as it was read.
		IUserSession session = SessionUtil.getUserSessionImpl();
		session.set(zipFile.getName() + CACHE_IMPORT_PICTURE_SUFFIX, JsonUtil.encodeToString(importPicFileName));
		return importPicFileName;
	}
	
	/**
	 * Creates the thumbnail and image files for imageId, adds both to successImportFile before
	 * saving the info row so the caller keeps track of them even if the save throws, and returns
	 * the model's file name, which starts as the zip file key.
	 */
	private String saveImage(List<IFile> successImportFile, String categoryId, String pictureFileKey, String imageName, String imageId)
			throws ImageTypeException, ImageFileSizeLimitException, AbstractIntegratedException, SQLException, IOException {
		String userId = userContext.getUserId();
		ImageModel imageModel = new ImageModel();
		imageModel.setId(imageId);
		imageModel.setCategoryId(categoryId);
		imageModel.setUserId(userId);
		imageModel.setImageName(imageName);
		imageModel.setImageFileName(pictureFileKey);
		IFile thumbnailFileNameP = getImageLibraryDomain().createImageFile(imageName + "_thumbnail", imageId, true);
		IFile imageFileNameP = getImageLibraryDomain().createImageFile(imageName, imageId, false );
		successImportFile.add(thumbnailFileNameP);
		successImportFile.add(imageFileNameP);
		getImageLibraryDomain().saveImageInfoWithNoTX(imageModel, thumbnailFileNameP, imageFileNameP);
		return imageModel.getImageFileName();
	}

	/**
	 * 导入主题导入仪表盘时，获取图片缓存内容
	 * @param dashboardImportModel
	 * @param dashboardPublishImportModel
	 * @param saveSuccessFiles
	 * @throws AbstractIntegratedException
	 * @throws ImportThemeException
	 */
	private  Map<String, String> saveImportImage(DashboardImportModel dashboardImportModel, DashboardPublishImportModel dashboardPublishImportModel, List<IFile> saveSuccessFiles)
			throws AbstractIntegratedException, ImportThemeException {
		// Follows importPicture but reads properties and keys from the publish model, always looks
		// up and creates categories as PRIVATE for the current user, caches only non-null file
		// names, and wraps checked failures in import exceptions.
		Map<String, String> categoryNames = new HashMap<String, String>();
		String fileName = dashboardImportModel.getZipFile().getName();
		List<AbstractExportRefProperty> dsbPictureProperty = dashboardPublishImportModel.getContentProperties(refType);
		List<String> dsbPictureFileKey = dashboardPublishImportModel.getFileKeys(refType);
		// Uses the same session key as importPicture, so pictures saved by either method are
		// reused by the other for the same zip.
		Map<String, String> cacheImportPic = (Map<String, String>) JsonUtil.decodeFromString(SessionUtil.get(fileName + CACHE_IMPORT_PICTURE_SUFFIX), Map.class);
		if (cacheImportPic == null) {
			cacheImportPic = new HashMap<String, String>();
		}
		String sourceStrategy = dashboardImportModel.getSourceStrategy();
		ExportThemeVO.StrategyType strategyEnum = ExportThemeVO.StrategyType.valueOf(sourceStrategy);
		boolean insertCategory = false;
		try {
			if (dsbPictureProperty != null && dsbPictureFileKey != null) {
				for (int i = 0; i < dsbPictureProperty.size(); i++) {
					insertCategory = false;
					DsbPictureProperty pictureProperty = (DsbPictureProperty)dsbPictureProperty.get(i);
					String pictureFileKey  = dsbPictureFileKey.get(i);
					String categoryName = pictureProperty.getCategoryName();
					String imageName = pictureProperty.getImageName();
					String categoryId = null;
					String userId = userContext.getUserId();
					String imagePath = categoryName + "/" + imageName;
					// A picture already in the cache is skipped entirely; categories are looked up
					// only for pictures still to be saved.
					if (cacheImportPic.get(imagePath) == null) {
						if (categoryNames.get(categoryName) == null) {
							categoryId = getImageLibraryDao().getCategoryIdByName(categoryName, false, userId);
							if (categoryId == null) {
								categoryId = getImageLibraryDao().saveOrUpdateCategory(userId, new ImageCategory(null, categoryName, CategoryTypeEnum.PRIVATE));
								insertCategory = true;
							}
							categoryNames.put(categoryName, categoryId);
						} else {
							categoryId = categoryNames.get(categoryName);
						}
						String imageFileName = null;
						boolean imageNameDuplicate = getImageLibraryDao().checkImageNameDuplicate(imageName, categoryId);
						if (imageNameDuplicate) {
							// Same undo as importPicture: a category created just for this
							// duplicate picture is deleted and dropped from the local cache before
							// the picture is skipped.
							if (ExportThemeVO.StrategyType.ignore == strategyEnum) {
								if (insertCategory) {
									insertCategory = false;
									categoryNames.remove(categoryName);
									getImageLibraryDao().deleteCategory(categoryId);
								}
								continue;
							} else if (ExportThemeVO.StrategyType.rename == strategyEnum) {
								String fId = dbExecutor.genStringId("T_ABI_IMGLIB_IMG_INFO");
								imageFileName = saveImage(saveSuccessFiles, categoryId, pictureFileKey, imageName, fId);
							} else if (ExportThemeVO.StrategyType.overwrite == strategyEnum) {
								ImageModel imageModel = getImageLibraryDao().loadModelByImageNameAndCategoryName(categoryName, imageName, userId);
								String imageId = dbExecutor.genStringId("T_ABI_IMGLIB_IMG_INFO");
								String oldFileName = null;
								imageFileName = saveImage(saveSuccessFiles, categoryId, pictureFileKey, imageName, imageId); 
								if (imageModel != null) {
									oldFileName = imageModel.getImageFileName();
									getImageLibraryDomain().deleteImageFile(imageModel.getImageFileName(), false); 
									getImageLibraryDomain().deleteImageFile(imageModel.getThumbnailFileName(), false); 
									getImageLibraryDao().deleteImage(imageModel.getId());
									getImageLibraryDao().renameImage(imageName, imageId, categoryId);
								}
								if (oldFileName != null) {
									List<ReferenceMap> oldFileNameRef = getDashboardDao().loadRefListByRefToId(oldFileName, RefTypeEnum.picture.name(), userId);
									int len = oldFileNameRef.size();
									for (int j = 0; j < len; j++) {
										ReferenceMap ref = oldFileNameRef.get(j);
										getDashboardDao().updateRefToIdByRefId(ref.get("id"), imageFileName);
									}
									List<ReferenceMap> oldFileNamePublishRef = getDashboardPublishDao().loadRefListByRefToId(oldFileName, RefTypeEnum.picture.name(), userId);
									int len1 = oldFileNamePublishRef.size();
									for (int j = 0; j < len1; j++) {
										ReferenceMap ref = oldFileNamePublishRef.get(j);
										getDashboardPublishDao().updateRefToIdByRefId(ref.get("id"), imageFileName);
									}
									List<ReferenceMap> oldFileNameEmailTimingPushRef = getDsbTimingPushDao().loadRefListByRefToId(oldFileName, RefTypeEnum.picture.name(), userId);
									int len2 = oldFileNameEmailTimingPushRef.size();
									for (int j = 0; j < len2; j++) {
										ReferenceMap ref = oldFileNameEmailTimingPushRef.get(j);
										getDsbTimingPushDao().updateRefToIdByRefId(ref.get("id"), imageFileName);
									}
									List<ReferenceMap> oldFileNameRobotTimingPushRef = getDsbTimingPushDao().loadRobotPushRefListByRefToId(oldFileName, RefTypeEnum.picture.name(), userId);
									int len3 = oldFileNameRobotTimingPushRef.size();
									for (int j = 0; j < len3; j++) {
										ReferenceMap ref = oldFileNameRobotTimingPushRef.get(j);
										getDsbTimingPushDao().updateRefToIdByRefId(ref.get("id"), imageFileName);
									}
								}
							}
						} else {
							String fId = dbExecutor.genStringId("T_ABI_IMGLIB_IMG_INFO");
							imageFileName = saveImage(saveSuccessFiles, categoryId, pictureFileKey, imageName, fId); 
						}
						// A null file name is never cached, so such a picture would be attempted
						// again on a later call.
						if (imageFileName != null) {
							cacheImportPic.put(imagePath, imageFileName);
						}
					}
				}
			}
			if (cacheImportPic != null) {
				IUserSession session = SessionUtil.getUserSessionImpl();
				session.set(fileName + CACHE_IMPORT_PICTURE_SUFFIX, JsonUtil.encodeToString(cacheImportPic));
			}
			return cacheImportPic;
		} catch (SQLException e) {
			throw new ImportThemeException(e);
		} catch (ImageFileSizeLimitException e) {
			throw new ImportThemeFileSizeLimitException(e);
		} catch (CategoryDuplicateNameException e) {
			throw new ImportThemeException(e);
		} catch (ImglibException e) {
			throw new ImportThemeException(e);
		} catch (IOException e) {
			throw new ImportThemeException(e);
		}
	}

	@Override
	public void deletePublishContent(String publishId)
			throws AbstractIntegratedException, SQLException {
		
	}

	@Override
	public void savePublishReference(String dsbId, String publishId,
			ReferenceMap refMap, ModelBook modelBook)
			throws PersistentModelParseException,
			PersistentModelTooModernException, SQLException,
			AbstractIntegratedException {
		// Same id-or-path rule as saveOrUpdateReference; unlike updatePublishedRef, no earlier row
		// is deleted before saving.
		IFileVisitor file = FileFactory.newFileVisitor(PersistentFileType.IMAGE_LIBRARY, refMap.getRefToId());
		if (file.exists()) {
			refMap.setRefToFullPath(null);
		} else {
			refMap.setRefToId(null); // pathModel are already set to refToFullPath in createRefMap, clear it
		}
		getDashboardPublishDao().saveRefInfo(refMap, publishId);
	}

	@Override
	public void createPublishedCarryDataDataSource(String publishId,
			PublishPO publishPO, ReferenceMap refItem)
			throws SubjectModelParseException, PublishedPrepareDataException,
			ModelParseException, AbstractIntegratedException, SQLException, IOException {
		// Pictures need no data source, so the method returns at once.
		return;
	}

	@Override
	public String loadRefFullPath(ReferenceMap refItem, String pgUserId)
			throws AbstractIntegratedException, SQLException {
		// The path is read through the DAO and built as category plus image name: "Icons" and
		// "logo.png" give "Icons/logo.png"; if either lookup returns null, null is returned.
		String refToId = refItem.getRefToId();
		// get pathModel
		String categoryName = getImageLibraryDao().getCategoryName(refToId);
		ImageModel imageModel = getImageLibraryDao().loadImageModel(refToId);
		if (categoryName != null && imageModel != null) {
			return categoryName + "/" + imageModel.getImageName();
		}
		return null;
	}

	@Override
	public boolean isRefPreset(String refToId) throws AbstractIntegratedException,
			SQLException {
		// Returns false for any id; the export methods check preset status themselves through
		// ImageModel.isPreset.
		return false;
	}

	@Override
	public void saveTimingPushReference(String dsbId, String dsbTimingPushId,
			int mode, ReferenceMap refItem) throws AbstractIntegratedException,
			SQLException {
		// Same id-or-path rule as saveOrUpdateReference, stored with the timing push id and mode
		// without deleting earlier rows.
		IFileVisitor file = FileFactory.newFileVisitor(PersistentFileType.IMAGE_LIBRARY, refItem.getRefToId());
		if (file.exists()) {
			refItem.setRefToFullPath(null);
		} else {
			refItem.setRefToId(null); // pathModel are already set to refToFullPath in createRefMap, clear it
		}
		getDsbTimingPushDao().saveRefInfo(dsbTimingPushId, mode, refItem); 
	}

	@Override
	public void updateTimingPushReference(String dsbId, int mode,
			ReferenceMap refItem) throws AbstractIntegratedException,
			SQLException {
		// The reference uid and the mode select the row that the delete below replaces.
		String refUid = refItem.getUid();
		IFileVisitor file = FileFactory.newFileVisitor(PersistentFileType.IMAGE_LIBRARY, refItem.getRefToId());
		if (file.exists()) {
			refItem.setRefToFullPath(null);
		} else {
			refItem.setRefToId(null); // pathModel are already set to refToFullPath in createRefMap, clear it
		}
		// The delete comes before the save, so updating keeps one row per dashboard, uid and mode.
		getDsbTimingPushDao().deleteRefAndContent(dsbId, refUid, mode);
		getDsbTimingPushDao().saveRefInfo(dsbId, mode, refItem);
	}

	@Override
	public void deleteTimingPushReference(String dsbId, ReferenceMap refMap,
			int mode) throws AbstractIntegratedException,
			SQLException {
		// Only the timed-push reference row goes; the library image stays.
		getDsbTimingPushDao().deleteRefAndContent(dsbId, refMap.getUid(), mode);
	}

	@Override
	public void separateImportModel(
			DashboardImportModel dsbImportModel,
			ExportDsbSchemaProperty dsbSchemaProperty, String dsbSchemaFileKey) {}

	@Override
	public void separateImportModel(
			DashboardPublishImportModel dsbPublishImportModel,
			ExportDsbSchemaProperty dsbSchemaProperty, String dsbSchemaFileKey) {}
	
}
