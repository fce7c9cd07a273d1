package com.dornemex.abi.ai.recall.domain.support;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.systemvar.SystemVarType;
import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.common.systemvar.SystemVarValue;

/**
 * {@code UserContext}（abi-common）→ {@code QingContext}（bos-qing-common）的单向转换器。
 * <p>
 * sessionID / accountId / tenantId / userAgent 直接映射；SystemVar 按 {@link SystemVarType#name()}
 * 在 Qing 侧查找同名枚举，找不到则跳过（不抛异常）。
 */
public final class QingContextConverter {

    private QingContextConverter() {
    }

    /**
     * 便捷入口：从当前线程的 {@code UserContext} 取出并转换为 {@code QingContext}。
     * 当前线程未绑定 UserContext 时返回 {@code null}。
     */
    public static QingContext fromCurrentUser() {
        // Unlike fromUserContext, this returns null instead of throwing when the thread has no
        // context.
        UserContext user = UserContext.getCurrent();
        if (user == null) {
            return null;
        }
        return fromUserContext(user);
    }

    /**
     * 核心转换：{@code UserContext} → {@code QingContext}。
     *
     * @param user ABI 用户上下文，不能为 {@code null}
     * @return 填充后的 {@code QingContext}
     * @throws IllegalArgumentException 入参为 {@code null}
     */
    public static QingContext fromUserContext(UserContext user) {
        if (user == null) {
            throw new IllegalArgumentException("UserContext 不能为 null");
        }
        QingContext qing = new QingContext();

        // 标识类字段：一对一直接 set
        qing.setSessionID(user.getSessionID());
        qing.setAccountId(user.getAccountId());
        qing.setTenantId(user.getTenantId());
        qing.setUserAgent(user.getUserAgent());

        // SystemVar：按枚举名查找 Qing 侧等价枚举；找不到跳过
        for (SystemVarType abiType : user.getSupportedSystemVarTypes()) {
            try {
                // valueOf throws IllegalArgumentException when the name has no Qing counterpart.
                // The catch below also swallows any IllegalArgumentException from getSystemVar or
                // addSystemVar, skipping only that variable.
                com.dornemex.bos.qing.common.systemvar.SystemVarType qingType =
                        com.dornemex.bos.qing.common.systemvar.SystemVarType.valueOf(abiType.name());
                Object value = user.getSystemVar(abiType);
                // Null values are never copied into the Qing context.
                if (value != null) {
                    qing.addSystemVar(qingType, new SystemVarValue(value));
                }
            } catch (IllegalArgumentException e) {
                // Qing 侧缺失该枚举值，跳过
            }
        }

        return qing;
    }
}
