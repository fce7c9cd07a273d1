/*
 * Imports one picture from an import package into the image library and returns the stored image
 * file name, or null when nothing is saved. doImport finds the picture by its package id, works
 * out its namespace and flags, finds or creates its category path, then either saves a new image
 * or handles the clash with an existing one according to the source strategy. saveImage writes the
 * image and its thumbnail through the image library domain. On overwrite, dashboard, publish and
 * timing-push references to the old file name are moved to the new one. All DAOs and the domain
 * are built lazily from the injected executor, context and transaction, so the three setters must
 * be called before doImport.
 */
package com.dornemex.abi.imexport.importer.pkg.source;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.dashboard.dao.DashboardDao;
import com.dornemex.abi.dashboard.model.ReferenceMap;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.imagelibrary.dao.ImageLibraryDao;
import com.dornemex.abi.imagelibrary.domain.QingImageLibraryDomain;
import com.dornemex.abi.imagelibrary.exception.ImageFileSizeLimitException;
import com.dornemex.abi.imagelibrary.exception.ImageTypeException;
import com.dornemex.abi.imagelibrary.exception.ImglibException;
import com.dornemex.abi.imagelibrary.imexport.model.NameSpace;
import com.dornemex.abi.imagelibrary.model.CategoryTypeEnum;
import com.dornemex.abi.imagelibrary.model.ImageCategory;
import com.dornemex.abi.imagelibrary.model.ImageModel;
import com.dornemex.abi.imexport.importer.pkg.model.ImportParamModel;
import com.dornemex.abi.imexport.model.PackageMeta;
import com.dornemex.abi.imexport.model.resource.Picture;
import com.dornemex.abi.imexport.model.resource.Resources;
import com.dornemex.abi.manage.imexport.model.vo.ExportThemeVO;
import com.dornemex.abi.publish.dao.DashboardPublishDao;
import com.dornemex.abi.publish.target.dsbtimingpush.dao.DsbTimingPushDao;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps the lazily built DAOs and domain between calls, so they stay bound to whatever executor,
 * context and transaction were set when each was first used.
 */
public class PictureImporter {
    
    private UserContext userContext;
    
    private ITransactionManagement tx;
    
    /**
     * 事务中持有的连接
     */
    private IDBExecutor dbExecutor; 
    
    private QingImageLibraryDomain imageLibraryDomain;
    
    private ImageLibraryDao imageLibraryDao;
    
    private DashboardPublishDao dashboardPublishDao;
    
    private DashboardDao dashboardDao;
    
