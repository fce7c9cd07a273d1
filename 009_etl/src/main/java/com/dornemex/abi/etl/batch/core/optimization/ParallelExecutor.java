/*
 * Runs the transform operator of each graph vertex, either concurrently on a fixed thread pool or
 * one after another on the calling thread, and records each run as a ParallelTaskResult.
 * executeByLevels walks analyzer levels in order and sends independent levels with more than one
 * vertex through executeParallel, which waits for the whole batch, so a level never starts before
 * the previous one finishes. executeTask is the single place an operator is looked up, timed and
 * called, and it turns exceptions into failed results. The pool lives as long as the object, so
 * callers must call shutdown or shutdownNow when done.
 */
package com.dornemex.abi.etl.batch.core.optimization;

import com.dornemex.abi.etl.batch.api.TransformContext;
import com.dornemex.abi.etl.batch.api.TransformOperator;
import com.dornemex.abi.etl.batch.api.TransformResult;
import com.dornemex.abi.etl.batch.registry.OperatorRegistry;
import com.dornemex.abi.etl.batch.runtime.Vertex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ParallelExecutor {
    
    private final ExecutorService executorService;
    private final int parallelism;
    private final OperatorRegistry operatorRegistry;
    
    public ParallelExecutor() {
        this(Runtime.getRuntime().availableProcessors());
    }
    
    /**
     * Values below 1 are raised to 1, so the pool always has at least one thread; the no-argument
     * constructor sizes it to the available processor count.
     */
    public ParallelExecutor(int parallelism) {
        this.parallelism = Math.max(1, parallelism);
        this.executorService = Executors.newFixedThreadPool(this.parallelism);
        this.operatorRegistry = OperatorRegistry.getInstance();
    }
    
    /**
     * Submits every task before waiting on any, then collects in submission order, so results line
     * up with tasks even when runs finish out of order. Because executeTask catches Exception, get
     * throws ExecutionException only for other throwables; after shutdown, submit rejects new work
     * with RejectedExecutionException.
     */
    public List<ParallelTaskResult> executeParallel(List<ParallelTask> tasks) throws InterruptedException, ExecutionException {
        if (tasks == null || tasks.isEmpty()) {
            return Collections.emptyList();
        }
        
        List<Future<ParallelTaskResult>> futures = new ArrayList<>();
        
        for (ParallelTask task : tasks) {
            Future<ParallelTaskResult> future = executorService.submit(() -> executeTask(task));
            futures.add(future);
        }
        
        List<ParallelTaskResult> results = new ArrayList<>();
        for (Future<ParallelTaskResult> future : futures) {
            results.add(future.get());
        }
        
        return results;
    }
    
    public List<ParallelTaskResult> executeByLevels(
            List<ParallelExecutionAnalyzer.ExecutionLevel> levels,
            TransformContext context) throws InterruptedException, ExecutionException {
        
        if (levels == null || levels.isEmpty()) {
            return Collections.emptyList();
        }
        
        List<ParallelTaskResult> allResults = new ArrayList<>();
        
        for (ParallelExecutionAnalyzer.ExecutionLevel level : levels) {
            // Single-vertex or non-independent levels run inline, avoiding a thread hand-off for
            // one task.
            if (level.isIndependent() && level.getVertices().size() > 1) {
                List<ParallelTask> tasks = new ArrayList<>();
                for (Vertex vertex : level.getVertices()) {
                    // Every task in a level gets the same context instance, so operators in a
                    // parallel level use that one object at the same time.
                    ParallelTask task = new ParallelTask(vertex, context);
                    tasks.add(task);
                }
                
                List<ParallelTaskResult> results = executeParallel(tasks);
                allResults.addAll(results);
            } else {
                for (Vertex vertex : level.getVertices()) {
                    ParallelTask task = new ParallelTask(vertex, context);
                    ParallelTaskResult result = executeTask(task);
                    allResults.add(result);
                }
            }
        }
        
        return allResults;
    }
    
    private ParallelTaskResult executeTask(ParallelTask task) {
        TransformContext context = task.getContext();
        Vertex vertex = task.getVertex();
        
        try {
            TransformOperator operator = operatorRegistry.getOperator(vertex.getType());
            
            // Only the execute call is timed, in wall-clock milliseconds, not the operator lookup.
            long startTime = System.currentTimeMillis();
            TransformResult result = operator.execute(context, vertex.getConfig());
            long endTime = System.currentTimeMillis();
            
            ParallelTaskResult taskResult = new ParallelTaskResult();
            taskResult.setVertexId(vertex.getId());
            taskResult.setSuccess(true);
            taskResult.setResult(result);
            taskResult.setExecutionTimeMs(endTime - startTime);
            
            return taskResult;
        } catch (Exception e) {
            ParallelTaskResult taskResult = new ParallelTaskResult();
            taskResult.setVertexId(vertex.getId());
            taskResult.setSuccess(false);
            taskResult.setError(e);
            
            return taskResult;
        }
    }
    
    public void shutdown() {
        executorService.shutdown();
    }
    
    public void shutdownNow() {
        executorService.shutdownNow();
    }
    
    public boolean isTerminated() {
        return executorService.isTerminated();
    }
    
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return executorService.awaitTermination(timeout, unit);
    }
    
    /**
     * Executors.newFixedThreadPool returns a ThreadPoolExecutor, so this reports its approximate
     * count of busy threads; -1 covers any other pool kind.
     */
    public int getActiveThreadCount() {
        if (executorService instanceof ThreadPoolExecutor) {
            return ((ThreadPoolExecutor) executorService).getActiveCount();
        }
        return -1;
    }
    
    public static class ParallelTask {
        private final Vertex vertex;
        private final TransformContext context;
        
        public ParallelTask(Vertex vertex, TransformContext context) {
            this.vertex = vertex;
            this.context = context;
        }
        
        public Vertex getVertex() {
            return vertex;
        }
        
        public TransformContext getContext() {
            return context;
        }
    }
    
    /**
     * Mutable record filled by executeTask; success tells whether result or error is the
     * meaningful field.
     */
    public static class ParallelTaskResult {
        private String vertexId;
        private boolean success;
        private TransformResult result;
        private long executionTimeMs;
        private Exception error;
        
        public String getVertexId() {
            return vertexId;
        }
        
        public void setVertexId(String vertexId) {
            this.vertexId = vertexId;
        }
        
        public boolean isSuccess() {
            return success;
        }
        
        public void setSuccess(boolean success) {
            this.success = success;
        }
        
        public TransformResult getResult() {
            return result;
        }
        
        public void setResult(TransformResult result) {
            this.result = result;
        }
        
        public long getExecutionTimeMs() {
            return executionTimeMs;
        }
        
        public void setExecutionTimeMs(long executionTimeMs) {
            this.executionTimeMs = executionTimeMs;
        }
        
        public Exception getError() {
            return error;
        }
        
        public void setError(Exception error) {
            this.error = error;
        }
    }
}
