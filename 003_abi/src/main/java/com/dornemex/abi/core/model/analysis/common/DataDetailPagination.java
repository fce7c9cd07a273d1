/*
 * An immutable offset and limit pair. No checks are made, so negative or zero values pass through
 * as given.
 */
package com.dornemex.abi.core.model.analysis.common;

/**
 * 明细数据分页：从第offset行（0起）取limit行
 */
public class DataDetailPagination {

    private final long offset;
    private final long limit;

    public DataDetailPagination(long offset, long limit) {
        this.offset = offset;
        this.limit = limit;
    }

    public long getOffset() {
        return offset;
    }

    public long getLimit() {
        return limit;
    }
}
