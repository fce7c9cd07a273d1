package com.dornemex.abi.etl.batch.core;

import com.dornemex.abi.etl.batch.api.ErrorCode;
import com.dornemex.abi.etl.batch.api.ExecutionMode;
import com.dornemex.abi.etl.batch.api.IConnectionFactory;
import com.dornemex.abi.etl.batch.api.SkippedFilterInfo;
import com.dornemex.abi.etl.batch.api.TransformContext;
import com.dornemex.abi.etl.batch.api.TransformOperator;
import com.dornemex.abi.etl.batch.api.TransformResult;
import com.dornemex.abi.etl.batch.cache.SchemaCache;
import com.dornemex.abi.etl.batch.config.FilterConfig;
import com.dornemex.abi.etl.batch.core.optimization.ParallelExecutionAnalyzer;
import com.dornemex.abi.etl.batch.core.optimization.ParallelExecutor;
import com.dornemex.abi.etl.batch.core.optimization.PredicatePushDownAnalyzer;
import com.dornemex.abi.etl.batch.event.BatchEventPublisher;
import com.dornemex.abi.etl.batch.exception.TransformException;
import com.dornemex.abi.etl.batch.fusion.OperatorFusion;
import com.dornemex.abi.etl.batch.fusion.strategies.FilterCalculatedFieldFusionStrategy;
import com.dornemex.abi.etl.batch.operators.FusedOperator;
import com.dornemex.abi.etl.batch.operators.JoinOperator;
import com.dornemex.abi.etl.batch.operators.LookupOperator;
import com.dornemex.abi.etl.batch.operators.PaginationOperator;
import com.dornemex.abi.etl.batch.operators.SortOperator;
import com.dornemex.abi.etl.batch.operators.UnionOperator;
import com.dornemex.abi.etl.batch.registry.OperatorRegistry;
import com.dornemex.abi.etl.batch.runtime.Edge;
import com.dornemex.abi.etl.batch.runtime.GraphRuntimeModel;
import com.dornemex.abi.etl.batch.runtime.OptimizedGraphRuntimeModel;
import com.dornemex.abi.etl.batch.runtime.OutputVertex;
import com.dornemex.abi.etl.batch.runtime.SourceVertex;
import com.dornemex.abi.etl.batch.runtime.Vertex;
import com.dornemex.abi.etl.batch.runtime.VertexType;
import com.dornemex.abi.etl.batch.util.SqlUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DuckDB-based ETL engine
 * 
 * Responsible for:
 * - Managing execution context lifecycle
 * - Scheduling and orchestrating operator execution
 * - Managing temporary table creation and cleanup
 * - Building and returning TransformResult
 * 
 * JOIN, PAGINATION, LOOKUP, SORT and UNION operators are registered by the constructor.
 * 
 * Operator Fusion:
 * - Integrated OperatorFusion for optimizing Filter + Calculated Fields
 * - Automatic fusion analysis and application
 * - Fusion can be disabled via configuration
 * 
 * Predicate Push-Down:
 * - Integrated PredicatePushDownAnalyzer for push-down optimization
 * - Analyzes execution graph to find pushable predicates
 * - Associates predicates with SourceOperators at runtime
 * - Applied after operator fusion
 * 
 * Parallel Execution:
 * - Integrated ParallelExecutionAnalyzer for dependency analysis
 * - Integrated ParallelExecutor for concurrent execution
 * - Independent vertices executed in parallel
 * - Configurable parallelism level
 */
public class DuckDBETLEngine {
    
    private static final Logger LOG = LoggerFactory.getLogger(DuckDBETLEngine.class);
    
    private final IConnectionFactory connectionFactory;
    private final OperatorRegistry operatorRegistry;
    private final OperatorFusion operatorFusion;
    private final boolean fusionEnabled;
    private final BatchEventPublisher eventPublisher;

    // Predicate Push-Down
    private final PredicatePushDownAnalyzer predicatePushDownAnalyzer;
    private final boolean predicatePushDownEnabled;

    // Parallel Execution
    private final ParallelExecutionAnalyzer parallelExecutionAnalyzer;
    private final boolean parallelExecutionEnabled;
    private final int parallelism;

    // ExecutionMode
    private final ExecutionMode executionMode;
    
