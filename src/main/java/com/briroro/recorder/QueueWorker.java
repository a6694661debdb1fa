package com.briroro.recorder;

import java.util.concurrent.BlockingQueue;

/**
 *  single-threaded serial worker,
 *  to use to obtain data sequentially from a blocking queue and process it.
 *
 * @param <T> type of data received.
 */
public class QueueWorker<T> {

    private final Worker2<T> consumer;
    private Thread thread;

    public QueueWorker(Worker2<T> process) {
        consumer = process;
    }

    public void start(final BlockingQueue<T> queue) {
        thread =  new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop ends only once the interrupt flag is set. take() clears the flag when
                // it throws, so the catch sets it again.
                while (!thread.isInterrupted()) {
                    try {
                        T data = queue.take();
                        // Any other exception from work ends the thread, and later queue items are
                        // not processed.
                        consumer.work(data);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        thread.interrupt();
                    }
                }
            }
        });
        thread.start();
    }

    public void stop() {
        // Requires start() first, since thread is null before it.
        thread.interrupt();
    }

    public interface Worker2<T> {
        void work(T t) throws InterruptedException ;
    }
}
