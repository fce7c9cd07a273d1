/*
 * Moves themes, their theme groups and the shared maps they reference into and out of zip archives
 * for one space. Export first builds a group-to-theme folder tree for selection, then writes map
 * entries followed by per-theme entries into a single ZipOutputStream, handing each theme to the
 * manage domain that the factory returns for its type string. Import parses the archive into a
 * preview tree or a flat list, imports type "0" themes, then type "1" dashboards, then type "2"
 * themes, imports the referenced maps, and rewrites map references; if any step throws, everything
 * saved so far is deleted. Helper domains and DAOs are built lazily from the injected executor and
 * user context, so the setters must run before the first public call. A locked, versioned
 * bootstrap routine feeds a bundled archive through the same import paths.
 */
package com.dornemex.abi.manage.imexport.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.exception.IntegratedRuntimeException;
import com.dornemex.abi.common.lock.ILock;
import com.dornemex.abi.common.lock.LockFactory;
import com.dornemex.abi.common.session.IUserSession;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.filesystem.manager.CopyWriteCall;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.api.IFileWriter;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.filesystem.stream.EncryptedStreamUtil;
import com.dornemex.abi.imexport.importer.pkg.domain.ImportPKGDomain;
import com.dornemex.abi.manage.domain.AbstractThemeManageDomain;
import com.dornemex.abi.manage.domain.ThemeDomain;
import com.dornemex.abi.manage.domain.ThemeGroupDomain;
import com.dornemex.abi.manage.domain.ThemeSysPkgStateDomain;
import com.dornemex.abi.manage.domain.impl.DashboardManageDomain;
import com.dornemex.abi.manage.domain.impl.ThemeMangeDomainFactory;
import com.dornemex.abi.manage.exception.ExportThemeException;
import com.dornemex.abi.manage.exception.ImportThemeFileParseException;
import com.dornemex.abi.manage.exception.ThemeManagementException;
import com.dornemex.abi.manage.imexport.collector.util.ImportUtil;
import com.dornemex.abi.manage.imexport.model.po.ExportThemeGroupModel;
import com.dornemex.abi.manage.imexport.model.po.ExportThemeModel;
import com.dornemex.abi.manage.imexport.model.runtime.AbstractThemeImportModel;
import com.dornemex.abi.manage.imexport.model.runtime.DashboardImportModel;
import com.dornemex.abi.manage.imexport.model.runtime.ProgramableCardImportModel;
import com.dornemex.abi.manage.imexport.model.runtime.SubjectImportModel;
import com.dornemex.abi.manage.imexport.model.vo.ExportPublishConflictVO;
import com.dornemex.abi.manage.imexport.model.vo.ExportThemeVO;
import com.dornemex.abi.manage.model.FolderNode;
import com.dornemex.abi.manage.model.ThemeGroupVO;
import com.dornemex.abi.manage.model.ThemePO;
import com.dornemex.abi.manage.model.ThemeSysPkgStatePO;
import com.dornemex.abi.manage.model.ThemeVO;
import com.dornemex.abi.map.exception.MapException;
import com.dornemex.abi.map.imexport.MapImExportDomain;
import com.dornemex.abi.map.imexport.exception.ImExportException;
import com.dornemex.abi.map.imexport.model.ExportMapModel;
import com.dornemex.abi.publish.dao.DashboardPublishDao;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.schema.dao.SchemaManageDao;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.NameUtil;
import com.dornemex.abi.util.PresetUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ImExportDomain {

    /**
     * Handed to every lazily built helper; its user id also names the bootstrap lock and is the
     * owner used when rolled-back themes and groups are deleted.
     */
    private UserContext userContext = null;

    private IDBExecutor dbExecutor = null;

    private ITransactionManagement tx = null;

    private IScheduleEngine scheduleEngine;

    private ThemeGroupDomain themeGroupDomain = null;

    private ThemeDomain themeDomain = null;

    private ImportPKGDomain importPKGDomain = null;

    private DashboardPublishDao dashboardPublishDao = null;

    /**
     * Cache of manage domains keyed by theme type string, so every call in one import or export
     * reuses a single instance per type.
     */
    private Map<String, AbstractThemeManageDomain> manageDomainMap = null;

    private SchemaManageDao schemaDao = null;

    private MapImExportDomain mapImExportDomain = null;

    /**
     * The setters only store references; helpers already built by the lazy getters keep whatever
     * they were given at creation and are never rebuilt, so injection has to be finished first.
     */
    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    public void setDBExecutor(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    public IDBExecutor getDBExecutor() {
        return dbExecutor;
    }

    public void setTx(ITransactionManagement tx) {
        this.tx = tx;
    }

    public void setScheduleEngine(IScheduleEngine scheduleEngine) {
        this.scheduleEngine = scheduleEngine;
    }

    /**
     * Built on first use and then reused for the life of this object, taking the executor and user
     * context that are set at that moment.
     */
    private ThemeGroupDomain getThemeGroupDomain() {
        if (themeGroupDomain == null) {
            themeGroupDomain = new ThemeGroupDomain();
            themeGroupDomain.setDBExecutor(dbExecutor);
            themeGroupDomain.setUserContext(userContext);
            themeGroupDomain.setTx(tx);
        }
        return themeGroupDomain;
    }

    /**
     * Same lazy pattern, with the context and executor passed through the constructor instead of
     * setters.
     */
    private ThemeDomain getThemeDomain() {
        if (themeDomain == null) {
            themeDomain = new ThemeDomain(userContext, dbExecutor);
        }
        return themeDomain;
    }

    protected SchemaManageDao getSchemaDao() {
        if (schemaDao == null) {
            schemaDao = new SchemaManageDao(dbExecutor);
        }
        return schemaDao;
    }

    /**
     * Lazily created map import/export helper, used for both writing map entries on export and
     * importing maps on theme import.
     */
    private MapImExportDomain getMapImExportDomain() {
        if (mapImExportDomain == null) {
            mapImExportDomain = new MapImExportDomain();
            mapImExportDomain.setDBExecutor(dbExecutor);
            mapImExportDomain.setUserContext(userContext);
            mapImExportDomain.setTx(tx);
        }
        return mapImExportDomain;
    }

    /**
     * Resolves the manage domain from the theme's own type string, e.g. "1", which this class
     * treats as a dashboard elsewhere.
     */
    private AbstractThemeManageDomain getThemeManageDomain(ThemeVO themeVO) {
        String themeType = themeVO.getThemeType();
        return getThemeManageDomain(themeType);
    }

    /**
     * On a cache miss the factory builds a domain with the current context and engine and the
     * result is stored under the type, so a second request for "0" returns the same object.
     */
    private AbstractThemeManageDomain getThemeManageDomain(final String themeType) {
        if (manageDomainMap == null) {
            manageDomainMap = new HashMap<String, AbstractThemeManageDomain>();
        }

        AbstractThemeManageDomain manageDomain = manageDomainMap.get(themeType);
        if (manageDomain == null) {
            manageDomain = ThemeMangeDomainFactory.create(themeType, userContext, tx, dbExecutor, scheduleEngine);
            manageDomainMap.put(themeType, manageDomain);
        }

        return manageDomain;
    }

    private DashboardPublishDao getDashboardPublishDao() {
        if (dashboardPublishDao == null) {
            dashboardPublishDao = new DashboardPublishDao(dbExecutor);
        }
        return dashboardPublishDao;
    }

    private ImportPKGDomain getImportPKGDomain() {
        if (importPKGDomain == null) {
            importPKGDomain = new ImportPKGDomain();
            importPKGDomain.setDBExecutor(dbExecutor);
            importPKGDomain.setUserContext(userContext);
            importPKGDomain.setScheduleEngine(scheduleEngine);
            importPKGDomain.setTx(tx);
        }
        return importPKGDomain;
    }

    /**
     * Builds a two-level tree under an unnamed root: one node per theme group, each holding one
     * node per theme. Groups with no themes are left out, and SQL errors are rethrown as export
     * exceptions.
     */
    public final FolderNode getExportThemeFolder(final String spaceId)
            throws AbstractIntegratedException, ExportThemeException {
        FolderNode root = new FolderNode();
        try {
            List<ThemeGroupVO> themeGroupList = getThemeGroupDomain().getThemeGroups(spaceId);
            for (int i = 0; i <= themeGroupList.size() -1; i++) {
                ThemeGroupVO themeGroupVO = themeGroupList.get(i);
                List<ThemeVO> themeVOList = getThemeDomain().listThemes(spaceId, themeGroupVO.getThemeGroupID());
                if (themeVOList.size() > 0) {
                    FolderNode themeGroupNode = new FolderNode();
                    themeGroupNode.setName(themeGroupVO.getThemeGroupName());
                    themeGroupNode.setThemeId(themeGroupVO.getThemeGroupID());
                    themeGroupNode.setPreset(themeGroupVO.isPreset());
                    root.addChild(themeGroupNode);
                    for (int j = 0; j < themeVOList.size(); j++) {
                        ThemeVO themeVO = themeVOList.get(j);
                        String themeType = themeVO.getThemeType();
                        String themeId = themeVO.getThemeID();
                        FolderNode themeNode = new FolderNode();
                        themeNode.setName(themeVO.getThemeName());
                        themeNode.setThemeId(themeId);
                        themeNode.setThemeType(themeType);
                        themeNode.setPreset(themeVO.isPreset());
                        themeGroupNode.addChild(themeNode);
                        // 获取dsb关联的subject;
                        if ("1".equals(themeVO.getThemeType())) {
                            // The cast relies on the factory returning a DashboardManageDomain for
                            // type "1".
                            List<String> relativeTheme = ((DashboardManageDomain) getThemeManageDomain(themeType))
                                    .getRelativeSubjectIdForExport(themeId);
                            List<String> publishRelativeTheme = getDashboardPublishDao()
                                    .getDsbRelativeIdForExport(themeId);
                            // Merges edit-time and published relative ids without duplicates: with
                            // [a, b] and published [b, c], removeAll leaves [a] and addAll gives
                            // [a, b, c]; the first list must therefore be mutable.
                            relativeTheme.removeAll(publishRelativeTheme);
                            relativeTheme.addAll(publishRelativeTheme);
                            themeNode.setRelativeTheme(relativeTheme);
                        }
                    }
                }
            }
            return root;
        } catch (SQLException e) {
            throw new ExportThemeException(e);
        }
    }

    /**
     * Writes one archive holding the shared maps and then every listed theme. Themes whose id no
     * longer loads are skipped silently. The local map keyed by group name records which groups
     * already received a UUID folder and descriptor entry.
     */
    public void compressZipFile(final List<ExportThemeVO> themeList, final boolean needPublish, final IFile zipFile)
            throws AbstractIntegratedException, ExportThemeException {
        IFileWriter zipFileWriter = null;
        OutputStream fos = null;
        ZipOutputStream zos = null;
        Exception exception = null;
        // key为主题组名称;value为uuid文件夹名
        Map<String, String> themeGroupFloderMap = new HashMap<String, String>();
        try {
            zipFileWriter = zipFile.createWriter();
            fos = zipFileWriter.getOutputStream();
            zos = new ZipOutputStream(fos);

            // Map entries are written before any theme entry, so they lead the archive.
            compressMap(themeList, needPublish, zos);

            for (int i = 0; i < themeList.size(); i++) {
                ExportThemeVO exportTheme = themeList.get(i);
                String themeGroupName = exportTheme.getThemeGroupName();
                String themeId = exportTheme.getThemeID();
                ThemePO themePO = getThemeDomain().getThemeByID(themeId);
                if (themePO == null) {
                    continue;
                }
                ThemeVO themeVo = themePO.toVo();
                // Because && binds tighter than ||, a UUID folder with its own group descriptor is
                // written when the group name has no folder yet and is not an acceptable file
                // name, or whenever the theme is preset.
                if (themeGroupFloderMap.get(themeGroupName) == null
                        && !NameUtil.isFileNameAccept(themeGroupName) || themeVo.isPreset()) {

                    String etgFolderUuid = UUID.randomUUID().toString();
                    String etgPropertyPath = etgFolderUuid + File.separator + "qing-theme-group.xml";
                    ExportThemeGroupModel themeGroupModel = new ExportThemeGroupModel();
                    themeGroupModel.setId(etgFolderUuid);
                    themeGroupModel.setName(themeGroupName);
                    IXmlElement propertyElement = themeGroupModel.toXml();
                    themeGroupFloderMap.put(themeGroupName, etgFolderUuid);
                    // The entry path joins the UUID and descriptor name with File.separator, so on
                    // Windows it contains a backslash; parseEntryNameToList accepts either
                    // separator when reading it back.
                    zos.putNextEntry(new ZipEntry(etgPropertyPath));
                    XmlUtil.save(propertyElement, zos);
                    zos.flush();
                }
                // Without a UUID folder the raw group name becomes the folder, e.g. a group
                // "Sales" with an acceptable name is written under "Sales".
                String themeGroupFolderPath = themeGroupFloderMap.get(themeGroupName);
                if (themeGroupFolderPath == null) {
                    themeGroupFolderPath = themeGroupName;
                }
                AbstractThemeManageDomain themeManageDomain = getThemeManageDomain(themeVo);
                themeManageDomain.exportTheme(themeGroupName, themeGroupFolderPath, themeVo, needPublish, zos);
            }
        } catch (AbstractIntegratedException e) {
            exception = e;
            throw e;
        } catch (Exception e) {
            exception = e;
            throw new ExportThemeException(e);
        } finally {
            // The zip stream is closed before the writer, since ZipOutputStream.close writes the
            // archive's central directory to the underlying stream.
            CloseUtil.close(new Closeable[]{zos});
            if (zipFileWriter != null) {
                // The caught exception, or null on success, is passed to the writer's close.
                zipFileWriter.close(exception);
                zipFileWriter = null;
            }
        }
    }

    /**
     * 将数据集、电子表格的共享地图，压缩到主题当中。
     *
     * @param themeList     待导出的主题集合
     * @param withPublish   标识是否是导出发布内容
     * @param zos zipOutputStream流
     * @throws AbstractIntegratedException
     * @throws SQLException
     * @throws IOException
     * @throws MapException
     * @throws ImExportException
     */
    public void compressMap(List<ExportThemeVO> themeList, boolean withPublish, ZipOutputStream zos)
            throws AbstractIntegratedException, SQLException, IOException,
            MapException, ImExportException {
        // Both lists grow across all themes; passing the same mapIdList to every collect call lets
        // each manage domain see the ids gathered for earlier themes.
        List<String> mapIdList = new ArrayList<String>();
        List<ExportMapModel> exportMapModels = new ArrayList<ExportMapModel>();
        for (int i = 0; i < themeList.size(); i++) {
            ExportThemeVO exportTheme = themeList.get(i);
            String themeId = exportTheme.getThemeID();
            ThemePO themePO = getThemeDomain().getThemeByID(themeId);
            if (themePO == null) {
                continue;
            }
            ThemeVO themeVo = themePO.toVo();
            AbstractThemeManageDomain themeManageDomain = getThemeManageDomain(themeVo);
            themeManageDomain.collectExportMapModel(themeVo, exportMapModels, mapIdList, withPublish);
        }
        // 将数据集、电子表格的共享地图，压缩到主题当中。
        String mapRootFloder = UUID.randomUUID().toString() + "_map";
        getMapImExportDomain().compressMapZipFile(
                exportMapModels, mapRootFloder, zos);
    }

    /**
     * Reads the uploaded temp file of the given name and returns a preview tree of groups and
     * themes for selection; any failure, including SQL lookups of group ids, is wrapped in a parse
     * exception.
     */
    public FolderNode parseThemeZipFile(final String spaceId, String fileName)
            throws ImportThemeFileParseException {
        IFileVisitor zipFile = FileFactory.newFileVisitor(TempFileType.UPLOAD, fileName);
        Map<String, String> themeGroupUuidMap = new HashMap<String, String>();
        FolderNode root = new FolderNode();
        InputStream in = null;
        ZipInputStream zis = null;
        try{
            in = zipFile.getInputStream();
            zis = new ZipInputStream(in);
            ZipEntry zipEntry = null;
            // Group descriptor entries record a UUID-to-name mapping; theme, dashboard and card
            // descriptors take their group from the first path segment.
            while ((zipEntry = zis.getNextEntry()) != null) {
                String zipEntryName = zipEntry.getName();
                String[] zipEntryPath = parseEntryNameToList(zipEntryName);
                if(zipEntryName.endsWith("qing-theme-group.xml")){
                    // Copies the rest of the current entry into memory, so the parser reads that
                    // copy rather than the shared ZipInputStream.
                    ByteArrayInputStream byteArrayInputStream = getInputStreamFromZipInputStream(zis);
                    ExportThemeGroupModel themeGroupProperty = ExportThemeGroupModel
                            .parseFromZipFile(byteArrayInputStream);
                    if(themeGroupProperty.getId() != null && themeGroupProperty.getName() != null){
                        themeGroupUuidMap.put(themeGroupProperty.getId(),themeGroupProperty.getName());
                    }
                }
                if (zipEntryName.endsWith("qing-theme.xml")
                    || zipEntryName.endsWith("qing-dsb.xml")
                    || zipEntryName.endsWith("qing-programablecard.xml")){
                    ByteArrayInputStream byteArrayInputStream = getInputStreamFromZipInputStream(zis);
                    ExportThemeModel themeProperty = ExportThemeModel.parseFromZipFile(byteArrayInputStream,zipEntryPath);
                    // The UUID folder is swapped for the real group name only when its descriptor
                    // came earlier in the archive; otherwise the UUID itself is used as the group
                    // name.
                    if(zipEntryPath != null && themeGroupUuidMap.get(zipEntryPath[0]) != null){
                        zipEntryPath[0] = themeGroupUuidMap.get(zipEntryPath[0]);
                    }
                    String themeGroupName = null;
                    // An entry without any separator yields a null path, so its theme is filed
                    // under a group named null.
                    if(zipEntryPath != null){
                        themeGroupName = zipEntryPath[0];
                    }
                    addThemeFloderNode(spaceId, root,themeProperty,themeGroupName);
                }
            }
        } catch (Exception e) {
            throw new ImportThemeFileParseException(e);
        } finally {
            // Closing the ZipInputStream also closes the visitor stream it wraps.
            CloseUtil.close(new Closeable[]{zis});
        }

        return root;
    }

    /**
     * Attaches one theme node under its group node, creating that group node when the root has no
     * matching child according to containChild. A new group node gets the id of an existing group
     * with that name in the space, or a fresh UUID.
     */
    private void addThemeFloderNode(String spaceId, // NOSONAR
            FolderNode root, ExportThemeModel themeProperty, String themeGroupName)
            throws AbstractIntegratedException, SQLException {
        FolderNode themeGroupFolderNode = null;
        themeGroupFolderNode = new FolderNode();
        themeGroupFolderNode.setName(themeGroupName);

        if (root.getChildCount() == 0 || !root.containChild(themeGroupFolderNode)) {
            String themeGroupId = getThemeGroupId(spaceId, themeGroupName);
            themeGroupFolderNode.setThemeId(themeGroupId);
            root.addChild(themeGroupFolderNode);
        }else{
            // An existing group node is found by exact name equality and reused, so several themes
            // in one group share a node.
            for (int i = 0; i < root.getChildCount(); i++) {
                FolderNode child = root.getChildren().get(i);
                if(child.getName().equals(themeGroupName)){
                    themeGroupFolderNode = child;
                    break;
                }
            }

        }

        FolderNode themeFolderNode = new FolderNode();
        themeFolderNode.setName(themeProperty.getName());
        themeFolderNode.setThemeId(themeProperty.getId());
        themeFolderNode.setThemeType(themeProperty.getThemeType());
        themeFolderNode.setRelativeTheme(themeProperty.getRelativeTheme());
        themeGroupFolderNode.addChild(themeFolderNode);
    }

    /**
     * Returns the stored id when a group with this name exists in the space; otherwise a random
     * UUID, which is not saved anywhere by this method.
     */
    private String getThemeGroupId(final String spaceId, final String themeGroupName) throws AbstractIntegratedException,
            SQLException {
        ThemeGroupVO themeGroupVO = getThemeGroupDomain().loadThemeGroupByGroupName(spaceId, themeGroupName);
        String themeGroupId = null;
        if (themeGroupVO != null) {
            themeGroupId = themeGroupVO.getThemeGroupID();
        } else {
            themeGroupId = UUID.randomUUID().toString();
        }
        return themeGroupId;
    }

    /**
     * Imports the selected themes from the archive and reports what could not be imported. A null
     * selection means everything in the archive with overwrite strategy; firstTimeImport turns on
     * the name conflict check. The result map holds "cacheIdKey", "conflictTheme" and
     * "conflictPublish".
     */
    public Map<String, Object> importSelectedTheme(IFileVisitor zipFile,
            List<ExportThemeVO> selectedImportThemeList, String sourceStrategy,
            boolean firstTimeImport, String cacheImportMapIdKey, final String spaceId)
            throws AbstractException {
        List<ExportThemeVO> conflictExportThemeList = new ArrayList<ExportThemeVO>();
        List<ExportPublishConflictVO> confilctPublishList = new ArrayList<ExportPublishConflictVO>();
        // key:manageId用于事务回滚删掉zombie,对应value存储类型
        Map<String, String> saveSuccessThemeIdAndType = new HashMap<String, String>();
        // 保存成功的themeGroupID，用于事务回滚删掉zombie
        List<String> saveSuccessThemeGroupIDList = new ArrayList<String>();

        Map<String, List<String>> cacheDsbIdAndUid = new HashMap<String, List<String>>();

        Set<String> mapPaths = new HashSet<String>();
        Map<String, String> importSubjectPathAndId = new HashMap<String, String>();
        Map<String, String> importCardPathAndId = new HashMap<String, String>();
        Map<String, String> importQingCenterPathAndId = new HashMap<String, String>();
        Map<String, String> importAppmenuPathAndId = new HashMap<String, String>();
        Map<String, Object> result = new HashMap<String, Object>();
        String cacheMapKey = null;
        ZipInputStream zis = null;
        try {

            if (selectedImportThemeList == null) {
                // The full parse marks every theme and its publish content with the overwrite
                // strategy.
                selectedImportThemeList = parseAllThemeZipFileToList(zipFile);
            } else {
                if (firstTimeImport) {
                    // Themes whose name, group and type already exist are removed from the
                    // caller's list here, so they are never imported in this call and only come
                    // back as conflicts.
                    checkSelectedImportTheme(spaceId, selectedImportThemeList, conflictExportThemeList);
                }
            }
            // A new stream is opened on the archive because any earlier parse closed its own.
            InputStream in = zipFile.getInputStream();
            zis = new ZipInputStream(in);
            Map<String, AbstractThemeImportModel> importModelMap = toMap(selectedImportThemeList);
            // Models for every selected theme, whatever their type, go to the type "0" manage
            // domain together with the zip stream to be filled from the archive.
            getThemeManageDomain("0").collectImportModels(spaceId, zis, importModelMap);

            // Three passes run in fixed order: type "0", then "1", then "2". The same shared sets,
            // maps and lists go to the type "0" and "1" models, so whatever the first pass records
            // is visible to dashboards; within a pass the HashMap order is not fixed.
            for(Map.Entry<String,AbstractThemeImportModel> entry : importModelMap.entrySet()) {
                AbstractThemeImportModel abstractThemeImportModel = importModelMap.get(entry.getKey());
                abstractThemeImportModel.setSpaceId(spaceId);
                if ("0".equals(abstractThemeImportModel.getThemeType())) {
                    SubjectImportModel importModel = (SubjectImportModel) abstractThemeImportModel;
                    // 通用参数
                    importModel.setMapPath(mapPaths);
                    importModel.setZipFile(zipFile);
                    importModel.setSourceStrategy(sourceStrategy);
                    importModel.setSaveSuccessThemeGroupIDList(saveSuccessThemeGroupIDList);
                    importModel.setConflictExportThemeList(conflictExportThemeList);
                    importModel.setConfilctPublishList(confilctPublishList);
                    importModel.setImportSubjectPathAndId(importSubjectPathAndId);
                    importModel.setImportCardPathAndId(importCardPathAndId);
                    importModel.setImportQingCenterPathAndId(importQingCenterPathAndId);
                    importModel.setImportAppmenuPathAndId(importAppmenuPathAndId);

                    getThemeManageDomain(importModel.getThemeType()).doImportTheme(importModel);
                    // 失败时，将ExportThemeVO加入列表
                    if (importModel.getThemeID() == null) {
                        conflictExportThemeList.add(importModel.toExportThemeVO());
                    } else {
                        saveSuccessThemeIdAndType.put(importModel.getThemeID(), importModel.getThemeType());
                    }
                }
            }

            for(Map.Entry<String,AbstractThemeImportModel> entry : importModelMap.entrySet()) {
                AbstractThemeImportModel abstractThemeImportModel = importModelMap.get(entry.getKey());
                abstractThemeImportModel.setSpaceId(spaceId);
                if ("1".equals(abstractThemeImportModel.getThemeType())) {
                    DashboardImportModel importModel = (DashboardImportModel) abstractThemeImportModel;
                    //通用参数
                    importModel.setMapPath(mapPaths);
                    importModel.setZipFile(zipFile);
                    importModel.setSourceStrategy(sourceStrategy);
                    importModel.setSaveSuccessThemeGroupIDList(saveSuccessThemeGroupIDList);
                    importModel.setConflictExportThemeList(conflictExportThemeList);
                    importModel.setConfilctPublishList(confilctPublishList);
                    importModel.setImportSubjectPathAndId(importSubjectPathAndId);
                    importModel.setImportCardPathAndId(importCardPathAndId);
                    importModel.setImportQingCenterPathAndId(importQingCenterPathAndId);
                    importModel.setImportAppmenuPathAndId(importAppmenuPathAndId);
                    // dsb特有
                    importModel.setCacheDsbIdAndUid(cacheDsbIdAndUid);

                    getThemeManageDomain(importModel.getThemeType()).doImportTheme(importModel);
                    // 失败时，将ExportThemeVO加入列表
                    if (importModel.getThemeID() == null) {
                        conflictExportThemeList.add(importModel.toExportThemeVO());
                    } else {
                        saveSuccessThemeIdAndType.put(importModel.getThemeID(), importModel.getThemeType());
                    }
                }
            }

            for(Map.Entry<String,AbstractThemeImportModel> entry : importModelMap.entrySet()) {
                AbstractThemeImportModel abstractThemeImportModel = importModelMap.get(entry.getKey());
                abstractThemeImportModel.setSpaceId(spaceId);
                if ("2".equals(abstractThemeImportModel.getThemeType())) {
                    AbstractThemeManageDomain manageDomain = getThemeManageDomain(abstractThemeImportModel
                            .getThemeType());
                    // Type "2" themes are skipped when the factory yields no domain for that type.
                    if (manageDomain == null) {
                        continue;
                    }
                    ProgramableCardImportModel programableCardImportModel = (ProgramableCardImportModel) abstractThemeImportModel;
                    // Only the archive and the saved-group list are shared with type "2" models;
                    // the path maps and conflict lists are not.
                    programableCardImportModel.setZipFile(zipFile);
                    programableCardImportModel.setSaveSuccessThemeGroupIDList(saveSuccessThemeGroupIDList);

                    manageDomain.doImportTheme(programableCardImportModel);
                    // 失败时，将ExportThemeVO加入列表
                    if (programableCardImportModel.getThemeID() == null) {
                        conflictExportThemeList.add(abstractThemeImportModel.toExportThemeVO());
                    } else {
                        saveSuccessThemeIdAndType.put(programableCardImportModel.getThemeID(),
                                programableCardImportModel.getThemeType());
                    }
                }
            }

            // Maps are imported after every theme pass, so mapPaths holds whatever the theme
            // imports added to it.
            cacheMapKey = importMap(sourceStrategy, mapPaths, zipFile, firstTimeImport,
                    conflictExportThemeList, cacheImportMapIdKey, saveSuccessThemeIdAndType);
        } catch (AbstractException e) {
            // On any failure every theme and group recorded as saved so far is deleted before
            // rethrowing; AbstractException passes unchanged, anything else is wrapped.
            deleteThemeAndGroupList(saveSuccessThemeIdAndType, saveSuccessThemeGroupIDList);
            throw e;
        } catch (Exception e) {
            deleteThemeAndGroupList(saveSuccessThemeIdAndType, saveSuccessThemeGroupIDList);
            throw new ImportThemeFileParseException(e);
        } finally {
            CloseUtil.close(new Closeable[]{zis});
        }

        // 在主题列表或者发布列表中有冲突内容，才保存缓存的需要覆盖的 dsb 和 发布的 dsb 的映射
        if ((conflictExportThemeList.size() > 0 || confilctPublishList.size() > 0)
                && cacheDsbIdAndUid.size() > 0) {
            // The mapping is stored in the user session keyed by the archive's name, so a later
            // call on the same file can read it back.
            IUserSession session = SessionUtil.getUserSessionImpl();
            session.set(zipFile.getName(), JsonUtil.encodeToString(cacheDsbIdAndUid));
        }

        // The key is null when the map strategy is ignore, and is returned even when nothing was
        // cached under it.
        result.put("cacheIdKey", cacheMapKey);
        result.put("conflictTheme", conflictExportThemeList);
        result.put("conflictPublish", confilctPublishList);
        return result;
    }

    /**
     * Imports the shared maps collected by the theme passes and returns the session key for the
     * imported ids. With the ignore strategy nothing is imported and null is returned; valueOf
     * throws IllegalArgumentException when sourceStrategy names no StrategyType constant.
     */
    private String importMap(final String sourceStrategy, final Set<String> mapPaths, IFileVisitor zipFile,boolean firstTimeImport,
            List<ExportThemeVO> conflictExportThemeList, String cacheImportMapIdKey,Map<String, String> saveSuccessThemeIdAndType) throws ModelParseException, ImExportException, MapException, AbstractIntegratedException, IOException, XmlParsingException, SQLException{
        // 导入共享地图，不忽略共享地图则继续，忽略掉共享地图文件夹
        if (!ExportThemeVO.StrategyType.ignore.equals(ExportThemeVO.StrategyType
                .valueOf(sourceStrategy))) {
            Map<String, String> importMapId = new HashMap<String, String>();
            Map<String, String> cacheImportMapId = new HashMap<String, String>();
            // A fresh key is made on every call, including the follow-up call.
            String cacheMapKey = UUID.randomUUID().toString();
            if (firstTimeImport) {
                List<ExportMapModel> importMapModelList = createImportMapParam(mapPaths, sourceStrategy, cacheImportMapId);
                importMapId = getMapImExportDomain().importMapForThemeImport(zipFile, importMapModelList);
                // 保存第一次解析的结果，并设置缓存
                if (conflictExportThemeList.size() > 0 && importMapId.size() > 0) {
                    IUserSession session = SessionUtil.getUserSessionImpl();
                    session.set(cacheMapKey, JsonUtil.encodeToString(importMapId));
                }
            } else {
                // 第二次解析，获得之前缓存的键值
                IUserSession session = SessionUtil.getUserSessionImpl();
                // A follow-up call reads the ids imported earlier; createImportMapParam then skips
                // those paths, and afterwards the cached entries are merged back. With a cache of
                // {"ns/G/M": "id1"}, that path is not imported again and id1 is still applied.
                if (cacheImportMapIdKey != null && session.get(cacheImportMapIdKey) != null) {
                    cacheImportMapId = (Map<String, String>) JsonUtil.decodeFromString(session.get(cacheImportMapIdKey), Map.class);
                }
                List<ExportMapModel> importMapModelList = createImportMapParam(mapPaths, sourceStrategy, cacheImportMapId);
                importMapId = getMapImExportDomain().importMapForThemeImport(zipFile, importMapModelList);
                if (cacheImportMapId != null) {
                    importMapId.putAll(cacheImportMapId);
                }
            }
            // 更新主题中共享地图引用的值
            updateRefMapInfo(importMapId, saveSuccessThemeIdAndType);
            return cacheMapKey;
        }
        return null;
    }

    /**
     * Moves every selected theme whose name, group and type already exist in the space out of
     * importTheme and into conflictTheme; the caller's list is changed in place.
     */
    private void checkSelectedImportTheme(final String spaceId, List<ExportThemeVO> importTheme,
            List<ExportThemeVO> conflictTheme) throws AbstractIntegratedException, SQLException {
        userContext.getUserId();
        for (int i = 0; i < importTheme.size(); i++) {
            ExportThemeVO exportThemeVO = importTheme.get(i);
            String themeGroupName = exportThemeVO.getThemeGroupName();
            String themeName = exportThemeVO.getThemeName();
            String themeType = exportThemeVO.getThemeType();
            ThemeVO themeVO = getThemeDomain().loadThemeByNameAndGroupNameAndType(spaceId, themeGroupName,
                    themeName, themeType);
            if (themeVO != null) {
                // E.g. with [A, B, C] and A conflicting, A is removed at index 0, i becomes -1,
                // and the loop increment rechecks index 0, now B.
                importTheme.remove(i);
                // 删除后下一个元素移到当前下标，需重新检查
                i--;
                conflictTheme.add(exportThemeVO);
            }
        }
    }

    /**
     * Keys come from each model's getKey; two selections with the same key leave only the later
     * one. The 16 is just the initial capacity.
     */
    private Map<String, AbstractThemeImportModel> toMap(final List<ExportThemeVO> importList) {
        Map<String, AbstractThemeImportModel> map = new HashMap<String, AbstractThemeImportModel>(16);
        for (int i = 0; i < importList.size(); i++) {
            ExportThemeVO selectedImportVO = importList.get(i);
            AbstractThemeImportModel abstractThemeImportModel = selectedImportVO.toImportModel();
            map.put(abstractThemeImportModel.getKey(), abstractThemeImportModel);
        }
        return map;
    }

    /**
     * Each path must have at least three "/"-separated parts or indexing throws
     * ArrayIndexOutOfBoundsException; extra parts are ignored. E.g. "ds/Regions/China" gives
     * namespace code of "ds", group "Regions" and map "China". Paths already in the cache are left
     * out.
     */
    private List<ExportMapModel> createImportMapParam(Set<String> mapPaths, final String sourceStrategy,
            Map<String, String> cacheImportMapId) {
        List<ExportMapModel> exportMapModelList = new ArrayList<ExportMapModel>(10);
        for (Iterator<String> it = mapPaths.iterator(); it.hasNext();) {
            String fullPath = it.next();
            if (cacheImportMapId.containsKey(fullPath)) {
                continue;
            }
            String[] path = fullPath.split("/");
            ExportMapModel exportMapModel = new ExportMapModel();
            exportMapModel.setNameSpace(ImportUtil.getNameSpaceCode(path[0]));
            exportMapModel.setMapGroupName(path[1]);
            exportMapModel.setMapName(path[2]);
            exportMapModel.setStrategy(sourceStrategy);
            exportMapModelList.add(exportMapModel);
        }
        return exportMapModelList;
    }

    /**
     * Every saved theme is routed to the manage domain of its recorded type, which receives the
     * whole path-to-id map plus that theme's id.
     */
    private void updateRefMapInfo(Map<String, String> importMapId,
            Map<String, String> saveSuccessThemeIdAndType) throws AbstractIntegratedException, SQLException {
        for (Map.Entry<String, String> entry: saveSuccessThemeIdAndType.entrySet()) {
            String themeType = saveSuccessThemeIdAndType.get(entry.getKey());
            // 按主题类型更新mapref
            getThemeManageDomain(themeType).updateMapRef(importMapId, entry.getKey());
        }

    }

    /**
     * Deletes themes first and then groups, acting as the current user; a null group list is
     * tolerated.
     */
    private void deleteThemeAndGroupList(Map<String, String> saveSuccessThemeIdAndType, List<String> themeGroupIDList) throws ThemeManagementException, AbstractIntegratedException {
        String userID = userContext.getUserId();
        for (String themeId : saveSuccessThemeIdAndType.keySet()) {
            getThemeManageDomain("0").deleteTheme(userID, themeId, true);
        }
        if(themeGroupIDList != null) {
            for (int i = 0; i < themeGroupIDList.size(); i++) {
                getThemeGroupDomain().deleteThemeGroup(userID, themeGroupIDList.get(i));
            }
        }
    }

    /**
     * Scans the archive like parseThemeZipFile but returns a flat list instead of a tree; else-if
     * keeps a group descriptor from also being treated as a theme entry. Every theme is marked to
     * overwrite both itself and its publish content.
     */
    private List<ExportThemeVO> parseAllThemeZipFileToList(IFileVisitor zipFile)
            throws ImportThemeFileParseException {

        List<ExportThemeVO> allExportTheme = new ArrayList<ExportThemeVO>();
        Map<String, String> themeGroupNameUuidMap = new HashMap<String, String>();
        InputStream in = null;
        ZipInputStream zis = null;
        try{
            in = zipFile.getInputStream();
            zis = new ZipInputStream(in);
            ZipEntry zipEntry = null;
            while ((zipEntry = zis.getNextEntry()) != null) {
                String zipEntryName = zipEntry.getName();
                String[] zipEntryPath = parseEntryNameToList(zipEntryName);

                if(zipEntryName.endsWith("qing-theme-group.xml")){
                    ByteArrayInputStream byteArrayInputStream = getInputStreamFromZipInputStream(zis);
                    ExportThemeGroupModel themeGroupProperty = ExportThemeGroupModel
                            .parseFromZipFile(byteArrayInputStream);
                    if(themeGroupProperty.getId() != null && themeGroupProperty.getName() != null){
                        themeGroupNameUuidMap.put(themeGroupProperty.getId(),themeGroupProperty.getName());
                    }
                } else if (zipEntryName.endsWith("qing-theme.xml")
                    || zipEntryName.endsWith("qing-dsb.xml")
                    || zipEntryName.endsWith("qing-programablecard.xml")) {
                    ByteArrayInputStream byteArrayInputStream = getInputStreamFromZipInputStream(zis);
                    ExportThemeModel themeProperty = ExportThemeModel.parseFromZipFile(byteArrayInputStream, zipEntryPath);
                    if (zipEntryPath != null && themeGroupNameUuidMap.get(zipEntryPath[0]) != null) {
                        zipEntryPath[0] = themeGroupNameUuidMap.get(zipEntryPath[0]);
                    }
                    String themeGroupName = null;
                    if (zipEntryPath != null) {
                        themeGroupName = zipEntryPath[0];
                    }
                    ExportThemeVO exportTheme = themeProperty.toExportTheme();
                    exportTheme.setThemeGroupName(themeGroupName);
                    exportTheme.setStrategy(ExportThemeVO.StrategyType.overwrite.toPersistance());
                    exportTheme.setPublishStrategy(ExportThemeVO.PublishConflictStrategy.overwrite.name());
                    allExportTheme.add(exportTheme);
                }
            }
        } catch (Exception e) {
            throw new ImportThemeFileParseException(e);
        } finally {
            CloseUtil.close(new Closeable[]{zis});
            }

        return allExportTheme;
    }

    public void importThemeSysPkg(final String userID) throws IOException, SQLException, AbstractException {

        // The lock name combines a fixed prefix with the current user id, so concurrent runs for
        // the same user are serialized.
        ILock transactionLock = LockFactory.createLock("import.theme.sys.pkg" + userContext.getUserId());
            boolean succeed = false;
            IFile qingZipFile = null;
            InputStream in = null;
            InputStream fileIn = null;
            ZipInputStream zis = null;
            // The user id also serves as the space id for the import.
            String spaceId = userID;
            try {
                // 1800000 ms is 30 minutes; failing to get the lock in that time throws, and the
                // catch below wraps it.
                long timeout = 1800000L; //millisecond
                succeed = transactionLock.tryLock(timeout);
                if (!succeed) {
                    throw new IntegratedRuntimeException("lock QingTransactionLockImportThemeSysPkg time out.");
                }

                Properties properties = new Properties();
                in = this.getClass().getResourceAsStream("Theme_Sys_Pkg_Config.properties");
                // Without the bundled config nothing is imported; the finally block still runs.
                if (in == null) {
                    return;
                }

                properties.load(in);
                String version = properties.getProperty("version");

                ThemeSysPkgStateDomain themeSysPkgStateDomain = new ThemeSysPkgStateDomain();
                themeSysPkgStateDomain.setDBExecutor(dbExecutor);
                themeSysPkgStateDomain.setTx(tx);
                ThemeSysPkgStatePO themeSysPkgStatePO = themeSysPkgStateDomain.findData(userID);
                // The version must be an integer string, otherwise NumberFormatException is
                // wrapped below. Import runs only when no state exists or the stored state is
                // lower: stored 3 with version 4 imports, stored 4 skips.
                int state = Integer.parseInt(version);
                if (themeSysPkgStatePO == null || ((themeSysPkgStatePO.getState()).intValue() < state)) {

                    // 存入系统准备状态信息
                    PresetUtil.publishPresettingMsg(userID);

                    String fileName = properties.getProperty("fileName");
                    fileIn = this.getClass().getResourceAsStream(fileName);
                    zis = EncryptedStreamUtil.createZipInputStream(fileIn);
                    // Only the first entry of the decrypted stream is read, to choose between the
                    // package importer and the theme importer.
                    ZipEntry zipEntry = zis.getNextEntry();
                    if(zipEntry != null && zipEntry.getName().equals("package-meta.xml")){
                        // Reading the first entry consumed the stream, so the resource is reopened
                        // and its raw bytes copied unchanged into a temp upload file that the
                        // importers open.
                        CloseUtil.close(new Closeable[]{zis, fileIn});
                        fileIn = this.getClass().getResourceAsStream(fileName);
                        qingZipFile = FileFactory.newTempFile(TempFileType.UPLOAD);
                        // The copy is written only when the temp file does not already exist.
                        if (!qingZipFile.exists()) {
                            qingZipFile.write(new CopyWriteCall(fileIn, false), true);
                        }
                        CloseUtil.close(new Closeable[]{fileIn});
                        getImportPKGDomain().importSelected(qingZipFile.getName(),
                                null, ExportThemeVO.StrategyType.overwrite.toPersistance(), //NOSONAR
                                true, null, null, spaceId);
                    }else{
                        CloseUtil.close(new Closeable[]{zis, fileIn});
                        fileIn = this.getClass().getResourceAsStream(fileName);
                        qingZipFile = FileFactory.newTempFile(TempFileType.UPLOAD);
                        if (!qingZipFile.exists()) {
                            qingZipFile.write(new CopyWriteCall(fileIn, false), true);
                        }
                        // With no selection, every theme in the archive is imported with
                        // overwrite.
                        this.importSelectedTheme(qingZipFile, null, ExportThemeVO.StrategyType.overwrite.toPersistance(),
                                true, null, spaceId);
                    }
                    // State is saved only after a successful import; the last argument is true
                    // when no state record existed before.
                    themeSysPkgStateDomain.save(userID, state, themeSysPkgStatePO == null);
                }
            } catch (Throwable e) {
                throw new ThemeManagementException(e);
            } finally {
                CloseUtil.close(new Closeable[]{in, fileIn, zis});
                // The lock is released only if it was acquired, while the preset tag is removed on
                // every exit, including the early return.
                if (succeed) {
                    transactionLock.unlock();
                }
                PresetUtil.removePresetTag(userID);
            }
    }

    /**
     * 按路径分隔符（\ 或 /）拆分zipEntry名称，第一段为主题组；没有分隔符时返回null。
     */
    public static String[] parseEntryNameToList(String zipEntryName) {
        String[] zipEntryPath = null;
        // Backslash is checked first; e.g. "g\t\qing-dsb.xml" gives ["g", "t", "qing-dsb.xml"],
        // while "qing-dsb.xml" alone gives null.
        if (zipEntryName.contains("\\")) {
            zipEntryPath = zipEntryName.split("\\\\");
        } else if (zipEntryName.contains("/")) {
            zipEntryPath = zipEntryName.split("/");
        }
        return zipEntryPath;
    }

    /**
     * Returns a stream over the remaining bytes of the current entry; the zip stream stays open
     * and ready for getNextEntry.
     */
    public static ByteArrayInputStream getInputStreamFromZipInputStream(
        ZipInputStream zipInputStream) throws IOException {
        return new ByteArrayInputStream(getBytesFromZipInputStream(zipInputStream));
    }

    private static byte[] getBytesFromZipInputStream(ZipInputStream zipInputStream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        // ZipInputStream.read returns -1 at the end of the current entry, not of the archive, so
        // the loop stops at the entry boundary and buffers the whole entry in memory.
        while ((len = zipInputStream.read(buffer)) > -1) {
            baos.write(buffer, 0, len);
        }
        baos.flush();
        return baos.toByteArray();
    }
}
