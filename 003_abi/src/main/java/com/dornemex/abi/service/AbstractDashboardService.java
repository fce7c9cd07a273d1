/*
 * Provides the dashboard runtime endpoints: metadata and filter candidate values read through an
 * injected data source creator, relative date-range resolution, setting or clearing the testable
 * timestamp used by RuntimeRelativeDateRange, and loading of preset cosmetic skins. Each method
 * takes a string parameter map and returns ResponseUtil bytes. The metadata calls need
 * setDataSourceCreator to have run first, while the date and cosmetic calls work only from their
 * parameters and static helpers. The filter lookup is wrapped in a trace span that is closed and
 * cached on every exit path.
 */
package com.dornemex.abi.service;

import com.dornemex.abi.common.daterange.RelativeDateRange;
import com.dornemex.abi.common.daterange.RuntimeRelativeDateRange;
import com.dornemex.abi.common.framework.server.annotation.longtime.LongTimeServiceMethodAnnotation;
import com.dornemex.abi.common.trace.TraceSpan;
import com.dornemex.abi.common.trace.TraceSpansCacheUtil;
import com.dornemex.abi.common.trace.TracerUtil;
import com.dornemex.abi.core.model.exhibition.common.filter.AbstractPreparedValue;
import com.dornemex.abi.core.model.meta.Meta;
import com.dornemex.abi.core.model.meta.MetaField;
import com.dornemex.abi.dashboard.exception.DashboardException;
import com.dornemex.abi.dashboard.exception.FilterPreparedValueException;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;
import com.dornemex.abi.dashboard.model.cosmetic.CosmeticModel;
import com.dornemex.abi.dashboard.model.widget.AbstractCalendar;
import com.dornemex.abi.domain.AbstractDomain;
import com.dornemex.abi.domain.AdditionalFilterDomain;
import com.dornemex.abi.domain.DashboardDomain;
import com.dornemex.abi.domain.MetaDomain;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.util.JsonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractDashboardService implements IDashboardService, IExecutable {
    private AbstractDomain.IDataSourceCreator _dataSourceCreator;

    public void setDataSourceCreator(AbstractDomain.IDataSourceCreator dsc) {
        _dataSourceCreator = dsc;
    }

    /**
     * Throws when setDataSourceCreator was never called. The request methods below catch this and
     * return it as an error response.
     */
    private AbstractDomain.IDataSourceCreator getDataSourceCreator() {
        if (_dataSourceCreator == null)
            throw new RuntimeException("The implement of IDataSourceCreator must be appointed.");
        return _dataSourceCreator;
    }

    @Associate(data = true)
    public final byte[] getWidgetBoundMeta(Map<String, String> params) {
        try {
            Meta meta = new MetaDomain(getDataSourceCreator()).getMeta();
            return ResponseUtil.output(new ResponseSuccessWrap(meta));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * The formalized type and the light-weight flag are taken from the request. Both booleans stay
     * false when their parameter is absent or does not parse as true.
     */
    @Associate(data = true)
    @LongTimeServiceMethodAnnotation
    public final byte[] getFilterPreparedValue(Map<String, String> params) {
        String typeName = params.get("formalizedType");
        String metaFieldFullName = params.get("metaFieldFullName");
        String displayMetaFieldFullName = params.get("displayMetaFieldFullName");
        String orderByMetaFieldFullName = params.get("orderByMetaFieldFullName");
        boolean isOrderByAsc = Boolean.parseBoolean(params.get("orderByAsc"));
        boolean isLightWeight = Boolean.parseBoolean(params.get("lightWeight"));
        TraceSpan traceSpan = null;
        try {
            // The span records the formalized type and the field name, which ties a traced lookup
            // back to its request.
            traceSpan = TracerUtil.create("获取筛选器的备选值");
            traceSpan.addClassMethodAttribute(getClass().getName() + ".getFilterPreparedValue");
            traceSpan.addAttribute("作用方式", typeName);
            traceSpan.addAttribute("字段", metaFieldFullName);
            AdditionalFilterDomain.AdditionalFilters additionalFilters = null;
            String additionalFiltersJsonString = params.get("additionalFilters");
            if (additionalFiltersJsonString != null)
                additionalFilters = AdditionalFilterDomain.AdditionalFilters.decodeAdditionalFilters(additionalFiltersJsonString);

            Meta meta = null;
            try {
                meta = new MetaDomain(getDataSourceCreator()).getMeta();
            } catch (Exception e) {
                return ResponseUtil.output(e);
            }

            Map<String, MetaField> metaFields = meta.createSearchingMap();
            MetaField valueMf = metaFields.get(metaFieldFullName);
            // Only the value field has to exist. Display and order-by names that match no field
            // become null and are passed on as such.
            if (valueMf == null) {
                DashboardException ex = new FilterPreparedValueException("MetaField [" + metaFieldFullName + "] not exist");
                return ResponseUtil.output(ex);
            }

            MetaField displayMf = displayMetaFieldFullName == null ? null : metaFields.get(displayMetaFieldFullName);
            MetaField orderByMf = orderByMetaFieldFullName == null ? null : metaFields.get(orderByMetaFieldFullName);

            try {
                // valueOf throws when the type name is unknown or missing, and the catch below
                // returns that as an error response.
                DashboardDomain.FilterFormalizedType filterFormalizedType = DashboardDomain.FilterFormalizedType.valueOf(typeName);
                DashboardDomain domain = new DashboardDomain(getDataSourceCreator());
                AbstractPreparedValue pv = domain.getFilterPreparedValue(filterFormalizedType, valueMf, displayMf, orderByMf,
                        isOrderByAsc, meta, additionalFilters, isLightWeight);
                return ResponseUtil.output(new ResponseSuccessWrap(pv));
            } catch (Exception e) {
                return ResponseUtil.output(e);
            }
        } finally {
            // Runs on every return, including the early error responses, so each request appends
            // its span to the EXECUTE cache. If creating the span failed, traceSpan is still null
            // at this point.
            TracerUtil.close(traceSpan);
            TraceSpansCacheUtil.appendToCacheLimitMax(TraceSpansCacheUtil.TraceSpansCacheTypeEnum.EXECUTE,
                    traceSpan, false);
        }
    }

    /**
     * A present current value is parsed as a long and stored as the testable timestamp, while an
     * absent one stores null. The response is true only when a value was stored, and non-numeric
     * text throws NumberFormatException out of the method.
     */
    public final byte[] changeTestableCurrentTimeForRelativePeriod(Map<String, String> params) {
        String current = params.get("current");
        Long ms = current == null ? null : Long.parseLong(current);
        RuntimeRelativeDateRange.setTestableTimestamp(ms);
        return ResponseUtil.output(new ResponseSuccessWrap(ms != null));
    }

    public final byte[] parseRelativePeriod(Map<String, String> params) {
        String part = params.get("part");
        String relativeModelJsonString = params.get("relative");

        long start;
        long end;
        // Without part, the relative parameter is read as a full RelativeDateRange and resolved by
        // RuntimeRelativeDateRange. With part, it is read as a SimpleRalative and resolved against
        // the pattern chosen for that part.
        if (part == null) {
            RelativeDateRange model = JsonUtil.decodeFromString(relativeModelJsonString, RelativeDateRange.class);
            RuntimeRelativeDateRange rt = new RuntimeRelativeDateRange(model);
            rt.parseRange();
            start = rt.getDateStart();
            end = rt.getDateEnd();
        } else {
            String p;
            // Part letters match case-insensitively; for example, part=M gives the pattern YM. Any
            // other value throws a RuntimeException that is not wrapped into a response.
            if ("y".equalsIgnoreCase(part)) {
                p = "Y";
            } else if ("q".equalsIgnoreCase(part)) {
                p = "YQ";
            } else if ("m".equalsIgnoreCase(part)) {
                p = "YM";
            } else if ("d".equalsIgnoreCase(part)) {
                p = "YMD";
            } else {
                throw new RuntimeException("Unknown params value. part=" + part);
            }
            AbstractCalendar.SimpleRalative model = JsonUtil.decodeFromString(relativeModelJsonString, AbstractCalendar.SimpleRalative.class);
            long[] scope = AbstractCalendar.parseRange(model, p);
            start = scope[0];
            end = scope[1];
        }
        // Both bounds go out as the long values computed above, under the keys fromDate and
        // toDate.
        Map<String, Long> result = new HashMap<String, Long>();
        result.put("fromDate", start);
        result.put("toDate", end);
        return ResponseUtil.output(new ResponseSuccessWrap(result));
    }

    public final byte[] loadPresetCosmetic(Map<String, String> params) {
        String skinsJson = params.get("skins");
        List<String> skins = JsonUtil.decodeFromStringToList(skinsJson, String.class);
        Map<String, CosmeticModel> result = new HashMap<String, CosmeticModel>();
        // The first skin that fails to parse stops the loop, and its exception becomes the whole
        // response. A repeated skin name writes to the same key again.
        for (int i = 0; i < skins.size(); i++) {
            final String skin = skins.get(i);
            try {
                CosmeticModel cosmeticModel = CosmeticModel.loadPresetCosmetic(skin);
                result.put(skin, cosmeticModel);
            } catch (PersistentModelParseException e) {
                return ResponseUtil.output(e);
            }
        }
        return ResponseUtil.output(new ResponseSuccessWrap(result));
    }
}
