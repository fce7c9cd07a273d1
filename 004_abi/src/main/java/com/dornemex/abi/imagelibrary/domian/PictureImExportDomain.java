/*
 * Imports and exports image-library pictures as zip packages whose first entry is
 * package-meta.xml, followed by the image entries. On import, parseFileToImages reads that meta
 * entry, and cacheImportFile copies each remaining entry into an upload temp file.
 * doImportSingleWithoutTx then builds the category chain and saves each picture, returning 2 on a
 * name clash; conflictHandingSingleWithoutTx settles clashes by the ignore, overwrite or rename
 * strategy. Files created for saved images are collected in a logFiles list so a failed batch can
 * delete them, and cached temp files are deleted in finally blocks. Nothing here commits or rolls
 * back; the injected executor, transaction object and user context go to the lazily built helpers.
 * Export writes the meta entry and the resource files into a new export temp file.
 */
package com.dornemex.abi.imagelibrary.domian;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.filesystem.manager.CopyWriteCall;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.api.IFileWriter;
import com.dornemex.abi.filesystem.manager.model.FileResourceInfo;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.manager.model.ResourceFromType;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.filesystem.stream.EncryptedStreamUtil;
import com.dornemex.abi.imagelibrary.dao.ImageLibraryDao;
import com.dornemex.abi.imagelibrary.exception.CategoryDuplicateNameException;
import com.dornemex.abi.imagelibrary.exception.CategoryPermissionException;
import com.dornemex.abi.imagelibrary.exception.ImageFileSizeLimitException;
import com.dornemex.abi.imagelibrary.exception.ImageTypeException;
import com.dornemex.abi.imagelibrary.exception.ImglibException;
import com.dornemex.abi.imagelibrary.imexport.PackageMeta;
import com.dornemex.abi.imagelibrary.imexport.model.ConflictStrategyEnum;
import com.dornemex.abi.imagelibrary.imexport.model.ImportImageVO;
import com.dornemex.abi.imagelibrary.imexport.model.NameSpace;
import com.dornemex.abi.imagelibrary.imexport.model.Picture;
import com.dornemex.abi.imagelibrary.model.CategoryTypeEnum;
import com.dornemex.abi.imagelibrary.model.ImageCategory;
import com.dornemex.abi.imagelibrary.model.ImageModel;
import com.dornemex.abi.imagelibrary.util.ImExportUtil;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class PictureImExportDomain {
    private UserContext userContext;
    private IDBExecutor dbExecutor;
    private ITransactionManagement tx;
    /**
     * Null until the first getImageLibraryDao call; the constructor leaves it unset.
     */
    private ImageLibraryDao imageLibraryDao;
    /**
     * Null until the first getImageLibraryDomain call, which wires it with this object's executor,
     * transaction and user context.
     */
    private ImageLibraryDomain imageLibraryDomain;
    
    public PictureImExportDomain(UserContext userContext, ITransactionManagement tx,IDBExecutor dbExecutor){
        this.userContext = userContext;
        this.dbExecutor = dbExecutor;
        this.tx = tx;
    }
    
    /**
     * Built once per instance, so every category and image save made here goes through the same
     * executor and transaction object that the constructor received.
     */
    private ImageLibraryDomain getImageLibraryDomain(){
        if(imageLibraryDomain == null){
            imageLibraryDomain = new ImageLibraryDomain();
            imageLibraryDomain.setDBExecutor(dbExecutor);
            imageLibraryDomain.setTx(tx);
            imageLibraryDomain.setUserContext(userContext);
        }
        return imageLibraryDomain;
    }
    
    private ImageLibraryDao getImageLibraryDao(){
        if(imageLibraryDao == null){
            imageLibraryDao = new ImageLibraryDao(dbExecutor);
        }
        return imageLibraryDao;
    }
    
    /**
     * Drains the stream from its current position, so callers first read the meta entry with
     * parseFileToImages. The map key is the last element of the parsed entry path and the value is
     * the temp file name; a later entry with the same last element replaces the earlier key's
     * value. A null stream gives an empty map.
     */
    private static Map<String, String> cacheImportFile(ZipInputStream zipInputStream) throws IOException {
    	Map<String, String> importFileNameMap = new HashMap<String, String>(16);
    	if(zipInputStream != null) {
    		ZipEntry zipEntry = null;
    		while((zipEntry = zipInputStream.getNextEntry()) != null) {
    			String[] zipEntryPath = ImExportUtil.parseEntryNameToList(zipEntry.getName());
    			String zipEntryFileName = zipEntryPath[zipEntryPath.length - 1];
    			IFile tempFile = FileFactory.newTempFile(TempFileType.UPLOAD);
    			// ZipInputStream reports end of stream at each entry boundary, so this copy takes
    			// only the current entry's bytes.
    			tempFile.write(new CopyWriteCall(zipInputStream, false), true);
    			importFileNameMap.put(zipEntryFileName, tempFile.getName());
    		}
    	}
    	return importFileNameMap;
    }
    
    /**
     * Null is accepted because callers run this in finally even when caching never happened, for
     * example after an empty picture list returned early.
     */
    private static void clearImportFile(Map<String, String> importFileNameMap) {
    	if(importFileNameMap != null) {
    		for(String filename : importFileNameMap.values()) {
    			ImExportUtil.deleteFile(filename, TempFileType.UPLOAD);
    		}
    	}
    }
    
    /**
     * First-pass import with no conflict handling: successes add the picture id to
     * successImageIds, and name clashes go to conflictPictures for a later
     * conflictHandingWithoutTx call. A result of 0 is skipped silently. A null or empty list
     * returns before the zip is read.
     */
    public void doImportWithoutTx(List<Picture> pictures, List<Picture> conflictPictures, List<String> successImageIds, ZipInputStream zis, boolean isPreset) throws IOException, AbstractIntegratedException, SQLException, ImageTypeException, ImageFileSizeLimitException, CategoryDuplicateNameException {
    	List<IFile> logFiles = new ArrayList<IFile>(8);
    	Map<String, String> importImageFileMap = null;
    	try {
    		if(pictures == null || pictures.isEmpty()) {
        		return;
        	}
        	// The category cache spans all pictures of this call, so pictures sharing a namespace
        	// and category path save that chain only once.
        	importImageFileMap = cacheImportFile(zis);
        	//缓存CategoryTree, 该缓存只在此次导入中有效, 所以为局部变量.
            Map<String, ImageCategory> categoryMap = new HashMap<String, ImageCategory>(10);
            //导入图片
        	for(Picture picture: pictures) {
        		//导入单张图片
        		int importResult = doImportSingleWithoutTx(picture, importImageFileMap, logFiles, categoryMap, null, isPreset, true);
        		// Result codes come from doImportSingleWithoutTx: 1 saved, 2 name already used in
        		// the leaf category, 0 skipped or refused.
        		switch (importResult) {
				case 1:
					//导入成功
					successImageIds.add(picture.getId());
					break;
				case 2:
					//导入失败，即名称重复的图片
					conflictPictures.add(picture);
					break;
				default:
					//其他问题失败
					break;
				}
        	}
    	} catch (ImageTypeException e) {
			// Each handler deletes the image files already created for earlier pictures in this
			// batch before rethrowing; the cached upload files are removed separately in finally.
			FileFactory.clearFile(logFiles);
    		throw e;
		} catch (ImageFileSizeLimitException e) {
			FileFactory.clearFile(logFiles);
    		throw e;
		} catch (AbstractIntegratedException e) {
			FileFactory.clearFile(logFiles);
    		throw e;
		} catch (SQLException e) {
			FileFactory.clearFile(logFiles);
    		throw e;
		} catch (IOException e) {
			FileFactory.clearFile(logFiles);
    		throw e;
		} catch (RuntimeException e) {
			FileFactory.clearFile(logFiles);
    		throw e;
		} catch (CategoryDuplicateNameException e) {
			FileFactory.clearFile(logFiles);
			throw e;
		} finally {
			//清空导入文件
			clearImportFile(importImageFileMap);
		}
    }
    
    /**
     * 导入单张图片
     * @param picture 图片数据
     * @param importImageFileMap 缓存导入文件名
     * @param logFiles 日志文件
     * @param categoryMap 缓存分类树
     * @param newImageFileNameMap 原文件名到导入后新文件名的映射
     * @param isPreset 是否是预制数据
     * @param checkImagePublicPerm 是否校验公共图片权限
     * @return 导入结果: 0:任意失败; 1:导入成功; 2:分类下名称重复
     */
    public int doImportSingleWithoutTx(Picture picture, Map<String, String> importImageFileMap, List<IFile> logFiles, Map<String, ImageCategory> categoryMap, Map<String, String> newImageFileNameMap, boolean isPreset, boolean checkImagePublicPerm) throws IOException, SQLException, AbstractIntegratedException, ImageTypeException, ImageFileSizeLimitException, CategoryDuplicateNameException {
    	// step1 初始化参数
    	String newImageFileName = null;
    	String pictureNameSpace = picture.getNameSpace();
    	String oldImageFileName = picture.getId();
    	// A preset import saves everything under the preset user id; otherwise the current user
    	// owns the new categories and images.
    	String userId = isPreset ? IntegratedHelper.getPresetUserId() : userContext.getUserId();
    	String imageName = picture.getImageName();
    	String categoryName = picture.getCategoryName();
    	String categoryOrderId = picture.getOrderId();
    	//预置导入时统一使用系统名称空间
    	pictureNameSpace = isPreset ? NameSpace.system.toPersistance() : pictureNameSpace;
    	//step2 处理分类
		CategoryTypeEnum categoryType = CategoryTypeEnum.getByNameSpace(NameSpace.getByName(pictureNameSpace.replace("$", ""))); // 根据namespace获取对应的分类
		// An unmapped namespace aborts the whole batch by exception instead of returning 0. A null
		// namespace on a non-preset import fails earlier, at the replace call.
		if(categoryType == null) {
			throw new CategoryDuplicateNameException("NameSpace type not found");
		}
		categoryType.isPublic();
		categoryType.isGallery();

		// Always true for a preset import, because the namespace was forced to system just above.
		boolean presetPicture = NameSpace.system.toPersistance().equals(pictureNameSpace);
    	String entryName = ImExportUtil.getExportEntryName(picture);
    	// Namespace and full path together form the key, so the same path in two namespaces is
    	// cached separately.
    	String categoryKey = pictureNameSpace+categoryName;
    	//若不存在entryName
    	if(!importImageFileMap.containsKey(entryName)){
    		return 0;
    	}
    	// A system-namespace picture in a non-preset import reuses an existing preset image with
    	// the same category path and name. It maps the old id to that file and reports success,
    	// but only when a result map was passed; otherwise it is imported normally.
    	if(presetPicture && !isPreset){
            String presetFileName = getImageLibraryDao().getImageFileNameByFullPath(categoryType, categoryName, imageName, IntegratedHelper.getPresetUserId());
    		if(StringUtils.isNotEmpty(presetFileName) && newImageFileNameMap != null){
                newImageFileNameMap.put(oldImageFileName, presetFileName);
    			return 1;
    		}
    	}
    	String imageFileName = importImageFileMap.get(entryName);
    	 //判断该分类树是否以及存在
        ImageCategory imageCategory = categoryMap.get(categoryKey);
        if(imageCategory == null) {
        	//分割分类全路径
        	String[] fullCategoryName = categoryName.split("/");
        	
        	String[] fullCategoryOrderId = null;
        	// When an order path is given, it needs at least as many segments as the category
        	// path, each a valid integer. Otherwise the loop throws an index or number-format
        	// exception.
        	if(StringUtils.isNotEmpty(categoryOrderId)){
            	//分割分类排序路径
            	fullCategoryOrderId = categoryOrderId.split("/");
        	}

            String categoryId = null;
            imageCategory = new ImageCategory();
            imageCategory.setUserId(userId);
            imageCategory.setCategoryType(categoryType);
        	// Walks from root to leaf, reusing one ImageCategory. For "A/B", i=0 saves A with no
        	// parent and gets id1; then id is cleared and parentId becomes id1. i=1 saves B under
        	// id1 and gets id2, which stays as the object's id.
        	for(int i = 0; i < fullCategoryName.length; i++) {
        		imageCategory.setName(fullCategoryName[i]);
        		if (null!=fullCategoryOrderId) {
        			imageCategory.setOrder(Integer.parseInt(fullCategoryOrderId[i]));
    			}
        		try {
        			// A duplicate-name error means this level already exists, so its id is looked
        			// up by name and parent. A permission error returns 0 after mapping the old id
        			// to the existing image's file when a result map is given. Any other
        			// image-library error returns 0.
        			categoryId = getImageLibraryDomain().saveOrUpdateCategoryWithoutTx(userId, imageCategory, checkImagePublicPerm);
    			}catch (CategoryDuplicateNameException e) {
    				//存在重名的分类, 则认为分类存在, 并取此分类的Id.
					categoryId = getImageLibraryDao().getCategoryByNameAndParentId(categoryType, fullCategoryName[i], userId, imageCategory.getParentId()).getId();
				} catch (CategoryPermissionException e) {
					//权限异常
                    if(newImageFileNameMap != null){
                        // The owner is re-derived from the namespace: the preset user for system
                        // pictures, otherwise the current user.
                        userId = NameSpace.system.toPersistance().equals(pictureNameSpace)? IntegratedHelper.getPresetUserId() : userContext.getUserId();
                        newImageFileName = getImageLibraryDao().getImageFileNameByFullPath(categoryType, categoryName, imageName, userId);
                        newImageFileNameMap.put(oldImageFileName, newImageFileName);
                    }
					return 0;
				}catch (ImglibException e) {
					//其他异常
					return 0;
				}
    			//保存一次id之后imageCategory对象的id会发生变化, 后面插入parentId会出错.
    			if(i == (fullCategoryName.length - 1)) {
    				// Only the leaf keeps its id, so the cached object identifies the category
    				// that the duplicate check and the save below use.
    				imageCategory.setId(categoryId);
    			} else {
    				imageCategory.setId(null);
    				imageCategory.setParentId(categoryId);
    			}
    		}
        	categoryMap.put(categoryKey, imageCategory);
        }

        // A clash is reported as 2 before any file is created, leaving the choice of strategy to
        // the caller.
        if(getImageLibraryDao().checkImageNameDuplicate(imageName,imageCategory.getId())){
        	return 2;
        }
    	//保存图片
    	newImageFileName = saveImportImage(imageCategory, imageName, imageFileName,logFiles, userId);
    	if(newImageFileNameMap != null){
    		newImageFileNameMap.put(oldImageFileName, newImageFileName);
    	}
    	return 1;
    }
    
    /**
     * Builds an image model that points at the cached import file. It creates the thumbnail and
     * main persistent files under a freshly generated id and saves everything through the domain.
     * It returns the model's file name after the save, which callers record as the picture's new
     * file name.
     */
    private String saveImportImage(ImageCategory category, String imageName, String importFileName, List<IFile> logFiles, String userId) throws IOException, ImageTypeException, AbstractIntegratedException, SQLException, ImageFileSizeLimitException{
    	ImageModel image = new ImageModel();
		IFile thumbnailFileNameP = null;
		IFile imageFileNameP = null;
		try {
			image.setCategoryId(category.getId());
    		image.setImageFileName(importFileName);
    		image.setImageName(imageName);
    		image.setUserId(userId);
    		//生成id
    		String fId = dbExecutor.genStringId("T_ABI_IMGLIB_IMG_INFO");
    		image.setId(fId);
    		
    		//创建文件对象
    		thumbnailFileNameP = createImageFile(image.getImageName() + "_thumbnail",fId, true);
    		imageFileNameP = createImageFile(image.getImageName(),fId, false);
    		
    		//记录已创建的文件, 导入失败时清理
			logFiles.add(thumbnailFileNameP);
			logFiles.add(imageFileNameP);

			//保存图片信息
			getImageLibraryDomain().saveImageInfoWithNoTX(image, thumbnailFileNameP, imageFileNameP);
		} catch (RuntimeException e) {
			// Either file may still be null if the failure happened before it was created.
			ImExportUtil.clearFiles(thumbnailFileNameP, imageFileNameP);
			throw e;
		} catch (IOException e) {
	    	ImExportUtil.clearFiles(thumbnailFileNameP, imageFileNameP);
			throw e;
		} catch (ImageTypeException e) {
	    	ImExportUtil.clearFiles(thumbnailFileNameP, imageFileNameP);
			throw e;
		} catch (AbstractIntegratedException e) {
	    	ImExportUtil.clearFiles(thumbnailFileNameP, imageFileNameP);
			throw e;
		} catch (SQLException e) {
	    	ImExportUtil.clearFiles(thumbnailFileNameP, imageFileNameP);
			throw e;
		} catch (ImageFileSizeLimitException e) {
	    	ImExportUtil.clearFiles(thumbnailFileNameP, imageFileNameP);
			throw e;
		}
		return image.getImageFileName();
    }
    
    /**
	 * 创建文件对象
	 *
	 * @param imageName 图片名称
	 * @param imageId 图片id
	 * @param thumbnail 是否为缩略图
	 * @return 文件对象
	 */
	public IFile createImageFile(String imageName, String imageId, boolean thumbnail) {
		IFile file = null;
		// Thumbnails carry no resource info; only the main image file records its display name,
		// owning image id and image-library source type.
		if (thumbnail) {
			file = FileFactory.newPersistentFile(userContext, null, PersistentFileType.IMAGE_LIBRARY);
		} else {
			FileResourceInfo resourceInfo = new FileResourceInfo();
			resourceInfo.setDisplayName(imageName);
			resourceInfo.setFromId(imageId);
			resourceInfo.setFromType(ResourceFromType.IMAGELIBRARY);
			file = FileFactory.newPersistentFile(userContext, resourceInfo, PersistentFileType.IMAGE_LIBRARY);
		}
		return file;
	}
    
    /**
     * Second pass for user-resolved clashes: it re-caches the zip entries and rebuilds a Picture
     * from each chosen entry, applying that entry's own strategy. A per-entry preset flag forces
     * the system namespace, while isPreset picks the owner. It returns false for an empty list
     * without reading the zip, otherwise true; logFiles belongs to the caller and is not cleared
     * here.
     */
    public boolean conflictHandingWithoutTx(List<ImportImageVO> importImages,List<IFile> logFiles, ZipInputStream zip, boolean isPreset) throws IOException, ImglibException, AbstractIntegratedException, SQLException{
	    Map<String, String> importImageFileMap = null;	
	    try {
            if(importImages == null || importImages.isEmpty()) {
                return false;
            }
            importImageFileMap = cacheImportFile(zip);
            // 取得用户要导入的图片的要素(图片及所存放的路径)返回为Picture对象的属性
            for(ImportImageVO importImage : importImages) {
                Picture picture = new Picture();
                picture.setCategoryName(importImage.getCategoryName());
                picture.setImageName(importImage.getImageName());
                String nameSpace = importImage.getNameSpace();
    	        nameSpace = importImage.isPreset() ? NameSpace.system.toPersistance() : nameSpace;
                picture.setNameSpace(nameSpace);
                picture.setId(importImage.getImageFileName());
                conflictHandingSingleWithoutTx(picture, importImageFileMap, logFiles, importImage.getConflictStrategy(), null,isPreset, true);
            }
        } finally {
            clearImportFile(importImageFileMap);
        }
        return true;
	}
    
    /**
     * 按冲突策略处理单张名称重复的图片
     * @param picture 图片数据
     * @param importImageFileMap 缓存导入文件名
     * @param logFiles 日志文件
     * @param conflictStrategy 冲突处理策略
     * @param newImageFileNameMap 原文件名到导入后新文件名的映射
     * @param isPreset 是否是预制数据
     * @param checkImagePublicPerm 是否校验公共图片权限
     */
    public void conflictHandingSingleWithoutTx(Picture picture, Map<String, String> importImageFileMap, List<IFile> logFiles, int conflictStrategy, Map<String, String> newImageFileNameMap, boolean isPreset, boolean checkImagePublicPerm) throws ImglibException, AbstractIntegratedException, SQLException, IOException{
	    String userId = isPreset ? IntegratedHelper.getPresetUserId() : userContext.getUserId();
	    String entryName = ImExportUtil.getExportEntryName(picture);
	    String oldFileName = picture.getId();
	    String pictureNameSpace = picture.getNameSpace();
        //预置导入时统一使用系统名称空间
        pictureNameSpace = isPreset ? NameSpace.system.toPersistance() : pictureNameSpace;
		String imageName = picture.getImageName();
		String  fullCategoryName = picture.getCategoryName();
		// 根据路径按照/分割后取得分类名称
		String categoryName = fullCategoryName.substring(fullCategoryName.lastIndexOf("/") + 1);
		CategoryTypeEnum categoryType = CategoryTypeEnum.getByNameSpace(NameSpace.getByName(pictureNameSpace.replace("$", "")));
    	// A missing zip entry ends handling with nothing saved or mapped.
    	if(!importImageFileMap.containsKey(entryName)){
    		return;
    	}
		//是否为公共名称空间下的图片
		boolean isPublic = NameSpace.common.toPersistance().equals(pictureNameSpace) || NameSpace.system.toPersistance().equals(pictureNameSpace)
				|| NameSpace.gallery_common.toPersistance().equals(pictureNameSpace);
        //该图片对应的临时文件
    	String imageFileName = importImageFileMap.get(entryName);
    	// IGNORE writes nothing; it only maps the old id to the existing image's file, owned by
    	// the preset user for system pictures and by the current user otherwise.
    	if(conflictStrategy == ConflictStrategyEnum.IGNORE.value()) {
    		userId = NameSpace.system.toPersistance().equals(pictureNameSpace) ? IntegratedHelper.getPresetUserId() : userContext.getUserId();
    		String newImageFileName = getImageLibraryDomain().getImageFileNameByFullPath(categoryType, fullCategoryName, imageName, userId);
    		if(newImageFileNameMap != null){
                newImageFileNameMap.put(oldFileName, newImageFileName);
            }
    	} else {
    		//验证图片权限
	        if(checkImagePublicPerm) {
		        // The permission check runs before any category or image is written for the other
		        // strategies.
		        getImageLibraryDomain().checkPublicPermission(isPublic);
            }
    		// An unknown full path gets a single category created from its leaf name alone.
    		ImageCategory category = getImageLibraryDao().getCategoryByFullName(categoryType, fullCategoryName, userId);
        	if(category == null) {
        		category = new ImageCategory(null, categoryName, categoryType);
        		getImageLibraryDao().saveOrUpdateCategory(userId, category);
        	}
        	// OVERWRITE rewrites an existing image with that name, keeping its id, into new
        	// persistent files and updates its stored file name and size. If no such image exists,
        	// the picture is saved as a new image.
        	if(conflictStrategy == ConflictStrategyEnum.OVERWRITE.value()) {
	            ImageModel image = getImageLibraryDao().getImageByCategoryIdAndName(imageName, category.getId());
	            if(image != null){
                    String fId = image.getId();
                    // The new content is read from the cached upload temp file for this entry.
                    IFileVisitor imageFile = FileFactory.newFileVisitor(TempFileType.UPLOAD, imageFileName);
                    //创建文件对象
                    IFile thumbnailFileNameP = createImageFile(image.getImageName() + "_thumbnail", fId, true);
                    IFile imageFileNameP = createImageFile(image.getImageName(), fId, false);
                    logFiles.add(imageFileNameP);
                    logFiles.add(thumbnailFileNameP);
                    getImageLibraryDomain().writeImage(imageFile, image, thumbnailFileNameP, imageFileNameP);
                    getImageLibraryDomain().updateImageFileNameAndSizeById(image, categoryName, isPublic, checkImagePublicPerm);
                    if(newImageFileNameMap != null){
                    	newImageFileNameMap.put(oldFileName, imageFileNameP.getName());
                    }
                } else {
                	//保存图片
                	 String fileName = saveImportImage(category, imageName, imageFileName,logFiles, userId);
                	 if(newImageFileNameMap != null){
                		 newImageFileNameMap.put(oldFileName, fileName);
                     }
                }
	        } else if(conflictStrategy == ConflictStrategyEnum.RENAME.value()) {
				if(categoryType != null && categoryType.isGallery()){
                    String newImageFileName = getImageLibraryDomain().getImageFileNameByFullPath(categoryType, fullCategoryName, imageName, userId);
					if(newImageFileNameMap != null){
                        newImageFileNameMap.put(oldFileName, newImageFileName);
                    }
                } else {
                    //保存图片
                    String fileName = saveImportImage(category, imageName, imageFileName, logFiles, userId);

                    if(newImageFileNameMap != null){
                        newImageFileNameMap.put(oldFileName, fileName);
                    }
                }
	        }
    	}
    }
    
    /**
     * 直接导入zip包所有图片
     * @param pictures 待导入的图片
     * @param importImageFileMap 缓存导入文件名
     * @param conflictStrategy 冲突处理策略
     * @param newImageFileNameMap 原文件名到导入后新文件名的映射
     * @param isPreset 是否是预制数据
     * @param appId 应用id
     * @param checkImagePublicPerm 是否校验公共图片权限
     */
    public void doImportAtOnceWithoutTx(List<Picture> pictures, Map<String, String> importImageFileMap, int conflictStrategy, Map<String, String> newImageFileNameMap, boolean isPreset, String appId, boolean checkImagePublicPerm) throws ImglibException, AbstractIntegratedException, SQLException, IOException{
    	// Imports and resolves clashes in one pass, applying one strategy to every clash. logFiles
    	// is local, so a failure deletes the files created for earlier pictures of this call. The
    	// cached-file map belongs to the caller and is not cleared here.
    	if(pictures != null && !pictures.isEmpty()) {
        	//缓存CategoryTree, 该缓存只在此次导入中有效, 所以为局部变量.
            Map<String, ImageCategory> categoryMap = new HashMap<String, ImageCategory>(10);
            List<IFile> logFiles = new ArrayList<IFile>(8);
	    	try {
    	    	//导入图片
    	    	for(Picture picture: pictures) {
    	    		//导入单张图片
    	    		int importResult = doImportSingleWithoutTx(picture, importImageFileMap, logFiles, categoryMap, newImageFileNameMap, isPreset, checkImagePublicPerm);
    	    		switch (importResult) {
    				case 2:
    					//名称重复的图片
    					conflictHandingSingleWithoutTx(picture, importImageFileMap, logFiles, conflictStrategy, newImageFileNameMap, isPreset, checkImagePublicPerm);
    					break;
    				default:
    					//其他问题
    					break;
    				}
    	    	}
	    	}  catch (ImglibException e) {
	    		FileFactory.clearFile(logFiles);
	            throw e;
	        } catch (AbstractIntegratedException e) {
	        	FileFactory.clearFile(logFiles);
	            throw e;
	        } catch (SQLException e) {
	        	FileFactory.clearFile(logFiles);
	            throw e;
	        } catch (IOException e) {
	        	FileFactory.clearFile(logFiles);
	            throw e;
	        } catch (RuntimeException e) {
	        	FileFactory.clearFile(logFiles);
	            throw e;
	        }
    	}
    }
    
    /**
     * 解析zip包的package-meta
     * @param zis zip输入流
     * @return 包中的图片数据
     */
    public List<Picture> parseFileToImages(ZipInputStream zis) throws IOException, XmlParsingException{
    	// Only the first entry is examined; if it is not package-meta.xml, an empty list is
    	// returned and that entry has already been consumed.
    	ZipEntry zipEntry = zis.getNextEntry();
        if(zipEntry != null && zipEntry.getName().equals("package-meta.xml")) {
        	PackageMeta packageMeta = new PackageMeta();
        	// The meta entry is read fully into memory, which leaves the stream positioned at the
        	// first image entry for cacheImportFile.
        	byte[] bytes = ImExportUtil.parseInputStream2Bytes(zis);
        	ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        	IXmlElement mateXmlElement = XmlUtil.loadRootElement(bis);
			packageMeta.fromXml(mateXmlElement);
			return packageMeta.getPictures();
        }
        return new ArrayList<Picture>(2);
    }

    /**
     * Parses the meta entry from zis and then reopens the cached upload copy of the same package,
     * named cacheFileName, through an encrypted zip stream to build thumbnails. A picture gets a
     * thumbnail only when its export entry name equals the last segment of some entry path.
     */
    public List<Picture> parseFileToImagesWithThumbnails(ZipInputStream zis, String cacheFileName) throws IOException, XmlParsingException{
    	List<Picture> pictures = parseFileToImages(zis);
		if(pictures.isEmpty()) {
    		return pictures;
    	}
        /**
         * 生成缩略图
         */
        Map<String, Picture> entryToPicture = new HashMap<String, Picture>(pictures.size() * 2);
        for(Picture picture: pictures ) {
        	String entryFileName = ImExportUtil.getExportEntryName(picture);
        	entryToPicture.put(entryFileName,  picture);
        }
        ZipInputStream zis2 = null;
        try {
        	// The import encryption flag is set just for reopening the cached package and is
        	// cleared in finally, whatever the outcome.
        	EncryptedStreamUtil.setEncryptedFlag(EncryptedStreamUtil.EncryptedType.IMPORT);
        	IFileVisitor zipFile = FileFactory.newFileVisitor(TempFileType.UPLOAD, cacheFileName);
        	InputStream in = zipFile.getInputStream();
        	zis2 = EncryptedStreamUtil.createZipInputStream(in);
        	ZipEntry zipEntry;
        	while((zipEntry = zis2.getNextEntry()) != null) {
        		String[] entryPath = ImExportUtil.parseEntryNameToList(zipEntry.getName());
    			String entryFileName = entryPath[entryPath.length - 1];
    			Picture picture = entryToPicture.get(entryFileName);
    			//不为空, 则图片文件
    			if(picture != null) {
	        		// Failures for a single image are swallowed so the remaining images still get
	        		// thumbnails.
	        		try {
	        			byte[] imageBytes = ImExportUtil.parseInputStream2Bytes(zis2);
		        		ByteArrayInputStream bais = new ByteArrayInputStream(imageBytes);
		        		BufferedImage bufImg = ImageIO.read(bais);
		        		// ImageIO.read returns null for data it cannot decode; that picture is
		        		// left without a thumbnail.
		        		if(bufImg != null){
		        			byte[] thumbnailBytes = generateThumbnail(bufImg);
		        			IFile tempFile = FileFactory.newTempFile(TempFileType.UPLOAD);
		        			tempFile.write(new CopyWriteCall(new ByteArrayInputStream(thumbnailBytes), false), true);
		        			picture.setThumbnailFileName(tempFile.getName());
		        		}
	        		} catch(Exception e) {
	        			//单张图片生成缩略图失败时忽略
	        		}
        		}
        	}
        } catch(Throwable e) {
        	// A failure of the whole pass is logged and the pictures are returned as they are,
        	// some possibly already with thumbnails.
        	LogUtil.error("generate import image error", e);
        	return pictures;
        } finally {
        	CloseUtil.close(zis2);
        	EncryptedStreamUtil.clearEncryptedFlag();
        }
        return pictures;
    }

	/**
	 * Scales so the longer side is at most 300 px, keeping the aspect ratio and never enlarging.
	 * 1200x800 gives zoom 0.25 and a 300x200 thumbnail. For 640x481, zoom is 0.46875 and the
	 * height of 225.47 rounds up to 226. A 200x100 image has zoom 1.5, capped to 1, so it keeps
	 * 200x100. The output is an ARGB PNG.
	 */
	private byte[] generateThumbnail(BufferedImage bufImg) throws IOException {
		int imageWidth = bufImg.getWidth();
		int imageHeight = bufImg.getHeight();
		int longerSide = Math.max(imageWidth, imageHeight);
		double zoomMultiple = 300.0/longerSide;
		if(zoomMultiple > 1.0) {
			zoomMultiple = 1;
		}
		int thumbWidth = (int) Math.ceil(imageWidth * zoomMultiple);
		int thumbHeight = (int) Math.ceil(imageHeight * zoomMultiple);
		BufferedImage thumbnail = new BufferedImage(thumbWidth, thumbHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = thumbnail.createGraphics();
        g.drawImage(bufImg, 0, 0, thumbWidth, thumbHeight, null);
        g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(thumbnail, "png", out);
		return out.toByteArray();
	}
    
    /**
     * 直接导入zip包所有图片
     * @param zipFile zip文件
     * @param conflictStrategy 冲突处理策略
     * @param isPreset 是否是预制数据
     * @param appId 应用id
     */
    public void doImportAtOnceWithoutTx(IFile zipFile, int conflictStrategy, boolean isPreset, String appId) throws IOException, ImglibException, AbstractIntegratedException, SQLException, XmlParsingException{
    	// Reads the stored package through a plain ZipInputStream: meta first, then the image
    	// entries, then a one-pass import with permission checks on and no new-name map. The
    	// finally block deletes the cached files and closes both streams even when parsing fails.
    	InputStream in = zipFile.getInputStream();
    	ZipInputStream zis = new ZipInputStream(in);
		Map<String, String> importImageFileMap = null;
    	List<Picture> pictures = null;
    	try {
    		//先读取meta信息, 再缓存其余的图片文件
    		pictures = parseFileToImages(zis);
    		importImageFileMap = cacheImportFile(zis);
    		doImportAtOnceWithoutTx(pictures, importImageFileMap, conflictStrategy, null, isPreset, appId, true);
    	} finally{
    		clearImportFile(importImageFileMap);
    		CloseUtil.close(zis, in);
    	}
    }
    
    /**
     * 导入AI中选择的图库图片
     * @param zis zip输入流
     * @param conflictStrategy 冲突处理策略
     * @param appId 应用id
     * @return 第一张导入图片的新文件名, 没有时为null
     */
    public String doImportAISelectGalleryImages(ZipInputStream zis, int conflictStrategy, String appId) throws IOException, ImglibException, AbstractIntegratedException, SQLException, XmlParsingException{
    	// Imports as the current user, not preset, with public-permission checks off and clashes
    	// resolved by conflictStrategy.
    	Map<String, String> newImageFileNameMap = new HashMap<String, String>(1);
    	Map<String, String> importImageFileMap = null;
        try {
            List<Picture> pictures = parseFileToImages(zis);
            importImageFileMap = cacheImportFile(zis);
            doImportAtOnceWithoutTx(pictures,importImageFileMap,  conflictStrategy, newImageFileNameMap,  false, appId, false);
        } finally {
	        clearImportFile(importImageFileMap);
        }
        // For one picture this is its new file name; with several, the value returned follows
        // HashMap iteration order, not picture order.
        Iterator<String> iterator = newImageFileNameMap.values().iterator();
        return iterator.hasNext() ? iterator.next() : null;
    }

    /**
     * 导出zip包
     * @param packageMeta 导出的包信息
     * @return zip包导出后的文件名
     */
    public String writeToZip(PackageMeta packageMeta) throws IOException {
    	IFileWriter zipFileWriter = null;
		OutputStream fos = null;
    	ZipOutputStream zos = null;
    	IFile exportFile = null;
    	Exception exception = null;
    	try {
    		exportFile = FileFactory.newTempFile(TempFileType.EXPORT);
    		zipFileWriter = exportFile.createWriter();
    		fos = zipFileWriter.getOutputStream();
    		zos = new ZipOutputStream(fos);
    		//存入meta信息
    		zos.putNextEntry(new ZipEntry("package-meta.xml"));
    		XmlUtil.save(packageMeta.toXml(), zos);
    		zos.flush();
    		//存入图片资源文件
    		packageMeta.exportResourcesFile(zos);
    		// The finally block still runs before the name is returned, closing the zip stream so
    		// the archive is complete.
    		return exportFile.getName();
    	} catch (RuntimeException e){
    		FileFactory.clearFile(exportFile);
    		exception = e;
    		throw e;
    	} catch (IOException e){
    		FileFactory.clearFile(exportFile);
    		exception = e;
    		throw e;
    	} finally{
    		CloseUtil.close(zos, fos);
    		if(zipFileWriter != null) {
    			// The writer is closed with null on success or with the caught exception on
    			// failure.
    			zipFileWriter.close(exception);
    			zipFileWriter = null;
    		}
    	}
    }
    
}
