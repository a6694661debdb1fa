/*
 * Keeps reusable byte buffers in a fixed array of slots, the preallocated count plus 10.
 * obtainBuffer hands out and removes the first stored buffer big enough for the request, or
 * allocates one of at least the default size; recycleBuffer resets a buffer and stores it back.
 * Both are synchronized on the pool.
 */
package com.briroro.recorder;

public final class PooledBufferPool {
    private volatile int capacity;
    private PooledBuffer[] pool;
    private final int bufferSize;

    public PooledBufferPool(int poolSize) {
        this(poolSize, 0);
    }

    public PooledBufferPool(int poolSize, int preallocNum) {
        this.bufferSize = poolSize;
        this.capacity = preallocNum + 10;
        this.pool = new PooledBuffer[capacity];
        if (preallocNum > 0) {
            for (int i = 0; i < preallocNum; i++) {
                pool[i] = new PooledBuffer(poolSize);
            }
        }
    }

    public synchronized PooledBuffer obtainBuffer(int poolSize) {
        for (int i = 0; i < capacity; i++) {
            if (pool[i] != null && pool[i].getData().length >= poolSize) {
                PooledBuffer obj = pool[i];
                pool[i] = null;
                return obj;
            }
        }
        // Allocates at least the default size: with a default of 1024, a request for 100 gets 1024
        // bytes and a request for 2000 gets 2000.
        return new PooledBuffer(poolSize <= bufferSize ? bufferSize : poolSize);
    }

    public synchronized void recycleBuffer(PooledBuffer pooledBuffer) {
        if (pooledBuffer == null) {
            return;
        }
        pooledBuffer.reset();
        for (int i = 0; i < capacity; i++) {
            // Fills the first empty slot, or replaces the first smaller buffer, which the pool
            // then drops; when every slot already holds an equal or larger buffer, the returned
            // one is not kept.
            if (pool[i] == null || pool[i].getData().length < pooledBuffer.getData().length) {
                pool[i] = pooledBuffer;
                return;
            }
        }
    }

    public class PooledBuffer {
        private byte[] data;
        private int length;

        public PooledBuffer(int poolSize) {
            data = new byte[poolSize];
            this.length = 0;
        }

        public byte[] getData() {
            return data;
        }

        public int getLength() {
            return this.length;
        }

        public void advance(int i) {
            // Moves the length forward after bytes were written straight into the array from
            // getData.
            this.length += i;
        }

        public void reset() {
            this.length = 0;
        }

        public void write(byte value) {
            data[length++] = value;
        }

        public void writeAt(byte value, int pos) {
            data[pos++] = value;
            // The length only grows: writing at position 9 of a buffer with length 4 makes it 10,
            // while writing at 2 keeps 4.
            length = pos > length ? pos : length;
        }
    }
}
