package com.dornemex.abi.data.model.runtime.compare.entityfilter;

/**
 * 返回的NODE的组成
 *
 */
public interface IEntityFilter {

}
