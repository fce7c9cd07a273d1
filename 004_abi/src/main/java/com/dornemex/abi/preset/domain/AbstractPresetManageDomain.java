/*
 * Imports preset packages listed in config.xml files that a registered IQingPresetStrategy locates
 * under a directory. parseConfig loads every config root and validates all of them with
 * checkConfigXml. parseConfigXml then reads the recorded versions once and hands each entry to
 * handleFile, which revokes, imports and records a version only when the entry is new or newer.
 * Collaborators are injected through setters, and tx must be set before any record is written.
 * Subclasses provide importFiles, revokeItems, the DAO and a real importPkg, since the base
 * importPkg returns false and so never lets a version be recorded.
 */
package com.dornemex.abi.preset.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.preset.dao.PresetManageDao;
import com.dornemex.abi.preset.strategy.IQingPresetStrategy;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.PresetUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class AbstractPresetManageDomain {

    public static final String PATH_PREFIX = "com/dornemex/abi/configuration/preset/";
    public static final String CONFIG_FILE_NAME = "config.xml";


    /**
     * Preset type values matched against the presetType argument; checkConfigXml validates revoke
     * items and handleFile imports only for these two.
     */
    public static final String EMBEDDED_PKG = "embedded";

    public static final String SUBJECT_PKG = "subject";



    public UserContext userContext;
    public IDBExecutor dbExecutor;
    public ITransactionManagement tx;
    public IScheduleEngine scheduleEngine;

    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    public void setDBExecutor(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    public void setScheduleEngine(IScheduleEngine scheduleEngine) {
        this.scheduleEngine = scheduleEngine;
    }


    public void setTx(ITransactionManagement tx) {
        this.tx = tx;
    }

    /**
     * Looked up from the registrar on every call rather than cached; with no registered
     * implementation it throws an unchecked exception, which aborts loading and parsing.
     */
    public static IQingPresetStrategy getPresetResourceStrategyImpl() {
        IQingPresetStrategy presetResourceStrategy = CustomStrategyRegistrar.getStrategy(IQingPresetStrategy.class);
        if (presetResourceStrategy == null) {
            throw new RuntimeException("cannot found the implement of IPresetResourceStrategy.");
        }
        return presetResourceStrategy;
    }

    public abstract void importFiles() throws SQLException, IOException, AbstractException, InterruptedException;

    /**
     * All roots are validated before any entry is handled, so a single bad entry in any config
     * aborts the directory before anything is revoked or imported; with no config.xml found the
     * method does nothing.
     */
    public void parseConfig(String directoryName, String presetType) throws IOException {
        List<IXmlElement> configRoots = loadConfigXml(directoryName);
        if (configRoots.isEmpty()) {
            return;
        }
        for (IXmlElement configRoot : configRoots) {
            checkConfigXml(configRoot, presetType);
        }
        parseConfigXml(directoryName, configRoots, presetType);
    }

    public List<IXmlElement> loadConfigXml(String directoryName) throws IOException {
        // The directory name is joined to config.xml with no separator, so 'reports/' gives
        // 'reports/config.xml' while 'reports' gives 'reportsconfig.xml'.
        String filePath = directoryName + CONFIG_FILE_NAME;
        IQingPresetStrategy presetResourceStrategy = getPresetResourceStrategyImpl();
        List<URL> urls = presetResourceStrategy.getJarUrls(filePath);

        List<IXmlElement> configXmlList = new ArrayList<IXmlElement>(8);
        for (URL url : urls) {
            InputStream in = null;
            try {
                in = url.openStream();
                configXmlList.add(XmlUtil.loadRootElement(in));
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                CloseUtil.close(new Closeable[] { in });
            }
        }
        return configXmlList;
    }

    public void checkConfigXml(IXmlElement configRoot, String presetType) {
        // Each child of a root is one package entry: it needs a non-blank fileName and a version
        // that parses as a long, so '3' passes while '3.1' or a blank fails.
        List<IXmlElement> children = configRoot.getChildren();
        for (IXmlElement packageNode : children) {
            String fileName = packageNode.getAttribute("fileName");
            String versionStr = packageNode.getAttribute("version");
            if (fileName == null || "".equals(fileName.trim()) || versionStr == null || "".equals(versionStr.trim())) {
                throw new RuntimeException("fileName,version error");
            }
            try {
                Long.parseLong(versionStr);
            } catch (Exception e) {
                throw new RuntimeException("version parse int error", e);
            }
            // Revoke items are checked only when a revoke child exists, and the required
            // attributes depend on the preset type; for any other type the items are not checked.
            IXmlElement revoke = packageNode.getChild("revoke");
            if (revoke != null) {
                List<IXmlElement> elementList = revoke.searchChildren("revokeItem");
                Iterator<IXmlElement> revokeItemIt = elementList.iterator();
                if (presetType.equals(SUBJECT_PKG)) {
                    while (revokeItemIt.hasNext()) {
                        IXmlElement revokeItem = revokeItemIt.next();
                        String groupName = revokeItem.getAttribute("groupName");
                        String name = revokeItem.getAttribute("name");
                        String type = revokeItem.getAttribute("type");
                        if (groupName == null || "".equals(groupName.trim()) ||
                                name == null || "".equals(name.trim()) ||
                                type == null || "".equals(type.trim())) {
                            throw new RuntimeException("groupName,name,type error");
                        }

                    }
                } else if (presetType.equals(EMBEDDED_PKG)) {
                    while (revokeItemIt.hasNext()) {
                        IXmlElement revokeItem = revokeItemIt.next();
                        String groupName = revokeItem.getAttribute("groupName");
                        String cardName = revokeItem.getAttribute("cardName");
                        String publishTargetType = revokeItem.getAttribute("publishTargetType");
                        if (groupName == null || "".equals(groupName.trim()) ||
                                cardName == null || "".equals(cardName.trim()) ||
                                publishTargetType == null || "".equals(publishTargetType.trim())) {
                            throw new RuntimeException("groupName,cardName,publishTargetType error");
                        }
                    }
                }
            }
        }
    }

    public void parseConfigXml(String directoryName, List<IXmlElement> configRoots, String presetType) {
        try {
            // Versions are fetched once, keyed by the pure directory name, and shared across all
            // roots; handleFile updates this map as it goes, so a file listed again in a later
            // config at the same version is skipped.
            Map<String, Long> dbVersionMap = getPresetManageDao().getVersions(getPureDirectoryName(directoryName));
            IQingPresetStrategy presetResourceStrategy = getPresetResourceStrategyImpl();
            for (IXmlElement configRoot : configRoots) {
                List<IXmlElement> children = configRoot.getChildren();
                //获取配置文件列表，即一个jar包里的所有配置文件
                for (IXmlElement childNode : children) {
                    //判断产品名
                    boolean verifyProductNameSuccess = true;
                    String productName = childNode.getAttribute("productName");
                    // A blank productName means the entry applies unconditionally; otherwise the
                    // strategy decides, and a false answer skips the entry without notice.
                    if (StringUtils.isNotBlank(productName)) {
                        verifyProductNameSuccess = presetResourceStrategy.verifyProductName(productName);
                    }
                    if (verifyProductNameSuccess) {
                        //判断入库
                        handleFile(directoryName, dbVersionMap, childNode, presetType);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, checked or not, is wrapped unchecked and stops the remaining entries of
            // every root.
            throw new RuntimeException(e);
        }
    }

    public void handleFile(String directoryName, Map<String, Long> dbVersionMap, IXmlElement childNode, String presetType) throws SQLException, AbstractException {
        String fileName = childNode.getAttribute("fileName");
        String versionStr = childNode.getAttribute("version");
        // checkConfigXml has already ensured this parses.
        long version = Long.parseLong(versionStr);
        // Recorded 2 with configured 3 passes; recorded 3 with configured 3 or 2 is skipped; an
        // unrecorded file passes whatever its version.
        if (!dbVersionMap.containsKey(fileName) || (dbVersionMap.containsKey(fileName) && dbVersionMap.get(fileName) < version)) {
            //当前要预置的版本比数据库中的版本新时，先进行撤销操作，再导入新的预置数据
        	PresetUtil.publishPresettingMsg(UserContext.getCurrent().getUserId());
            revokeItems(childNode, presetType);

            boolean isSucceeded = false;
            // Any other preset type leaves isSucceeded false, so items have already been revoked
            // but nothing is imported or recorded.
            if (presetType.equals(EMBEDDED_PKG) || presetType.equals(SUBJECT_PKG)) {
                isSucceeded = importPkg(directoryName, fileName, presetType);
            }

            // A false result records nothing, so the same entry is tried again on the next run.
            if (isSucceeded) {
                updateVersion(directoryName, dbVersionMap, fileName, version);
                // Updating the shared map keeps later entries for the same file comparing against
                // the new version and makes updateVersion choose update instead of insert.
                dbVersionMap.put(fileName, version);
            }
        }
    }

    public String getPureDirectoryName(String directoryName) {
        IQingPresetStrategy presetStrategy = getPresetResourceStrategyImpl();
        return presetStrategy.getPureDirectoryName(directoryName);
    }

    public void updateVersion(String directoryName, Map<String, Long> dbVersionMap, String fileName, long version) throws AbstractIntegratedException, SQLException {
        // Reduced to the same key used when the versions were read, so records and lookups agree.
        directoryName = getPureDirectoryName(directoryName);
        // Presence in the map, read from the database and updated after each write, decides
        // between UPDATE and INSERT.
        if (dbVersionMap.containsKey(fileName)) {
            updateRecord(directoryName, fileName, version);
        } else {
            insertRecord(directoryName, fileName, version);
        }
    }

    public void updateRecord(String directoryName, String fileName, long version) throws AbstractIntegratedException, SQLException {
        try {
            // Each record write runs in its own required transaction; a failure marks it for
            // rollback and is rethrown, and end() is called in every case.
            tx.beginRequired();
            getPresetManageDao().update(directoryName, fileName, version);
        } catch (AbstractIntegratedException e) {
            tx.markRollback();
            throw e;
        } catch (SQLException e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
        }
    }

    public void insertRecord(String directoryName, String fileName, long version) throws AbstractIntegratedException, SQLException {
        try {
            tx.beginRequired();
            getPresetManageDao().insert(directoryName, fileName, version);
        } catch (AbstractIntegratedException e) {
            tx.markRollback();
            throw e;
        } catch (SQLException e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
        }
    }

    /**
     * The base implementation reports failure, so subclasses that do not override it never record
     * a version; handleFile calls it only for the embedded and subject types.
     */
    public boolean importPkg(String directoryName, String fileName, String type) throws AbstractException {
        return false;
    }
    
    public boolean importRpt(String directoryName, String fileName, String type, Long version)
            throws AbstractException {
       return false;
    }
    
    public boolean importQM(String directoryName, String fileName, String type, Long version) throws AbstractException {
        return false;
    }

    /**
     * Called by handleFile for every entry that passes the version test, before the import runs.
     */
    public abstract void revokeItems(IXmlElement childNode, String presetType) throws SQLException, AbstractException;

    /**
     * Fetched anew for each version read and each record write.
     */
    public abstract PresetManageDao getPresetManageDao();
}
