/*
 * Keeps a static map from publish type number to importer class and creates a new importer by
 * reflection on each lookup.
 */
package com.dornemex.abi.imexport.importer.pkg.publish;

import java.util.HashMap;
import java.util.Map;

public class PublishImporterFactory {

    private static Map<Integer, Class<? extends AbstractPublishImporter>> map = new HashMap<Integer, Class<? extends AbstractPublishImporter>>();

    public static void regist(int type, Class<? extends AbstractPublishImporter> publishExporter) {
        map.put(type, publishExporter);
    }

    /**
     * Returns null for an unregistered type. The class needs an accessible no-argument
     * constructor, and any failure to create it is rethrown as a RuntimeException. Registering a
     * type again replaces the earlier class.
     */
    public static AbstractPublishImporter getPublishExporter(int type) {
        Class<? extends AbstractPublishImporter> constructor = map.get(type);
        try {
            if (constructor == null) {
                return null;
            }
            return constructor.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
