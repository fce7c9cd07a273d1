/*
 * Reads and writes an image library kept in two tables: folder rows in T_ABI_IMGLIB_CATEGORY,
 * nested through FPARENTID, and image rows in T_ABI_IMGLIB_IMG_INFO, linked to a folder by
 * FCATEGORYID. Every statement runs through the injected IDBExecutor with positional parameters,
 * and reads map rows into model objects inside anonymous ResultHandlers. Public owners match
 * folder types across all users, while personal ones add a FUSERID filter. Rows owned by the
 * preset user are flagged preset or given the system namespace. Folder paths like "A/B/C" are
 * resolved downward from the root by name, or rebuilt upward one query per parent.
 */
package com.dornemex.abi.imagelibrary.dao;

import com.dornemex.abi.common.Messages;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.ref.model.PathModel;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.strategy.integrated.IIntegratedHelperStrategy;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.fileresource.model.FileResourceVO;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.imagelibrary.exception.CategoryDuplicateNameException;
import com.dornemex.abi.imagelibrary.exception.ImageDuplicateNameException;
import com.dornemex.abi.imagelibrary.exception.ImageNotFoundException;
import com.dornemex.abi.imagelibrary.imexport.model.NameSpace;
import com.dornemex.abi.imagelibrary.imexport.model.Picture;
import com.dornemex.abi.imagelibrary.model.CategoryOwnerEnum;
import com.dornemex.abi.imagelibrary.model.CategoryTypeEnum;
import com.dornemex.abi.imagelibrary.model.ImageCategory;
import com.dornemex.abi.imagelibrary.model.ImageModel;
import com.dornemex.abi.imagelibrary.model.ImageType;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.StringUtils;
import com.dornemex.abi.util.sqlcondition.InSqlConditionBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 集成图库dao方法
 */
public class ImageLibraryDao {

	private static final String FID = "FID";
	/**
	 * Holds the column name FNAME even though the constant is called FCATEGORYNAME. It is read
	 * from category rows, and getFullCategoryNameAndOrderById also uses it as the key of the
	 * full-path name in the map it returns.
	 */
	private static final String FCATEGORYNAME = "FNAME";
	private static final String FTYPE = "FTYPE";
	private static final String FUSERID = "FUSERID";

	/**
	 * Besides naming the order column, this is the map key under which
	 * getFullCategoryNameAndOrderById returns the slash-joined order path that
	 * getImagesAndIsPublicBySql reads back.
	 */
	private static final String FORDERID = "FORDERID";
	private static final String FCATEGORYID = "FCATEGORYID";
	private static final String FIMAGEFILENAME = "FIMAGEFILENAME";
	private static final String FIMAGENAME = "FIMAGENAME";
	private static final String FTHUMBNAILFILENAME = "FTHUMBNAILFILENAME";
	private static final String FIMAGEWIDTH = "FIMAGEWIDTH";
	private static final String FIMAGEHEIGHT = "FIMAGEHEIGHT";
	private static final String FPARENTID = "FPARENTID";

	/**
	 * The single channel for all SQL in this class. It is set once in the constructor and never
	 * replaced, so every method shares the executor the caller supplied.
	 */
	private IDBExecutor dbExecutor;

	public ImageLibraryDao(IDBExecutor dbExecutor) {
		this.dbExecutor = dbExecutor;
	}

	/**
	 * @return 错误明或后续扩展兼容默认返回私有文件夹类型
	 */
	private CategoryTypeEnum parseCategoryType(String ftype) {
		// A null or unrecognised FTYPE falls back to PRIVATE, so every category built from a row
		// gets a non-null type. getNameSpaceByType therefore maps such rows to the user namespace
		// rather than to null.
		CategoryTypeEnum result = CategoryTypeEnum.getByType(ftype);
		return result != null ? result : CategoryTypeEnum.PRIVATE;
	}

	/**
	 * 删除文件夹
	 * 
	 */
	public void deleteCategory(String categoryId) throws SQLException,
			AbstractIntegratedException {
		// Removes only the folder row itself; image rows pointing at it and child folders naming
		// it as parent are not touched here. deleteNoImageGalleryCategory checks both counts
		// before calling this.
		String sql = "DELETE FROM T_ABI_IMGLIB_CATEGORY WHERE FID=?";
		Object[] params = new Object[] { categoryId };
		dbExecutor.execute(sql, params);
	}

	/**
	 * 查询个人图库所有(不含图片)文件夹
	 * 
	 */
	public List<ImageCategory> getAllCategory(String userId) throws SQLException, AbstractIntegratedException {
		// A null owner is treated as PERSONAL by the overload below, so this returns only the
		// folders of userId.
		return getAllCategory(null, userId);
	}

	/**
	 * 查询个人图库所有文件夹，公共图库所有文件夹，或者指定用户其下的所有文件夹
	 * 
	 */
	public List<ImageCategory> getAllCategory(CategoryOwnerEnum owner, String userId) throws SQLException, AbstractIntegratedException {
		String sql;
		Object[] params;
		// Public owners are not filtered by user, so folders of every user whose FTYPE is in the
		// owner's two type values are returned.
		if (owner != null && owner.isPublic()) {
			sql = "SELECT FID, FNAME, FUSERID, FORDERID, FTYPE, FPARENTID"
					+ " FROM T_ABI_IMGLIB_CATEGORY"
					+ " WHERE FTYPE IN (?, ?)"
					+ " ORDER BY FORDERID DESC, FCREATEDATE DESC";
			// Only the first two entries of the owner's type list are bound, matching the two
			// placeholders; the list must have at least two entries or get(1) fails.
			List<String> ftypes = owner.getFtypeValues();
			params = new Object[] { ftypes.get(0), ftypes.get(1) };
		} else {
			// A null owner defaults to PERSONAL, which restricts the result to rows whose FUSERID
			// equals userId.
			CategoryOwnerEnum effectiveOwner = owner != null ? owner : CategoryOwnerEnum.PERSONAL;
			sql = "SELECT FID, FNAME, FUSERID, FORDERID, FTYPE, FPARENTID"
					+ " FROM T_ABI_IMGLIB_CATEGORY"
					+ " WHERE FTYPE IN (?, ?)"
					+ " AND FUSERID=?"
					+ " ORDER BY FORDERID DESC, FCREATEDATE DESC";
			List<String> ftypes = effectiveOwner.getFtypeValues();
			params = new Object[] { ftypes.get(0), ftypes.get(1), userId };
		}
		// Rows come back highest FORDERID first, and ties are broken by newest creation date.
		return dbExecutor.query(sql, params,
				new ResultHandler<List<ImageCategory>>() {

					@Override
					public List<ImageCategory> handle(ResultSet rs)
							throws SQLException {
						List<ImageCategory> categories = new ArrayList<ImageCategory>(
								10);
						while (rs.next()) {
							ImageCategory category = new ImageCategory();
							category.setId(rs.getString(FID));
							category.setName(rs.getString(FCATEGORYNAME));
							category.setCategoryType(parseCategoryType(rs
									.getString(FTYPE)));
							// The preset flag is true only when the row's owner is the preset user
							// id; the comparison is made on the preset id, so a null FUSERID gives
							// false.
							category.setPreset(IntegratedHelper.getPresetUserId().equals(
									rs.getString(FUSERID)));
							category.setOrder(rs.getInt(FORDERID));
							category.setParentId(rs.getString(FPARENTID));
							categories.add(category);
						}
						return categories;
					}
				});
	}

	/**
	 * 查询文件夹下面包含的子文件夹数目
	 */
	public int getCategoryCountByParentId(String categoryId) throws SQLException, AbstractIntegratedException{
		// COUNT always yields one row, so the handler normally reads the alias. The fallback of 0
		// covers an empty result set.
		String sql = "SELECT COUNT(1) CATEGORY_COUNT"
				+	 " FROM T_ABI_IMGLIB_CATEGORY WHERE FPARENTID = ?";
		Object[] params = new Object[] {categoryId};
		return dbExecutor.query(sql, params, new ResultHandler<Integer>() {

			@Override
			public Integer handle(ResultSet rs) throws SQLException {
				if (rs.next()){
					return rs.getInt("CATEGORY_COUNT");
				}
				return 0;
			}
		});
	}
	
	/**
	 * 创建或保存文件夹信息
	 * 
	 */
	public String saveOrUpdateCategory(String userId, ImageCategory category)
			throws SQLException, CategoryDuplicateNameException,
			AbstractIntegratedException {
		String categoryId = category.getId();
		int categoryOrder = category.getOrder();
		String categoryName = category.getName();
		// A root folder is stored with a single space as its parent id.
		// getCategoryByNameAndParentId maps a null parent the same way, so the duplicate lookup
		// and the stored row agree.
		String parentId = category.getParentId() == null ? " " : category.getParentId();
		CategoryTypeEnum categoryType = category.getCategoryTypeEnum();
		// Looks for a folder of the same type, name, parent and owner scope. Any hit, including
		// the folder being saved when its name is unchanged, leads to the exception below, so an
		// existing id only reaches updateCategory when the name is free under that parent.
		ImageCategory imageCategory = getCategoryByNameAndParentId(categoryType, categoryName, userId, parentId);
		if (imageCategory != null) {
			// For a gallery folder that already exists with a different order, the order is
			// written before the exception is thrown. A caller re-submitting an existing gallery
			// with order 5 over a stored order 3 therefore sees the order change to 5 despite the
			// error.
			if (imageCategory.isGallery() && imageCategory.getOrder() != categoryOrder){
				updateGalleryCategoryOrder(categoryOrder, imageCategory.getId());
			}
			throw new CategoryDuplicateNameException("Category Name Exist");
		} else {
			String fId = categoryId;
			// A non-empty id means the folder exists, and only its name and update date change.
			// Type, order and parent are left as stored.
			if(fId != null && !"".equals(fId)){
				updateCategory(categoryName, categoryId);
			}else{
				String createSql = "INSERT INTO T_ABI_IMGLIB_CATEGORY (FID,FUSERID,FNAME,FCREATEDATE,FUPDATEDATE,FORDERID,FTYPE,FPARENTID) VALUES(?,?,?,?,?,?,?,?)";
				Object[] params = new Object[8];
				// A new string id is generated for the category table and written back into the
				// passed category, so the caller's object carries the id after the insert.
				fId = dbExecutor.genStringId("T_ABI_IMGLIB_CATEGORY");
				category.setId(fId);
				params[0] = fId;
				params[1] = userId;
				params[2] = categoryName;
				// Creation and update dates are both set to the current time, from two separate
				// Date objects built in sequence.
				params[3] = new Date();
				params[4] = new Date();
				params[5] = categoryOrder;
				// The type's string code is what queries later compare against FTYPE; categoryType
				// must be non-null here, or getType fails.
				params[6] = categoryType.getType();
				params[7] = parentId;
				dbExecutor.execute(createSql, params);
			}
			return fId;
		}

	}

