/*
 * Manages an image library of nested categories and the images stored in them. It covers category
 * listing, saving, ordering and deletion, image upload, thumbnail creation, rename, move and
 * delete, zip export and import, and reassembly of chunked gallery uploads. Database work goes
 * through a lazily created DAO, and image bytes go through the file factory's persistent and
 * temporary file types. Most mutating methods wrap their work in one required transaction: they
 * mark it for rollback on any failure, always end it in a finally block, and write an
 * operation-log entry only after the transaction has ended successfully. Permission checks run
 * before the data changes, and public categories need the extra public-library permission unless
 * the caller is the preset user.
 */
package com.dornemex.abi.imagelibrary.domian;

import com.dornemex.abi.common.Messages;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.exception.IntegratedRuntimeException;
import com.dornemex.abi.common.lock.ILock;
import com.dornemex.abi.common.lock.LockFactory;
import com.dornemex.abi.common.lock.LockRequireException;
import com.dornemex.abi.common.ref.ISwitchPathAndIdHandler;
import com.dornemex.abi.common.ref.model.PathModel;
import com.dornemex.abi.filesystem.exception.QingFileStorageLimitException;
import com.dornemex.abi.filesystem.manager.CopyWriteCall;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileUpdater;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.api.IFileWriter;
import com.dornemex.abi.filesystem.manager.fileresource.dao.FileResourceDao;
import com.dornemex.abi.filesystem.manager.model.FileResourceInfo;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.manager.model.ResourceFromType;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.imagelibrary.dao.ImageLibraryDao;
import com.dornemex.abi.imagelibrary.exception.CategoryDuplicateNameException;
import com.dornemex.abi.imagelibrary.exception.CategoryNotEmptyException;
import com.dornemex.abi.imagelibrary.exception.CategoryNotFoundException;
import com.dornemex.abi.imagelibrary.exception.CategoryPermissionException;
import com.dornemex.abi.imagelibrary.exception.ImageAccessException;
import com.dornemex.abi.imagelibrary.exception.ImageDuplicateNameException;
import com.dornemex.abi.imagelibrary.exception.ImageFileSizeLimitException;
import com.dornemex.abi.imagelibrary.exception.ImageNotFoundException;
import com.dornemex.abi.imagelibrary.exception.ImageTypeException;
import com.dornemex.abi.imagelibrary.exception.ImglibException;
import com.dornemex.abi.imagelibrary.exception.SelectedImagesNotExistException;
import com.dornemex.abi.imagelibrary.imexport.PackageMeta;
import com.dornemex.abi.imagelibrary.imexport.model.ImportImageVO;
import com.dornemex.abi.imagelibrary.imexport.model.ImportResult;
import com.dornemex.abi.imagelibrary.imexport.model.NameSpace;
import com.dornemex.abi.imagelibrary.imexport.model.Picture;
import com.dornemex.abi.imagelibrary.model.CategoryOwnerEnum;
import com.dornemex.abi.imagelibrary.model.CategoryTypeEnum;
import com.dornemex.abi.imagelibrary.model.GalleryUploadBuffer;
import com.dornemex.abi.imagelibrary.model.ImageCategory;
import com.dornemex.abi.imagelibrary.model.ImageModel;
import com.dornemex.abi.imagelibrary.model.ImageType;
import com.dornemex.abi.imagelibrary.oplog.ImageLibOpLogEnum;
import com.dornemex.abi.imagelibrary.reference.PictureSwitchPathAndIdHandler;
import com.dornemex.abi.imagelibrary.util.ImageTypeUtil;
import com.dornemex.abi.oplog.model.OpLogActionType;
import com.dornemex.abi.oplog.model.OpLogBO;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.OpLogUtil;
import com.dornemex.abi.util.StringUtils;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;

/**
 * Holds shared collaborators that the setters inject and the getters use to build helpers lazily,
 * so an instance is meant to be configured once and then used within one user's context.
 */
public class ImageLibraryDomain {
	/**
	 * Injected through setDBExecutor; every lazily built DAO and helper captures whatever executor
	 * is set here at the time it is first created.
	 */
	protected IDBExecutor dbExecutor;
	/**
	 * Transaction handle shared by all mutating methods; each begins with beginRequired and always
	 * calls end in finally, so nested calls join an outer transaction.
	 */
	protected ITransactionManagement tx;
	/**
	 * Supplies the acting user and account ids for permission checks, lock keys and file
	 * ownership.
	 */
	protected UserContext userContext;

	private ImageLibraryDao imageLibraryDao;
	private FileResourceDao fileResourceDao;
	private PictureImExportDomain pictureImExportDomain;
	private ISwitchPathAndIdHandler switchPathAndIdHandler;

	/**
	 * Name of the global lock that serializes saves of public gallery categories across the
	 * cluster.
	 */
	private static final String GALLERY_IMPORT_PUBLIC_SAVE_CATEGORY_KEY = "gallery.import.public.save.category";

	public void setTx(ITransactionManagement tx) {
		this.tx = tx;
	}

