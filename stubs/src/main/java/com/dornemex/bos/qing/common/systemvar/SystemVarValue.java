// Stand-in for the host data warehouse's system variable value (com.dornemex.bos.qing.common.systemvar).
package com.dornemex.bos.qing.common.systemvar;

public class SystemVarValue {

    private final Object value;

    public SystemVarValue(Object value) {
        this.value = value;
    }
}
