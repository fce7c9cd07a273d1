/*
 * Base behaviour for file-backed data sources (Excel, XML, CSV, TXT). It picks a concrete domain
 * by file type, turns raw string cells into typed values, infers column types from sample rows,
 * and checks a user's access to the uploaded file. Extraction, preview and count first look for an
 * existing QS file through the runtime entity's EntityExtractContext and read it via
 * QSFileSourceDomain; otherwise they call the subclass's doExtractData, doGetPreviewData or
 * doGetDataCount. During extraction with a callback, a lock guards building the QS file: a
 * QSDataSourceWriter is attached to the runtime entity, filterRow writes each converted row to it
 * while the subclass reads the file, and afterwards the writer is finished and the file
 * registered. Each row passes through the per-thread map from ThreadCache.getRow(), which
 * filterRow clears and convert fills.
 */
package com.dornemex.abi.data.domain.source.file.domain;

import com.dornemex.abi.collaboration.access.SpaceAccessUtil;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.lock.ILock;
import com.dornemex.abi.common.lock.LockFactory;
import com.dornemex.abi.common.lock.LockRequireException;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.strategy.ICustomDBStrategy;
import com.dornemex.abi.data.domain.handler.DataHandler;
import com.dornemex.abi.data.domain.handler.impl.ColumnToRowDataHandler;
import com.dornemex.abi.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.abi.data.domain.source.file.FileResult;
import com.dornemex.abi.data.domain.source.file.model.ResultContent;
import com.dornemex.abi.data.domain.source.file.parser.FileEncodingParser;
import com.dornemex.abi.data.domain.unionsource.EntityExtractContext;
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
import com.dornemex.abi.data.model.vo.AbstractNode;
import com.dornemex.abi.data.model.vo.DesigntimeDataObject;
import com.dornemex.abi.data.model.vo.PreviewDataModel;
import com.dornemex.abi.data.util.DataTypeUtils;
import com.dornemex.abi.data.util.DateUtils;
import com.dornemex.abi.data.util.ThreadCache;
import com.dornemex.abi.data.util.formate.DateFormateHelper;
import com.dornemex.abi.data.util.formate.DateFormateMatchResult;
import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;
import com.dornemex.abi.datasource.meta.DataType;
import com.dornemex.abi.datasource.spec.IDataSourceWriter;
import com.dornemex.abi.datasource.spec.qs.QSDataSourceWriter;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.fileresource.dao.FileResourceDao;
import com.dornemex.abi.resource.ResourceService;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses supply getUsableEntities and the three do* operations that read the raw file; the
 * public entry points here only choose between those and a QS file.
 */
public abstract class AbstractFileSourceDomain extends AbstractDataSourceDomain implements IFileSourceDomain {

    /**
     * guess a text filename encoding
     */
    public static String guessFileEncoding(String fileName) throws AbstractFileSourceException {

        return FileEncodingParser.guessFileEncoding(fileName);
    }

    public static AbstractFileSourceDomain newInstance(AbstractSource source) throws UnSupportDataSourceException {

        // The cast means any source that is not a FileSource fails with ClassCastException before
        // a domain is chosen.
        FileSource fileSource = (FileSource) source;
        return newInstance(fileSource.getFileType());
    }

    @Override
    public abstract AbstractNode getUsableEntities(UserContext userContext, AbstractSource source)
            throws AbstractSourceException, AbstractIntegratedException;

    public static AbstractFileSourceDomain newInstance(FileSource.FileType type) throws UnSupportDataSourceException {

        // CSV and TXT share TextSourceDomain and differ only by the extension string passed in.
        // Any other enum value throws UnSupportDataSourceException, and a null type fails with
        // NullPointerException from the enum switch.
        switch (type) {
            case EXCEL:
                return ExcelSourceDomain.newInstance();
            case XML:
                return XMLSourceDomain.newInstance();
            case CSV:
                return new TextSourceDomain(".csv");
            case TXT:
                return new TextSourceDomain(".txt");
            default:
                throw new UnSupportDataSourceException("unsupport FileType:" + type);
        }
    }