	/**
	 * 保存新文件夹信息
	 * 
	 */
	public String saveCategory(String userId, ImageCategory category)
			throws SQLException, AbstractIntegratedException {
		// Unlike saveOrUpdateCategory, no duplicate-name check is made, so two folders with the
		// same name and parent can result. The category's type must be set, since
		// getCategoryTypeEnum().getType() is called unconditionally.
		String categoryName = category.getName();
		int categoryOrder = category.getOrder();
		String parentId = category.getParentId() == null ? " " : category.getParentId();
		String createSql = "INSERT INTO T_ABI_IMGLIB_CATEGORY (FID,FUSERID,FNAME,FCREATEDATE,FUPDATEDATE,FORDERID,FTYPE,FPARENTID) VALUES(?,?,?,?,?,?,?,?)";
		Object[] params = new Object[8];
		// The generated id is set on the caller's category as well as being returned.
		String fId = dbExecutor.genStringId("T_ABI_IMGLIB_CATEGORY");
		category.setId(fId);
		params[0] = fId;
		params[1] = userId;
		params[2] = categoryName;
		params[3] = new Date();
		params[4] = new Date();
		params[5] = categoryOrder;
		params[6] = category.getCategoryTypeEnum().getType();
		params[7] = parentId;
		dbExecutor.execute(createSql, params);
		return fId;
	}

	/**
	 * 根据图库或文件夹的名字查询其ID;
	 */
	public String getCategoryIdByName(String categoryName, boolean isPublic,
			String userId) throws AbstractIntegratedException, SQLException {
		// categoryName may be a full path such as "A/B"; it is resolved level by level through
		// getCategoryByFullName, and null is returned when any level is missing.
		ImageCategory imageCategory = getCategoryByFullName(isPublic,
				categoryName, userId);
		return imageCategory == null ? null : imageCategory.getId();
	}

	/**
	 * 更新文件夹
	 */
	public void updateCategory(String newCategoryName, String categoryId)
			throws SQLException, AbstractIntegratedException {
		// Only the name and update date change; duplicate checks are the caller's job, as done in
		// saveOrUpdateCategory.
		String sql = "UPDATE T_ABI_IMGLIB_CATEGORY SET FNAME = ?, FUPDATEDATE = ? WHERE FID = ?";
		Object[] params = new Object[3];
		params[0] = newCategoryName;
		params[1] = new Date();
		params[2] = categoryId;
		dbExecutor.execute(sql, params);
	}

	/**
	 * 更新文件夹排序
	 * 
	 */
	public void updateGalleryCategoryOrder(int categoryOrder, String categoryId)
			throws SQLException, AbstractIntegratedException {
		// Sets one folder's order; updateImageCategoryForOrder does the same for many folders in
		// one batch.
		String sql = "UPDATE T_ABI_IMGLIB_CATEGORY SET FORDERID = ?, FUPDATEDATE = ? WHERE FID=?";
		Object[] params = new Object[3];
		params[0] = categoryOrder;
		params[1] = new Date();
		params[2] = categoryId;
		dbExecutor.execute(sql, params);
	}

	/**
	 * 根据fId查找文件夹
	 * 
	 */
	public ImageCategory getCategoryByFid(final String fid)
			throws AbstractIntegratedException, SQLException {
		// Returns null when no row matches, and callers such as getFullCategoryNameById
		// dereference the result directly.
		String sql = "SELECT FID, FNAME, FTYPE, FUSERID, FORDERID, FPARENTID" + " FROM T_ABI_IMGLIB_CATEGORY"
				+ " WHERE FID = ?";
		Object[] param = new Object[] { fid };
		return dbExecutor.query(sql, param, new ResultHandler<ImageCategory>() {

			@Override
			public ImageCategory handle(ResultSet rs) throws SQLException {
				ImageCategory imageCategory = null;
				// Loops over every row, so if several rows shared the id the last one read would
				// be returned.
				while (rs.next()) {
					String userId = rs.getString(FUSERID);
					imageCategory = new ImageCategory();
					imageCategory.setCategoryType(parseCategoryType(rs.getString(FTYPE)));
					// The id is taken from the argument rather than the row, which is why fid is
					// final for use in this handler.
					imageCategory.setId(fid);
					imageCategory.setName(rs.getString(FCATEGORYNAME));
					imageCategory.setUserId(userId);
					imageCategory.setParentId(rs.getString(FPARENTID));
					imageCategory.setOrder(rs.getInt(FORDERID));
					// Here the row's user id is compared against the preset id, so this line
					// depends on FUSERID being non-null, unlike the reverse comparison used
					// elsewhere.
					imageCategory.setPreset(userId.equals(IntegratedHelper.getPresetUserId()));
				}
				return imageCategory;
			}
		});
	}

	/**
	 * 保存图片信息
	 * 
	 */
	public void saveImageInfo(ImageModel imageModel) throws SQLException,
			AbstractIntegratedException {
		// The image id is taken from the model as is, not generated here, so the caller must set
		// it before calling.
		String sql = "INSERT INTO T_ABI_IMGLIB_IMG_INFO "
				+ "(FID,FTHUMBNAILFILENAME,FCATEGORYID,FIMAGEFILENAME,FIMAGENAME,FUSERID,FUPLOADDATE,FIMAGEWIDTH,FIMAGEHEIGHT) VALUES (?,?,?,?,?,?,?,?,?)";
		Object[] params = new Object[9];
		params[0] = imageModel.getId();
		params[1] = imageModel.getThumbnailFileName();
		params[2] = imageModel.getCategoryId();
		params[3] = imageModel.getImageFileName();
		params[4] = imageModel.getImageName();
		params[5] = imageModel.getUserId();
		// The upload date is stamped now; the listing and search queries sort by it newest first.
		params[6] = new Date();
		params[7] = imageModel.getImageWidth();
		params[8] = imageModel.getImageHeight();
		dbExecutor.execute(sql, params);
	}
	
	/**
	 * 根据物理id标识查找文件夹名
	 */
	public String getCategoryNameByFid(final String fId) throws AbstractIntegratedException, SQLException{
		String sql = "SELECT FNAME FROM T_ABI_IMGLIB_CATEGORY WHERE FID = ?";
		Object[] params = new Object[] {fId};
		return dbExecutor.query(sql, params, new ResultHandler<String>() {

			@Override
			public String handle(ResultSet rs) throws SQLException {
				String categoryName = null;
				// Iterates every row and keeps the last name; with no match the result is null.
				while (rs.next()){
					categoryName = rs.getString(FCATEGORYNAME);
				}
				return categoryName;
			}
		});
	}
	
	/**
	 * 根据fId查找文件夹的父目录的id
	 * 
	 */
	public String getCategoryParentIdByFid(final String fId) 
			throws AbstractIntegratedException, SQLException {
		String sql = "SELECT FPARENTID FROM T_ABI_IMGLIB_CATEGORY WHERE FID = ?";
		Object[] params = new Object[] {fId};
		return dbExecutor.query(sql, params, new ResultHandler<String>() {

			@Override
			public String handle(ResultSet rs) throws SQLException {
				String parentId = null;
				// Returns the raw FPARENTID, which for a root folder is the stored single space
				// rather than null; deleteNoImageGalleryCategory relies on StringUtils.isBlank to
				// stop there.
				while(rs.next()){
					parentId = rs.getString(FPARENTID);
				}
				return parentId;
			}
		});
	}
	
	/**
	 * 更新图库或文件夹的排序
	 * 
	 * @param paramsList 
	 * 	List中Object[] containing 
	 * 	+ long orderId,Date updateDate,String fId
	 */
	public void updateImageCategoryForOrder (
			List<Object[]> paramsList) throws AbstractIntegratedException,
			SQLException {
		// Each Object[] in paramsList must hold, in this order, the new order value, the update
		// date and the folder FID, to match the three placeholders.
		String sql = "UPDATE T_ABI_IMGLIB_CATEGORY SET FORDERID = ?, FUPDATEDATE = ? WHERE FID=?";
		dbExecutor.executeBatch(sql, paramsList);
	}

	/**
	 * 查询所有(不含目录)图片
	 * 
	 */
	public List<ImageModel> getAllImage(String userId) throws SQLException, AbstractIntegratedException {
		// Null owner becomes PERSONAL in the overload, so only images in userId's own folders are
		// listed.
		return getAllImage(null, userId);
	}

