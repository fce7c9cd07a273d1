// Stand-in for the host platform's product and environment information written into export
// packages: the product is this server ("abi"), the account comes from the user context, the
// server from the JVM; this host knows no other product, so a product name maps to itself.
package com.dornemex.bos.qing.imexport;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.imexport.model.Environment;
import com.dornemex.abi.imexport.strategy.IQHFStrategy;

public class QHFStrategyStandIn implements IQHFStrategy {

    @Override
    public void assignProductValue(Environment environment) {
        environment.getProduct().setName("abi");
        environment.getProduct().setVersion("1.0");
    }

    @Override
    public void assignEnvironmentValue(Environment originalEnvironment, UserContext userContext) {
        assignProductValue(originalEnvironment);
        if (userContext != null) {
            originalEnvironment.getAccount().setId(userContext.getAccountId());
            originalEnvironment.getAccount().setName(userContext.getAccountId());
        }
        originalEnvironment.getServer().setServerOS(System.getProperty("os.name"));
        originalEnvironment.getServer().setServerOSVersion(System.getProperty("os.version"));
    }

    @Override
    public String getProductName(String productName) {
        return productName;
    }
}
