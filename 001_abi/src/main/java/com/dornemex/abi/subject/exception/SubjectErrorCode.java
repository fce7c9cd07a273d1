package com.dornemex.abi.subject.exception;

/**
 * 分析主题相关错误码
 */
class SubjectErrorCode {

    /** 同名冲突 */
    static final int DUPLICATE_NAME = 1010001;

    /** 主题不存在 */
    static final int NOT_FOUND = 1010002;

    /** 程序异常 */
    static final int PROGRAM_EXCEPTION = 1019000;
}
