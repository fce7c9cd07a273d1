/*
 * Runs a visualization plan through the analysis engine, turns the engine output into a view, and
 * then answers later table page, batch and header-filter requests from a shared cache without
 * running the engine again. Both execute entry points go through executeWithTopNHint. It checks
 * the fields, builds an engine runner, runs it, flattens the output with a view maker chosen by
 * chart type, and adds basic insights. When there are not enough analytical fields, it returns an
 * empty view with a warning instead. For table charts, flat stores the full table model and its
 * filter snapshots in the singleton cache manager under a new key, and fetchPage, fetchBatch,
 * changePageSize and getFilterCandidates read that key back, throwing CACHE_EXPIRED when it is
 * gone.
 */
package com.dornemex.abi.domain;

import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.EngineOfSquare;
import com.dornemex.abi.core.engine.runner.square.EngineRunner;
import com.dornemex.abi.core.engine.runner.square.EngineRunnerFactory;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.flattening.square.AbstractSquareViewMaker;
import com.dornemex.abi.core.flattening.square.SquareViewMakerFactory;
import com.dornemex.abi.core.i18n.Messages;
import com.dornemex.abi.core.model.SquareResultWrapper;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.CustomPalette;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.TableChartProperty;
import com.dornemex.abi.core.model.exhibition.square.Insights;
import com.dornemex.abi.core.model.exhibition.square.SquareView;
import com.dornemex.abi.core.model.exhibition.square.table.SquareTableBatchSlicer;
import com.dornemex.abi.core.model.exhibition.square.table.SquareTableCacheManager;
import com.dornemex.abi.core.model.exhibition.square.table.SquareTablePageCache;
import com.dornemex.abi.core.model.exhibition.square.table.SquareTablePaginator;
import com.dornemex.abi.core.model.exhibition.square.table.TableChartModel;
import com.dornemex.abi.core.model.meta.DataType;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.monitor.ICorrespondent;
import com.dornemex.abi.util.LogUtil;

import java.util.List;
import java.util.Map;

/**
 * 可视化引擎业务中枢接口实现
 */
public class SquareExecuteDomain extends AbstractDomain {

    /**
     * The base class keeps the creator; this class later passes it to the engine runner, to the
     * additional-filter merge and to the insight domain.
     */
    public SquareExecuteDomain(IDataSourceCreator dataSourceCreator) {
        super(dataSourceCreator);
    }

    /**
     * Square执行
     *
     * @param model 可视化方案
     * @return SquareResultWrapper 返回结果封装体
     */
    public SquareResultWrapper execute(SquareModel model) throws AnalysisException {
        // A null hint means the runner gets no extra TopN filters, so this is the plain
        // single-pass execution.
        return executeWithTopNHint(model, null);
    }

