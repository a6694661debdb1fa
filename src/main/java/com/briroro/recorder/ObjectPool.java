/*
 * Keeps a fixed-capacity stack of reusable objects in an array: release pushes onto the top, and
 * acquire pops the most recently released object.
 */
package com.briroro.recorder;

final class ObjectPool {
    interface Pool<T> {
        T acquire();

        void releaseAll(T[] array, int size);

        boolean release(T instance);
    }

    static class BoundedPool<T> implements Pool<T> {
        private final Object[] elements;
        private int size;

        /**
         * Capacity must be positive, and it never grows.
         */
        BoundedPool(int size) {
            if (size <= 0) {
                throw new IllegalArgumentException("The max pool size must be > 0");
            }
            elements = new Object[size];
        }

        @SuppressWarnings("unchecked")
        public T acquire() {
            // Returns null when the pool is empty. The popped slot is cleared so the pool keeps no
            // reference to an object it has handed out.
            if (size > 0) {
                final int lastPooledIndex = size - 1;
                T instance = (T) elements[lastPooledIndex];
                elements[lastPooledIndex] = null;
                size--;
                return instance;
            }
            return null;
        }

        public boolean release(T instance) {
            // When the pool is full this returns false and the instance is not kept; duplicates
            // are not checked.
            if (size < elements.length) {
                elements[size] = instance;
                size++;
                return true;
            }
            return false;
        }

        @Override
        public void releaseAll(T[] array, int size) {
            // Copies at most array.length items in order and silently drops the rest once full.
            // With capacity 2 and one item held, releasing three items keeps only the first.
            if (size > array.length) {
                size = array.length;
            }
            for (int i = 0; i < size; i++) {
                T element = array[i];
                if (this.size < elements.length) {
                    elements[this.size] = element;
                    this.size++;
                }
            }
        }
    }
}
