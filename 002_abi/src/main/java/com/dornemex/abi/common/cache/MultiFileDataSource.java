/*
 * Base for data sources backed by several temp files: a box model XML file in DS_CACHE, plus
 * per-entity data files and cached join files in TEMP_QS. The box is transient and is rebuilt
 * lazily from its XML file. toJson writes the box to a new temp file once before calling the
 * parent class, so that the file name is serialized. getDataFileVisitorMaps builds a map from key
 * sets to file visitors and caches it. isMetaChanged compares the box XML text of two sources.
 */
package com.dornemex.abi.common.cache;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.spec.AbstractSingleDataSourceVisitor;
import com.dornemex.abi.datasource.spec.ListSingleDataSourceVisitor;
import com.dornemex.abi.datasource.spec.qs.QSDataSourceVisitor;
import com.dornemex.abi.domain.progress.dataengine.DynamicJoinProgress;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.api.IWriteCall;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class MultiFileDataSource extends AbstractDataSource {
    private static final long serialVersionUID = -8133653327459475013L;
    private String boxXMLModelFile;
    private transient Box box; //从File中Box反序列得到
    /**
     * Maps an entity key to a TEMP_QS file path. Each entry becomes a visitor keyed by a
     * one-element set.
     */
    private Map<String, String> dataFiles;
    private List<CacheJoinDataFile> cacheJoinDataFiles;

    private DynamicJoinProgress dynamicJoinProgress;

    /**
     * Built on the first call to getDataFileVisitorMaps and never rebuilt. Changes to the data
     * files or join files made after that call are not reflected.
     */
    private transient Map<Set<String>, AbstractSingleDataSourceVisitor> dataSourcesMap;

    public abstract String getBoxId();

    public void setDynamicJoinProgress(
            DynamicJoinProgress dynamicJoinProgress) {
        this.dynamicJoinProgress = dynamicJoinProgress;
    }

    /**
     * The box is cached in its field before loading starts, so a failed load leaves an empty or
     * partly filled Box in place. Later calls return that box without retrying. With no box file
     * recorded and no box set, the result is null.
     */
    public Box getBoxModel() {
        if (box != null) {
            return box;
        }
        if (boxXMLModelFile == null) {
            return null;
        }
        InputStream inputStream = null;
        try {
            box = new Box();
            IFileVisitor qingFile = FileFactory.newFileVisitor(TempFileType.DS_CACHE, boxXMLModelFile);
            inputStream =qingFile.getInputStream();
            IXmlElement element = XmlUtil.loadRootElement(inputStream);
            box.fromXml(element, true);
        } catch (Exception e) {
            LogUtil.error(e.getMessage(), e);
        } finally {
            CloseUtil.close(inputStream);
        }
        return box;
    }

    /**
     * Reads the box XML text from the recorded file when there is one. If the file is missing or
     * unreadable, it serializes the in-memory box instead. The result is null when neither is
     * available.
     */
    private String getBoxXMLModel() {
        String boxXMLModel = null;
        if (boxXMLModelFile != null) {
            InputStream inputStream = null;
            try {
                boxXMLModel = new String(FileFactory.getFileContent(TempFileType.DS_CACHE, boxXMLModelFile), StandardCharsets.UTF_8);
            } catch (Exception e) {
                LogUtil.error(e.getMessage(), e);
            } finally {
                CloseUtil.close(inputStream);
            }
        }
        if (box != null && boxXMLModel == null) {
            boxXMLModel = new String(XmlUtil.toByteArray(box.toXml()),StandardCharsets.UTF_8);
        }
        return boxXMLModel;
    }

    /**
     * Scanning stops at the first entity with a direct model. The flag is only ever set to true
     * here, never reset. The box must not be null.
     */
    public void setBox(Box box) {
        this.box = box;
        List<AbstractEntity> abstractEntities = box.getEntities();
        for (AbstractEntity abstractEntity : abstractEntities) {
            if (abstractEntity.hasDirectModel()) {
                setHasDirectModeTable(true);
                break;
            }
        }
    }

    public String getBoxXMLModelFile() {
        return boxXMLModelFile;
    }

    public void setDataFiles(Map<String, String> dataFiles) {
        this.dataFiles = dataFiles;
    }

    public Map<String, String> getDataFiles() {
        return dataFiles;
    }

    @Override
    public String toJson() {
        // The box XML is written only while no file name is recorded. A failed write leaves the
        // name null, so a later toJson tries again.
        if (boxXMLModelFile == null) {
            IFile qingFile = FileFactory.newTempFile(TempFileType.DS_CACHE);
            try {
                qingFile.write(new IWriteCall() {
                    @Override
                    public void call(OutputStream outputStream) throws IOException {
                        XmlUtil.save(box.toXml(), outputStream);
                    }
                }, true);
                boxXMLModelFile = qingFile.getName();
            } catch (IOException e) {
                LogUtil.error(e.getMessage(), e);
            }
        }
        return super.toJson();
    }

    /**
     * Each call adds a new entry, even when the key set repeats an earlier one.
     */
    public void addCacheJoinDataFiles(Set<String> key, String[] fileName) {
        if (cacheJoinDataFiles == null) {
            cacheJoinDataFiles = new LinkedList<>();
        }
        CacheJoinDataFile cacheJoinDataFile = new CacheJoinDataFile();
        cacheJoinDataFile.setKeys(key);
        for (String tName : fileName) {
            cacheJoinDataFile.addFileName(tName);
        }
        cacheJoinDataFiles.add(cacheJoinDataFile);
    }

    /**
     * Rebuilt on every call into a new HashMap. When key sets repeat, the later entry wins: adding
     * {"A"}→[f1] and then {"A"}→[f2] gives {"A"}→[f2]. With no entries at all, an empty immutable
     * map is returned.
     */
    public Map<Set<String>, String[]> getCacheJoinDataFiles() {
        Map<Set<String>, String[]> cacheJoinDataFilesMap =Collections.emptyMap();
        if (cacheJoinDataFiles != null) {
            cacheJoinDataFilesMap=new HashMap<>(cacheJoinDataFiles.size());
            for (CacheJoinDataFile cacheJoinDataFile : cacheJoinDataFiles) {
                cacheJoinDataFilesMap.put(cacheJoinDataFile.getKeys(), cacheJoinDataFile.getNames());
            }
        }
        return cacheJoinDataFilesMap;
    }

    /**
     * A source of another type counts as changed. Both XML texts null also counts as changed,
     * while exactly one null counts as unchanged. Otherwise the result is true only when the two
     * XML strings differ.
     */
    @Override
    public boolean isMetaChanged(AbstractDataSource dataSource) throws AbstractDataSourceException {
        if (!(dataSource instanceof MultiFileDataSource)) {
            return true;
        }
        MultiFileDataSource multiFileDataSource = (MultiFileDataSource) dataSource;
        String boxXMLModel = this.getBoxXMLModel();
        String otherBoxXMLModel = multiFileDataSource.getBoxXMLModel();
        if (boxXMLModel == null && otherBoxXMLModel == null) {
            return true;
        }
        if (boxXMLModel == null || otherBoxXMLModel == null) {
            return false;
        }
        return !boxXMLModel.equals(otherBoxXMLModel);
    }

    /**
     * setDataFiles must have been called first, because the loop iterates the data files directly.
     * A join key set equal to a data file's one-element key replaces that visitor.
     */
    public Map<Set<String>, AbstractSingleDataSourceVisitor> getDataFileVisitorMaps() throws AbstractDataSourceException {
        if (dataSourcesMap == null) {
            dataSourcesMap = new HashMap<Set<String>, AbstractSingleDataSourceVisitor>(16);
            Map<String, String> dataFiles = getDataFiles();
            for (Map.Entry<String, String> dataFilesEntry : dataFiles.entrySet()) {
                String filePath = dataFilesEntry.getValue();
                IFileVisitor dataFile = FileFactory.newFileVisitor(TempFileType.TEMP_QS, filePath);
                Set<String> key = new HashSet<String>();
                key.add(dataFilesEntry.getKey());
                dataSourcesMap.put(key, new QSDataSourceVisitor(dataFile));
            }
            Map<Set<String>, String[]> cacheJoinDataFiles = getCacheJoinDataFiles();
            for (Map.Entry<Set<String>, String[]> cacheJoinDataFileEntry : cacheJoinDataFiles.entrySet()) {
                String[] fileNames = cacheJoinDataFileEntry.getValue();
                // A single join file gets a plain visitor. Several files are wrapped together:
                // {"A","B"} with three files gets a ListSingleDataSourceVisitor over three QS
                // visitors. An empty file array also takes the wrapping branch and yields a list
                // with no visitors.
                if (fileNames.length == 1) {
                    IFileVisitor dataFile = FileFactory.newFileVisitor(TempFileType.TEMP_QS, fileNames[0]);
                    dataSourcesMap.put(cacheJoinDataFileEntry.getKey(), new QSDataSourceVisitor(dataFile));
                } else {
                    List<AbstractSingleDataSourceVisitor> visitors = new ArrayList<AbstractSingleDataSourceVisitor>(3);
                    for (String qsFileName : fileNames) {
                        IFileVisitor dataFile = FileFactory.newFileVisitor(TempFileType.TEMP_QS, qsFileName);
                        visitors.add(new QSDataSourceVisitor(dataFile));
                    }
                    ListSingleDataSourceVisitor multiDataSourceVisitor = new ListSingleDataSourceVisitor(visitors);
                    dataSourcesMap.put(cacheJoinDataFileEntry.getKey(), multiDataSourceVisitor);
                }
            }

        }
        return dataSourcesMap;
    }
}