    /**
     * Get whether fusion is enabled
     * 
     * @return true if fusion is enabled
     */
    public boolean isFusionEnabled() {
        return fusionEnabled;
    }
    
    /**
     * Get whether predicate push-down is enabled
     * 
     * @return true if predicate push-down is enabled
     */
    public boolean isPredicatePushDownEnabled() {
        return predicatePushDownEnabled;
    }
    
    /**
     * Get whether parallel execution is enabled
     * 
     * @return true if parallel execution is enabled
     */
    public boolean isParallelExecutionEnabled() {
        return parallelExecutionEnabled;
    }
    
    /**
     * Get configured parallelism level
     * 
     * @return parallelism level
     */
    public int getParallelism() {
        return parallelism;
    }
    
    /**
     * Constructor with ExecutionMode (default: fusion + predicate push-down, parallel execution disabled)
     */
    public DuckDBETLEngine(IConnectionFactory connectionFactory, ExecutionMode executionMode) {
        // Parallelism defaults to the processor count even though parallel execution is off, so
        // the getter still reports a usable level.
        this(connectionFactory, true, true, false,
             Runtime.getRuntime().availableProcessors(), executionMode);
    }

    /**
     * Constructor (with fusion and predicate push-down enabled by default)
     * 
     * @param connectionFactory Connection factory
     */
    public DuckDBETLEngine(IConnectionFactory connectionFactory) {
        this(connectionFactory, true, true, false,
             Runtime.getRuntime().availableProcessors());
    }

    /**
     * Constructor (with optional fusion, predicate push-down enabled by default)
     * 
     * @param connectionFactory Connection factory
     * @param enableFusion      Whether to enable operator fusion
     */
    public DuckDBETLEngine(IConnectionFactory connectionFactory, boolean enableFusion) {
        this(connectionFactory, enableFusion, true, false,
             Runtime.getRuntime().availableProcessors());
    }
    
    /**
     * Constructor with fusion and predicate push-down control (parallel execution disabled)
     * 
     * @param connectionFactory Connection factory
     * @param enableFusion      Whether to enable operator fusion
     * @param enablePredicatePushDown Whether to enable predicate push-down
     */
    public DuckDBETLEngine(IConnectionFactory connectionFactory, boolean enableFusion, boolean enablePredicatePushDown) {
        this(connectionFactory, enableFusion, enablePredicatePushDown, false,
             Runtime.getRuntime().availableProcessors());
    }
    
    /**
     * Constructor with all features
     * 
     * @param connectionFactory Connection factory
     * @param enableFusion      Whether to enable operator fusion
     * @param enablePredicatePushDown Whether to enable predicate push-down
     * @param enableParallelExecution Whether to enable parallel execution
     */
    public DuckDBETLEngine(IConnectionFactory connectionFactory, boolean enableFusion, boolean enablePredicatePushDown, boolean enableParallelExecution) {
        this(connectionFactory, enableFusion, enablePredicatePushDown, enableParallelExecution,
             Runtime.getRuntime().availableProcessors());
    }
    
    /**
     * Constructor with full configuration (delegates to full with STRICT mode)
     */
    public DuckDBETLEngine(IConnectionFactory connectionFactory, boolean enableFusion, boolean enablePredicatePushDown, boolean enableParallelExecution, int parallelism) {
        this(connectionFactory, enableFusion, enablePredicatePushDown, enableParallelExecution, parallelism, ExecutionMode.STRICT);
    }

