/*
 * Static holder for the IMacroExecutor that the handler factory hands to every new handler;
 * register it before creating handlers.
 */
package com.dornemex.abi.data.domain.macro;

public class RuntimeMacroRegister {

    private static IMacroExecutor macroExecutor;

    public static void registMacroExecutor(IMacroExecutor macroExecutor) {
        RuntimeMacroRegister.macroExecutor = macroExecutor;
    }

    public static IMacroExecutor getMacroExecutor() {
        return macroExecutor;
    }
}
