/*
 * Mutable state passed between data-preparation steps: the table id currently in use and a
 * completion flag, which default to null and false.
 */
package com.dornemex.abi.preparedata.preparedatacontext;

/**
 * ABI准备数据上下文基础类
 * 
 * <p>用于在图表和仪表板准备数据过程中保存和传递状态信息，包括表ID和完成标志。
 */
public class AbstractABIPrepareDataContext {
    private String tableId; // 保存当前idx的所属表；
    boolean isFinish;//是否完成（仪表板的可能是子查询）

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public boolean isFinish() {
        return isFinish;
    }

    public void setFinish(boolean finish) {
        isFinish = finish;
    }
}