    /**
     * Full constructor
     */
    public DuckDBETLEngine(IConnectionFactory connectionFactory, boolean enableFusion, boolean enablePredicatePushDown, boolean enableParallelExecution, int parallelism, ExecutionMode executionMode) {
        this.connectionFactory = connectionFactory;
        this.operatorRegistry = OperatorRegistry.getInstance();
        this.fusionEnabled = enableFusion;
        this.predicatePushDownEnabled = enablePredicatePushDown;
        this.parallelExecutionEnabled = enableParallelExecution;
        // Any value below 1 becomes 1, so 0 or -4 yields a single worker; the getter returns this
        // clamped value.
        this.parallelism = Math.max(1, parallelism);
        // A null mode falls back to STRICT, so logExecutionPlan can always call name().
        this.executionMode = executionMode != null ? executionMode : ExecutionMode.STRICT;
        this.eventPublisher = new BatchEventPublisher("DuckDBETLEngine");
        
        // Register JOIN, PAGINATION, LOOKUP, SORT and UNION operators as common operators
        operatorRegistry.registerOperator(VertexType.JOIN, JoinOperator.class);
        operatorRegistry.registerOperator(VertexType.PAGINATION, PaginationOperator.class);
        operatorRegistry.registerOperator(VertexType.LOOKUP, LookupOperator.class);
        operatorRegistry.registerOperator(VertexType.SORT, SortOperator.class);
        operatorRegistry.registerOperator(VertexType.UNION, UnionOperator.class);
        
        // Initialize fusion components if enabled
        if (enableFusion) {
            this.operatorFusion = new OperatorFusion(true);
            this.operatorFusion.registerStrategy(new FilterCalculatedFieldFusionStrategy());
            // Register FusedOperator for TRANSFORM type so fused vertices can be executed
            operatorRegistry.registerOperator(VertexType.TRANSFORM, FusedOperator.class);
        } else {
            this.operatorFusion = null;
        }
        
        // Initialize predicate push-down analyzer if enabled
        if (enablePredicatePushDown) {
            this.predicatePushDownAnalyzer = new PredicatePushDownAnalyzer();
        } else {
            this.predicatePushDownAnalyzer = null;
        }
        
        // Initialize parallel execution analyzer
        this.parallelExecutionAnalyzer = new ParallelExecutionAnalyzer();
    }
    
    /**
     * Execute complete ETL transformation pipeline
     * 
     * @param model Graph runtime model       
     * @return Transformation result with metrics and statistics           
     * @throws TransformException If transformation fails
     */
    public TransformResult execute(GraphRuntimeModel model) throws TransformException {
        if (model == null) {
            throw new TransformException("INVALID_MODEL", "GraphRuntimeModel cannot be null");
        }
        
        long engineStart = System.currentTimeMillis();
        
        LOG.debug("[ETL] 引擎开始执行，顶点数: {}, 边数: {}",
            model.getVertexes() != null ? model.getVertexes().size() : 0,
            model.getEdges() != null ? model.getEdges().size() : 0);
        
        // Clear SchemaCache to ensure fresh schema data
        SchemaCache.invalidateAll();
        
        // Apply operator fusion if enabled
        GraphRuntimeModel optimizedModel = model;
        // operatorFusion is null when fusion is disabled, so both conditions are checked.
        if (fusionEnabled && operatorFusion != null) {
            OperatorFusion.FusionResult fusionResult = operatorFusion.analyze(model);
            if (fusionResult.isFusionApplied()) {
                optimizedModel = fusionResult.getOptimizedModel();
                
                eventPublisher.fusionApplied(fusionResult.getFusedOperatorCount(), fusionResult.getFusionGroups().size());
            } else {
                eventPublisher.fusionSkipped();

            }
        }

        // Apply predicate push-down if enabled
        if (predicatePushDownEnabled && predicatePushDownAnalyzer != null) {
            // Runs on the fused model, so predicates are matched against the vertex ids of the
            // graph that will actually execute.
            applyPredicatePushDown(optimizedModel);
        }

        // Declared outside the try so the finally block can see whichever of these were created
        // before a failure.
        Connection connection = null;
        TransformContext context = null;
        TransformResult finalResult = null;
        List<String> tempTables = new ArrayList<>();

        // Collect source table names for intermediate table cleanup
        Set<String> sourceTables = new HashSet<>();
        // The vertex list must be non-null here. This runs before the try, so an error at this
        // point is not wrapped and triggers no cleanup.
        for (Vertex v : optimizedModel.getVertexes()) {
            if (v instanceof SourceVertex) {
                sourceTables.add(((SourceVertex) v).getTableName());
            }
        }

        try {
            // 1. Connection management: Get a connection via factory
            connection = connectionFactory.getConnection();

            // 2. Create execution context
            context = new TransformContext(connection, optimizedModel, null);
            // Operators read the mode from the context; the constructor guarantees it is non-null.
            context.setExecutionMode(executionMode);

            // 3. Create result object
            finalResult = new TransformResult();
            finalResult.getMetrics().startTimer();
            
            // Execute with parallel execution if enabled
            if (parallelExecutionEnabled && parallelExecutionAnalyzer != null) {
                executeWithParallelism(context, optimizedModel, finalResult, tempTables);
            } else {
                // Sequential execution with topological sort
                executeSequentially(context, optimizedModel, finalResult, tempTables);
            }
            
            // 6. Complete execution
            finalResult.getMetrics().stopTimer();
            // Covers only the span between startTimer and stopTimer. Fusion and push-down analysis
            // are counted only in the engineStart-based log below.
            finalResult.setExecutionTimeMs(finalResult.getMetrics().getExecutionTime());

            LOG.debug("[ETL] 引擎执行完成 | 总耗时: {}ms | 输出表: {} | 行数: {}",
                System.currentTimeMillis() - engineStart,
                finalResult.getOutputTableName(),
                finalResult.getRowCount());
            
            // Collect fault tolerance information
            if (context.isFaultTolerant()) {
                finalResult.setErrorColumns(new ArrayList<>(context.getErrorColumns()));
                List<String> skippedDescriptions = new ArrayList<>();
                for (SkippedFilterInfo info : context.getSkippedFilters()) {
                    skippedDescriptions.add(info.getDescription());
                }
                finalResult.setSkippedFilters(skippedDescriptions);
            }
            
            return finalResult;
            
        } catch (TransformException e) {
            // Re-throw transformation exceptions
            throw e;
        } catch (Exception e) {
            // Wrap all other exceptions
            throw new TransformException("ENGINE_EXECUTION_ERROR", "ETL engine execution failed", e);
        } finally {
            // Clean up intermediate temp tables only, preserve source and output tables
            cleanupIntermediateTables(context, tempTables,
                finalResult != null ? finalResult.getOutputTableName() : null,
                sourceTables);
            // Inject schema cache stats into metrics
            if (finalResult != null && finalResult.getMetrics() != null) {
                // Recorded after cleanup and also on failure, as long as a result object was
                // created.
                Map<String, Object> schemaStats = SchemaCache.getStats();
                finalResult.getMetrics().setProperty("schemaCacheHits", String.valueOf(schemaStats.get("hitCount")));
                finalResult.getMetrics().setProperty("schemaCacheMisses", String.valueOf(schemaStats.get("missCount")));
                finalResult.getMetrics().setProperty("schemaCacheHitRate", String.valueOf(schemaStats.get("hitRate")));
            }
        }
    }
    
