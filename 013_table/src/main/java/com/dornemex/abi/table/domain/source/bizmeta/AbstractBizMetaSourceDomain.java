/*
 * Common base type for the business-metadata domains held in SourceDomainFactory's registry.
 */
package com.dornemex.abi.table.domain.source.bizmeta;

import com.dornemex.abi.table.domain.source.AbstractDataSourceDomain;

public abstract class AbstractBizMetaSourceDomain extends AbstractDataSourceDomain {

}
