package com.dornemex.abi.collaboration.handler;

import com.dornemex.abi.collaboration.domain.SpaceExportor;
import com.dornemex.abi.collaboration.exception.CollaborationSpaceException;
import com.dornemex.abi.collaboration.model.ExportCollaborationSpaceModel;

import java.util.Map;

/**
 * 空间数据导入导出接口
 *
 */
public interface ISpaceImExportDataHandler
{
    /**
     * 导出空间数据，在导出数据的过程中，如果需要导出多组功能数据，建议不同功能导出到不同的路径下，避免出现文件名重复的情况。
     *
     * @param spaceExportor spaceExportor
     * @throws CollaborationSpaceException e
     */
    void exportSpaceData(SpaceExportor spaceExportor) throws CollaborationSpaceException;

    /**
     * 导入空间数据
     *
     * @param spaceModel       spaceModel
     * @param unzipFileDirPath 空间包解压文件夹路径
     * @param userIdMap        人员ID对应
     * @throws CollaborationSpaceException e
     */
    void importSpaceDataWithoutTX(ExportCollaborationSpaceModel spaceModel, String unzipFileDirPath, Map<String, String> userIdMap)
            throws CollaborationSpaceException;

    /**
     * 删除空间数据
     *
     * @param spaceId 协作空间ID
     * @throws CollaborationSpaceException e
     */
    void deleteSpaceDataWithoutTX(String spaceId) throws CollaborationSpaceException;
}
