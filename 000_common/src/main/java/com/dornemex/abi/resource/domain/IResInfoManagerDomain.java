package com.dornemex.abi.resource.domain;

import java.util.Date;
import java.util.List;

import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.filesystem.manager.fileresource.model.FileResourceVO;
import com.dornemex.abi.filesystem.manager.model.ResourceFromType;
import com.dornemex.abi.resource.exception.ResourceManagementException;
import com.dornemex.abi.schedule.model.ScheduleExecuteVO;

/**
 * 一类资源（主题、发布、代码库、图库、字体库...）在资源管理中的信息：文件占用与计划执行记录的查询片段
 */
public interface IResInfoManagerDomain {

    /**
     * 追加本类资源在某空间内占用文件的查询 SQL 及其参数
     */
    void buildFileUsageQuerySQL(String spaceId, ResourceFromType fromType, String searchText, List<String> sqlList,
            List<String> searchTextList);

    /**
     * 同 buildFileUsageQuerySQL，范围为多个空间
     */
    void buildFileUsageQuerySQLByIds(List<String> spaceIds, ResourceFromType fromType, String searchText,
            List<String> sqlList, List<String> searchTextList);

    /**
     * 追加本类资源在某空间内计划执行记录的查询 SQL 及其参数
     */
    void buildScheduleRecordQuerySQL(String spaceId, List<String> sqlList, List<Object> paramList);

    /**
     * 追加本类资源在某空间内全部计划执行列表的查询 SQL 及其参数
     */
    void processAllScheduleExecuteListQuerySQL(List<String> sqlList, List<Object> paramList, String spaceId,
            String searchText, Integer currentStatus, Integer currentScheduleType, Long startDateTimeStamp,
            Long endDateTimeStamp);

    /**
     * 同 processAllScheduleExecuteListQuerySQL，范围为多个空间
     */
    void processAllScheduleExecuteListQuerySQLByIds(List<String> sqlList, List<Object> paramList,
            List<String> spaceIds, String searchText, Integer currentStatus, Integer currentScheduleType,
            Long startDateTimeStamp, Long endDateTimeStamp);

    /**
     * 补全文件占用记录的关联信息（名称、路径等）
     */
    void handleConcatInfo(FileResourceVO fileResourceVO);

    /**
     * 当前用户在时间范围内的计划执行记录
     */
    List<ScheduleExecuteVO> findScheduleExecuteListByUserId(Date dateMin, Date dateMax)
            throws AbstractIntegratedException, ResourceManagementException;
}
