/*
 * Imports bundled preset resources for an account on behalf of a shared preset user: map packages,
 * code snippets, fonts, theme and card packages, and then an optional custom hook. importFiles
 * guards each account with a process-wide set and a per-account lock. doImportFiles switches the
 * shared userContext to the preset user id while the steps run. The map, code and font steps read
 * config XML for each resource directory and compare each listed file's version with the versions
 * stored through PresetManageDao; they import only newer files and then record the new version.
 * Sub-domains are built lazily from this object's userContext, tx and dbExecutor, and static
 * factory classes let other modules register the font tool, the card id updater and the custom
 * preset hook.
 */
package com.dornemex.abi.preset.domain;

import com.dornemex.abi.codelibrary.domain.CodeLibDomain;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.lock.ILock;
import com.dornemex.abi.common.lock.LockFactory;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.domain.AbstractDomain;
import com.dornemex.abi.filesystem.manager.CopyWriteCall;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.filesystem.stream.EncryptedStreamUtil;
import com.dornemex.abi.fontlibrary.domain.FontLibDomain;
import com.dornemex.abi.imagelibrary.domain.QingImageLibraryDomain;
import com.dornemex.abi.imagelibrary.domian.PictureImExportDomain;
import com.dornemex.abi.imexport.importer.pkg.domain.ImportPKGDomain;
import com.dornemex.abi.manage.domain.AbstractThemeManageDomain;
import com.dornemex.abi.manage.domain.ThemeDomain;
import com.dornemex.abi.manage.domain.ThemeGroupDomain;
import com.dornemex.abi.manage.domain.impl.ThemeMangeDomainFactory;
import com.dornemex.abi.manage.exception.ThemeGroupNotEmptyException;
import com.dornemex.abi.manage.exception.ThemeManagementException;
import com.dornemex.abi.manage.imexport.domain.ImExportDomain;
import com.dornemex.abi.manage.imexport.model.vo.ExportThemeVO;
import com.dornemex.abi.manage.model.ThemeGroupVO;
import com.dornemex.abi.manage.model.ThemeVO;
import com.dornemex.abi.map.domain.MapManageDomain;
import com.dornemex.abi.map.exception.MapException;
import com.dornemex.abi.map.imexport.MapImExportDomain;
import com.dornemex.abi.map.imexport.exception.ImExportException;
import com.dornemex.abi.preset.dao.PresetManageDao;
import com.dornemex.abi.preset.strategy.IQingPresetStrategy;
import com.dornemex.abi.publish.domain.AbstractPublishManageDomain;
import com.dornemex.abi.publish.exception.PublishException;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.target.analysiscenter.domain.AnalysisCenterManageDomain;
import com.dornemex.abi.publish.target.card.domain.AbstractCardManageDomain;
import com.dornemex.abi.publish.target.card.domain.CardRuntimeDomain;
import com.dornemex.abi.publish.target.card.exception.CardException;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.PresetUtil;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * userContext, dbExecutor, tx and scheduleEngine, and helpers such as loadConfigXml,
 * updateVersion, getPureDirectoryName, parseConfig and getPresetResourceStrategyImpl, are
 * inherited rather than declared here.
 */
public class PresetManageDomain extends AbstractPresetManageDomain {
    /**
     * The account id is appended to this prefix to form the lock key, so imports for different
     * accounts do not block each other while two imports for the same account run one after the
     * other.
     */
    public static final String PRESET_IMPORT_LOCK_KEY = "preset.import.lock.";
    /**
     * This set is static, so every instance in the JVM shares it. Once an account's import has
     * finished, later importFiles calls for that account return at once until the process
     * restarts. The account is added only after doImportFiles returns without throwing, so a
     * failed run is attempted again on the next call.
     */
    private final static Set<String> isImportedAccountIds = new HashSet<>();

    private ImExportDomain exportDomain;

    private ThemeDomain themeDomain;

    private ThemeGroupDomain themeGroupDomain;

    private QingImageLibraryDomain imageLibraryDomain;

    private PictureImExportDomain pictureImExportDomain;

    private FontLibDomain fontLibDomain;

    private AnalysisCenterManageDomain analysisCenterDomain;

    private MapImExportDomain mapImExportDomain;

    private ImportPKGDomain importPKGDomain;

    private MapManageDomain mapManageDomain;

    private CodeLibDomain codeLibDomain;

    private CardRuntimeDomain cardRuntimeDomain;

    private PresetManageDao presetManageDao;

    /**
     * Holds the names of theme groups that lost a theme through deleteItem. presetPkg passes them
     * to cleanGroupName after all package directories are processed. The set belongs to the
     * instance and nothing here clears it.
     */
    private final Set<String> deleteGroupNames = new HashSet<>();

    private AbstractCardManageDomain abstractCardManageDomain;

    private AbstractPublishManageDomain abstractPublishManageDomain;

    /**
     * Each getter below builds its sub-domain on first use and caches it in the field. It passes
     * this object's userContext, dbExecutor and, for most of them, tx. Because the same
     * userContext object is handed over, the user id switch in doImportFiles applies wherever that
     * object is read.
     */
    private ThemeDomain getThemeDomain() {
        if (themeDomain == null) {
            themeDomain = new ThemeDomain(userContext, dbExecutor);
        }
        return themeDomain;
    }

    public PresetManageDao getPresetManageDao() {
        if (presetManageDao == null) {
            presetManageDao = new PresetManageDao(dbExecutor);
        }
        return presetManageDao;
    }

