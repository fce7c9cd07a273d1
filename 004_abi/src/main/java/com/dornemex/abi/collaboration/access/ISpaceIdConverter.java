/*
 * Maps resource ids of one kind to SpaceResourceEntry values that give the owning space, and
 * SpaceAccessStrategy keeps one converter per SpaceResourceEnum. SpaceAccessDecider calls the list
 * form and then filters its result by isExist.
 */
package com.dornemex.abi.collaboration.access;

import com.dornemex.abi.common.exception.AbstractIntegratedException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 交付物ID转换为协同空间ID的接口，使用时也可直接获取其spaceId
 */
public interface ISpaceIdConverter {

    SpaceResourceEntry convert(String resourceId) throws AbstractIntegratedException, SQLException;

    List<SpaceResourceEntry> convert(List<String> resourceIds) throws AbstractIntegratedException, SQLException;

    /**
     * Treats each id as a space id itself, with no lookup. Every entry is marked existing with
     * type SPACE and the id as both space and resource id, in input order.
     */
    class NoOpSpaceIdConverter implements ISpaceIdConverter {

        @Override
        public SpaceResourceEntry convert(String resourceId) {
            return SpaceResourceEntry.exist(resourceId, SpaceResourceEnum.SPACE, resourceId);
        }

        @Override
        public List<SpaceResourceEntry> convert(List<String> resourceIds) {
            List<SpaceResourceEntry> entryList = new ArrayList<>(resourceIds.size());
            for (String resourceId : resourceIds) {
                entryList.add(SpaceResourceEntry.exist(resourceId, SpaceResourceEnum.SPACE, resourceId));
            }
            return entryList;
        }
    }
}