	/**
	 * 查询所有(不含目录)图片 公共(共享|逻辑共享)图库或个人图库
	 * 
	 */
	public List<ImageModel> getAllImage(CategoryOwnerEnum owner, String userId) throws SQLException, AbstractIntegratedException {
		String sql;
		Object[] params;
		// For public owners the subquery picks folders of the two public types across all users,
		// and images are listed newest upload first.
		if (owner != null && owner.isPublic()) {
			sql = "SELECT TQII.FID , TQII.FTHUMBNAILFILENAME, TQII.FCATEGORYID, TQII.FIMAGEFILENAME, TQII.FIMAGENAME, TQII.FIMAGEWIDTH, TQII.FIMAGEHEIGHT, TQII.FUSERID"
					+ " FROM T_ABI_IMGLIB_IMG_INFO TQII"
					+ " WHERE TQII.FCATEGORYID IN"
					+ " (SELECT FID FROM T_ABI_IMGLIB_CATEGORY TQIC WHERE TQIC.FTYPE IN (?, ?))"
					+ " ORDER BY TQII.FUPLOADDATE DESC";
			List<String> ftypes = owner.getFtypeValues();
			params = new Object[] { ftypes.get(0), ftypes.get(1) };
		} else {
			CategoryOwnerEnum effectiveOwner = owner != null ? owner : CategoryOwnerEnum.PERSONAL;
			sql = "SELECT TQII.FID , TQII.FTHUMBNAILFILENAME, TQII.FCATEGORYID, TQII.FIMAGEFILENAME, TQII.FIMAGENAME, TQII.FIMAGEWIDTH, TQII.FIMAGEHEIGHT, TQII.FUSERID"
					+ " FROM T_ABI_IMGLIB_IMG_INFO TQII"
					+ " WHERE TQII.FCATEGORYID IN"
					+ " (SELECT FID FROM T_ABI_IMGLIB_CATEGORY TQIC WHERE TQIC.FUSERID = ? AND TQIC.FTYPE IN (?, ?))"
					+ " ORDER BY TQII.FUPLOADDATE DESC";
			List<String> ftypes = effectiveOwner.getFtypeValues();
			// Parameter order follows the placeholders: user id first, then the two type values.
			params = new Object[] { userId, ftypes.get(0), ftypes.get(1) };
		}
		return dbExecutor.query(sql, params,
				new ResultHandler<List<ImageModel>>() {

					@Override
					public List<ImageModel> handle(ResultSet rs)
							throws SQLException {
						List<ImageModel> imageInfos = new ArrayList<ImageModel>(
								10);
						while (rs.next()) {
							ImageModel imageInfo = new ImageModel();
							imageInfo.setCategoryId(rs.getString(FCATEGORYID));
							imageInfo.setId(rs.getString(FID));
							imageInfo.setImageFileName(rs
									.getString(FIMAGEFILENAME));
							// Each row triggers a file-system existence check on the stored image
							// file, so hasContent reports whether the file behind the row is
							// present. Large listings pay one check per image.
							boolean exists = FileFactory.newFileVisitor(
									PersistentFileType.IMAGE_LIBRARY,
									imageInfo.getImageFileName()).exists();
							imageInfo.setHasContent(exists);
							imageInfo.setImageName(rs.getString(FIMAGENAME));
							imageInfo.setThumbnailFileName(rs.getString(FTHUMBNAILFILENAME));
							imageInfo.setImageWidth(rs.getInt(FIMAGEWIDTH));
							imageInfo.setImageHeight(rs.getInt(FIMAGEHEIGHT));
							imageInfo.setPreset(IntegratedHelper.getPresetUserId().equals(
									rs.getString(FUSERID)));
							imageInfos.add(imageInfo);
						}
						return imageInfos;
					}
				});
	}
	
	/**
	 * 查找某一文件夹下的所有图片
	 */
	public List<ImageModel> getAllImageByCategoryId(String categoryId) throws SQLException, AbstractIntegratedException {
		// Lists only direct images of one folder, newest first; images in subfolders are not
		// included.
		String sql = "SELECT FID, FTHUMBNAILFILENAME, FCATEGORYID, FIMAGEFILENAME, FIMAGENAME, FIMAGEWIDTH, FIMAGEHEIGHT, FUSERID"
				  + " FROM T_ABI_IMGLIB_IMG_INFO WHERE FCATEGORYID=?"
				  + " ORDER BY FUPLOADDATE DESC";
		Object[] params = new Object[] { categoryId };
		return dbExecutor.query(sql, params,new ResultHandler<List<ImageModel>>() {

					@Override
					public List<ImageModel> handle(ResultSet rs)
							throws SQLException {
						List<ImageModel> imageInfos = new ArrayList<ImageModel>(
								10);
						while (rs.next()) {
							ImageModel imageInfo = new ImageModel();
							imageInfo.setCategoryId(rs.getString(FCATEGORYID));
							imageInfo.setId(rs.getString(FID));
							imageInfo.setImageFileName(rs.getString(FIMAGEFILENAME));
							boolean exists = FileFactory.newFileVisitor(
									PersistentFileType.IMAGE_LIBRARY,
									imageInfo.getImageFileName()).exists();
							imageInfo.setHasContent(exists);
							imageInfo.setImageName(rs.getString(FIMAGENAME));
							imageInfo.setThumbnailFileName(rs.getString(FTHUMBNAILFILENAME));
							imageInfo.setImageWidth(rs.getInt(FIMAGEWIDTH));
							imageInfo.setImageHeight(rs.getInt(FIMAGEHEIGHT));
							imageInfo.setPreset(IntegratedHelper.getPresetUserId().equals(
									rs.getString(FUSERID)));
							imageInfos.add(imageInfo);
						}
						return imageInfos;
					}
				});
	}

	/**
	 * 查询文件夹内包含图片的数目
	 */
	public int getImageCountByCategoryId(String categoryId) throws SQLException, AbstractIntegratedException{
		// Counts direct images only; deleteNoImageGalleryCategory combines it with the
		// child-folder count to decide whether a folder is empty.
		String sql = "SELECT COUNT(1) IMG_COUNT FROM T_ABI_IMGLIB_IMG_INFO WHERE FCATEGORYID=?";
		Object[] params = new Object[] {categoryId};
		return dbExecutor.query(sql, params, new ResultHandler<Integer>() {

			@Override
			public Integer handle(ResultSet rs) throws SQLException {
				if(rs.next()){
					return rs.getInt("IMG_COUNT");
				}
				return 0;
			}
		});
	}
	
	/**
	 * 根据文件夹标识查找所有预置图片
	 * 
	 */
	public List<ImageModel> getAllPresetImageOfCategory(String categoryId) throws SQLException, AbstractIntegratedException {
		String sql = "SELECT FID, FTHUMBNAILFILENAME, FCATEGORYID, FIMAGEFILENAME, FIMAGENAME, FIMAGEWIDTH, FIMAGEHEIGHT, FUSERID "
			      + "FROM T_ABI_IMGLIB_IMG_INFO WHERE FCATEGORYID=? AND FUSERID=? ORDER BY FIMAGENAME";
		// The preset user id is bound as the second parameter, so only preset-owned images in the
		// folder are returned, ordered by display name.
		Object[] params = new Object[] { categoryId, IntegratedHelper.getPresetUserId() };
		return dbExecutor.query(sql, params, new ResultHandler<List<ImageModel>>() {

					@Override
					public List<ImageModel> handle(ResultSet rs)
							throws SQLException {
						List<ImageModel> imageInfos = new ArrayList<ImageModel>(
								10);
						while (rs.next()) {
							ImageModel imageInfo = new ImageModel();
							imageInfo.setCategoryId(rs.getString(FCATEGORYID));
							imageInfo.setId(rs.getString(FID));
							imageInfo.setImageFileName(rs
									.getString(FIMAGEFILENAME));
							boolean exists = FileFactory.newFileVisitor(
									PersistentFileType.IMAGE_LIBRARY,
									imageInfo.getImageFileName()).exists();
							imageInfo.setHasContent(exists);
							imageInfo.setImageName(rs.getString(FIMAGENAME));
							imageInfo.setThumbnailFileName(rs.getString(FTHUMBNAILFILENAME));
							imageInfo.setImageWidth(rs.getInt(FIMAGEWIDTH));
							imageInfo.setImageHeight(rs.getInt(FIMAGEHEIGHT));
							// Preset is set to true without reading FUSERID, since the WHERE
							// clause already limits rows to the preset user.
							imageInfo.setPreset(true);
							imageInfos.add(imageInfo);
						}
						return imageInfos;
					}
				});
	}
	
	/**
	 * 是否存在该图片
	 * + 如果私有图库不存在该图片 => 抛exception
	 * + 如果私有图库存在该图片   => 不理
	 * + 如果公共图库存在该图片   => 不理
	 * + 如果公共图库不存在该图片 => 抛exception
	 */
	public void checkImageExist(String imageId, boolean isPublic, String userId) throws AbstractIntegratedException, SQLException, ImageNotFoundException {
		// A missing image always fails; the public case stops here, so any existing image passes
		// when isPublic is true.
		ImageModel image = getImageById(imageId);
		if (image == null) { 
			throw new ImageNotFoundException();
		}
		// For a private library the image must also belong to userId. Another user's image id
		// yields the same not-found exception as a missing one.
		if (!isPublic && !userId.equals(image.getUserId())) {
			throw new ImageNotFoundException();
		}
	}
	
	/**
	 * 删除图片
	 * 
	 */
	public void deleteImage(String imageId) throws SQLException, AbstractIntegratedException {
		// Deletes by id alone, with no owner check; the two-argument overload below adds one.
		String sql = "DELETE FROM T_ABI_IMGLIB_IMG_INFO WHERE FID=?";
		Object[] params = new Object[]{imageId};
		dbExecutor.execute(sql, params);
	}

	/**
	 * 选择性删除图片
	 * 
	 */
	public void deleteImage(String imageId, String userId) throws SQLException, AbstractIntegratedException {
		// When userId does not own the image, no row matches and the statement deletes nothing,
		// without an error.
		String sql = "DELETE FROM T_ABI_IMGLIB_IMG_INFO WHERE FID=? AND FUSERID=?";
		Object[] params = new Object[]{imageId,userId};
		dbExecutor.execute(sql, params);
	}

	/**
	 * 移动图片到文件夹
	 */
	public void moveImage(String imageName, String imageId, String groupId)
			throws SQLException, AbstractIntegratedException, ImageDuplicateNameException {
		// The name check runs against the target folder groupId before the move. An image named
		// "a.png" cannot be moved into a folder that already has an "a.png", so the update below
		// never runs in that case.
		boolean bDuplicate = checkImageNameDuplicate(imageName, groupId);
		if (bDuplicate) {
			throw new ImageDuplicateNameException("Image name exist.");
		}

		String sql = "UPDATE T_ABI_IMGLIB_IMG_INFO SET FCATEGORYID = ? WHERE FID = ?";
		Object[] params = new Object[2];
		params[0] = groupId;
		params[1] = imageId;
		dbExecutor.execute(sql, params);
	}
	
	/**
	 * 重命名图片,确保图片名在同目录内不重复
	 */
	public void renameImage(String imageName, String imageId, String categoryId)
			throws AbstractIntegratedException, SQLException, ImageDuplicateNameException {
		// The check runs against categoryId, so the caller must pass the image's current folder
		// for the rule to hold. An image whose name already equals imageName in that folder,
		// itself included, also counts as a duplicate.
		boolean bDuplicate = checkImageNameDuplicate(imageName, categoryId);
		if (bDuplicate) {
			throw new ImageDuplicateNameException("Image name exist.");
		}
		
		String sql = "UPDATE T_ABI_IMGLIB_IMG_INFO SET FIMAGENAME = ? WHERE FID = ?";
		Object[] params = new Object[2];
		params[0] = imageName;
		params[1] = imageId;
		dbExecutor.execute(sql, params);
	}
	