    private QingImageLibraryDomain getImageLibraryDomain() {
        if (imageLibraryDomain == null) {
            imageLibraryDomain = new QingImageLibraryDomain();
            imageLibraryDomain.setDBExecutor(dbExecutor);
            imageLibraryDomain.setUserContext(userContext);
            imageLibraryDomain.setTx(tx);
        }
        return imageLibraryDomain;
    }

    private FontLibDomain getFontLibDomain() {
        if (fontLibDomain == null) {
            // getTool returns null until PresetFontLibFactory.register has been called, so a tool
            // must be registered before the first font import reaches this line.
            final AbstractFontLibIntegratedTool tool = PresetFontLibFactory.getTool();
            fontLibDomain = new FontLibDomain(this.userContext, this.dbExecutor, this.tx, tool.getPrefixPath());
        }
        return fontLibDomain;
    }

    private PictureImExportDomain getPictureImExportDomain() {
        if (pictureImExportDomain == null) {
            pictureImExportDomain = new PictureImExportDomain(userContext, tx, dbExecutor);
        }
        return pictureImExportDomain;
    }

    private ThemeGroupDomain getThemeGroupDomain() {
        if (themeGroupDomain == null) {
            themeGroupDomain = new ThemeGroupDomain();
            themeGroupDomain.setDBExecutor(dbExecutor);
            themeGroupDomain.setUserContext(userContext);
            themeGroupDomain.setTx(tx);
        }
        return themeGroupDomain;
    }

    private ImExportDomain getExportDomain() {
        if (exportDomain == null) {
            exportDomain = new ImExportDomain();
            exportDomain.setTx(tx);
            exportDomain.setDBExecutor(dbExecutor);
            exportDomain.setUserContext(userContext);
        }
        return exportDomain;
    }

