/*
 * Buffers rows in a bounded blocking queue and keeps a paused flag with hysteresis: produce sets
 * the flag once the queue holds more than 80% of its capacity, and consume clears it once fewer
 * than 20% remain. The flag only reports state; blocking comes solely from the queue's capacity.
 */
package com.dornemex.abi.etl.streaming.backpressure;

import com.dornemex.abi.etl.streaming.api.Row;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class BackPressureController {
    
    private final int maxBufferSize;
    private final BlockingQueue<Row> buffer;
    private final AtomicBoolean paused = new AtomicBoolean(false);
    private final double highWatermark = 0.8;
    private final double lowWatermark = 0.2;
    
    public BackPressureController(int maxBufferSize) {
        this.maxBufferSize = maxBufferSize;
        this.buffer = new LinkedBlockingQueue<>(maxBufferSize);
    }
    
    public Row consume() throws InterruptedException {
        Row row = buffer.take();
        // With capacity 1000, resuming needs fewer than 200 rows left after the take, while
        // pausing needs more than 800; between the two marks the flag keeps its previous value.
        if (paused.get() && buffer.size() < maxBufferSize * lowWatermark) {
            resume();
        }
        return row;
    }
    
    public void produce(Row row) throws InterruptedException {
        buffer.put(row);
        if (!paused.get() && buffer.size() > maxBufferSize * highWatermark) {
            pause();
        }
    }
    
    public boolean isPaused() {
        return paused.get();
    }
    
    private void pause() {
        paused.set(true);
    }
    
    private void resume() {
        paused.set(false);
    }
    
    public int getBufferSize() {
        return buffer.size();
    }
}
