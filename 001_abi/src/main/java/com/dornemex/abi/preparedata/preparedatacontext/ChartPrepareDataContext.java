package com.dornemex.abi.preparedata.preparedatacontext;

/**
 * 图表准备数据上下文对象
 * 
 * <p>用于在图表提取字段、获取vo过程中保存和传递状态信息。继承自AbstractABIPrepareDataContext，
 * 可以扩展图表特有的上下文信息。
 */
public class ChartPrepareDataContext extends AbstractABIPrepareDataContext {
}