	/**
	 * 更新图片的实体文件名、尺寸和缩略图文件名
	 */
	public void updateImageFileNameAndSizeById(ImageModel image) throws AbstractIntegratedException, SQLException {
		// The placeholder order is file name, width, height, thumbnail, then id, matching the
		// array built below.
		String sql = "UPDATE T_ABI_IMGLIB_IMG_INFO SET FIMAGEFILENAME = ?, FIMAGEWIDTH = ?, FIMAGEHEIGHT = ?, FTHUMBNAILFILENAME = ? WHERE FID = ?";
		Object[] params = new Object[] {
				image.getImageFileName(), image.getImageWidth(),
				image.getImageHeight(), image.getThumbnailFileName(), image.getId() };
		dbExecutor.execute(sql, params);
	}
	
	/**
	 * 图片同名检查
	 */
	public boolean checkImageNameDuplicate(String imageName, String categoryId)
			throws AbstractIntegratedException, SQLException {
		// True as soon as one row has this display name in this folder; names in other folders do
		// not count.
		String sql = "SELECT FID FROM T_ABI_IMGLIB_IMG_INFO WHERE FIMAGENAME = ? AND FCATEGORYID = ?";
		Object[] params = new Object[] { imageName, categoryId };
		return dbExecutor.query(sql, params, new ResultHandler<Boolean>() {

			@Override
			public Boolean handle(ResultSet rs) throws SQLException {
				return rs.next();
			}

		});
	}
	

	/**
	 * 根据图片ID查找图片
	 */
	public ImageModel getImageById(String id)
			throws AbstractIntegratedException, SQLException {
		// Width and height are not selected, so the returned model leaves them at their defaults;
		// callers needing size use getImageDetail or getImageSize.
		String sql = "SELECT FID, FCATEGORYID, FIMAGEFILENAME, FIMAGENAME, FTHUMBNAILFILENAME, FUSERID "
				+ "FROM T_ABI_IMGLIB_IMG_INFO WHERE FID = ?";
		Object[] params = new Object[] { id };
		return dbExecutor.query(sql, params, new ResultHandler<ImageModel>() {

			@Override
			public ImageModel handle(ResultSet rs) throws SQLException {
				ImageModel imageModel = null;
				if (rs.next()) {
					imageModel = new ImageModel();
					imageModel.setId(rs.getString(FID));
					imageModel.setImageName(rs.getString(FIMAGENAME));
					imageModel.setImageFileName(rs.getString(FIMAGEFILENAME));
					imageModel.setCategoryId(rs.getString(FCATEGORYID));
					imageModel.setThumbnailFileName(rs.getString(FTHUMBNAILFILENAME));
					// The owner id is loaded because checkImageExist compares it against the
					// requesting user.
					imageModel.setUserId(rs.getString(FUSERID));
				}
				return imageModel;
			}
		});
	}

	/**
	 * 根据图片名和目录id查找图片
	 */
	public ImageModel getImageByCategoryIdAndName(String imageName,
			String categoryId) throws AbstractIntegratedException, SQLException {
		// Only id, name, file name and folder id are copied into the model; thumbnail and size are
		// selected but not set.
		String sql = "SELECT FID, FTHUMBNAILFILENAME, FCATEGORYID, FIMAGEFILENAME, FIMAGENAME, FIMAGEWIDTH, FIMAGEHEIGHT"
				+ " FROM T_ABI_IMGLIB_IMG_INFO WHERE FIMAGENAME = ? AND FCATEGORYID = ?";
		Object[] params = new Object[] { imageName, categoryId };
		return dbExecutor.query(sql, params, new ResultHandler<ImageModel>() {

			@Override
			public ImageModel handle(ResultSet rs) throws SQLException {
				ImageModel imageModel = null;
				if(rs.next()){
					imageModel = new ImageModel();
					imageModel.setId(rs.getString(FID));
					imageModel.setImageName(rs.getString(FIMAGENAME));
					imageModel.setImageFileName(rs.getString(FIMAGEFILENAME));
					imageModel.setCategoryId(rs.getString(FCATEGORYID));
				}
				return imageModel;
			}
		});
	}
	
	/**
	 * 根据图片Id批量查询图片信息
	 * 
	 * @param sqlSplit idList
	 * 
	 * @return 包含图片信息的picture的list
	 */
	public List<Picture> getImagesAndIsPublicByIds(List<String> sqlSplit)
			throws AbstractIntegratedException, SQLException {
		// The IN condition is sized to the id count, and the ids are bound in list order by
		// getImagesAndIsPublicBySql.
		InSqlConditionBuilder inSqlConditionBuilder = new InSqlConditionBuilder(
				sqlSplit.size());
		String inSql = inSqlConditionBuilder.build("TQII.FID");
		// A LEFT JOIN keeps images whose folder row is missing; their type, folder name and order
		// then come back null.
		String sql = "SELECT TQIC.FTYPE, TQII.FID , TQII.FCATEGORYID, TQII.FIMAGEFILENAME, TQII.FIMAGENAME, TQIC.FNAME,"
				+ " TQII.FUSERID, TQIC.FORDERID"
				+ " FROM T_ABI_IMGLIB_IMG_INFO TQII"
				+ " LEFT JOIN T_ABI_IMGLIB_CATEGORY TQIC ON TQIC.FID = TQII.FCATEGORYID"
				+ " WHERE " + inSql;
		return getImagesAndIsPublicBySql(sql, sqlSplit);
	}

	/**
	 * 根据图片文件名查询图片信息
	 * 
	 * @param sqlSplit 
	 * 			图片文件名集合
	 * 
	 * @return 包含图片信息的picture的list
	 */
	public List<Picture> getImagesAndIsPublicByFileNames(Set<String> sqlSplit)
			throws AbstractIntegratedException, SQLException {
		// Same shape as the id-based lookup, but matching stored image file names; the set's
		// iteration order is the binding order.
		InSqlConditionBuilder inSqlConditionBuilder = new InSqlConditionBuilder(
				sqlSplit.size());
		String inSql = inSqlConditionBuilder.build("TQII.FIMAGEFILENAME");
		String sql = "SELECT TQIC.FTYPE, TQII.FID , TQII.FCATEGORYID, TQII.FIMAGEFILENAME, TQII.FIMAGENAME, TQIC.FNAME, TQII.FUSERID, TQIC.FORDERID"
				+ " FROM T_ABI_IMGLIB_IMG_INFO TQII"
				+ " LEFT JOIN T_ABI_IMGLIB_CATEGORY TQIC ON TQIC.FID = TQII.FCATEGORYID"
				+ " WHERE " + inSql;
		return getImagesAndIsPublicBySql(sql, sqlSplit);
	}
	
	/**
	 * Shared by both batch lookups. First each joined row is mapped to a Picture, then each
	 * picture's folder name and order are replaced with full paths. Every path walk costs one
	 * query per ancestor, per picture.
	 */
	private List<Picture> getImagesAndIsPublicBySql(String sql,
			Collection<String> params) throws AbstractIntegratedException,
			SQLException {
		List<Picture> pictures = dbExecutor.query(sql, params.toArray(),
				new ResultHandler<List<Picture>>() {

					@Override
					public List<Picture> handle(ResultSet rs)
							throws SQLException {
						List<Picture> pictures = new ArrayList<Picture>(10);
						Picture picture = null;
						while (rs.next()) {
							picture = new Picture();
							picture.setCategoryId(rs.getString(FCATEGORYID));
							picture.setCategoryName(rs.getString(FCATEGORYNAME));
							// The Picture id is set to the image file name, not to the row's FID.
							picture.setId(rs.getString(FIMAGEFILENAME));
							picture.setImageName(rs.getString(FIMAGENAME));
							String userId = rs.getString(FUSERID);
							String strType = rs.getString(FTYPE);
							CategoryTypeEnum categoryType = parseCategoryType(strType);
							// The folder type picks the namespace. A null type cannot occur
							// because parseCategoryType defaults to PRIVATE, so an image without a
							// folder gets the user namespace.
							String nameSpace = getNameSpaceByType(categoryType);
							// Images owned by the preset user always get the system namespace,
							// whatever their folder type.
							nameSpace = IntegratedHelper.getPresetUserId().equals(userId) ? NameSpace.system.toPersistance() : nameSpace;
							picture.setNameSpace(nameSpace);
							picture.setOrderId(rs.getString(FORDERID));
							pictures.add(picture);
						}
						return pictures;
					}
				});

		String categoryId = null;
		for (Picture picture : pictures) {
			categoryId = picture.getCategoryId();
			// Pictures whose folder id is empty keep the values from the join. Otherwise the name
			// becomes the full path such as "Root/Sub" and the order its matching path such as
			// "2/5".
			if (!categoryId.isEmpty()) {
				Map<String, String> categoryNameAndOrderId = getFullCategoryNameAndOrderById(categoryId);
				picture.setOrderId(categoryNameAndOrderId.get(FORDERID));
				picture.setCategoryName(categoryNameAndOrderId.get(FCATEGORYNAME));
			}
		}

		return pictures;
	}
	
	/**
	 * Maps each of the four listed folder types to its namespace string; null or any other
	 * constant gives null.
	 */
	private String getNameSpaceByType(CategoryTypeEnum categoryType) {
		if (categoryType == null) {
			return null;
		}
		switch (categoryType) {
			case PRIVATE:
				// 个人图库
				return NameSpace.user.toPersistance();
			case PUBLIC:
				// 公共图库
				return NameSpace.common.toPersistance();
			case PRIVATEGALLERY:
				// 个人相册
				return NameSpace.gallery_user.toPersistance();
			case PUBLICGALLERY:
				// 公共相册
				return NameSpace.gallery_common.toPersistance();
			default: return null;
		}
	}
	