    /**
     * Execute the graph sequentially using topological sort
     * 
     * @param context ETL context
     * @param model Graph model
     * @param finalResult Result object to populate
     * @param tempTables List of temp tables created
     * @throws Exception If execution fails
     */
    private void executeSequentially(TransformContext context, GraphRuntimeModel model,
                                     TransformResult finalResult, List<String> tempTables) throws Exception {
        // 4. Topological sort
        List<Vertex> executionOrder = performTopologicalSort(model);
        
        // Log execution plan
        logExecutionPlan(executionOrder);
        
        for (Vertex vertex : executionOrder) {
            executeVertex(vertex, context, model, finalResult, tempTables);
        }
    }
    
    /**
     * Execute the graph with parallel execution support
     * 
     * @param context ETL context
     * @param model Graph model
     * @param finalResult Result object to populate
     * @param tempTables List of temp tables created
     * @throws Exception If execution fails
     */
    private void executeWithParallelism(TransformContext context, GraphRuntimeModel model,
                                       TransformResult finalResult, List<String> tempTables) throws Exception {
        // Analyze execution levels for parallel execution
        List<ParallelExecutionAnalyzer.ExecutionLevel> levels = parallelExecutionAnalyzer.analyze(model);
        
        ParallelExecutor parallelExecutor = new ParallelExecutor(parallelism);
        
        try {
            for (ParallelExecutionAnalyzer.ExecutionLevel level : levels) {
                // Only levels marked independent with more than one vertex go to the executor.
                // Single-vertex or dependent levels use executeVertex, which also handles source
                // and output vertices.
                if (level.isIndependent() && level.getVertices().size() > 1) {
                    // Execute independent vertices in parallel
                    List<ParallelExecutor.ParallelTask> tasks = new ArrayList<>();
                    for (Vertex vertex : level.getVertices()) {
                        tasks.add(new ParallelExecutor.ParallelTask(vertex, context));
                    }
                    
                    List<ParallelExecutor.ParallelTaskResult> results = parallelExecutor.executeParallel(tasks);
                    
                    // Process results
                    for (ParallelExecutor.ParallelTaskResult result : results) {
                        // Results are handled in returned order. The first failure throws, and
                        // tables from results already processed are in tempTables for cleanup.
                        if (result.isSuccess()) {
                            // Parallel results go through processVertexResult, which records the
                            // table mapping and the vertices_executed counter, but not per-vertex
                            // timing or totalCount.
                            processVertexResult(result.getVertexId(), result.getResult(),
                                              context, model, finalResult, tempTables);
                        } else {
                            throw new TransformException(
                                "PARALLEL_EXECUTION_ERROR",
                                "Failed to execute vertex: " + result.getVertexId(),
                                result.getError()
                            );
                        }
                    }
                } else {
                    // Execute level sequentially
                    for (Vertex vertex : level.getVertices()) {
                        executeVertex(vertex, context, model, finalResult, tempTables);
                    }
                }
            }
        } finally {
            // The executor is shut down even when a vertex fails.
            parallelExecutor.shutdown();
        }
    }
    
