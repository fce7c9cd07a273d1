package com.dornemex.abi.dashboard.reference;

import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.dashboard.exception.DashboardException;
import com.dornemex.abi.dashboard.model.ReferenceMap;

import java.sql.SQLException;

/**
 * Saves, updates and deletes the reference content kept with a published dashboard. Each call is
 * keyed by pubTag, the unique id of a dashboard publish; deletePublishedRef also takes the publish
 * id and the item reference id.
 */
public interface IPublishable {
	/**
	 * Save reference
	 * 
	 * @param tag      Dashboard ID
	 * @param pubTag   Dashboard publishing unique ID
	 * @param refMap   Reference definition
	 * @param modelBook Widget configuration file
	 */
	public void savePublishReference(String tag, String pubTag,
			ReferenceMap refMap, ModelBook modelBook)
			throws PersistentModelParseException,
			PersistentModelTooModernException, SQLException, AbstractIntegratedException ;

	/**
	 * Delete the content of a published object
	 */
	public void deletePublishContent(String pubTag) throws AbstractIntegratedException, SQLException;

	/**
	 * Update the reference definition of a published object
	 * 
	 * @param pubTag
	 * @param refMap
	 */
	public void updatePublishedRef(String pubTag, ReferenceMap refMap)
			throws AbstractIntegratedException, SQLException, DashboardException;
	
	/**
	 * 根据发布的item的id，删除item对应的widget配置项
	 * @param pubTag
	 * @param pubId
	 * @param eRefId
	 */
	public void deletePublishedRef(final String pubTag,final String pubId,final String eRefId)throws AbstractIntegratedException, SQLException ;
}
