/*
 * Maps each publish source type to a handler class and builds a fresh handler on every call
 * through reflection. The static map starts with subject and dashboard and can grow through
 * registerHandler; createHandler looks a class up and calls its constructor that takes a
 * TimingPushPrepareDataContext.
 */
package com.dornemex.abi.preparedata.handler.timingpush.source;

import com.dornemex.abi.preparedata.exception.PrepareDataException;
import com.dornemex.abi.preparedata.handler.timingpush.TimingPushPrepareDataContext;
import com.dornemex.abi.preparedata.handler.timingpush.source.impl.AbstractTimingPushSourcePrepareDataHandler;
import com.dornemex.abi.preparedata.handler.timingpush.source.impl.DsbTimingPushSourcePrepareDataHandler;
import com.dornemex.abi.preparedata.handler.timingpush.source.impl.SubjectTimingPushSourcePrepareDataHandler;
import com.dornemex.abi.publish.model.PublishSourceEnum;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class TimingPushSourcePrepareDataHandlerFactory {

    /**
     * One class per source type, held statically, so registrations are shared by every caller.
     */
    private static Map<PublishSourceEnum, Class<? extends AbstractTimingPushSourcePrepareDataHandler>> map    = new HashMap<PublishSourceEnum, Class<? extends AbstractTimingPushSourcePrepareDataHandler>>();

    static {
        map.put(PublishSourceEnum.subject, SubjectTimingPushSourcePrepareDataHandler.class);
        map.put(PublishSourceEnum.dashboard, DsbTimingPushSourcePrepareDataHandler.class);
    }

    public static void registerHandler(PublishSourceEnum publishSourceEnum,
            Class<? extends AbstractTimingPushSourcePrepareDataHandler> clazz) {
        // First registration wins: a type already mapped, including subject and dashboard, keeps
        // its class and the new one is ignored.
        if (map.get(publishSourceEnum) == null) {
            map.put(publishSourceEnum, clazz);
        }
    }

    public static AbstractTimingPushSourcePrepareDataHandler createHandler(PublishSourceEnum publishSourceEnum,
            TimingPushPrepareDataContext prepareDataContext) throws PrepareDataException {
        Class<? extends AbstractTimingPushSourcePrepareDataHandler> clazz = map.get(publishSourceEnum);
        // An unmapped type throws UnsupportedOperationException, which is not wrapped here;
        // createCommonDataSource wraps it later as PrepareDataException.
        if (clazz == null) {
            throw new UnsupportedOperationException("unsupported publish Source:" + publishSourceEnum.name());
        }
        try {
            Constructor<? extends AbstractTimingPushSourcePrepareDataHandler> con = clazz
                    .getConstructor(TimingPushPrepareDataContext.class);
            return con.newInstance(prepareDataContext);
        } catch (Exception e) {
            // A class without a public constructor taking exactly TimingPushPrepareDataContext, or
            // a constructor that throws, ends here and is reported with the source type.
            throw new PrepareDataException("create source data prepare instance error:" + publishSourceEnum, e);
        }
    }
}
