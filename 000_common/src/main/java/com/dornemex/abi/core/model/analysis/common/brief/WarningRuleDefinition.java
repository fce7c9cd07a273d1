package com.dornemex.abi.core.model.analysis.common.brief;

public class WarningRuleDefinition {
}
