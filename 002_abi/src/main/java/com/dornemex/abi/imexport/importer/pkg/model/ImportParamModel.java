/*
 * Holds the changing state of one package import: the package metadata, id and file mappings,
 * conflict lists, files imported so far, and callbacks to run on success or failure. Importers
 * pass one instance around, reading and filling its collections as the import moves on. Most
 * collections start empty rather than null, so callers can add to them without checks, though the
 * setters can swap them out, null included. Callbacks are only queued by the add methods; they run
 * in the order added, each given this model, when doSuccessCallbacks or doErrorCallbacks is
 * called.
 */
package com.dornemex.abi.imexport.importer.pkg.model;

import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.imexport.model.PackageMeta;
import com.dornemex.abi.manage.imexport.model.vo.ExportPublishConflictVO;
import com.dornemex.abi.manage.imexport.model.vo.ExportThemeVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class ImportParamModel {

    private PackageMeta packageMeta;
    //<文件ID，文件名>
    private Map<String, String> tempFile = new HashMap<>();
    private Map<String, String> importIds = new HashMap<>();
    private String sourceStrategy;
    private List<ExportThemeVO> conflictList = new ArrayList<>();
    private List<ExportPublishConflictVO> confilctPublishList = new ArrayList<>();
    private List<IFile> successImportFiles = new ArrayList<>();
    /**
     * 缓存页面导出信息
     */
    private ExportThemeVO exportVO;
    /**
     * 缓存看板原v1版本的uid和dsbId为v2版本的uid和dsbId映射
     */
    private Map<String, List<String>> cacheDsbIdAndUid = new HashMap<>();
    /**
     * 文件名称
     */
    private String fileName;

    private Map<String, String> newPublishIdMap=new HashMap<>();

    /**
     * 需要覆盖的发布ID（通过发布管理导入的覆盖）
     */
    private Map<String, String> needOverwritePublishId = new HashMap<>();

    /**
     * 本地分析
     * <新建分析包的分析Id、旧的分析Id>
     */
    private Map<String, String> analysisIdMap = new HashMap<>();

    private Map<String, Boolean> duplicateMap = new HashMap<>();

    /**
     * 需要删除的关联关系文件
     */
    private List<String> needDeleteMapFile = new ArrayList<>();

    /**
     * 以文档方式导出时，如果勾选了包含数据或图表的文档
     * 需要删除文档上的 文件主题的引用信息
     */
    private List<String> needDeleteFileSubjectId = new ArrayList<>();

    /**
     * key:在覆盖导入时 需要覆盖导入的流程发布ID
     * value：系统生成的ID,用来保存 流程发布ID文件（key的文件）的导入ID
     */
    private Map<String,String> overwriteFinalPublishIdMap=new HashMap<>(16);

    /**
     * Both callback lists are final and have no setter, so queued callbacks can't be replaced or
     * cleared through this class; the capacity of 8 is only a starting size.
     */
    private final List<Consumer<ImportParamModel>> successCallbacks = new ArrayList<>(8);

    private final List<Consumer<ImportParamModel>> errorCallbacks = new ArrayList<>(8);

    /**
     * 空间ID
     */
    private String spaceId;

    public PackageMeta getPackageMeta() {
        return packageMeta;
    }

    public void setPackageMeta(PackageMeta packageMeta) {
        this.packageMeta = packageMeta;
    }

    /**
     * Returns the map itself, not a copy, so a caller's puts change this model; the other
     * collection getters work the same way.
     */
    public Map<String, String> getTempFile() {
        return tempFile;
    }

    /**
     * Replaces the whole map, so entries put into the old map are no longer seen through this
     * model.
     */
    public void setTempFile(Map<String, String> tempFile) {
        this.tempFile = tempFile;
    }

    public Map<String, String> getImportIds() {
        return importIds;
    }

    public void setImportIds(Map<String, String> importIds) {
        this.importIds = importIds;
    }

    public String getSourceStrategy() {
        return sourceStrategy;
    }

    public void setSourceStrategy(String sourceStrategy) {
        this.sourceStrategy = sourceStrategy;
    }

    public List<ExportThemeVO> getConflictList() {
        return conflictList;
    }

    public void setConflictList(List<ExportThemeVO> conflictList) {
        this.conflictList = conflictList;
    }

    public List<ExportPublishConflictVO> getConfilctPublishList() {
        return confilctPublishList;
    }

    public void setConfilctPublishList(List<ExportPublishConflictVO> confilctPublishList) {
        this.confilctPublishList = confilctPublishList;
    }

    public List<IFile> getSuccessImportFiles() {
        return successImportFiles;
    }

    public void setSuccessImportFiles(List<IFile> successImportFiles) {
        this.successImportFiles = successImportFiles;
    }

    public ExportThemeVO getExportVO() {
        return exportVO;
    }

    public void setExportVO(ExportThemeVO exportVO) {
        this.exportVO = exportVO;
    }

    public Map<String, List<String>> getCacheDsbIdAndUid() {
        return cacheDsbIdAndUid;
    }

    public void setCacheDsbIdAndUid(Map<String, List<String>> cacheDsbIdAndUid) {
        this.cacheDsbIdAndUid = cacheDsbIdAndUid;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Map<String, String> getNewPublishIdMap() {
        return newPublishIdMap;
    }

    public void setNewPublishIdMap(Map<String, String> newPublishIdMap) {
        this.newPublishIdMap = newPublishIdMap;
    }

    public Map<String, String> getNeedOverwritePublishId() {
        return needOverwritePublishId;
    }

    public void setNeedOverwritePublishId(Map<String, String> needOverwritePublishId) {
        this.needOverwritePublishId = needOverwritePublishId;
    }

    public Map<String, String> getAnalysisIdMap() {
        return analysisIdMap;
    }

    public void setAnalysisIdMap(Map<String, String> analysisIdMap) {
        this.analysisIdMap = analysisIdMap;
    }

    public Map<String, Boolean> getDuplicateMap() {
        return duplicateMap;
    }

    public void setDuplicateMap(Map<String, Boolean> duplicateMap) {
        this.duplicateMap = duplicateMap;
    }

    /**
     * This list has no setter; entries arrive only through addNeedDeleteMapFile or the returned
     * list, and repeated names are kept.
     */
    public List<String> getNeedDeleteMapFile() {
        return needDeleteMapFile;
    }

    /**
     * Appends at the end; the same name added twice appears twice.
     */
    public void addNeedDeleteMapFile(String needDeleteMapFileName) {
        this.needDeleteMapFile.add(needDeleteMapFileName);
    }

    public List<String> getNeedDeleteFileSubjectId() {
        return needDeleteFileSubjectId;
    }

    public void setNeedDeleteFileSubjectId(List<String> needDeleteFileSubjectId) {
        this.needDeleteFileSubjectId = needDeleteFileSubjectId;
    }

    public Map<String, String> getOverwriteFinalPublishIdMap() {
        return overwriteFinalPublishIdMap;
    }

    public void setOverwriteFinalPublishIdMap(Map<String, String> overwriteFinalPublishIdMap) {
        this.overwriteFinalPublishIdMap = overwriteFinalPublishIdMap;
    }

    /**
     * Nothing runs here. A null callback is accepted, but it then throws NullPointerException when
     * the callbacks are run.
     */
    public void addSuccessCallback(Consumer<ImportParamModel> callback){
        successCallbacks.add(callback);
    }

    public void addErrorCallback(Consumer<ImportParamModel> callback){
        errorCallbacks.add(callback);
    }

    /**
     * Runs each success callback in the order added. Calling it twice runs them twice, and an
     * exception from one callback skips those after it.
     */
    public void doSuccessCallbacks(){
        for (Consumer<ImportParamModel> consumer : successCallbacks) {
            consumer.accept(this);
        }
    }

    /**
     * Same order and exception behaviour as doSuccessCallbacks, but over the error callbacks.
     */
    public void doErrorCallbacks(){
        for (Consumer<ImportParamModel> consumer : errorCallbacks) {
            consumer.accept(this);
        }
    }

    public String getSpaceId() {
        return spaceId;
    }

    public void setSpaceId(String spaceId) {
        this.spaceId = spaceId;
    }
}
