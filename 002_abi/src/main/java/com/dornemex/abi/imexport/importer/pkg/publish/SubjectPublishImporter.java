/*
 * Imports the publish records of one business subject from a package into a newly imported theme.
 * doImportWithoutTx walks the sorted publish objects, keeps only those whose tag id is the old
 * subject id, points them at the new theme, and records old-to-new publish ids in the shared
 * ImportParamModel. Target type 2 records are handed back to the caller in a list, type 0 records
 * from another product are skipped, and the rest go to the inherited savePublishWithoutTx.
 * doSavePublishInfo caches carried data under a random tag, saves the record with that same tag,
 * records name clashes as conflicts, and for type 2 non-dashboard records also saves thumbnail
 * info. An optional collector learns of each saved record and is cleared on failure.
 */
package com.dornemex.abi.imexport.importer.pkg.publish;

import com.dornemex.abi.collaboration.exception.CollaborationSpaceException;
import com.dornemex.abi.common.cache.ThemeDataSource;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.imexport.importer.exception.ImportSubjectPublishException;
import com.dornemex.abi.imexport.importer.pkg.domain.ImportPKGDomain;
import com.dornemex.abi.imexport.importer.pkg.model.ImportParamModel;
import com.dornemex.abi.imexport.model.PackageMeta;
import com.dornemex.abi.imexport.model.publish.AbstractPublishObject;
import com.dornemex.abi.imexport.model.publish.LongerSquarePublishObject;
import com.dornemex.abi.imexport.model.publish.subject.SubjectCarryDataInfo;
import com.dornemex.abi.imexport.model.publish.target.PublishToLapp;
import com.dornemex.abi.imexport.model.subject.SubjectQsInfo;
import com.dornemex.abi.imexport.strategy.IQHFStrategy;
import com.dornemex.abi.manage.exception.EncryptedLicenseCheckException;
import com.dornemex.abi.manage.exception.ImportThemeException;
import com.dornemex.abi.manage.exception.ImportThemeFileSizeLimitException;
import com.dornemex.abi.manage.model.ThemeVO;
import com.dornemex.abi.publish.PublishManageDomainFactory;
import com.dornemex.abi.publish.domain.AbstractPublishManageDomain;
import com.dornemex.abi.publish.exception.PublishException;
import com.dornemex.abi.publish.exception.PublishFileLimitException;
import com.dornemex.abi.publish.exception.PublishNameDuplicateException;
import com.dornemex.abi.publish.exception.PublishSameSourceNameDuplicateException;
import com.dornemex.abi.publish.model.AbstractPublishSourceModel;
import com.dornemex.abi.publish.model.PermissionInfo;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.publish.model.PublishTarget;
import com.dornemex.abi.publish.target.AbstractPublishTargetImexportDomain;
import com.dornemex.abi.publish.target.PublishTargetImexportDomainFactory;
import com.dornemex.abi.publish.thumbnail.domain.ThumbnailDomain;
import com.dornemex.abi.publish.thumbnail.model.ThumbnailInfo;
import com.dornemex.abi.publish.util.PublishUtil;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.subject.dao.BoxSerializationUtil;
import com.dornemex.abi.util.BoxUtil;
import com.dornemex.abi.util.ModelBookUtil;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 功能描述 业务主题发布信息的导入器
 */
public class SubjectPublishImporter extends AbstractPublishInfoImporter {

    /**
     * Read only when the thumbnail domain is first built, so it must be set before any thumbnail
     * is saved; setting it later does not change an already built domain.
     */
    private IScheduleEngine scheduleEngine;
    private ThumbnailDomain thumbnailDomain;
    private ImportPKGDomain.IPublishInfoCollector publishInfoCollector;

    public void setScheduleEngine(IScheduleEngine scheduleEngine) {
        this.scheduleEngine = scheduleEngine;
    }

    /**
     * Built lazily and reused for the life of this importer, with the user context, transaction
     * and executor present at first use.
     */
    private ThumbnailDomain getThumbnailDomain() {
        if (thumbnailDomain == null) {
            thumbnailDomain = new ThumbnailDomain(userContext, tx, dbExecutor, scheduleEngine);
        }

        return thumbnailDomain;
    }

    /**
     * Optional; with no collector, saves are not reported and failures clear nothing.
     */
    public void registerPublishInfoCollector(ImportPKGDomain.IPublishInfoCollector publishInfoCollector) {
        this.publishInfoCollector = publishInfoCollector;
    }

