package com.dornemex.abi.subject.exception;

/**
 * 分析主题目录相关错误码
 */
class SubjectDirectoryErrorCode {

    /** 目录同名（同一上级目录下） */
    static final int DUPLICATE_NAME = 1020001;

    /** 目录不存在 */
    static final int NOT_FOUND = 1020002;

    /** 目录下存在关联的分析主题 */
    static final int HAS_SUBJECTS = 1020003;

    /** 目录树深度超出限制 */
    static final int DEPTH_EXCEEDED = 1020004;

    /** 上级目录无效 */
    static final int INVALID_PARENT = 1020005;

    /** 程序异常 */
    static final int PROGRAM_EXCEPTION = 1029000;
}
