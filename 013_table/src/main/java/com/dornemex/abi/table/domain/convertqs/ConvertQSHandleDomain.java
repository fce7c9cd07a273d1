/*
 * Finds the stored QS file for each file-backed entity and returns a map from each such entity to
 * a file visitor over that QS file. getQingFileVisitorMap takes one Entity, or every child of a
 * UnionEntity, and groups them by source with buildHandleEntityMap, keeping only file sources.
 * buildQingFileVisitor then looks up the association rows for all the file URLs in one query.
 * putQingFileVisitor matches those rows to each entity by file URL and entity name. The DAO is the
 * only lazily built state; the instance reuses it across calls.
 */
package com.dornemex.abi.table.domain.convertqs;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.UnionEntity;
import com.dornemex.abi.data.model.designtime.source.FileSource;
import com.dornemex.abi.data.model.vo.Sources;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.MapUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 转换清中间表(元数据表和实体关联关系表)领域类
 * 
 */
public class ConvertQSHandleDomain {

	/**
	 * Built on first use by getEntityFileDao and then reused by later calls on this instance.
	 */
	private IEntityQSFileDao iEntityQSFileDao;
	
	/**
	 * 事务管理
	 */
	private ITransactionManagement tx;
	
	/**
	 * 数据库连接管理
	 */
	private IDBExecutor dbExecutor;
	
	private UserContext userContext;
	
	public ConvertQSHandleDomain(IDBExecutor dbExecutor, ITransactionManagement tx, UserContext userContext) {
		
		this.dbExecutor = dbExecutor;
		this.tx = tx;
		this.userContext = userContext;
	}
	
	/**
	 * Creates the DAO from the executor given to the constructor the first time it is needed.
	 */
	private IEntityQSFileDao getEntityFileDao(){
		
		if (iEntityQSFileDao == null) {
			
			iEntityQSFileDao = new EntityQSFileDaoImpl(dbExecutor);
		}
		return iEntityQSFileDao;
	}
	
	/**
	 * 根据传入的实体与数据源，返回Map<Entity,IFileVisitor>
	 * @param t
	 * @param sources
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException 
	 */
	public Map<Entity, IFileVisitor> getQingFileVisitorMap(AbstractEntity t, Sources sources) throws AbstractIntegratedException, SQLException{
		
		// Entities without a file source or without a matching association row get no entry, so
		// the result can be empty but is never null.
		Map<Entity, IFileVisitor> resultMap = new HashMap<Entity, IFileVisitor>();
		
		Map<AbstractSource, List<Entity>> sourceListMap = new HashMap<AbstractSource, List<Entity>>();
		
		Map<String, AbstractSource> sourceMap = sources.getSourceMap();
		
		// A plain Entity is grouped on its own and a union adds each of its children; any other
		// AbstractEntity subtype leaves the grouping empty and yields an empty map.
		if (t instanceof Entity) {
			
			Entity entity = (Entity) t;
			buildHandleEntityMap(sourceMap, entity, sourceListMap);
			
		}else if((Object) t instanceof UnionEntity){
			
			UnionEntity unionEntity = (UnionEntity) (Object) t;
			List<Entity> children = unionEntity.getChildren();
			
			if (CollectionUtils.isNotEmpty(children)) {
				
				for(Entity entity : children){
					
					buildHandleEntityMap(sourceMap, entity, sourceListMap);
				}
			}
		}
		
		// The database is only queried when at least one entity was grouped under a file source.
		if (MapUtils.isNotEmpty(sourceListMap)) {
			
			buildQingFileVisitor(sourceListMap, resultMap);
		}
		
		return resultMap;
	}
	
	/**
	 * 构建需要处理的Entity Map
	 * @param sourceMap
	 * @param entity
	 * @param sourceListMap
	 */
	private void buildHandleEntityMap(Map<String, AbstractSource> sourceMap, Entity entity, 
								Map<AbstractSource, List<Entity>> sourceListMap){
		
		// The entity's source string is the key into the source map; an unknown key gives null,
		// which fails the instanceof test, so that entity is skipped.
		AbstractSource source = sourceMap.get(entity.getSource());
		
		if ((source instanceof FileSource)) {
			
			List<Entity> entityList = sourceListMap.get(source);
			
			// Lists are always created with one element, so a non-empty list means this source was
			// seen before and the entity is appended; otherwise a new one-element list is stored.
			if (CollectionUtils.isNotEmpty(entityList)) {
				
				entityList.add(entity);
			}else{
				
				List<Entity> newEntityList = new ArrayList<Entity>();
				newEntityList.add(entity);
				sourceListMap.put(source, newEntityList);
			}
		}
	}
	
	/**
	 * 构建qing的元数据对象
	 * @param sourceListMap
	 * @param resultMap
	 * @throws AbstractIntegratedException
	 * @throws SQLException 
	 */
	private void buildQingFileVisitor(Map<AbstractSource, List<Entity>> sourceListMap,
										Map<Entity, IFileVisitor> resultMap) throws AbstractIntegratedException, SQLException{
		
		Set<AbstractSource> sourcesList = sourceListMap.keySet();
		// A set, so sources that share a file URL add only one name to the lookup.
		Set<String> resourceFileNameSet = new HashSet<String>();
		
		if (CollectionUtils.isNotEmpty(sourcesList)) {
			
			for(AbstractSource source : sourcesList){
				
				if ((source instanceof FileSource)) {
					
					final FileSource fileSource = (FileSource) source;
					resourceFileNameSet.add(fileSource.getFileUrl());
				}
			}
		}
		
		// One query fetches the rows for every collected file name, and the matching per entity
		// then happens in memory.
		List<EntityQSFilePO> entityFileList = getEntityFileDao().queryByResourceFileNameSet(resourceFileNameSet);
		
		if (CollectionUtils.isNotEmpty(entityFileList)) {
			
			for(Map.Entry<AbstractSource, List<Entity>> entry : sourceListMap.entrySet()){
				
				List<Entity> entityList = entry.getValue();
				
				for(Entity entity : entityList){
					
					this.putQingFileVisitor(entity, entry.getKey(), entityFileList, resultMap);
				}
			}
		}
	}
	
	/**
	 * 往Map中添加QingFileVisitor对象
	 * @param entity
	 * @param source
	 * @param entityFileList
	 * @param resultMap
	 */
	private void putQingFileVisitor(Entity entity, AbstractSource source, 
							List<EntityQSFilePO> entityFileList,  Map<Entity, IFileVisitor> resultMap){
		
		FileSource fileSource = (FileSource) source;
		
		// Every row is checked for each entity. A row matches only when both its original file
		// name equals the source's file URL and its original entity name equals the entity's name.
		// For example, rows (a.xlsx, Sheet1) and (a.xlsx, Sheet2) with entity Sheet2 on source
		// a.xlsx give a visitor only for the second row.
		for(EntityQSFilePO entityFile : entityFileList){
			
			if (entityFile.getOriginalFileName().equals(fileSource.getFileUrl()) && 
					entityFile.getOriginalEntityName().equals(entity.getName())) {
				
				IFileVisitor qsFile = FileFactory.newFileVisitor(PersistentFileType.DATAMODELING_QS, entityFile.getQsFileName());
				// If several rows match, each put replaces the one before, so the last matching
				// row in the list decides the visitor.
				resultMap.put(entity, qsFile);
			}
		}
		
	}
	
}
