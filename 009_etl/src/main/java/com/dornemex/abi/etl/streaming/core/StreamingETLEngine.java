/*
 * Runs a pipeline of streaming operators over Java streams. execute looks up and initialises each
 * configured operator, lets a source operator produce a row stream and chains later operators'
 * process calls onto it, then forces the chain with one count, optionally routing rows through a
 * per-call BackPressureController between stages. Success collects checkpoint positions, failure
 * restores them from the context's CheckpointManager, and operators are closed either way.
 * executeBatch repeats execute until a short batch, stop() or a batch cap, waiting between batches
 * while paused.
 */
package com.dornemex.abi.etl.streaming.core;

import com.dornemex.abi.etl.batch.api.IConnectionFactory;
import com.dornemex.abi.etl.streaming.api.Row;
import com.dornemex.abi.etl.streaming.api.StreamingContext;
import com.dornemex.abi.etl.streaming.api.StreamingOperator;
import com.dornemex.abi.etl.streaming.api.StreamingResult;
import com.dornemex.abi.etl.streaming.api.StreamingSource;
import com.dornemex.abi.etl.streaming.backpressure.BackPressureController;
import com.dornemex.abi.etl.streaming.checkpoint.CheckpointPosition;
import com.dornemex.abi.etl.streaming.events.EventPublisher;
import com.dornemex.abi.etl.streaming.events.EventType;
import com.dornemex.abi.etl.streaming.events.StreamingEvent;
import com.dornemex.abi.etl.streaming.exception.StreamingException;
import com.dornemex.abi.etl.streaming.operators.StreamingCalcOperator;
import com.dornemex.abi.etl.streaming.operators.StreamingFilterOperator;
import com.dornemex.abi.etl.streaming.operators.StreamingOutputOperator;
import com.dornemex.abi.etl.streaming.operators.StreamingSourceOperator;
import com.dornemex.abi.etl.streaming.registry.StreamingOperatorRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

public class StreamingETLEngine {
    
    private final EventPublisher eventPublisher;
    private final IConnectionFactory connectionFactory;
    private final StreamingOperatorRegistry operatorRegistry;
    private final ExecutorService executorService;
    private final int maxParallelism;
    /**
     * stop() and pause() set these flags, and only executeBatch checks them, between batches, so
     * an execute already running finishes its pass.
     */
    private final AtomicBoolean stopped;
    private final AtomicBoolean paused;
    
    /**
     * Read once at the start of each execute, so a change takes effect on the next pass, not the
     * current one.
     */
    private boolean backpressureEnabled;
    private int backpressureBufferSize;
    
    public StreamingETLEngine(IConnectionFactory connectionFactory) {
        this(connectionFactory, Runtime.getRuntime().availableProcessors());
    }
    
    public StreamingETLEngine(IConnectionFactory connectionFactory, int maxParallelism) {
        this.connectionFactory = connectionFactory;
        this.operatorRegistry = StreamingOperatorRegistry.getInstance();
        this.maxParallelism = maxParallelism;
        this.executorService = Executors.newFixedThreadPool(maxParallelism);
        this.stopped = new AtomicBoolean(false);
        this.paused = new AtomicBoolean(false);
        this.backpressureEnabled = true;
        // With the controller's 80% and 20% marks, 10000 means the flag pauses above 8000 queued
        // rows and resumes below 2000.
        this.backpressureBufferSize = 10000;
        this.eventPublisher = new EventPublisher("StreamingETLEngine");
        
        // Register the streaming operators under their operator types
        operatorRegistry.registerOperator("SOURCE", StreamingSourceOperator.class);
        operatorRegistry.registerOperator("FILTER", StreamingFilterOperator.class);
        operatorRegistry.registerOperator("CALC", StreamingCalcOperator.class);
        operatorRegistry.registerOperator("OUTPUT", StreamingOutputOperator.class);
    }
    
