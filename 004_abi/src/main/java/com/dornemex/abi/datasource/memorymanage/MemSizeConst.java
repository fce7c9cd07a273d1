package com.dornemex.abi.datasource.memorymanage;

/**
 * 计算内存占用时的常量
 */
public interface MemSizeConst {
    //Calendar占用空间的大小
    public static final int CALENDAR_RETAIN_SIZE = 500;

    //double转为BigDecimal后占用空间的大小
    public static final int DOUBLE_BIGDECINAL_RETAIN_SIZE = 120;

    //long转为BigDecimal后占用空间的大小
    public static final int LONG_BIGDECINAL_RETAIN_SIZE = 40;

    //String对象非字符内容长度
    public static final int STRING_SHALLOW_SZIE = 24;

    //HashMap对象的大小
    public static final int MAP_SHALLOW_SIZE = 48;

    //HashMap对每组对象的hash表开销
    public static final int MAP_HASHENTRY_SHALLOW_SIZE = 32;

    // 对象Header占用12bytes
    public static final int OBJECT_HEADER_SIZE = 12;

    // 一个page最大的占用内存量50M
    public static final int ONE_PAGE_MAX_MEMSIZE = 50 * 1024 * 1024;
}
