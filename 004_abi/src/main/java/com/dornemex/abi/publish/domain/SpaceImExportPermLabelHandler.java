/*
 * Lets collaboration space export, import and deletion carry permission labels. Each operation
 * delegates to a PubPermissionLabelDomain built on first use. Any failure is wrapped in
 * CollaborationSpaceException with an error code for that operation. Import and delete call the
 * domain's WithoutTX methods.
 */
package com.dornemex.abi.publish.domain;

import com.dornemex.abi.collaboration.domain.SpaceExportor;
import com.dornemex.abi.collaboration.exception.CollaborationSpaceException;
import com.dornemex.abi.collaboration.exception.ErrorCode;
import com.dornemex.abi.collaboration.handler.ISpaceImExportDataHandler;
import com.dornemex.abi.collaboration.model.ExportCollaborationSpaceModel;
import com.dornemex.abi.collaboration.model.ExportDataType;
import com.dornemex.abi.collaboration.model.ExportSpaceDataModel;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.publish.model.imexport.ExportPermissionLabel;
import com.dornemex.abi.util.CollectionUtils;

import java.util.List;
import java.util.Map;

/**
 * 
 * <p>描述:协作空间的导入导出处理类，负责处理权限标签的导入导出</p>
 */
public class SpaceImExportPermLabelHandler implements ISpaceImExportDataHandler{
    /**事务管理器*/
    private ITransactionManagement tx;
    /**数据库执行器*/
    private IDBExecutor dbExecutor;
    /** 用户上下文*/
    private UserContext userContext;
    /** 权限标签领域 */
    private PubPermissionLabelDomain permLabelDomain;
    
    public SpaceImExportPermLabelHandler(UserContext userContext,IDBExecutor dbExecutor,ITransactionManagement tx){
        this.tx = tx;
        this.dbExecutor = dbExecutor;
        this.userContext = userContext;
    }
    
    /**
     * Built once, on first use; this constructor takes tx, dbExecutor and userContext, an order
     * that differs from this handler's own constructor.
     */
    private PubPermissionLabelDomain getPermLabelDomain() {
        if(permLabelDomain == null) {
            permLabelDomain = new PubPermissionLabelDomain(tx, dbExecutor, userContext);
        }
        return permLabelDomain;
    }
    
    /** {@inheritDoc} */
    @Override
    public void exportSpaceData(SpaceExportor spaceExporter) throws CollaborationSpaceException {
        try {
            String spaceId = spaceExporter.getCurrSpaceId();
            // The exported label file is handed to the exporter under the PermissionLabel data
            // type.
            IFile file = getPermLabelDomain().exportPermissionLabels(spaceId);
            spaceExporter.exportSpaceDataFile(ExportDataType.PermissionLabel, file);
        } catch(Exception e) {
            throw new CollaborationSpaceException(e, ErrorCode.SPACE_EXPORT_ERROR);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void importSpaceDataWithoutTX(ExportCollaborationSpaceModel importSpace, String newSpaceId,
            Map<String, String> dataFileNameMap) throws CollaborationSpaceException {
        try {
            // A null space or an empty data list imports nothing and raises no error.
            List<ExportSpaceDataModel> importDataList = importSpace == null ? null : importSpace.getExportDataList();
            if(CollectionUtils.isEmpty(importDataList)) {
                return;
            }
            for(int i = 0; i < importDataList.size(); i++) {
                ExportSpaceDataModel importData = importDataList.get(i);
                // Only entries of type PermissionLabel are handled here; other types are skipped.
                if(importData.getDataType() == ExportDataType.PermissionLabel) {
                    // The lookup key joins the exported space id and the file name with an
                    // underscore; for example, space "A1" and file "labels" give "A1_labels".
                    String key = importSpace.getSpaceId() + "_" + importData.getFileName();
                    String dataFileName = dataFileNameMap.get(key);
                    List<ExportPermissionLabel> exportPermissionLabels = getPermLabelDomain().parsePermLabelImportFile(dataFileName);
                    // Labels are written into the new space; each matching entry is imported in
                    // turn.
                    getPermLabelDomain().importPermissionLabelsWithoutTX(newSpaceId, exportPermissionLabels);
                }
            }
        }  catch(Exception e) {
            // Any exception, runtime ones included, is wrapped; labels imported before the failure
            // are not undone here.
            throw new CollaborationSpaceException(e, ErrorCode.SPACE_IMPORT_ERROR);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void deleteSpaceDataWithoutTX(String spaceId) throws CollaborationSpaceException {
        try {
            // Removes the space's permission labels; errors are wrapped with the delete-data error
            // code.
            getPermLabelDomain().deletePermissionLabelWithoutTX(spaceId);
        } catch(Exception e) {
            throw new CollaborationSpaceException(e, ErrorCode.SPACE_DELETE_DATA_ERROR);
        }
    }
    
}
