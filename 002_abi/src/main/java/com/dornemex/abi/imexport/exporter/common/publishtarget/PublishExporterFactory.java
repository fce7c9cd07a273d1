package com.dornemex.abi.imexport.exporter.common.publishtarget;

import java.util.HashMap;
import java.util.Map;

public class PublishExporterFactory {

    /**
     * Maps a publish target type code to its exporter class. Code 5 is the card target, code 1
     * is the analysis center target and code 0 the app menu target.
     */
    private static Map<Integer, Class<? extends AbstractPublishExporter>> map = new HashMap<>();

    static {
        //注册
        PublishExporterFactory.regist(5, CardExporter.class);
        PublishExporterFactory.regist(1,
                QingCenterExporter.class);
        PublishExporterFactory.regist(0, AppMenuExporter.class);
    }

    /**
     * A later registration for the same type replaces the earlier one.
     */
    public static void regist(int type, Class<? extends AbstractPublishExporter> publishExporter) {
        map.put(type, publishExporter);
    }

    /**
     * Returns a fresh instance on every call, or null for an unregistered type. A failing no-arg
     * constructor surfaces as a RuntimeException.
     */
    public static AbstractPublishExporter getPublishExporter(int type) {
        Class<? extends AbstractPublishExporter> constructor = map.get(type);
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
