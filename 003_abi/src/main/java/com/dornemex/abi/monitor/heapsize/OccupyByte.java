package com.dornemex.abi.monitor.heapsize;

public class OccupyByte {

    public static final int BOOLEAN = 1;
    public static final int INT = 4; // int, float
    public static final int LONG = 8; // long, double
    public static final int FLOAT = 4;
    public static final int DOUBLE = LONG;
    public static final int CHAR = 2;

    /**
     * Reference size in bytes: 4 when sun.arch.data.model is "32", otherwise 8.
     */
    public static final int REFERENCE = is32BitJvm() ? 4 : 8;

    /**
     * The object header is counted as two references: 8 bytes on a 32-bit JVM, 16 on 64-bit.
     */
    public static final int OBJECT = 2 * REFERENCE;

    /**
     * An array header adds one reference-sized slot; on 64-bit this gives align(16 + 8) = 24.
     */
    public static final int ARRAY = align(OBJECT + REFERENCE);

    // references for: char[] value, hash and offset, count
    public static final int STRING = align(OBJECT + INT * 3 + REFERENCE) + ARRAY;

    // references for: array, count
    public static final int ARRAYLIST = align(OBJECT + align(REFERENCE) + INT) + ARRAY;

    // references for table, load factor, size, threshold
    // and extra object size for entryset and values
    public static final int HASHMAP = align(OBJECT + INT * 3 + FLOAT + align(REFERENCE) * 2) + ARRAY + OBJECT;

    // references for hash, next, key, value
    public static final int MAP_ENTRY = align(OBJECT + REFERENCE * 3 + INT);

    // references for signum, mag and bitCount, bitLength, firstNonzero int
    // lowestSetBit
    public static final int BIGINTEGER = align(OBJECT + INT * 6 + REFERENCE) + ARRAY;

    // refs: intVal, scale, precision; native long: intCompact and 2 xtra data
    public static final int BIGDECIMAL = align(OBJECT + INT * 2 + LONG + REFERENCE * 2) + STRING + BIGINTEGER;

    /**
     * Identify 32 bit or 64 bit jvm by looking at sun.arch.data.model
     */
    private static boolean is32BitJvm() {
        return System.getProperty("sun.arch.data.model").equals("32");
    }

    public static int align(int value) {
        // Rounds up to the next multiple of 8, e.g. 12 becomes 16, 16 stays 16 and 0 stays 0.
        return ((value + 7) >> 3) << 3;
    }

}
