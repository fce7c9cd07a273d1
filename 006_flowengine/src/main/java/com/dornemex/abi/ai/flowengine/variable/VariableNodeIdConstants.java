/*
 * Defines three public String constants naming variable node ids for the system, environment and
 * conversation scopes; there is no behaviour.
 */
package com.dornemex.abi.ai.flowengine.variable;

public class VariableNodeIdConstants {

    public static final String SYSTEM_VARIABLE_NODE_ID = "sys";

    public static final String ENVIRONMENT_VARIABLE_NODE_ID = "env";

    public static final String CONVERSATION_VARIABLE_NODE_ID = "conversation";

}
