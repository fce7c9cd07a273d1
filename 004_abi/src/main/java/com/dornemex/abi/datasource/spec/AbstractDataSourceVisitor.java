/*
 * Base visitor that holds an IMetaVisitor.SepcialSourceType through a plain getter and setter and
 * leaves the data and field-existence checks to subclasses.
 */
package com.dornemex.abi.datasource.spec;

import java.util.Collection;

public abstract class AbstractDataSourceVisitor implements IDataSourceVisitor {
	
	private IMetaVisitor.SepcialSourceType _sepcialSourceType;

	public abstract boolean hasData();

	public abstract boolean isFieldsExisted(Collection<String> searchFields);

	public IMetaVisitor.SepcialSourceType getSepcialSourceType() {
		return _sepcialSourceType;
	}
	
	public void setSepcialSourceType(IMetaVisitor.SepcialSourceType sepcialSourceType) {
		_sepcialSourceType = sepcialSourceType;
	}
}
