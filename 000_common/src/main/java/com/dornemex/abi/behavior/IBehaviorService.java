package com.dornemex.abi.behavior;

/**
 * 记录用户行为的服务（见 BehaviorService）
 */
public interface IBehaviorService {
}
