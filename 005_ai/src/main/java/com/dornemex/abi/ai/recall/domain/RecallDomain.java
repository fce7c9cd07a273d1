package com.dornemex.abi.ai.recall.domain;

import com.dornemex.abi.ai.recall.model.dto.DatasetInfoDTO;
import com.dornemex.abi.ai.recall.model.dto.FilterValuesResultDTO;
import com.dornemex.abi.ai.recall.model.dto.SqlExecuteResultDTO;
import com.dornemex.abi.ai.recall.param.GetDatasetInfoParam;
import com.dornemex.abi.ai.recall.param.RecallFilterValuesParam;
import com.dornemex.abi.ai.recall.param.SqlExecuteParam;

import java.util.List;

/**
 * 召回领域接口
 */
public interface RecallDomain {

    /**
     * 获取数据集信息
     *
     * @param param 查询参数
     * @return 数据集信息（元数据）
     */
    DatasetInfoDTO getDatasetInfo(GetDatasetInfoParam param);

    /**
     * 召回字段的筛选值
     *
     * @param params 筛选值查询参数列表
     * @return 每个字段的匹配值列表
     */
    List<FilterValuesResultDTO> recallFilterValues(List<RecallFilterValuesParam> params);

    /**
     * 执行 SQL 查询
     *
     * @param param SQL 查询参数
     * @return SQL 查询结果
     */
    SqlExecuteResultDTO sqlExecute(SqlExecuteParam param);
}
