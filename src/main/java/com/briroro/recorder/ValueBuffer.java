/*
 * Reusable parameter store that records typed values by 1-based index and replays them into
 * another ParamBinder, with its key returned as the text. Instances come from a shared pool keyed
 * by capacity and go back to it through recycle. The pool is guarded by its own lock and is
 * trimmed when it grows large. Callers obtain a buffer, bind each index from 1 to size, pass it
 * where a ParamBinder or CardContent is needed, then recycle it.
 */
package com.briroro.recorder;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class ValueBuffer implements ParamBinder, CardContent {

    /**
     * Keyed by capacity, so recycling a buffer whose capacity is already pooled replaces the
     * earlier entry in the map.
     */
    static final TreeMap<Integer,ValueBuffer> pool = new TreeMap<>();

    private volatile String key;
    final int capacity;
    final private int[] types;
    final long[] longs;
    final double[] doubles;
    final String[] strings;
    final byte[][] bytes;
    int size;

    public static ValueBuffer obtain(String key, int size) {
        synchronized (pool) {
            // Takes the smallest pooled buffer that is large enough: with buffers of capacity 8
            // and 16 pooled, obtain(10) gets the 16 one.
            Map.Entry<Integer, ValueBuffer> entry = pool.ceilingEntry(size);
            if (entry != null) {
                pool.remove(entry.getKey());
                ValueBuffer buffer = entry.getValue();
                buffer.reset(key, size);
                return buffer;
            }
        }
        // A new buffer is sized exactly to the request, and its capacity stays fixed for reuse.
        ValueBuffer buffer = new ValueBuffer(size);
        buffer.reset(key, size);
        return buffer;
    }

    private ValueBuffer(int size) {
        capacity = size;
        // One extra slot because indexes run from 1 to size and slot 0 is never used.
        types = new int[size+1];
        longs = new long[size+1];
        doubles = new double[size+1];
        strings = new String[size+1];
        bytes = new byte[size+1][];
    }

    /**
     * Changes only the key and size; the arrays keep values from earlier use, so every index up to
     * size must be bound again.
     */
    void reset(String key, int size) {
        this.key = key;
        this.size = size;
    }

    public void recycle() {
        synchronized (pool) {
            pool.put(this.capacity, this);
            trimPool();
        }
    }

    // Once the pool holds more than 15 buffers, drop the largest ones until 10 remain.
    private static void trimPool() {
        if (pool.size() > 15) {
            // With 16 pooled this removes 6, starting from the largest capacity.
            int count = pool.size() - 10;
            Iterator<Integer> iterator = pool.descendingKeySet().iterator();
            while (count-- > 0) {
                iterator.next();
                iterator.remove();
            }
        }
    }

    @Override
    public void close() {

    }

    @Override
    public String getText() {
        return key;
    }

    @Override
    public void setBinder(ParamBinder binder) {
        // Replays indexes 1 to size in order, with type codes 1 null, 2 long, 3 double, 4 string
        // and 5 blob; an index with code 0 is skipped.
        for(int i=1; i<=size; i++) {
            switch(types[i]) {
                case 1:
                    binder.bindNull(i);
                    break;
                case 2:
                    binder.bindLong(i, longs[i]);
                    break;
                case 3:
                    binder.bindDouble(i, doubles[i]);
                    break;
                case 4:
                    binder.bindString(i, strings[i]);
                    break;
                case 5:
                    binder.bindBlob(i, bytes[i]);
                    break;
            }
        }
    }

    @Override
    public void bindNull(int idx) {
        types[idx] = 1;
    }

    @Override
    public void bindLong(int idx, long value) {
        types[idx] = 2;
        longs[idx] = value;
    }

    @Override
    public void bindDouble(int idx, double value) {
        types[idx] = 3;
        doubles[idx] = value;
    }

    @Override
    public void bindString(int idx, String value) {
        types[idx] = 4;
        strings[idx] = value;
    }

    @Override
    public void bindBlob(int idx, byte[] value) {
        types[idx] = 5;
        // The array is stored by reference, so later changes to it by the caller show up when the
        // buffer is replayed.
        bytes[idx] = value;
    }
}