    @Override
    public boolean canEntityChangeOnline() {

        return true;
    }

    @Override
    public void checkSourceLegality(UserContext userContext, AbstractSource source, List<Entity> entityArrayList,
            AbstractDataSourceDomain domain) {

    }

    @Override
    public List<Map<String, Object>> filterRow(int currentRowNumber, Map<String, String> result,
            IRuntimeFilter runtimeFiler, RuntimeEntity runtimeEntity, ResultContent resultContent) {
        // The row map is per thread and reused, and convert only puts keys whose raw value is
        // non-null, so without clearing, a value from the previous row would carry over into this
        // row.
        ThreadCache.getRow().clear();
        convert(currentRowNumber, result, runtimeFiler, runtimeEntity, resultContent);
        // A writer is present while a QS file is being built. The converted row is written before
        // the column-to-row step and before filtering, so the QS file receives every row
        // unfiltered, laid out by the source runtime entity.
        if (runtimeEntity.getDataSourcePersistentWriter() != null) {
            Object[] objects = getOutputData(ThreadCache.getRow(), runtimeEntity.getSourceRuntimeEntity(), false);
            try {
                runtimeEntity.getDataSourcePersistentWriter().writeData(objects);
            } catch (DataSourcePersistenceException e) {
                runtimeEntity.getDataSourcePersistentWriter().close(e);
                runtimeEntity.setDataSourcePersistentWriter(null);
                LogUtil.error(e.getMessage(), e);
            } catch (InterruptedException e) {
                runtimeEntity.getDataSourcePersistentWriter().close(e);
                runtimeEntity.setDataSourcePersistentWriter(null);
                LogUtil.error(e.getMessage(), e);
            }
        }
        DataHandler dataHandler = new ColumnToRowDataHandler();
        List<Map<String, Object>> rowDataList = dataHandler.columnToRow(ThreadCache.getRow(), runtimeEntity);
        if (CollectionUtils.isNotEmpty(rowDataList)) {
            List<Map<String, Object>> resultList = null;
            for (Map<String, Object> rowMap : rowDataList) {
                // A null filter lets every row through; otherwise the filter is applied to the raw
                // values before calculated columns are added.
                if ((runtimeFiler != null && runtimeFiler.innerExcuteFilterWtihRawValue(rowMap))
                        || runtimeFiler == null) {
                    Map<String, Object> resultMap = filterCalculateColumn(rowMap, runtimeEntity);
                    // filterCalculateColumn may return null to drop a row. The list is created
                    // lazily, so a row set where every row is dropped yields null rather than an
                    // empty list.
                    if (resultMap != null) {
                        if (resultList == null) {
                            resultList = new ArrayList<>();
                        }
                        resultList.add(resultMap);
                    }
                }
            }
            return resultList;
        }

        // Null is also returned when the handler produces no rows at all.
        return null;
    }

    public Map<String, Object> convert(int currentRowNumber, Map<String, String> result, IRuntimeFilter runtimeFiler,
            RuntimeEntity runtimeEntity, ResultContent resultContent) {
        // For each selected primary property, the raw string is looked up by associate name,
        // converted by the property's input data type, and stored under the property name in the
        // thread's row map. The return value is always null; callers read the result from
        // ThreadCache.getRow().
        List<RuntimeProperty> selectedPriProperties = runtimeEntity.getSelectedPriProperties();
        for (RuntimeProperty selectedPriProperty : selectedPriProperties) {
            String selectedPriPropertyName = selectedPriProperty.getName();
            String selectedPriPropertyAssociateName = selectedPriProperty.getAssociateName();
            // A null result map or a missing column leaves no entry for that property, which
            // differs from a failed conversion that stores an explicit null.
            if (null != result) {
                String v = result.get(selectedPriPropertyAssociateName);
                if (v != null) {
                    DataType t = selectedPriProperty.getInputDataType();
                    Object o = null;
                    try {
                        // Any conversion error, such as "abc" for NUMBER or "1.5" for INT, leaves
                        // o as null, so the entry written below is null and the row is still kept.
                        o = getColumnValue(t, v);
                    } catch (Exception ex) {
                        ThreadCache.getRow().put(selectedPriPropertyName, null);
                    }
                    ThreadCache.getRow().put(selectedPriPropertyName, o);
                }
            }
        }
        return null;
    }