	/**
	 * 根据目录id查询所在目录完整名称
	 * 
	 */
	public String getFullCategoryNameById(String fId)
			throws AbstractIntegratedException, SQLException {
		// Starts from the folder's own name and prepends each ancestor's name plus "/", one
		// getCategoryByFid call per level.
		ImageCategory imageCategory = getCategoryByFid(fId);
		String parentId = imageCategory.getParentId();
		StringBuilder fullCategoryName = new StringBuilder(imageCategory.getName());
		// Stops once the parent id is blank, which is how a root's single-space parent ends the
		// walk. For Leaf under Mid under Top, the builder goes "Leaf", then "Mid/Leaf", then
		// "Top/Mid/Leaf".
		while(StringUtils.isNotBlank(parentId)){
			imageCategory = getCategoryByFid(parentId);
			fullCategoryName.insert(0, imageCategory.getName() + "/");
			parentId = imageCategory.getParentId();
		}
		return fullCategoryName.toString();
	}
	
	/**
	 * 根据目录id查询目录完整名称跟完整排序
	 * 
	 */
	public Map<String, String> getFullCategoryNameAndOrderById(String fId)
			throws AbstractIntegratedException, SQLException {
		// Builds the name path and the order path in step, so both have the same number of
		// segments. If Top has order 1, Mid 4 and Leaf 2, the map holds FNAME → "Top/Mid/Leaf" and
		// FORDERID → "1/4/2".
		Map<String, String> map = new HashMap<>(2);
		ImageCategory imageCategory = getCategoryByFid(fId);
		String parentId = imageCategory.getParentId();
		StringBuilder fullOrderId = new StringBuilder(String.valueOf(imageCategory.getOrder()));
		StringBuilder fullCategoryName = new StringBuilder(imageCategory.getName());
		while(StringUtils.isNotBlank(parentId)){
			imageCategory = getCategoryByFid(parentId);
			// Orders are prepended exactly like names, so segment positions in the two strings
			// correspond level for level.
			fullOrderId.insert(0, imageCategory.getOrder() + "/");
			fullCategoryName.insert(0, imageCategory.getName() + "/");
			parentId = imageCategory.getParentId();
		}
		map.put(FCATEGORYNAME, String.valueOf(fullCategoryName));
		map.put(FORDERID, String.valueOf(fullOrderId));
		return map;
	}
	
	/**
	 * 从指定文件夹起逐级向上删除不含图片和子文件夹的文件夹
	 */
	public void deleteNoImageGalleryCategory(String categoryId)
			throws AbstractIntegratedException, SQLException {
		// Both counts are taken for the starting folder before the loop, so a folder holding
		// images or subfolders is left untouched and nothing is deleted.
		String parentId = categoryId;
		int imageCount = getImageCountByCategoryId(categoryId);
		int categoryCount = getCategoryCountByParentId(parentId);
		while(imageCount == 0 && categoryCount == 0){
			categoryId = parentId;
			// The parent id must be read before the delete, because once the row is gone it can no
			// longer be looked up.
			parentId = getCategoryParentIdByFid(categoryId);
			deleteCategory(categoryId);
			// A blank parent means the deleted folder was a root, so the walk ends there.
			if (StringUtils.isBlank(parentId)) {
				break;
			}
			// The parent's counts are taken after its child was deleted, so a parent whose only
			// content was that child now counts as empty. For an empty C under an otherwise empty
			// B under A holding images, C and then B are removed and A is kept.
			imageCount = getImageCountByCategoryId(parentId);
			categoryCount = getCategoryCountByParentId(parentId);
		}
		
	}
	/**
	 * 根据图片文件名查询图片目录名
	 * @param imageFileName 图片文件名
	 * @return 无论有无父目录，都返回当前目录名
	 */
	public String getCategoryName(String imageFileName)
			throws AbstractIntegratedException, SQLException {
		// Returns only the immediate folder name, not the full path. If several image rows share
		// the file name, only the first row's folder name is used.
		String sql = "SELECT TTIC.FNAME FROM T_ABI_IMGLIB_CATEGORY TTIC" +
				" WHERE FID IN (SELECT TTII.FCATEGORYID " +
				"FROM T_ABI_IMGLIB_IMG_INFO TTII WHERE FIMAGEFILENAME = ?)";
		Object[] param = new Object[] {imageFileName};
		return dbExecutor.query(sql, param, new ResultHandler<String>() {

			@Override
			public String handle(ResultSet rs) throws SQLException {
				String categoryName = null;
				if(rs.next()){
					categoryName = rs.getString(FCATEGORYNAME);
				}
				return categoryName;
			}
		});
	}
	
	/**
	 * 根据图片文件名查询ImageModel
	 * @deprecated
	 * 
	 */
	@Deprecated
	public ImageModel loadImageModel(String imageFileName) throws AbstractIntegratedException, SQLException{
		// Only the display name is filled in; null is returned when no image has this file name.
		String sql = "SELECT FIMAGENAME FROM T_ABI_IMGLIB_IMG_INFO WHERE FIMAGEFILENAME = ?";
		Object[] params = new Object[] {imageFileName};
		return dbExecutor.query(sql, params, new ResultHandler<ImageModel>() {
			
			@Override
			public ImageModel handle(ResultSet rs) throws SQLException {
				ImageModel imageModel = null;
				if (rs.next()){
					imageModel = new ImageModel();
					imageModel.setImageName(rs.getString(FIMAGENAME));
				}				
				return imageModel;
			}
		});
	}
	
	/**
	 * 根据图片文件名获取图片大小
	 */
	public Map<String, Object> getImageSize(String imageFileName) 
			throws AbstractIntegratedException, SQLException {
		String sql = "SELECT FIMAGEWIDTH, FIMAGEHEIGHT, FIMAGENAME"
				+ " FROM T_ABI_IMGLIB_IMG_INFO WHERE FIMAGEFILENAME = ?";
		Object[] params = new Object[] { imageFileName };
		return dbExecutor.query(sql, params, new ResultHandler<Map<String,Object>>() {

			@Override
			public Map<String, Object> handle(ResultSet rs) throws SQLException {
				// Returns an empty map, not null, when the file name is unknown, so callers must
				// check for the keys.
				Map<String, Object> imageSize = new HashMap<>();
				if (rs.next()) {
					imageSize.put("imageWidth", rs.getInt(FIMAGEWIDTH));
					imageSize.put("imageHeight", rs.getInt(FIMAGEHEIGHT));
					imageSize.put("imageName", rs.getString(FIMAGENAME));
				}
				return imageSize;
			}
		});
	}
	
	/**
	 * 查询所有预置图片
	 */
	public List<ImageModel> getAllPresetImage() 
			throws AbstractIntegratedException, SQLException {
		// Returns all preset-owned images across folders; hasContent and preset are not set on
		// these models.
		String sql = "SELECT FID, FTHUMBNAILFILENAME, FCATEGORYID, FIMAGEFILENAME, FIMAGENAME, FIMAGEWIDTH, FIMAGEHEIGHT"
				   + " FROM T_ABI_IMGLIB_IMG_INFO WHERE FUSERID=?";
		Object[] params = new Object[] { IntegratedHelper.getPresetUserId() };
		return dbExecutor.query(sql, params,
				new ResultHandler<List<ImageModel>>() {

					@Override
					public List<ImageModel> handle(ResultSet rs)
							throws SQLException {
						List<ImageModel> imageInfos = new ArrayList<ImageModel>(
								10);
						while (rs.next()) {
							ImageModel imageInfo = new ImageModel();
							imageInfo.setCategoryId(rs.getString(FCATEGORYID));
							imageInfo.setId(rs.getString(FID));
							imageInfo.setImageFileName(rs.getString(FIMAGEFILENAME));
							imageInfo.setImageName(rs.getString(FIMAGENAME));
							imageInfo.setThumbnailFileName(rs.getString(FTHUMBNAILFILENAME));
							imageInfo.setImageWidth(rs.getInt(FIMAGEWIDTH));
							imageInfo.setImageHeight(rs.getInt(FIMAGEHEIGHT));
							imageInfos.add(imageInfo);
						}
						return imageInfos;
					}
				});
	}

	/**
	 * 根据图片文件名加载ImageModel
	 */
	public ImageModel getImageModelByImageFileName(String imageFileName) 
			throws AbstractIntegratedException, SQLException{
		// Looks up an image by stored file name rather than by id; only the first matching row is
		// used.
		String sql = "SELECT FID, FUSERID, FCATEGORYID, FIMAGENAME, FIMAGEWIDTH, FIMAGEHEIGHT, FIMAGEFILENAME, FTHUMBNAILFILENAME"
				   + " FROM T_ABI_IMGLIB_IMG_INFO WHERE FIMAGEFILENAME = ?";
		Object[] params = new Object[] {imageFileName};
		return dbExecutor.query(sql, params, new ResultHandler<ImageModel>() {
			
			@Override
			public ImageModel handle(ResultSet rs) throws SQLException {
				ImageModel imageModel = null;
				if (rs.next()){
					imageModel = new ImageModel();
					imageModel.setId(rs.getString(FID));
					imageModel.setCategoryId(rs.getString(FCATEGORYID));
					imageModel.setImageName(rs.getString(FIMAGENAME));
					imageModel.setImageFileName(rs.getString(FIMAGEFILENAME));
					// hasContent reflects whether the stored file is present in image-library
					// storage at call time.
					boolean exists = FileFactory.newFileVisitor(
							PersistentFileType.IMAGE_LIBRARY,
							imageModel.getImageFileName()).exists();
					imageModel.setHasContent(exists);
					imageModel.setThumbnailFileName(rs.getString(FTHUMBNAILFILENAME));
					// Width and height are selected but not copied into the model.
					imageModel.setPreset(IntegratedHelper.getPresetUserId().equals(rs.getString(FUSERID)));
				}				
				return imageModel;
			}
		});
	}
	
	/**
	 * 通过全路径查找图片
	 * 
	 */
	public String getImageFileNameByFullPath(boolean isPublic,
			String categoryName, String imageName, String userId)
			throws AbstractIntegratedException, SQLException {
		// The boolean overload resolves each path level against both library and gallery types of
		// the chosen side. A missing folder at any level gives null before the image query runs.
		ImageCategory imageCategory = getCategoryByFullName(isPublic,
				categoryName, userId);
		if (imageCategory == null) {
			return null;
		}
		Object[] param = new Object[2];
		param[0] = imageName;
		param[1] = imageCategory.getId();
		String sql = "SELECT IMAGE.FID, IMAGE.FCATEGORYID, IMAGE.FIMAGENAME, IMAGE.FIMAGEFILENAME"
				+ ", IMAGE.FTHUMBNAILFILENAME, IMAGE.FIMAGEWIDTH, IMAGE.FIMAGEHEIGHT"
				+ " FROM T_ABI_IMGLIB_IMG_INFO IMAGE"
				+ " WHERE IMAGE.FIMAGENAME = ? AND IMAGE.FCATEGORYID = ?";
		return dbExecutor.query(sql, param, new ResultHandler<String>() {

			@Override
			public String handle(ResultSet rs) throws SQLException {
				String imageFileName = null;
				if (rs.next()) {
					// Only the file name of the first match is returned; no match gives null.
					imageFileName = rs.getString(FIMAGEFILENAME);
				}
				return imageFileName;
			}
		});
	}
	
