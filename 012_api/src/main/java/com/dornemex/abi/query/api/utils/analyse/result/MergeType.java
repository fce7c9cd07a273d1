/*
 * Chosen per non-anchor sub-query by whether that sub-query has dimensions.
 */
package com.dornemex.abi.query.api.utils.analyse.result;

public enum MergeType {

    /** 【等粒度 Join】：子查询含维度时选用此模式，按维度与锚点查询做等值关联 */
    EQUAL_GRAIN_JOIN,

    /** 【标量广播】：子查询无维度时选用此模式，将其标量结果广播到锚点查询 */
    SCALAR_BROADCAST
}