    @Override
    public Map<String, Object> filterCalculateColumn(Map<String, Object> primaryRowData, RuntimeEntity runtimeEntity) {

        return getRowDataAfterCalculateAndFilter(primaryRowData, runtimeEntity);
    }

    @Override
    protected boolean isDataFieldUnique(UserContext userContext, RuntimeEntity runtimeEntity, RuntimeProperty fieldName)
            throws AbstractFileSourceException {

        return false;
    }

    protected String calculateType(FileResult fileResult, String col, int defineTypeRowCount) {

        // Rows are read from the original-row map by 1-based row number up to the total count;
        // missing rows are skipped without counting toward defineTypeRowCount, because that check
        // sits inside the null test.
        int rowCount = fileResult.getTotalRowCount();
        Set<String> set = new HashSet<String>(16);
        for (int r = 1; r <= rowCount; r++) {
            if (null != fileResult.getOriginalRow().get(r)) {
                String v = (String) ((Map<?, ?>) fileResult.getOriginalRow().get(r)).get(col);
                // Blank cells add nothing, so a column that is blank in every sampled row falls
                // back to java.lang.String at the end.
                if (!StringUtils.isBlank(v)) {
                    set.add(getColumnClassName(v));
                }
                if (r == defineTypeRowCount) {
                    break;
                }
                // Once String is seen, caculateColumnType will return String whatever else
                // appears, so further sampling is pointless.
                if (set.contains("java.lang.String")) {
                    break;
                }
            }
        }
        // Several class names are merged by caculateColumnType, e.g. {java.lang.Long,
        // java.lang.Double} gives java.lang.Double; a single name is returned as is.
        if (set.size() > 1) {
            return calculate(set);
        }
        return set.size() > 0 ? set.toArray()[0].toString() : "java.lang.String";
    }

    @Override
    public String calculateType2(String v) {

        return getColumnClassName(v);
    }

    @Override
    public String calculate(Set<String> set) {

        return caculateColumnType(set);
    }

