/*
 * Holds the trace metadata a model returns: a trace type, the object being traced, an ordered list
 * of TraceStep entries and an optional extra note. The annotations carry each field's guidance
 * into the API and schema descriptions. empty() builds a placeholder with empty strings, an empty
 * step list and a null note.
 */
package com.dornemex.abi.ai.trace.model;

import com.dornemex.abi.ai.llm.SchemaDescription;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 模型返回的数据溯源或归因链路元数据。
 */
@ApiModel
public class DataTraceInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The annotation text names data_trace and attribution_trace as the expected values, but the
     * setter accepts any string.
     */
    @ApiParam("类型标识：data_trace=数据溯源，attribution_trace=归因链路")
    @SchemaDescription("类型标识：data_trace=数据溯源，attribution_trace=归因链路")
    private String traceType;

    @ApiParam("被溯源或被归因的对象，例如某个图表、某个数值、某段总结性结论或某个业务问题")
    @SchemaDescription("被溯源或被归因的对象，例如某个图表、某个数值、某段总结性结论或某个业务问题")
    private String target;

    /**
     * Nothing here enforces the order the annotation asks for, so steps stay in whatever list
     * order the caller sets.
     */
    @ApiParam("核心时间线节点列表，必须承载主要信息。所有影响用户理解数据来源、计算过程、归因逻辑、证据支撑和行动建议的关键信息，"
            + "都必须放入trace_steps；数据溯源按实际数据加工顺序排列；归因链路按结论先行、证据支撑、归因结论、行动建议的顺序排列。")
    private List<TraceStep> traceSteps;

    @ApiParam("额外补充说明；关键信息必须进入trace_steps。没有额外说明时为null。")
    @SchemaDescription("额外补充说明；关键信息必须进入trace_steps。没有额外说明时为null。")
    private String additionalExplanation;

    public String getTraceType() {
        return traceType;
    }

    public void setTraceType(String traceType) {
        this.traceType = traceType;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public List<TraceStep> getTraceSteps() {
        return traceSteps;
    }

    public void setTraceSteps(List<TraceStep> traceSteps) {
        this.traceSteps = traceSteps;
    }

    public String getAdditionalExplanation() {
        return additionalExplanation;
    }

    public void setAdditionalExplanation(String additionalExplanation) {
        this.additionalExplanation = additionalExplanation;
    }

    /**
     * 生成空数据溯源元数据。
     *
     * @return 空溯源信息
     */
    public static DataTraceInfo empty() {
        DataTraceInfo info = new DataTraceInfo();
        info.setTraceType("");
        info.setTarget("");
        // Collections.emptyList is immutable, so a caller that wants to add steps to an empty()
        // result must first set a new list.
        info.setTraceSteps(Collections.<TraceStep>emptyList());
        // Set explicitly to null because null is the documented value when there is no extra note.
        info.setAdditionalExplanation(null);
        return info;
    }
}
