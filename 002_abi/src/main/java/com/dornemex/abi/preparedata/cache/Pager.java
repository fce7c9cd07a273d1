/*
 * Tracks paging over fetched rows: the page size comes from a system property, while the current
 * page number and the latest page of rows are held until replaced.
 */
package com.dornemex.abi.preparedata.cache;

import com.dornemex.abi.util.LogUtil;

import java.util.List;

public class Pager {
    private int pageSize;
    private long currentPageNumber = 0;
    private boolean hasData = true;
    private List<Object[]> data;

    public Pager() {
        try {
            // A non-numeric abi.form.pagesize falls back to 1000; zero or negative values parse
            // without error and are kept as they are.
            pageSize = Integer.parseInt(System.getProperty("abi.form.pagesize", "1000"));
            LogUtil.info("form.pagesize:" + pageSize);
        } catch (Exception ex) {
            LogUtil.info("Warming abi.form.pagesize config error. form.pagesize:1000");
            this.pageSize = 1000;
        }
    }

    public void setData(List<Object[]> data) {
        this.data = data;
        // A null or empty list marks the pager as having no data.
        if (null == data || data.size() <= 0) {
            this.hasData = false;
        } else {
            this.hasData = true;
        }
    }

    public List<Object[]> getData() {
        return data;
    }

    public long getCurrentPageNumber() {
        return currentPageNumber;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setCurrentPageNumber(long currentPageNumber) {
        this.currentPageNumber = currentPageNumber;
    }

    public long getNextPageNumber() {
        // Page numbers start at 1: a current value of 0 (the initial value) or below gives 1,
        // while a current value of 3 gives 4.
        if (currentPageNumber <= 0) {
            return 1;
        }
        return currentPageNumber + 1;
    }

    public boolean hasData() {
        return hasData;
    }
}
