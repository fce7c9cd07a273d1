/*
 * Carries one batch of message detail views together with the date range and paging flags that
 * describe the query that produced it.
 */
package com.dornemex.abi.message.model.vo;

import java.util.List;

/**
 * 通知详情列表
 *
 */
public class MessageListVO {

    /**
     * Holds the base detail type, so each entry can also give its relative send-date label.
     */
    private List<BaseMessageDeailVO> messageDeailVoList;

    /**
     * Range bounds are kept as strings; their format is whatever the caller sets.
     */
    private String startDate;

    private String endDate;
    // 最新或者之前的
    private String lastOrNextFlag;

    // 是否查询所有的数据
    private boolean queryAllData = false;

    // 是否没有更多数据
    private boolean noData = false;

    /**
     * Returns the list itself; it is null until set.
     */
    public List<BaseMessageDeailVO> getMessageDeailVoList() {
        return messageDeailVoList;
    }

    public void setMessageDeailVoList(List<BaseMessageDeailVO> messageDeailVoList) {
        this.messageDeailVoList = messageDeailVoList;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getLastOrNextFlag() {
        return lastOrNextFlag;
    }

    public void setLastOrNextFlag(String lastOrNextFlag) {
        this.lastOrNextFlag = lastOrNextFlag;
    }

    public boolean isQueryAllData() {
        return queryAllData;
    }

    public void setQueryAllData(boolean queryAllData) {
        this.queryAllData = queryAllData;
    }

    public boolean isNoData() {
        return noData;
    }

    public void setNoData(boolean noData) {
        this.noData = noData;
    }

}
