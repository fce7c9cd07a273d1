package com.dornemex.abi.subject;

/**
 * 主题建模的服务入口
 */
public class SubjectModelingService extends AbstractSubjectModelingService {
}
