// Stand-in for the host data warehouse's system variable types (com.dornemex.bos.qing.common.systemvar):
// the variables of the project's own SystemVarType that its callers name.
package com.dornemex.bos.qing.common.systemvar;

public enum SystemVarType {
    USER_NAME,
    ORG_ID,
    ORG_NAME
}
