/*
 * Declares an empty abstract subtype of AbstractSingleDataSourceVisitor with no added members.
 */
package com.dornemex.abi.data.domain.visitor;

import com.dornemex.abi.datasource.spec.AbstractSingleDataSourceVisitor;

public abstract class AbstractEntityJoinDirectModelDataSourceVisitor extends
		AbstractSingleDataSourceVisitor {

}
