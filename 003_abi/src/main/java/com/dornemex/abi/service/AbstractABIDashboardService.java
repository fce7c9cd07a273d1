/*
 * Serves dashboard metadata requests and a PDF export; each takes a string parameter map and
 * returns the bytes built by ResponseUtil, and most failures come back as error responses instead
 * of being thrown. The single-source methods read the Meta through a MetaDomain built on the
 * injected data source creator, so setDataSourceCreator must run before them.
 * getMultiWidgetBoundMeta instead asks the subclass for one creator per table ID and for a batch
 * of resource names, then flattens each Meta into table and field info lists. Every call builds
 * its Meta afresh, so nothing is cached between requests.
 */
package com.dornemex.abi.service;

import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.framework.server.annotation.longtime.LongTimeServiceMethodAnnotation;
import com.dornemex.abi.core.model.exhibition.common.filter.AbstractPreparedValue;
import com.dornemex.abi.core.model.meta.DataType;
import com.dornemex.abi.core.model.meta.Meta;
import com.dornemex.abi.core.model.meta.MetaField;
import com.dornemex.abi.core.model.meta.MetaTable;
import com.dornemex.abi.dashboard.exception.DashboardException;
import com.dornemex.abi.dashboard.exception.FilterPreparedValueException;
import com.dornemex.abi.domain.AbstractDomain;
import com.dornemex.abi.domain.AdditionalFilterDomain;
import com.dornemex.abi.domain.DashboardDomain;
import com.dornemex.abi.domain.MetaDomain;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IWriteCall;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.newdashboard.model.MetaFieldInfo;
import com.dornemex.abi.newdashboard.model.MetaTableInfo;
import com.dornemex.abi.newdashboard.util.Base64ImageToPdfConverter;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractABIDashboardService implements IABIDashboardService, IExecutable {
    /**
     * Set through IExecutable before any single-source request. It is never cleared, so later
     * calls reuse whichever creator was set last.
     */
    private AbstractDomain.IDataSourceCreator _dataSourceCreator;

    public void setDataSourceCreator(AbstractDomain.IDataSourceCreator dsc) {
        _dataSourceCreator = dsc;
    }

    /**
     * Fails fast when no creator was injected. Inside the request methods this RuntimeException is
     * caught and returned as an error response.
     */
    private AbstractDomain.IDataSourceCreator getDataSourceCreator() {
        if (_dataSourceCreator == null)
            throw new RuntimeException("The implement of IDataSourceCreator must be appointed.");
        return _dataSourceCreator;
    }

    /**
     * 创建指定表的数据源创建器
     *
     * @param tableId 表ID
     * @return 数据源创建器
     */
    protected abstract AbstractDomain.IDataSourceCreator createDataSourceCreatorByTableId(String tableId);

    /**
     * 获取多个表的资源名称
     *
     * @param tableIds 表ID集合
     * @return 表ID到表资源名称的映射
     * @throws SQLException               数据库访问异常
     * @throws AbstractIntegratedException 集成异常
     */
    protected abstract Map<String, String> getTableResourceNameMap(Set<String> tableIds) throws SQLException, AbstractIntegratedException;

    /**
     * Returns the whole Meta of the injected source wrapped as a success. A failure while
     * resolving the creator or loading the meta becomes an error response.
     */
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
     * Always asks for discrete prepared values and never the light-weight form. The field to list
     * comes from the key parameter, and orderByAsc stays false unless its text parses as true.
     */
    @Associate(data = true)
    @LongTimeServiceMethodAnnotation
    public final byte[] getFilterPreparedValue(Map<String, String> params) {
        String typeName = DashboardDomain.FilterFormalizedType.Discrete.name();
        String metaFieldFullName = params.get("key");
        String displayMetaFieldFullName = params.get("displayMetaFieldFullName");
        String orderByMetaFieldFullName = params.get("orderByMetaFieldFullName");
        boolean isOrderByAsc = Boolean.parseBoolean(params.get("orderByAsc"));
        boolean isLightWeight = false;

        AdditionalFilterDomain.AdditionalFilters additionalFilters = null;
        String additionalFiltersJsonString = params.get("additionalFilters");
        // Decoding runs before either try block, so a failure while decoding additionalFilters
        // leaves this method as an exception rather than as an error response.
        if (additionalFiltersJsonString != null)
            additionalFilters = AdditionalFilterDomain.AdditionalFilters.decodeAdditionalFilters(additionalFiltersJsonString);

        Meta meta = null;
        try {
            meta = new MetaDomain(getDataSourceCreator()).getMeta();
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }

        // Fields are looked up by full name. A missing value field is answered with a
        // FilterPreparedValueException response, and it is the only name this method rejects.
        Map<String, MetaField> metaFields = meta.createSearchingMap();
        MetaField valueMf = metaFields.get(metaFieldFullName);
        if (valueMf == null) {
            DashboardException ex = new FilterPreparedValueException("MetaField [" + metaFieldFullName + "] not exist");
            return ResponseUtil.output(ex);
        }

        // An absent name and a name that matches no field both give null here, so an unknown
        // display or order-by field is ignored without an error.
        MetaField displayMf = displayMetaFieldFullName == null ? null : metaFields.get(displayMetaFieldFullName);
        MetaField orderByMf = orderByMetaFieldFullName == null ? null : metaFields.get(orderByMetaFieldFullName);

        try {
            // typeName always holds the Discrete constant's name, so this lookup resolves to
            // Discrete.
            DashboardDomain.FilterFormalizedType filterFormalizedType = DashboardDomain.FilterFormalizedType.valueOf(typeName);
            DashboardDomain domain = new DashboardDomain(getDataSourceCreator());
            AbstractPreparedValue pv = domain.getFilterPreparedValue(filterFormalizedType, valueMf, displayMf, orderByMf,
                    isOrderByAsc, meta, additionalFilters, isLightWeight);
            return ResponseUtil.output(new ResponseSuccessWrap(pv));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * Converts a Base64 image into a PDF inside a temporary export file and returns only that
     * file's name in the success response, so the caller needs that name to reach the content
     * afterwards.
     */
    public byte[] exportImageToPdf(final Map<String, String> params) {
        try {
            String dsbId = params.get("dsbId");
            final String imageBase64 = params.get("imageBase64");

            if (StringUtils.isBlank(imageBase64)) {
                throw new IllegalArgumentException("imageBase64 cannot be empty");
            }

            // The limit is compared with the character count of the encoded string and checked
            // before any file is created, so oversized input never reaches the file system.
            long maxBase64Length = 6990510L;
            if (imageBase64.length() > maxBase64Length) {
                throw new IllegalArgumentException("image size exceeds 5MB limit");
            }


            IFile exportFile = FileFactory.newTempFile(TempFileType.EXPORT);
            // The callback writes the converted PDF straight into the file's output stream and
            // flushes it after conversion, so buffered PDF bytes are pushed out before the
            // callback returns.
            exportFile.write(new IWriteCall() {
                @Override
                public void call(OutputStream outputStream) throws IOException {
                    Base64ImageToPdfConverter.base64ImageToPdf(imageBase64, outputStream);
                    outputStream.flush();
                }
            }, true);


            return ResponseUtil.output(new ResponseSuccessWrap(exportFile.getName()));
        } catch (Exception e) {
            // Logs before wrapping, so blank, oversized or unconvertible images show up in the log
            // as well as in the error response.
            LogUtil.error("exportImageToPdf error", e);
            return ResponseUtil.output(e);
        }
    }

    /**
     * 获取多个表的元数据信息
     * <p>
     * 参数 tableIds 为表ID集合的JSON字符串；
     * 响应以表ID为键，值包含 tableResourceName（表资源名称）和 tables（表及字段信息列表）。
     *
     * @param params 参数
     * @return 响应内容
     */
    public final byte[] getMultiWidgetBoundMeta(Map<String, String> params) {
        try {
            String tableIdsJson = params.get("tableIds");
            // A missing or empty tableIds parameter, like a JSON collection with no elements,
            // yields a success with an empty map rather than an error.
            if (StringUtils.isEmpty(tableIdsJson)) {
                return ResponseUtil.output(new ResponseSuccessWrap(new HashMap<>()));
            }

            // Decoding to a raw Set leaves element types unchecked. Repeated IDs in the JSON
            // collapse into one entry, so each table is processed once.
            @SuppressWarnings("unchecked")
            Set<String> tableIds = JsonUtil.decodeFromString(tableIdsJson, Set.class);
            if (CollectionUtils.isEmpty(tableIds)) {
                return ResponseUtil.output(new ResponseSuccessWrap(new HashMap<>()));
            }

            // 获取表资源名称映射
            Map<String, String> tableNameMap = getTableResourceNameMap(tableIds);

            // Creators come from the subclass one table at a time. An exception for any table
            // abandons the whole result and returns a single error response.
            Map<String, Object> result = new HashMap<>(tableIds.size());
            for (String tableId : tableIds) {
                AbstractDomain.IDataSourceCreator tableDataSourceCreator = createDataSourceCreatorByTableId(tableId);
                Meta meta = new MetaDomain(tableDataSourceCreator).getMeta();
                Map<String, Object> tableInfo = new LinkedHashMap<>();
                // When the name map has no entry for a table, tableResourceName is stored as null
                // rather than left out.
                tableInfo.put("tableResourceName", tableNameMap.get(tableId));
                tableInfo.put("tables", buildMetaTableList(meta));
                result.put(tableId, tableInfo);
            }
            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 将Meta对象转换为MetaTableInfo列表
     *
     * @param meta 元模型对象
     * @return MetaTableInfo列表
     */
    private List<MetaTableInfo> buildMetaTableList(Meta meta) {
        List<MetaTable> metaTables = meta.getTables();
        List<MetaTableInfo> tables = new ArrayList<>(metaTables.size());
        for (MetaTable mt : metaTables) {
            MetaTableInfo tableInfo = new MetaTableInfo();
            tableInfo.setName(mt.getName());
            tableInfo.setDisplayName(mt.getDisplayName());
            // The parent name is copied only when it is non-empty, so a null or blank parent
            // leaves MetaTableInfo's own default in place.
            String parentName = mt.getParentName();
            if (parentName != null && !parentName.isEmpty()) {
                tableInfo.setParentName(parentName);
            }
            List<MetaFieldInfo> fields = getMetaFieldInfos(mt);
            tableInfo.setFields(fields);
            tables.add(tableInfo);
        }
        return tables;
    }

    @NotNull
    private static List<MetaFieldInfo> getMetaFieldInfos(MetaTable mt) {
        List<MetaField> metaFields = mt.getFields();
        List<MetaFieldInfo> fields = new ArrayList<>(metaFields.size());
        for (MetaField mf : metaFields) {
            MetaFieldInfo fieldInfo = new MetaFieldInfo();
            fieldInfo.setKey(mf.getFullName());
            fieldInfo.setDisplayName(mf.getPureDisplayName());
            fieldInfo.setFullDisplayName(mf.getFullDisplayName());
            DataType dataType = mf.getDataType();
            // A field without a data type is reported as STRING; otherwise the type's persisted
            // text is used.
            fieldInfo.setDataType(dataType != null ? dataType.toPersistance() : "STRING");
            fields.add(fieldInfo);
        }
        return fields;
    }
}