    public StreamingResult execute(StreamingPipeline pipeline, StreamingContext context) throws StreamingException {
        long startTime = System.currentTimeMillis();
        StreamingResult result = new StreamingResult();
        result.getMetrics().startTimer();
        
        List<StreamingOperator> operators = new ArrayList<>();
        // One controller per call, shared by every stage boundary in this pipeline, or none when
        // disabled.
        BackPressureController backpressure = backpressureEnabled ? 
            new BackPressureController(backpressureBufferSize) : null;
        
        try {
            eventPublisher.engineStart(pipeline.getOperators().size());
            
            Stream<Row> currentStream = null;
            
            for (int i = 0; i < pipeline.getOperators().size(); i++) {
                PipelineOperator po = pipeline.getOperators().get(i);
                // The entry's type string selects the operator; its config object goes unchanged
                // to init and, for a source, to produce.
                StreamingOperator operator = operatorRegistry.getOperator(po.getOperatorType());
                
                eventPublisher.publish(new StreamingEvent(EventType.OPERATOR_INIT, "StreamingETLEngine")
                    .putPayload("operatorIndex", i)
                    .putPayload("operatorId", operator.getOperatorId()));
                operator.init(context, po.getConfig());
                // Added only after init returns, so an operator whose init throws is never
                // checkpointed, restored or closed.
                operators.add(operator);
                
                // A later source replaces the stream built so far rather than merging with it;
                // non-source operators placed before any source are initialised but get no stream.
                if (operator instanceof StreamingSource) {
                    currentStream = ((StreamingSource) operator)
                        .produce(context, po.getConfig());
                } else if (currentStream != null) {
                    currentStream = operator.process(currentStream);
                }
                
                // Skipped after the last operator, so in a three-operator pipeline rows pass the
                // controller after stages 0 and 1 only.
                if (backpressure != null && currentStream != null && i < pipeline.getOperators().size() - 1) {
                    currentStream = applyBackpressure(currentStream, backpressure);
                }
            }
            
            if (currentStream != null) {
                // Stages compose lazily, so this count is what actually moves rows; without any
                // source, currentStream stays null and no count is recorded.
                long recordCount = currentStream.count();
                result.setProcessedRowCount(recordCount);
                eventPublisher.dataProduce((int) recordCount);
            }
            
            // Runs only after the stream has been drained, so each operator reports its position
            // as of the end of this pass.
            checkpointOperators(operators);
            
            result.setSuccess(true);
            
        } catch (Exception e) {
            eventPublisher.engineError(e);
            result.setSuccess(false);
            result.setErrorMessage(e.getMessage());
            
            try {
                // Operators with no stored position are left as they are.
                restoreFromCheckpoint(operators, context);
            } catch (Exception restoreEx) {
                // A restore failure is published once per operator with the same exception and
                // then dropped, so the caller sees the original execution error.
                for (StreamingOperator operator : operators) {
                    eventPublisher.publish(new StreamingEvent(EventType.OPERATOR_ERROR, "StreamingETLEngine")
                        .putPayload("operatorId", operator.getOperatorId())
                        .putPayload("error", restoreEx));
                }
            }
            
            // StreamingException passes through unchanged; anything else, including a backpressure
            // interrupt surfacing as RuntimeException, is wrapped with code EXECUTION_ERROR.
            if (e instanceof StreamingException) {
                throw (StreamingException) e;
            }
            throw new StreamingException("EXECUTION_ERROR", "Streaming execution failed", e);
        } finally {
            closeOperators(operators);
            
            long executionTime = System.currentTimeMillis() - startTime;
            result.setExecutionTimeMs(executionTime);
            result.getMetrics().stopTimer();
            
            // Published from the finally block, so it fires even while an exception propagates,
            // with success false in that case.
            eventPublisher.engineComplete(executionTime, result.isSuccess());
        }
        
        return result;
    }
    