	/**
	 * 通过全路径查找图片
	 * 
	 */
	public String getImageFileNameByFullPath(CategoryTypeEnum categoryType,
			String categoryName, String imageName, String userId)
			throws AbstractIntegratedException, SQLException {
		// Resolves the path against exactly one folder type, unlike the boolean overload, which
		// accepts library and gallery types together.
		ImageCategory imageCategory = getCategoryByFullName(categoryType,
				categoryName, userId);
		if (imageCategory == null) {
			return null;
		}
		Object[] param = new Object[2];
		param[0] = imageName;
		param[1] = imageCategory.getId();
		String sql = "SELECT IMAGE.FID, IMAGE.FCATEGORYID, IMAGE.FIMAGENAME, IMAGE.FIMAGEFILENAME"
				+ ", IMAGE.FTHUMBNAILFILENAME, IMAGE.FIMAGEWIDTH, IMAGE.FIMAGEHEIGHT"
				+ " FROM T_ABI_IMGLIB_IMG_INFO IMAGE"
				+ " WHERE IMAGE.FIMAGENAME = ? AND IMAGE.FCATEGORYID = ?";
		return dbExecutor.query(sql, param, new ResultHandler<String>() {

			@Override
			public String handle(ResultSet rs) throws SQLException {
				String imageFileName = null;
				if (rs.next()) {
					imageFileName = rs.getString(FIMAGEFILENAME);
				}
				return imageFileName;
			}
		});
	}

	/**
	 * 根据目录名、图片名和用户加载ImageModel
	 * 
	 * @deprecated
	 */
	@Deprecated
	public ImageModel loadModelByImageNameAndCategoryName(String categoryName,
			String imageName, String userId)
			throws AbstractIntegratedException, SQLException {
		// Matches the folder by its own FNAME only, not by full path, so same-named folders at
		// different depths all qualify and the first row wins. The WHERE test on CATEGORY.FNAME
		// drops images without a folder despite the LEFT JOIN.
		String sql = "SELECT IMGINFO.FID, IMGINFO.FCATEGORYID, IMGINFO.FIMAGENAME, IMGINFO.FIMAGEWIDTH, IMGINFO.FIMAGEHEIGHT, IMGINFO.FIMAGEFILENAME, IMGINFO.FTHUMBNAILFILENAME"
				+ " FROM T_ABI_IMGLIB_IMG_INFO IMGINFO"
				+ " LEFT JOIN T_ABI_IMGLIB_CATEGORY CATEGORY ON IMGINFO.FCATEGORYID = CATEGORY.FID"
				+ " WHERE CATEGORY.FNAME = ? AND IMGINFO.FIMAGENAME = ? AND IMGINFO.FUSERID = ?";
		// The user filter applies to the image row's owner, not to the folder's.
		Object[] params = new Object[] { categoryName, imageName, userId };
		return dbExecutor.query(sql, params, new ResultHandler<ImageModel>() {

			@Override
			public ImageModel handle(ResultSet rs) throws SQLException {
				ImageModel imageModel = null;
				if (rs.next()) {
					imageModel = new ImageModel();
					imageModel.setId(rs.getString(FID));
					imageModel.setCategoryId(rs.getString(FCATEGORYID));
					imageModel.setImageName(rs.getString(FIMAGENAME));
					imageModel.setImageFileName(rs.getString(FIMAGEFILENAME));
					imageModel.setThumbnailFileName(rs
							.getString(FTHUMBNAILFILENAME));
				}
				return imageModel;
			}
		});
	}

	/**
	 * 根据图片名称文件名查询PathModel
	 */
	public PathModel getPathModel(String imageFileName)
			throws AbstractIntegratedException, SQLException {
		// The folder FID is selected so that the handler can stash it in groupName until it is
		// turned into a full path below.
		String sql = "SELECT IMGINFO.FIMAGENAME, CATEGORY.FID, CATEGORY.FNAME, CATEGORY.FTYPE, CATEGORY.FUSERID"
				+ " FROM T_ABI_IMGLIB_IMG_INFO IMGINFO"
				+ " LEFT JOIN T_ABI_IMGLIB_CATEGORY CATEGORY ON IMGINFO.FCATEGORYID = CATEGORY.FID"
				+ " WHERE IMGINFO.FIMAGEFILENAME = ?";
		Object[] params = new Object[] { imageFileName };
		final PathModel fullPathModel = dbExecutor.query(sql, params, new ResultHandler<PathModel>() {

			@Override
			public PathModel handle(ResultSet rs) throws SQLException {
				PathModel pathModel = null;
				if (rs.next()) {
					CategoryTypeEnum categoryType = parseCategoryType(rs.getString(FTYPE));
					String nameSpace = getNameSpaceByType(categoryType);
					// Preset-owned folders give the system namespace; other folders give the
					// namespace of their type, with unknown types treated as PRIVATE.
					nameSpace = IntegratedHelper.getPresetUserId().equals(rs.getString(FUSERID)) ? NameSpace.system.toPersistance() : nameSpace;
					pathModel = new PathModel();
					pathModel.setNameSpace(nameSpace);
					pathModel.setName(rs.getString(FIMAGENAME));
					pathModel.setGroupName(rs.getString(FID));
				}
				return pathModel;
			}
		});
		if (fullPathModel != null){
			// Replaces the stashed folder id with the slash-joined path from root to folder, so
			// groupName holds an id only between the query and this line.
			fullPathModel.setGroupName(getFullCategoryNameById(fullPathModel.getGroupName()));
		}
		return fullPathModel;
	}

	/**
	 * 获取规定名称的完整图库或目录
	 */
	public ImageCategory getCategoryByFullName(boolean isPublic, String categoryFullName, String userId) throws AbstractIntegratedException, SQLException {
		ImageCategory imageCategory = null;
		// A blank path yields null without touching the database.
		if (StringUtils.isBlank(categoryFullName)) {
			return imageCategory;
		}
		String categoryId = null;
		// The path is split on '/', and each name is looked up under the previous level's id. The
		// first level uses a null parent, which getCategoryByNameAndParentId maps to the root's
		// single space.
		List<String> categoryNames = Arrays.asList(StringUtils.split(categoryFullName, '/'));
		int length = categoryNames.size();
		for (int index = 0; index < length; index++) {
			imageCategory = getCategoryByNameAndParentId(isPublic, categoryNames.get(index), userId, categoryId);
			// A missing name at any level ends the walk with null, so "A/X/C" returns null when X
			// does not exist under A.
			if (imageCategory == null) {
				return null;
			}
			categoryId = imageCategory.getId();
		}
		return imageCategory;
	}
	
	/**
	 * 获取规定名称的完整图库或目录
	 */
	public ImageCategory getCategoryByFullName(CategoryTypeEnum categoryType, String categoryFullName, String userId)
			throws AbstractIntegratedException, SQLException {
		ImageCategory imageCategory = null;
		if (StringUtils.isBlank(categoryFullName)) {
			return imageCategory;
		}
		String categoryId = null;
		List<String> categoryNames = Arrays.asList(StringUtils.split(categoryFullName, '/'));
		int length = categoryNames.size();
		for (int index = 0; index < length; index++) {
			imageCategory = getCategoryByNameAndParentId(categoryType, categoryNames.get(index), userId, categoryId);
			if(imageCategory == null){
				return null;
			}else{
				categoryId = imageCategory.getId();
			}
		}
		return imageCategory;
	}

	/**
	 * 获取图库或者目录
	 */
	public ImageCategory getCategoryByNameAndParentId(CategoryTypeEnum categoryType, String categoryName, String userId, String parentId)
			throws AbstractIntegratedException, SQLException {
		String sql = null;
		// Decides whose folders are searched. The preset user and all private types search the
		// caller's own folders; other users searching a public type search folders not owned by
		// the preset user.
		boolean isPreset = IntegratedHelper.getPresetUserId().equals(userId);
		Object[] param = new Object[4];
		param[0] = categoryType.getType();
		param[1] = categoryName;
		// A null parent becomes the single space stored for roots, so passing null looks up
		// top-level folders.
		param[2] = parentId == null ? " ": parentId;
		if (!isPreset && categoryType.isPublic()) { //假如当前用户非预置用户并且是共用图库，则查询非预置用户下面的该类型图库
			param[3] = IntegratedHelper.getPresetUserId();
			sql = "SELECT FID, FNAME, FUSERID, FORDERID, FTYPE, FPARENTID, FORDERID FROM T_ABI_IMGLIB_CATEGORY WHERE FTYPE=? AND FNAME=? AND FPARENTID = ? AND FUSERID<>?";
		} else {
			param[3] = userId;
			sql = "SELECT FID, FNAME, FUSERID, FORDERID, FTYPE, FPARENTID, FORDERID FROM T_ABI_IMGLIB_CATEGORY WHERE FTYPE=? AND FNAME=? AND FPARENTID = ? AND FUSERID=?";
		}
		
		return dbExecutor.query(sql, param, new ResultHandler<ImageCategory>() {

			@Override
			public ImageCategory handle(ResultSet rs) throws SQLException {
				ImageCategory category = null;
				// Only the first matching row is returned, and null when none match.
				if (rs.next()) {
					category = new ImageCategory();
					category.setId(rs.getString(FID));
					category.setName(rs.getString(FCATEGORYNAME));
					category.setOrder(rs.getInt(FORDERID));
					category.setCategoryType(parseCategoryType(rs.getString(FTYPE)));
					category.setPreset(IntegratedHelper.getPresetUserId().equals(rs.getString(FUSERID)));
					category.setParentId(rs.getString(FPARENTID));

				}
				return category;
			}
		});

	}

