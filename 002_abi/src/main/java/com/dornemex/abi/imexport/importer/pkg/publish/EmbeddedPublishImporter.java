/*
 * Imports the publish records carried in a package for embedded bills, giving each a new publish
 * id and saving it through the publish-manage domain for its target type. doImportWithoutTx sorts
 * the package's publish objects, forces overwrite and the target space on each, and records
 * old-to-new id pairs in the shared ImportParamModel. It then hands each object to the inherited
 * savePublishWithoutTx with no theme and imports collaboration-space resources. doSavePublishInfo
 * reads the bill's filter file and control key, saves the record, and on a name clash adds an
 * entry to the conflict list instead of failing. An optional collector is told of each saved
 * record and is cleared when the import fails.
 */
package com.dornemex.abi.imexport.importer.pkg.publish;

import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.imexport.importer.exception.ImportSubjectPublishException;
import com.dornemex.abi.imexport.importer.pkg.domain.ImportPKGDomain;
import com.dornemex.abi.imexport.importer.pkg.integration.IntegrationImportHelper;
import com.dornemex.abi.imexport.importer.pkg.model.ImportParamModel;
import com.dornemex.abi.imexport.model.PackageMeta;
import com.dornemex.abi.imexport.model.embeddeddata.EmbeddedBillInfoObject;
import com.dornemex.abi.imexport.model.publish.AbstractPublishObject;
import com.dornemex.abi.imexport.model.publish.embedded.EmbeddedPublishObject;
import com.dornemex.abi.manage.exception.ImportThemeFileSizeLimitException;
import com.dornemex.abi.manage.imexport.model.vo.ExportPublishConflictVO;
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
import com.dornemex.abi.publish.model.PublishTarget;
import com.dornemex.abi.publish.target.AbstractPublishTargetImexportDomain;
import com.dornemex.abi.publish.target.PublishTargetImexportDomainFactory;
import com.dornemex.abi.publish.util.PublishUtil;
import com.dornemex.abi.util.CloseUtil;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 功能描述 嵌入发布信息的导入器
 */
public class EmbeddedPublishImporter extends AbstractPublishInfoImporter {

    /**
     * Optional; when null, saved records are reported to no one and nothing is cleared on failure.
     */
    private ImportPKGDomain.IPublishInfoCollector publishInfoCollector;

    /**
     * 注册一个发布信息收集器（调用端需要发布信息而实现的一个接口）
     * 
     * @param publishInfoCollector
     */
    public void registerPublishInfoCollector(ImportPKGDomain.IPublishInfoCollector publishInfoCollector) {
        // Replaces any collector set earlier, so it must be registered before doImportWithoutTx
        // for saves to be reported.
        this.publishInfoCollector = publishInfoCollector;
    }

