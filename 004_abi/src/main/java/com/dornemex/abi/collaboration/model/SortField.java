/*
 * Enumerates the fields available for sorting, as plain named constants.
 */
package com.dornemex.abi.collaboration.model;

public enum SortField {
    //创建时间排序
    FCREATETIME,

    //名字排序
    FNAME
}
