/*
 * Fills user names onto list items in one batch: it maps each item to a target, collects the user
 * ids, resolves all names with a single call to IntegratedHelper.getUserNamesByUserIds, and then
 * writes the names back onto the targets.
 */
package com.dornemex.abi.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class UserNameUtil {

    /**
     * Overload for lists whose items carry the user id and name themselves, using the identity
     * mapping.
     */
    public static <T> void fixUserNameByUserId(List<T> list, Function<T, String> getUserId,
            BiConsumer<T, String> setUserName) {
        fixUserNameByUserId(list, t -> t, getUserId, setUserName);
    }


    public static <T, R> void fixUserNameByUserId(List<T> list, Function<T, R> map, Function<R, String> getUserId,
            BiConsumer<R, String> setUserName) {
        // A null or empty list returns without calling the name lookup.
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        List<String> allUserIds = new ArrayList<>(list.size());
        List<R> mapList = new ArrayList<>(list.size());

        // Null items and items that map to null are skipped entirely. A target with an empty user
        // id is still kept for the write-back, but its id is not sent to the lookup.
        for (T t : list) {
            if (null == t) {
                continue;
            }
            R r = map.apply(t);
            if (null == r) {
                continue;
            }
            mapList.add(r);
            String userId = getUserId.apply(r);
            if (StringUtils.isNotEmpty(userId)) {
                allUserIds.add(userId);
            }
        }

        // Duplicate ids are passed through as collected; one call serves the whole list.
        Map<String, String> userNamesByUserIds = IntegratedHelper.getUserNamesByUserIds(allUserIds);

        // Each target gets whatever the returned map holds for its id, and null when the map has
        // no entry. For example, with ids u1, u2 and only u1 resolved, the second target's name is
        // set to null.
        for (R r : mapList) {
            setUserName.accept(r, userNamesByUserIds.get(getUserId.apply(r)));
        }

    }

}
