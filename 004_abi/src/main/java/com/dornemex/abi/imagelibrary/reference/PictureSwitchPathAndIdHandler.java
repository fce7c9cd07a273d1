/*
 * Converts picture references between an image file name used as the reference id and a
 * JSON-encoded PathModel, and stores either form through the base class's update helpers tagged as
 * picture references. Going from id to path looks up a PathModel and encodes it. The two-argument
 * path-to-id method decodes that JSON and resolves it back to an image file name. The dao and
 * domain are built on first use and then reused, and both share the user context, transaction and
 * executor given to the constructor.
 */
package com.dornemex.abi.imagelibrary.reference;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.ref.AbstractSwitchPathAndIdHandler;
import com.dornemex.abi.common.ref.model.PathModel;
import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.imagelibrary.dao.ImageLibraryDao;
import com.dornemex.abi.imagelibrary.domian.ImageLibraryDomain;
import com.dornemex.abi.imagelibrary.exception.CategoryPermissionException;
import com.dornemex.abi.imagelibrary.exception.ImglibException;
import com.dornemex.abi.imagelibrary.imexport.model.NameSpace;
import com.dornemex.abi.imagelibrary.model.CategoryTypeEnum;
import com.dornemex.abi.imagelibrary.model.ImageModel;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;

import java.sql.SQLException;

/**
 * Title: PictureSwitchPathAndIdHandler
 * Description:图片ID和图片全路径互转处理类
 */
public class PictureSwitchPathAndIdHandler extends AbstractSwitchPathAndIdHandler {
    
    /**
     * Null until getImageLibraryDao first runs, so read it only through that getter.
     */
    private ImageLibraryDao   imageLibraryDao;
    private ImageLibraryDomain imageLibraryDomain;
    
    public PictureSwitchPathAndIdHandler(UserContext userContext, ITransactionManagement tx, IDBExecutor dbExecutor){
        super(userContext, tx, dbExecutor);
    }
    
    private ImageLibraryDao getImageLibraryDao() {
        if (imageLibraryDao == null) {
            imageLibraryDao = new ImageLibraryDao(dbExecutor);
        }
        return imageLibraryDao;
    }
    
    /**
     * The domain gets the same user context, transaction and executor objects as this handler, so
     * its lookups and permission checks act for the same caller.
     */
    private ImageLibraryDomain getImageLibraryDomain() {
        if (imageLibraryDomain == null) {
            imageLibraryDomain = new ImageLibraryDomain();
            imageLibraryDomain.setUserContext(userContext);
            imageLibraryDomain.setTx(tx);
            imageLibraryDomain.setDBExecutor(dbExecutor);
        }
        return imageLibraryDomain;
    }
    
    @Override
    public String switchRefPathToId(String refPath, String name, String userId)
            throws AbstractIntegratedException,
            SQLException {
        // True only when the caller is the preset user; the domain receives this flag together
        // with the raw path and name.
        boolean isPublic = IntegratedHelper.getPresetUserId().equals(userId);
        
        return getImageLibraryDomain().getImageFileNameByFullPath(isPublic, refPath, name, userId);
    }
    
    @Override
    public String switchRefIdToPath(String refToId, String userId) throws AbstractIntegratedException, SQLException {
        // A missing model yields null rather than an encoded empty object, so callers must handle
        // a null path.
        PathModel pathModel = getImageLibraryDao().getPathModel(refToId);
        if (pathModel != null) {
            return JsonUtil.encodeToString(pathModel);
        }
        return null;
    }
    
    @Override
    public void replacePersistentPathToId(String refPath, String refId, String userId) throws SQLException,
            AbstractIntegratedException {
        
        updateRefPathToId(RefTypeEnum.picture, refPath, refId, userId);
    }
    
    @Override
    public void replacePersistentIdToPath(String refPath, String refToId, String userId) throws SQLException,
            AbstractIntegratedException {
        
        updateRefIdToPath(RefTypeEnum.picture, refPath, refToId, userId);
    }
    
    @Override
    public boolean RefIsPreset(String refToId) throws AbstractIntegratedException, SQLException {
        // The id is treated as an image file name, and an id with no image record counts as not
        // preset.
        ImageModel imageModel = getImageLibraryDao().getImageModelByImageFileName(refToId);
        if (imageModel != null) {
            return imageModel.isPreset();
        }
        return false;
    }
    
    
    @Override
    public String switchRefPathToId(String fullPath, String userId)
            throws AbstractIntegratedException, SQLException {
        // Input is expected in the JSON form that switchRefIdToPath produces; if decoding gives
        // null, no lookup is done.
        PathModel pathModel = JsonUtil.decodeFromString(fullPath, PathModel.class);
        if (pathModel == null) {
            return null;
        }
     // 系统标签，需要判断系统图片库的权限
        try {
            // The lookup switches to the preset user only for system-namespace pictures whose
            // public permission check passes. A denied or failed check is only logged, and the
            // lookup continues with the caller's own userId instead of aborting.
            if (NameSpace.system.toPersistance().equals(pathModel.getNameSpaceWithSign())
                    && getImageLibraryDomain().checkPublicPermission()) {
                userId = IntegratedHelper.getPresetUserId();
            }
        } catch (CategoryPermissionException e) {
            LogUtil.warn("没有权限导入图片：" + fullPath + "...");
        } catch (ImglibException e) {
            LogUtil.warn("图片权限检查失败：" + fullPath + "...");
        }
        // The category comes from the bare namespace name, while the system test above compares
        // the signed persisted form.
        CategoryTypeEnum categoryType = CategoryTypeEnum.getByNameSpace(NameSpace.getByName(pathModel.getNameSpace()));
        
        return getImageLibraryDomain().getImageFileNameByFullPath(categoryType, pathModel.getGroupName(),
                pathModel.getName(), userId);
    }
    
    @Override
    public String createEmptyPath() {
        // Pictures have no empty-path form, so this returns null.
        return null;
    }
    
}