    /**
     * 功能描述保存发布信息之前的数据由外边的事物去处理
     * 
     * @param importParamModel
     * @throws ImportSubjectPublishException
     *             , ImportThemeFileSizeLimitException
     */
    public void doImportWithoutTx(ImportParamModel importParamModel, ThemeVO themeVO, String oldSubjectId,
            boolean overWrite, List<LongerSquarePublishObject> lappSubjectPublishObjects)
            throws ImportSubjectPublishException, ImportThemeFileSizeLimitException {
        PackageMeta packageMeta = importParamModel.getPackageMeta();

        List<AbstractPublishObject> publishObjects = packageMeta.getPublishObjs();

        try {
            // 排序发布信息
            sortPublishObjs(publishObjects);

            for (AbstractPublishObject subjectPublishObject : publishObjects) {
                PublishPO publishPO = subjectPublishObject.getPublishPO();

                String sourceId = publishPO.getTagId();
                // Only records whose tag id equals the old subject id are imported. A null
                // oldSubjectId throws here, and the catch below wraps that as
                // ImportSubjectPublishException.
                if (!oldSubjectId.equals(sourceId)) {
                    continue;
                }

                // The record is retargeted to the new theme before any type check, so type 2
                // records passed back to the caller already carry the new theme id.
                publishPO.setOverwrite(overWrite);
                publishPO.setTagId(themeVO.getThemeID());
                // 生成新的发布ID
                String newPublishId = PublishUtil.getPublishId(UUID.randomUUID().toString());
                // The new id is registered even for records that are skipped below or handed back,
                // so later id lookups still find them.
                importParamModel.getNewPublishIdMap().put(publishPO.getId(), newPublishId);
                // 修改发布信息，并保存
                int publishType = subjectPublishObject.getPublishTarget().getTargetType();
                String productName = importParamModel.getPackageMeta().getEnvironment().getProduct().getName();

                // 发布目标类型2与0分开处理
                if (publishType == 2) {
                    // Type 2 records are not saved here. Their target is cast to PublishToLapp,
                    // given theme type "0" and the new theme's name, and added to the caller's
                    // list.
                    PublishToLapp publishToLapp = (PublishToLapp) subjectPublishObject.getPublishTarget();
                    // 主题类型设置为"0"
                    publishToLapp.setThemeType("0");
                    // 设置主题名称为导入的业务主题名称
                    publishToLapp.setThemeName(themeVO.getThemeName());
                    lappSubjectPublishObjects.add((LongerSquarePublishObject) subjectPublishObject);
                    continue;
                } else if (publishType == 0) {
                    // 导入时跳过其他产品的发布记录
                    IQHFStrategy qhfStrategy = CustomStrategyRegistrar.getStrategy(IQHFStrategy.class);
                    // A missing strategy raises a RuntimeException, which the generic catch below
                    // turns into ImportSubjectPublishException.
                    if (qhfStrategy == null) {
                        throw new RuntimeException("cannot found the implement of IQHFStrategy.");
                    }

                    // The record is kept only when the strategy maps this package's product name
                    // to itself; otherwise it belongs to another product and is skipped.
                    if (!qhfStrategy.getProductName(productName).equals(productName)) {
                        continue;
                    }
                }
                // Reached by type 0 records of this product and by every target type other than 0
                // and 2.
                savePublishWithoutTx(subjectPublishObject, themeVO, importParamModel);
            }

        } catch (PublishFileLimitException e) {
            // Either failure clears the collector so it keeps nothing from the aborted import. The
            // file size limit becomes ImportThemeFileSizeLimitException; anything else becomes
            // ImportSubjectPublishException.
            if (publishInfoCollector != null) {
                publishInfoCollector.clear();
            }

            throw new ImportThemeFileSizeLimitException(e);
        } catch (Exception e) {
            if (publishInfoCollector != null) {
                publishInfoCollector.clear();
            }
            throw new ImportSubjectPublishException(e);
        }

    }