    /**
     * Execute a single vertex in sequential mode
     * 
     * @param vertex Vertex to execute
     * @param context ETL context
     * @param model Graph model
     * @param finalResult Result object to populate
     * @param tempTables List of temp tables created
     * @throws Exception If execution fails
     */
    private void executeVertex(Vertex vertex, TransformContext context, GraphRuntimeModel model,
                             TransformResult finalResult, List<String> tempTables) throws Exception {
        
        // Handle SourceVertex specially - register its table name
        if (vertex instanceof SourceVertex) {
            // A source vertex creates no table. Mapping its id to its own table lets downstream
            // operators resolve it. It is not added to tempTables, timed or counted.
            SourceVertex sv = (SourceVertex) vertex;
            context.setTempTable(sv.getId(), sv.getTableName());
            return;
        }
        
        // OutputVertex passes through the upstream output (pass-through)
        if (vertex instanceof OutputVertex) {
            // Pass-through: only the first edge into this vertex is used (see break). If that
            // upstream id has no table yet, the output name stays unset.
            List<Edge> edges = model.getEdges();
            if (edges != null) {
                for (Edge edge : edges) {
                    if (vertex.getId().equals(edge.getToId())) {
                        String upstreamTable = context.getTempTable(edge.getFromId());
                        if (upstreamTable != null) {
                            finalResult.setOutputTableName(upstreamTable);
                            // Get row count and columns for the result
                            try {
                                long rowCount = SqlUtils.getRowCount(context.getConnection(), upstreamTable);
                                List<String> columns = SqlUtils.getColumnNames(context.getConnection(), upstreamTable);
                                finalResult.setRowCount(rowCount);
                                finalResult.setColumns(columns);
                            } catch (Exception e) {
                                // Only a lookup failure is swallowed here. The output table name
                                // set above stays in place, while row count and columns keep their
                                // previous values.
                                LOG.warn("[ETL] 获取输出表信息失败: {}", e.getMessage());
                            }
                        }
                        break;
                    }
                }
            }
            return;
        }
        
        // Set current vertex ID in context
        context.setCurrentVertexId(vertex.getId());
        
        // Get operator for this vertex type
        TransformOperator operator = operatorRegistry.getOperator(vertex.getType());
        
        // Validate vertex configuration
        operator.validate(context, vertex.getConfig());
        
        // Execute operator with timing
        long vertexStart = System.currentTimeMillis();
        TransformResult result = operator.execute(context, vertex.getConfig());
        long vertexEnd = System.currentTimeMillis();
        long vertexTime = vertexEnd - vertexStart;
        
        // Record vertex execution in metrics
        finalResult.getMetrics().recordVertexExecution(vertex.getType() + "_" + vertex.getId(), vertexTime);
        finalResult.getMetrics().setCounter("vertices_executed", 
            finalResult.getMetrics().getCounter("vertices_executed") + 1);
        
        // Store result table mapping and update final result
        if (result != null && result.getOutputTableName() != null) {
            context.setTempTable(vertex.getId(), result.getOutputTableName());
            // Every operator result table is recorded, including the final output. Cleanup skips
            // the output by name, not by position.
            tempTables.add(result.getOutputTableName());
            
            // Take over totalCount reported by the operator (e.g. pagination)
            if (result.getTotalCount() >= 0) {
                finalResult.setTotalCount(result.getTotalCount());
            }
            
            // If this is the output vertex, update final result's properties
            if (vertex.getId().equals(model.getOutputVertexId())) {
                finalResult.setOutputTableName(result.getOutputTableName());
                finalResult.setRowCount(result.getRowCount());
                finalResult.setColumns(result.getColumns());
            }
        }
    }
    