    @Override
    public String extractData(UserContext userContext, IDataSourceWriter dataSourcePersistentWriter,
            RuntimeEntity runtimeEntity, ProgressProcessor progressProcessor) throws AbstractSourceException,
            DataSourcePersistenceException, InterruptedException, LockRequireException {
        // Without an extract context there is no QS handling at all, only the subclass's direct
        // read.
        EntityExtractContext context = runtimeEntity.getEntityExtractContext();
        if (context == null) {
            // 非前轻后重加载的情况，走原来逻辑
            return doExtractData(userContext, dataSourcePersistentWriter, runtimeEntity, progressProcessor);
        }
        // 缓存目录
        try {
            // A failure here is only logged, so extraction carries on to the lookup below.
            context.initReadQingFileVisitor(runtimeEntity.getOrinalEntity());
        } catch (Exception ex) {
            LogUtil.error(ex.getMessage(), ex);
        }
        // 前轻后重
        Entity entity = context.getQsEntity();
        AbstractSource source = context.getSource(entity.getSource());
        Set<String> whitePropertySet = context.getWhitePropertySet();
        // When a QS file already exists, it replaces reading the source file entirely.
        IFileVisitor qingFile = context.getReadQingFile(entity);
        // 如果已经转轻了，直接从轻表读取
        if (qingFile != null) {
            // 从轻表读取
            QSFileSourceDomain qsFileSourceDomain = new QSFileSourceDomain();
            return qsFileSourceDomain.extractDataFromQSFile(this, dataSourcePersistentWriter, runtimeEntity,
                    progressProcessor, qingFile);
        }
        // 转轻
        Object writderOrVisitor = null;
        // A QS file is built only when a callback is set; without one, control drops to the direct
        // read at the end.
        if (context.getSubjectEntityExtractDataCallBack() != null) {
            // 开始并发转轻
            String lockKey = context.getEntityUniqueKey(source, entity);
            // The lock key comes from the source and entity, so concurrent extractions of the same
            // entity take turns at building its QS file.
            ILock lock = LockFactory.createLock(lockKey);
            try {
                // Lock
                if (toLock(lock)) {
                    // Yields a writer when a QS file must be built, an IFileVisitor when one is
                    // already available, or null after an error.
                    writderOrVisitor = getQSFileWriterOrVisitor(context, source, entity);
                    if (writderOrVisitor instanceof QSDataSourceWriter) {
                        QSDataSourceWriter dataSourcePersistentWriter2 = (QSDataSourceWriter) writderOrVisitor;
                        // 抽数据到原实体,设置writer到runtimeEntity，执行下一步一次读
                        boolean isSuccess = extractEntityDataAndCreateQSInitSuccess(dataSourcePersistentWriter2, this,
                                context, whitePropertySet, source, entity, runtimeEntity);
                        // 成功创建写轻初始化文件，设置标识，开始进行一次转轻
                        if (isSuccess) {
                            // 一次转轻
                            String result;
                            try {
                                // The user context is taken from the extract context, not the
                                // method parameter, here and in the final fallback.
                                result = doExtractData(context.getUserContext(), dataSourcePersistentWriter,
                                        runtimeEntity, progressProcessor);
                            } catch (Exception ex) {
                                // The writer may already be detached by filterRow after a failed write.
                                dataSourcePersistentWriter2 = runtimeEntity.getDataSourcePersistentWriter();
                                if (dataSourcePersistentWriter2 != null) {
                                    dataSourcePersistentWriter2.close(ex);
                                    runtimeEntity.setDataSourcePersistentWriter(null);
                                }
                                context.removeConvertingQSFlagFromCache(context.getThemeId(),
                                        ((FileSource) source).getFileUrl(), entity.getName());
                                throw ex;
                            }
                            // 二次转轻
                            dataSourcePersistentWriter2 = runtimeEntity.getDataSourcePersistentWriter();
                            if (dataSourcePersistentWriter2 != null) {
                                Exception ex2 = null;
                                boolean isOK = false;

                                try {
                                    // close runs in every case, with the finish exception or null;
                                    // only a completed finish registers the write-side QS file,
                                    // while a failure clears the converting flag set when the
                                    // writer was started.
                                    dataSourcePersistentWriter2.finishWriteData();
                                    isOK = true;
                                } catch (Exception ex) {
                                    ex2 = ex;
                                    LogUtil.error(ex.getMessage(), ex);
                                } finally {
                                    dataSourcePersistentWriter2.close(ex2);
                                }
                                if (isOK) {
                                    context.addQSFile(context.getWriteQingFile(entity), source, entity);
                                }
                                else {
                                    context.removeConvertingQSFlagFromCache(context.getThemeId(),
                                            ((FileSource) source).getFileUrl(), entity.getName());
                                }
                            }
                            // The result of the source-file pass is returned even when finishing
                            // the QS file failed.
                            return result;
                        }
                    }
                }
            }
            finally {
                lock.unlock();
            }
            // 已有轻表文件时，从轻表读取
            if (writderOrVisitor instanceof IFileVisitor) {
                qingFile = (IFileVisitor) writderOrVisitor;
                // 从轻表读取
                QSFileSourceDomain qsFileSourceDomain = new QSFileSourceDomain();
                return qsFileSourceDomain.extractDataFromQSFile(this, dataSourcePersistentWriter, runtimeEntity,
                        progressProcessor, qingFile);
            }
        }
        // 原来的读数据方法
        return doExtractData(context.getUserContext(), dataSourcePersistentWriter, runtimeEntity, progressProcessor);
    }

