/*
 * Looks up a collaboration space by id through a DAO built on the registered DB strategy's
 * executor. It returns the space's creator id, or null when the DAO finds no space.
 */
package com.dornemex.abi.common.strategy.collaboration;

import com.dornemex.abi.collaborationspace.dao.CollaborationSpaceDao;
import com.dornemex.abi.collaborationspace.model.CollaborationSpacePO;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.strategy.ICustomDBStrategy;

/**
 * Reads the space creator from the collaboration spaces in the repository.
 */
public class CollaborationStrategyImpl implements ICollaborationStrategy {

    @Override
    public String getSpaceCreator(String spaceId) throws Exception {
        ICustomDBStrategy dbStrategy = CustomStrategyRegistrar.getStrategy(ICustomDBStrategy.class);
        // A new DAO is made on every call, and any lookup error propagates as the declared
        // Exception.
        CollaborationSpacePO spacePO = new CollaborationSpaceDao(dbStrategy.getDBExecutor()).queryCollaborationSpace(spaceId);
        return spacePO == null ? null : spacePO.getCreatorId();
    }
}
