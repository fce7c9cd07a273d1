/*
 * Supplies the preset user ID and that user's role ID as a custom strategy.
 */
package com.dornemex.abi.preset.strategy;

import com.dornemex.abi.common.strategy.ICustomStrategy;

public interface IQingUserStrategy  extends ICustomStrategy {
    /**
     * 获取预置用户ID
     *
     * @return 获取用户ID
     */
    String getPresetUserId();

    /**
     * 获取预置用户角色Id
     *
     * @return 获取用户角色ID
     */
    String getPresetRoleId();



}
