// Stand-in for the vector database manager (kd.ai.vdb): clients on one in-memory store that lasts
// as long as the JVM.
package kd.ai.vdb;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class VDBManager {

    private static final ConcurrentMap<String, VDBClient.StoredCollection> COLLECTIONS =
            new ConcurrentHashMap<String, VDBClient.StoredCollection>();

    private VDBManager() {
    }

    public static VDBClient getDefaultClient() {
        return new VDBClient(COLLECTIONS);
    }
}
