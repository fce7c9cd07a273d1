/*
 * Abstract data source domain base that adds no members to its parent.
 */
package com.dornemex.abi.data.domain.source.bizmeta;

import com.dornemex.abi.data.domain.source.AbstractDataSourceDomain;

public abstract class AbstractBizMetaSourceDomain extends AbstractDataSourceDomain {
}