    private boolean extractEntityDataAndCreateQSInitSuccess(QSDataSourceWriter dataSourcePersistentWriter,
            AbstractDataSourceDomain domain, EntityExtractContext context, Set<String> whitePropertySet,
            AbstractSource source, Entity entity, RuntimeEntity runtimeEntity) {
        // Builds a runtime entity for the original source entity, limited to the white property
        // set, starts the writer with its meta info, attaches both to runtimeEntity, then sets the
        // converting flag. The flag is set last, so it is only set when every earlier step
        // succeeded.
        try {
            DesigntimeDataObject designtimeDataObject = domain.getDesigntimeDataObject(context.getUserContext(),
                    source, entity.getAssociateName());
            Entity originalEntity = context.getSourceEntity(designtimeDataObject, entity);
            // 构造原始实体的RuntimeEntity
            RuntimeEntity sourceRuntimeEntity = domain.newRuntimeEntity(originalEntity, context.getEntityNamesMap(),
                    whitePropertySet, source, context.getUserContext(), context.getOwnerId());
            sourceRuntimeEntity.init(null);
            // The writer is started before it is attached, so filterRow never sees a writer that
            // has not been started.
            dataSourcePersistentWriter.start(sourceRuntimeEntity.getMetaInfo());
            runtimeEntity.setDataSourcePersistentWriter(dataSourcePersistentWriter);
            runtimeEntity.setSourceRuntimeEntity(sourceRuntimeEntity);
            context.setConvertingQSFlagToCache(context.getThemeId(), ((FileSource) source).getFileUrl(),
                    entity.getName());
            return true;
        }
        catch (Exception ex) {
            // Any failure closes the writer with the cause and returns false, which makes
            // extractData fall back to the direct read.
            LogUtil.error(ex.getMessage(), ex);
            dataSourcePersistentWriter.close(ex);
            return false;
        }

    }

    private boolean toLock(ILock lock) {
        // Returns true only when lock() returns normally; an interrupt or lock failure is logged
        // and reported as false.
        try {
            lock.lock();
            return true;
        }
        catch (InterruptedException e1) {
            LogUtil.error(e1.getMessage(), e1);
        }
        catch (LockRequireException e2) {
            LogUtil.error(e2.getMessage(), e2);
        }
        return false;
    }

    private Object getQSFileWriterOrVisitor(EntityExtractContext context, AbstractSource source, Entity entity) {
        // SQL and integrated exceptions are logged and become null, which extractData treats as
        // "neither build nor read a QS file".
        try {
            return context.getQSFileWriterOrVisitor(source, entity, context.getThemeId());
        }
        catch (SQLException e1) {
            LogUtil.error(e1.getMessage(), e1);
        }
        catch (AbstractIntegratedException e2) {
            LogUtil.error(e2.getMessage(), e2);
        }
        return null;
    }

    @Override
    public PreviewDataModel getPreviewData(UserContext userContext, RuntimeEntity runtimeEntity, int topN)
            throws AbstractSourceException {
        // The QS file is used only if it exists on disk; otherwise the subclass previews the raw
        // file.
        IFileVisitor qingFile = getQingFileVisitor(runtimeEntity);
        if (qingFile != null) {
            // 从轻表读取
            QSFileSourceDomain qsFileSourceDomain = new QSFileSourceDomain();
            return qsFileSourceDomain.previewDataFromQSFile(this, runtimeEntity, topN, qingFile);
        }
        return doGetPreviewData(userContext, runtimeEntity, topN);
    }

    @Override
    public long getDataCount(UserContext userContext, RuntimeEntity runtimeEntity) throws AbstractSourceException {
        // Counts the same way: from an existing QS file if available, else from the raw file.
        IFileVisitor qingFile = getQingFileVisitor(runtimeEntity);
        if (qingFile != null) {
            // 从轻表读取
            QSFileSourceDomain qsFileSourceDomain = new QSFileSourceDomain();
            return qsFileSourceDomain.getDataCountFromQSFile(this, runtimeEntity, qingFile);
        }
        return doGetDataCount(userContext, runtimeEntity);
    }

