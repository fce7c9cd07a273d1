package com.dornemex.abi.dashboard.reference;

import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.dashboard.model.ReferenceMap;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.preparedata.exception.PrepareDataException;
import com.dornemex.abi.publish.model.PublishPO;

import java.io.IOException;
import java.sql.SQLException;

/**To build the PubQS file required for the published widget**/
public interface IPublishPrepareDataable{
	/**Construct the tag based on the tag used when making the PS/QS file**/
	public String getPublishPrepareDataTag(String prepareTag, String eRefId, String pubCarryDataTag)throws AbstractIntegratedException, SQLException;
	/**Construct the PubQS object required in the widget**/
	public void createPublishedCarryDataDataSource(String pubCarryDataTag,PublishPO publishPO,ReferenceMap refMap) throws PrepareDataException, ModelParseException, AbstractIntegratedException, SQLException, IOException;
}