    /**
     * 内部执行方法，支持传递 TopN 补点附加过滤条件，并返回结果封装体
     */
    private SquareResultWrapper executeWithTopNHint(SquareModel model,
            AdditionalFilterDomain.AdditionalFilters additionalFiltersForTopNPassHint)
            throws AnalysisException {
        //新建一个数据源访问者
        IDataSourceVisitor dsVisitor = createDataSourceVisitor();
        //核对字段是否存在
        MetaDomain.verifyMetaFieldsExist(model.getMeta(), dsVisitor.getMeta());

        // 解析条件样式表达式
        model.parseConditionStyleExprs();

        // The runner is built from the caller's model; the hint is set afterwards and only when
        // present, so a null hint leaves the runner's own default untouched.
        EngineRunner engineRunner = EngineRunnerFactory.createEngineRunner(getDataSourceCreator(), model,
                getI18nContext());
        if (additionalFiltersForTopNPassHint != null) {
            engineRunner.setAdditionalFiltersForTopNPassHint(additionalFiltersForTopNPassHint);
        }

        // Starts as null so the finally block can hand it to destroyExecutingCorrespondent even
        // when the empty-view branch runs or run throws before one is created.
        ICorrespondent correspondent = null;
        try {
            final SquareView squareView;
            // The runner decides up front whether the chosen fields suffice; only then is the
            // engine run, otherwise an empty chart is produced.
            if (engineRunner.getMultiInfoWrapper().isAnalyticalFieldEnough()) {
                correspondent = createExecutingCorrespondent();

                // The correspondent is passed in so the engine can report progress while it runs;
                // the progress send and finish log below follow the run and flattening in that
                // order.
                EngineOfSquare engine = engineRunner.run(correspondent);

                correspondent.sendProgressOfVisualEngine();

                squareView = flat(engineRunner, engine, correspondent, dsVisitor);

                correspondent.logProgressFinished();

                //获取数据洞察
                try {
                    // Insight failures are logged and swallowed, so a fully built view is still
                    // returned even when insights cannot be computed.
                    Insights insights = basicInsight(engineRunner, engine);
                    squareView.setBasicInsights(insights);
                } catch (Exception ex) {
                    LogUtil.error("Get basic insight when Square executing.", ex);
                }
            } else {
                //模型预处理
                SquareModel modelPreprocessed = engineRunner.getMultiInfoWrapper().getSquareModel();

                // The maker type comes from the caller's model, but the maker is fed the runner's
                // preprocessed model, as there is no engine output to flatten.
                AbstractSquareViewMaker maker =
                        SquareViewMakerFactory.createMaker(model.getChartModel().getChartType());
                maker.setContext(getI18nContext(), getSkinName());
                maker.setModel(modelPreprocessed);
                // makeEmpty builds the view without any engine output; the warning set below tells
                // the user why the chart is blank.
                maker.makeEmpty();

                squareView = maker.getSquareView();
                squareView.setWarning(
                        Messages.getLangMessage(getI18nContext(), "analyticalFieldNotEnough", "分析字段不充分，不能展示该图表。"));
            }

            // 封装结果，包含 SquareView 与 TopN 实际值标记
            SquareResultWrapper wrapper = new SquareResultWrapper();
            wrapper.setSquareView(squareView);
            // Carries the TopN value the runner actually resolved back to the caller alongside the
            // view.
            wrapper.setTopNResolved(engineRunner.getTopNResolved());
            return wrapper;
        } finally {
            // 清除合并附加过滤条件时记录的标记
            model.clearAdditionalFilterMergeMarker();
            // Called with null when no correspondent was created.
            destroyExecutingCorrespondent(correspondent);
        }
    }

    /**
     * 新增附加过滤条件后的二次 Square 查询
     * 
     * 如果传入了适配皮肤的自定义调色方案，且模型没有自有的调色方案或其颜色为空，则设置到模型的图表属性中。
     * 
     * @param model 当前的 Square 模型
     * @param additionalFilters 要附加合并的过滤条件
     * @param paletteFitSkin 可选，适配当前皮肤的自定义调色方案，为null则使用模型自有调色方案
     */
    public SquareResultWrapper execute(SquareModel model,
            AdditionalFilterDomain.AdditionalFilters additionalFilters,
            CustomPalette paletteFitSkin) throws AnalysisException {

        // 合并过滤条件前记录 filter 总数
        if (additionalFilters != null) {
            // The filter count is recorded before merging so the merged filters can be told apart
            // from the model's own; the marker is cleared again in executeWithTopNHint's finally
            // block.
            model.markFilterCountBeforeAdditionalMerge();
            AdditionalFilterDomain afd = new AdditionalFilterDomain(getDataSourceCreator());
            afd.mergeIntoSquare(model, additionalFilters);
        } else {
            // 无需合并时清除上一次可能残留的标记
            model.clearAdditionalFilterMergeMarker();
        }

        // 如果传入了自定义调色方案，设置到模型的图表属性中
        if (paletteFitSkin != null) {
            // The skin palette only fills gaps: a missing palette is replaced whole, and an
            // existing palette with null or empty colors gets the skin's colors. A palette that
            // already has colors, such as three entries, is left as it is.
            AbstractChartProperty property = model.getChartModel().getChartProperty();
            if (property.getCustomPalette() == null) {
                property.setCustomPalette(paletteFitSkin);
            } else {
                List<String> colors = property.getCustomPalette().getColors();
                if (colors == null || colors.isEmpty()) {
                    property.getCustomPalette().setColors(paletteFitSkin.getColors());
                }
            }
        }

        // The same filters are passed on as the TopN pass hint, so a null here also means no hint.
        return executeWithTopNHint(model, additionalFilters);
    }

