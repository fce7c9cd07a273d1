/*
 * Callback that receives a user, a LinkageContext and design-time entities and collects linkage
 * form information into that context.
 */
package com.dornemex.abi.linkage;

import com.dornemex.abi.common.cache.LinkageContext;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.model.designtime.AbstractEntity;

import java.util.List;

public interface ILinkageSourceSupporter {
	void collectLinkageFormInfo(UserContext userContext, LinkageContext linkageContext, List<AbstractEntity> entities);
}
