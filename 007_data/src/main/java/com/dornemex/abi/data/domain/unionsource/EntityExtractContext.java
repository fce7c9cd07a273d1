/*
 * Mutable state holder passed through an entity extract run. It carries the data file, sources and
 * entities looked up by name, the user context, owner, theme and relations between entities, plus
 * per-entity read visitors and write files and two optional callbacks. Plain setters fill it
 * before use, and sourcesMap, entityNamesMap and both callbacks have no defaults. Methods that
 * need outside work forward to a callback. When that callback is unset they return null, do
 * nothing or build a ProgressProcessor of their own. Warning messages pile up in one buffer that
 * callers read back as a single string.
 */
package com.dornemex.abi.data.domain.unionsource;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.lock.LockRequireException;
import com.dornemex.abi.data.exception.file.qs.QSFileWriteException;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.BizUnionInnerEntityRelations;
import com.dornemex.abi.data.model.designtime.ColumnToRowProperty;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.Relation;
import com.dornemex.abi.data.model.runtime.IMultiFilePrepareDataCallBack;
import com.dornemex.abi.data.model.runtime.ISubjectEntityExtractDataCallBack;
import com.dornemex.abi.data.model.runtime.ProgressProcessor;
import com.dornemex.abi.data.model.vo.DesigntimeDataObject;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Entity提取数据上下文
 *
 */
public class EntityExtractContext {
    //数据文件
    private IFile dataFile;
    //数据源集合
    private Map<String, AbstractSource> sourcesMap;
    //主题下的实体
    private Map<String, AbstractEntity> entityNamesMap;
    //用户上下文
    private UserContext userContext;
    //对象主人id
    private String ownerId;
    /**
     * Optional; when null, newProgress builds its own processor instead of asking this callback to
     * start one entity.
     */
    private IMultiFilePrepareDataCallBack callBackFunction;
    /**
     * Collects messages from addWarmingMsg in call order for the whole life of the context.
     */
    private StringBuilder warmingMsgBuilder = new StringBuilder();
    /**
     * Starts empty so getRelations and existRelation work before setRelations; setRelations stores
     * the given list reference itself.
     */
    private List<Relation> relations = new ArrayList<Relation>();
    /**
     * Per-entity read visitors; starts empty, so getReadQingFile gives null for an entity never
     * added, and setReadQingFileMap swaps in a whole new map. Keys match through Entity's equals
     * and hashCode.
     */
    private Map<Entity, IFileVisitor> readQingFileMap = new HashMap<Entity, IFileVisitor>();
    /**
     * Optional; every forwarding method below checks it for null first and otherwise returns null
     * or does nothing.
     */
    private ISubjectEntityExtractDataCallBack subjectEntityExtractDataCallBack;
    /**
     * Per-entity write files, filled one entry at a time by putWriteQingFile; there is no setter,
     * and a second put for an equal Entity replaces the first file.
     */
    private Map<Entity, IFile> writeQingFileMap = new HashMap<Entity, IFile>();
    private String themeId;
    //白名单
    private Set<String> whitePropertySet;
    private Entity qsEntity;
    //业务联合实体关系集合
    private List<BizUnionInnerEntityRelations> bizUnionInnerEntityRelations;
    //列转行属性集合
    private List<ColumnToRowProperty> columnToRowProperties;

    private String spaceCreator;

    /**
     * Both schedule flags start false and are set independently; nothing in this class links them.
     */
    private boolean startBySchedule = false;

    private boolean isSchedule = false;

    public List<ColumnToRowProperty> getColumnToRowProperties() {
        return columnToRowProperties;
    }

    public void setColumnToRowProperties(List<ColumnToRowProperty> columnToRowProperties) {
        this.columnToRowProperties = columnToRowProperties;
    }

    public Entity getQsEntity() {
        return qsEntity;
    }

    public void setQsEntity(Entity qsEntity) {
        this.qsEntity = qsEntity;
    }

    public ISubjectEntityExtractDataCallBack getSubjectEntityExtractDataCallBack() {
        return subjectEntityExtractDataCallBack;
    }

