/*
 * Holds the integer codes carried by the exceptions. Each failure code is PREFIX (5000000) plus a
 * group offset: 1xxxx for login, 2xxxx for token and SSO checks, and 5xxxx for application design.
 * So LOGIN_ERROR is 5010001 and PUBLISH_NOT_FOUND is 5050008.
 */
package com.dornemex.abi.lightapp.exception;

public class ErrorCode {

  /**
   * SUCCESS is not prefixed, so it cannot collide with failure codes, which all lie above 5000000.
   */
  public static final int SUCCESS = 200;


  /**
   * Private, so outside code only ever sees the summed values.
   */
  private static final int PREFIX = 5000000;

  // 登录异常
  public static final int LOGIN_ERROR = PREFIX + 10001;

  // token验证
  public static final int TOKEN_PARAM_ERROR = PREFIX + 20001;
  public static final int TOKEN_INVALID = PREFIX + 20002;
  public static final int TOKEN_APP_ID_NOT_FOUNT = PREFIX + 20003;
  public static final int TOKEN_SIGN_ERROR = PREFIX + 20004;
  public static final int TOKEN_ILLEGAL_TIMESTAMP_ERROR = PREFIX + 20005;
  public static final int TOKEN_USER_INDENTITY_ERROR = PREFIX + 20006;
  /**
   * This is 5020010, the code used by TokenException's message-only and cause-only constructors.
   */
  public static final int TOKEN_UNKNOWN = PREFIX + 20010;
  public static final int APPID_VALIDATE_EXCEPTION = PREFIX + 20011;
  public static final int SSO_REQUEST_FAILED= PREFIX + 20012;
  

  // 应用设计异常
  public static final int PROGRAM_EXCEPTION = PREFIX + 50001;
  public static final int ILLEGAL_ARGUMENT = PREFIX + 50002;
  public static final int ANALYSIS_NAME_EXIST = PREFIX + 50003;
  public static final int DIRECTORY_NAME_EXIST = PREFIX + 50004;
  public static final int MODEL_PARSE = PREFIX + 50006;
  public static final int ANALYSIS_NOT_FOUND = PREFIX + 50007;
  public static final int PUBLISH_NOT_FOUND = PREFIX + 50008; 
  public static final int TIME_EXPIRE= PREFIX + 50009;
  public static final int ILLEGAL_PERMISSION = PREFIX + 50010;
  public static final int ANALYSIS_NOT_EMPTY = PREFIX + 50011;
  public static final int DIRECTORY_NAME_TO_LONG = PREFIX + 50012;
}
