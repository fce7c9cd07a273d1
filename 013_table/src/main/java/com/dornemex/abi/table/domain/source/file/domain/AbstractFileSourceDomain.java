/*
 * Picks the file subclass from the file type and forwards preview, count and extract to the
 * subclass hooks. It also supplies the per-row conversion those hooks use and the rule that merges
 * the value types seen in a column into one. The row buffer is thread-local and shared by
 * filterRow and convert, so rows on one thread must be processed one at a time.
 * checkSourcePermission allows reading a file the user uploaded in this session, or one stored in
 * a single space the user belongs to.
 */
package com.dornemex.abi.table.domain.source.file.domain;

import com.dornemex.abi.collaboration.access.SpaceAccessUtil;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.strategy.ICustomDBStrategy;
import com.dornemex.abi.data.domain.handler.DataHandler;
import com.dornemex.abi.data.domain.handler.impl.ColumnToRowDataHandler;
import com.dornemex.abi.data.exception.AbstractFileSourceException;
import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.exception.UnSupportDataSourceException;
import com.dornemex.abi.data.exception.file.ErrorCode;
import com.dornemex.abi.data.exception.file.FileSourceBizSourceException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.source.FileSource;
import com.dornemex.abi.data.model.runtime.IRuntimeFilter;
import com.dornemex.abi.data.model.runtime.ProgressProcessor;
import com.dornemex.abi.data.model.runtime.RuntimeEntity;
import com.dornemex.abi.data.model.runtime.RuntimeProperty;
import com.dornemex.abi.data.model.vo.PreviewDataModel;
import com.dornemex.abi.data.util.DataTypeUtils;
import com.dornemex.abi.data.util.DateUtils;
import com.dornemex.abi.data.util.ThreadCache;
import com.dornemex.abi.data.util.formate.DateFormateHelper;
import com.dornemex.abi.data.util.formate.DateFormateMatchResult;
import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;
import com.dornemex.abi.datasource.meta.DataType;
import com.dornemex.abi.datasource.spec.IDataSourceWriter;
import com.dornemex.abi.filesystem.manager.fileresource.dao.FileResourceDao;
import com.dornemex.abi.resource.ResourceService;
import com.dornemex.abi.table.domain.source.AbstractDataSourceDomain;
import com.dornemex.abi.table.domain.source.file.model.ResultContent;
import com.dornemex.abi.table.domain.source.file.parser.FileEncodingParser;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base of the file source domains (Excel, XML, CSV/TXT). Subclasses read the file in doGetPreviewData,
 * doGetDataCount and doExtractData; rows they read pass through filterRow, which converts the text
 * values to the property types, expands column-to-row settings and applies the filters.
 */
public abstract class AbstractFileSourceDomain extends AbstractDataSourceDomain implements IFileSourceDomain {

    /**
     * guess a text filename encoding
     */
    public static String guessFileEncoding(String fileName) throws AbstractFileSourceException {
        return FileEncodingParser.guessFileEncoding(fileName);
    }

    public static AbstractFileSourceDomain newInstance(AbstractSource source) throws UnSupportDataSourceException {
        // The cast throws ClassCastException when the source is not a FileSource.
        FileSource fileSource = (FileSource) source;
        return newInstance(fileSource.getFileType());
    }

    public static AbstractFileSourceDomain newInstance(FileSource.FileType type) throws UnSupportDataSourceException {
        // A null type makes the switch throw NullPointerException before the default branch is
        // reached.
        switch (type) {
            case EXCEL:
                return ExcelSourceDomain.newInstance();
            case XML:
                return XMLSourceDomain.newInstance();
            case CSV:
                // CSV and TXT share one domain class and differ only in the extension passed in.
                return new TextSourceDomain(".csv");
            case TXT:
                return new TextSourceDomain(TXT);
            default:
                throw new UnSupportDataSourceException("unsupport FileType:" + type);
        }
    }

    @Override
    public boolean canEntityChangeOnline() {
        return true;
    }

    @Override
    public void checkSourceLegality(UserContext userContext, AbstractSource source, Entity entity) {
    }

