/*
 * Holds the integer error codes that the prepare-data exceptions pass to their base class. Most
 * are built as PREFIX plus an offset, so related failures share a numeric block. Each value in
 * this class is distinct, and callers see only the int, so a new constant must avoid the numbers
 * already taken.
 */
package com.dornemex.abi.preparedata.exception;

public class ErrorCode {

    /**
     * Base of the block that offsets are added to, e.g. SUBJECT_NOT_FOUND = 2100000 + 1001 =
     * 2101001.
     */
    public static final int PREFIX = 2100000;

    /**
     * Generic prepare-data code, 2199000, used by the public PrepareDataException constructors
     * that take no code.
     */
    public static final int PREPAREDATA = PREFIX + 99000;

    public static final int DEVICE_NO_SPACE = PREFIX + 1;

    /**
     * Offsets from 1000 cover subject failures: 2101000 is the generic one and 2101001 to 2101036
     * the specific ones, with 1026 to 1030 unassigned.
     */
    public static final int SUBJECT_EXCEPTION = PREFIX + 1000;
    
    public static final int SUBJECT_NOT_FOUND = PREFIX + 1001;

    public static final int SUBJECT_MODEL_NOT_DEFINED_OWNER = PREFIX + 1002;
    
    public static final int SUBJECT_MODEL_NOT_DEFINED = PREFIX + 1003;
    
    public static final int SUBJECT_MODEL_NO_ENTITY_OWNER = PREFIX + 1004;
    
    public static final int SUBJECT_MODEL_NO_ENTITY = PREFIX + 1005;
    
    public static final int SUBJECT_ENTITY_NO_PERMISSION = PREFIX + 1006;
    
    public static final int SUBJECT_MODEL_EXCUTE = PREFIX + 1007;
    
    public static final int SUBJECT_MODEL_NO_PARSE = PREFIX + 1008;
    
    public static final int SUBJECT_DATA_SOURCE = PREFIX + 1009;
    
    public static final int FILE_SIZE_LIMIT = PREFIX + 1010;
    
    public static final int SUBJECT_DATA_SOURCE_DB_CONN_FAIL = PREFIX + 1011;
    
    public static final int SUBJECT_DBCENTER_NO_PERMISSION = PREFIX + 1012;
    
    public static final int SUBJECT_MODEL_ENTITY_DESTROYED = PREFIX + 1013;
    
    public static final int SUBJECT_MODEL_ENTITY_DESTROYED_OWNER = PREFIX + 1014;
    
    public static final int SUBJECT_DBCENTER_OWNER_NO_PERMISSION = PREFIX + 1015;
    
    public static final int SUBJECT_ENTITY_MYSQL_MORE_THAN_61_TABLE = PREFIX + 1016;
    
    public static final int TIMING_PUSH_ENCRYPTED_LICENSE_ERROR = PREFIX + 1017;
    
    public static final int SUBJECT_ENTITY_NOT_SUPPORT_QINGANALYSIS = PREFIX + 1018;
    
    public static final int SUBJECT_DPP_NO_PERMISSION = PREFIX + 1019;
    
    public static final int SUBJECT_DPP_OWNER_NO_PERMISSION = PREFIX + 1020;
    
    public static final int SUBJECT_SUPER_QUERY_MISS_TABLE = PREFIX + 1021;
    
    public static final int SUBJECT_SUPER_QUERY_NO_SCHEMA_PERM = PREFIX + 1022;
    
    public static final int SUBJECT_SUPER_QUERY_NO_SCHEMA_AUTH = PREFIX + 1023;
    
    public static final int SUBJECT_SUPER_QUERY_OWNER_MISS_TABLE = PREFIX + 1024;
    
    public static final int SUBJECT_PREPARE_DATA_REJECT_EXCEPTION = PREFIX + 1025;

    public static final int SUBJECT_DPP_INSTANCE_EXCEPTION = PREFIX + 1031;

    public static final int SUBJECT_DPP_NO_LICENSE = PREFIX + 1032;

    public static final int SUBJECT_DPP_TABLE_EXCEPTION = PREFIX + 1033;

    public static final int SUBJECT_DPP_PERMISSION = PREFIX + 1034;

    public static final int SUBJECT_DPP_ENCRYPTED_LICENSE_ERROR = PREFIX + 1035;

    public static final int SUBJECT_DPP_TABLE_PERMISSION_EXCEPTION = PREFIX + 1036;

    /**
     * Offsets 2000 and 3000 open further blocks, giving 2102000 here and the published range
     * 2103000 to 2103002 below.
     */
    public static final int FORM_API_CALL = PREFIX + 2000;

    public static final int PUBLISHED_EXCEPTION = PREFIX + 3000;

    public static final int PUBLISHED_NOT_EXIST = PREFIX + 3001;

    public static final int PUBLISHED_PUBLISH_DSB_REF_PUBLISH_NOT_EXIST = PREFIX + 3002;

    /**
     * Written as a literal rather than from PREFIX; it equals PREFIX + 6001 and sits next to
     * OUTSIDE_FILTER_EXPIRE_EXCEPTION at 2106002.
     */
    public static final int DSB_NOT_FOUND = 2106001;

    public static final int OUTSIDE_FILTER_EXPIRE_EXCEPTION = 2106002;

    /**
     * Also a literal, so changing PREFIX would leave this, DSB_NOT_FOUND and
     * OUTSIDE_FILTER_EXPIRE_EXCEPTION unchanged.
     */
    public static final int NO_QING_MODELER_LICENSE = 21000008;

}
