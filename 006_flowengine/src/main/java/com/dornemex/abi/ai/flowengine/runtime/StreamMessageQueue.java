/*
 * Adds nothing to LinkedBlockingQueue except a required capacity, so every queue of this type is
 * bounded by the value given to the constructor.
 */
package com.dornemex.abi.ai.flowengine.runtime;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Bounded queue from the running graph to the consumer that hands messages to the caller; put
 * blocks while it is full.
 */
public class StreamMessageQueue<E> extends LinkedBlockingQueue<E> {

    public StreamMessageQueue(int capacity) {
        super(capacity);
    }
}
