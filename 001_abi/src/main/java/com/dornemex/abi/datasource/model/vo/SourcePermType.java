package com.dornemex.abi.datasource.model.vo;

/**
 * Visibility of a data source; each constant's comment says who may see it.
 */
public enum SourcePermType {
    PRIVATE,  // 仅自己可见
    PUBLIC,   // 任何人可见
    SHARED    // 共享用户可见
}
