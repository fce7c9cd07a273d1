/*
 * Shared constants for the light app: the login key, page paths, reserved datacenter and directory
 * ids, view-scope flags, the agreement refusal code and separators.
 */
package com.dornemex.abi.lightapp.constant;

import java.util.Date;

/**
 * ERROR_HTML ends with errorCode= so callers append the code directly, as in ERROR_HTML + "500".
 * DISAGREED_AGREEMENT is compared in ConfigController to decide whether to log the user out.
 */
public class Constant {
    //企业登录标识
    public static final String QING_CODE = "qingCode";
    
    //错误页标准路径
    public static final String ERROR_HTML = "/qing-lightapp/error.html?errorCode=";
    
    //免登跳转页面
    public static final String SSO_REDIRECT_HTML = "/qing-lightapp/sso-redirect.html";
    
    //首页
    public static final String HOME_PAGE_HTML = "/qing-lightapp/index.html";
    
    //演示数据的datacenter ID
    public static final long DEMO_DATACENTER_ID = 1L;
    
    //其他来源的数据
    public static final long OTHER_DATACENTER_ID = 2L;

    //连接诸如publishUUID的分隔符
    public static final String SPLIT_STR = new String(new byte[] { 1 });

    //默认的用户资料最后更新时间
    public static final Date DEFAULT_UPDATE_TIME = new Date(1577808000000L);//2020年1月1日
    
	// 销售智能环境包记录的推送目录ID
	public static final long PUSH_DIRECTORY_ID = -1L;

	//--------------查看自己分析回溯的状态标识定义 begin-------------//
	/** 查看自己的分析的状态 */
	public static final String VIEW_SELF = "self";
	/** 查看别人的分析的状态 */
	public static final String VIEW_OTHER = "other";
    /** 查看所有的分析的状态 */
	public static final String VIEW_ALL = "all";
	//--------------查看自己分析回溯的状态标识定义 end-------------//

	public static final String DISAGREED_AGREEMENT = "0";

	//----------自定义排序分隔符--------//
	public static final String ORDERMAP_CONNECTOR = "_";

}