    @Override
    public List<Map<String, Object>> filterRow(int rowIndex, Map<String, String> rowData, IRuntimeFilter iRuntimeFilter,
            RuntimeEntity runtimeEntity, ResultContent rc) {
        // The row buffer is per thread and reused for every row, so it is cleared first.
        ThreadCache.getRow().clear();
        // convert must run after the clear and before columnToRow, because columnToRow reads the
        // same thread buffer that convert fills.
        convert(rowData, runtimeEntity);
        DataHandler dataHandler = new ColumnToRowDataHandler();
        List<Map<String, Object>> rowDataList = dataHandler.columnToRow(ThreadCache.getRow(), runtimeEntity);
        // When the handler yields no rows, the source row contributes nothing.
        if (CollectionUtils.isEmpty(rowDataList)) {
            return null;
        }
        List<Map<String, Object>> resultList = null;
        for (Map<String, Object> rowMap : rowDataList) {
            // A null filter accepts every expanded row.
            if (iRuntimeFilter == null || iRuntimeFilter.innerExcuteFilterWtihRawValue(rowMap)) {
                // filterCalculateColumn may still return null, which drops a row that passed the
                // filter.
                Map<String, Object> resultMap = filterCalculateColumn(rowMap, runtimeEntity);
                if (resultMap != null) {
                    // The list is created only when the first row is kept.
                    if (resultList == null) {
                        resultList = new ArrayList<>();
                    }
                    resultList.add(resultMap);
                }
            }
        }
        // Null, not an empty list, when no row passes.
        return resultList;
    }

    /**
     * Puts the converted value of each selected property into the thread's row buffer under the
     * property name, read from rowData by the associate name. A value that fails conversion is
     * stored as null; a missing value is not stored.
     */
    private void convert(Map<String, String> rowData, RuntimeEntity runtimeEntity) {
        // With no row data the buffer stays empty, since filterRow cleared it just before.
        if (rowData == null) {
            return;
        }
        for (RuntimeProperty property : runtimeEntity.getSelectedPriProperties()) {
            // Each property reads rowData by its associate name on its own, so two properties with
            // the same associate name both receive that value, each under its own property name.
            String v = rowData.get(property.getAssociateName());
            if (v != null) {
                Object o = null;
                try {
                    o = getColumnValue(property.getInputDataType(), v);
                } catch (Exception ex) {
                    o = null;
                }
                ThreadCache.getRow().put(property.getName(), o);
            }
        }
    }

    @Override
    public Map<String, Object> filterCalculateColumn(Map<String, Object> rowData, RuntimeEntity runtimeEntity) {
        // Runs the inherited calculate-and-filter step; its null result is what filterRow treats
        // as a dropped row.
        return getRowDataAfterCalculateAndFilter(rowData, runtimeEntity);
    }

    @Override
    protected boolean isDataFieldUnique(UserContext userContext, RuntimeEntity runtimeEntity, RuntimeProperty pkRuntimeProperty) {
        // File columns are never reported as unique.
        return false;
    }

    @Override
    public String calculateType2(String type) {
        return DataTypeUtils.getDataTypeClassName(type);
    }

    @Override
    public String calculate(Set<String> contents) {
        return caculateColumnType(contents);
    }

    @Override
    public String extractData(UserContext userContext, IDataSourceWriter dataSourceWriter, RuntimeEntity entity,
            ProgressProcessor progressProcessor) throws DataSourcePersistenceException, AbstractSourceException, InterruptedException {
        return doExtractData(userContext, dataSourceWriter, entity, progressProcessor);
    }

    @Override
    public PreviewDataModel getPreviewData(UserContext userContext, RuntimeEntity entity, int maxLine) throws AbstractSourceException {
        return doGetPreviewData(userContext, entity, maxLine);
    }

    @Override
    public long getDataCount(UserContext userContext, RuntimeEntity entity) throws AbstractSourceException {
        return doGetDataCount(userContext, entity);
    }

    /**
     * These hooks do all the file reading; the public extractData, getPreviewData and getDataCount
     * only forward to them.
     */
    protected abstract long doGetDataCount(UserContext userContext, RuntimeEntity runtimeEntity)
            throws AbstractSourceException;

    protected abstract PreviewDataModel doGetPreviewData(UserContext userContext, RuntimeEntity runtimeEntity, int topN)
            throws AbstractSourceException;

    protected abstract String doExtractData(UserContext userContext, IDataSourceWriter dataSourceWriter,
            RuntimeEntity runtimeEntity, ProgressProcessor progressProcessor) throws AbstractSourceException,
            DataSourcePersistenceException, InterruptedException;

