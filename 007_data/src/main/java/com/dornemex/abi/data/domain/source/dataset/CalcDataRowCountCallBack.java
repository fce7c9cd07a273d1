/*
 * Counts non-null rows into a caller-supplied AtomicInteger, which holds the total after reading.
 * It always returns true, so it never stops the reading loop.
 */
package com.dornemex.abi.data.domain.source.dataset;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class CalcDataRowCountCallBack implements IRowDataHandleCallBack {

    private AtomicInteger countRef;

    public CalcDataRowCountCallBack(AtomicInteger countRef) {
        this.countRef = countRef;
    }

    @Override
    public boolean doCallBack(Map<String, Object> rowData) throws Exception {
        if (null != rowData) {
            countRef.incrementAndGet();
        }
        return true;
    }

}