    /**
     * 平铺数据生成SquareView
     *
     * @param engineRunner 引擎运行器
     * @param engine 引擎
     * @param correspondent 进度通讯者
     * @param dsVisitor 数据源访问者
     */
    private SquareView flat(EngineRunner engineRunner,
                            EngineOfSquare engine,
                            ICorrespondent correspondent,
                            IDataSourceVisitor dsVisitor) throws AnalysisException {
        // The model is read back from the runner rather than taken as a parameter.
        SquareModel model = engineRunner.getModel();

        AbstractSquareViewMaker maker = SquareViewMakerFactory.createMaker(model.getChartModel().getChartType());
        // Wraps the same data source visitor used for the field check so the maker can read extra
        // data while building the view.
        maker.setAddendumDataVisitor(new AbstractSquareViewMaker.AddendumDataVisitor(dsVisitor));
        maker.setContext(getI18nContext(), getSkinName());
        maker.setModel(model);
        maker.setEngineOutputer(engine);
        maker.setCorrespondent(correspondent);
        // make runs only after all setters above; it reads the model, engine output and
        // correspondent set on the maker.
        maker.make();
        SquareView squareView = maker.getSquareView();

        // 如果有表格，进行分页处理
        AbstractChartProperty chartProperty = model.getChartModel().getChartProperty();

        // Both checks are needed: the property must be a table property and the maker must have
        // produced a table chart; otherwise the view is returned without any caching.
        if (chartProperty instanceof com.dornemex.abi.core.model.analysis.square.chart.property.TableChartProperty
            && squareView.getChart() instanceof TableChartModel) {
            com.dornemex.abi.core.model.analysis.square.chart.property.TableChartProperty tableProp =
                (com.dornemex.abi.core.model.analysis.square.chart.property.TableChartProperty)
                    chartProperty;
            TableChartModel fullModel = (TableChartModel) squareView.getChart();
            SquareTableCacheManager cacheManager = SquareTableCacheManager.getInstance();
            // A fresh key is generated on every execution, so each run gets its own cache entry
            // that the fetch methods below look up.
            String cacheKey = cacheManager.generateCacheKey();

            // The modes are tried in a fixed order: explicit pagination wins over tree display,
            // tree display over automatic lazy loading, and the plain full table is the fallback.
            if (tableProp.isPaginationEnabled()) {
                int pageSize = tableProp.getPageSize();
                // A non-positive configured size falls back to 20; for example a page size of 0
                // gives 20 rows per page.
                if (pageSize <= 0) {
                    pageSize = 20;
                }
                SquareTablePageCache cache = SquareTablePaginator.buildCache(fullModel, pageSize);
                // The snapshots are copied into the cache before it is stored, so
                // getFilterCandidates can read them for this key.
                transferFilterDataToCache(cache, fullModel);
                cacheManager.put(cacheKey, cache);

                // The view receives only the first page while the full model stays in the cache
                // for fetchPage and changePageSize.
                TableChartModel pageModel = SquareTablePaginator.slicePage(cache, 0);
                pageModel.setPaginated(true);
                pageModel.setTotalDataRows(cache.getTotalDataRows());
                pageModel.setPageIndex(0);
                pageModel.setPageSize(pageSize);
                pageModel.setTotalPages(cache.getTotalPages());
                pageModel.setCacheKey(cacheKey);
                squareView.setChart(pageModel);
            } else if ("tree".equals(tableProp.getDisplayMode())) {
                // 树形结构表格不分批加载，所有数据放在同一次渲染中
                SquareTablePageCache cache = new SquareTablePageCache();
                // In tree mode the view keeps the full model; the cache entry exists only so the
                // header-filter snapshots and the key are available later.
                cache.setFullModel(fullModel);
                transferFilterDataToCache(cache, fullModel);
                cacheManager.put(cacheKey, cache);
                fullModel.setCacheKey(cacheKey);
            } else if (fullModel.needAutoLazyLoad()) {
                // 数据量超过阈值，自动切换为懒加载模式
                int batchSize = SquareTableBatchSlicer.DEFAULT_BATCH_SIZE;
                // The batch slicer builds the cache with its default batch size, and only batch 0
                // is sent in the view; fetchBatch serves the rest.
                SquareTablePageCache cache = SquareTableBatchSlicer.buildCache(fullModel, batchSize);
                transferFilterDataToCache(cache, fullModel);
                cacheManager.put(cacheKey, cache);

                TableChartModel batchModel = SquareTableBatchSlicer.sliceBatch(cache, 0);
                batchModel.setLazyLoad(true);
                // More batches exist only when the cache holds more than one; for example 3
                // batches gives true here and fetchBatch reports false at index 2.
                batchModel.setHasMore(cache.getTotalPages() > 1);
                batchModel.setPageIndex(0);
                batchModel.setPageSize(batchSize);
                batchModel.setTotalPages(cache.getTotalPages());
                // The row total comes from the full model's row list here, whereas the paginated
                // branch takes it from the cache's own total.
                batchModel.setTotalDataRows(cache.getFullModel().getRows().size());
                batchModel.setCacheKey(cacheKey);
                squareView.setChart(batchModel);
            } else {
                // 不分页也不需要懒加载时，将完整数据也存入缓存
                SquareTablePageCache cache = new SquareTablePageCache();
                cache.setFullModel(fullModel);
                transferFilterDataToCache(cache, fullModel);
                cacheManager.put(cacheKey, cache);
                fullModel.setCacheKey(cacheKey);
            }
        }

        // 计算字段运算可能出现的问题
        List<String> lostMetaFields = engineRunner.getMultiInfoWrapper().getLostMetaFields();
        List<String> invalidMetaFields = engineRunner.getMultiInfoWrapper().getInvalidMetaFields();

        // Only the first missing field is named, and missing fields take precedence over invalid
        // computed fields, so at most one of the two warnings is set here.
        if (!lostMetaFields.isEmpty()) {
            String warning = String.format(
                    Messages.getLangMessage(getI18nContext(), "fieldNotExist", "字段“%s”不存在。"),
                    lostMetaFields.get(0)
            );
            squareView.setWarning(warning);
        } else if (!invalidMetaFields.isEmpty()) {
            String warning = String.format(
                    Messages.getLangMessage(getI18nContext(), "fieldInvalid", "无效的计算字段“%s”。"),
                    invalidMetaFields.get(0)
            );
            squareView.setWarning(warning);
        }

        return squareView;
    }

