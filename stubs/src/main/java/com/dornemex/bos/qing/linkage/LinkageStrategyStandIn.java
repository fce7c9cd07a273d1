// Stand-in for the host platform's linkage to business forms: the host's business forms aren't
// here, so no business metadata has a display name (no link targets). The linked foreign-key
// members are kept in memory under a generated key until they are deleted.
package com.dornemex.bos.qing.linkage;

import com.dornemex.abi.common.strategy.linkage.ILinkageStrategy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LinkageStrategyStandIn implements ILinkageStrategy {

    private final Map<String, Set<Object>> storedMembers = new ConcurrentHashMap<>();

    @Override
    public String storeLinkageForeignKeys(Set<Object> members, String foreignKeyMetaFieldFullName, String bizUiId,
            String tag) {
        String key = UUID.randomUUID().toString();
        storedMembers.put(key, new HashSet<>(members));
        return key;
    }

    @Override
    public String storeLinkageForeignKeysForDetailData(Set<Object> members, String metaFieldFullName, String bizUiId,
            String tag) {
        return storeLinkageForeignKeys(members, metaFieldFullName, bizUiId, tag);
    }

    @Override
    public void deleteLinkageForeignKeys(String foreignKeyMembersCachedId) {
        storedMembers.remove(foreignKeyMembersCachedId);
    }

    @Override
    public List<String> getDisplayNameByBizUiId(List<String> bizUiIds, String tag) {
        return new ArrayList<>();
    }
}
