package com.dornemex.abi.collaboration.model;

/**
 * Constant names are lower case, so valueOf only matches names like "overwrite" exactly.
 */
public enum ImportStrategyType {
    //忽略
    ignore,

    //覆盖
    overwrite,

    //重命名
    rename
}
