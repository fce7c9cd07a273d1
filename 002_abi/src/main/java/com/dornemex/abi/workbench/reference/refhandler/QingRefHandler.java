/*
 * Resolves references to published items into workbench data sources, keeping a schema id on each
 * reference map. getDataSource loads the versioned schema through the inherited loadSchema, looks
 * up the publish record named by refToId, and passes both to a generator chosen by the record's
 * publish source type. loadSchemaFromBizSystem fills in a missing schema id from the publish
 * record or the user's default, then hands the map to QingSchemaLoader. The schema id is written
 * to the reference's extension bytes as XML and read back from them. The two DAOs are created on
 * first use and cached on the handler.
 */
package com.dornemex.abi.workbench.reference.refhandler;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.publish.dao.PublishInfoDao;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.schema.dao.SchemaManageDao;
import com.dornemex.abi.util.StringUtils;
import com.dornemex.abi.workbench.exception.PublishTargetNotFoundException;
import com.dornemex.abi.workbench.exception.ReferenceSchemaNotExist;
import com.dornemex.abi.workbench.model.QingReferenceExt;
import com.dornemex.abi.workbench.model.RefTypeEnum;
import com.dornemex.abi.workbench.model.ReferenceMap;
import com.dornemex.abi.workbench.model.StatisticsInfo;
import com.dornemex.abi.workbench.model.VersionedModelBook;
import com.dornemex.abi.workbench.model.gpt.WorkbenchDataSource;
import com.dornemex.abi.workbench.reference.AbstractRefHandler;
import com.dornemex.abi.workbench.reference.datasource.AbstractPublishDataSourceGenerator;
import com.dornemex.abi.workbench.reference.datasource.PublishDataSourceFactory;
import com.dornemex.abi.workbench.reference.schemaloader.QingSchemaLoader;
import com.dornemex.abi.workbench.reference.statistics.QingDataSourceStatistical;
import com.dornemex.abi.workbench.utils.WorkbenchModelUtil;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class QingRefHandler extends AbstractRefHandler {

    private PublishInfoDao publishInfoDao;
    
    private SchemaManageDao schemaManageDao;
    
    public QingRefHandler(UserContext userContext, IDBExecutor dbExecutor,
            ITransactionManagement tx) {
        super(userContext, dbExecutor, tx);
    }
    
    /**
     * Creates the DAO on the first call and returns that same instance, bound to this handler's
     * executor, on every later call.
     */
    public PublishInfoDao getPublishInfoDao() {
        if(publishInfoDao==null){
            publishInfoDao = new PublishInfoDao(dbExecutor);
        }
        return publishInfoDao;
    }
    
    public SchemaManageDao getSchemaManageDao() {
        if(schemaManageDao==null){
            schemaManageDao = new SchemaManageDao(dbExecutor);
        }
        return schemaManageDao;
    }
    
    @Override
    public List<WorkbenchDataSource> getDataSource(String workbenchId, ReferenceMap referenceMap) throws SQLException, AbstractException{
        VersionedModelBook versionedModelBook = loadSchema(workbenchId,referenceMap);
        // When no schema can be loaded, the reference yields no data source rather than an error.
        if (versionedModelBook == null) {
            return Collections.emptyList();
        }  
        // For this handler refToId holds the publish info id.
        String publishId = referenceMap.getRefToId();
        PublishPO publishPO = getPublishInfoDao().getPublishInfoByInfoId(publishId);
        if(publishPO==null){
            // A missing publish record is an error, unlike a missing schema.
            throw new PublishTargetNotFoundException();
        }
    	AbstractPublishDataSourceGenerator generator = PublishDataSourceFactory.newPublishDataSourceGenerator(userContext,dbExecutor,tx,publishPO.getPublishSourceType());
    	// A null generator means there is no generator for this publish source type, so the
    	// parent's default lookup is used.
    	if(generator!=null){
    		WorkbenchDataSource ds = generator.createPublishDataSource(referenceMap.getUid(), publishPO, versionedModelBook.getModelBook());
    		// A generator that builds nothing gives an empty list, not a list holding null.
    		if (ds == null) {
    			return Collections.emptyList();
    		}
    		return Collections.singletonList(ds);
    	}else{
    		return super.getDataSource(workbenchId, referenceMap);
    	}
    }
    
    @Override
    public ReferenceMap createReferenceMapWithSchemaId(String refToId) throws AbstractException, SQLException{
    	// refType is the inherited reference type of this handler.
    	String schemaId = getSchemaId(refToId, refType);
    	// A null or empty id fails here; getSchemaId also returns null when the publish record is
    	// missing or the type matches no branch.
    	if(StringUtils.isEmpty(schemaId)){
    		throw new ReferenceSchemaNotExist();
    	}
    	ReferenceMap map = buildReferenceMap(refToId,refType);
    	map.setSchemaId(schemaId);
		return map;
    }
    
    /**
     * For card references the schema id comes straight from the publish record. For appmenu_qing
     * and qingcenter_qing it is the current user's default schema for the publish id, with the
     * final argument 0 passed as is. Any other type returns null. At most one branch matches,
     * because bizType is compared by identity with distinct enum constants.
     */
    private String getSchemaId(String publishId,RefTypeEnum bizType) throws AbstractException, SQLException{
    	PublishPO publishPO = getPublishInfoDao().getPublishInfoByInfoId(publishId);
        if(publishPO==null){
            return null;
        }
        String schemaId = null;
        if(RefTypeEnum.card == bizType){
            schemaId = publishPO.getSchemaId();
        }
        if(RefTypeEnum.appmenu_qing == bizType || RefTypeEnum.qingcenter_qing == bizType){
            schemaId = getSchemaManageDao().getDefaultUserSchemaId(publishId, userContext.getUserId(), 0);
        }
        return schemaId;
    }
    
    @Override
    protected void readExtToRefMap(ReferenceMap referenceMap, byte[] content) throws AbstractException {
        // Null or empty content leaves the map untouched, so any schema id already on it is kept.
        if (content == null || content.length == 0) {
            return;
        }
        QingReferenceExt ext = WorkbenchModelUtil.byteToReferenceExt(content);
        referenceMap.setSchemaId(ext.getSchemaId());
    }
    
    @Override
    protected byte[] writeExtFromRefMap(ReferenceMap referenceMap) throws AbstractException {
        String schemaId = referenceMap.getSchemaId();
        // No extension bytes are written without a schema id; readExtToRefMap treats that null or
        // empty content as nothing to read.
        if(StringUtils.isEmpty(schemaId)){
            return null;
        }
        QingReferenceExt ext = new QingReferenceExt();
        ext.setSchemaId(schemaId);
        return XmlUtil.toByteArray(ext.toXml());
    }
    
    @Override
    protected ModelBook loadSchemaFromBizSystem(ReferenceMap referenceMap) throws AbstractException, SQLException {
        QingSchemaLoader loader = new QingSchemaLoader(userContext,dbExecutor,tx);
        //发布首个加载的是默认主建模方案
        if(referenceMap.getSchemaId() == null){
            // The id is written back to the map so that the loader and any later save see it. It
            // can still be null if the publish record is missing or the type matches no branch.
            String schemaId = getSchemaId(referenceMap.getRefToId(),refType);
            referenceMap.setSchemaId(schemaId);
        }
        // The loader may swap this id for another available schema and records the one it actually
        // loaded.
        return loader.loadSchema(referenceMap);
    }
    
    @Override
    public StatisticsInfo getStatisticsInfo(ReferenceMap referenceMap) throws AbstractException {
        // A new statistics calculator is built on each call from this handler's context, executor
        // and transaction.
        QingDataSourceStatistical statistical = new QingDataSourceStatistical(userContext, dbExecutor, tx);
        return statistical.getStatisticsInfo(referenceMap);
    }

}