	public void setDBExecutor(IDBExecutor dbExecutor) {
		this.dbExecutor = dbExecutor;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	/**
	 * Built on first call from the current context, transaction and executor; calling a setter
	 * afterwards does not affect an already created helper.
	 */
	private PictureImExportDomain getPictureImExportDomain() {
		if (pictureImExportDomain == null) {
			pictureImExportDomain = new PictureImExportDomain(userContext, tx, dbExecutor);
		}
		return pictureImExportDomain;
	}

	/**
	 * Lazily creates the DAO with the executor set at first use; the same instance is reused
	 * afterwards.
	 */
	protected ImageLibraryDao getImageLibraryDao() {
		if (imageLibraryDao == null) {
			imageLibraryDao = new ImageLibraryDao(dbExecutor);
		}
		return imageLibraryDao;
	}

	/**
	 * Backs renameImage, which updates a file resource's display name by its source id.
	 */
	private FileResourceDao getFileResourceDao() {
		if (fileResourceDao == null) {
			fileResourceDao = new FileResourceDao(dbExecutor);
		}
		return fileResourceDao;
	}

	/**
	 * Public so other code can reuse the same handler; like the other lazy getters it binds to the
	 * collaborators present on first call.
	 */
	public ISwitchPathAndIdHandler getSwitchPathAndIdHandler() {
		if (switchPathAndIdHandler == null) {
			switchPathAndIdHandler = new PictureSwitchPathAndIdHandler(userContext, tx, dbExecutor);
		}
		return switchPathAndIdHandler;
	}

	public void updateRefFullPath(String categoryName, String imageName, String imageFileName, String nameSpace)
			throws AbstractIntegratedException, SQLException {
		PathModel pathModel = new PathModel();
		pathModel.setNameSpace(nameSpace);
		pathModel.setGroupName(categoryName);
		pathModel.setName(imageName);
		boolean isPublic = NameSpace.common.toPersistance().equals(nameSpace)
				|| NameSpace.system.toPersistance().equals(nameSpace)
				|| NameSpace.gallery_common.toPersistance().equals(nameSpace);
		String userId = isPublic ? null : userContext.getUserId();
	}

	public void updateRefToId(String categoryName, String imageName, String imageFileName, String nameSpace)
			throws AbstractIntegratedException, SQLException {
		String fullPath = categoryName + "/" + imageName;
		String fullPathWithNameSpace = nameSpace + "/" + fullPath;
		PathModel pathModel = new PathModel();
		pathModel.setNameSpace(nameSpace);
		pathModel.setGroupName(categoryName);
		pathModel.setName(imageName);
		boolean isPublic = NameSpace.common.toPersistance().equals(nameSpace)
				|| NameSpace.system.toPersistance().equals(nameSpace)
				|| NameSpace.gallery_common.toPersistance().equals(nameSpace);
		String userId = isPublic ? null : this.userContext.getUserId();
	}

	/**
	 * Returns the general view permission, wrapping any failure of the helper so callers see only
	 * ImglibException.
	 */
	public boolean checkPermission() throws ImglibException {
		boolean hasPerm = false;
		try {
			hasPerm = IntegratedHelper.checkImageLibraryPermission(this.userContext);
		} catch (Exception e) {
			throw new ImglibException(e, "Failed to check view permission.");
		}
		return hasPerm;
	}

	/**
	 * Boolean form of the public check: a CategoryPermissionException becomes false, while other
	 * failures still propagate.
	 */
	public boolean checkPublicPermission() throws ImglibException {
		try {
			checkPublicPermission(true);
		} catch (CategoryPermissionException e) {
			return false;
		}
		return true;
	}

	/**
	 * Throws only when isPublic is true and the user lacks public permission; with isPublic false
	 * the helper is still consulted, so its failures still surface as ImglibException.
	 */
	public void checkPublicPermission(boolean isPublic) throws ImglibException {
		boolean hasPerm = false;

		String userId = this.userContext.getUserId();

		// The preset user skips the permission lookup entirely and is treated as allowed.
		if (userId.equals(IntegratedHelper.getPresetUserId())) {

			return;
		}
		try {
			hasPerm = IntegratedHelper.checkImageLibraryPublicPermission(this.userContext);
		} catch (Exception e) {
			throw new ImglibException(e, "Failed to check public permission.");
		}
		if ((!hasPerm) && (isPublic)) {
			throw new CategoryPermissionException("no permission");
		}
	}

	/**
	 * Links a flat list into a forest by calling addChild on each parent, so the passed category
	 * objects are changed in place. A category whose parent id is blank becomes a root, and so
	 * does one whose parent is not in the list. For example, A with no parent, B under A and C
	 * under a missing X give roots [A, C], with B as A's child.
	 */
	private List<ImageCategory> buildCategoryTree(List<ImageCategory> flatList) {
		// Sized at twice the list so the map does not need to grow while every id is inserted.
		Map<String, ImageCategory> idMap = new HashMap<>(flatList.size() * 2);
		for (ImageCategory category : flatList) {
			idMap.put(category.getId(), category);
		}
		List<ImageCategory> roots = new ArrayList<>();
		for (ImageCategory category : flatList) {
			String parentId = category.getParentId();
			if (StringUtils.isBlank(parentId)) {
				roots.add(category);
			} else {
				ImageCategory parent = idMap.get(parentId);
				if (parent != null) {
					parent.addChild(category);
				} else {
					roots.add(category);
				}
			}
		}
		return roots;
	}

	/**
	 * Counts only user-made categories; gallery and preset categories alone do not stop a default
	 * category from being created.
	 */
	private boolean hasRealCategory(List<ImageCategory> categories) {
		for (ImageCategory category : categories) {
			if (!category.isGallery() && !category.isPreset()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates and saves the localized default category and appends it to result, so a first-time
	 * user always sees at least one category to upload into.
	 */
	private void ensureDefaultCategory(String userId, CategoryTypeEnum defaultType, boolean isPublic,
			List<ImageCategory> result) throws Exception {
		// Only create a public default category when the user has public permission
		if (isPublic && !checkPublicPermission()) {
			return;
		}
		ImageCategory defaultCategory = new ImageCategory(null,
				Messages.getMLS("defaultCategoryName", "默认目录"), defaultType);
		// Goes through saveOrUpdateCategory, so it runs in its own required transaction and also
		// writes a new-directory operation log.
		String fid = saveOrUpdateCategory(userId, defaultCategory);
		defaultCategory.setId(fid);
		result.add(defaultCategory);
	}

	/**
	 * Lists one owner's categories as a tree and adds a default category on the fly when only
	 * gallery or preset categories exist.
	 */
	public List<ImageCategory> getAllCategory(String userId, CategoryOwnerEnum owner) throws ImglibException {
		try {
			List<ImageCategory> flatList = getImageLibraryDao().getAllCategory(owner, userId);
			List<ImageCategory> roots = buildCategoryTree(flatList);
			if (!hasRealCategory(flatList)) {
				CategoryTypeEnum defaultType = owner.isPublic() ? CategoryTypeEnum.PUBLIC : CategoryTypeEnum.PRIVATE;
				// The default's type follows the owner: public owners get a PUBLIC default and
				// personal owners get a PRIVATE one.
				ensureDefaultCategory(userId, defaultType, owner.isPublic(), roots);
			}
			return roots;
		} catch (Exception e) {
			throw new ImglibException(e, "fail to get category.");
		}
	}

	/**
	 * Loads every category visible to the user, keeps only those of the requested type, and then
	 * builds the tree and adds a default the same way as the owner-based overload.
	 */
	public List<ImageCategory> getAllCategory(String userId, CategoryTypeEnum categoryType) throws ImglibException {
		try {
			List<ImageCategory> allCategories = getImageLibraryDao().getAllCategory(userId);
			List<ImageCategory> filtered = new ArrayList<>();
			for (ImageCategory c : allCategories) {
				if (categoryType.equals(c.getCategoryType())) {
					filtered.add(c);
				}
			}
			List<ImageCategory> roots = buildCategoryTree(filtered);
			if (!hasRealCategory(filtered)) {
				ensureDefaultCategory(userId, categoryType, categoryType.isPublic(), roots);
			}
			return roots;
		} catch (Exception e) {
			throw new ImglibException(e, "fail to get category.");
		}
	}

	@Deprecated
	public List<ImageCategory> getAllCategory(String userId) throws ImglibException {
		try {
			List<ImageCategory> personal = getAllCategory(userId, CategoryOwnerEnum.PERSONAL);
			List<ImageCategory> publicCats = getAllCategory(userId, CategoryOwnerEnum.PUBLIC);
			List<ImageCategory> result = new ArrayList<>(personal);
			result.addAll(publicCats);
			return result;
		} catch (Exception e) {
			throw new ImglibException(e, "fail to get category.");
		}
	}

	/**
	 * Writes new sort orders in one batch while holding a per-account lock, so two concurrent
	 * reorders for the same account cannot interleave. The return value is the number of
	 * categories submitted, not the number of rows the database changed.
	 */
	public Integer saveOrderCategory(List<ImageCategory> categories, boolean isPublic)
			throws AbstractIntegratedException, ImglibException {
		// Checked before the lock is taken, so a caller without permission never contends for it.
		checkPublicPermission(isPublic);
		String lockKey = "save.order.image.categories." + this.userContext.getAccountId();
		ILock transactionLock = LockFactory.createLock(lockKey);
		boolean succeed = false;
		try {
			// Bounded wait; on timeout the method fails instead of blocking the request
			// indefinitely.
			succeed = transactionLock.tryLock(30000L);
			if (!succeed) {
				throw new IntegratedRuntimeException("Try lock " + lockKey + " time out.");
			}
			this.tx.beginRequired();

			List<Object[]> paramsList = new ArrayList<>(16);
			for (ImageCategory imageCategory : categories) {
				// Parameter order is order, modification time and id, which is the order the DAO's
				// batch update binds them in.
				Object[] params = new Object[3];
				params[0] = imageCategory.getOrder();
				params[1] = new Date();
				params[2] = imageCategory.getId();
				paramsList.add(params);
			}
			getImageLibraryDao().updateImageCategoryForOrder(paramsList);
			return categories.size();
		} catch (Exception e) {
			this.tx.markRollback();
			throw new ImglibException(e, "fail to save category orders.");
		} finally {
			// The lock is released before the transaction ends, and an unlock failure is only
			// logged so the inner finally still ends the transaction.
			try {
				if (succeed) {
					transactionLock.unlock();
				}
			} catch (Exception e) {
				LogUtil.error("Save image category fail. Cause: unlock.", e);
			} finally {
				this.tx.end();
			}
		}
	}

	/**
	 * Maps a type to the boolean overload; a null type counts as private.
	 */
	public Integer saveOrderCategory(List<ImageCategory> categories, CategoryTypeEnum categoryType)
			throws AbstractIntegratedException, ImglibException {
		return saveOrderCategory(categories, categoryType != null && categoryType.isPublic());
	}

	/**
	 * Removes a category only when it holds no images. The permission check, the row delete and
	 * the file cleanup share one transaction, and the operation log is written only after that
	 * transaction has ended without an exception.
	 */
	public void deleteCategory(String categoryId, String categoryName, boolean isPublic) throws ImglibException {
		try {
			this.tx.beginRequired();

			String userId = this.userContext.getUserId();
			// The preset user looks up images in the preset table and everyone else in the regular
			// one, so the emptiness test matches where that user's images live.
			List<ImageModel> images = getAllImageOfCategory(categoryId,
					IntegratedHelper.getPresetUserId().equals(userId));

			// Refuses to delete a category that still holds images; this runs before the
			// permission check, so a non-empty public category reports non-empty even to a caller
			// without permission.
			if (!images.isEmpty()) {
				throw new CategoryNotEmptyException("Category is not empty");
			}
			checkPublicPermission(isPublic);
			ImageCategory category = getImageLibraryDao().getCategoryByFid(categoryId);
			getImageLibraryDao().deleteCategory(categoryId);
			for (ImageModel imageInfo : images) {
				String imagePath = imageInfo.getImageFileName();
				updateRefFullPath(categoryName, imageInfo.getImageName(), imagePath, category.getNameSpace());
			}
			for (ImageModel imageInfo : images) {
				String imagePath = imageInfo.getImageFileName();
				String thumbnailFileName = imageInfo.getThumbnailFileName();
				deleteImageFile(imagePath, isPublic);
				deleteImageFile(thumbnailFileName, isPublic);
			}
		} catch (CategoryPermissionException e) {
			this.tx.markRollback();
			throw e;
		} catch (CategoryNotEmptyException e) {
			this.tx.markRollback();
			throw e;
		} catch (Exception e) {
			this.tx.markRollback();
			throw new ImglibException(e, "fail to delete category.");
		} finally {
			this.tx.end();
		}

		List<String> params = new ArrayList<>(1);
		params.add(categoryName);
		// The log entry differs between public and private directories; the category name is its
		// only parameter.
		if (isPublic) {
			OpLogUtil.addLog(
					new OpLogBO(OpLogActionType.DELETE, ImageLibOpLogEnum.DeleteLibOpLogImagePublicDir.getOpDesc(), params));
		} else {
			OpLogUtil.addLog(
					new OpLogBO(OpLogActionType.DELETE, ImageLibOpLogEnum.DeleteLibOpLogImagePrivateDir.getOpDesc(), params));
		}
	}

	/**
	 * A null type is treated as private.
	 */
	public void deleteCategory(String categoryId, String categoryName, CategoryTypeEnum categoryType) throws ImglibException {
		deleteCategory(categoryId, categoryName, categoryType != null && categoryType.isPublic());
	}

	/**
	 * Thin wrapper that turns any DAO failure into ImglibException.
	 */
	public List<ImageModel> getAllImage(String userId) throws ImglibException, AbstractIntegratedException {
		try {
			return getImageLibraryDao().getAllImage(userId);
		} catch (Exception e) {
			throw new ImglibException(e, "fail to get images.");
		}
	}

	public List<ImageModel> getAllImage(CategoryOwnerEnum owner, String userId) throws ImglibException,
			AbstractIntegratedException {
		try {
			return getImageLibraryDao().getAllImage(owner, userId);
		} catch (Exception e) {
			throw new ImglibException(e, "fail to get images.");
		}
	}

	/**
	 * isPreset chooses between the preset-image table and the regular image table; only
	 * SQLException is wrapped here.
	 */
	public List<ImageModel> getAllImageOfCategory(String categoryId, boolean isPreset) throws ImglibException,
			AbstractIntegratedException {
		try {
			if (isPreset) {
				return getImageLibraryDao().getAllPresetImageOfCategory(categoryId);
			}
			return getImageLibraryDao().getAllImageByCategoryId(categoryId);
		} catch (SQLException e) {
			throw new ImglibException(e, "fail to get image of category.");
		}
	}

	/**
	 * Search by name keyword and file type for one user, with failures wrapped.
	 */
	public List<ImageModel> searchImages(String keyword, String ftype, String userId) throws ImglibException {
		try {
			return getImageLibraryDao().searchImagesByNameAndType(keyword, ftype, userId);
		} catch (Exception e) {
			throw new ImglibException(e, "fail to search images.");
		}
	}

	/**
	 * Search by name keyword, limited to one owner scope.
	 */
	public List<ImageModel> searchImages(String keyword, CategoryOwnerEnum owner, String userId) throws ImglibException {
		try {
			return getImageLibraryDao().searchImagesByNameAndOwner(keyword, owner, userId);
		} catch (Exception e) {
			throw new ImglibException(e, "fail to search images.");
		}
	}

	/**
	 * Same as the owner search with an extra filter type passed straight to the DAO.
	 */
	public List<ImageModel> searchImages(String keyword, CategoryOwnerEnum owner, String userId, String filterType) throws ImglibException {
		try {
			return getImageLibraryDao().searchImagesByNameAndOwner(keyword, owner, userId, filterType);
		} catch (Exception e) {
			throw new ImglibException(e, "fail to search images.");
		}
	}

	public ImageModel getImageDetail(String imageId) throws ImglibException {
		try {
			return getImageLibraryDao().getImageDetail(imageId);
		} catch (Exception e) {
			throw new ImglibException(e, "fail to get image detail.");
		}
	}

	/**
	 * Resolves a slash-separated path of the form namespace[/user]/category.../image into a stored
	 * file name. For example, a user-namespace path "ns/u1/a/b/x.png" gives user name u1, category
	 * "a/b" and image "x.png". Without the user segment, the current user's id is used, and the
	 * system namespace always maps to the preset user id.
	 */
	public String getImageFileNameByFullPath(String imageFullPath) throws AbstractIntegratedException, SQLException {
		int i = 0;

		String[] split = imageFullPath.split("/");

		NameSpace nameSpace = NameSpace.getByName(split[i++]);
		boolean isUser = (NameSpace.user == nameSpace) || (NameSpace.gallery_user == nameSpace);
		String userName = isUser ? split[i++] : null;
		String userIdByName = (StringUtils.isEmpty(userName)) ? this.userContext.getUserId() : IntegratedHelper
				.getUserIdByName(userName);

		// Everything between the namespace (and user) segments and the last segment forms the
		// category path, so nested categories come back joined with '/'; with no middle segments
		// the category name is empty.
		String[] categoryNames = Arrays.copyOfRange(split, i, split.length - 1);
		String categoryName = StringUtils.join(categoryNames, '/');

		String imageName = split[(split.length - 1)];

		boolean isPreset = NameSpace.system == nameSpace;
		String userId = isPreset ? IntegratedHelper.getPresetUserId() : userIdByName;

		CategoryTypeEnum categoryType = CategoryTypeEnum.getByNameSpace(nameSpace);

		return getImageLibraryDao().getImageFileNameByFullPath(categoryType, categoryName, imageName, userId);
	}

	/**
	 * Lookup by explicit public flag, category name, image name and owner, delegated directly.
	 */
	public String getImageFileNameByFullPath(boolean isPublic, String categoryName, String imageName, String userId)
			throws AbstractIntegratedException, SQLException {
		return getImageLibraryDao().getImageFileNameByFullPath(isPublic, categoryName, imageName, userId);
	}

	/**
	 * Same lookup keyed by category type instead of a boolean.
	 */
	public String getImageFileNameByFullPath(CategoryTypeEnum categoryType, String categoryName, String imageName,
			String userId) throws AbstractIntegratedException, SQLException {
		return getImageLibraryDao().getImageFileNameByFullPath(categoryType, categoryName, imageName, userId);
	}

	/**
	 * Reads the whole persistent image into memory; a missing file becomes ImageNotFoundException
	 * and any other I/O failure becomes ImageAccessException.
	 */
	public byte[] loadImage(String fileName) throws ImageAccessException {
		try {
			return FileFactory.getFileContent(PersistentFileType.IMAGE_LIBRARY, fileName);
		} catch (FileNotFoundException e) {
			throw new ImageNotFoundException(e.getMessage(), e);
		} catch (IOException e) {
			throw new ImageAccessException(e.getMessage(), e);
		}
	}

	/**
	 * Saves a newly uploaded image. It assigns a fresh id, checks permission, and picks a name
	 * that is unique in the category. It then creates thumbnail and original files and stores them
	 * inside a transaction. Any failure deletes both new files so no unreferenced files stay
	 * behind.
	 */
	public void saveImageInfo(ImageModel imageModel, boolean bPublic) throws AbstractIntegratedException,
			ImglibException, SQLException {
		String fId = this.dbExecutor.genStringId("T_ABI_IMGLIB_IMG_INFO");
		imageModel.setId(fId);

		checkPublicPermission(bPublic);

		String imageName = imageModel.getImageName();
		// Character code 46 is the period. The name must contain one: without it idx is -1,
		// substring throws, and the save fails as ImglibException before anything is written.
		int idx = imageName.lastIndexOf(46);
		String imageSubName = null;
		String imagePrefixName = null;
		try {
			imageSubName = imageName.substring(0, idx);
			imagePrefixName = imageName.substring(idx);
		} catch (Exception e) {
			throw new ImglibException(e, "fail to save image info.");
		}
		boolean imageNameDuplicate = getImageLibraryDao().checkImageNameDuplicate(imageName, imageModel.getCategoryId());

		// Appends a counter before the extension until the name is free; for example, "cat.png"
		// already present gives "cat_1.png", then "cat_2.png".
		int i = 1;
		while (imageNameDuplicate) {
			imageModel.setImageName(imageSubName + "_" + i + imagePrefixName);
			imageNameDuplicate = getImageLibraryDao().checkImageNameDuplicate(imageModel.getImageName(),
					imageModel.getCategoryId());
			i++;
		}

		// Both files are created with the already deduplicated name, so the display name matches
		// the stored record.
		IFile thumbnailFileNameP = createImageFile(imageModel.getImageName() + "_thumbnail", fId, true);
		IFile imageFileNameP = createImageFile(imageModel.getImageName(), fId, false);
		try {
			this.tx.beginRequired();
			saveImageInfoWithNoTX(imageModel, thumbnailFileNameP, imageFileNameP);
		} catch (AbstractIntegratedException e) {
			this.tx.markRollback();
			clearFiles(thumbnailFileNameP, imageFileNameP);
			throw e;
		} catch (ImageFileSizeLimitException e) {
			this.tx.markRollback();
			clearFiles(thumbnailFileNameP, imageFileNameP);
			throw new ImageFileSizeLimitException(e);
		} catch (Exception e) {
			this.tx.markRollback();
			clearFiles(thumbnailFileNameP, imageFileNameP);
			throw new ImglibException(e, "fail to save image info.");
		} finally {
			this.tx.end();
		}
		
		// Logging is best effort; a failure to resolve the category name or write the log does not
		// undo a completed save.
		try {
			List<String> params = new ArrayList<>(2);
			params.add(imageModel.getImageName());
			params.add(getImageLibraryDao().getCategoryNameByFid(imageModel.getCategoryId()));
			
			OpLogUtil.addLog(new OpLogBO(com.dornemex.abi.oplog.model.OpLogActionType.NEW,
					ImageLibOpLogEnum.NewLibImageDir.getOpDesc(), params));
		} catch(Exception e) {
			//do nothing
		}
	}

	/**
	 * Type-based overload; a null type counts as private.
	 */
	public void saveImageInfo(ImageModel imageModel, CategoryTypeEnum categoryType) throws AbstractIntegratedException,
	ImglibException, SQLException {
		saveImageInfo(imageModel, categoryType != null && categoryType.isPublic());
	}

	/**
	 * Null entries are skipped, so callers can pass files that were never created.
	 */
	private void clearFiles(IFileUpdater... files) {
		for (IFileUpdater file : files) {
			if (file != null) {
				file.delete();
			}
		}
	}

	/**
	 * Loads a category and applies the public check according to that category's own flag; a
	 * missing category raises CategoryNotFoundException.
	 */
	private void checkCategoryPermission(String categoryId) throws ImglibException {
		ImageCategory category = null;
		try {
			category = getImageLibraryDao().getCategoryByFid(categoryId);
		} catch (SQLException e) {
			throw new ImglibException(e, "Failed find category.");
		} catch (Exception e) {
			this.tx.markRollback();
			throw new ImglibException(e, "fail to update image name.");
		}
		if (category == null) {
			throw new CategoryNotFoundException("Cannot find the category of the current image.");
		} else {
			checkPublicPermission(category.isPublic());
		}
	}

	/**
	 * Moves an image into another category. The existence check uses the target category's public
	 * flag, and both the source and the target categories must pass the permission check before
	 * the row is changed.
	 */
	public void moveImage(ImageModel imageModel, String categoryId) throws ImglibException,
			AbstractIntegratedException {
		try {
			String imageId = imageModel.getId();
			ImageCategory category = getImageLibraryDao().getCategoryByFid(categoryId);

			getImageLibraryDao().checkImageExist(imageId, category.isPublic(), this.userContext.getUserId());

			this.tx.beginRequired();

			// Checks source and target separately, so moving between a private and a public
			// category needs public permission on either side.
			checkCategoryPermission(imageModel.getCategoryId());
			checkCategoryPermission(categoryId);

			String imageName = imageModel.getImageName();
			getImageLibraryDao().moveImage(imageName, imageId, categoryId);
			updateRefToId(category.getName(), imageName, imageModel.getImageFileName(), category.getNameSpace());
		} catch (AbstractIntegratedException e) {
			this.tx.markRollback();
			throw e;
		} catch (SQLException e) {
			this.tx.markRollback();
			throw new ImglibException(e, "Fail to move image.");
		} catch (ImageDuplicateNameException e) {
			this.tx.markRollback();
			throw e;
		} catch (ImglibException e) {
			this.tx.markRollback();
			throw e;
		} catch (Exception e) {
			this.tx.markRollback();
			throw new ImglibException(e, "Fail to move image.");
		} finally {
			this.tx.end();
		}
	}

	/**
	 * Renames an image and keeps the file resource's display name in step, because the original
	 * file was created with the image id as its source id.
	 */
	public void renameImage(String imageName, ImageModel imageModel) throws ImglibException,
			AbstractIntegratedException {
		try {
			String imageId = imageModel.getId();
			String categoryId = imageModel.getCategoryId();
			ImageCategory category = getImageLibraryDao().getCategoryByFid(categoryId);
			checkPublicPermission(category.isPublic());

			getImageLibraryDao().checkImageExist(imageId, category.isPublic(), this.userContext.getUserId());

			this.tx.beginRequired();
			getImageLibraryDao().renameImage(imageName, imageId, categoryId);
			// Keyed by the image id passed as fromId in createImageFile, so only the original
			// file's resource entry changes and the thumbnail's does not.
			getFileResourceDao().updateDisplayNameByFromId(imageName, imageId);
			String imageFileName = imageModel.getImageFileName();
			updateRefToId(category.getName(), imageName, imageFileName, category.getNameSpace());
		} catch (AbstractIntegratedException e) {
			this.tx.markRollback();
			throw e;
		} catch (SQLException e) {
			this.tx.markRollback();
			throw new ImglibException(e, "fail to update image name.");
		} catch (ImageDuplicateNameException e) {
			this.tx.markRollback();
			throw e;
		} catch (ImglibException e) {
			this.tx.markRollback();
			throw e;
		} catch (Exception e) {
			this.tx.markRollback();
			throw new ImglibException(e, "fail to update image name.");
		} finally {
			this.tx.end();
		}
		// imageModel still carries the old name here, so the log records old name, new name and
		// category; logging failures are ignored.
		try {
			List<String> params = new ArrayList<>(3);
			params.add(imageModel.getImageName());
			params.add(imageName);
			params.add(getImageLibraryDao().getCategoryNameByFid(imageModel.getCategoryId()));
			
			OpLogUtil.addLog(new OpLogBO(com.dornemex.abi.oplog.model.OpLogActionType.EDIT,
					ImageLibOpLogEnum.EditLibImageDir.getOpDesc(), params));
		} catch(Exception e) {
		}
	}

	/**
	 * Deletes an image's row and files after resolving its namespace from the stored path model.
	 * Private images are deleted scoped to the current user, and gallery images also trigger the
	 * DAO's gallery-category cleanup for their category. The operation log is written after the
	 * transaction ends, using the reloaded image's name.
	 */
	public void deleteImage(ImageModel imageModel) throws ImglibException, AbstractIntegratedException {
		String categoryName = null;

		try {
			String imageId = imageModel.getId();
			String imageFileName = imageModel.getImageFileName();
			String thumbnailFileName = imageModel.getThumbnailFileName();
			String categoryId = imageModel.getCategoryId();

			// The path model is looked up by file name and decides both the public flag and
			// whether the image belongs to a gallery; no model means the image is treated as not
			// found.
			PathModel pathModel = getImageLibraryDao().getPathModel(imageFileName);
			if (pathModel == null) {
				throw new ImageNotFoundException();
			}
			categoryName = pathModel.getGroupName();
			String nameSpace = pathModel.getNameSpace();
			boolean isPublic = NameSpace.common.name().equals(nameSpace) || NameSpace.system.name().equals(nameSpace)
					|| NameSpace.gallery_common.name().equals(nameSpace);
			boolean isGallery = NameSpace.gallery_user.name().equals(nameSpace)
					|| NameSpace.gallery_common.name().equals(nameSpace);

			checkCategoryPermission(categoryId);

			getImageLibraryDao().checkImageExist(imageId, isPublic, this.userContext.getUserId());

			// Reloaded from the database so the name used in the log reflects the stored record,
			// not the caller's copy.
			imageModel = getImageLibraryDao().getImageById(imageId);

			this.tx.beginRequired();

			if (isPublic) {
				getImageLibraryDao().deleteImage(imageId);
			} else {
				getImageLibraryDao().deleteImage(imageId, this.userContext.getUserId());
			}
			if (isGallery) {
				getImageLibraryDao().deleteNoImageGalleryCategory(categoryId);
			}
			updateRefFullPath(categoryName, imageModel.getImageName(), imageFileName, pathModel.getNameSpaceWithSign());
			// Files are removed inside the transaction after the rows, so a failure while deleting
			// files still rolls back the row changes.
			deleteImageFile(thumbnailFileName, isPublic);
			deleteImageFile(imageFileName, isPublic);
		} catch (AbstractIntegratedException e) {
			this.tx.markRollback();
			throw e;
		} catch (ImglibException e) {
			this.tx.markRollback();
			throw e;
		} catch (Exception e) {
			this.tx.markRollback();
			throw new ImglibException(e, "fail to delete image of category.");
		} finally {
			this.tx.end();
		}
		List<String> params = new ArrayList<>(2);
		params.add(imageModel.getImageName());
		params.add(categoryName);
		OpLogUtil.addLog(
				new OpLogBO(OpLogActionType.DELETE, ImageLibOpLogEnum.DeleteLibImageDir.getOpDesc(), params));
	}

	/**
	 * Public files are deleted regardless of which user owns them; private deletes go through the
	 * owner-aware delete.
	 */
	public void deleteImageFile(String imageFileName, boolean isPublic) {
		IFileUpdater file = FileFactory.newFileUpdater(this.userContext, PersistentFileType.IMAGE_LIBRARY, imageFileName);
		if (isPublic) {
			file.deleteIgnoreUserId();
		} else {
			file.delete();
		}
	}

	/**
	 * Thumbnails are created without resource info. The original gets a FileResourceInfo carrying
	 * the display name, the image id as source id and the image-library source type, which lets
	 * later renames find it.
	 */
	public IFile createImageFile(String imageName, String imageId, boolean thumbnail) {
		IFile file = null;
		if (thumbnail) {
			file = FileFactory.newPersistentFile(this.userContext, null, PersistentFileType.IMAGE_LIBRARY);
		} else {
			FileResourceInfo resourceInfo = new FileResourceInfo();
			resourceInfo.setDisplayName(imageName);
			resourceInfo.setFromId(imageId);
			resourceInfo.setFromType(ResourceFromType.IMAGELIBRARY);
			file = FileFactory.newPersistentFile(this.userContext, resourceInfo, PersistentFileType.IMAGE_LIBRARY);
		}
		return file;
	}

	/**
	 * Replaces an image's file and size. The old record is read first so its file names are still
	 * known, and after the row update both the old original and the old thumbnail are deleted. No
	 * transaction is opened here, so the caller's transaction applies.
	 */
	public void updateImageFileNameAndSizeById(ImageModel image, String categoryName, boolean isPublic, boolean checkImagePublicPerm)
			throws AbstractIntegratedException, SQLException, ImglibException {
		ImageModel oldImage = getImageLibraryDao().getImageById(image.getId());
		ImageCategory category = getImageLibraryDao().getCategoryByFid(oldImage.getCategoryId());
		if (checkImagePublicPerm) {
			checkPublicPermission(isPublic);
		}
		getImageLibraryDao().updateImageFileNameAndSizeById(image);
		String imageName = image.getImageName();

		updateRefFullPath(categoryName, imageName, oldImage.getImageFileName(), category.getNameSpace());

		updateRefToId(categoryName, imageName, image.getImageFileName(), category.getNameSpace());

		deleteImageFile(oldImage.getImageFileName(), isPublic);
		deleteImageFile(oldImage.getThumbnailFileName(), isPublic);
	}

	@Deprecated
	public String getCategoryName(String imageFileName) throws AbstractIntegratedException, ImglibException {
		try {
			return getImageLibraryDao().getCategoryName(imageFileName);
		} catch (SQLException e) {
			throw new ImglibException(e, "fail to load category");
		}
	}

	@Deprecated
	public ImageModel loadImageModel(String imageFileName) throws AbstractIntegratedException, ImglibException {
		try {
			return getImageLibraryDao().loadImageModel(imageFileName);
		} catch (SQLException e) {
			throw new ImglibException(e, "fail to load image name.");
		}
	}

	/**
	 * Integration exceptions pass through unchanged and only SQL failures are wrapped.
	 */
	public Map<String, Object> getImageSize(String imageFileName) throws ImglibException, AbstractIntegratedException {
		try {
			return getImageLibraryDao().getImageSize(imageFileName);
		} catch (AbstractIntegratedException e) {
			throw e;
		} catch (SQLException e) {
			throw new ImglibException(e, "fail to load image size.");
		}
	}

	/**
	 * Image model lookup by stored file name with SQL failures wrapped.
	 */
	public ImageModel getImageModelByImageFileName(String imageFileName) throws AbstractIntegratedException,
			ImglibException {
		try {
			return getImageLibraryDao().getImageModelByImageFileName(imageFileName);
		} catch (SQLException e) {
			throw new ImglibException(e, "fail to load image model.");
		}
	}

	/**
	 * Saves a category without opening a transaction, so it relies on the caller's. Saves of
	 * public gallery categories are serialized under a global lock. checkImagePublicPerm chooses
	 * whether the public permission check runs first.
	 */
	public String saveOrUpdateCategoryWithoutTx(String userId, ImageCategory category, boolean checkImagePublicPerm) throws SQLException,
			ImglibException, AbstractIntegratedException {
		ILock galleryLock = null;
		try {
			if (category.isPublic() && category.isGallery()) {
				galleryLock = LockFactory.createGlobalLock(GALLERY_IMPORT_PUBLIC_SAVE_CATEGORY_KEY);
				galleryLock.lock();
			}
			String categoryId = category.getId();
			String categoryName = category.getName();
			// Both branches save the category through the same routine and differ only in whether
			// the public check runs.
			return checkImagePublicPerm ? doSaveOrUpdateCategory(userId, category, categoryId, categoryName) :
				doSaveOrUpdateCategoryWithoutPermission(userId, category, categoryId, categoryName);
		} catch (InterruptedException | LockRequireException e) {
			throw new ImglibException(e);
		} finally {
			if (galleryLock != null) {
				galleryLock.unlock();
			}
		}
	}

	/**
	 * Applies the public check according to the category's own flag before saving.
	 */
	private String doSaveOrUpdateCategory(String userId, ImageCategory category, String categoryId, String categoryName)
			throws SQLException, ImglibException, AbstractIntegratedException {
		checkPublicPermission(category.isPublic());
		return doSaveOrUpdateCategoryWithoutPermission(userId, category, categoryId, categoryName);
	}

	/**
	 * Returns the id the DAO assigns or keeps for the category, then walks the category's existing
	 * images to refresh reference data for each one.
	 */
	private String doSaveOrUpdateCategoryWithoutPermission(String userId, ImageCategory category, String categoryId, String categoryName)
			throws SQLException, ImglibException, AbstractIntegratedException {
		String fId = getImageLibraryDao().saveOrUpdateCategory(userId, category);
		if ((categoryId != null) || (!"".equals(fId))) {
			List<ImageModel> imageInfos = getImageLibraryDao().getAllImageByCategoryId(categoryId);
			for (int i = 0; i < imageInfos.size(); i++) {
				ImageModel imageInfo = imageInfos.get(i);
				updateRefToId(categoryName, imageInfo.getImageName(), imageInfo.getImageFileName(),
						category.getNameSpace());
			}
		}
		return fId;
	}

	/**
	 * Creates a category when its id is null and updates it otherwise, in its own required
	 * transaction, then writes an operation log. The previous name is read before the transaction
	 * so a rename can be logged with both names.
	 */
	public String saveOrUpdateCategory(String userId, ImageCategory category) throws ImglibException {
		String categoryId = category.getId();
		String categoryName = category.getName();
		boolean bPublic = category.isPublic();
		String oldName = null;
		String fId;
		try {
			if (categoryId != null) {
				oldName = getImageLibraryDao().getCategoryNameByFid(categoryId);
			}
			this.tx.beginRequired();
			fId = doSaveOrUpdateCategory(userId, category, categoryId, categoryName);
		} catch (CategoryPermissionException e) {
			this.tx.markRollback();
			throw e;
		} catch (CategoryDuplicateNameException e) {
			this.tx.markRollback();
			throw e;
		} catch (Exception e) {
			this.tx.markRollback();
			throw new ImglibException(e, "fail to save category.");
		} finally {
			this.tx.end();
		}
		// A null incoming id means the category was created, which chooses the NEW log entry.
		OpLogActionType opLogActionType = categoryId != null ? OpLogActionType.EDIT : OpLogActionType.NEW;
		List<String> params = new ArrayList<>(2);

		if (opLogActionType.equals(OpLogActionType.NEW)) {
			params.add(categoryName);
			if (bPublic) {
				OpLogUtil.addLog(
						new OpLogBO(opLogActionType, ImageLibOpLogEnum.NewImagePublicDir.getOpDesc(), params));
			} else {
				OpLogUtil.addLog(
						new OpLogBO(opLogActionType, ImageLibOpLogEnum.NewImagePrivateDir.getOpDesc(), params));
			}
		} else {
			// Edits log two parameters (old and new name) only when the name actually changed;
			// otherwise they log the single current name, with separate entries for public and
			// private categories.
			if (bPublic) {
				if ((oldName != null) && (!oldName.equals(categoryName))) {
					params.add(oldName);
					params.add(categoryName);
					OpLogUtil.addLog(new OpLogBO(opLogActionType,
							ImageLibOpLogEnum.EditImagePublicDirRenameParam.getOpDesc(), params));
				} else {
					params.add(categoryName);
					OpLogUtil.addLog(new OpLogBO(opLogActionType,
							ImageLibOpLogEnum.EditImagePublicDirSingleParam.getOpDesc(), params));
				}
			} else if ((oldName != null) && (!oldName.equals(categoryName))) {
				params.add(oldName);
				params.add(categoryName);
				OpLogUtil.addLog(new OpLogBO(opLogActionType,
						ImageLibOpLogEnum.EditImagePrivateDirRenameParam.getOpDesc(), params));
			} else {
				params.add(categoryName);
				OpLogUtil.addLog(new OpLogBO(opLogActionType,
						ImageLibOpLogEnum.EditImagePrivateDirSingleParam.getOpDesc(), params));
			}
		}
		return fId;
	}

	/**
	 * Does the transactional core of an upload: deduplicates the name again, writes the thumbnail
	 * and original from the temporary upload file, saves the row, and looks up the path model of
	 * the new file. On entry the model's file name is the temporary upload name; writeImage
	 * replaces it with the persistent name.
	 */
	public void saveImageInfoWithNoTX(ImageModel imageModel, IFile thumbnailFileNameP, IFile imageFileNameP)
			throws AbstractIntegratedException, SQLException, IOException, ImageTypeException, ImageFileSizeLimitException {
		String imageName = imageModel.getImageName();
		int idx = imageName.lastIndexOf(46);
		String imageSubName = imageName.substring(0, idx);
		String imagePrefixName = imageName.substring(idx);
		boolean imageNameDuplicate = getImageLibraryDao().checkImageNameDuplicate(imageName, imageModel.getCategoryId());

		int i = 1;
		while (imageNameDuplicate) {
			imageModel.setImageName(imageSubName + "_" + i + imagePrefixName);
			imageNameDuplicate = getImageLibraryDao().checkImageNameDuplicate(imageModel.getImageName(),
					imageModel.getCategoryId());
			i++;
		}
		String imageFileName = imageModel.getImageFileName();
		IFileVisitor file = FileFactory.newFileVisitor(TempFileType.UPLOAD, imageFileName);
		try {
			writeImage(file, imageModel, thumbnailFileNameP, imageFileNameP);
		} catch (QingFileStorageLimitException e) {
			throw new ImageFileSizeLimitException(e);
		}

		getImageLibraryDao().saveImageInfo(imageModel);

		PathModel pathModel = getImageLibraryDao().getPathModel(imageFileNameP.getName());
		updateRefToId(pathModel.getGroupName(), imageModel.getImageName(), imageFileNameP.getName(),
				pathModel.getNameSpaceWithSign());
	}

	/**
	 * Opens the source stream three times because each pass consumes it: once to detect the image
	 * type, once to decode the pixels, and once to copy the untouched bytes into the original
	 * file. Width and height on the model come from the decoded image, and both file names on the
	 * model are set from the files just written.
	 */
	public void writeImage(IFileVisitor file, ImageModel imageModel, IFile thumbnailFileNameP, IFile imageFileNameP)
			throws IOException, ImageTypeException {
		InputStream inputStream = null;
		try {
			inputStream = file.getInputStream();
			ImageType imageType = ImageTypeUtil.getPicType(inputStream);
			// Unrecognized content is rejected before any file is written.
			if (imageType == null) {
				throw new ImageTypeException();
			}
			CloseUtil.close(new Closeable[]{inputStream});
			inputStream = file.getInputStream();
			BufferedImage bufImg = ImageIO.read(inputStream);
			imageModel.setImageWidth(bufImg.getWidth());
			imageModel.setImageHeight(bufImg.getHeight());

			// 生成缩略图
			byte[] thumbnail = zoomImage(bufImg);
			// The thumbnail is always PNG bytes from zoomImage, whatever the source format.
			thumbnailFileNameP.write(new CopyWriteCall(new ByteArrayInputStream(thumbnail), false), true);
			imageModel.setThumbnailFileName(thumbnailFileNameP.getName());
			// 生成原图
			CloseUtil.close(new Closeable[]{inputStream});
			inputStream = file.getInputStream();
			imageFileNameP.write(new CopyWriteCall(inputStream, false), true);
			imageModel.setImageFileName(imageFileNameP.getName());
		} finally {
			CloseUtil.close(new Closeable[]{inputStream});
		}
	}

	/**
	 * Scales so the longer side is at most 300 pixels while keeping the aspect ratio, and never
	 * enlarges a smaller image. For example, 1200x800 gives a factor of 0.25 and a 300x200
	 * thumbnail; 200x100 gives 1.5, capped to 1, so it stays 200x100. Rounding up keeps each side
	 * at least 1 pixel.
	 */
	private static byte[] zoomImage(BufferedImage bufImg) throws IOException {
		int imageWidth = bufImg.getWidth();
		int imageHeight = bufImg.getHeight();

		int imageLongerSide = imageWidth >= imageHeight ? imageWidth : imageHeight;
		double zoomMultiple = 300.0D / imageLongerSide;
		zoomMultiple = zoomMultiple > 1.0D ? 1.0D : zoomMultiple;
		int thumbnailWidth = (int) Math.ceil(imageWidth * zoomMultiple);
		int thumbnailHeight = (int) Math.ceil(imageHeight * zoomMultiple);
		// Image type 2 is TYPE_INT_ARGB, so transparency survives into the PNG output.
		BufferedImage thumbnail = new BufferedImage(thumbnailWidth, thumbnailHeight, 2);

		Graphics2D g = thumbnail.createGraphics();

		g.drawImage(bufImg, 0, 0, thumbnailWidth, thumbnailHeight, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(thumbnail, "png", out);
		return out.toByteArray();
	}

	/**
	 * Exports the chosen images as a zip package and returns whatever name the export helper gives
	 * for it. An empty or missing result raises SelectedImagesNotExistException. Public permission
	 * is required only when at least one selected image sits in a public category.
	 */
	public String exportSelectedImages(List<String> imageIds) throws AbstractIntegratedException, IOException,
			SQLException, ImglibException {
		List<Picture> pictures = null;

		pictures = getImageLibraryDao().getImagesAndIsPublicByIds(imageIds);

		if ((pictures == null) || (pictures.isEmpty())) {
			//选中的图片不存在
			throw new SelectedImagesNotExistException(com.dornemex.abi.common.Messages.getMLS("selectedImagesNotExist",
					"选中的图片不存在"));
		}
		// A set, so each category is checked once however many selected images share it.
		Set<String> categoryIds = new HashSet<String>(16);
		for (Picture picture : pictures) {
			categoryIds.add(picture.getCategoryId());
		}

		checkIncludedPublishPermission(categoryIds);

		PackageMeta packageMeta = new PackageMeta();
		packageMeta.setPictures(pictures);
		return getPictureImExportDomain().writeToZip(packageMeta);
	}

	/**
	 * Loads every category visible to the user and asks for public permission only if a selected
	 * category is public.
	 */
	private void checkIncludedPublishPermission(Set<String> categoryIds) throws SQLException,
			AbstractIntegratedException, ImglibException {
		String userId = this.userContext.getUserId();
		List<ImageCategory> categories = getImageLibraryDao().getAllCategory(userId);
		boolean exportIncludedPublish = isExportIncludedPublish(categoryIds, categories);
		checkPublicPermission(exportIncludedPublish);
	}

	/**
	 * Depth-first search over the category forest with an explicit stack. It returns true at the
	 * first public category whose id is among the selected ones. Children are pushed last-to-first
	 * so they are popped in their original order.
	 */
	private boolean isExportIncludedPublish(Set<String> categoryIds, List<ImageCategory> categories) {
		if ((CollectionUtils.isEmpty(categories)) || (CollectionUtils.isEmpty(categoryIds))) {
			return false;
		}

		Deque<ImageCategory> stack = new ArrayDeque<ImageCategory>(categories);

		while (!stack.isEmpty()) {
			ImageCategory category = stack.pop();

			if ((category.isPublic()) && (categoryIds.contains(category.getId()))) {
				return true;
			}

			List<ImageCategory> children = category.getChildren();
			if (CollectionUtils.isEmpty(children)) {
				continue;
			}

			int i = children.size() - 1;
			while (i >= 0) {
				stack.push(children.get(i));

				i--;
			}

		}

		return false;
	}

	/**
	 * Imports the chosen entries from an already open zip stream in one transaction. Each entry
	 * becomes a Picture whose id carries the archive's image file name. Entries reported as
	 * conflicts are turned back into import entries so the caller can resolve them with
	 * conflictHanding. allSuccess is true only when there were no conflicts.
	 */
	public ImportResult importSelectedImages(List<ImportImageVO> importImages, ZipInputStream zis)
			throws ImglibException {
		ImportResult importResult = new ImportResult();
		List<String> successImageIds = new ArrayList<>(8);
		List<Picture> conflictPictures = new ArrayList(8);
		List<Picture> pictures = new ArrayList(8);

		for (ImportImageVO importImageVO : importImages) {
			Picture picture = new Picture();
			picture.setNameSpace(importImageVO.getNameSpace());
			picture.setImageName(importImageVO.getImageName());
			picture.setId(importImageVO.getImageFileName());
			picture.setCategoryName(importImageVO.getCategoryName());
			pictures.add(picture);
		}
		try {
			this.tx.beginRequired();
			getPictureImExportDomain().doImportWithoutTx(pictures, conflictPictures, successImageIds, zis, false);
		} catch (ImglibException e) {
			// A size-limit failure keeps its type but gains a localized quota message; other
			// library exceptions pass through unchanged.
			if (e instanceof ImageFileSizeLimitException) {
				this.tx.markRollback();
				throw new ImageFileSizeLimitException(e, com.dornemex.abi.common.Messages.getMLS("imageFileSizeLimit",
						"文件资源不足，导入失败"));
			} else {
				this.tx.markRollback();
				throw e;
			}
		} catch (Exception e) {
			this.tx.markRollback();
			throw new ImglibException(e, com.dornemex.abi.common.Messages.getMLS("importImagesFailed", "导入图片失败"));
		} finally {
			this.tx.end();
		}
		// The cap applies only to the initial capacity; the list still grows to hold every
		// conflict.
		List<ImportImageVO> conflictImportImages = new ArrayList(Math.min(conflictPictures.size(), 10000));
		for (Picture picture : conflictPictures) {
			ImportImageVO importImageVO = new ImportImageVO();
			importImageVO.setCategoryName(picture.getCategoryName());
			importImageVO.setImageFileName(picture.getId());
			importImageVO.setImageName(picture.getImageName());
			importImageVO.setNameSpace(picture.getNameSpace());
			conflictImportImages.add(importImageVO);
		}
		importResult.setAllSuccess(conflictPictures.isEmpty());
		importResult.setSuccessfulIds(successImageIds);
		importResult.setConflictImages(conflictImportImages);

		return importResult;
	}

	/**
	 * Same flow as importSelectedImages, but with pictures the caller has already built, such as
	 * every picture in a package.
	 */
	public ImportResult importAllImages(List<Picture> pictures, ZipInputStream zis) throws ImglibException {
		ImportResult importResult = new ImportResult();
		List<String> successImageIds = new ArrayList<>(8);
		List<Picture> conflictPictures = new ArrayList(8);

		try {
			this.tx.beginRequired();
			getPictureImExportDomain().doImportWithoutTx(pictures, conflictPictures, successImageIds, zis, false);
		} catch (ImglibException e) {
			if (e instanceof ImageFileSizeLimitException) {
				this.tx.markRollback();
				throw new ImageFileSizeLimitException(e, com.dornemex.abi.common.Messages.getMLS("imageFileSizeLimit",
						"文件资源不足，导入失败"));
			} else {
				this.tx.markRollback();
				throw e;
			}
		} catch (Exception e) {
			this.tx.markRollback();
			throw new ImglibException(e, com.dornemex.abi.common.Messages.getMLS("importImagesFailed", "导入图片失败"));
		} finally {
			this.tx.end();
		}
		List<ImportImageVO> conflictImportImages = new ArrayList(Math.min(conflictPictures.size(), 10000));
		for (Picture picture : conflictPictures) {
			ImportImageVO importImageVO = new ImportImageVO();
			importImageVO.setCategoryName(picture.getCategoryName());
			importImageVO.setImageFileName(picture.getId());
			importImageVO.setImageName(picture.getImageName());
			importImageVO.setNameSpace(picture.getNameSpace());
			conflictImportImages.add(importImageVO);
		}
		importResult.setAllSuccess(conflictPictures.isEmpty());
		importResult.setSuccessfulIds(successImageIds);
		importResult.setConflictImages(conflictImportImages);

		return importResult;
	}

	/**
	 * Resolves import conflicts in one transaction. Files created along the way are collected in
	 * logFiles so every failure path can delete them along with the rollback.
	 */
	public boolean conflictHanding(List<ImportImageVO> importImages, ZipInputStream zis) throws ImglibException {
		List<IFile> logFiles = new LinkedList();
		try {
			this.tx.beginRequired();
			return getPictureImExportDomain().conflictHandingWithoutTx(importImages, logFiles, zis, false);
		} catch (ImglibException e) {
			if (e instanceof ImageFileSizeLimitException) {
				this.tx.markRollback();
				FileFactory.clearFile(logFiles);
				throw new ImageFileSizeLimitException(e, com.dornemex.abi.common.Messages.getMLS("imageFileSizeLimit",
						"文件资源不足，导入失败"));
			} else {
				this.tx.markRollback();
				FileFactory.clearFile(logFiles);
				throw e;
			}
		} catch (Exception e) {
			this.tx.markRollback();
			FileFactory.clearFile(logFiles);
			throw new ImglibException(e, com.dornemex.abi.common.Messages.getMLS("importImagesFailed", "导入图片失败"));
		} finally {
			this.tx.end();
		}
	}

	/**
	 * Checks only the persistent file store, not the database record.
	 */
	public boolean checkImageExist(String imageFileName) {
		boolean exists = FileFactory.newFileVisitor(PersistentFileType.IMAGE_LIBRARY, imageFileName).exists();
		return exists;
	}

	/**
	 * Decodes a Base64 upload chunk into a new temporary upload file and returns its generated
	 * name. Any write failure is passed to the writer's close so it can finish the file as failed
	 * before the exception is rethrown.
	 */
	public String uploadGalleryTmpFile(String galleryTmpFile) throws IOException {
		IFile qingFile = null;
		IFileWriter writer = null;
		OutputStream outputStream = null;
		Exception exception = null;

		try {
			byte[] bytes = Base64.decodeBase64(galleryTmpFile);

			qingFile = FileFactory.newTempFile(TempFileType.UPLOAD);
			writer = qingFile.createWriter();
			outputStream = new BufferedOutputStream(writer.getOutputStream());

			outputStream.write(bytes);
			outputStream.flush();
		} catch (IOException e) {
			exception = e;
			throw e;
		} finally {
			CloseUtil.close(new Closeable[]{outputStream});
			if (writer != null) {
				writer.close(exception);
			}
		}

		return qingFile.getName();
	}

	/**
	 * Joins chunked gallery uploads. It sorts the chunks by index and appends every later chunk to
	 * the first chunk's local file, then returns the first chunk's name, which now names the whole
	 * file. The list must not be empty, because the first element is read unconditionally.
	 */
	public String splitJointGalleryTmpFile(List<GalleryUploadBuffer> galleryUploadBuffers) throws IOException {
		Collections.sort(galleryUploadBuffers, new Comparator<GalleryUploadBuffer>() {
			@Override
			public int compare(GalleryUploadBuffer o1, GalleryUploadBuffer o2) {
				return o1.getIndex() - o2.getIndex();
			}
		});

		IFileVisitor iFileVisitor = FileFactory.newFileVisitor(TempFileType.UPLOAD, galleryUploadBuffers
				.get(0).getFileName());
		File file = iFileVisitor.getLocalFileSystemFile();
		OutputStream outputStream = null;
		try {
			// Opened in append mode so the first chunk's bytes stay in place and later chunks
			// follow in index order.
			outputStream = new BufferedOutputStream(new FileOutputStream(file, true));
			for (int i = 1; i < galleryUploadBuffers.size(); i++) {
				AppendBufferToFirst(outputStream, galleryUploadBuffers.get(i));
			}
		} finally {
			CloseUtil.close(new Closeable[]{outputStream});
		}

		return iFileVisitor.getName();
	}

	/**
	 * Copies one chunk's temporary file into the shared output in 1024-byte reads, flushing once
	 * at the end; the output stream stays open for the next chunk.
	 */
	private void AppendBufferToFirst(OutputStream outputStream, GalleryUploadBuffer galleryUploadBuffer)
			throws IOException {
		IFileVisitor iFileVisitor = FileFactory.newFileVisitor(TempFileType.UPLOAD, galleryUploadBuffer.getFileName());
		InputStream inputStream = null;
		try {
			inputStream = new BufferedInputStream(iFileVisitor.getInputStream());
			byte[] buffer = new byte[1024];
			int length;
			while ((length = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, length);
			}
			outputStream.flush();
		} finally {
			CloseUtil.close(new Closeable[]{inputStream});
		}
	}
}
