/*
 * Exports and imports publish records whose target is the analysis center catalog. On export,
 * doExportPublishInfo looks up the catalog group for a publish path, lets the subject or dashboard
 * source domain write its content under a random folder beneath "qingcenter", then writes the
 * publish model as an XML entry. On import, collectPublishInfo routes each zip entry below a
 * "qingcenter" segment to a collector. doImportPublishInfo then resolves or creates the catalog
 * group, saves the publish, and turns name clashes into conflict records. loadNewPublishPO and the
 * public doPublishNameDuplicate work from a target path given as JSON of up to four group names,
 * and all DAO work goes through one lazily created DAO per instance.
 */
package com.dornemex.abi.publish.target.analysiscenter.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.imexport.model.po.AbstractPublishModel;
import com.dornemex.abi.manage.exception.ExportThemeException;
import com.dornemex.abi.manage.exception.ImportThemeException;
import com.dornemex.abi.manage.exception.ThemeManagementException;
import com.dornemex.abi.manage.imexport.collector.ICollectable;
import com.dornemex.abi.manage.imexport.collector.PublishDsbCollectorGetter;
import com.dornemex.abi.manage.imexport.collector.common.PublishInfoCollector;
import com.dornemex.abi.manage.imexport.collector.dashboard.publish.PublishDsbModelCollector;
import com.dornemex.abi.manage.imexport.collector.dashboard.publish.PublishDsbPictuerCollector;
import com.dornemex.abi.manage.imexport.collector.dashboard.publish.PublishDsbPicturePropertyCollector;
import com.dornemex.abi.manage.imexport.collector.dashboard.publish.PublishDsbRefCollector;
import com.dornemex.abi.manage.imexport.collector.dashboard.publish.PublishDsbWidgetSchemaCollector;
import com.dornemex.abi.manage.imexport.collector.dashboard.publish.PublishDsbWidgetSchemaPropertyCollector;
import com.dornemex.abi.manage.imexport.collector.subject.publish.PublishBoxCollector;
import com.dornemex.abi.manage.imexport.collector.subject.publish.PublishQsFileCollector;
import com.dornemex.abi.manage.imexport.collector.subject.publish.PublishQsPropertyCollector;
import com.dornemex.abi.manage.imexport.collector.subject.publish.PublishSchemaCollector;
import com.dornemex.abi.manage.imexport.collector.subject.publish.PublishShcemaPropertyCollector;
import com.dornemex.abi.manage.imexport.collector.util.ImportUtil;
import com.dornemex.abi.manage.imexport.model.po.QingCenterPublishModel;
import com.dornemex.abi.manage.imexport.model.runtime.AbstractPublishImportModel;
import com.dornemex.abi.manage.imexport.model.runtime.AbstractThemeImportModel;
import com.dornemex.abi.manage.imexport.model.runtime.DashboardPublishImportModel;
import com.dornemex.abi.manage.imexport.model.runtime.SubjectPublishImportModel;
import com.dornemex.abi.manage.imexport.model.vo.ExportPublishConflictVO;
import com.dornemex.abi.manage.model.ThemeVO;
import com.dornemex.abi.publish.exception.PublishNameDuplicateException;
import com.dornemex.abi.publish.exception.PublishSameSourceNameDuplicateException;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.publish.model.PublishTarget;
import com.dornemex.abi.publish.target.AbstractPublishTargetImexportDomain;
import com.dornemex.abi.publish.target.analysiscenter.dao.AnalysisCenterDAO;
import com.dornemex.abi.publish.target.analysiscenter.exception.ACFolderNameDuplicateException;
import com.dornemex.abi.publish.target.analysiscenter.model.QingCenterGroupVO;
import com.dornemex.abi.publish.target.analysiscenter.model.QingCenterPathModel;
import com.dornemex.abi.publish.util.PublishUtil;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.util.JsonUtil;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class AnalysisCenterPublishTargetImexportDomain extends AbstractPublishTargetImexportDomain
{
    /**
     * Maps entry file names to the collectors that collectPublishInfo falls back to for entries
     * other than the two publish XML files; it runs once when the class is initialised, so the
     * mapping exists before any instance handles an import.
     */
    static
    {
        PublishDsbCollectorGetter.registerCollector("dsb-pub-qingcenter-ref.xml",
                new PublishDsbRefCollector());
        PublishDsbCollectorGetter.registerCollector("dsb-pub-qingcenter.model",
                new PublishDsbModelCollector());
        PublishDsbCollectorGetter.registerCollector("dsb-pub-qingcenter-schema.xml",
                new PublishDsbWidgetSchemaPropertyCollector());
        PublishDsbCollectorGetter.registerCollector("dsb-pub-qingcenter.schema",
                new PublishDsbWidgetSchemaCollector());
        PublishDsbCollectorGetter.registerCollector("dsb-pub-qingcenter-picture.xml",
                new PublishDsbPicturePropertyCollector());
        PublishDsbCollectorGetter.registerCollector("dsb-pub-qingcenter-picture",
                new PublishDsbPictuerCollector());

        // Subject publishes contribute only schema entries here, while the dashboard group above
        // also covers references, models and pictures.
        PublishDsbCollectorGetter.registerCollector("subject-pub-qingcenter-schema.xml",
                new PublishShcemaPropertyCollector());
        PublishDsbCollectorGetter.registerCollector("subject-pub-qingcenter.schema",
                new PublishSchemaCollector());

        PublishDsbCollectorGetter.registerCollector("qingcenter_qs.xml",
                new PublishQsPropertyCollector());
        PublishDsbCollectorGetter.registerCollector("qingcenter.qs",
                new PublishQsFileCollector());

        PublishDsbCollectorGetter.registerCollector("qingcenter.model",
                new PublishBoxCollector());
    }
    /**
     * Set on first use by getAnalysisCenterDAO; read it only through that getter, since the field
     * itself starts out null.
     */
    private AnalysisCenterDAO analysisCenterDAO;

    public AnalysisCenterPublishTargetImexportDomain(UserContext userContext,
            ITransactionManagement tx, IDBExecutor dbExecutor,
            IScheduleEngine scheduleEngine)
    {
        super(userContext, tx, dbExecutor, scheduleEngine);
    }

    /**
     * Builds the DAO from the inherited user context and executor on the first call, and every
     * later call on this instance returns that same DAO.
     */
    private AnalysisCenterDAO getAnalysisCenterDAO()
    {
        if (analysisCenterDAO == null)
        {
            this.analysisCenterDAO = new AnalysisCenterDAO(userContext, dbExecutor);
        }
        return analysisCenterDAO;
    }

    @Override
    public AbstractPublishModel createNewPublishModel()
    {
        return new QingCenterPublishModel();
    }

    @Override
    public final void doExportPublishInfo(ZipOutputStream zos, String themeGroupName, PublishPO publishPo, ThemeVO themeVO,
            String themeFolderPath) throws ThemeManagementException,
            AbstractIntegratedException
    {
        try {
            //qingcenter
            //只有仪表盘或者专题有可能迁移到qingCenter  所以：
            //如果是专题则导出为qingcenter/随机目录/subject-pub-qingcenter.xml
            //如果仪表盘则导出为 qingcenter/随机目录/dsb-pub-qingcenter.xml

            String publishFloder = UUID.randomUUID().toString();
            PublishSourceEnum publishSourceType = publishPo.getPublishSourceType();
            String path = publishPo.getPath();
            // When no catalog group is found for the publish path, nothing at all is written for
            // this publish.
            QingCenterGroupVO qingCenterGroupVO = this.getAnalysisCenterDAO().getQingCerterCatalog(path);
            if(qingCenterGroupVO != null){
                // The cast expects the inherited initPublishModel to return a
                // QingCenterPublishModel for this target.
                QingCenterPublishModel publishToQingCenter = (QingCenterPublishModel)this.initPublishModel(publishPo, themeGroupName, themeVO);
                // For example, with themeFolderPath "t" on a system whose separator is "/", a
                // dashboard publish ends up at "t/qingcenter/<uuid>/dsb-pub-qingcenter.xml", and
                // collectPublishInfo later matches the "qingcenter" segment and this file name.
                String publishPrefixPath = themeFolderPath + File.separator + "qingcenter" + File.separator
                        + publishFloder;
                String publishFloderPath = null;
                // The source domain writes its content entries under the same prefix before the
                // property XML entry is opened below.
                if (publishSourceType == PublishSourceEnum.subject)
                {
                    publishFloderPath = publishPrefixPath + File.separator + "subject-pub-qingcenter.xml";
                    getSubjectPublishSourceDomain().doExport(zos, publishPo, publishPrefixPath, publishToQingCenter);
                }
                else if (publishSourceType == PublishSourceEnum.dashboard)
                {
                    publishFloderPath = publishPrefixPath + File.separator + "dsb-pub-qingcenter.xml";
                    getDashboardPublishSourceDomain().doExport(zos, publishPo.getId(), publishPrefixPath, publishToQingCenter);
                }
                //这里Catalog需要显示中文的分组名称
                publishToQingCenter.setCatalog(qingCenterGroupVO.getName());
                IXmlElement propertyElement = publishToQingCenter.toXml();
                // Only the subject and dashboard branches set an entry name.
                if (publishFloderPath != null)
                {
                    zos.putNextEntry(new ZipEntry(publishFloderPath));
                }
                XmlUtil.save(propertyElement, zos);
            }
        } catch (SQLException e) {
            throw new ExportThemeException(e);
        } catch (IOException e) {
            throw new ExportThemeException(e);
        }


    }

    @Override
    public final void collectPublishInfo(ZipInputStream zis, String[] zipEntry,
            AbstractThemeImportModel exportThemeCollectModel) throws ImportThemeException,
            AbstractIntegratedException
    {
        // zipEntry is the split entry path, and index 2 must be "qingcenter". For
        // a/b/qingcenter/f/dsb-pub-qingcenter.xml, the last element selects the collector. Entries
        // with fewer than three parts or another third segment are ignored without error.
        if(zipEntry != null && zipEntry.length >= 3 &&
                "qingcenter".equals(zipEntry[2]))
        {
            String entryName = zipEntry[zipEntry.length - 1];
            ICollectable collector = null;
            // Each of the two publish XML files gets a new collector that pairs a fresh publish
            // model with the matching import model type, so no state carries over between entries.
            if("subject-pub-qingcenter.xml".equals(entryName))
            {
                collector = new PublishInfoCollector(new QingCenterPublishModel(), new SubjectPublishImportModel());
            }else if("dsb-pub-qingcenter.xml".equals(entryName))
            {
                collector = new PublishInfoCollector(new QingCenterPublishModel(), new DashboardPublishImportModel());
            }else {
                collector = PublishDsbCollectorGetter.getCollector(entryName);
            }
            // When no collector is found for the entry name, the entry is skipped.
            if(collector != null)
            {
                collector.collect(zis, zipEntry, exportThemeCollectModel);
            }
        }
    }

    /**
     * 保存导入配置
     * @throws SQLException
     * @throws ThemeManagementException
     * @throws AbstractIntegratedException
     */
    @Override
    public void doImportPublishInfo(AbstractThemeImportModel themeImportModel, AbstractPublishImportModel publishImportModel,
            List<IFile> saveSuccessFiles) throws AbstractIntegratedException,ThemeManagementException, SQLException
    {
        // Runs after collection, once for each collected publish. The cast below expects the
        // collected model to be the one built by PublishInfoCollector for this target.
        String themeId = themeImportModel.getThemeID();
        AbstractPublishModel publishModel = publishImportModel.getPublishModel();
        // The id is derived from a fresh random UUID, so an imported publish never reuses the id
        // it had when exported.
        String publishId = PublishUtil.getPublishId(UUID.randomUUID().toString());
        QingCenterPublishModel qingCenterPublishModel = (QingCenterPublishModel)publishModel;
        publishModel.setPublishId(publishId);
        // The tag id links the publish to the imported theme, and doPublishNameDuplicate later
        // loads the theme by this id.
        publishModel.setTagId(themeId);

        // Resolving the group first puts the group path on the model before savePublishImportInfo
        // runs. The group is created even if saving the publish then fails as a duplicate.
        this.saveQingCenterGroupInfo(qingCenterPublishModel);
        try
        {
            PublishPO publishPo = new PublishPO();
            savePublishImportInfo(themeImportModel,publishImportModel,publishPo,saveSuccessFiles);
            // For theme type "0", the key is namespace/catalog/name mapped to the new publish id.
            // For example, namespace "ns", catalog "Sales" and name "Q1" give the key
            // "ns/Sales/Q1".
            if (("0".equals(themeImportModel.getThemeType()))){
                String qingcenterPath = themeImportModel.getNameSpace()+"/"+ qingCenterPublishModel.getCatalog()+"/"+qingCenterPublishModel.getName();
                themeImportModel.getImportQingCenterPathAndId().put(qingcenterPath,publishId);
            }
        } catch (PublishNameDuplicateException e) {  //发布名称重复
            this.doPublishNameDuplicate(themeImportModel, qingCenterPublishModel);
        } catch (PublishSameSourceNameDuplicateException e) { //同源发布名称重复
            this.doPublishNameDuplicate(themeImportModel, qingCenterPublishModel);
        }
    }

    /**
     * Builds a conflict record by loading the imported theme through its space id and the tag id
     * set earlier. The path label is a localized folder label, then " : ", then catalog/name; for
     * catalog "Sales" and name "Q1" it reads "<label> : Sales/Q1". An SQL failure becomes
     * ImportThemeException.
     */
    private void doPublishNameDuplicate(AbstractThemeImportModel themeImportModel, QingCenterPublishModel qingCenterPublishModel) throws ImportThemeException, AbstractIntegratedException {
        try {
            ThemeVO themeVO = this.getThemeDao().loadThemeIncludePreset(themeImportModel.getSpaceId(), qingCenterPublishModel.getTagId());
            String themeName = themeVO.getThemeName();
            ExportPublishConflictVO exportPublicConflict = new ExportPublishConflictVO();
            String publishPath = Messages.getMLS(this.userContext, "qingAnalysisCenter", "数据工作台阅览夹", Messages.ProjectName.ABI_THEME) + " : " + qingCenterPublishModel.getCatalog() + "/" + qingCenterPublishModel.getName();
            exportPublicConflict.setThemeName(themeName);
            exportPublicConflict.setThemeType(themeVO.getThemeType());
            exportPublicConflict.setPublishPath(publishPath);
            themeImportModel.getConfilctPublishList().add(exportPublicConflict);
        } catch (SQLException e) {
            throw new ImportThemeException(e);
        }
    }


    /**
     * Resolves the model's catalog name to a group path and stores it on the model. The
     * name-to-path map lives in the import cache under "qingCenterCatalogMap", with a new empty
     * map given as the default, so repeated catalogs within an import skip the database lookup.
     */
    private void saveQingCenterGroupInfo(QingCenterPublishModel publishModel) throws AbstractIntegratedException, ImportThemeException {
        Map<String,String> catalogs = (Map<String,String>) ImportUtil.getImportCache("qingCenterCatalogMap",new HashMap<String,String>());
        String catalogName = publishModel.getCatalog();
        String userId = this.userContext.getUserId();
        String path = null;
        QingCenterGroupVO centerInfo = new QingCenterGroupVO();
        centerInfo.setName(catalogName);
        centerInfo.setSpaceId(publishModel.getSpaceId());
        try {
            // The default group is initialised for the user and space on every call, before any
            // lookup or creation.
            getAnalysisCenterDAO().initDefaultGroup(userId, centerInfo.getSpaceId());
            // On a cache miss, the group is searched by name at the first level only, with the
            // other three names null, and is created in "ADD_CURRENT" mode when none exists.
            if(catalogs.get(catalogName) == null){
                path = getAnalysisCenterDAO().findPublishPathByNames(catalogName,null,null,null,centerInfo.getSpaceId());
                if(path == null){
                    try {
                        QingCenterGroupVO analysisCenterVO = getAnalysisCenterDAO().saveCenterGroup(centerInfo,"ADD_CURRENT",userId);
                        path = analysisCenterVO.getRelationId();
                    } catch (ACFolderNameDuplicateException e) {
                        path = getAnalysisCenterDAO().findPublishPathByNames(catalogName,null,null,null,centerInfo.getSpaceId());
                    }
                }
                // The resolved path is cached by catalog name, so a later publish with the same
                // catalog takes the else branch.
                catalogs.put(catalogName,path);
            }else{
                path = catalogs.get(catalogName);
            }
            publishModel.setPath(path);
        } catch (SQLException e) {
            throw new ImportThemeException(e);
        }
    }

    @Override
    public PublishPO loadNewPublishPO(PublishTarget publishTarget,Map<String,String> tempFile) throws AbstractIntegratedException, SQLException {
        String userId = this.userContext.getUserId();
        // When the map has no "spaceId" entry, the user id is used as the space id.
        String spaceId = tempFile.getOrDefault("spaceId",userId);
        String path = null;
        // The target path is JSON holding up to four group names, from the outermost level to the
        // innermost, and the lookup below matches the whole chain.
        QingCenterPathModel qingCenterPathModel = JsonUtil.decodeFromString(publishTarget.getPath(),QingCenterPathModel.class);
        String centerName1 = qingCenterPathModel.getCenterName1();
        String centerName2 = qingCenterPathModel.getCenterName2();
        String centerName3 = qingCenterPathModel.getCenterName3();
        String centerName4 = qingCenterPathModel.getCenterName4();
        getAnalysisCenterDAO().initDefaultGroup(userId, spaceId);
        path = this.getAnalysisCenterDAO().findPublishPathByNames(centerName1,centerName2,centerName3,centerName4,spaceId);
        // Groups are created top-down, each child getting its parent's id through setLevelIdN, and
        // creation stops at the first null name. For example, names "A", "B", null, null save A,
        // set levelId1, save B, and stop.
        if(path == null){ //分组为空时就需要创建分组
            QingCenterGroupVO centerInfo = new QingCenterGroupVO();
            centerInfo.setName(centerName1);
            centerInfo.setSpaceId(spaceId);
            String centerId1 = null;
            String centerId2 = null;
            String centerId3 = null;
            String centerId4 = null;
            centerId1 = this.getAnalysisCenterDAO().saveCenterName1(centerInfo,userId);
            if(centerName2 != null)
            {
                centerInfo.setLevelId1(centerId1);
                centerInfo.setName(centerName2);
                centerId2 = this.getAnalysisCenterDAO().saveCenterName2(centerInfo,userId);
                if(centerName3 != null)
                {
                    centerInfo.setLevelId2(centerId2);
                    centerInfo.setName(centerName3);
                    centerId3 = this.getAnalysisCenterDAO().saveCenterName3(centerInfo,userId);
                    if(centerName4 != null)
                    {
                        centerInfo.setLevelId3(centerId3);
                        centerInfo.setName(centerName4);
                        centerId4 = this.getAnalysisCenterDAO().saveCenterName4(centerInfo,userId);
                    }
                }
            }
            // The path is read from the relation id held on centerInfo after the saves, not from
            // the returned level ids.
            path = centerInfo.getRelationId();
        }
        PublishPO publishPO = new PublishPO();
        publishPO.setPath(path);
        return publishPO;
    }

    @Override
    public void doPublishNameDuplicate(List<ExportPublishConflictVO> confilctPublishList,ThemeVO themeVO,
                                       String importPath,String publishName) throws AbstractIntegratedException, ImportThemeException {
        ExportPublishConflictVO exportPublicConflict = new ExportPublishConflictVO();
        // Decodes the same four-name JSON format that loadNewPublishPO reads from the target path.
        QingCenterPathModel qingCenterPathModel = JsonUtil.decodeFromString(importPath,QingCenterPathModel.class);

        // Each non-null name is appended with a trailing "/", and null levels are skipped. For
        // example, "A", "B", null, null with publish name "P" give "A/B/P", and "A", null, "C",
        // null give "A/C/P".
        String path = "";
        if(qingCenterPathModel.getCenterName1() != null)
        {
            path += qingCenterPathModel.getCenterName1()+"/";
        }
        if(qingCenterPathModel.getCenterName2() != null)
        {
            path += qingCenterPathModel.getCenterName2()+"/";
        }
        if(qingCenterPathModel.getCenterName3() != null)
        {
            path += qingCenterPathModel.getCenterName3()+"/";
        }
        if(qingCenterPathModel.getCenterName4() != null)
        {
            path +=qingCenterPathModel.getCenterName4() +"/";
        }
        String publishPath = Messages.getMLS(this.userContext, "qingAnalysisCenter", "数据工作台阅览夹", Messages.ProjectName.ABI_THEME) + " : " +path+publishName;
        exportPublicConflict.setThemeName(themeVO.getThemeName());
        exportPublicConflict.setThemeType(themeVO.getThemeType());
        exportPublicConflict.setPublishPath(publishPath);
        // The conflict is added to the caller's list and nothing is thrown, so the caller decides
        // how to report it.
        confilctPublishList.add(exportPublicConflict);
    }
}
