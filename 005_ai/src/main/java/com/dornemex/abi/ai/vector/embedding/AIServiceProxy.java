/*
 * Forwards a synchronous call to the platform's dispatched business service "ai"/"aicc",
 * AiccService.syncService, passing the context, service number and parameter string, and returns
 * its result as a string map.
 */
package com.dornemex.abi.ai.vector.embedding;

import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;

public class AIServiceProxy {

    private AIServiceProxy(){
    }

    @SuppressWarnings("unchecked")
    public static Map<String,String> invokeAICCService(Map<String,String> context,
                                                       String serviceNumber, String paramStr){
        return (Map<String, String>) DispatchServiceHelper.invokeBizService("ai", "aicc",
                "AiccService", "syncService", new Object[]{context, serviceNumber, paramStr});
    }
}