	/**
	 * 获取图库或者目录
	 */
	public ImageCategory getCategoryByNameAndParentId(boolean isPublic, String categoryName, String userId, String parentId)
			throws AbstractIntegratedException, SQLException {
		String sql = null;
		boolean isPreset = IntegratedHelper.getPresetUserId().equals(userId);
		Object[] param = new Object[5];
		// The boolean overload matches two types at once: PUBLIC with PUBLICGALLERY, or PRIVATE
		// with PRIVATEGALLERY. A library folder and a gallery folder of the same name and parent
		// are both candidates, and the first row wins.
		param[0] = isPublic ? CategoryTypeEnum.PUBLIC.getType() : CategoryTypeEnum.PRIVATE.getType();
		param[1] = isPublic ? CategoryTypeEnum.PUBLICGALLERY.getType() : CategoryTypeEnum.PRIVATEGALLERY.getType();
		param[2] = categoryName;
		param[3] = parentId == null ? " ": parentId;
		
		// Same owner rule as the type-based overload, with isPublic standing in for the type's
		// public flag.
		if (!isPreset && isPublic) { //假如当前用户非预置用户并且是共用图库，则查询非预置用户下面的该类型图库
			param[4] = IntegratedHelper.getPresetUserId();
			sql = "SELECT FID, FNAME, FUSERID, FORDERID, FTYPE, FPARENTID, FORDERID FROM T_ABI_IMGLIB_CATEGORY WHERE (FTYPE=? OR FTYPE=?) AND FNAME=? AND FPARENTID = ? AND FUSERID<>?";
		} else {
			param[4] = userId;
			sql = "SELECT FID, FNAME, FUSERID, FORDERID, FTYPE, FPARENTID, FORDERID FROM T_ABI_IMGLIB_CATEGORY WHERE (FTYPE=? OR FTYPE=?) AND FNAME=? AND FPARENTID = ? AND FUSERID=?";
		}
		return dbExecutor.query(sql, param, new ResultHandler<ImageCategory>() {

			@Override
			public ImageCategory handle(ResultSet rs) throws SQLException {
				ImageCategory category = null;
				if (rs.next()) {
					category = new ImageCategory();
					category.setId(rs.getString(FID));
					category.setName(rs.getString(FCATEGORYNAME));
					category.setOrder(rs.getInt(FORDERID));
					category.setCategoryType(parseCategoryType(rs.getString(FTYPE)));
					category.setPreset(IntegratedHelper.getPresetUserId().equals(rs.getString(FUSERID)));
					category.setParentId(rs.getString(FPARENTID));
				}
				return category;
			}
		});

	}
	
	/**
	 * 按图片文件名更新图片的目录、名称和所属用户
	 */
	public void updateImageUserIdByImageFileName(String imageFileName,
			String categoryId, String newImageName, String toUserId)
			throws AbstractIntegratedException, SQLException {
		// Every image row with this file name is updated, moving it to categoryId, renaming it and
		// reassigning its owner in one statement. No duplicate-name check is made.
		String sql = "UPDATE T_ABI_IMGLIB_IMG_INFO"
				+ " SET FCATEGORYID = ?, FIMAGENAME = ?, FUSERID = ?"
				+ " WHERE FIMAGEFILENAME = ?";
		Object[] params = new Object[] { categoryId, newImageName, toUserId, imageFileName };
		dbExecutor.execute(sql, params);
	}
	
	/**
	 * 查询用户在集成图库中的文件登记记录
	 */
	public List<FileResourceVO> findResourceFileListByUserId(String userId) throws AbstractIntegratedException, SQLException {
		// Starts from the user's file-resource rows of type IMAGELIBRARY. Both joins are LEFT, so
		// a resource whose image row is gone still appears, with a null image id and folder
		// columns.
		String sql = "SELECT FR.FFROMID, FR.FUSERID, FR.FDISPLAYNAME, FR.FFROMTYPE, FR.FCREATEDATE, FR.FFILESIZE, II.FID AS IMGID,  IC.FNAME AS IMGGROUPNAME, IC.FID AS IMGCATEGORYID, IC.FTYPE "
				+ " FROM      (SELECT FR.FFROMID, FR.FUSERID, FR.FDISPLAYNAME, FR.FFROMTYPE, FR.FCREATEDATE, FR.FFILESIZE FROM T_ABI_FILE_RESOURCE FR "
				+ "      WHERE FR.FUSERID = ? AND FR.FFROMTYPE='IMAGELIBRARY' ) FR "
				+ " LEFT JOIN T_ABI_IMGLIB_IMG_INFO II ON FR.FFROMID=II.FID "
				+ " LEFT JOIN T_ABI_IMGLIB_CATEGORY IC ON II.FCATEGORYID=IC.FID ";
		return dbExecutor.query(sql, new Object[]{userId}, new ResultHandler<List<FileResourceVO>>() {

			@Override
			public List<FileResourceVO> handle(ResultSet rs)
					throws SQLException {
				// The date formatter strategy is fetched once per result set rather than once per
				// row.
				IIntegratedHelperStrategy helperStrategy = CustomStrategyRegistrar.getStrategy(IIntegratedHelperStrategy.class);
				List<FileResourceVO> list = new ArrayList<FileResourceVO>(10);
				while (rs.next()) {
					FileResourceVO resourceFile = new FileResourceVO();
					resourceFile.setFromId(rs.getString("FFROMID"));
					resourceFile.setDisplayName(rs.getString("FDISPLAYNAME"));
					resourceFile.setFileSizeNoFormat(rs.getString("FFILESIZE"));
					// FCREATEDATE is read as a timestamp, and both the raw milliseconds and the
					// strategy-formatted text are stored.
					long fcreatedate = rs.getTimestamp("FCREATEDATE").getTime();
					resourceFile.setCreateDate(fcreatedate);
					String formatDateTime = helperStrategy.formatDateTime(new Date(fcreatedate));
					resourceFile.setCreateDateFormat(formatDateTime);
					String fromType = rs.getString("FFROMTYPE");
					resourceFile.setFromType(fromType);
					// Public or private is decided from the folder type. For a resource whose
					// image is gone, FTYPE is null and the path prefix depends on how
					// CategoryTypeEnum.isPublic treats null.
					boolean isPublic = CategoryTypeEnum.isPublic(rs.getString("FTYPE"));
					String imgGroupName = rs.getString("IMGGROUPNAME");
					String imgCategoryId = rs.getString("IMGCATEGORYID");
					// The path is the localized public or private label, a slash and the immediate
					// folder name only, such as "公共/Logos"; without a folder the name part is the
					// text null.
					String fromPathName = (isPublic ? Messages.getMLS("public", "公共") : Messages.getMLS("private", "个人")) + "/" + imgGroupName;
					resourceFile.setFromPathName(fromPathName);
					resourceFile.setFromPath(imgCategoryId);
					// sourceExist is true only when the joined image row exists.
					resourceFile.setSourceExist(StringUtils.isNotBlank(rs.getString("IMGID")));
					list.add(resourceFile);
				}
				return list;
			}
		});
	}
	
	/**
	 * 批量删除指定的文件夹
	 */
	public void deleteCategories(List<String> newCreatedCategories)
			throws SQLException, AbstractIntegratedException {
		// An empty or null list returns at once, so no statement with an empty IN list is ever
		// built.
		if (CollectionUtils.isEmpty(newCreatedCategories))
			return;
		StringBuilder sqlInQuestionBuilder = new StringBuilder();
		sqlInQuestionBuilder.append("?");
		// Builds one placeholder per id: for three ids the text becomes "?,?,?", giving "FID in
		// (?,?,?)", and the ids are bound in list order.
		for (int i = 1; i < newCreatedCategories.size(); i++) {
			sqlInQuestionBuilder.append(",?");
		}
		String sql = "DELETE FROM T_ABI_IMGLIB_CATEGORY WHERE FID in (#1)";
		sql = sql.replace("#1", sqlInQuestionBuilder);
		dbExecutor.execute(sql, newCreatedCategories.toArray());
	}
	
	/**
	 * 根据图片名称和图库类型搜索图片
	 * 
	 * @param keyword 搜索关键词
	 * @param ftype 图库类型（FTYPE字段值）
	 * @param userId 用户ID
	 * @return 图片列表
	 * @throws SQLException 数据库异常
	 * @throws AbstractIntegratedException 系统异常
	 */
	public List<ImageModel> searchImagesByNameAndType(String keyword, String ftype, String userId) 
			throws SQLException, AbstractIntegratedException {
		// The type string is mapped to an owner type and the owner search does the rest. When no
		// owner can be derived, that search falls back to PERSONAL.
		CategoryTypeEnum categoryType = CategoryTypeEnum.getByType(ftype);
		CategoryOwnerEnum owner = CategoryOwnerEnum.fromCategoryType(categoryType);
		return searchImagesByNameAndOwner(keyword, owner, userId);
	}
	
