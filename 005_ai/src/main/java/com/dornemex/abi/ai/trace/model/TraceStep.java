/*
 * Describes one node of a trace timeline as a title and a one-sentence, business-level
 * description. DataTraceInfo keeps these nodes in order in its step list. The annotation texts
 * give the model its vocabulary of titles for data traces and attribution traces.
 */
package com.dornemex.abi.ai.trace.model;

import com.dornemex.abi.ai.llm.SchemaDescription;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 数据溯源或归因链路中的单个关键步骤。
 */
@ApiModel
public class TraceStep implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam("时间线节点标题。数据溯源场景可使用：数据来源、筛选过滤、表关联、分组聚合、公式计算、排序取值、单位换算、结果生成等；归因链路场景可使用：核心发现、变化事实、主要来源、次要来源、交叉验证、归因结论、行动建议等。")
    @SchemaDescription("时间线节点标题。数据溯源场景可使用：数据来源、筛选过滤、表关联、分组聚合、公式计算、排序取值、单位换算、结果生成等；归因链路场景可使用：核心发现、变化事实、主要来源、次要来源、交叉验证、归因结论、行动建议等。")
    private String stepName;

    /**
     * Length, wording and content rules in the annotation are guidance for the model only, because
     * the setter stores any string unchecked.
     */
    @ApiParam("时间线节点描述。用业务人员能理解的一句话说明该节点内容，必须包含具体信息。数据溯源场景需要写清数据来源、筛选条件、关联方式、聚合维度、指标口径、计算公式、排序取值等关键加工信息；归因链路场景需要写清核心发现、变化事实、主要原因、支撑证据、归因结论、行动建议等关键信息。避免笼统概括，不要直接照搬SQL，不要使用过多技术术语。")
    @SchemaDescription("时间线节点描述。用业务人员能理解的一句话说明该节点内容，必须包含具体信息。数据溯源场景需要写清数据来源、筛选条件、关联方式、聚合维度、指标口径、计算公式、排序取值等关键加工信息；归因链路场景需要写清核心发现、变化事实、主要原因、支撑证据、归因结论、行动建议等关键信息。避免笼统概括，不要直接照搬SQL，不要使用过多技术术语。")
    private String stepDesc;

    public String getStepName() {
        return stepName;
    }

    public void setStepName(String stepName) {
        this.stepName = stepName;
    }

    public String getStepDesc() {
        return stepDesc;
    }

    public void setStepDesc(String stepDesc) {
        this.stepDesc = stepDesc;
    }
}