    public List<BizUnionInnerEntityRelations> getBizUnionInnerEntityRelations() {
        return bizUnionInnerEntityRelations;
    }

    public void setBizUnionInnerEntityRelations(List<BizUnionInnerEntityRelations> bizUnionInnerEntityRelations) {
        this.bizUnionInnerEntityRelations = bizUnionInnerEntityRelations;
    }

    public String getThemeId() {
        return themeId;
    }

    public void setThemeId(String themeId) {
        this.themeId = themeId;
    }


    public void setReadQingFileMap(Map<Entity, IFileVisitor> readQingFileMap) {
        this.readQingFileMap = readQingFileMap;
    }

    public void setSubjectEntityExtractDataCallBack(ISubjectEntityExtractDataCallBack subjectEntityExtractDataCallBack) {
        this.subjectEntityExtractDataCallBack = subjectEntityExtractDataCallBack;
    }

    public IFile getWriteQingFile(Entity entity) {
        return writeQingFileMap.get(entity);
    }


    public void putWriteQingFile(Entity entity, IFile qingFile) {
        this.writeQingFileMap.put(entity, qingFile);
    }


    public IFileVisitor getReadQingFile(Entity entity) {
        return readQingFileMap.get(entity);
    }


    /**
     * 数据源集合，通过数据源名称获取
     */
    public Map<String, AbstractSource> getSourcesMap() {
        return sourcesMap;
    }

    /**
     * 流程图组件关系
     */
    public List<Relation> getRelations(String entityName) {
        // Matches the entity at either end of a relation, ignoring case: a relation from "Orders"
        // to "Customer" is returned for "orders", "ORDERS" or "customer". Each call builds a new
        // list in stored order, empty when nothing matches.
        List<Relation> result = new ArrayList<Relation>();
        for (Relation relation : relations) {
            if (relation.getFromEntity().equalsIgnoreCase(entityName) || relation.getToEntity().equalsIgnoreCase(entityName)) {
                result.add(relation);
            }
        }
        return result;
    }

    /**
     * Uses the same case-insensitive test as getRelations but stops at the first match, giving the
     * same answer as checking that list for emptiness without building it.
     */
    public boolean existRelation(String entityName) {
        for (Relation relation : relations) {
            if (relation.getFromEntity().equalsIgnoreCase(entityName) || relation.getToEntity().equalsIgnoreCase(entityName)) {
                return true;
            }
        }
        return false;
    }

    public void setRelations(List<Relation> relations) {
        this.relations = relations;
    }

    /**
     * 文件回调方法
     */
    public IMultiFilePrepareDataCallBack getCallBackFunction() {
        return callBackFunction;
    }


    public void setCallBackFunction(IMultiFilePrepareDataCallBack callBackFunction) {
        this.callBackFunction = callBackFunction;
    }

    /**
     * 数据文件
     */
    public IFile getDataFile() {
        return dataFile;
    }

    public void setDataFile(IFile dataFile) {
        this.dataFile = dataFile;
    }


    public void setSourcesMap(Map<String, AbstractSource> sourcesMap) {
        this.sourcesMap = sourcesMap;
    }

    /**
     * 主题内所有实体
     */
    public Map<String, AbstractEntity> getEntityNamesMap() {
        return entityNamesMap;
    }

    public void setEntityNamesMap(Map<String, AbstractEntity> entityNamesMap) {
        this.entityNamesMap = entityNamesMap;
    }

    /**
     * 用户上下文
     */
    public UserContext getUserContext() {
        return userContext;
    }

    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    /**
     * Extract的目的对象主人
     */
    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public AbstractSource getSource(String sourceName) {
        // Precondition: setSourcesMap must have run, since the map has no default and a null map
        // throws NullPointerException here. An unknown name returns null.
        return sourcesMap.get(sourceName);
    }


    public AbstractEntity getEntity(String entityName) {
        // Same precondition, with setEntityNamesMap; an unknown name returns null.
        return entityNamesMap.get(entityName);
    }


    public ProgressProcessor newProgress() {
        // With a callback, each call asks it to start tracking one more entity. Without one, a
        // fresh ProgressProcessor built with -1 is returned, and no other object holds it.
        if (this.callBackFunction != null) {
            return this.callBackFunction.startOneEntity();
        } else {
            return new ProgressProcessor(-1L);
        }
    }