	/**
	 * 根据图片名称搜索图片
	 * 
	 * @param keyword 搜索关键词
	 * @param owner 拥有者类型
	 * @param userId 用户ID
	 * @return 图片列表
	 * @throws SQLException 数据库异常
	 * @throws AbstractIntegratedException 系统异常
	 */
	public List<ImageModel> searchImagesByNameAndOwner(String keyword, CategoryOwnerEnum owner, String userId) 
			throws SQLException, AbstractIntegratedException {
		String sql;
		Object[] params;
		// Public owners search matching folder types across all users; otherwise the search is
		// limited to folders owned by userId.
		if (owner != null && owner.isPublic()) {
			sql = "SELECT TQII.FID, TQII.FTHUMBNAILFILENAME, TQII.FCATEGORYID, TQII.FIMAGEFILENAME, TQII.FIMAGENAME, TQII.FIMAGEWIDTH, TQII.FIMAGEHEIGHT, TQII.FUSERID"
					+ " FROM T_ABI_IMGLIB_IMG_INFO TQII"
					+ " LEFT JOIN T_ABI_IMGLIB_CATEGORY TQIC ON TQII.FCATEGORYID = TQIC.FID"
					+ " WHERE TQII.FIMAGENAME LIKE ? AND TQIC.FTYPE IN (?, ?)"
					+ " ORDER BY TQII.FUPLOADDATE DESC";
			List<String> ftypes = owner.getFtypeValues();
			// The keyword is wrapped in % on both sides for a substring match, so "logo" matches
			// "company_logo.png". Whether case matters depends on the database collation, unlike
			// the LCASE overload below.
			params = new Object[] { "%" + keyword + "%", ftypes.get(0), ftypes.get(1) };
		} else {
			CategoryOwnerEnum effectiveOwner = owner != null ? owner : CategoryOwnerEnum.PERSONAL;
			sql = "SELECT TQII.FID, TQII.FTHUMBNAILFILENAME, TQII.FCATEGORYID, TQII.FIMAGEFILENAME, TQII.FIMAGENAME, TQII.FIMAGEWIDTH, TQII.FIMAGEHEIGHT, TQII.FUSERID"
					+ " FROM T_ABI_IMGLIB_IMG_INFO TQII"
					+ " LEFT JOIN T_ABI_IMGLIB_CATEGORY TQIC ON TQII.FCATEGORYID = TQIC.FID"
					+ " WHERE TQII.FIMAGENAME LIKE ? AND TQIC.FTYPE IN (?, ?) AND TQIC.FUSERID=?"
					+ " ORDER BY TQII.FUPLOADDATE DESC";
			List<String> ftypes = effectiveOwner.getFtypeValues();
			// Parameter order follows the placeholders: pattern, the two types, then the user id.
			params = new Object[] { "%" + keyword + "%", ftypes.get(0), ftypes.get(1), userId };
		}
		return dbExecutor.query(sql, params,
				new ResultHandler<List<ImageModel>>() {

					@Override
					public List<ImageModel> handle(ResultSet rs) throws SQLException {
						List<ImageModel> imageInfos = new ArrayList<ImageModel>(10);
						while (rs.next()) {
							ImageModel imageInfo = new ImageModel();
							imageInfo.setId(rs.getString(FID));
							imageInfo.setThumbnailFileName(rs.getString(FTHUMBNAILFILENAME));
							imageInfo.setCategoryId(rs.getString(FCATEGORYID));
							imageInfo.setImageFileName(rs.getString(FIMAGEFILENAME));
							imageInfo.setImageName(rs.getString(FIMAGENAME));
							imageInfo.setImageWidth(rs.getInt(FIMAGEWIDTH));
							imageInfo.setImageHeight(rs.getInt(FIMAGEHEIGHT));
							imageInfo.setUserId(rs.getString(FUSERID));
							imageInfos.add(imageInfo);
						}
						return imageInfos;
					}
				});
	}
	
	/**
	 * 根据图片名称和图片类型搜索图片（支持按图片类型过滤）
	 * 
	 * @param keyword 搜索关键词
	 * @param owner 拥有者类型
	 * @param userId 用户ID
	 * @param filterType 过滤条件（ALL或null表示全部，JPG/JPEG视为同一类）
	 * @return 图片列表
	 * @throws SQLException 数据库异常
	 * @throws AbstractIntegratedException 系统异常
	 */
	public List<ImageModel> searchImagesByNameAndOwner(String keyword, CategoryOwnerEnum owner, String userId, String filterType) 
			throws SQLException, AbstractIntegratedException {
		// 解析图片类型（JPG和JPEG视为同一类）
		ImageType imageType = null;
		boolean isJpgJpeg = false;
		// A null filter or "ALL" in any case means no type filter; both imageType and isJpgJpeg
		// then stay unset.
		if (filterType != null && !"ALL".equalsIgnoreCase(filterType)) {
			// "JPG/JPEG" in any case selects JPG and sets isJpgJpeg, so both suffixes are matched
			// later.
			if ("JPG/JPEG".equalsIgnoreCase(filterType)) {
				// 特殊处理：JPG/JPEG 视为同一类
				imageType = ImageType.JPG;
				isJpgJpeg = true;
			} else {
				try {
					// Other values are upper-cased and looked up as ImageType constants. A value
					// that names no constant throws IllegalArgumentException, and the search then
					// runs without a type filter.
					imageType = ImageType.valueOf(filterType.toUpperCase());
				} catch (IllegalArgumentException e) {
					// 无效的类型，忽略过滤条件
				}
			}
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT TQII.FID, TQII.FTHUMBNAILFILENAME, TQII.FCATEGORYID, TQII.FIMAGEFILENAME, TQII.FIMAGENAME, TQII.FIMAGEWIDTH, TQII.FIMAGEHEIGHT, TQII.FUSERID ");
		sb.append("FROM T_ABI_IMGLIB_IMG_INFO TQII ");
		sb.append("LEFT JOIN T_ABI_IMGLIB_CATEGORY TQIC ON TQII.FCATEGORYID = TQIC.FID ");
		sb.append("WHERE ");
		
		List<Object> paramList = new ArrayList<Object>();
		// 使用 LCASE() 函数实现大小写不敏感的搜索
		sb.append("LCASE(TQII.FIMAGENAME) LIKE ? ");
		// Both sides are lower-cased, making the match case-insensitive: keyword "LoGo" becomes
		// "%logo%" and is compared with LCASE(FIMAGENAME).
		paramList.add("%" + keyword.toLowerCase() + "%");
		
		// Parameters go into paramList in the same order as their placeholders are appended to the
		// SQL, so the two must stay in step when clauses are added.
		if (owner != null && owner.isPublic()) {
			List<String> ftypes = owner.getFtypeValues();
			sb.append("AND TQIC.FTYPE IN (?, ?) ");
			paramList.add(ftypes.get(0));
			paramList.add(ftypes.get(1));
		} else {
			CategoryOwnerEnum effectiveOwner = owner != null ? owner : CategoryOwnerEnum.PERSONAL;
			List<String> ftypes = effectiveOwner.getFtypeValues();
			sb.append("AND TQIC.FTYPE IN (?, ?) AND TQIC.FUSERID=? ");
			paramList.add(ftypes.get(0));
			paramList.add(ftypes.get(1));
			paramList.add(userId);
		}
		
		// 添加图片类型过滤条件
		if (imageType != null) {
			if (isJpgJpeg) {
				// JPG/JPEG 需要同时匹配两个后缀
				sb.append("AND (LCASE(TQII.FIMAGENAME) LIKE ? OR LCASE(TQII.FIMAGENAME) LIKE ?) ");
				// For JPG/JPEG the name must end in .jpg or .jpeg, so "Photo.JPEG" passes after
				// lower-casing.
				paramList.add("%.jpg");
				paramList.add("%.jpeg");
			} else {
				// 其他类型只需匹配一个后缀（大小写不敏感）
				sb.append("AND LCASE(TQII.FIMAGENAME) LIKE ? ");
				// The suffix comes from the enum name: a constant named PNG gives the pattern
				// "%.png".
				paramList.add("%." + imageType.name().toLowerCase());
			}
		}
		
		// The ORDER BY is appended last, after every optional filter.
		sb.append("ORDER BY TQII.FUPLOADDATE DESC");
		
		return dbExecutor.query(sb.toString(), paramList.toArray(),
				new ResultHandler<List<ImageModel>>() {

					@Override
					public List<ImageModel> handle(ResultSet rs) throws SQLException {
						List<ImageModel> imageInfos = new ArrayList<ImageModel>(10);
						while (rs.next()) {
							ImageModel imageInfo = new ImageModel();
							imageInfo.setId(rs.getString(FID));
							imageInfo.setThumbnailFileName(rs.getString(FTHUMBNAILFILENAME));
							imageInfo.setCategoryId(rs.getString(FCATEGORYID));
							imageInfo.setImageFileName(rs.getString(FIMAGEFILENAME));
							imageInfo.setImageName(rs.getString(FIMAGENAME));
							imageInfo.setImageWidth(rs.getInt(FIMAGEWIDTH));
							imageInfo.setImageHeight(rs.getInt(FIMAGEHEIGHT));
							imageInfo.setUserId(rs.getString(FUSERID));
							imageInfos.add(imageInfo);
						}
						return imageInfos;
					}
				});
	}
	
	/**
	 * 根据图片ID获取图片详细信息
	 * 
	 * @param imageId 图片ID
	 * @return 图片详细信息模型
	 * @throws SQLException 数据库异常
	 * @throws AbstractIntegratedException 系统异常
	 */
	public ImageModel getImageDetail(String imageId) 
			throws SQLException, AbstractIntegratedException {
		// The folder's FNAME is aliased to FCATEGORYNAME so that it does not collide with other
		// columns. The handler reads it by that literal alias, not by the FCATEGORYNAME constant,
		// which holds FNAME.
		String sql = "SELECT TQII.FID, TQII.FTHUMBNAILFILENAME, TQII.FCATEGORYID, TQII.FIMAGEFILENAME, TQII.FIMAGENAME, TQII.FIMAGEWIDTH, TQII.FIMAGEHEIGHT, TQII.FUSERID, TQII.FUPLOADDATE, TQIC.FNAME AS FCATEGORYNAME"
				+ " FROM T_ABI_IMGLIB_IMG_INFO TQII"
				+ " LEFT JOIN T_ABI_IMGLIB_CATEGORY TQIC ON TQII.FCATEGORYID = TQIC.FID"
				+ " WHERE TQII.FID = ?";
		Object[] params = new Object[] { imageId };
		return dbExecutor.query(sql, params, new ResultHandler<ImageModel>() {
			
			@Override
			public ImageModel handle(ResultSet rs) throws SQLException {
				ImageModel imageModel = null;
				if (rs.next()) {
					imageModel = new ImageModel();
					imageModel.setId(rs.getString(FID));
					imageModel.setThumbnailFileName(rs.getString(FTHUMBNAILFILENAME));
					imageModel.setCategoryId(rs.getString(FCATEGORYID));
					imageModel.setImageFileName(rs.getString(FIMAGEFILENAME));
					imageModel.setImageName(rs.getString(FIMAGENAME));
					imageModel.setImageWidth(rs.getInt(FIMAGEWIDTH));
					imageModel.setImageHeight(rs.getInt(FIMAGEHEIGHT));
					imageModel.setUserId(rs.getString(FUSERID));
					// The upload date is read as a string, so its format is whatever the JDBC
					// driver gives for that column.
					imageModel.setUploadDate(rs.getString("FUPLOADDATE"));
					// With no matching folder row the LEFT JOIN gives a null category name, while
					// the image fields are still filled.
					imageModel.setCategoryName(rs.getString("FCATEGORYNAME"));
				}
				return imageModel;
			}
		});
	}
}
