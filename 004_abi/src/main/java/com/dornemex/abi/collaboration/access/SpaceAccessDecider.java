/*
 * Decides one CheckSpacePermit and reads the first method argument as a string map. It may first
 * verify a portal space id, then extracts resource ids with the strategy's extractor and converts
 * them with the converter registered for the annotation type. For every existing entry it checks
 * space access, roles and permits through SpaceAccessUtil. On grant it writes the resolved space
 * id back into the same map under RESOLVED_SPACE_ID_KEY, so the handler can read it with
 * getResolvedSpaceId.
 */
package com.dornemex.abi.collaboration.access;

import com.dornemex.abi.access.AccessContext;
import com.dornemex.abi.access.AccessResult;
import com.dornemex.abi.access.IAccessDecider;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 空间权限校验鉴权
 */
public class SpaceAccessDecider implements IAccessDecider<CheckSpacePermit> {

    public Class<CheckSpacePermit> getAnnotationClass() {
        return CheckSpacePermit.class;
    }

    @Override
    public AccessResult decide(CheckSpacePermit annotation, AccessContext context) {
        Map<String, String> params = (Map<String, String>) context.getParams()[0];
        String spaceFacadeSpaceId = params.get("spaceFacadeSpaceId");
        // A non-empty spaceFacadeSpaceId means that space must pass verifySpace before any
        // resource is looked at.
        boolean priorityCheckSpace = StringUtils.isNotEmpty(spaceFacadeSpaceId);
        String userId = context.getUserContext().getUserId();
        if (priorityCheckSpace) {
            // 优先校验门户中传入的空间ID，而非单个交付物中的空间ID
            AccessResult accessResult = SpaceAccessUtil.verifySpace(userId, spaceFacadeSpaceId);
            if (accessResult.isDenied()) {
                return accessResult;
            }
        }
        List<String> resourceIds = SpaceAccessUtil.extractResourceIds(annotation, context);
        // When no ids are found, skipIfAbsent turns this into an abstain with code 0; otherwise it
        // is a deny with 3371001.
        if (CollectionUtils.isEmpty(resourceIds)) {
            if (annotation.skipIfAbsent()) {
                return AccessResult.abstain(0, "Check permits skipped, resourceId is empty.");
            } else {
                return AccessResult.deny(3371001, "Check permits failed, resourceId is empty.");
            }
        }
        List<SpaceResourceEntry> spaceResourceEntries;
        try {
            spaceResourceEntries = SpaceAccessUtil.convertToSpaceResourceEntries(resourceIds, annotation.type());
        } catch (AbstractIntegratedException | SQLException e) {
            return AccessResult.deny(3371001, "Failed to query space.");
        }
        List<SpaceResourceEntry> existSpaceResourceEntries = filterExistSpaceResourceEntries(spaceResourceEntries);
        if (CollectionUtils.isEmpty(existSpaceResourceEntries)) {
            if (annotation.skipIfAbsent()) {
                return AccessResult.abstain(0, "Check permits skipped, resource not exist.");
            }
            // Ids were found but none exists, so the deny carries the resource type's name, for
            // example THEME, as its message.
            return AccessResult.deny(3371004, annotation.type().name());
        }
        String[] needRoles = annotation.needRoles();
        String[] needPermits = annotation.needPermits();
        for (SpaceResourceEntry spaceEntry : existSpaceResourceEntries) {
            String spaceId = spaceEntry.getSpaceId();
            if (StringUtils.isEmpty(spaceId)) {
                // An existing entry without a space id is logged and passed over; later entries
                // are still checked.
                LogUtil.warn(String.format("Check permission skipped, entry is %s", spaceEntry));
                continue;
            }
            // The portal space was verified above, so an entry resolving to that same space only
            // needs the role and permit checks.
            if (!priorityCheckSpace || !spaceId.equals(spaceFacadeSpaceId)) {
                // 优先空间已经校验过了，不再校验
                AccessResult accessResult = SpaceAccessUtil.verifySpace(userId, spaceId);
                if (accessResult.isDenied()) {
                    return accessResult;
                }
            }
            // Roles are checked before permits; either failing denies with the annotation's
            // errorCode and the space id.
            if (!SpaceAccessUtil.hasRole(userId, spaceId, needRoles)) {
                return AccessResult.deny(annotation.errorCode(), "forbidden.", spaceId);
            }
            if (!SpaceAccessUtil.hasPermission(userId, spaceId, needPermits)) {
                return AccessResult.deny(annotation.errorCode(), "forbidden.", spaceId);
            }
        }
        if (!existSpaceResourceEntries.isEmpty()) {
            // Only the first existing entry's space id is stored, even when the resources map to
            // several spaces; an empty id stores nothing.
            String resolvedSpaceId = existSpaceResourceEntries.get(0).getSpaceId();
            if (StringUtils.isNotEmpty(resolvedSpaceId)) {
                params.put(SpaceAccessUtil.RESOLVED_SPACE_ID_KEY, resolvedSpaceId);
            }
        }
        return AccessResult.grant();
    }

    /**
     * Keeps entries whose isExist is true, in their original order.
     */
    private List<SpaceResourceEntry> filterExistSpaceResourceEntries(List<SpaceResourceEntry> spaceResourceEntries) {
        List<SpaceResourceEntry> existSpaceResourceEntries = new ArrayList<>(spaceResourceEntries.size());
        for (SpaceResourceEntry entry : spaceResourceEntries) {
            if (entry.isExist()) {
                existSpaceResourceEntries.add(entry);
            }
        }
        return existSpaceResourceEntries;
    }

}