    /**
     * 将 TableChartModel 中的内存筛选数据传入 PageCache
     */
    private void transferFilterDataToCache(com.dornemex.abi.core.model.exhibition.square.table.SquareTablePageCache cache,
                                           com.dornemex.abi.core.model.exhibition.square.table.TableChartModel fullModel) {
        // Passes the table's unfiltered row and column combos, labels, measure snapshots and
        // header-filter config to the cache; getFilterCandidates reads exactly these back.
        cache.setUnfilteredRowCombos(fullModel.getUnfilteredRowCombos());
        cache.setUnfilteredColCombos(fullModel.getUnfilteredColCombos());
        cache.setMeasureValueSnapshot(fullModel.getMeasureValueSnapshot());
        cache.setHeaderFilterConfig(fullModel.getHeaderFilterConfig());
        cache.setUnfilteredRowLabels(fullModel.getUnfilteredRowLabels());
        cache.setUnfilteredColLabels(fullModel.getUnfilteredColLabels());
        cache.setFormattedMeasureSnapshot(fullModel.getFormattedMeasureSnapshot());
    }


    /**
     * 从缓存的完整数据中切片加载指定批次(无需重新计算)
     *
     * @param cacheKey 缓存键
     * @param batchIndex 批次索引(0-based)
     * @return 包含该批次数据的SquareView(从完整数据中切片)
     * @throws AnalysisException 缓存过期时抛出
     */
    public SquareResultWrapper fetchBatch(String cacheKey, int batchIndex) throws AnalysisException {
        // Reads the entry stored by flat's lazy-load branch; a missing entry is reported as
        // CACHE_EXPIRED with code -1.
        SquareTableCacheManager cacheManager = SquareTableCacheManager.getInstance();
        SquareTablePageCache cache = cacheManager.get(cacheKey);
        if (cache == null) {
            throw new AnalysisException("CACHE_EXPIRED", -1);
        }

        SquareView squareView = new SquareView();
        // The view is built from scratch, so the chart type must be set to Table explicitly.
        squareView.setChartType(com.dornemex.abi.core.model.analysis.square.SquareChartType.Table);

        // 从完整数据切出该批次
        com.dornemex.abi.core.model.exhibition.square.table.TableChartModel batchModel =
            SquareTableBatchSlicer.sliceBatch(cache, batchIndex);
        batchModel.setLazyLoad(true);
        // The last batch index is total minus one; with 4 batches, index 2 gives true and index 3
        // gives false.
        batchModel.setHasMore(batchIndex < cache.getTotalPages() - 1);
        batchModel.setPageIndex(batchIndex);
        // The page size and totals come from the cached state, so they match what flat sent for
        // batch 0.
        batchModel.setPageSize(cache.getPageSize());
        batchModel.setTotalPages(cache.getTotalPages());
        // Total rows are counted from the cached full model's rows, as in flat's lazy-load branch.
        batchModel.setTotalDataRows(cache.getFullModel().getRows().size());
        batchModel.setCacheKey(cacheKey);
        squareView.setChart(batchModel);

        SquareResultWrapper result = new SquareResultWrapper();
        result.setSquareView(squareView);
        return result;
    }

