// Stand-in for the host platform's user service (kd.bos.servicehelper.user). The host's user
// directory isn't here: a user is known by the id the sign-in stand-in gives, which is also its
// name, and no user has an avatar image.
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserServiceHelper {

    private UserServiceHelper() {
    }

    public static Map<String, Object> getUserInfoByID(long userId) {
        Map<String, Object> userInfo = new HashMap<String, Object>();
        userInfo.put("id", userId);
        userInfo.put("name", String.valueOf(userId));
        return userInfo;
    }

    /**
     * Avatar paths by user id; users without an avatar are left out.
     */
    public static Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean fullPath) {
        return new HashMap<Long, String>();
    }
}