    private IFileVisitor getQingFileVisitor(RuntimeEntity runtimeEntity) {
        EntityExtractContext entityExtractContext = runtimeEntity.getEntityExtractContext();
        IFileVisitor qingFile = null;
        if (entityExtractContext != null) {
            Entity entity = entityExtractContext.getQsEntity();
            qingFile = entityExtractContext.getReadQingFile(entity);
        }
        // Null when there is no context, no read-side visitor, or the visitor's file does not
        // exist.
        return qingFile != null ? (qingFile.exists() ? qingFile : null) : null;
    }

    protected abstract long doGetDataCount(UserContext userContext, RuntimeEntity runtimeEntity)
            throws AbstractSourceException;

    protected abstract PreviewDataModel doGetPreviewData(UserContext userContext, RuntimeEntity runtimeEntity, int topN)
            throws AbstractSourceException;

    /**
     * Used by extractData both for the plain read and for the pass that builds a QS file.
     */
    protected abstract String doExtractData(UserContext userContext, IDataSourceWriter dataSourcePersistentWriter,
            RuntimeEntity runtimeEntity, ProgressProcessor progressProcessor) throws AbstractSourceException,
            DataSourcePersistenceException, InterruptedException;

    /**
     * 获取列数据类型 （Double,Long,String,Boolean,Time,Date） <br>
     * 
     * @param set
     * @return String
     */
    public static String caculateColumnType(Set<String> set) {

        // The order of checks decides the result: String or any numeric type mixed with Date or
        // Boolean gives String, as does Date mixed with Boolean. Otherwise Double beats Long, and
        // both beat Time and Date. For example {Long, Double} gives Double, {Long, Date} gives
        // String, {Double, java.sql.Time} gives Double, and {Time, Date} gives Time.
        if (null == set || set.isEmpty()) {
            return "java.lang.String";// 如果是null或为空集合，列数据类型定义为String型
        }

        if (set.contains("java.lang.String")) {
            return "java.lang.String";// 只要有一个值是String，那么整个列的数据类型都是String
        }

        if ((set.contains("java.lang.Double") && set.contains("java.util.Date"))
                || (set.contains("java.lang.Double") && set.contains("java.lang.Boolean"))
                || (set.contains("java.lang.Long") && set.contains("java.util.Date"))
                || (set.contains("java.lang.Long") && set.contains("java.lang.Boolean"))) {
            return "java.lang.String";// 数值与日期或布尔混合时，整个列的数据类型都是String
        }

        if (set.contains("java.util.Date") && set.contains("java.lang.Boolean")) {
            return "java.lang.String";// 只要有一个为Date和另一个值是Boolean，那么整个列的数据类型都是String
        }

        if (set.contains("java.lang.Double")) {
            return "java.lang.Double";
        }

        if (set.contains("java.lang.Long")) {
            return "java.lang.Long";
        }

        if (set.contains("java.sql.Time")) {
            return "java.sql.Time";
        }

        if (set.contains("java.util.Date")) {
            return "java.util.Date";
        }

        if (set.contains("java.lang.Boolean")) {
            return "java.lang.Boolean";
        }

        // A set holding only names other than the six listed also ends up as String.
        return "java.lang.String";
    }

    protected String getColumnClassName(String v) {

        // Being protected, an override here changes both calculateType and calculateType2.
        return DataTypeUtils.getDataTypeClassName(v);
    }