    /**
     * 获取列数据类型 （Double,Long,String,Boolean,Time,Date）
     */
    public static String caculateColumnType(Set<String> set) {
        if (null == set || set.isEmpty()) {
            return STRING;// 如果是null或为空集合，列数据类型定义为String型
        }
        if (set.contains(STRING)) {
            return STRING;// 只要有一个值是String，那么整个列的数据类型都是String
        }
        if ((set.contains(DOUBLE) || set.contains(LONG)) && (set.contains(DATE) || set.contains(BOOLEAN))) {
            return STRING;// 数值与日期或布尔混合时，整个列的数据类型都是String
        }
        if (set.contains(DATE) && set.contains(BOOLEAN)) {
            return STRING;
        }
        // From here the checks run in priority order: DOUBLE, LONG, TIME, DATE, BOOLEAN. So {LONG,
        // DOUBLE} gives DOUBLE, {LONG, TIME} gives LONG, {TIME, DATE} gives TIME and {TIME,
        // BOOLEAN} gives TIME, because the mixed-type test above pairs only DATE with BOOLEAN.
        if (set.contains(DOUBLE)) {
            return DOUBLE;
        }
        if (set.contains(LONG)) {
            return LONG;
        }
        if (set.contains(TIME)) {
            return TIME;
        }
        if (set.contains(DATE)) {
            return DATE;
        }
        if (set.contains(BOOLEAN)) {
            return BOOLEAN;
        }
        // A non-empty set that holds none of the listed type names ends here.
        return STRING;
    }

    /**
     * 根据值类型，计算值。String values are returned as they are; other types treat blank as null.
     */
    protected Object getColumnValue(DataType t, String v) throws NumberFormatException, ParseException {
        // STRING keeps the raw text, including blanks and surrounding spaces.
        if (DataType.STRING.equals(t)) {
            return v;
        }
        // The blank test runs before trimming; the other types convert the trimmed text.
        if (StringUtils.isBlank(v)) {
            return null;
        }
        v = v.trim();
        switch (t) {
            case BOOLEAN:
                // parseBoolean ignores case and gives false for anything but true: "TRUE" gives
                // true, while "yes" and "1" give false.
                return Boolean.parseBoolean(v);
            // setScale(0) gets no rounding mode, so "12.0" gives 12 but "12.5" throws
            // ArithmeticException, which convert stores as null.
            case INT:
                // Thousands separators are dropped: "1,234" gives 1234.
                return new BigDecimal(v.replace(",", "")).setScale(0);
            case NUMBER: {
                BigDecimal decimal = new BigDecimal(v.replace(",", ""));
                // 精度最多15位
                if (decimal.scale() > 15) {
                    // Only the fraction is capped. 1.12345678901234567 (scale 17) becomes
                    // 1.123456789012346, and values with scale 15 or less keep their scale.
                    decimal = decimal.setScale(15, RoundingMode.HALF_UP);
                }
                return decimal;
            }
            case DATE:
            case DATETIME: {
                // The format is matched from the text itself. A matched value is parsed with that
                // format into a Calendar using the default time zone, for DATE and DATETIME alike.
                DateFormateMatchResult matchResult = DateFormateHelper.executeMatch(v);
                if (matchResult.isSucceed()) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(DateUtils.stringToDate(v, matchResult.getDateFormate()));
                    return calendar;
                }
                throw new ParseException("date value parse exception", 0);
            }
            default:
                // Types without a branch here convert to null.
                return null;
        }
    }

    @Override
    public void checkSourcePermission(UserContext userContext, AbstractSource source) throws AbstractSourceException {
        // 检查文件是不是属于当前团队
        String fileUrl = ((FileSource) source).getFileUrl();
        // With no file URL there is nothing to check, so the call passes.
        if (StringUtils.isEmpty(fileUrl)) {
            return;
        }
        String userId = userContext.getUserId();
        // A file the user uploaded in this session passes without a database lookup.
        if (StringUtils.isNotBlank(SessionUtil.get(ResourceService.getUploadFileCacheKey(userId, fileUrl)))) {
            return;
        }
        ICustomDBStrategy dbStrategy = CustomStrategyRegistrar.getStrategy(ICustomDBStrategy.class);
        FileResourceDao resourceInfoDao = new FileResourceDao(dbStrategy.getDBExecutor());
        try {
            // The file must belong to exactly one space, and the user must be a member of it.
            Set<String> spaceIds = resourceInfoDao.getSpaceIdByFileName(fileUrl);
            if (CollectionUtils.isEmpty(spaceIds)) {
                throw new FileSourceBizSourceException(ErrorCode.NO_BIZ_SOURCE_PERMISSION);
            }
            if (spaceIds.size() > 1) {
                throw new FileSourceBizSourceException(ErrorCode.FILE_NAME_DUPLICATE);
            }
            // Membership is checked against the file's single space only.
            if (SpaceAccessUtil.isSpaceMember(userId, spaceIds.iterator().next())) {
                return;
            }
        } catch (AbstractIntegratedException | SQLException e) {
            // A lookup failure is logged, not rethrown, and ends in the permission error below.
            LogUtil.error("getSpaceIdByFileName error.", e);
        }
        // Reached when the user is not a member of the space or the lookup failed.
        throw new FileSourceBizSourceException(ErrorCode.NO_BIZ_SOURCE_PERMISSION);
    }
}