    /**
     * 获取指定页的表格数据
     *
     * @param cacheKey 缓存键
     * @param pageIndex 页码(0-based)
     * @return 包含该页数据的SquareView
     * @throws AnalysisException 缓存过期时抛出
     */
    public SquareResultWrapper fetchPage(String cacheKey, int pageIndex) throws AnalysisException {
        // Reads the entry stored by flat's pagination branch, or one rebuilt by changePageSize.
        SquareTableCacheManager cacheManager = SquareTableCacheManager.getInstance();
        SquareTablePageCache cache = cacheManager.get(cacheKey);
        if (cache == null) {
            throw new AnalysisException("CACHE_EXPIRED", -1);
        }

        // 构建该页的 SquareView
        SquareView squareView = new SquareView();
        squareView.setChartType(com.dornemex.abi.core.model.analysis.square.SquareChartType.Table);

        com.dornemex.abi.core.model.exhibition.square.table.TableChartModel pageModel
            = SquareTablePaginator.slicePage(cache, pageIndex);
        pageModel.setPaginated(true);
        // Totals and page size come from the cache, so a page size changed through changePageSize
        // is reflected here.
        pageModel.setTotalDataRows(cache.getTotalDataRows());
        pageModel.setPageIndex(pageIndex);
        pageModel.setPageSize(cache.getPageSize());
        pageModel.setTotalPages(cache.getTotalPages());
        pageModel.setCacheKey(cacheKey);
        squareView.setChart(pageModel);

        SquareResultWrapper result = new SquareResultWrapper();
        result.setSquareView(squareView);
        return result;
    }

    /**
     * 更改每页条数，重建边界
     *
     * @param cacheKey 缓存键
     * @param newPageSize 新的每页条数
     * @return 第一页数据的SquareView
     * @throws AnalysisException 缓存过期时抛出
     */
    public SquareResultWrapper changePageSize(String cacheKey, int newPageSize) throws AnalysisException {
        SquareTableCacheManager cacheManager = SquareTableCacheManager.getInstance();
        SquareTablePageCache cache = cacheManager.get(cacheKey);
        if (cache == null) {
            throw new AnalysisException("CACHE_EXPIRED", -1);
        }

        // 重建分页边界
        SquareTablePaginator.rebuildBoundaries(cache, newPageSize);
        cacheManager.put(cacheKey, cache);

        // 构建第一页
        SquareView squareView = new SquareView();
        squareView.setChartType(com.dornemex.abi.core.model.analysis.square.SquareChartType.Table);

        com.dornemex.abi.core.model.exhibition.square.table.TableChartModel pageModel
            = SquareTablePaginator.slicePage(cache, 0);
        pageModel.setPaginated(true);
        pageModel.setTotalDataRows(cache.getTotalDataRows());
        pageModel.setPageIndex(0);
        // The size reported is the requested value as given, not read back from the cache.
        pageModel.setPageSize(newPageSize);
        pageModel.setTotalPages(cache.getTotalPages());
        pageModel.setCacheKey(cacheKey);
        squareView.setChart(pageModel);

        SquareResultWrapper result = new SquareResultWrapper();
        result.setSquareView(squareView);
        return result;
    }
    