    public StreamingResult executeBatch(StreamingPipeline pipeline, StreamingContext context, 
                                         int batchSize) throws StreamingException {
        long totalStartTime = System.currentTimeMillis();
        eventPublisher.publish(new StreamingEvent(EventType.BATCH_START, "StreamingETLEngine")
            .putPayload("batchSize", batchSize));
        
        StreamingResult finalResult = new StreamingResult();
        finalResult.getMetrics().startTimer();
        
        int batchCount = 0;
        boolean hasMoreData = true;
        
        // An exception from execute ends the loop by propagating out of this method.
        while (hasMoreData && !stopped.get()) {
            // Polls once a second while paused; an interrupt ends the wait early, restores the
            // interrupt flag and goes on to the next batch.
            while (paused.get()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            
            StreamingResult batchResult = execute(pipeline, context);
            finalResult.addProcessedRows(batchResult.getProcessedRowCount());
            finalResult.incrementBatchCount();
            finalResult.getMetrics().incrementCounter("batches_processed");
            
            batchCount++;
            // With batchSize 500, a batch returning 500 rows triggers another run and one
            // returning 320 ends the loop; a batchSize of zero or less keeps looping until stop()
            // or the cap.
            hasMoreData = batchResult.getProcessedRowCount() >= batchSize;
            
            eventPublisher.batchComplete(batchCount, (int) batchResult.getProcessedRowCount(), hasMoreData);
            
            // Caps the run at 1000 batches; the result is still marked successful afterwards.
            if (batchCount >= 1000) {
                eventPublisher.batchLimitReached();
                break;
            }
        }
        
        finalResult.setSuccess(true);
        finalResult.getMetrics().stopTimer();
        finalResult.setExecutionTimeMs(finalResult.getMetrics().getExecutionTime());
        
        long totalTime = System.currentTimeMillis() - totalStartTime;
        eventPublisher.publish(new StreamingEvent(EventType.BATCH_COMPLETE, "StreamingETLEngine")
            .putPayload("totalBatches", batchCount)
            .putPayload("totalRows", finalResult.getProcessedRowCount())
            .putPayload("timeMs", totalTime));
        
        return finalResult;
    }
    
    private Stream<Row> applyBackpressure(Stream<Row> stream, BackPressureController controller) {
        // Each row is put into the controller's queue and a row is taken back out before the
        // stream goes on; blocking in either call holds up the pulling thread.
        return stream.map(row -> {
            try {
                controller.produce(row);
                return controller.consume();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException("Backpressure interrupted", e);
            }
        });
    }
    
    private void checkpointOperators(List<StreamingOperator> operators) throws StreamingException {
        for (StreamingOperator operator : operators) {
            CheckpointPosition position = new CheckpointPosition();
            position.setOperatorId(operator.getOperatorId());
            // The operator writes its offset into a position that carries only its id, and the
            // engine publishes that offset as an event.
            operator.checkpoint(position);
            eventPublisher.checkpointCreate(operator.getOperatorId(), position.getRecordOffset());
        }
    }
    
    private void restoreFromCheckpoint(List<StreamingOperator> operators, StreamingContext context) 
            throws StreamingException {
        if (context.getCheckpointManager() == null) {
            return;
        }
        
        for (StreamingOperator operator : operators) {
            CheckpointPosition position = context.getCheckpointManager()
                .getCheckpointForOperator(operator.getOperatorId());
            if (position != null) {
                operator.restore(position);
                eventPublisher.checkpointRestore(operator.getOperatorId(), position.getRecordOffset());
            }
        }
    }
    
    private void closeOperators(List<StreamingOperator> operators) {
        for (StreamingOperator operator : operators) {
            // Errors are published per operator instead of thrown, so one failing close does not
            // keep the others from closing.
            try {
                operator.close();
            } catch (StreamingException e) {
                eventPublisher.operatorError(operator.getOperatorId(), e);
            }
        }
    }
    
    public void registerOperator(String type, StreamingOperator operator) {
        operatorRegistry.registerOperator(type, operator);
        eventPublisher.publish(new StreamingEvent(EventType.OPERATOR_INIT, "StreamingETLEngine")
            .putPayload("type", type)
            .putPayload("operatorId", operator.getOperatorId()));
    }
    
    public void setBackpressureEnabled(boolean enabled) {
        this.backpressureEnabled = enabled;
        eventPublisher.backpressureEnabled(enabled);
    }
    
    /**
     * With backpressure enabled, a size of zero or less makes the next execute throw
     * IllegalArgumentException from the LinkedBlockingQueue constructor before its try block, so
     * the error is neither wrapped nor published.
     */
    public void setBackpressureBufferSize(int size) {
        this.backpressureBufferSize = size;
    }
    
    public void stop() {
        // No method here clears this flag, so after stop() every later executeBatch call returns
        // without running a batch.
        stopped.set(true);
    }
    
    public void pause() {
        paused.set(true);
    }
    
    public void resume() {
        paused.set(false);
    }
    
    /**
     * Waits up to 60 seconds for the pool to finish before forcing it; an interrupt while waiting
     * also forces it and restores the interrupt flag.
     */
    public void shutdown() {
        eventPublisher.publish(EventType.ENGINE_SHUTDOWN);
        executorService.shutdown();
        try {
            if (!executorService.awaitTermination(60, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
    
    public static class StreamingPipeline {
        private String tableName;
        /**
         * Insertion order is execution order, and getOperators returns this list itself, so
         * callers can change the pipeline through it.
         */
        private List<PipelineOperator> operators = new ArrayList<>();
        
        public StreamingPipeline addOperator(String type, Object config) {
            operators.add(new PipelineOperator(type, config));
            return this;
        }
        
        public List<PipelineOperator> getOperators() {
            return operators;
        }
        
        public String getTableName() {
            return tableName;
        }
        
        public void setTableName(String tableName) {
            this.tableName = tableName;
        }
    }
    
    public static class PipelineOperator {
        private String operatorType;
        private Object config;
        
        public PipelineOperator(String operatorType, Object config) {
            this.operatorType = operatorType;
            this.config = config;
        }
        
        public String getOperatorType() {
            return operatorType;
        }
        
        public Object getConfig() {
            return config;
        }
    }
}