    private DsbTimingPushDao dsbTimingPushDao;

    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    public void setDBExecutor(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    public void setTx(ITransactionManagement tx) {
        this.tx = tx;
    }

    /**
     * Built on first use from dbExecutor; a later setDBExecutor does not reach an instance that
     * already exists.
     */
    private DashboardDao getDashboardDao(){
        if(dashboardDao == null){
            dashboardDao = new DashboardDao(dbExecutor);
        }
         return dashboardDao;
    }
    
    private DsbTimingPushDao getDsbTimingPushDao(){
        if(dsbTimingPushDao == null){
            dsbTimingPushDao = new DsbTimingPushDao(dbExecutor);
        }
         return dsbTimingPushDao;
    }
    
    
   /**
    * Unlike the DAOs, the domain also gets the user context and transaction, because it checks
    * permissions and writes image files.
    */
   private QingImageLibraryDomain getImageLibraryDomain() {
       if(imageLibraryDomain == null){
           imageLibraryDomain = new QingImageLibraryDomain();
           imageLibraryDomain.setDBExecutor(dbExecutor);
           imageLibraryDomain.setUserContext(userContext);
           imageLibraryDomain.setTx(tx);
       }
        return imageLibraryDomain;
    }
    
    
    private ImageLibraryDao getImageLibraryDao(){
        if(imageLibraryDao == null){
            imageLibraryDao = new ImageLibraryDao(dbExecutor);
        }
        return imageLibraryDao;
    }
    
    protected DashboardPublishDao getDashboardPublishDao(){
        if(dashboardPublishDao == null){
            dashboardPublishDao = new DashboardPublishDao(dbExecutor);
        }
        return dashboardPublishDao;
    }
    
    
    /**
     * Returns the saved image file name, a preset or earlier-imported file name that is reused, or
     * null when the picture is missing, not permitted, has no temp file, fails its type check, or
     * the strategy skips it. importedRefToIdMap is shared across calls and maps namespace + top
     * category + image name to the file name saved for it.
     */
    public String doImport(ImportParamModel importParamModel,String oldPictureId, Map<String, String> importedRefToIdMap) throws AbstractIntegratedException, SQLException, IOException, ImglibException{
        PackageMeta meta = importParamModel.getPackageMeta();
        String sourceStrategy = importParamModel.getSourceStrategy();
        Map<String, String> tempFile = importParamModel.getTempFile();
        List<IFile> successImportFiles = importParamModel.getSuccessImportFiles();
        
        Resources resources = meta.getResources();
        List<Picture> pictures = resources.getPictures();
        String userId = userContext.getUserId();
        Picture importPicture = null;
        boolean insertCategory = false;
        String imageFileName = null;

        // Matches on the package-side picture id; if nothing matches, importPicture stays null and
        // the method returns null.
        for(Picture picture:pictures){
            if(oldPictureId.equals(picture.getId())){
                importPicture = picture;
                break;
            }
        }
        
        if(importPicture != null){
            
            // A category path such as "a/b" splits into ["a","b"]; categoryName starts as the top
            // level "a" and is what importedFullPath is built from.
            String[] fullCategoryName = importPicture.getCategoryName().split("/");
            String categoryName = fullCategoryName[0];
            String nameSpace = importPicture.getNameSpace();
            // 预置用户导入时，所有图片都作为系统图片导入
            nameSpace = IntegratedHelper.getPresetUserId().equals(userId) ? NameSpace.system.toPersistance() : nameSpace;
            String imageName = importPicture.getImageName();
            String categoryId = null;  
            // System pictures count as preset. System, common and gallery_common are public;
            // gallery_user and gallery_common are gallery.
            boolean presetPicture = NameSpace.system.toPersistance().equals(nameSpace);
            boolean isPublic = nameSpace.equals(NameSpace.system.toPersistance()) || nameSpace.equals(NameSpace.common.toPersistance()) || nameSpace.equals(NameSpace.gallery_common.toPersistance());
            boolean isGallery = nameSpace.equals(NameSpace.gallery_user.toPersistance()) || nameSpace.equals(NameSpace.gallery_common.toPersistance());
            // The namespace is looked up with every "$" removed; an unknown namespace leaves
            // categoryType null and stops the import with ImglibException.
            CategoryTypeEnum categoryType = CategoryTypeEnum.getByNameSpace(NameSpace.getByName(nameSpace.replace("$", "")));
            String  importedFullPath = nameSpace+categoryName+imageName;
            if(categoryType == null){
                throw new ImglibException("NameSpace type not found");
            }

            // Public pictures need the public permission. Without it the import is logged and
            // skipped before any category is created.
            if(isPublic && !getImageLibraryDomain().checkPublicPermission()){
                LogUtil.info("no permission import the picture: " + nameSpace + "/" + importPicture.getCategoryName() + "/" + imageName + ".");
                return null;
            }
            
            // A normal user importing a system picture reuses the preset user's stored file with
            // the same category and name, if one exists, and writes nothing.
            if (presetPicture && !IntegratedHelper.getPresetUserId().equals(userId)) {
                String presetFileName = getImageLibraryDao().getImageFileNameByFullPath(categoryType, categoryName, imageName, IntegratedHelper.getPresetUserId());
                if(StringUtils.isNotEmpty(presetFileName)){
                    return presetFileName;
                }
            }
            
            // Walks the path level by level under the current user. For "a/b" it finds or creates
            // "a" with a null parent, then "b" under a's id, so categoryId ends as the leaf's id.
            // Ids of new categories are kept so they can be deleted if no image is saved.
            List<String> newCreatedCategories = new ArrayList<String>(4);
            for(int i=0; i<fullCategoryName.length; i++){
                categoryName = fullCategoryName[i];
                ImageCategory imageCategory=getImageLibraryDao().getCategoryByNameAndParentId(categoryType, categoryName, userId, categoryId);
                if(imageCategory == null){
                    imageCategory = new ImageCategory(null, fullCategoryName[i], categoryType);
                    imageCategory.setUserId(userId);
                    imageCategory.setParentId(categoryId);
                    categoryId = getImageLibraryDao().saveCategory(userId, imageCategory);  // 如果不存在类别就新增类别
                    insertCategory = true;  // 标记新增了类别，不导入图片时需要删除这些类别
                    newCreatedCategories.add(categoryId);
                }else{
                    categoryId = imageCategory.getId();
                }
            }
            
            ImageModel imageModel=getImageLibraryDao().getImageByCategoryIdAndName(imageName, categoryId);   // 查找对应的图片对象，没有则新增

            // The temp file key is the picture id plus the extension from the last dot, so id "p1"
            // with "logo.png" gives "p1.png". With no key the method returns null without saving;
            // categories created above are kept.
            String pictureFileKey = tempFile.get(importPicture.getId() + imageName.substring(imageName.lastIndexOf(".")));
            if(pictureFileKey == null) {
                return null;
            }

            if(imageModel != null) {  // 已存在对应的图片对象
                
                // sourceStrategy must exactly match a StrategyType constant name, or valueOf
                // throws.
                ExportThemeVO.StrategyType strategyEnum = ExportThemeVO.StrategyType.valueOf(sourceStrategy);

                // Ignore keeps the existing image, removes only the categories created in this
                // call, and leaves the result null.
                if (ExportThemeVO.StrategyType.ignore == strategyEnum) {  // 忽略
                    
                    if (insertCategory) {
                        insertCategory = false;
                        getImageLibraryDao().deleteCategories(newCreatedCategories);
                    }
                    
                }else if (ExportThemeVO.StrategyType.rename == strategyEnum) {  // 重命名

                    // For gallery namespaces rename saves nothing; only the new categories are
                    // cleaned up and the result stays null.
                    if(isGallery){
                        if (insertCategory) {
                            insertCategory = false;
                            getImageLibraryDao().deleteCategories(newCreatedCategories);
                        }
                    } else {

                        // Outside galleries, rename saves a second image under a fresh id in the
                        // same category and leaves the existing one in place.
                        String fId = dbExecutor.genStringId("T_ABI_IMGLIB_IMG_INFO");  // 生成主键
                        try{
                            imageFileName = this.saveImage(successImportFiles, categoryId, pictureFileKey, imageName, fId);
                            importedRefToIdMap.put(importedFullPath, imageFileName);
                        }catch(ImageTypeException ex){
                            return null;
                        }
                    }

                }else if (ExportThemeVO.StrategyType.overwrite == strategyEnum) {  // 覆盖

                    // If this full path was already imported in this run, its file name is
                    // returned so the same picture is not saved and swapped twice.
                    String presetRefToId = importedRefToIdMap.get(importedFullPath);
                    if (StringUtils.isNotEmpty(presetRefToId)) {
                        return presetRefToId;
                    }
                    // The id is generated before the old row is deleted; it is the id that
                    // renameImage targets afterwards.
                    String imageId = dbExecutor.genStringId("T_ABI_IMGLIB_IMG_INFO");
                    String oldFileName = null;
                    try {
                       imageFileName = this.saveImage(successImportFiles, categoryId, pictureFileKey, imageName, imageId);
                       importedRefToIdMap.put(importedFullPath, imageFileName);
                      }catch(ImageTypeException ex){
                          return null;
                      }
                    if (imageModel != null) {
                        // The new image is saved under a fresh id first. The old image and
                        // thumbnail files and the row are removed only after that save succeeds,
                        // and the new image then takes the old one's name.
                        oldFileName = imageModel.getImageFileName();
                        getImageLibraryDomain().deleteImageFile(imageModel.getImageFileName(),isPublic);
                        getImageLibraryDomain().deleteImageFile(imageModel.getThumbnailFileName(),isPublic);
                        getImageLibraryDao().deleteImage(imageModel.getId());
                        // The save above found the old row's name taken; the new image takes it back.
                        getImageLibraryDao().renameImage(imageName, imageId, categoryId);
                    }
                    
                    // Moves every reference to the old file name over to the new one in four
                    // stores: publish, dashboard, email timing push and robot timing push. Public
                    // pictures are matched for all users, private ones only for the current user.
                    if(oldFileName != null) {
                        List<ReferenceMap> oldFileNamePublishRef = null;
                        if(isPublic){
                            oldFileNamePublishRef = getDashboardPublishDao().loadRefListByRefToId(oldFileName,RefTypeEnum.picture.name());
                        } else {
                            oldFileNamePublishRef = getDashboardPublishDao().loadRefListByRefToId(oldFileName,RefTypeEnum.picture.name(),userId);
                        }
                         
                        // Each reference row is updated by its "id" entry, so layouts that used
                        // the old picture now point to imageFileName.
                        int len = oldFileNamePublishRef.size();
                        for (int j = 0; j < len; j++) {
                            ReferenceMap ref = oldFileNamePublishRef.get(j);
                            getDashboardPublishDao().updateRefToIdByRefId(ref.get("id"), imageFileName);
                        }

                        List<ReferenceMap> oldFileNameRef = null;
                        if(isPublic){
                            oldFileNameRef = getDashboardDao().loadRefListByRefToId(oldFileName,RefTypeEnum.picture.name());
                        } else {
                            oldFileNameRef = getDashboardDao().loadRefListByRefToId(oldFileName,RefTypeEnum.picture.name(),userId);
                        }
                        
                        
                        int len1 = oldFileNameRef.size();
                        for (int j = 0; j < len1; j++) {
                            ReferenceMap ref = oldFileNameRef.get(j);
                            getDashboardDao().updateRefToIdByRefId(ref.get("id"), imageFileName);
                        }

                        List<ReferenceMap> oldFileNameEmailTimingPushRef = null;
                        if(isPublic){
                            oldFileNameEmailTimingPushRef = getDsbTimingPushDao().loadRefListByRefToId(oldFileName,RefTypeEnum.picture.name());
                        } else {
                            oldFileNameEmailTimingPushRef = getDsbTimingPushDao().loadRefListByRefToId(oldFileName,RefTypeEnum.picture.name(),userId); 
                        }
                        
                        int len2 = oldFileNameEmailTimingPushRef.size();
                        for (int j = 0; j < len2; j++) {
                            ReferenceMap ref = oldFileNameEmailTimingPushRef.get(j);
                            getDsbTimingPushDao().updateRefToIdByRefId(ref.get("id"), imageFileName);
                        }

                        // Robot push references come from their own loader but are updated through
                        // the same updateRefToIdByRefId as email push references.
                        List<ReferenceMap> oldFileNameRobotTimingPushRef = null;
                        if(isPublic){
                            oldFileNameRobotTimingPushRef = getDsbTimingPushDao().loadRobotPushRefListByRefToId(oldFileName,RefTypeEnum.picture.name());
                        } else {
                            oldFileNameRobotTimingPushRef = getDsbTimingPushDao().loadRobotPushRefListByRefToId(oldFileName,RefTypeEnum.picture.name(),userId);
                        }
                        int len3 = oldFileNameRobotTimingPushRef.size();  
                        for (int j = 0; j < len3; j++) {
                            ReferenceMap ref = oldFileNameRobotTimingPushRef.get(j);
                            getDsbTimingPushDao().updateRefToIdByRefId(ref.get("id"), imageFileName);
                        }
                        
                    }
                }
            }else{  // 新增图片
                // No image with this name in the leaf category, so the picture is saved under a
                // fresh id whatever the strategy.
                String fId = dbExecutor.genStringId("T_ABI_IMGLIB_IMG_INFO");  // 生成主键
 
                try{
                    imageFileName = this.saveImage(successImportFiles, categoryId, pictureFileKey, imageName, fId);
                    importedRefToIdMap.put(importedFullPath, imageFileName);
                }catch(ImageTypeException ex){
                    return null;
                }
                 
            }
        }
        // Still null on the ignore and gallery-rename paths and when no matching picture was
        // found.
        return imageFileName;
    }
    
    /**
     * 保存图片及其缩略图
     */
    private String saveImage(List<IFile> successImportFile, String categoryId, String pictureFileKey, String imageName, String imageId) 
            throws ImageTypeException, ImageFileSizeLimitException, AbstractIntegratedException, SQLException, IOException{
        //用户id
        String userId = userContext.getUserId();
        
        ImageModel imageModel = new ImageModel();
        imageModel.setId(imageId);
        imageModel.setCategoryId(categoryId);
        imageModel.setUserId(userId);
        imageModel.setImageName(imageName);
        imageModel.setImageFileName(pictureFileKey);
        
        // The thumbnail file is named after the image with "_thumbnail" appended and is created
        // with the flag set to true; the full image uses false. Both share imageId.
        IFile thumbnailFileNameP=getImageLibraryDomain().createImageFile(imageName + "_thumbnail", imageId, true);
        IFile imageFileNameP=getImageLibraryDomain().createImageFile(imageName, imageId, false);
        
        successImportFile.add(thumbnailFileNameP);
        successImportFile.add(imageFileNameP);
        getImageLibraryDomain().saveImageInfoWithNoTX(imageModel, thumbnailFileNameP, imageFileNameP);
        
        return imageModel.getImageFileName();
    }


}