    @Override
    public void doSavePublishInfo(
                                     AbstractPublishObject publishObj, ThemeVO subjectVO, ImportParamModel importParamModel, String exportPublishId,
                                     List<PermissionInfo> permInfos, List<AbstractPublishSourceModel> publishSchemaModelList, PublishPO publishPO,
                                     PublishPO newPublishPO)
            throws IOException, PublishException, SQLException, AbstractIntegratedException, ImportThemeException,
            EncryptedLicenseCheckException, PersistentModelParseException, PersistentModelTooModernException,
            XmlParsingException {

        // The new id comes from the map doImportWithoutTx filled. That id then keys the lookup of
        // a record to overwrite, which is null when no entry exists.
        String newPublishId = importParamModel.getNewPublishIdMap().get(exportPublishId);
        String needOverwritePublishId = importParamModel.getNeedOverwritePublishId().get(newPublishId);
        Map<String, String> importIds = importParamModel.getImportIds();
        Map<String, String> tempFile = importParamModel.getTempFile();
        List<IFile> successImportFiles = importParamModel.getSuccessImportFiles();

        PublishTarget publishTarget = publishObj.getPublishTarget();
        // One random tag is shared by the carried-data cache and the save call below.
        String tag = UUID.randomUUID().toString();

        // 缓存计算数据
        if (publishPO.isCarryData()) {
            // Carried data is cached before the save, since the cached data source and
            // savePublishInfoNotTx share the tag made above.
            SubjectCarryDataInfo subjectCarryDataInfo = (SubjectCarryDataInfo) publishObj.getCarryDataInfo();
            SubjectQsInfo subjectQsInfo = subjectCarryDataInfo.getSubjectQsInfo();
            String modelFileKey = subjectCarryDataInfo.getDataModelingObj().getBoxFileName();
            cachePublishCarrayData(importParamModel, tag, modelFileKey, subjectQsInfo);
        }

        AbstractPublishTargetImexportDomain publishTargetImexportDomain = PublishTargetImexportDomainFactory
                .createPublishTargetImexportDomain(this.userContext, tx, dbExecutor, null, publishTarget.getTargetType());

        if (publishPO.getLastBiztag() != null) {
            // A lastBiztag that is a publish id is mapped to that record's new id, which is null
            // if none was registered; any other value is replaced by the new theme id. E.g. an old
            // link to publish P1 with map P1→P9 becomes P9.
            newPublishPO
                    .setLastBiztag(PublishUtil.isPublish(publishPO.getLastBiztag()) ? importParamModel.getNewPublishIdMap()
                            .get(publishPO.getLastBiztag()) : subjectVO.getThemeID());
        }

        // 保存发布信息
        AbstractPublishManageDomain publishManageDomain = PublishManageDomainFactory.getPublishManageDomain(
                publishTarget.getTargetType(), userContext, tx, dbExecutor, null);

        try {
            // With no manage domain for this target type nothing is saved, but the thumbnail step
            // below can still run.
            if (null != publishManageDomain) {
                String finalPublishId = publishManageDomain.savePublishInfoNotTx(tag, newPublishPO, permInfos,
                        publishSchemaModelList, successImportFiles, needOverwritePublishId, null);
                // importIds keeps the export id mapped to the new record's id; the overwrite map
                // keeps the id returned by savePublishInfoNotTx.
                importIds.put(exportPublishId, newPublishPO.getId());
                // 暂时直接对覆盖的发布id赋值
                importParamModel.getOverwriteFinalPublishIdMap().put(exportPublishId, finalPublishId);

                if (publishInfoCollector != null) {
                    publishInfoCollector.collectPublishInfo(exportPublishId, newPublishPO);
                }

            }
        } catch (PublishNameDuplicateException e) {
            // Name clashes are absorbed: the target's imexport domain adds a conflict entry built
            // from the theme, path and name. No ids are recorded and the collector is not told. If
            // that domain is null, the clash is dropped.
            if (null != publishTargetImexportDomain) {
                publishTargetImexportDomain.doPublishNameDuplicate(importParamModel.getConfilctPublishList(),
                        subjectVO, publishTarget.getPath(), publishPO.getName());

            }
        } catch (PublishSameSourceNameDuplicateException e) {
            if (null != publishTargetImexportDomain) {
                publishTargetImexportDomain.doPublishNameDuplicate(importParamModel.getConfilctPublishList(),
                        subjectVO, publishTarget.getPath(), publishPO.getName());

            }
        } catch (CollaborationSpaceException e) {
            // Collaboration-space errors are rethrown as PublishException to fit the declared
            // exceptions.
            throw new PublishException(e);
        }
        // 发布目标类型为2且发布来源不是dashboard时，同时保存缩略图信息
        if (newPublishPO.getPublishTargetType() == 2
                && newPublishPO.getPublishSourceType() != PublishSourceEnum.dashboard) {
            // Runs after the try whether the save succeeded or a name clash was recorded; the cast
            // holds because type 2 targets are PublishToLapp.
            saveThumbnailInfo(importParamModel, newPublishPO, newPublishId, tempFile,
                    (PublishToLapp) publishTarget);
        }
    }