    /**
     * Process the result of a vertex execution
     * 
     * @param vertexId Vertex ID
     * @param result Transform result
     * @param context ETL context
     * @param model Graph model
     * @param finalResult Result object to populate
     * @param tempTables List of temp tables created
     */
    private void processVertexResult(String vertexId, TransformResult result,
                                    TransformContext context, GraphRuntimeModel model,
                                    TransformResult finalResult, List<String> tempTables) {
        if (result != null && result.getOutputTableName() != null) {
            context.setTempTable(vertexId, result.getOutputTableName());
            tempTables.add(result.getOutputTableName());
            
            // If this is the output vertex, update final result's properties
            if (vertexId.equals(model.getOutputVertexId())) {
                finalResult.setOutputTableName(result.getOutputTableName());
                finalResult.setRowCount(result.getRowCount());
                finalResult.setColumns(result.getColumns());
            }
            
            finalResult.getMetrics().setCounter("vertices_executed",
                finalResult.getMetrics().getCounter("vertices_executed") + 1);
        }
    }
    
    /**
     * Topological sort of the graph
     * 
     * - Reuses cached topological sort from OptimizedGraphRuntimeModel if available
     * - Falls back to manual computation otherwise
     * 
     * @param model Graph model
     * @return Sorted list of vertices
     * @throws TransformException If the graph contains cycles
     */
    private List<Vertex> performTopologicalSort(GraphRuntimeModel model) throws TransformException {
        // Try to reuse cached topological sort from OptimizedGraphRuntimeModel
        if (model instanceof OptimizedGraphRuntimeModel) {
            OptimizedGraphRuntimeModel optimizedModel = (OptimizedGraphRuntimeModel) model;
            // The cached order is returned as is; the cycle check below applies only to the manual
            // computation.
            return optimizedModel.getCachedTopologicalOrder();
        }
        
        List<Vertex> result = new ArrayList<>();
        Map<String, Integer> inDegree = new HashMap<>();
        Queue<Vertex> queue = new LinkedList<>();
        
        // Calculate in-degrees for all vertices
        for (Vertex vertex : model.getVertexes()) {
            // In-degree comes from the model. Edges whose target is not among the vertices are
            // ignored below because their lookup yields null.
            inDegree.put(vertex.getId(), model.getVertexInDegree(vertex.getId()));
            if (inDegree.get(vertex.getId()) == 0) {
                queue.offer(vertex);
            }
        }
        
        // Process vertices in topological order
        while (!queue.isEmpty()) {
            Vertex current = queue.poll();
            result.add(current);
            
            // Every dequeued vertex scans the full edge list, so the cost grows with vertices
            // times edges.
            List<Edge> edges = model.getEdges();
            if (edges != null) {
                for (Edge edge : edges) {
                    if (edge.getFromId().equals(current.getId())) {
                        String toId = edge.getToId();
                        Integer deg = inDegree.get(toId);
                        if (deg != null) {
                            int newInDegree = deg - 1;
                            inDegree.put(toId, newInDegree);
                            if (newInDegree == 0) {
                                Vertex nextVertex = model.findVertex(toId);
                                if (nextVertex != null) {
                                    queue.offer(nextVertex);
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // Check for cycles
        if (result.size() != model.getVertexes().size()) {
            throw new TransformException(ErrorCode.CYCLIC_GRAPH, "Graph contains cycles, cannot perform topological sort");
        }
        
        return result;
    }
    
    /**
     * Clean up resources after failed execution
     * 
     * @param context ETL context
     * @param failedVertex Vertex that caused the failure (may be null)
     */
    private void cleanupFailedExecution(TransformContext context, Vertex failedVertex) {
        // Does nothing without a context or a failed vertex. Errors from the operator's cleanup
        // are ignored.
        if (context == null || failedVertex == null) {
            return;
        }
        
        try {
            // Get operator for failed vertex and call cleanup
            TransformOperator operator = operatorRegistry.getOperator(failedVertex.getType());
            operator.cleanup(context, failedVertex.getConfig());
        } catch (Exception e) {
            // Ignore cleanup exceptions during failure cleanup
        }
    }
    
    /**
     * Clean up intermediate temporary tables created during execution, preserving source and output tables
     *
     * @param context ETL context for connection access
     * @param tempTables List of temporary table names to drop
     * @param outputTableName The designated output table (must NOT be dropped)
     * @param sourceTableNames Set of source table names (must NOT be dropped)
     */
    private void cleanupIntermediateTables(TransformContext context, List<String> tempTables, String outputTableName, Set<String> sourceTableNames) {
        if (context == null || tempTables == null || tempTables.isEmpty()) {
            return;
        }
        try {
            List<String> cleaned = new ArrayList<>();
            for (String tableName : tempTables) {
                // Skip output table and source tables
                if (tableName.equals(outputTableName) || (sourceTableNames != null && sourceTableNames.contains(tableName))) {
                    continue;
                }
                try {
                    try (Statement stmt = context.getConnection().createStatement()) {
                        // The table name is used unquoted, so it must be valid SQL exactly as
                        // stored.
                        stmt.execute("DROP TABLE IF EXISTS " + tableName);
                        cleaned.add(tableName);
                    }
                } catch (SQLException e) {
                    // Log but continue with the remaining tables
                    LOG.warn("Failed to drop intermediate temp table: {}", tableName);
                }
            }
            if (!cleaned.isEmpty()) {
                LOG.info("ETL intermediate temp tables cleaned: {}", cleaned);
            }
        } catch (Exception e) {
            LOG.warn("Error during intermediate temp table cleanup", e);
        }
    }

    /**
     * Clean up all temporary tables created during execution
     * 
     * @param context ETL context for connection access
     * @param tempTables List of temporary table names to drop
     */
    private void cleanupAllTempTables(TransformContext context, List<String> tempTables) {
        // Unlike cleanupIntermediateTables, this drops every listed table, including the output.
        // All errors are swallowed.
        if (context == null || tempTables == null || tempTables.isEmpty()) {
            return;
        }
        
        try {
            for (String tableName : tempTables) {
                try {
                    try (Statement stmt = context.getConnection().createStatement()) {
                        stmt.execute("DROP TABLE IF EXISTS " + tableName);
                    }
                } catch (SQLException e) {
                    // Ignore cleanup failures - best effort
                }
            }
        } catch (Exception e) {
            // Ignore all cleanup exceptions
        }
    }
    
    /**
     * Close connection through the connection factory
     */
    private void closeConnection(Connection connection) {
        if (connection != null) {
            try {
                connectionFactory.closeConnection(connection);
            } catch (SQLException e) {
                // Ignore close exceptions
            }
        }
    }
    
    /**
     * Validate model before execution
     * 
     * @param model Model to validate
     * @throws TransformException If model is invalid
     */
    public void validateModel(GraphRuntimeModel model) throws TransformException {
        if (model == null) {
            throw new TransformException("INVALID_MODEL", "Model cannot be null");
        }
        
        if (model.getVertexes() == null || model.getVertexes().isEmpty()) {
            throw new TransformException("INVALID_MODEL", "Model must have at least one vertex");
        }
        
        // Requires a non-null edge list, although execution itself tolerates null edges.
        if (model.getEdges() == null) {
            throw new TransformException("INVALID_MODEL", "Model edges cannot be null");
        }
        
        if (model.getOutputVertexId() == null) {
            throw new TransformException("INVALID_MODEL", "Output vertex ID must be specified");
        }
        
        // Check output vertex exists
        if (model.findVertex(model.getOutputVertexId()) == null) {
            throw new TransformException("INVALID_MODEL", 
                "Output vertex not found: " + model.getOutputVertexId());
        }
        
        // Check all vertex types have registered operators
        for (Vertex vertex : model.getVertexes()) {
            // Checks against the registry as it stands now, including the JOIN, PAGINATION and,
            // with fusion on, TRANSFORM entries added by the constructor.
            if (!operatorRegistry.isRegistered(vertex.getType())) {
                throw new TransformException("UNSUPPORTED_VERTEX_TYPE",
                    "No operator registered for vertex type: " + vertex.getType());
            }
        }
        
        // Check for cycles
        try {
            // Throws INVALID_GRAPH with the original error as the cause. For an
            // OptimizedGraphRuntimeModel the cached order is trusted, so no cycle check happens.
            performTopologicalSort(model);
        } catch (TransformException e) {
            throw new TransformException("INVALID_GRAPH", 
                "Graph validation failed: " + e.getMessage(), e);
        }
    }
    
    /**
     * Apply predicate push-down to SourceOperators
     * 
     * Analyzes the execution graph for pushable predicates and associates
     * them with the corresponding SourceOperators for optimization.
     * 
     * @param model Graph runtime model
     * @throws TransformException If analysis fails
     */
    private void applyPredicatePushDown(GraphRuntimeModel model) throws TransformException {
        if (model == null || model.getVertexes() == null) {
            return;
        }
        
        // Analyze for pushable predicates
        java.util.Map<String, java.util.List<FilterConfig>> pushDownPredicates = 
            predicatePushDownAnalyzer.analyze(model);
        
        // Associate predicates with SourceOperators
        for (Vertex vertex : model.getVertexes()) {
            // Predicates are set on the operator returned for SOURCE, not on the vertex. Sources
            // without predicates leave any earlier setting on that operator untouched.
            if (vertex.getType() == com.dornemex.abi.etl.batch.runtime.VertexType.SOURCE) {
                java.util.List<FilterConfig> predicates = pushDownPredicates.get(vertex.getId());
                if (predicates != null && !predicates.isEmpty()) {
                    TransformOperator op = operatorRegistry.getOperator(vertex.getType());
                    if (op instanceof com.dornemex.abi.etl.batch.operators.SourceOperator) {
                        ((com.dornemex.abi.etl.batch.operators.SourceOperator) op).setPushDownPredicates(predicates);
                    }
                }
            }
        }
    }
    
    /**
     * Analyze parallel execution structure
     * 
     * @param model Graph runtime model
     * @return Execution levels for parallel execution
     */
    public List<ParallelExecutionAnalyzer.ExecutionLevel> analyzeParallelExecution(GraphRuntimeModel model) {
        // The analyzer is always assigned in the constructor, so this null check never fires after
        // construction.
        if (parallelExecutionAnalyzer == null) {
            return new ArrayList<>();
        }
        return parallelExecutionAnalyzer.analyze(model);
    }
    
    /**
     * Get maximum possible parallelism for a graph
     * 
     * @param model Graph runtime model
     * @return Maximum parallelism level
     */
    public int getMaxParallelism(GraphRuntimeModel model) {
        // With no analyzer, one vertex at a time is the only answer.
        if (parallelExecutionAnalyzer == null) {
            return 1;
        }
        return parallelExecutionAnalyzer.getMaxParallelism(model);
    }
    
    /**
     * Find groups of vertices that can be executed in parallel
     * 
     * @param model Graph runtime model
     * @return List of parallel groups
     */
    public List<java.util.Set<String>> findParallelGroups(GraphRuntimeModel model) {
        if (parallelExecutionAnalyzer == null) {
            return new ArrayList<>();
        }
        return parallelExecutionAnalyzer.findParallelGroups(model);
    }

    /**
     * Log the execution plan for transparency
     */
    private void logExecutionPlan(List<Vertex> executionOrder) {
        if (executionOrder == null || executionOrder.isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        // For example: "ETL Execution Plan [STRICT]: s1(SOURCE) -> j1(JOIN) -> p1(PAGINATION)".
        sb.append("ETL Execution Plan [").append(executionMode.name()).append("]: ");
        for (int i = 0; i < executionOrder.size(); i++) {
            if (i > 0) sb.append(" -> ");
            Vertex v = executionOrder.get(i);
            sb.append(v.getId()).append("(").append(v.getType()).append(")");
        }
        LOG.info(sb.toString());
    }
}
