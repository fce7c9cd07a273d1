/*
 * Integer error codes for the lapp push target, each built as a fixed prefix plus a small offset,
 * so EXECUTE_SQL_ERROR is 4300000 + 101 = 4300101. The exception classes in this package pass
 * these values to their constructors, and several use a fixed code by default.
 */
package com.dornemex.abi.publish.target.lapp.exception;

public class ErrorCode {
    private static final int PREFIX = 4300000; // lapp 的错误码前缀

    /**
     * At 4300999 this sits apart from the 101 to 115 offsets of the specific codes, and
     * LappException falls back to it when given only a cause.
     */
    public static final int LAPP_YZJPUSH_ERROR = PREFIX + 999; // lapp 定时推送

    public static final int EXECUTE_SQL_ERROR = PREFIX + 101; // 执行sql异常
    
    public static final int YZJ_SCHEDULE_ERROR = PREFIX+102; //运行定时任务错误
    
    public static final int SEND_MESSAGE_ERROR = PREFIX+103; //发送消息错误
    
    public static final int FAILED_TO_SEND_REQUEST = PREFIX + 104; // 发送请求错误
    
    public static final int FAILED_TO_GET_SERVICE_URL = PREFIX + 105; // 获取服务的url错误
    
    public static final int FAILED_TO_CONNECT_TO_NETWORK = PREFIX + 106; // 网络错误
    
    public static final int UNKNOW_PUSH_TARGET = PREFIX + 107; // 未知的推送目标
    
    public static final int SCHEDULE_TIME_NO_ENOUGH = PREFIX+108; //定时任务的下次执行时间小于当前时间
    
    public static final int PUSH_CONFIG_NOT_FOUND = PREFIX+109; // 定时推送配置没有找到
    
    /**
     * Offsets 106 and 110 are both network codes; NetworkErrorException always uses 110.
     */
    public static final int NETWORK_ERROR = PREFIX+110; //网络错误
    
    public static final int OOS_CONFIG_NOT_FOUND = PREFIX+111; //OOS配置没有找到
    
    public static final int LAPP_WARNINGRULE_UNMATCHED = PREFIX+112; //预警通知没有匹配规则
    
    public static final int LAPP_USER_ID_NOT_FOUND = PREFIX+113; //查询用户id异常
    
    public static final int LAPP_YZJPUSH_PART_ERROR = PREFIX + 114; // lapp 定时推送部分失败
    
    public static final int LAPP_YZJPUSH_ALL_ERROR = PREFIX + 115; // lapp 定时推送全部失败
    
	
}
