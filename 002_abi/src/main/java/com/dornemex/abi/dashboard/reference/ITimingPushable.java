package com.dornemex.abi.dashboard.reference;

import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.dashboard.model.ReferenceMap;

import java.sql.SQLException;

/**
 * Stores, changes and removes the reference definitions behind a scheduled push. Each call carries
 * an int timingPushType alongside the tag. Save starts from the reference model taken at design
 * time. Update and delete are keyed by pubTag, and delete takes the whole ReferenceMap despite the
 * refId name.
 */
public interface ITimingPushable {

	/**
	 * Save the reference model (definition) retrieved from design time
	 * @param timingPushTag
	 * @param publishId
	 * @param timingPushType
	 * @param refMap
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 * @throws PersistentModelParseException
	 * @throws PersistentModelTooModernException
	 */
	public void saveTimingPushReference(String timingPushTag, String publishId,int timingPushType,ReferenceMap refMap)throws AbstractIntegratedException, SQLException,  PersistentModelParseException, PersistentModelTooModernException ;

	/**
	 * Modify the scheduled push task information
	 * @param pubTag
	 * @param timingPushType
	 * @param refMap
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 * @throws com.dornemex.abi.dashboard.exception.PersistentModelParseException
	 */
	public void updateTimingPushReference(String pubTag,int timingPushType,ReferenceMap refMap)throws AbstractIntegratedException, SQLException, com.dornemex.abi.dashboard.exception.PersistentModelParseException ;

	/**
	 * Delete scheduled push task information
	 * @param pubTag
	 * @param refId
	 * @param timingPushType
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public void deleteTimingPushReference(String pubTag, final ReferenceMap refId, int timingPushType)throws AbstractIntegratedException, SQLException ;

}
