/*
 * Moves card publishes into and out of a theme zip archive. On export it loads the card group and
 * card details and writes an XML property entry and the thumbnail PNG under a random folder
 * beneath "cardrepository". It then hands the schema and source data to the subject publish source
 * domain. On import, collectors chosen by entry name read archive entries into the theme import
 * model, and doImportPublishInfo then finds or creates the card group, stages the thumbnail as a
 * temp file, records referenced map paths and saves the publish. Name clashes become conflict
 * entries instead of errors, and card group paths are shared between calls through ImportUtil's
 * import cache.
 */
package com.dornemex.abi.publish.target.card.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.namespace.NameSpace;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.filesystem.exception.QingFileStorageLimitException;
import com.dornemex.abi.filesystem.manager.CopyWriteCall;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.imexport.model.po.AbstractPublishModel;
import com.dornemex.abi.imexport.model.publish.target.PublishToCard;
import com.dornemex.abi.manage.exception.ExportThemeException;
import com.dornemex.abi.manage.exception.ImportThemeException;
import com.dornemex.abi.manage.exception.ImportThemeFileSizeLimitException;
import com.dornemex.abi.manage.exception.ThemeManagementException;
import com.dornemex.abi.manage.imexport.collector.ICollectable;
import com.dornemex.abi.manage.imexport.collector.common.PublishInfoCollector;
import com.dornemex.abi.manage.imexport.collector.subject.publish.CardPngCollector;
import com.dornemex.abi.manage.imexport.collector.subject.publish.PublishBoxCollector;
import com.dornemex.abi.manage.imexport.collector.subject.publish.PublishQsFileCollector;
import com.dornemex.abi.manage.imexport.collector.subject.publish.PublishQsPropertyCollector;
import com.dornemex.abi.manage.imexport.collector.subject.publish.PublishSchemaCollector;
import com.dornemex.abi.manage.imexport.collector.subject.publish.PublishShcemaPropertyCollector;
import com.dornemex.abi.manage.imexport.collector.util.ImportUtil;
import com.dornemex.abi.manage.imexport.model.po.CardPublishModel;
import com.dornemex.abi.manage.imexport.model.runtime.AbstractPublishImportModel;
import com.dornemex.abi.manage.imexport.model.runtime.AbstractThemeImportModel;
import com.dornemex.abi.manage.imexport.model.runtime.SubjectPublishImportModel;
import com.dornemex.abi.manage.imexport.model.vo.ExportPublishConflictVO;
import com.dornemex.abi.manage.model.ThemeVO;
import com.dornemex.abi.map.dao.MapManageDao;
import com.dornemex.abi.map.model.MapVO;
import com.dornemex.abi.publish.exception.PublishNameDuplicateException;
import com.dornemex.abi.publish.exception.PublishSameSourceNameDuplicateException;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishTarget;
import com.dornemex.abi.publish.target.AbstractPublishTargetImexportDomain;
import com.dornemex.abi.publish.target.card.model.CardGroupPO;
import com.dornemex.abi.publish.target.card.model.CardPO;
import com.dornemex.abi.publish.target.card.model.CardVO;
import com.dornemex.abi.publish.util.PublishUtil;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.IOUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class CardPublishTargetImexportDomain extends AbstractPublishTargetImexportDomain {

    /**
     * Keyed by the last segment of an entry path and shared by every instance; it is filled once
     * in the static block and only read afterwards. "cardrepositorypublish.xml" is absent because
     * it needs a fresh collector with new models for each publish.
     */
    private static Map<String, ICollectable> collectorSet = new HashMap<String, ICollectable>();

    static {
        collectorSet.put("subject-pub-card-schema.xml", new PublishShcemaPropertyCollector());
        collectorSet.put("subject-pub-card.schema", new PublishSchemaCollector());
        collectorSet.put("subject-pub-card.png", new CardPngCollector());
        collectorSet.put("card_qs.xml", new PublishQsPropertyCollector());
        collectorSet.put("card.qs", new PublishQsFileCollector());
        collectorSet.put("card.model", new PublishBoxCollector());
    }

    /**
     * Created on first use by getMapManageDao, bound to this domain's dbExecutor; read it through
     * that getter, never directly.
     */
    private MapManageDao mapManageDao;

    public CardPublishTargetImexportDomain(UserContext userContext, ITransactionManagement tx, IDBExecutor dbExecutor,
            IScheduleEngine scheduleEngine) {
        super(userContext, tx, dbExecutor, scheduleEngine);
    }

    private MapManageDao getMapManageDao() {
        if (mapManageDao == null) {
            mapManageDao = new MapManageDao();
            mapManageDao.setDBExecutor(dbExecutor);
        }
        return mapManageDao;
    }

    /**
     * zipEntry is the entry path split into segments; only entries whose third segment is
     * "cardrepository" are handled. For a path ending in "card.qs" the last segment selects
     * PublishQsFileCollector, and names with no collector are skipped without error.
     */
    @Override
    public void collectPublishInfo(ZipInputStream zis, String[] zipEntry, AbstractThemeImportModel themeImportModel)
            throws ImportThemeException, AbstractIntegratedException {
        if (zipEntry != null && zipEntry.length >= 3
                && "cardrepository".equals(zipEntry[2])) {
            String entryName = zipEntry[zipEntry.length - 1];
            ICollectable collector = null;
            if ("cardrepositorypublish.xml".equals(entryName)) {
                // A new collector with new CardPublishModel and SubjectPublishImportModel is built
                // for each publish XML, so each publish fills its own models.
                collector = new PublishInfoCollector(new CardPublishModel(), new SubjectPublishImportModel());
            }
            else {
                collector = collectorSet.get(entryName);
            }
            if (collector != null) {
                collector.collect(zis, zipEntry, themeImportModel);
            }
        }
    }

    @Override
    public AbstractPublishModel createNewPublishModel() {
        return new CardPublishModel();
    }

    @Override
    public void doExportPublishInfo(ZipOutputStream zos, String themeGroupName, PublishPO publishPo, ThemeVO themeVO,
            String themeFolderPath) throws ThemeManagementException, AbstractIntegratedException {
        InputStream sis = null;
        try {
            // A random folder name keeps each publish's entries apart inside cardrepository;
            // collectPublishInfo matches on the third and last segments, so this folder name is
            // never read back.
            String publishFloder = UUID.randomUUID().toString();

            CardGroupPO cardGroupPO = getPublishCardDao().loadGroupByIdForExport(publishPo.getPath());
            CardVO cardInfo = getPublishCardDao().loadPublishCardBaseInfo(publishPo.getId());

            // initPublishModel builds the shared publish fields; the cast holds because
            // createNewPublishModel returns a CardPublishModel.
            CardPublishModel cardPublishModel = (CardPublishModel) initPublishModel(publishPo, themeGroupName, themeVO);

            cardPublishModel.setCardGroup(cardGroupPO.getName());
            cardPublishModel.setImagePath(cardInfo.getImagePath());
            cardPublishModel.setCardDesc(cardInfo.getCardDesc());
            List<OutsideReference> outSideRefList = getSchemaManageDao().loadSchemaRef(publishPo.getSchemaId());
            // References are written only when the schema has outside refs; setMapFullPath fills
            // in any missing map paths first, and doImportPublishInfo later reads each reference
            // map's "fullPath" value.
            if (outSideRefList != null && !outSideRefList.isEmpty()) {
                setMapFullPath(outSideRefList);
                cardPublishModel.setReference(ImportUtil.createRefMap(outSideRefList));
            }
            String publishPrefixPath = themeFolderPath + File.separator + "cardrepository" + File.separator
                    + publishFloder;

            IXmlElement propertyElement = cardPublishModel.toXml();
            zos.putNextEntry(new ZipEntry(publishPrefixPath + File.separator + "cardrepositorypublish.xml"));
            XmlUtil.save(propertyElement, zos);

            // The PNG entry is written only when the stored thumbnail exists; without it no PNG
            // content is collected and uploadTempCardImage returns null on import.
            IFileVisitor file = FileFactory.newFileVisitor(PersistentFileType.CARD_THUMBNAIL, cardInfo.getImagePath());
            if (file.exists()) {
                zos.putNextEntry(new ZipEntry(publishPrefixPath + File.separator + "subject-pub-card.png"));
                sis = file.getInputStream();
                IOUtil.copy(sis, zos);
            }

            // Runs after the property XML and PNG so the source domain's entries follow them under
            // the same prefix.
            getSubjectPublishSourceDomain().doExport(zos, publishPo, publishPrefixPath, cardPublishModel);
        }
        catch (SQLException e) {
            throw new ExportThemeException(e);
        }
        catch (IOException e) {
            throw new ExportThemeException(e);
        }
        finally {
            // Only the thumbnail stream is closed here; zos belongs to the caller and stays open
            // for further entries.
            CloseUtil.close(sis);
        }
    }



    /**
     * Expects publishImportModel to carry a CardPublishModel, as filled by the
     * PublishInfoCollector built in collectPublishInfo.
     */
    @Override
    public void doImportPublishInfo(AbstractThemeImportModel themeImportModel, AbstractPublishImportModel publishImportModel,
            List<IFile> saveSuccessFiles) throws ThemeManagementException, AbstractIntegratedException, SQLException {
        String themeId = themeImportModel.getThemeID();
        AbstractPublishModel publishModel = publishImportModel.getPublishModel();

        // A new id is always generated, so an imported publish never reuses the id it was exported
        // with.
        String publishId = PublishUtil.getPublishId(UUID.randomUUID().toString());
        CardPublishModel cardPublishModel = (CardPublishModel) publishModel;

        // Called outside the try, so group lookup failures propagate instead of becoming
        // conflicts; it also sets the model's path to the group fId.
        saveCardGroupInfo(cardPublishModel);
        try {
            // 构建po对象
            publishModel.setPublishId(publishId);
            publishModel.setTagId(themeId);

            // Yields null when the archive held no PNG, leaving the card's temp image key unset.
            String tempCardImageFileName = uploadTempCardImage(cardPublishModel);

            CardPO cardPO = new CardPO();
            cardPO.setImagePath(cardPublishModel.getImagePath());
            cardPO.setCardDesc(cardPublishModel.getCardDesc());
            cardPO.setId(cardPublishModel.getPublishId());
            cardPO.setTempImageFileKey(tempCardImageFileName);

            List<Map<String, String>> outSideRefMapList = cardPublishModel.getReference();

            if (outSideRefMapList != null && !outSideRefMapList.isEmpty()) {

                // Each reference's map path goes into the theme's shared path set, so a map
                // referenced by several cards is recorded once.
                Set<String> mapPaths = themeImportModel.getMapPath();
                Map<String, String> outSideRef;
                for (int i = 0; i < outSideRefMapList.size(); i++) {
                    outSideRef = outSideRefMapList.get(i);
                    String mapPath = outSideRef.get("fullPath");
                    mapPaths.add(mapPath);
                }
            }

            savePublishImportInfo(themeImportModel, publishImportModel, cardPO, saveSuccessFiles);
            // Only for theme type "0": with namespace "ns", group "Sales" and name "Q1" the key is
            // "ns/Sales/Q1", mapped to the new publish id.
            if ("0".equals(themeImportModel.getThemeType())) {
                String cardPath = themeImportModel.getNameSpace() + "/" + cardPublishModel.getCardGroup() + "/"
                        + cardPublishModel.getName();
                themeImportModel.getImportCardPathAndId().put(cardPath, publishId);
            }
        }
        catch (PublishNameDuplicateException e) {
            doPublishNameDuplicate(themeImportModel, cardPublishModel);
        }
        catch (PublishSameSourceNameDuplicateException e) {
            doPublishNameDuplicate(themeImportModel, cardPublishModel);
        }

    }

    /**
     * The theme is loaded through the model's tag id, which doImportPublishInfo set to the
     * importing theme's id before the save failed; SQL errors become ImportThemeException.
     */
    private void doPublishNameDuplicate(AbstractThemeImportModel themeImportModel, CardPublishModel cardPublishModel)
            throws AbstractIntegratedException, ImportThemeException {
        try {
            ThemeVO themeVO = getThemeDao().loadThemeById(cardPublishModel.getTagId());
            String themeName = themeVO.getThemeName();
            ExportPublishConflictVO exportPublicConflict = new ExportPublishConflictVO();
            // Builds "<localized card library label> : <group>/<name>", e.g. "… : Sales/Q1".
            String publishPath = Messages.getMLS(userContext, "card", "卡片库", Messages.ProjectName.ABI_THEME) + " : "
                    + cardPublishModel.getCardGroup() + "/" + cardPublishModel.getName();
            exportPublicConflict.setThemeName(themeName);
            exportPublicConflict.setThemeType(themeVO.getThemeType());
            exportPublicConflict.setPublishPath(publishPath);
            themeImportModel.getConfilctPublishList().add(exportPublicConflict);
        }
        catch (SQLException e) {
            throw new ImportThemeException(e);
        }
    }

    /**
     * The cache maps group name to group fId for the current import, so a group is looked up or
     * created once and later cards of that group reuse its path. Order of checks: cache, then
     * database by space and name, then create.
     */
    private void saveCardGroupInfo(CardPublishModel cardPublishModel)
            throws AbstractIntegratedException, ImportThemeException {
        // Keyed by group name alone, so a second space using the same group name reuses the first
        // cached fId.
        Map<String, String> cardGroups = (Map<String, String>) ImportUtil.getImportCache("cardGroupsMap", new HashMap<String, String>());

        String userId = userContext.getUserId();

        // The random id is used only if a new group has to be created; otherwise it is replaced by
        // the existing or cached fId.
        String path = UUID.randomUUID().toString();
        String groupName = cardPublishModel.getCardGroup();
        String spaceId = cardPublishModel.getSpaceId();
        try {
            if (cardGroups.get(groupName) == null) {
                CardGroupPO cardGroupPO = getPublishCardDao().loadGroupByName(spaceId, groupName);
                if (cardGroupPO == null) {
                    cardGroupPO = new CardGroupPO();

                    cardGroupPO.setCreateTime(new Date());
                    cardGroupPO.setName(groupName);
                    cardGroupPO.setUpdateTime(new Date());
                    cardGroupPO.setUserId(userId);
                    cardGroupPO.setfId(path);
                    cardGroupPO.setSpaceId(spaceId);

                    getPublishCardDao().saveGroup(cardGroupPO);
                }
                else {
                    path = cardGroupPO.getfId();
                }
                cardGroups.put(groupName, path);
            }
            else {
                path = cardGroups.get(groupName);
            }
            cardPublishModel.setPath(path);
        }
        catch (SQLException e) {
            throw new ImportThemeException(e);
        }

    }

    /**
     * Stages the imported PNG bytes in an upload temp file and returns its name, which becomes the
     * card's temp image file key. A storage limit failure surfaces as
     * ImportThemeFileSizeLimitException, other I/O errors as ImportThemeException.
     */
    private String uploadTempCardImage(CardPublishModel cardPublishModel) throws ImportThemeException {
        // The temp file object is created before the null check, so it is obtained even when there
        // is no content.
        IFile qingFile = FileFactory.newTempFile(TempFileType.UPLOAD);
        byte[] cardPngContent = cardPublishModel.getCardPngContent();
        try {
            if (cardPngContent == null) {
                return null;
            }
            qingFile.write(new CopyWriteCall(new ByteArrayInputStream(cardPngContent), false), true);
        }
        catch (QingFileStorageLimitException e) {
            throw new ImportThemeFileSizeLimitException(e);
        }
        catch (IOException e) {
            throw new ImportThemeException(e);
        }
        return qingFile.getName();
    }

    /**
     * Changes the references in place: any reference without a full path gets "<persisted
     * namespace>/<map group>/<map name>" built from the map it points to, e.g. "ns/Region/World".
     * References that already carry a path are left as they are.
     */
    private void setMapFullPath(List<OutsideReference> outSideRefList)
            throws AbstractIntegratedException, SQLException {
        OutsideReference outSideRef;
        for (int j = 0; j < outSideRefList.size(); j++) {
            outSideRef = outSideRefList.get(j);
            if (outSideRef.getRefToFullPath() == null) {
                String mapId = outSideRef.getRefToId();
                MapVO mapVO = getMapManageDao().getMapPath(mapId);
                String mapNameSpace = NameSpace.getNameSpace(mapVO.getNameSpace()).toPersistance();
                String mapPath = mapNameSpace + "/" + mapVO.getMapGroupName() + "/" + mapVO.getMapName();
                outSideRef.setRefToFullPath(mapPath);
            }
        }
    }

    /**
     * The target's path is treated as a card group name within the space given by tempFile's
     * "spaceId" entry, defaulting to the current user's id. The group is found or created as in
     * saveCardGroupInfo, but without the cache. tempFile also maps the target's thumbnail key to a
     * staged temp file name, and the target must be a PublishToCard or the casts fail.
     */
    @Override
    public PublishPO loadNewPublishPO(PublishTarget publishTarget, Map<String, String> tempFile)
            throws AbstractIntegratedException, SQLException {
        String userId = userContext.getUserId();
        String path = UUID.randomUUID().toString();
        String spaceId = tempFile.getOrDefault("spaceId", userId);
        CardGroupPO cardGroupPO = getPublishCardDao().loadGroupByName(spaceId, publishTarget.getPath());

        if (cardGroupPO == null) {
            cardGroupPO = new CardGroupPO();

            cardGroupPO.setCreateTime(new Date());
            cardGroupPO.setName(publishTarget.getPath());
            cardGroupPO.setUpdateTime(new Date());
            cardGroupPO.setUserId(userId);
            cardGroupPO.setfId(path);
            cardGroupPO.setSpaceId(spaceId);

            getPublishCardDao().saveGroup(cardGroupPO);
        }
        else {
            path = cardGroupPO.getfId();
        }

        String tempThumbnailFile = tempFile.get(((PublishToCard) publishTarget).getThumbnail());
        String desc = ((PublishToCard) publishTarget).getDesc();

        CardPO cardPO = new CardPO();
        cardPO.setPath(path);
        cardPO.setTempImageFileKey(tempThumbnailFile);
        cardPO.setCardDesc(desc);

        // Only path, temp image key and description are set; the caller fills in the remaining
        // publish fields.
        return cardPO;
    }

    /**
     * Variant for callers that already hold the theme and the import path; it builds the same
     * "<label> : <path>/<name>" entry without a database lookup.
     */
    @Override
    public void doPublishNameDuplicate(List<ExportPublishConflictVO> confilctPublishList, ThemeVO themeVO,
            String importPath, String publishName) throws AbstractIntegratedException, ImportThemeException {
        ExportPublishConflictVO exportPublicConflict = new ExportPublishConflictVO();
        String publishPath = Messages.getMLS(userContext, "card", "卡片库", Messages.ProjectName.ABI_THEME) + " : " + importPath
                + "/" + publishName;
        exportPublicConflict.setThemeName(themeVO.getThemeName());
        exportPublicConflict.setThemeType(themeVO.getThemeType());
        exportPublicConflict.setPublishPath(publishPath);
        confilctPublishList.add(exportPublicConflict);

    }
}
