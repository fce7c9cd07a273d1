/*
 * Publishes cards into a card library from two kinds of source: dashboards and square analysis
 * schemas. Save, overwrite, update and delete each persist a CardPO through a lazily created
 * PublishCardDao. The thumbnail comes from one of three places: a copied temp upload for imports,
 * a compressed image described by JSON for dashboards, or a PNG rendered from the square model.
 * After a card is stored, references held by card path are switched to the publish id through the
 * path/id handler, and deletion switches the JSON path form back before removing the record, its
 * thumbnail and the schemas keyed by the publish id. Subclasses supply the data source creator
 * used when rendering square images.
 */
package com.dornemex.abi.publish.target.card.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.namespace.NameSpace;
import com.dornemex.abi.common.ref.ISwitchPathAndIdHandler;
import com.dornemex.abi.common.ref.model.PathModel;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.core.model.meta.Meta;
import com.dornemex.abi.dashboard.dao.DashboardDao;
import com.dornemex.abi.dashboard.reference.impl.CardSwitchPathAndIdHandler;
import com.dornemex.abi.domain.AbstractDomain;
import com.dornemex.abi.domain.ExportDomain;
import com.dornemex.abi.domain.SquareExecuteDomain;
import com.dornemex.abi.filesystem.exception.QingFileStorageLimitException;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileUpdater;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.FileResourceInfo;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.manager.model.ResourceFromType;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.publish.exception.PublishException;
import com.dornemex.abi.publish.exception.PublishFileLimitException;
import com.dornemex.abi.publish.model.AbstractPublishSourceModel;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishSchemaModel;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.publish.target.AbstractPublishTargetDomain;
import com.dornemex.abi.publish.target.card.dao.PublishCardDao;
import com.dornemex.abi.publish.target.card.exception.CardImageNotFoundException;
import com.dornemex.abi.publish.target.card.model.CardGroupPO;
import com.dornemex.abi.publish.target.card.model.CardPO;
import com.dornemex.abi.publish.target.card.model.CardVO;
import com.dornemex.abi.publish.thumbnail.ThumbnailHelper;
import com.dornemex.abi.publish.thumbnail.model.ThumbnailUrlModel;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.schema.dao.SchemaManageDao;
import com.dornemex.abi.schema.domain.SchemaDomain;
import com.dornemex.abi.schema.model.SchemaBO;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public abstract class AbstractCardPublishTargetDomain extends AbstractPublishTargetDomain {

    public static final String PATH_SUFFIX = "_card";
    
    /**
     * These collaborators start null and are built on first use by their getters from the
     * inherited userContext, tx and dbExecutor, so always reach them through the getters rather
     * than the fields.
     */
    private PublishCardDao cardDao;
    private DashboardDao dashboardDao;
    private SchemaManageDao schemaManageDao;
    private ISwitchPathAndIdHandler switchPathAndIdHandler;
    
    public AbstractCardPublishTargetDomain(UserContext userContext,
            ITransactionManagement tx, IDBExecutor dbExecutor, IScheduleEngine scheduleEngine) {
        super(userContext, tx, dbExecutor, scheduleEngine);
    }
    
    /**
     * Creates the DAO on the first call; every later call on this instance returns that same DAO.
     */
    protected PublishCardDao getPublishCardDao() {
        if (cardDao == null) {
            cardDao = new PublishCardDao(userContext, dbExecutor);
        }
        return cardDao;
    }

    /**
     * Returns the card-specific handler that rewrites stored references between card paths and
     * publish ids; it is created once and reused.
     */
    public ISwitchPathAndIdHandler getSwitchPathAndIdHandler() {
        if (switchPathAndIdHandler == null) {
            switchPathAndIdHandler = new CardSwitchPathAndIdHandler(userContext, tx, dbExecutor);
        }
        return switchPathAndIdHandler;
    }

    protected DashboardDao getDashboardDao() {
        if (dashboardDao == null) {
            dashboardDao = new DashboardDao(dbExecutor);
        }
        return dashboardDao;
    }
    
    protected SchemaManageDao getSchemaManageDao() {
        if (schemaManageDao == null) {
            schemaManageDao = new SchemaManageDao(dbExecutor);
        }
        return schemaManageDao;
    }

    
    /**
     * Supplies the data source creator for a tag; generaImg hands it to SquareExecuteDomain, so
     * the tag passed to save or overwrite flows down to here.
     */
    protected abstract AbstractDomain.IDataSourceCreator getDataSourceCreator(String tag);

    /**
     * A dashboard source ignores the model list; any other source takes the square path using only
     * the first list element, so the list must be non-empty in that case.
     */
    public PublishPO savePublish(String tag,PublishSourceEnum source, PublishPO publishInfo, List<AbstractPublishSourceModel> abstractPublishSourceModelList)
            throws AbstractIntegratedException, PublishException {
        if (PublishSourceEnum.dashboard == source) {
            return saveDashboardPublish(publishInfo);
        } else {
            return saveSquarePublish(tag,publishInfo, abstractPublishSourceModelList.get(0));
        }

    }

    /**
     * publishInfo must be a CardPO, since it is cast here. On the way in, imagePath holds either
     * nothing useful (import) or a JSON image description; on the way out it holds the persistent
     * thumbnail file name, which deletion and updates later rely on.
     */
    private PublishPO saveDashboardPublish(PublishPO publishInfo)
            throws AbstractIntegratedException, PublishException {
        CardPO cardPO = (CardPO) publishInfo;
        IFile imageFile = null;
        try {
            // Imported cards carry their image as a temp upload key rather than a JSON
            // description.
            if (publishInfo.isImport()) {
                // 导入情况下图片文件放在临时上传文件夹，复制为持久化缩略图文件
                String tempCardImageKey = cardPO.getTempImageFileKey();
                // With no temp key or no visitor, imagePath is saved exactly as received and no
                // file is created.
                if (tempCardImageKey != null) {
                    IFileVisitor iFileVisitor = FileFactory.newFileVisitor(
                            TempFileType.UPLOAD, tempCardImageKey);
                    if (iFileVisitor != null) {
                        FileResourceInfo resourceInfo = new FileResourceInfo();
                        resourceInfo.setFromId(publishInfo.getId());
                        resourceInfo.setDisplayName(publishInfo.getName());
                        resourceInfo.setSpaceId(publishInfo.getSpaceId());
                        resourceInfo.setFromType(ResourceFromType.CARDTHUMBNAIL);
                        // The resource info ties the new persistent file to the publish id,
                        // display name and space of this card.
                        imageFile = FileFactory.newPersistentFile(userContext,
                                resourceInfo, PersistentFileType.CARD_THUMBNAIL);
                        FileFactory.copy(iFileVisitor, imageFile, true);
                        // Only the file name is stored; deletePublish and the update methods
                        // rebuild the file handle from it with the CARD_THUMBNAIL type.
                        cardPO.setImagePath(imageFile.getName());

                    }
                }

            } else {// 非导入，根据图片路径json生成缩略图
                String thumbnailPath = cardPO.getImagePath();
                // An empty path means no thumbnail: nothing is generated and the empty value is
                // saved.
                if (StringUtils.isNotEmpty(thumbnailPath)) {
                    imageFile = generateCardThumbnail(cardPO);
                    if (imageFile != null) {
                        cardPO.setImagePath(imageFile.getName());
                    }
                }
            }
            // 更新数据
            this.getPublishCardDao().saveCardPublishInfo(cardPO);
            return publishInfo;

        } catch (SQLException e) {
            throw new PublishException(e);
        } catch (IOException e) {
            // The IOException path removes any thumbnail already created here so a failed publish
            // does not leave an orphan file; imageFile may still be null at this point.
            FileFactory.clearFile(imageFile);
            throw new PublishException(e);
        }
    }

    /**
     * 生成卡片缩略图
     */
    private IFile generateCardThumbnail(CardPO cardPO) throws PublishException {
        // Reads imagePath as JSON through ThumbnailUrlModel, takes the source image it names, and
        // compresses it into a new persistent CARD_THUMBNAIL file. The caller then stores that
        // file's name in place of the JSON. IOException is wrapped in PublishException.
        IFile imageFile = null;
        try {
            FileResourceInfo resourceInfo = new FileResourceInfo();
            resourceInfo.setFromId(cardPO.getId());
            resourceInfo.setDisplayName(cardPO.getName());
            resourceInfo.setSpaceId(cardPO.getSpaceId());
            resourceInfo.setFromType(ResourceFromType.CARDTHUMBNAIL);
            String thumbnailPath = cardPO.getImagePath();
            ThumbnailUrlModel thumbnailUrlModel = ThumbnailUrlModel.fromJsonObject(thumbnailPath);
            IFile localImagePath = (IFile)thumbnailUrlModel.getImageIFile();
            // 800 and 400 are the size arguments passed to the compressor for dashboard card
            // thumbnails.
            imageFile = ThumbnailHelper.generateCompressImage(
                    localImagePath, 800, 400,
                    PersistentFileType.CARD_THUMBNAIL, userContext,
                    resourceInfo);
            return imageFile;
        } catch (IOException e) {
            FileFactory.clearFile(imageFile);
            throw new PublishException(e);
        }
    }

    /**
     * 保存广场卡片
     */
    private PublishPO saveSquarePublish(String tag,PublishPO publishInfo, AbstractPublishSourceModel abstractPublishSourceModel)
            throws AbstractIntegratedException, PublishException {
        // Picks an image source: the temp upload for imports, otherwise a rendered square image.
        // It then copies whichever source exists into a persistent thumbnail, rewrites references
        // and saves. If the schema source type is not 1, generaImg returns null and the card is
        // saved without a new thumbnail.
        CardPO cardPO = (CardPO) publishInfo;
        IFile imageFile = null;
        try {
            IFileVisitor uploadCardImageFile = null;
            if (publishInfo.isImport()) {
                // 导入情况下图片文件放在临时上传文件夹
                String tempCardImageKey = cardPO.getTempImageFileKey();
                if (tempCardImageKey != null) {
                    uploadCardImageFile = FileFactory.newFileVisitor(
                            TempFileType.UPLOAD, tempCardImageKey);
                }
            } else {

                // generaImg returns a temp export file, which is copied below into a persistent
                // file rather than stored directly.
                uploadCardImageFile = generaImg(tag,publishInfo,abstractPublishSourceModel);

            }
            // Same copy step as the dashboard import branch; it runs for both imported and
            // rendered images.
            if (uploadCardImageFile != null) {
                FileResourceInfo resourceInfo = new FileResourceInfo();
                resourceInfo.setFromId(publishInfo.getId());
                resourceInfo.setDisplayName(publishInfo.getName());
                resourceInfo.setSpaceId(publishInfo.getSpaceId());
                resourceInfo.setFromType(ResourceFromType.CARDTHUMBNAIL);
                imageFile = FileFactory.newPersistentFile(userContext,
                        resourceInfo, PersistentFileType.CARD_THUMBNAIL);
                FileFactory.copy(uploadCardImageFile, imageFile, true);
                cardPO.setImagePath(imageFile.getName());
            }

            // 更新路径引用
            updateRefToId(cardPO);
            
            // Saved after updateRefToId; that call only logs SQL failures, so a reference problem
            // does not stop the save.
            this.getPublishCardDao().saveCardPublishInfo(cardPO);
            return publishInfo;

        } catch (AnalysisException e) {
            throw new PublishException(e);
        } catch (AbstractIntegratedException e) {
            FileFactory.clearFile(imageFile);
            throw e;
        } catch (SQLException e) {
            FileFactory.clearFile(imageFile);
            throw new PublishException(e);
        } catch (FileNotFoundException e) {
            FileFactory.clearFile(imageFile);
            throw new CardImageNotFoundException(e);
        } catch (QingFileStorageLimitException e) {
            FileFactory.clearFile(imageFile);
            throw new PublishFileLimitException(e);
        } catch (IOException e) {
            FileFactory.clearFile(imageFile);
            throw new PublishException(e);
        }
    }

    /**
     * Does nothing when no stored card exists for the id. Otherwise the order is: restore path
     * references while the group can still be looked up, delete the record, delete the stored
     * thumbnail by name, then delete every schema whose biz tag starts with the publish id.
     */
    public void deletePublish(PublishPO info)
            throws AbstractIntegratedException, PublishException {
        String publishId = info.getId();
        try {
            CardVO vo = this.getPublishCardDao().loadPublishCardBaseInfo(
                    publishId);
            if (vo != null) {
                // 更新路径引用
                updateRefFullPath(info);

                this.getPublishCardDao().deletePublishInfo(publishId);
                // 删除发布后端存储的图片
                String imageFileName = vo.getImagePath();
                // The file name comes from the stored record, not from the caller's PublishPO, so
                // the file actually on disk is the one removed.
                IFileUpdater fileUpdater = FileFactory.newFileUpdater(
                        userContext, PersistentFileType.CARD_THUMBNAIL,
                        imageFileName);
                fileUpdater.delete();
                // 删除以发布id为前缀的方案
                List<String> bizTags = this.getSchemaManageDao()
                        .getFullBizTagByPrefix(publishId);
                // Each full biz tag found by prefix is deleted one by one; for example, publish id
                // "p1" matches tags such as "p1" followed by any suffix.
                for (String bizTag : bizTags) {
                    this.getSchemaManageDao().deleteSchemaByBizTag(bizTag);
                }
            }

        } catch (SQLException e) {
            throw new PublishException(e);
        }

    }

    /**
     * Dashboard cards may change image and go through updateDsbPublishInfo. For other sources only
     * the description and references change here, and the image is left alone.
     */
    public void updatePublish(int updateType, PublishPO publishInfoNew)
            throws AbstractIntegratedException, PublishException {
        CardPO newPo = (CardPO) publishInfoNew;
        try {
            if (publishInfoNew.getPublishSourceType() == PublishSourceEnum.dashboard) {
                updateDsbPublishInfo(publishInfoNew);
            } else {
                // 更新cardDesc
                this.getPublishCardDao().updateCardDesc(
                        newPo.getCardDesc(),
                        newPo.getId());
                
                // 更新路径引用
                updateRefToId(newPo);
            }
        } catch (SQLException e) {
            throw new PublishException(e);
        }

    }

    /**
     * 更新看板发布数据
     */
    private void updateDsbPublishInfo(PublishPO publishInfoNew)
            throws SQLException, AbstractIntegratedException, PublishException {
        // Compares the incoming imagePath with the stored file name. Equal values mean the image
        // is unchanged. Anything else, such as a fresh JSON description, is treated as a new
        // image.
        CardPO newPo = (CardPO) publishInfoNew;
        CardVO oldVo = this.getPublishCardDao().loadPublishCardBaseInfo(
                newPo.getId());
        // 图片路径没更新，修改除了图片外的字段
        if (newPo.getImagePath() != null
                && oldVo.getImagePath() != null
                && newPo.getImagePath().equals(
                        oldVo.getImagePath())) {
            this.getPublishCardDao().updateCardDesc(
                    newPo.getCardDesc(),
                    newPo.getId());
            // 更新路径引用
            updateRefToId(newPo);
        } else {
            // 图片路径更新，生成新图片
            String thumbnailPath = newPo.getImagePath();
            // An empty new path saves the card without an image, and the old file is still deleted
            // below.
            if (StringUtils.isNotEmpty(thumbnailPath)) {
                IFile imageFile = generateCardThumbnail(newPo);
                if (imageFile != null) {
                    newPo.setImagePath(imageFile.getName());
                }
            }

            // 更新数据
            this.getPublishCardDao().updateCardInfo(newPo);
            // 更新路径引用
            updateRefToId(newPo);
            // 删除原图片
            if (oldVo.getImagePath() != null) {
                FileFactory.newFileUpdater(userContext,
                        PersistentFileType.CARD_THUMBNAIL, oldVo.getImagePath())
                        .delete();
            }

        }

    }

    /**
     * 将卡片路径引用替换为发布id
     */
    private void updateRefToId(CardPO cardPO) throws AbstractIntegratedException {
        // The card's path field holds the group id, and the group name plus the card name form the
        // persistent path. Example: group "Sales" and card "Q1" give "Sales/Q1", then the user
        // namespace form "<ns>/Sales/Q1", then the JSON-encoded PathModel; each of the three is
        // replaced by the publish id. A missing group skips all three. SQL errors are only logged.
        try {
            String cardName = cardPO.getName();
            String cardGroupId = cardPO.getPath();
            CardGroupPO cardGroupPO = this.getPublishCardDao()
                    .loadGroupByIdForExport(cardGroupId);
            if (cardGroupPO != null) {
                ISwitchPathAndIdHandler switchPathAndIdHandler = this
                        .getSwitchPathAndIdHandler();
                String cardPath = cardGroupPO.getName() + "/" + cardName;
                String publishId = cardPO.getId();
                String fullPathWithNameSpace = NameSpace.user.toPersistance() + "/" +cardPath;
                PathModel pathModel = new PathModel();
                pathModel.setNameSpace(NameSpace.user.toPersistance());
                pathModel.setGroupName(cardGroupPO.getName());
                pathModel.setName(cardName);
                // The null third argument is passed in each call here; overwritePublish passes the
                // current user id in the same position instead.
                switchPathAndIdHandler.replacePersistentPathToId(cardPath, publishId, null);
                switchPathAndIdHandler.replacePersistentPathToId(fullPathWithNameSpace, publishId, null);
                switchPathAndIdHandler.replacePersistentPathToId(JsonUtil.encodeToString(pathModel), publishId, null);
            }
        } catch (SQLException e) {
            LogUtil.error("update ref error");
        }

    }

    /**
     * 将发布id引用替换回卡片完整路径
     */
    private void updateRefFullPath(PublishPO publishInfo)
            throws AbstractIntegratedException {
        // Reverses only the JSON PathModel form, replacing the publish id with that encoded path;
        // the two plain string forms written by updateRefToId are not restored here. SQL errors
        // are only logged.
        try {
            String publishId = publishInfo.getId();
            String cardName = publishInfo.getName();
            String cardGroupId = publishInfo.getPath();
            CardGroupPO cardGroupPO = this.getPublishCardDao()
                    .loadGroupByIdForExport(cardGroupId);
            PathModel pathModel = new PathModel();
            pathModel.setNameSpace(NameSpace.user.toPersistance());
            pathModel.setGroupName(cardGroupPO.getName());
            pathModel.setName(cardName);

            ISwitchPathAndIdHandler switchPathAndIdHandler = this
                    .getSwitchPathAndIdHandler();
            switchPathAndIdHandler.replacePersistentIdToPath(JsonUtil.encodeToString(pathModel), publishId, null);
        } catch (SQLException e) {
            LogUtil.error("update ref error");
        }

    }

    /**
     * The old image name is read before the new image is produced, because overwriteDsb and
     * overwriteSquare overwrite imagePath on the same object. After the record is updated,
     * references for "group/card" are rewritten with the current user id, and the old thumbnail is
     * deleted last.
     */
    public void overwritePublish(String tag,int updateType, PublishPO publishInfoNew,
            List<AbstractPublishSourceModel> abstractPublishSourceModelList)
            throws AbstractIntegratedException, PublishException {
        try {
            CardPO newPo = (CardPO) publishInfoNew;
            CardVO vo = this.getPublishCardDao().loadPublishCardBaseInfo(
                    publishInfoNew.getId());
            String oldCardImageFilePath = vo.getImagePath();
            if (PublishSourceEnum.dashboard == newPo.getPublishSourceType()) {
                newPo = overwriteDsb(newPo);
            } else {
                // Non-dashboard overwrites use only the first source model, as in savePublish.
                newPo = overwriteSquare(tag,newPo,abstractPublishSourceModelList.get(0));
            }

            // 更新数据
            this.getPublishCardDao().updateCardInfo(newPo);
            // 更新路径引用
            String cardName = newPo.getName();
            String cardGroupId = newPo.getPath();
            String publishId = newPo.getId();
            CardGroupPO cardGroupPO = this.getPublishCardDao()
                    .loadGroupByIdForExport(cardGroupId);

            // Only the plain "group/card" form is replaced here, not the namespace or JSON forms
            // used by updateRefToId.
            if (cardGroupPO != null) {
                String fullPath = cardGroupPO.getName() + "/" + cardName;
                ISwitchPathAndIdHandler switchPathAndIdHandler = this
                        .getSwitchPathAndIdHandler();
                switchPathAndIdHandler.replacePersistentPathToId(fullPath, publishId, 
                        userContext.getUserId());
            }
            // 删除原图片
            if (oldCardImageFilePath != null) {
                IFileUpdater fileUpdater = FileFactory.newFileUpdater(
                        userContext, PersistentFileType.CARD_THUMBNAIL,
                        oldCardImageFilePath);
                fileUpdater.delete();
            }

        } catch (SQLException e) {
            throw new PublishException(e);
        } catch (IOException e) {
            throw new PublishException(e);
        } catch (AnalysisException e) {
            throw new PublishException(e);
        }
    }

    /**
     * 覆盖看板时生成卡片图片
     */
    private CardPO overwriteDsb(CardPO cardPO) throws PublishException,
            IOException {
        // Produces the image the same way as saveDashboardPublish but does not save or clean up.
        // An IOException propagates to overwritePublish, which wraps it in PublishException.
        IFile imageFile = null;
        if (cardPO.isImport()) {
            // 导入情况下图片文件放在临时上传文件夹，复制为持久化缩略图文件
            String tempCardImageKey = cardPO.getTempImageFileKey();
            // With no key or no visitor, imagePath keeps whatever value the caller sent.
            if (tempCardImageKey != null) {
                IFileVisitor iFileVisitor = FileFactory.newFileVisitor(
                        TempFileType.UPLOAD, tempCardImageKey);
                if (iFileVisitor != null) {
                    FileResourceInfo resourceInfo = new FileResourceInfo();
                    resourceInfo.setFromId(cardPO.getId());
                    resourceInfo.setDisplayName(cardPO.getName());
                    resourceInfo.setSpaceId(cardPO.getSpaceId());
                    resourceInfo.setFromType(ResourceFromType.CARDTHUMBNAIL);
                    imageFile = FileFactory.newPersistentFile(userContext,
                            resourceInfo, PersistentFileType.CARD_THUMBNAIL);
                    FileFactory.copy(iFileVisitor, imageFile, true);
                    cardPO.setImagePath(imageFile.getName());

                }
            }

        } else {// 非导入，根据图片路径json生成缩略图
            String thumbnailPath = cardPO.getImagePath();
            if (StringUtils.isNotEmpty(thumbnailPath)) {
                imageFile = generateCardThumbnail(cardPO);
                if (imageFile != null) {
                    cardPO.setImagePath(imageFile.getName());
                }
            }
        }
        return cardPO;
    }

    /**
     * 覆盖广场卡片时生成缩略图
     */
    private CardPO overwriteSquare(String tag,CardPO cardPO, AbstractPublishSourceModel abstractPublishSourceModel)
            throws IOException, AnalysisException,
            AbstractIntegratedException, SQLException {
        // Mirrors the image step of saveSquarePublish. Here an empty temp key is skipped as well
        // as a null one, while saveSquarePublish checks only for null.
        IFileVisitor uploadCardImageFile = null;
        if (cardPO.isImport()) {
            // 导入情况下图片文件放在临时上传文件夹
            String tempCardImageKey = cardPO.getTempImageFileKey();
            if (StringUtils.isNotEmpty(tempCardImageKey)) {
                uploadCardImageFile = FileFactory.newFileVisitor(
                        TempFileType.UPLOAD, tempCardImageKey);
            }
        } else {
            // 生成广场卡片图片
            uploadCardImageFile = generaImg(tag,cardPO,abstractPublishSourceModel);
        }
        // No image source (no upload, or a schema whose source type is not 1) leaves imagePath
        // unchanged.
        if (uploadCardImageFile != null) {
            FileResourceInfo resourceInfo = new FileResourceInfo();
            resourceInfo.setFromId(cardPO.getId());
            resourceInfo.setDisplayName(cardPO.getName());
            resourceInfo.setSpaceId(cardPO.getSpaceId());
            resourceInfo.setFromType(ResourceFromType.CARDTHUMBNAIL);
            IFile imageFile = FileFactory.newPersistentFile(userContext,
                    resourceInfo, PersistentFileType.CARD_THUMBNAIL);
            FileFactory.copy(uploadCardImageFile, imageFile, true);
            cardPO.setImagePath(imageFile.getName());
        }

        return cardPO;

    }

    /**
     * 生成广场卡片缩略图
     */
    private IFile generaImg(String tag,PublishPO publishInfo,
            AbstractPublishSourceModel abstractPublishSourceModel)
            throws AbstractIntegratedException, SQLException, AnalysisException {

        // Resolves the model book in one of two ways. The literal id "currentAnalysisState" uses
        // the unsaved schema carried in the source model, which must then be a PublishSchemaModel.
        // Any other id loads the stored schema, deserializes its content and reattaches its
        // outside references. Only the first page is used, and its model must be a SquareModel.
        String selectedSchemaId = publishInfo.getSchemaId();
        ModelBook modelBook = null;
        // Stays 0 only if neither branch assigns it; both branches overwrite it with the schema's
        // source type.
        int schemaSourceType = 0;
        if ("currentAnalysisState".equals(selectedSchemaId)) {// 用于默认发布，直接使用当前的方案内容
            modelBook = ((PublishSchemaModel) abstractPublishSourceModel)
                    .getSchemaContent();
            schemaSourceType = ((PublishSchemaModel) abstractPublishSourceModel)
                    .getSchemaAttr().getSource();
        } else {// 选择发布内容 或者其他
            SchemaBO schemaBO = this.getSchemaManageDao().findSchemaById(selectedSchemaId);
            schemaSourceType = schemaBO.getSource();
            byte[] modelBookContent = this.getSchemaManageDao().loadSchemaContent(selectedSchemaId);
            List<OutsideReference> outSideRefList = this.getSchemaManageDao().loadSchemaRef(
                    selectedSchemaId);
            modelBook = SchemaDomain.byteToModel(modelBookContent);
            // Stored content does not carry its outside references inline, so they are loaded
            // separately and fixed onto the deserialized book.
            modelBook.fixReferences(outSideRefList);
        }
        Meta meta = modelBook.getMeta();
        ModelBook.ModelPage modelPage = modelBook.getPages().get(0);
        SquareModel squareModel = (SquareModel) modelPage.getModel();
        // Runs before the source type check, so preparation happens even when no image is
        // rendered.
        ModelBook.ModelPage.prepareForExecuting(meta, squareModel, modelPage.getPreferences());

        // 只有来源类型为1的方案才生成图片
        if (schemaSourceType != 1) {
            // Returning null tells both callers that no thumbnail should be created for this
            // schema.
            return null;
        } else {
            // Square card images are rendered at 230 by 115, smaller than the 800 by 400 size
            // arguments used for dashboard thumbnails.
            int width = 230;
            int height = 115;

            // A temp export file receives the PNG; callers copy it into a persistent
            // CARD_THUMBNAIL file.
            IFile exportFile = FileFactory.newTempFile(TempFileType.EXPORT);
            SquareExecuteDomain executeDomain = new SquareExecuteDomain(
                    this.getDataSourceCreator(tag));
            // Passes the user's i18n context so text rendered into the image follows the user's
            // locale.
            executeDomain.setI18nContext(userContext.getIi18nContext());// 国际化支持
            ExportDomain exportDomain = new ExportDomain();

            exportDomain.doExportSquareImage(width, height, exportFile,
                    squareModel, executeDomain, "png");

            return exportFile;

        }

    }

    /**
     * Groups are looked up by user and name. A new group gets a random UUID as its fId and uses
     * the user id as both owner and space. An existing group returns its stored fId, so repeated
     * calls with the same name yield the same id.
     */
    @Override
    public String loadOrCreatePath(String userId, String pathId, String pathName)
            throws AbstractIntegratedException, SQLException {
        String id = UUID.randomUUID().toString();
        CardGroupPO cardGroupPO = this.getPublishCardDao().loadGroupByName(userId,pathName);
        if (cardGroupPO == null) {
            cardGroupPO = new CardGroupPO();
            cardGroupPO.setCreateTime(new Date());
            cardGroupPO.setName(pathName);
            cardGroupPO.setUpdateTime(new Date());
            cardGroupPO.setUserId(userId);
            cardGroupPO.setSpaceId(userId);
            cardGroupPO.setfId(id);
            this.getPublishCardDao().saveGroup(cardGroupPO);
        } else {
            id = cardGroupPO.getfId();
        }
        return id;
    }

    /**
     * Builds the label shown for a card path: the localized card-library title, " : ", then the
     * group name. Example: group "Sales" gives "<title> : Sales"; an unknown group id leaves the
     * name part empty.
     */
    @Override
    public String loadPathNameByPath(String path, String publishId)
            throws AbstractIntegratedException, SQLException {
        CardGroupPO cardGroupPO = this.getPublishCardDao()
                .loadGroupByIdForExport(path);
        String cardGroupName = "";
        if (cardGroupPO != null) {
            cardGroupName = cardGroupPO.getName();
        }
        return Messages.getMLS(userContext , "cardRepository","卡片库",Messages.ProjectName.ABI_THEME) + " : " + cardGroupName;
    }

    /**
     * An empty set returns an immutable empty map without querying; otherwise the DAO maps the
     * given group ids to their records.
     */
    public Map<String, Object> loadPublishVOByIdOrPaths(Set<String> paths)
            throws AbstractIntegratedException, SQLException {
        if (CollectionUtils.isEmpty(paths)) {
            return Collections.emptyMap();
        }
        return this.getPublishCardDao().loadGroupByIdsForExport(paths);
    }

    /**
     * Expects the group to exist; unlike loadPathNameByPath there is no fallback to an empty name.
     */
    @Override
    public String loadPathNamePOByPathId(String pathId)
            throws AbstractIntegratedException, SQLException {
        CardGroupPO cardGroupPO = this.getPublishCardDao()
                .loadGroupByIdForExport(pathId);
        return cardGroupPO.getName();
    }

}