    /**
     * 功能描述 保存业务主题缩略图信息
     * 
     * @param importParamModel
     * @param newPublishPO
     * @param newPublishId
     * @param tempFile
     * @param publishTarget
     * @throws PersistentModelParseException
     * @throws PersistentModelTooModernException
     * @throws IOException
     * @throws XmlParsingException
     * @throws AbstractIntegratedException
     * @throws PublishException
     */
    private void saveThumbnailInfo(ImportParamModel importParamModel, PublishPO newPublishPO, String newPublishId,
                                   Map<String, String> tempFile, PublishToLapp publishTarget)
            throws PersistentModelParseException, PersistentModelTooModernException, IOException, XmlParsingException,
            AbstractIntegratedException, PublishException {
        // The thumbnail info comes from the package's lapp target and is filled in below before
        // being saved.
        ThumbnailInfo thumbnailInfo = (ThumbnailInfo) publishTarget.getThumbnailInfo();
        String schemaFileName = publishTarget.getSchemaFileName();
        // 获得ModelBook
        ModelBook modelBook = ModelBookUtil.fromFile(TempFileType.UPLOAD, tempFile.get(schemaFileName));
        // 获得原分析id
        Map<String, String> analysisIdMap = importParamModel.getAnalysisIdMap();
        // The analysis id is looked up by the new record's id and defaults to a single space when
        // absent.
        String analysisId = analysisIdMap.get(newPublishPO.getId());
        if (analysisId == null) {
            analysisId = " ";
        }
        boolean isDuplicate = false;
        boolean isOverwrite = newPublishPO.isOverwrite();
        // Overwrite is kept only when the duplicate map holds true for this new id. E.g.
        // isOverwrite true with {id: true} stays true, but with {id: false} or no entry it becomes
        // false.
        if (importParamModel.getDuplicateMap().containsKey(newPublishId)) {
            isDuplicate = importParamModel.getDuplicateMap().get(newPublishId);
            if (!isDuplicate) {
                isOverwrite = false;
            }
        } else {// 无重复记录时不覆盖已存在的缩略图
            isOverwrite = false;
        }

        thumbnailInfo.setAnalysisId(analysisId);
        // The thumbnail is tied to the new publish record and to the model book parsed from the
        // schema file in the temp-file map.
        thumbnailInfo.setPublishId(newPublishPO.getId());
        thumbnailInfo.setModelBook(modelBook);
        // schemaId置空
        thumbnailInfo.setSchemaId(null);
        // 保存发布时VO的相关信息
        getThumbnailDomain().saveThumbnailInfo(thumbnailInfo, userContext.getUserId(), isOverwrite, null);
    }

    /**
     * 功能描述 缓存计算数据
     * 
     * @param importParamModel
     * @param tag
     * @param modelFileKey
     * @param subjectQsInfo
     * @throws ImportThemeException
     * @throws IOException
     * @throws EncryptedLicenseCheckException
     */
    private void cachePublishCarrayData(ImportParamModel importParamModel, String tag, String modelFileKey,
                                        SubjectQsInfo subjectQsInfo)
            throws ImportThemeException, IOException, EncryptedLicenseCheckException {
        try {

            // An empty Box is used when no stream is found for the model file, so the data source
            // always gets a box.
            Box box = new Box();
            String boxFileName = importParamModel.getTempFile().get(modelFileKey);
            InputStream boxOrignalStream = BoxUtil.getBoxStreamByFileName(boxFileName, TempFileType.UPLOAD);
            if (boxOrignalStream != null) {
                box = BoxSerializationUtil.toModel(boxOrignalStream, true);
            }

            ThemeDataSource themeDataSource = new ThemeDataSource();
            themeDataSource.setOriginalCreatorId(userContext.getUserId());
            Map<String, String> tempFile = importParamModel.getTempFile();
            Map<String, String> qs = new HashMap<String, String>();
            // Remaps each query entry from a package file key to its temp file path and drops
            // entries with no temp file; e.g. {q1: a.dat} with temp map {a.dat: /tmp/x} gives {q1:
            // /tmp/x}.
            Map<String, String> oldQs = subjectQsInfo.getQs();
            for (Map.Entry<String, String> oldQsEntry : oldQs.entrySet()) {
                if (tempFile.get(oldQsEntry.getValue()) != null) {
                    qs.put(oldQsEntry.getKey(), tempFile.get(oldQsEntry.getValue()));
                }
            }
            themeDataSource.setDataFiles(qs);
            themeDataSource.setBox(box);
            themeDataSource.setTag(tag);
            // The data source carries the caller's tag, the current user as creator and the
            // remapped files, and is placed in the session cache.
            SessionUtil.setCache(themeDataSource);

            // 缓存box流,供保存发布信息的时候调用
            InputStream boxStream = BoxUtil.getBoxStreamByFileName(boxFileName, TempFileType.UPLOAD);
            // A second stream is opened because the first was handed to the box parser; this one
            // is cached through BoxUtil.
            BoxUtil.cacheBoxStream(boxStream);
        } catch (ModelParseException e) {
            // Box parse failures surface as ImportThemeException, while IO and license errors pass
            // through unchanged.
            throw new ImportThemeException(e);
        }
    }
}