    private MapImExportDomain getMapImExportDomain() {
        if (mapImExportDomain == null) {
            mapImExportDomain = new MapImExportDomain();
            mapImExportDomain.setDBExecutor(dbExecutor);
            mapImExportDomain.setUserContext(userContext);
            mapImExportDomain.setTx(tx);
        }
        return mapImExportDomain;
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

    private MapManageDomain getMapManageDomin() {
        if (mapManageDomain == null) {
            mapManageDomain = new MapManageDomain();
            mapManageDomain.setDBExecutor(dbExecutor);
            mapManageDomain.setUserContext(userContext);
            mapManageDomain.setTx(tx);
        }
        return mapManageDomain;
    }

    private CodeLibDomain getCodeLibDomain() {
        if (codeLibDomain == null) {
            codeLibDomain = new CodeLibDomain(userContext, dbExecutor, tx);
        }
        return codeLibDomain;
    }

    private CardRuntimeDomain getCardRuntimeDomain() {
        if (cardRuntimeDomain == null) {
            cardRuntimeDomain = new CardRuntimeDomain(userContext, tx, dbExecutor);
        }
        return cardRuntimeDomain;
    }

    protected AnalysisCenterManageDomain getAnalysisCenterManageDomain() {
        if (analysisCenterDomain == null) {
            analysisCenterDomain = new AnalysisCenterManageDomain(userContext, tx, dbExecutor, this.scheduleEngine);
        }
        return analysisCenterDomain;
    }

    private AbstractCardManageDomain getAbstractCardManageDomain() {
        if (abstractCardManageDomain == null) {
            // This anonymous subclass answers null for both abstract hooks. Only loadPublishId is
            // called on this instance, from deleteEmbeddedItem.
            abstractCardManageDomain = new AbstractCardManageDomain(userContext, tx, dbExecutor, this.scheduleEngine) {
                @Override
                protected String getUserName(String userId) {
                    return null;
                }

                @Override
                protected AbstractDomain.IDataSourceCreator getDataSourceCreator(String id) {
                    return null;
                }
            };
        }
        return abstractCardManageDomain;
    }

    private AbstractPublishManageDomain getAbstractPublishManageDomain() {
        if (abstractPublishManageDomain == null) {
            // The empty anonymous body makes the abstract class instantiable as it is. Only
            // deletePublishInfo is used on it, from deleteEmbeddedItem.
            abstractPublishManageDomain = new AbstractPublishManageDomain(userContext, tx, dbExecutor, this.scheduleEngine) {
            };
        }
        return abstractPublishManageDomain;
    }

    /**
     * Runs the preset import at most once per account per process. The first check of
     * isImportedAccountIds lets accounts that are already done skip the lock entirely.
     */
    public void importFiles() throws SQLException, IOException, AbstractException, InterruptedException {
        final String accountId = userContext.getAccountId();
        if (isImportedAccountIds.contains(accountId)) return;

        final ILock presetLock = LockFactory.createLock(PRESET_IMPORT_LOCK_KEY + accountId);
        boolean isLock = false;
        boolean hasPublishedMsg = false;
        try {
            // The first attempt does not wait. If it fails, another import for this account holds
            // the lock, so the user gets one presetting message and the loop keeps retrying with
            // tryLock(10000L) until the lock is acquired.
            isLock = presetLock.tryLock();
            while (!isLock) {
                if (!hasPublishedMsg) {
                    PresetUtil.publishPresettingMsg(userContext.getUserId());
                    hasPublishedMsg = true;
                }
                isLock = presetLock.tryLock(10000L);
            }
            // The set is checked again under the lock because the holder that made this caller
            // wait may have just finished the same import, and running it twice is avoided this
            // way.
            if (isImportedAccountIds.contains(accountId)) return;

            doImportFiles();
            isImportedAccountIds.add(accountId);
        } finally {
            // Runs on every exit, including the early return above and exceptions from
            // doImportFiles, and also calls PresetUtil.removePresetTag for the current user.
            presetLock.unlock();
            PresetUtil.removePresetTag(userContext.getUserId());
        }
    }

    /**
     * The steps run in a fixed order. The map, code and font steps catch and log errors per
     * directory, so one bad directory does not stop the rest. An exception that escapes a step
     * still passes through the finally below.
     */
    private void doImportFiles() throws SQLException, IOException, AbstractException {
        final String presetUserId = IntegratedHelper.getPresetUserId();
        final String originalUserId = userContext.getUserId();
        // Code that reads this shared context during the steps sees the preset user's id. The
        // finally restores the caller's id even when a step throws.
        this.userContext.setUserId(presetUserId);
        try {
            //导入地图配置
            presetMap();

            //导入代码片段配置
            presetCode();

            //导入自定义字体配置
            presetFont();

            //导入包配置文件
            presetPkg(presetUserId);

            customPreset();
        } finally {
            this.userContext.setUserId(originalUserId);
        }
    }

    /**
     * Runs the hook registered through CustomPresetFactory; with none registered this step does
     * nothing. It runs last, still under the preset user id.
     */
    private void customPreset() {
        final ICustomPresetTool impl = CustomPresetFactory.getImpl();
        if (impl != null) {
            impl.preset();
        }
    }

    /**
     * Embedded directories are processed before subject directories, each through parseConfig with
     * its type tag, and a failure in one directory is logged before the loop goes on. Cleanup runs
     * after both loops: the recorded groups are deleted if empty, and then unreferenced images and
     * the preset user's empty analysis center, card and map groups are removed.
     */
    private void presetPkg(String presetUserId) throws SQLException, IOException, AbstractException {
        IQingPresetStrategy presetResourceStrategy = getPresetResourceStrategyImpl();
        //处理内嵌卡片
        Set<String> embeddedDirectorys = presetResourceStrategy.getBizPkgDirectorys(presetResourceStrategy.getEmbeddedPath());
        for (String directoryName : embeddedDirectorys) {
            try {
                parseConfig(directoryName, "embedded");
            } catch (Exception e) {
                LogUtil.error("preset error parseConfig error, directoryName:" + directoryName, e);
            }
        }

        Set<String> pkgDirectorys = presetResourceStrategy.getBizPkgDirectorys(presetResourceStrategy.getPath());
        for (String directoryName : pkgDirectorys) {
            try {
                parseConfig(directoryName, "subject");
            } catch (Exception e) {
                LogUtil.error("preset error parseConfig error, directoryName:" + directoryName, e);
            }
        }
        this.cleanGroupName(deleteGroupNames);
        this.getImageLibraryDomain().deleteNoRefImage(presetUserId);
        this.getAnalysisCenterManageDomain().deleteEmptyCenterGroupByUserId(presetUserId);
        this.getCardRuntimeDomain().cleanEmptyGroupByUserId(presetUserId);
        this.getMapManageDomin().cleanEmptyGroupByUserId(presetUserId);
    }

    /**
     * Imports one bundled package file from the resource jars into the preset user's space with
     * the overwrite strategy. It returns false without importing when more than one jar holds the
     * same path. Any exception, such as one from get(0) when no URL is found, is wrapped in
     * ThemeManagementException.
     */
    public boolean importPkg(String directoryName, String fileName, String type) throws AbstractException {
        try {
            String filePath = directoryName + fileName;
            IQingPresetStrategy presetResourceStrategy = getPresetResourceStrategyImpl();
            List<URL> urls = presetResourceStrategy.getJarUrls(filePath);
            if (urls.size() > 1) {
                LogUtil.error("duplicate pkg fileName: " + filePath);
                return false;
            }
            URL url = urls.get(0);
            InputStream in = null;
            InputStream tempIn = null;
            final String spaceId = IntegratedHelper.getPresetUserId();
            try {
                in = url.openStream();
                if (in != null) {
                    // The resource is first copied into a temp upload file so it can be read
                    // twice: once here to look at the first zip entry, and again by the import
                    // call, which receives the temp file or its name.
                    IFile qingZipFile = FileFactory.newTempFile(TempFileType.UPLOAD);
                    qingZipFile.write(new CopyWriteCall(in, false), true);
                    tempIn = qingZipFile.getInputStream();
                    final ZipInputStream zis = EncryptedStreamUtil.createZipInputStream(tempIn);
                    final ZipEntry zipEntry = zis.getNextEntry();
                    // Only the first entry is needed to choose the importer, so this stream is
                    // closed right after reading it.
                    CloseUtil.close(new Closeable[]{tempIn});
                    // A zip whose first entry is package-meta.xml goes through ImportPKGDomain.
                    // Anything else is imported as a theme export through ImExportDomain.
                    if (zipEntry != null && zipEntry.getName().equals("package-meta.xml")) {
                        importPKGDomain = this.getImportPKGDomain();
                        // The registered updater is attached before the import so it can collect
                        // the old and new publish ids reported during the import. update() runs
                        // after the import so it can act on them.
                        final CardIdCollectAndUpdater publishCollector = PresetCardIdUpdaterFactory.getImpl();
                        importPKGDomain.registerPublishInfoCollector(publishCollector);

                        // Embedded packages go through importBillPublish and subject packages
                        // through importSelected. Both use the overwrite strategy and take the
                        // preset user id as the space.
                        if (type.equals("embedded")) {
                            importPKGDomain.importBillPublish(qingZipFile.getName(), ExportThemeVO.StrategyType.overwrite.toPersistance(), spaceId);
                        } else {
                            importPKGDomain.importSelected(qingZipFile.getName(), null,
                                    ExportThemeVO.StrategyType.overwrite.toPersistance(), true, null, null, spaceId);
                        }

                        publishCollector.update();
                    } else {
                        this.getExportDomain().importSelectedTheme(qingZipFile, null,
                                ExportThemeVO.StrategyType.overwrite.toPersistance(), true, null, spaceId);
                    }
                }

            } finally {
                CloseUtil.close(new Closeable[]{in});
                CloseUtil.close(new Closeable[]{tempIn});
            }
            return true;
        } catch (Exception e) {
            throw new ThemeManagementException(e);
        } catch (Throwable e) {
            // Catching Throwable as well turns errors, not only exceptions, into the checked
            // exception that callers handle.
            throw new ThemeManagementException(e);
        }
    }

    /**
     * Deletes the items listed under the node's revoke child, where each revokeItem names what to
     * remove and itemType decides which attributes are read. A missing revoke child, or an
     * itemType other than subject or embedded, does nothing.
     */
    public void revokeItems(IXmlElement revokeNode, String itemType) throws SQLException, AbstractException {
        IXmlElement revoke = revokeNode.getChild("revoke");
        if (revoke != null) {
            List<IXmlElement> elementList = revoke.searchChildren("revokeItem");
            Iterator<IXmlElement> revokeItemIt = elementList.iterator();
            if (itemType.equals("subject")) {
                while (revokeItemIt.hasNext()) {
                    IXmlElement revokeItem = revokeItemIt.next();
                    String groupName = revokeItem.getAttribute("groupName");
                    String name = revokeItem.getAttribute("name");
                    String type = revokeItem.getAttribute("type");
                    deleteItem(groupName, name, type);
                }
            } else if (itemType.equals("embedded")) {
                while (revokeItemIt.hasNext()) {
                    IXmlElement revokeItem = revokeItemIt.next();
                    String groupName = revokeItem.getAttribute("groupName");
                    String cardName = revokeItem.getAttribute("cardName");
                    // parseInt throws NumberFormatException for a missing or non-numeric
                    // attribute. That exception is not caught here, so it ends the loop and leaves
                    // this method.
                    int publishTargetType = Integer.parseInt(revokeItem.getAttribute("publishTargetType"));

                    // Card and publish failures are logged per item so the remaining revoke items
                    // are still processed.
                    try {
                        deleteEmbeddedItem(groupName, cardName, publishTargetType);
                    } catch (CardException e) {
                        LogUtil.warn("Failed to get id for this publish information!");
                    } catch (PublishException e) {
                        LogUtil.warn("Failed to delete the card when presetting!");
                    }
                }
            }
        }
    }

    /**
     * Looks up the publish id of the preset user's card by group, card name and target type. The
     * publish info is deleted only when a non-empty id comes back, so a card that is already gone
     * is a no-op.
     */
    private void deleteEmbeddedItem(String groupName, String cardName, int publishTargetType) throws AbstractIntegratedException, SQLException, PublishException {
        final String presetUserId = IntegratedHelper.getPresetUserId();
        final String publishId = getAbstractCardManageDomain().loadPublishId(groupName, presetUserId, cardName, publishTargetType);
        if (publishId != null && !publishId.equals("")) {
            getAbstractPublishManageDomain().deletePublishInfo(publishId);
        }
    }

    /**
     * Finds the preset user's theme by group, name and type and deletes it through the manage
     * domain for that type. The group name is recorded whenever the theme exists, even if no
     * manage domain is created, so cleanGroupName still tries that group.
     */
    private void deleteItem(String groupName, String themeName, String themeType)
            throws AbstractIntegratedException, SQLException, ThemeManagementException {
        final String presetUserId = IntegratedHelper.getPresetUserId();
        ThemeVO theme = getThemeDomain().loadThemeByNameAndGroupNameAndType(presetUserId, groupName, themeName, themeType);
        if (theme != null) {
            AbstractThemeManageDomain themeManageDomain = ThemeMangeDomainFactory.create(themeType, userContext, tx, dbExecutor, scheduleEngine);
            // create may return null for a theme type; in that case the theme is left in place.
            if (themeManageDomain != null)
                themeManageDomain.deleteTheme(presetUserId, presetUserId, theme.getThemeID(), true);
            this.deleteGroupNames.add(groupName);
        }
    }

    /**
     * Tries to delete each recorded group of the preset user. A group that still holds themes
     * throws ThemeGroupNotEmptyException, which is ignored, so only emptied groups are removed; a
     * name with no matching group is skipped.
     */
    private void cleanGroupName(Set<String> deleteGroupNames)
            throws AbstractIntegratedException, SQLException, ThemeManagementException {
        final String presetUserId = IntegratedHelper.getPresetUserId();
        if (deleteGroupNames == null || deleteGroupNames.isEmpty()) {
            return;
        }
        for (String groupName : deleteGroupNames) {
            ThemeGroupVO themeGroupVO = getThemeGroupDomain().loadThemeGroupByGroupName(presetUserId, groupName);
            if (themeGroupVO != null) {
                try {
                    getThemeGroupDomain().deleteThemeGroup(presetUserId, themeGroupVO.getThemeGroupID());
                } catch (ThemeGroupNotEmptyException ignored) {
                }
            }
        }
    }

    /**
     * collectDirectories yields an empty set on failure. Each directory's config is parsed in its
     * own try, so one failure is logged and the other directories continue.
     */
    private void presetMap() {
        IQingPresetStrategy presetStrategy = getPresetResourceStrategyImpl();
        Set<String> pkgDirectorys = collectDirectories(presetStrategy.getMapPath());
        for (String directoryName : pkgDirectorys) {
            try {
                parseMapConfig(directoryName);
            } catch (Exception e) {
                LogUtil.error("parse map config error, directoryName:" + directoryName, e);
            }
        }
    }

    /**
     * Validation runs before any import, so one malformed package entry skips the whole directory
     * instead of leaving it partly imported.
     */
    private void parseMapConfig(String directoryName) throws XmlParsingException, IOException, SQLException, AbstractException {
        List<IXmlElement> configRoots = loadConfigXml(directoryName);
        if (!configRoots.isEmpty()) {
            checkCommonConfigXml(configRoots);
            parseMapConfigXml(directoryName, configRoots);
        }
    }

    /**
     * Every package node under every root must carry non-blank fileName and version attributes,
     * otherwise a RuntimeException is thrown, which callers catch per directory. The version is
     * not checked to be numeric here, so a value that is not a number fails later in the parse
     * call of the import loop.
     */
    private void checkCommonConfigXml(List<IXmlElement> configRoots) {
        for (IXmlElement configRoot : configRoots) {
            List<IXmlElement> children = configRoot.getChildren();
            for (IXmlElement packageNode : children) {
                String fileName = packageNode.getAttribute("fileName");
                String versionStr = packageNode.getAttribute("version");
                if (fileName == null || "".equals(fileName.trim()) || versionStr == null || "".equals(versionStr.trim())) {
                    throw new RuntimeException("config xml info error");
                }
            }
        }
    }

    private void parseMapConfigXml(String directoryName, List<IXmlElement> configRoots) throws SQLException, IOException, AbstractException, XmlParsingException {
        // Stored versions are loaded once per directory, keyed by file name. The same map is
        // updated as files are imported, so all roots of the directory share it.
        Map<String, Long> dbVersionMap = getPresetManageDao().getVersions(getPureDirectoryName(directoryName));

        for (IXmlElement configRoot : configRoots) {
            List<IXmlElement> children = configRoot.getChildren();
            for (IXmlElement childNode : children) {
                handleMapPkgFile(directoryName, dbVersionMap, childNode);
            }
        }
    }

    /**
     * A file is imported when it has no stored version or a lower one. For example, stored 3 with
     * config 4 imports, while stored 4 with config 4 or 3 is skipped. The version is saved and the
     * map entry updated only when the import returns true, so a package listed twice with the same
     * version is imported once per run.
     */
    private void handleMapPkgFile(String directoryName, Map<String, Long> dbVersionMap, IXmlElement childNode) throws IOException, ImExportException, MapException, AbstractIntegratedException, ModelParseException, XmlParsingException, SQLException {
        String fileName = childNode.getAttribute("fileName");
        String versionStr = childNode.getAttribute("version");
        long version = Long.parseLong(versionStr);
        if (!dbVersionMap.containsKey(fileName) || dbVersionMap.get(fileName) < version) {
            // The presetting message is sent to the current user before each file that needs
            // importing.
            PresetUtil.publishPresettingMsg(UserContext.getCurrent().getUserId());
            if (importMapPkg(directoryName, fileName)) {
                updateVersion(directoryName, dbVersionMap, fileName, version);
                dbVersionMap.put(fileName, version);
            }
        }
    }

    /**
     * Returns false when more than one jar provides the path, which leaves the version unrecorded
     * so the file is tried again on the next run. Other exceptions propagate up to presetMap,
     * which logs them per directory.
     */
    private boolean importMapPkg(String directoryName, String fileName) throws IOException, ImExportException, MapException, AbstractIntegratedException, ModelParseException, XmlParsingException, SQLException {
        String filePath = directoryName + fileName;
        IQingPresetStrategy presetResourceStrategy = getPresetResourceStrategyImpl();
        List<URL> urls = presetResourceStrategy.getJarUrls(filePath);
        if (urls.size() > 1) {
            LogUtil.error("duplicate mapPkg fileName: " + filePath);
            return false;
        }
        URL url = urls.get(0);
        InputStream in = null;
        try {
            in = url.openStream();
            if (in != null) {
                IFile qingZipFile = FileFactory.newTempFile(TempFileType.UPLOAD);
                // The resource is written only when the new temp file reports that it does not
                // exist yet; the file is then handed to the map importer.
                if (!qingZipFile.exists()) {
                    qingZipFile.write(new CopyWriteCall(in, false), true);
                }
                this.getMapImExportDomain().doImportForPreset(qingZipFile);
            }
        } finally {
            CloseUtil.close(new Closeable[]{in});
        }
        return true;
    }

    /**
     * A failure to list directories is logged and yields an empty set, so that category is skipped
     * instead of aborting the other preset steps.
     */
    private Set<String> collectDirectories(String path) {
        Set<String> directories = new HashSet<>();
        try {
            IQingPresetStrategy presetStrategy = getPresetResourceStrategyImpl();
            directories = presetStrategy.getPkgDirectorys(path);
        } catch (final Exception e) {
            LogUtil.error("get pkg directories error: " + path, e);
        }
        return directories;
    }

    /**
     * Copies one resource into a temp upload file and returns it. It returns null when the path
     * exists in more than one jar or its stream is null, and the input stream is closed in
     * finally.
     */
    private IFile cachePackageFile(String directoryName, String fileName) throws IOException {
        String filePath = directoryName + fileName;
        IQingPresetStrategy presetResourceStrategy = getPresetResourceStrategyImpl();
        List<URL> urls = presetResourceStrategy.getJarUrls(filePath);
        if (urls.size() > 1) {
            LogUtil.error("duplicate package fileName: " + filePath);
            return null;
        }
        URL url = urls.get(0);
        InputStream in = null;
        try {
            in = url.openStream();
            if (in == null) return null;
            IFile qingZipFile = FileFactory.newTempFile(TempFileType.UPLOAD);
            qingZipFile.write(new CopyWriteCall(in, false), true);
            return qingZipFile;
        } finally {
            CloseUtil.close(new Closeable[]{in});
        }
    }

    /**
     * Follows the same version-gated flow as the map step, but loading, validation and parsing sit
     * inside the loop's own try for each directory.
     */
    private void presetCode() {
        IQingPresetStrategy presetStrategy = getPresetResourceStrategyImpl();
        Set<String> directories = collectDirectories(presetStrategy.getCodePath());

        for (String directory : directories) {
            try {
                List<IXmlElement> configRoots = loadConfigXml(directory);
                if (CollectionUtils.isNotEmpty(configRoots)) {
                    checkCommonConfigXml(configRoots);
                    parseCodeConfigXml(directory, configRoots);
                }
            } catch (Exception e) {
                LogUtil.error("parse config error, directoryName:" + directory, e);
            }
        }
    }

    private void parseCodeConfigXml(String directoryName, List<IXmlElement> configRoots) throws SQLException, IOException, AbstractException {
        Map<String, Long> dbVersionMap = getPresetManageDao().getVersions(getPureDirectoryName(directoryName));

        for (IXmlElement configRoot : configRoots) {
            List<IXmlElement> children = configRoot.getChildren();
            for (IXmlElement childNode : children) {
                handleCodePkgFile(directoryName, dbVersionMap, childNode);
            }
        }

    }

    /**
     * Uses the same rule as handleMapPkgFile: import when there is no stored version or a lower
     * one, and record the new version only if importCodePkg reports success.
     */
    private void handleCodePkgFile(String directoryName, Map<String, Long> dbVersionMap, IXmlElement childNode) throws AbstractException, IOException, SQLException {
        String fileName = childNode.getAttribute("fileName");
        String versionStr = childNode.getAttribute("version");
        long version = Long.parseLong(versionStr);
        if (!dbVersionMap.containsKey(fileName) || dbVersionMap.get(fileName) < version) {
            PresetUtil.publishPresettingMsg(UserContext.getCurrent().getUserId());
            if (importCodePkg(directoryName, fileName)) {
                updateVersion(directoryName, dbVersionMap, fileName, version);
                dbVersionMap.put(fileName, version);
            }
        }
    }

    /**
     * A null temp file (duplicate path or null stream), or one that does not exist, gives false,
     * so no version is stored and the package is tried again next run. Otherwise the code library
     * imports the file by its name.
     */
    private boolean importCodePkg(String directoryName, String fileName) throws IOException, AbstractException, SQLException {
        IFile qingFile = cachePackageFile(directoryName, fileName);
        if (qingFile != null && qingFile.exists()) {
            getCodeLibDomain().presetCode(qingFile.getName());
            return true;
        }
        return false;
    }

    /**
     * Unlike the map and code steps, the try for each directory sits inside parseFontConfig.
     */
    private void presetFont() {
        final IQingPresetStrategy presetStrategy = getPresetResourceStrategyImpl();
        final Set<String> directories = collectDirectories(presetStrategy.getFontPath());
        for (String directory : directories) {
            parseFontConfig(directory);
        }
    }

    private void parseFontConfig(String directory) {
        try {
            List<IXmlElement> configRoots = loadConfigXml(directory);
            if (configRoots.size() > 0) {
                checkCommonConfigXml(configRoots);
                parseFontConfigXml(directory, configRoots);
            }
        } catch (final Exception e) {
            LogUtil.error("parse font config error, directoryName:" + directory, e);
        }
    }

    /**
     * The same stored-version map is passed to each root in turn, and processPackagesNode changes
     * it along the way.
     */
    private void parseFontConfigXml(String directoryName, List<IXmlElement> configRoots) throws Exception {
        Map<String, Long> oldConfigXmlMap = this.getPresetManageDao().getVersions(getPureDirectoryName(directoryName));
        for (IXmlElement configRoot : configRoots) {
            List<IXmlElement> packagesNode = configRoot.getChildren();
            processPackagesNode(packagesNode, oldConfigXmlMap, directoryName);
        }
    }

    /**
     * Splits a root's package nodes into files still found in the jars and files that are gone. It
     * removes the fonts named in the gone entries' revoke lists, imports newer present files, and
     * then deletes stored version records for files that are no longer current. For example, with
     * stored {a.zip:2, b.zip:1} and a config listing a.zip (present, version 3) and b.zip
     * (absent): b's revoke fonts are removed, a.zip imports and becomes 3, currentFileNames is
     * [a.zip], and the b.zip record is deleted.
     */
    private void processPackagesNode(List<IXmlElement> packagesNode, Map<String, Long> oldConfigXmlMap, String directoryName) throws Exception {
        List<IXmlElement> toDeleteNodes = new ArrayList<>(16);
        List<IXmlElement> otherNodes = new ArrayList<>(16);
        isolateRemoveAndOtherElement(packagesNode, toDeleteNodes, otherNodes, directoryName);
        List<String> currentFileNames = new ArrayList<>(16);
        processDeleteNodes(toDeleteNodes);
        processOtherNodes(otherNodes, oldConfigXmlMap, directoryName, currentFileNames);
        removeVersion(currentFileNames, oldConfigXmlMap, directoryName);
    }

    /**
     * A listed file counts as present when at least one jar URL resolves for the directory plus
     * file name. Every other node is treated as a removal.
     */
    private void isolateRemoveAndOtherElement(List<IXmlElement> packagesNode, List<IXmlElement> toDeleteNodes, List<IXmlElement> otherNodes, String directoryName) throws IOException {
        for (IXmlElement packageNode : packagesNode) {
            String fileName = packageNode.getAttribute("fileName");
            if (isImportFileExist(directoryName, fileName)) {
                otherNodes.add(packageNode);
                continue;
            }
            toDeleteNodes.add(packageNode);
        }
    }

    /**
     * Collects the number attribute of every child of each removed node's revoke element and
     * removes those fonts in one batch call. The call is made even when the list is empty.
     */
    private void processDeleteNodes(List<IXmlElement> toDeleteNodes) throws Exception {
        List<String> fontCodes = new ArrayList<>(16);
        for (IXmlElement packageNoe : toDeleteNodes) {
            IXmlElement revokeNode = packageNoe.getChild("revoke");
            List<IXmlElement> revokeItems = revokeNode.getChildren();
            for (IXmlElement revokeItem : revokeItems) {
                String code = revokeItem.getAttribute("number");
                fontCodes.add(code);
            }
        }
        this.getFontLibDomain().batchRemovePresetFonts(fontCodes);
    }

    /**
     * Each node has its own try, so one failed font import is logged and the others continue. A
     * name is added to fileNames only when its node finishes without error, whether or not an
     * import was needed. A name whose import threw stays out, so removeVersion drops its stored
     * record and the file is imported again on a later run.
     */
    private void processOtherNodes(List<IXmlElement> otherNodes, Map<String, Long> oldConfigXmlMap, String directoryName, List<String> fileNames) {
        for (IXmlElement packageNode : otherNodes) {
            String fileName = "";
            try {
                fileName = packageNode.getAttribute("fileName");
                String versionString = packageNode.getAttribute("version");
                // Integer.parseInt accepts only values in the int range; a larger version throws
                // and is logged for that node.
                long version = Integer.parseInt(versionString);
                if (!oldConfigXmlMap.containsKey(fileName) || oldConfigXmlMap.get(fileName) < version) {
                    PresetUtil.publishPresettingMsg(UserContext.getCurrent().getUserId());
                    presetFonts(directoryName, fileName);
                    updateVersion(directoryName, oldConfigXmlMap, fileName, version);
                    oldConfigXmlMap.put(fileName, version);
                }
                fileNames.add(fileName);
            } catch (final Exception e) {
                LogUtil.error("preset fonts error, presetFilePath:" + directoryName + fileName, e);
            }
        }
    }

    /**
     * Drops the current file names from the map so only stale entries remain, then removes each
     * stale record with its stored version. This changes the caller's map, which
     * parseFontConfigXml reuses for the next root.
     */
    private void removeVersion(List<String> currentFileNames, Map<String, Long> oldConfigXmlMap, String directoryName) throws AbstractIntegratedException, SQLException {
        for (String fileName : currentFileNames) {
            oldConfigXmlMap.remove(fileName);
        }
        final PresetManageDao dao = this.getPresetManageDao();
        for (Map.Entry<String, Long> entry : oldConfigXmlMap.entrySet()) {
            dao.remove(directoryName, entry.getKey(), entry.getValue());
        }
    }

    private boolean isImportFileExist(String directory, String fileName) throws IOException {
        IQingPresetStrategy presetResourceStrategy = getPresetResourceStrategyImpl();
        List<URL> urls = presetResourceStrategy.getJarUrls(directory + fileName);
        // More than one URL also counts as present; presetFonts then uses the first one.
        return urls.size() > 0;
    }

    /**
     * Reached only for nodes that isImportFileExist accepted, so the URL list has at least one
     * element.
     */
    private void presetFonts(String directory, String fileName) throws Exception {
        IQingPresetStrategy presetResourceStrategy = getPresetResourceStrategyImpl();
        List<URL> urls = presetResourceStrategy.getJarUrls(directory + fileName);
        URL url = urls.get(0);
        InputStream in = null;
        try {
            in = url.openStream();
            if (in != null) {
                IFile qingFontZipFile = FileFactory.newTempFile(TempFileType.UPLOAD);
                if (!qingFontZipFile.exists()) {
                    qingFontZipFile.write(new CopyWriteCall(in, true), true);
                }
                this.getFontLibDomain().presetFonts(qingFontZipFile);
            }
        } finally {
            CloseUtil.close(new Closeable[]{in});
        }
    }

    /**
     * Picture import that follows the same directory, validation and version rules as the map
     * step.
     */
    private void presetPictures() {
        IQingPresetStrategy presetStrategy = getPresetResourceStrategyImpl();
        Set<String> pkgDirectorys = collectDirectories(presetStrategy.getPicturePath());
        for (String directoryName : pkgDirectorys) {
            try {
                parsePictureConfig(directoryName);
            } catch (Exception e) {
                LogUtil.error("parse map config error, directoryName:" + directoryName, e);
            }
        }
    }

    private void parsePictureConfig(String directoryName) throws IOException, SQLException, AbstractException {
        List<IXmlElement> configRoots = loadConfigXml(directoryName);
        if (!configRoots.isEmpty()) {
            checkCommonConfigXml(configRoots);
            parsePictureConfigXml(directoryName, configRoots);
        }

    }

    private void parsePictureConfigXml(String directoryName, List<IXmlElement> configRoots) throws SQLException, IOException, AbstractException {
        Map<String, Long> dbVersionMap = getPresetManageDao().getVersions(getPureDirectoryName(directoryName));

        for (IXmlElement configRoot : configRoots) {
            List<IXmlElement> children = configRoot.getChildren();
            for (IXmlElement childNode : children) {
                handlePicturePkgFile(directoryName, dbVersionMap, childNode);
            }
        }
    }

    private void handlePicturePkgFile(String directoryName, Map<String, Long> dbVersionMap, IXmlElement childNode) throws IOException, AbstractIntegratedException, SQLException {
        String fileName = childNode.getAttribute("fileName");
        String versionStr = childNode.getAttribute("version");
        long version = Long.parseLong(versionStr);
        if (!dbVersionMap.containsKey(fileName) || dbVersionMap.get(fileName) < version) {
            PresetUtil.publishPresettingMsg(UserContext.getCurrent().getUserId());
            if (importPicturePkg(directoryName, fileName)) {
                updateVersion(directoryName, dbVersionMap, fileName, version);
                dbVersionMap.put(fileName, version);
            }
        }
    }

    /**
     * Returns false when the path is found in more than one jar. Otherwise the stream is copied
     * into a temp file that is passed to the picture importer.
     */
    private boolean importPicturePkg(String directoryName, String fileName) throws IOException {
        String filePath = directoryName + fileName;
        IQingPresetStrategy presetResourceStrategy = getPresetResourceStrategyImpl();
        List<URL> urls = presetResourceStrategy.getJarUrls(filePath);
        if (urls.size() > 1) {
            LogUtil.error("duplicate picturePkg fileName: " + filePath);
            return false;
        }
        URL url = urls.get(0);
        InputStream in = null;
        try {
            in = url.openStream();
            if (in != null) {
                IFile qingZipFile = FileFactory.newTempFile(TempFileType.UPLOAD);
                if (!qingZipFile.exists())
                    qingZipFile.write(new CopyWriteCall(in, false), true);
                this.getPictureImExportDomain().doImportAtOnceWithoutTx(qingZipFile, 1, true, null);
            }
        } catch (Exception e) {
            LogUtil.error("import preset pictures error");
            return true;
        } finally {
            CloseUtil.close(new Closeable[]{in});
        }
        return true;
    }

    /**
     * Static holder shared by every instance. register replaces any earlier tool, and getTool
     * returns null until the first registration.
     */
    public static class PresetFontLibFactory {

        private static AbstractFontLibIntegratedTool tool;

        public static void register(AbstractFontLibIntegratedTool abstractFontLibIntegratedTool) {
            tool = abstractFontLibIntegratedTool;
        }

        public static AbstractFontLibIntegratedTool getTool() {
            return tool;
        }
    }

    /**
     * Static holder for the one updater attached to each package-meta import in importPkg. Its
     * collected id map is kept across imports unless clear() is called.
     */
    public static class PresetCardIdUpdaterFactory {

        private static CardIdCollectAndUpdater updater;

        public static void register(CardIdCollectAndUpdater cardUpdater) {
            updater = cardUpdater;
        }

        public static CardIdCollectAndUpdater getImpl() {
            return updater;
        }
    }

    /**
     * Holds the optional hook run at the end of doImportFiles. Without a registration getImpl
     * returns null and that step is skipped.
     */
    public static class CustomPresetFactory {
        private static ICustomPresetTool customPresetTool;

        public static void register(ICustomPresetTool presetTool) {
            customPresetTool = presetTool;
        }

        public static ICustomPresetTool getImpl() {
            return customPresetTool;
        }

    }

    /**
     * Supplies the path prefix passed to FontLibDomain when getFontLibDomain first builds it.
     */
    public static abstract class AbstractFontLibIntegratedTool {

        public abstract String getPrefixPath();

    }

    /**
     * Collects pairs of the old publish id and the new publish's id reported during a package
     * import, keyed by the old id; a later pair with the same old id overwrites the earlier one.
     * Subclasses implement update(), which importPkg calls after the import to act on the
     * collected map.
     */
    public static abstract class CardIdCollectAndUpdater implements ImportPKGDomain.IPublishInfoCollector {

        protected Map<String, String> oldAndNewPublishIdMap = new HashMap<>();

        @Override
        public void collectPublishInfo(String oldPublishId, PublishPO newPublishPO) {
            // only publish target type 5 is collected
            if (newPublishPO.getPublishTargetType() == 5) {
                this.oldAndNewPublishIdMap.put(oldPublishId, newPublishPO.getId());
            }
        }

        public abstract void update();

        @Override
        public void clear() {
            this.oldAndNewPublishIdMap.clear();
        }
    }

    /**
     * Hook for extra preset work. A runtime exception thrown by preset() leaves doImportFiles, and
     * the caller's user id is still restored by its finally.
     */
    public interface ICustomPresetTool {
        void preset();
    }
}
