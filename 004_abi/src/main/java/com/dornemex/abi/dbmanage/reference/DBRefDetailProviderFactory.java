/*
 * Keeps a static registry from each RefFromType to a provider class. Providers register once
 * through regist, and getDBRefDetailProvider builds a new provider on each call with the user
 * context, DB executor and transaction already set.
 */
package com.dornemex.abi.dbmanage.reference;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.dbmanage.model.RefFromType;

import java.util.HashMap;
import java.util.Map;

/**
 * 查询数据库的模型，业务模型，数据表各自的实现类工厂
 */
public class DBRefDetailProviderFactory {
    private static Map<RefFromType, Class<? extends IProviderDBRefDetail>> providerClassMap = new HashMap<>();

    private DBRefDetailProviderFactory() {
    }

    /**
     * 注册DBRefDetailProvider<br>
     * 
     * @param refFromType
     * @param serviceClass
     */
    public static synchronized void regist(RefFromType refFromType,
            Class<? extends IProviderDBRefDetail> serviceClass) {
        // A second class for the same type throws, so the first registration is never silently
        // replaced.
        if (providerClassMap.containsKey(refFromType)) {
            throw new RuntimeException("something is wrong");
        }
        providerClassMap.put(refFromType, serviceClass);
    }

    /**
     * 根据类型，返回对应的DBRefDetailProvider的实例信息<br>
     * 
     * @param refFromType
     * @param dbExecutor
     * @param tx
     * @param userContext
     * @return
     * @throws InstantiationException
     * @throws IllegalAccessException
     */
    public static final IProviderDBRefDetail getDBRefDetailProvider(
            final RefFromType refFromType, final IDBExecutor dbExecutor, final ITransactionManagement tx,
            final UserContext userContext) throws InstantiationException, IllegalAccessException {
        // A null type and a type with no registered class both return null rather than throwing,
        // so callers must check the result.
        if (refFromType == null) {
            return null;
        }
        Class<? extends IProviderDBRefDetail> clazz = providerClassMap.get(refFromType);
        if (clazz == null) {
            return null;
        }
        // The registered class needs an accessible no-argument constructor for newInstance.
        IProviderDBRefDetail instance = clazz.newInstance();
        instance.setUserContext(userContext);
        instance.setDBExecutor(dbExecutor);
        instance.setTx(tx);
        return instance;
    }
}