    public void addWarmingMsg(String msg) {
        // Null messages are dropped and others are appended as is, with no separator, so "a;" then
        // "b;" reads back as "a;b;".
        if (null != msg)
            warmingMsgBuilder.append(msg);
    }

    public String getWarmingMsg() {
        return warmingMsgBuilder.toString();
    }

    public void setWhitePropertySet(Set<String> whitePropertySet) {
        this.whitePropertySet = whitePropertySet;
    }

    public Set<String> getWhitePropertySet() {
        return whitePropertySet;
    }


    public String getEntityUniqueKey(AbstractSource source,Entity entity) {
        // Returns null when no subject callback is set, so callers must handle a null key.
        if (subjectEntityExtractDataCallBack != null){
            return subjectEntityExtractDataCallBack.getEntityUniqueKey(source,entity);
        } else {
            return null;
        }
    }


    public Object getQSFileWriterOrVisitor(AbstractSource source, Entity entity, String fromId) throws AbstractIntegratedException, SQLException {
        if (subjectEntityExtractDataCallBack != null){
            // Passes the context's own userContext and this context itself, so the callback can
            // reach all of this state. The result is typed Object, so callers cast it to whatever
            // the callback produced. Without a callback it returns null.
            return subjectEntityExtractDataCallBack.getQSFileWriterOrVisitor(userContext,source, entity, fromId,this);
        } else {
            return null;
        }
    }


    public void addQSFile(IFile writeQingFile, AbstractSource source, Entity entity) {
        if (subjectEntityExtractDataCallBack != null){
            // Adds the themeId field, so setThemeId should run first for the file to carry the
            // right theme; the call is skipped without a callback.
            subjectEntityExtractDataCallBack.addQSFile(userContext,writeQingFile, source, entity, themeId);
        }
    }


    public Entity getSourceEntity(DesigntimeDataObject designtimeDataObject, Entity entity) {
        // Forwards both arguments unchanged; returns null without a callback.
        if (subjectEntityExtractDataCallBack != null){
            return subjectEntityExtractDataCallBack.getSourceEntity(designtimeDataObject, entity);
        }else{
            return null;
        }

    }


    /**
     * Unlike addQSFile, this takes the theme id as an argument instead of reading the themeId
     * field. removeConvertingQSFlagFromCache takes the same three keys, and both are no-ops
     * without a callback.
     */
    public void setConvertingQSFlagToCache(String themeId, String fileUrl, String entityName) throws LockRequireException, InterruptedException {
        if (subjectEntityExtractDataCallBack != null){
            subjectEntityExtractDataCallBack.setConvertingQSFlagToCache(themeId, fileUrl, entityName);
        }
    }


    public void removeConvertingQSFlagFromCache(String themeId, String fileUrl, String entityName) throws LockRequireException, InterruptedException {
        if (subjectEntityExtractDataCallBack != null){
            subjectEntityExtractDataCallBack.removeConvertingQSFlagFromCache(themeId, fileUrl, entityName);
        }
    }


    public void initReadQingFileVisitor(AbstractEntity abstractEntity) throws QSFileWriteException {
        if (subjectEntityExtractDataCallBack != null){
            // Hands this context to the callback, giving it access to setters such as
            // setReadQingFileMap; nothing happens without a callback.
            subjectEntityExtractDataCallBack.initReadQingFileVisitor(abstractEntity,this);
        }
    }

    public String getSpaceCreator() {
        return spaceCreator;
    }

    public void setSpaceCreator(String spaceCreator) {
        this.spaceCreator = spaceCreator;
    }

    public boolean isStartBySchedule() {
        return startBySchedule;
    }

    public void setStartBySchedule(boolean startBySchedule) {
        this.startBySchedule = startBySchedule;
    }

    /**
     * Reports the isSchedule field, which is separate from isStartBySchedule.
     */
    public boolean isSchedule() {
        return isSchedule;
    }

    public void setSchedule(boolean schedule) {
        isSchedule = schedule;
    }
}
