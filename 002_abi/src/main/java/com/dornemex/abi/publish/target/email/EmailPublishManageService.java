package com.dornemex.abi.publish.target.email;

/**
 * 邮件发布管理的服务入口
 */
public class EmailPublishManageService extends AbstractEmailManageService {
}