    /**
     * 获取表头筛选面板的候选值
     * 
     * 候选值规则：完整唯一值集合（全量），剔除被其他筛选器独立排除的维度值
     * 例如：城市筛选已选北京 → 商品筛选候选值只显示北京下有数据的商品（全量，不受自身已选状态影响）
     * 该方法返回候选值列表和当前已选列表
     * 
     * @param cacheKey 缓存键
     * @param columnKey 当前列的 key
     * @param type 列类型（"rowDim"/"colDim"/其他视为度量）
     * @param colPath 针对度量筛选的列路径
     * @param measureIndex 针对度量筛选的度量索引
     * @return FilterCandidatesResult 筛选候选值结果
     */
    public FilterCandidatesResult getFilterCandidates(String cacheKey, String columnKey,
                                                      String type, String[] colPath, int measureIndex)
            throws AnalysisException {
        // Works only from the cached snapshots, so candidates come from the full unfiltered table,
        // not from the page the user sees.
        SquareTableCacheManager cacheManager = SquareTableCacheManager.getInstance();
        SquareTablePageCache cache = cacheManager.get(cacheKey);
        if (cache == null) {
            throw new AnalysisException("CACHE_EXPIRED", -1);
        }

        List<CompositeKey> unfilteredRowCombos = cache.getUnfilteredRowCombos();
        List<CompositeKey> unfilteredColCombos = cache.getUnfilteredColCombos();
        List<String[]> rowLabels = cache.getUnfilteredRowLabels();
        List<String[]> colLabels = cache.getUnfilteredColLabels();
        Map<CompositeKey, String[]> fmtSnapshot = cache.getFormattedMeasureSnapshot();
        TableChartProperty.HeaderFilterConfig filterConfig = cache.getHeaderFilterConfig();

        // Row combos and row labels are both required, and their absence is reported the same way
        // as a missing cache entry.
        if (unfilteredRowCombos == null || rowLabels == null) {
            throw new AnalysisException("CACHE_EXPIRED", -1);
        }

        // The number of row and column dimensions is taken from the width of the first label
        // array; for example row labels like {"East","A"} give nRow 2, and no column labels give
        // nCol 0.
        int nRow = rowLabels != null && !rowLabels.isEmpty() ? rowLabels.get(0).length : 0;
        int nCol = colLabels != null && !colLabels.isEmpty() ? colLabels.get(0).length : 0;

        // ===== 1. 构建"排除自身筛选"的有效数据索引集合 =====
        // 只考虑其他列的已选值，不考虑自身列
        List<TableChartProperty.HeaderFilterEntry> otherFilters = new java.util.ArrayList<>();
        // The filter on the requested column itself is left out, so its candidate list is not
        // narrowed by its own current selection.
        if (filterConfig != null && filterConfig.getFilters() != null) {
            for (TableChartProperty.HeaderFilterEntry entry : filterConfig.getFilters()) {
                if (!columnKey.equals(entry.getKey())) {
                    otherFilters.add(entry);
                }
            }
        }

        // Row and column indices start as every unfiltered position and are narrowed by each other
        // filter in turn, giving the intersection of all of them.
        List<Integer> rowIndices = new java.util.ArrayList<>();
        for (int i = 0; i < unfilteredRowCombos.size(); i++) {
            rowIndices.add(Integer.valueOf(i));
        }
        List<Integer> colIndices = new java.util.ArrayList<>();
        for (int i = 0; i < unfilteredColCombos.size(); i++) {
            colIndices.add(Integer.valueOf(i));
        }

        for (TableChartProperty.HeaderFilterEntry entry : otherFilters) {
            java.util.Set<String> allowedSet = new java.util.HashSet<>(entry.getValues());
            String entryType = entry.getType();
            if ("rowDim".equals(entryType)) {
                int di = parseDimIndex(entry.getKey());
                // A dimension key that does not parse or is out of range skips that filter instead
                // of removing rows.
                if (di >= 0 && di < nRow) {
                    rowIndices.removeIf(idx -> {
                        String val = rowLabels.get(idx)[di];
                        // Null labels are matched as the "__null__" marker, the same form used
                        // when candidates are collected below.
                        String matchVal = val != null ? val : "__null__";
                        return !allowedSet.contains(matchVal);
                    });
                }
            } else if ("colDim".equals(entryType)) {
                int di = parseDimIndex(entry.getKey());
                if (di >= 0 && di < nCol) {
                    colIndices.removeIf(idx -> {
                        String val = colLabels.get(idx)[di];
                        String matchVal = val != null ? val : "__null__";
                        return !allowedSet.contains(matchVal);
                    });
                }
            } else if ("measure".equals(entryType) && fmtSnapshot != null) {
                String[] filterColPath = entry.getColPath();
                int filterMeasureIdx = entry.getMeasureIndex();
                int targetColIdx = findColIndex(colLabels, filterColPath);
                if (targetColIdx >= 0) {
                    CompositeKey targetColCombo = unfilteredColCombos.get(targetColIdx);
                    rowIndices.removeIf(rowIdx -> {
                        // The lookup key is row members followed by column members, as built by
                        // buildFullKey.
                        CompositeKey fullKey = buildFullKey(targetColCombo,
                                unfilteredRowCombos.get(rowIdx), nCol, nRow);
                        String[] fmtVals = fmtSnapshot.get(fullKey);
                        String formatted =
                                (fmtVals != null && filterMeasureIdx < fmtVals.length)
                                        ? fmtVals[filterMeasureIdx] : null;
                        String matchVal = formatted != null ? formatted : "__null__";
                        return !allowedSet.contains(matchVal);
                    });
                }
            }
        }

        // ===== 2. 从有效数据中收集候选值 =====
        List<String> candidates;
        // A LinkedHashSet removes duplicates while keeping the first-seen order of the remaining
        // rows or columns.
        if ("rowDim".equals(type)) {
            int dimIndex = parseDimIndex(columnKey);
            java.util.Set<String> seen = new java.util.LinkedHashSet<>();
            for (int rowIdx : rowIndices) {
                String val = rowLabels.get(rowIdx)[dimIndex];
                seen.add(val != null ? val : "__null__");
            }
            candidates = new java.util.ArrayList<>(seen);
        } else if ("colDim".equals(type)) {
            int dimIndex = parseDimIndex(columnKey);
            java.util.Set<String> seen = new java.util.LinkedHashSet<>();
            for (int colIdx : colIndices) {
                String val = colLabels.get(colIdx)[dimIndex];
                seen.add(val != null ? val : "__null__");
            }
            candidates = new java.util.ArrayList<>(seen);
        } else {
            // 度量筛选候选值：完整唯一值（被其他筛选排除的行不计入）
            java.util.Set<String> seen = new java.util.LinkedHashSet<>();
            // Measure candidates are the distinct formatted values at the given column path over
            // the rows that survived the other filters; with no matching column or no snapshot the
            // list is empty.
            int targetColIdx = findColIndex(colLabels, colPath);
            if (targetColIdx >= 0 && fmtSnapshot != null) {
                CompositeKey targetColCombo = unfilteredColCombos.get(targetColIdx);
                for (int rowIdx : rowIndices) {
                    CompositeKey fullKey = buildFullKey(targetColCombo,
                            unfilteredRowCombos.get(rowIdx), nCol, nRow);
                    String[] fmtVals = fmtSnapshot.get(fullKey);
                    String formatted =
                            (fmtVals != null && measureIndex < fmtVals.length) ? fmtVals[measureIndex] : null;
                    seen.add(formatted != null ? formatted : "__null__");
                }
            }
            candidates = new java.util.ArrayList<>(seen);
        }

        // ===== 3. 获取当前已选值 =====
        TableChartProperty.HeaderFilterEntry selfEntry =
                filterConfig != null ? filterConfig.getFilterEntry(columnKey) : null;
        List<String> selected;
        if (selfEntry != null && selfEntry.getValues() != null) {
            // The entry's own list is returned as is, not a copy.
            selected = selfEntry.getValues();
        } else {
            selected = new java.util.ArrayList<>(candidates);
        }

        FilterCandidatesResult result = new FilterCandidatesResult();
        result.setColumnKey(columnKey);
        result.setCandidates(candidates);
        result.setSelected(selected);
        return result;
    }
    