    /**
     * 功能描述 发布整个导入事物不保存发布信息
     * 
     *
     * @param importParamModel
     * @throws ImportSubjectPublishException
     * @throws ImportThemeFileSizeLimitException
     * 
     */
    public void doImportWithoutTx(ImportParamModel importParamModel)
            throws ImportSubjectPublishException, ImportThemeFileSizeLimitException {
        PackageMeta packageMeta = importParamModel.getPackageMeta();

        List<AbstractPublishObject> publishObjects = packageMeta.getPublishObjs();

        try {
            // 排序发布信息
            sortPublishObjs(publishObjects);

            // Each object's new id is put in getNewPublishIdMap before it is saved, so during a
            // save the map holds ids only for this object and the ones the sort placed before it.
            for (AbstractPublishObject billPublishObject : publishObjects) {
                PublishPO publishPO = billPublishObject.getPublishPO();
                // Embedded imports always overwrite, whatever flag the package carries, and are
                // placed in the space given by the import parameters.
                publishPO.setOverwrite(true);
                publishPO.setSpaceId(importParamModel.getSpaceId());
                // 生成新的发布ID
                String newPublishId = PublishUtil.getPublishId(UUID.randomUUID().toString());
                // Keyed by the id from the package; e.g. a record exported as P1 maps to the id
                // PublishUtil builds from a fresh UUID.
                importParamModel.getNewPublishIdMap().put(publishPO.getId(), newPublishId);
                // 修改发布信息，并保存
                savePublishWithoutTx(billPublishObject, null, importParamModel);
                // 导入协同空间资源
                IntegrationImportHelper.importIntegrationWithoutTx(userContext, dbExecutor, importParamModel);
            }

        } catch (PublishFileLimitException e) {
            // The collector is cleared so it keeps nothing from the failed import; the file size
            // limit maps to ImportThemeFileSizeLimitException, while every other failure becomes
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
            throws IOException, PublishException, SQLException, AbstractIntegratedException {

        // These maps and lists belong to the shared ImportParamModel, so entries added here are
        // visible to later steps of the same import.
        Map<String, String> importIds = importParamModel.getImportIds();
        List<IFile> successImportFiles = importParamModel.getSuccessImportFiles();
        Map<String, String> tempFile = importParamModel.getTempFile();

        EmbeddedBillInfoObject embeddedBillInfoObject = ((EmbeddedPublishObject) publishObj)
                .getEmbeddedBillInfoObject();

        PublishTarget publishTarget = publishObj.getPublishTarget();
        // ctrlKey and the filter bytes read below are passed to saveBillPublishInfo along with the
        // record.
        String ctrlKey = embeddedBillInfoObject.getCtrlKey();
        String filterContent = embeddedBillInfoObject.getFilterContent();

        // 获取过滤条件文件
        IFileVisitor fileVisitor = FileFactory.newFileVisitor(TempFileType.UPLOAD,
                tempFile.get(filterContent + ".filter"));
        byte[] filterInfo = null;
        InputStream inputStream = null;
        // The filter file is found in the temp-file map under filterContent plus ".filter", e.g.
        // "abc" looks up "abc.filter"; the whole file is read into memory and the stream is closed
        // in the finally block even when reading fails.
        try {
            inputStream = fileVisitor.getInputStream();
            filterInfo = inputStream.readAllBytes();
        } finally {
            CloseUtil.close(new Closeable[]{inputStream});
        }

        // Used only to decide whether a name clash is recorded: when the factory returns null for
        // this target type, a clash is dropped without a conflict entry.
        AbstractPublishTargetImexportDomain publishTargetImexportDomain = PublishTargetImexportDomainFactory
                .createPublishTargetImexportDomain(this.userContext, tx, dbExecutor, null, publishTarget.getTargetType());

        // 去灰度逻辑，将关联发布tag指向最新产生的发布tag
        if (publishPO.getLastBiztag() != null) {
            // If the old lastBiztag is itself a publish id, it is replaced by that record's new id
            // from getNewPublishIdMap, which is null if that record has no entry yet; otherwise
            // the link points at the record's own tag id. E.g. lastBiztag P1 with map P1→P9
            // becomes P9.
            newPublishPO
                    .setLastBiztag(PublishUtil.isPublish(publishPO.getLastBiztag()) ? importParamModel.getNewPublishIdMap()
                            .get(publishPO.getLastBiztag()) : publishPO.getTagId());
        }

        AbstractPublishManageDomain publishManageDomain = PublishManageDomainFactory.getPublishManageDomain(
                publishTarget.getTargetType(), userContext, tx, dbExecutor, null);
        String tag = UUID.randomUUID().toString();
        try {
            // With no manage domain for this target type, nothing is saved and no id maps are
            // updated.
            if (null != publishManageDomain) {
                String finalPublishId = publishManageDomain.saveBillPublishInfo(tag, newPublishPO, permInfos,
                        publishSchemaModelList, successImportFiles, ctrlKey, filterInfo);
                // importIds maps the export id to the new record's id, while the overwrite map
                // stores the id returned by saveBillPublishInfo.
                importIds.put(exportPublishId, newPublishPO.getId());
                // 暂时直接对覆盖的发布id赋值
                importParamModel.getOverwriteFinalPublishIdMap().put(exportPublishId, finalPublishId);

                if (publishInfoCollector != null) {
                    publishInfoCollector.collectPublishInfo(exportPublishId, newPublishPO);
                }
            }

        } catch (PublishNameDuplicateException e) {

            // Both duplicate-name exceptions are absorbed. The record is reported as a conflict,
            // no ids are recorded, the collector is not told, and the method returns normally.
            if (null != publishTargetImexportDomain) {
                processDuplicatePublishPO(importParamModel, publishPO, publishTarget);

            }

        } catch (PublishSameSourceNameDuplicateException e) {
            if (null != publishTargetImexportDomain) {
                processDuplicatePublishPO(importParamModel, publishPO, publishTarget);

            }
        }
    }

    /**
     * 将重名的发布记录加入冲突列表
     * 
     * @param importParamModel
     * @param publishPO
     * @param publishTarget
     */
    private void processDuplicatePublishPO(ImportParamModel importParamModel, PublishPO publishPO,
            PublishTarget publishTarget) {
        ExportPublishConflictVO exportPublicConflict = new ExportPublishConflictVO();

        // The conflict path is a localized card-library label, " : ", the target path, "/" and the
        // record name, e.g. "<label> : /sales/Monthly".
        String publishPath = Messages.getMLS(userContext, "card", "卡片库", Messages.ProjectName.ABI_THEME) + " : "
                + publishTarget.getPath() + "/" + publishPO.getName();

        exportPublicConflict.setPublishPath(publishPath);
        importParamModel.getConfilctPublishList().add(exportPublicConflict);
    }

}
