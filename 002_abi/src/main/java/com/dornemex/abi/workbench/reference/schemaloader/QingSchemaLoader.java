/*
 * Loads the modelling schema (a ModelBook) that a reference points at. For references that are not
 * cards, it first picks one of the publish id's "longer"-type schemas: the one the map already
 * names if present, otherwise one flagged as default, otherwise the first. For publish ids, the
 * default flag comes from the user's own list, else from the system user's default, else from the
 * default of the first authority role the user holds. The chosen schema's bytes are then
 * deserialized, its outside references are fixed, and on success the id is stored back on the
 * reference map.
 */
package com.dornemex.abi.workbench.reference.schemaloader;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.publish.util.PublishUtil;
import com.dornemex.abi.schema.dao.SchemaManageDao;
import com.dornemex.abi.schema.domain.SchemaDomain;
import com.dornemex.abi.schema.model.SchemaAttrVO;
import com.dornemex.abi.schema.model.SchemaTypeEnum;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.workbench.exception.PublishTargetNotFoundException;
import com.dornemex.abi.workbench.model.RefTypeEnum;
import com.dornemex.abi.workbench.model.ReferenceMap;
import com.dornemex.abi.workbench.utils.WorkbenchModelUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class QingSchemaLoader {

    protected UserContext userContext;
    protected IDBExecutor dbExecutor;
    protected ITransactionManagement tx;

    private SchemaDomain schemaDomain;
    
    private SchemaManageDao schemaManageDao;

    public QingSchemaLoader(UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx) {
        this.userContext = userContext;
        this.dbExecutor = dbExecutor;
        this.tx = tx;
    }

    /**
     * Builds the domain on the first call with this loader's user context, transaction and
     * executor, and reuses it afterwards.
     */
    private SchemaDomain getSchemaDomain() {
        if (schemaDomain == null) {
            schemaDomain = new SchemaDomain();
            schemaDomain.setUserContext(userContext);
            schemaDomain.setTx(tx);
            schemaDomain.setDBExecutor(dbExecutor);
        }
        return schemaDomain;
    }
    
    public SchemaManageDao getSchemaManageDao() {
        if(schemaManageDao==null){
            schemaManageDao = new SchemaManageDao(dbExecutor);
        }
        return schemaManageDao;
    }

    public ModelBook loadSchema(ReferenceMap referenceMap) throws AbstractException, SQLException {
        String schemaId = referenceMap.getSchemaId();
        //如果是可视化卡片，不需要加载最新的数据，仍然是旧方案
        if(!referenceMap.getRefType().equals(RefTypeEnum.card.toPersistence())){
            // For these types the stored id is only a preference; getAvailableSchema can replace
            // it with another available schema.
            SchemaAttrVO vo = getAvailableSchema(referenceMap.getRefToId(), schemaId);
            schemaId = vo.getfId();
        }
        ModelBook modelBook = loadSchemaById(schemaId);
        // Only a schema that actually loaded updates the map; with empty content the map keeps its
        // previous id and null is returned.
        if (modelBook != null) {
            referenceMap.setSchemaId(schemaId);
        }
        return modelBook;
    }

    private SchemaAttrVO getAvailableSchema(String publishId,String schemaId)throws AbstractException, SQLException{
        List<SchemaAttrVO> schemaAttrVOS = loadLongerSchemaAttrs(publishId);
        // Having no schemas at all for the publish id is an error, so the lookup below always
        // returns an entry.
        if(CollectionUtils.isEmpty(schemaAttrVOS)){
            throw new PublishTargetNotFoundException();
        }
        // Example: entries [a, b (default)] with schemaId "c" give no id match, so b is returned;
        // if no entry is flagged default, a is returned.
        for (SchemaAttrVO vo : schemaAttrVOS) {
            if(vo.getfId().equals(schemaId)){
                return vo;
            }
        }
        for (SchemaAttrVO vo : schemaAttrVOS) {
            if(vo.IsDefault()){
                return vo;
            }
        }
        return schemaAttrVOS.get(0);
    }
    
    public List<SchemaAttrVO> loadLongerSchemaAttrs(String publishId) throws AbstractException, SQLException {
        int source = SchemaTypeEnum.longer.getType();
        return loadSchemaAttrs(publishId,source);
    }
    
    private List<SchemaAttrVO> loadSchemaAttrs(String bizTag, int source)  throws AbstractException, SQLException{
        String userId = userContext.getUserId();
        ArrayList<SchemaAttrVO> schemaAttrVOList = getSchemaDomain().loadSchemaAttrs(bizTag, userId, source);
        // The default-flag resolution runs only for ids that PublishUtil.isPublish accepts; any
        // other list is returned exactly as loaded.
        if(PublishUtil.isPublish(bizTag)) {
            String isSetDefaultSchema = checkCustomSetDefaultSchema(schemaAttrVOList);
            // The user's own default wins, and the list is returned unchanged.
            if(isSetDefaultSchema != null) {
                return schemaAttrVOList;
            } else {
                ArrayList<SchemaAttrVO> publishSchemaAttr = getSchemaDomain().loadSchemaAttrs(bizTag, "SystemUser", source);
                String isPublishSetDefaultSchema = checkCustomSetDefaultSchema(publishSchemaAttr);
                // The system user's default id is copied as a flag onto the user's entry with the
                // same id. If the user's list has no such entry, nothing is flagged, yet the list
                // is still returned and the role step is skipped.
                if(isPublishSetDefaultSchema != null) {
                        for(SchemaAttrVO schemaAttrVO : schemaAttrVOList) {
                            if(isPublishSetDefaultSchema.equals(schemaAttrVO.getfId())) {
                                schemaAttrVO.setIsDefault(true);
                            }
                        }
                    return schemaAttrVOList;
                } 
                List<String>  authorityRoles = getSchemaDomain().loadAuthorityRoles(bizTag);
                Set<String> userRoleIds = IntegratedHelper.getUserRoleIds(userId);
                // retainAll keeps only the authority roles this user holds, in their loaded order.
                // Only the first remaining role is consulted.
                authorityRoles.retainAll(userRoleIds);
                if(!authorityRoles.isEmpty()) {
                    ArrayList<SchemaAttrVO> schemaAttrVOS = getSchemaDomain().loadSchemaAttrs(bizTag, authorityRoles.get(0), source);
                    String isHaveDefaultSchema = checkCustomSetDefaultSchema(schemaAttrVOS);
                    if(isHaveDefaultSchema != null) {
                        for(SchemaAttrVO schemaAttrVO : schemaAttrVOList) {
                            if(isHaveDefaultSchema.equals(schemaAttrVO.getfId())) {
                                schemaAttrVO.setIsDefault(true);
                            }
                        }
                        return schemaAttrVOList;
                    }
                }
            }
            // When no default is found anywhere, the list is returned unflagged, so
            // getAvailableSchema falls back to its first entry.
            return schemaAttrVOList;
        }
        return schemaAttrVOList;
    }
    
    /**
     * Returns the id of the first entry flagged as default, or null for an empty list or one with
     * no flagged entry; the list itself must not be null.
     */
    private String checkCustomSetDefaultSchema(ArrayList<SchemaAttrVO> schemaAttrVOList) {
        if(!schemaAttrVOList.isEmpty()) {
            for(SchemaAttrVO schemaAttrVO : schemaAttrVOList) {
                if(schemaAttrVO.IsDefault()) {
                    return schemaAttrVO.getfId();
                }
            }
        }
        return null;
    }
    
    private ModelBook loadSchemaById(String schemaId) throws AbstractException, SQLException{
        byte[] schemaContent = getSchemaManageDao().loadSchemaContent(schemaId);
        // Empty stored content means no schema, so null is returned and the caller leaves the
        // reference map's id alone.
        if(schemaContent.length==0){
            return null;
        }
        ModelBook modelBook = WorkbenchModelUtil.byteToSchemaModel(schemaContent);
        // The outside references stored for this schema are applied to the deserialized model
        // before it is returned.
        List<OutsideReference> outerRef = getSchemaManageDao().loadSchemaRef(schemaId);
        modelBook.fixReferences(outerRef);
        return modelBook;
    }
}