    /**
     * 在 colLabels 中查找匹配 colPath 的列索引
     */
    private int findColIndex(List<String[]> colLabels, String[] colPath) {
        // Returns -1 when there are no column labels at all.
        if (colLabels == null || colLabels.isEmpty()) {
            return -1;
        }
        // A null path is treated as empty, which can only match a table with no column dimensions,
        // where index 0 is returned.
        if (colPath == null) {
            colPath = new String[0];
        }
        int nCol = colLabels.get(0).length;
        // The path must have one element per column dimension; for example a path of length 1
        // against 2 column dimensions returns -1.
        if (colPath.length != nCol) {
            return -1;
        }
        if (nCol == 0) {
            return 0;
        }
        for (int i = 0; i < colLabels.size(); i++) {
            String[] labels = colLabels.get(i);
            boolean match = true;
            for (int c = 0; c < nCol; c++) {
                // A null label is compared as an empty string here, unlike the "__null__" marker
                // used for candidate values.
                String labelStr = labels[c] != null ? labels[c] : "";
                if (!colPath[c].equals(labelStr)) {
                    match = false;
                    break;
                }
            }
            if (match) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * 构建完整 drillKey（rowCombo + colCombo）
     */
    private CompositeKey buildFullKey(CompositeKey colCombo, CompositeKey rowCombo,
                                      int nCol, int nRow) {
        CompositeKey fullKey = new CompositeKey();
        // Row members are added first and column members second; the formatted snapshot lookups in
        // getFilterCandidates rely on this order.
        for (int r = 0; r < nRow; r++) {
            fullKey.addMember(rowCombo.getMember(r));
        }
        for (int c = 0; c < nCol; c++) {
            fullKey.addMember(colCombo.getMember(c));
        }
        return fullKey;
    }
    
    /**
     * 从 dimension key 解析维度索引（如 "r_0" → 0）
     */
    private int parseDimIndex(String key) {
        // The index is whatever follows the last underscore: "r_0" gives 0, "a_b_3" gives 3, and
        // "abc" or "r_x" give -1.
        int underscoreIdx = key.lastIndexOf('_');
        if (underscoreIdx < 0) {
            return -1;
        }
        try {
            return Integer.parseInt(key.substring(underscoreIdx + 1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
    
    /**
     * 筛选候选值结果封装类
     */
    public static class FilterCandidatesResult {
        /**
         * Echoes the requested column key together with the candidate values and the values
         * counted as selected.
         */
        private String columnKey;
        private List<String> candidates;
        private List<String> selected;
        public String getColumnKey() { return columnKey; }
        public void setColumnKey(String v) { this.columnKey = v; }
        public List<String> getCandidates() { return candidates; }
        public void setCandidates(List<String> v) { this.candidates = v; }
        public List<String> getSelected() { return selected; }
        public void setSelected(List<String> v) { this.selected = v; }
    }

    /**
     * 基本的数据洞察
     */
    private Insights basicInsight(EngineRunner engineRunner, EngineOfSquare engine) {
        Insights insights = new Insights();
        SquareModel model = engineRunner.getModel();

        // Without measures there is nothing to analyze, so the state is set and no further checks
        // run.
        int measureCount = model.getChartModel().searchAllMeasures().size();
        if (measureCount == 0) {
            //没有指标则没数据洞察
            insights.setState(Insights.STATE_MISSING_MEASURE);
        } else {
            // An empty cuboid ends the analysis with the data-empty state.
            if (engine.getCuboid().getCellCount() == 0) {
                insights.setState(Insights.STATE_DATA_EMPTY);
            } else {
                List<AnalyticalField> dimensions = model.getChartModel().searchAllDimensions();
                int dimensionCount = dimensions.size();
                // Fewer than two dimensions go to the insight domain; two or more are marked as
                // bloated and get no insight computation.
                if (dimensionCount < 2) {
                    InsightDomain insightDomain = new InsightDomain(getDataSourceCreator());
                    insightDomain.setI18nContext(getI18nContext());
                    if (dimensionCount == 0) {
                        // With no dimension the insight domain gets only the cuboid; with one
                        // dimension it gets the whole engine.
                        insightDomain.byTheWay(insights, model, engine.getCuboid());
                    } else {
                        insightDomain.byTheWay(insights, model, engine);
                        AnalyticalField dimension = dimensions.get(0);
                        // For a single date dimension the no-advanced state is set after byTheWay,
                        // so it is the last state set in this method.
                        if (dimension.getDataType() == DataType.DATE) {
                            insights.setState(Insights.STATE_NO_ADVANCED);
                        }
                    }
                } else {
                    insights.setState(Insights.STATE_BLOATED_DIMENSION);
                }
            }
        }
        return insights;
    }
}