    /**
     * 
     * 根据值类型，计算值 - java.util.Date - java.sql.Time - java.lang.Long - java.lang.Double -
     * java.lang.String - java.lang.Boolean
     * 
     * @param t
     * @param v
     * @return Object
     * @throws ParseException
     * @throws NumberFormatException
     */
    protected Object getColumnValue(DataType t, String v) throws NumberFormatException, ParseException {

        // STRING returns the value untouched, before the blank check and trimming, so "  a " keeps
        // its spaces and "" stays "". Every other type turns a blank value into null.
        if (DataType.STRING.equals(t)) {
            return v;
        }

        if (StringUtils.isBlank(v)) {
            return null;
        }

        v = v.trim();
        Object result = "";
        switch (t) {

            case STRING:
                result = v;
                break;

            case BOOLEAN:
                // Only "true", in any case, gives true; "yes" or "1" give false rather than an
                // error.
                result = Boolean.parseBoolean(v);
                break;

            case INT: {
                // Thousands separators are removed, so "1,234" gives 1234. setScale(0) without a
                // rounding mode throws ArithmeticException for a non-zero fraction: "2.0" gives 2,
                // but "1.5" fails.
                BigDecimal decimalInt = new BigDecimal(v.replace(",", ""));
                decimalInt = decimalInt.setScale(0);
                result = decimalInt;
                break;
            }
            case NUMBER: {
                BigDecimal decimal = new BigDecimal(v.replace(",", ""));
                // Values with more than 15 decimal places are rounded half up, e.g.
                // "0.1234567890123456789" becomes 0.123456789012346; shorter scales are kept
                // exactly.
                if (decimal.scale() > 15) {
                    decimal = decimal.setScale(15, RoundingMode.HALF_UP);
                }
                result = decimal;
                break;
            }

            case DATE:
            case DATETIME: {
                // The pattern is detected from the value itself and the parsed date is wrapped in
                // a Calendar in the default time zone. An unrecognised value raises
                // ParseException, which convert turns into null.
                DateFormateMatchResult matchResult = DateFormateHelper.executeMatch(v);
                if (matchResult.isSucceed()) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(DateUtils.stringToDate(v, matchResult.getDateFormate()));
                    result = calendar;
                    break;
                }
                throw new ParseException("date value parse exception", 0);
            }
            default:
                // Data types without a case produce null rather than an error.
                return null;
        }
        return result;
    }

    @Override
    public void checkSourcePermission(UserContext userContext, AbstractSource source) throws AbstractSourceException {

        // 检查文件是不是属于当前团队
        String fileUrl = ((FileSource) source).getFileUrl();
        // A source without a file URL passes without checks.
        if (StringUtils.isEmpty(fileUrl)) {
            return;
        }
        String userId = userContext.getUserId();
        String cacheKey = ResourceService.getUploadFileCacheKey(userId, fileUrl);
        // A non-blank session value under this user's upload cache key for the file grants access
        // without a database lookup.
        if (StringUtils.isNotBlank(SessionUtil.get(cacheKey))) {
            return;
        }

        ICustomDBStrategy dbStrategy = CustomStrategyRegistrar
                .getStrategy(ICustomDBStrategy.class);
        FileResourceDao resourceInfoDao = new FileResourceDao(dbStrategy.getDBExecutor());
        try {
            // The file name must map to exactly one space: none means no permission, more than one
            // is reported as a duplicate name, and one grants access only to a member of that
            // space.
            Set<String> spaceIds = resourceInfoDao.getSpaceIdByFileName(fileUrl);
            if (CollectionUtils.isEmpty(spaceIds)) {
                throw new FileSourceBizSourceException(ErrorCode.NO_BIZ_SOURCE_PERMISSION);
            }
            if (spaceIds.size() > 1) {
                throw new FileSourceBizSourceException(ErrorCode.FILE_NAME_DUPLICATE);
            }
            if (SpaceAccessUtil.isSpaceMember(userId, spaceIds.iterator().next())) {
                return;
            }
        }
        catch (AbstractIntegratedException | SQLException e) {
            // Lookup errors are only logged, so they end in the no-permission exception below, as
            // does a user who is not a space member.
            LogUtil.error("getSpaceIdByFileName error.", e);
        }
        throw new FileSourceBizSourceException(ErrorCode.NO_BIZ_SOURCE_PERMISSION);
    }
}
