/*
 * Drives the business lock endpoint through a running test server, calling it under different user
 * ids. Each test locks a fresh random UUID, so the two tests never share lock state. One test
 * takes a lock through acquire, a losing acquire by a second user, renew, a release by a
 * non-holder, a release by the holder and a reacquire. The other takes an explicit lock and then
 * checks that an unknown bizType comes back with an error message and no data.
 */
package com.dornemex.abi.lock;

import com.alibaba.fastjson.JSONObject;
import com.dornemex.abi.server.TestServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BizLockServiceTest {

    private static final String LOCK = "/abi/bizLock.do";

    @BeforeAll
    static void start() throws Exception {
        // ABIMangerInitializeService registers /abi/bizLock.do at the start.
        TestServer.start();
    }

    /**
     * Sends one lock request as the given user, always with bizType editResource. The id is also
     * passed as a one-element JSON array in bizIds, built by concatenation, so it must contain no
     * quote characters; UUIDs contain none.
     */
    private static JSONObject lock(String user, String method, String bizId) throws Exception {
        return TestServer.callJson(user, LOCK, Map.of("method", method, "bizId", bizId, "bizType", "editResource",
                "bizIds", "[\"" + bizId + "\"]"));
    }

    @Test
    void lockIsHeldByOneUserUntilReleased() throws Exception {
        String doc = UUID.randomUUID().toString();
        JSONObject first = lock("1001", "acquireLock", doc).getJSONObject("data");
        assertTrue(first.getBooleanValue("userAcquiredLock"));
        assertEquals("1001", first.getString("holderId"));

        assertEquals("1001", lock("1001", "getLockInfo", doc).getJSONObject("data").getString("holderId"));
        // A competing acquire does not take the lock, and the response still names the current
        // holder, 1001.
        JSONObject second = lock("1002", "acquireLock", doc).getJSONObject("data");
        assertFalse(second.getBooleanValue("userAcquiredLock"));
        assertEquals("1001", second.getString("holderId"));

        // renewLock answers with a plain boolean in data, not with a lock object.
        assertTrue(lock("1001", "renewLock", doc).getBooleanValue("data"));
        // Only the holder's release counts.
        lock("1002", "releaseLock", doc);
        assertEquals("1001", lock("1002", "getLockInfo", doc).getJSONObject("data").getString("holderId"));
        assertTrue(lock("1001", "releaseLock", doc).getBooleanValue("data"));
        // After the holder's release getLockInfo returns no data, and only then can user 1002
        // acquire the lock.
        assertNull(lock("1001", "getLockInfo", doc).get("data"));
        assertTrue(lock("1002", "acquireLock", doc).getJSONObject("data").getBooleanValue("userAcquiredLock"));
    }

    @Test
    void explicitLockIsStoredAndBadInputIsRefused() throws Exception {
        String doc = UUID.randomUUID().toString();
        JSONObject explicit = TestServer.callJson("1001", LOCK, Map.of("method", "acquireLock", "bizId", doc,
                "bizType", "editSubject", "isExplicitLock", "true"));
        assertTrue(explicit.getJSONObject("data").getBooleanValue("userAcquiredLock"));
        JSONObject other = TestServer.callJson("1002", LOCK, Map.of("method", "acquireLock", "bizId", doc,
                "bizType", "editSubject", "isExplicitLock", "true"));
        assertFalse(other.getJSONObject("data").getBooleanValue("userAcquiredLock"));

        // An unknown bizType is refused with an errorMessage and no data, even for an id this user
        // already holds.
        JSONObject bad = TestServer.callJson("1001", LOCK, Map.of("method", "acquireLock", "bizId", doc, "bizType", "nope"));
        assertNull(bad.get("data"));
        assertNotNull(bad.getString("errorMessage"));
    }
}
