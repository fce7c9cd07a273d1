/*
 * Per-thread flag that LocalJoinExecutor reads, together with the join option, to decide whether
 * to return without waiting on a join.
 */
package com.dornemex.abi.datasource.spec.mult;

public class MultiDataThreadLocalUtil {

    private static final ThreadLocal<Boolean> asyncJoin = new ThreadLocal<>();

    public static void setAsyncJoin(Boolean asyncJoin) {
        MultiDataThreadLocalUtil.asyncJoin.set(asyncJoin);
    }

    public static Boolean getAsyncJoin() {
        Boolean asyncJoin = MultiDataThreadLocalUtil.asyncJoin.get();
        // An unset flag reads as true, so async stays enabled by default.
        if (asyncJoin == null) {
            return true;
        }
        return asyncJoin;
    }

    public static void remove() {
        asyncJoin.remove();
    }
}
