/*
 * Maps a resource id to the collaboration space holding it by running one fixed SQL query. The
 * answer is wrapped in a SpaceResourceEntry that records whether the resource was found.
 */
package com.dornemex.abi.collaborationspace.access;

import com.dornemex.abi.collaboration.access.ISpaceIdConverter;
import com.dornemex.abi.collaboration.access.SpaceResourceEntry;
import com.dornemex.abi.collaboration.access.SpaceResourceEnum;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.strategy.ICustomDBStrategy;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 由交付物表查出其所在协同空间ID；sql以交付物ID为唯一参数，查出FSPACEID
 */
public class SpaceIdConverter implements ISpaceIdConverter {

    private final SpaceResourceEnum type;

    private final String sql;

    public SpaceIdConverter(SpaceResourceEnum type, String sql) {
        this.type = type;
        this.sql = sql;
    }

    @Override
    public SpaceResourceEntry convert(String resourceId) throws SQLException {
        // The executor is fetched from the registered DB strategy on each call.
        String spaceId = CustomStrategyRegistrar.getStrategy(ICustomDBStrategy.class).getDBExecutor()
                .query(sql, new Object[] { resourceId }, new ResultHandler<String>() {
                    @Override
                    public String handle(ResultSet rs) throws SQLException {
                        // Only the first row counts. A null FSPACEID reads the same as no row, and
                        // both give notExist.
                        return rs.next() ? rs.getString("FSPACEID") : null;
                    }
                });
        return spaceId == null ? SpaceResourceEntry.notExist(type, resourceId)
                : SpaceResourceEntry.exist(spaceId, type, resourceId);
    }

    @Override
    public List<SpaceResourceEntry> convert(List<String> resourceIds) throws SQLException {
        // Runs one query per id in order, so the result lines up with the input list. Duplicate
        // ids give duplicate entries, and an empty list gives an empty result.
        List<SpaceResourceEntry> entryList = new ArrayList<>(resourceIds.size());
        for (String resourceId : resourceIds) {
            entryList.add(convert(resourceId));
        }
        return entryList;
    }
}
