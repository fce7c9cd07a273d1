/*
 * Contract for reference handlers that collect second-publish information for a published
 * reference into a string parameter map.
 */
package com.dornemex.abi.dashboard.reference;

import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.dashboard.model.ReferenceMap;

import java.sql.SQLException;
import java.util.Map;

public interface ISecondPublishable{
	
	public void collectSecondPublishInfo(ReferenceMap publishMap,Map<String,String> params)throws AbstractIntegratedException, SQLException;
	
}
