/*
 * Contract for browsing the stored procedures of a source: one call returns them as an
 * AbstractNode, the other lists the parameters of a named procedure.
 */
package com.dornemex.abi.data.domain.source.db;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.StoredProcedureParameter;
import com.dornemex.abi.data.model.vo.AbstractNode;

import java.util.List;

public interface IStoredProcedure {
	AbstractNode getStoredProcedures(UserContext context, AbstractSource dbSource) throws AbstractSourceException;
	List<StoredProcedureParameter> getStoredProcedureParameters(UserContext context, AbstractSource dbSource, String procedureName) 
		throws AbstractSourceException;	
}
