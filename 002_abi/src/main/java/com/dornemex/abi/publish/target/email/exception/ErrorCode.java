/*
 * Package-private error-code table for this exception package: each code is a fixed base plus a
 * small offset, and only classes in the same package can name them.
 */
package com.dornemex.abi.publish.target.email.exception;

/**
 * emailPush模块错误码
 */
class ErrorCode {

    /**
     * Base 2314000; offsets 101 to 109 give 2314101 through 2314109.
     */
    private static final int PREFIX = 2314000;
    /**
     * Offset 999 sits apart from the 101-109 run, giving 2314999.
     */
    public static final int PUBLISH_MAIL_MANAGE = PREFIX + 999;
    public static final int NOT_FOUND_EMAILSENDER = PREFIX + 101;
    public static final int NOT_FOUND_EMAILCONTENT = PREFIX + 102;
    public static final int SEND_EMAILS = PREFIX + 103;
    public static final int SEND_EMAILS_SENDER = PREFIX + 104;
    public static final int SEND_EMAILS_INVALIDRECEIVERS = PREFIX + 105;
    public static final int UPDATE_SCHEDULE_SWITCH_EXCEPTION = PREFIX + 106;
    public static final int NOT_FOUND_EMAILCONFIG = PREFIX + 107;
    public static final int SEND_EMAIL_ERROR = PREFIX + 108;
    public static final int WARNINGRULE_UNMATCHED = PREFIX + 109;
}
