/*
 * Each pool gets its own thread factory, which names every thread it creates and sets its priority
 * before handing it to the executor. A static counter numbers the pools, and a per-factory counter
 * numbers the threads within one pool.
 */
package master.app.screenrecorder.thread;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A ThreadPoolExecutor whose threads all run at one Java thread priority. Threads beyond the core
 * size stop after keepAliveSeconds of idling.
 */
public class DynamicThreadPool extends ThreadPoolExecutor {

    /**
     * This counter is shared by every instance, so each new factory takes the next pool number,
     * starting at 1.
     */
    private static final AtomicInteger sPoolNumber = new AtomicInteger(1);

    public DynamicThreadPool(BlockingQueue<Runnable> queue, int coreSize, int maxSize, long keepAliveSeconds,
                             int priority) {
        super(coreSize, maxSize, keepAliveSeconds, TimeUnit.SECONDS, queue, new PriorityThreadFactory(priority));
    }

    private static class PriorityThreadFactory implements ThreadFactory {

        private final int mPriority;
        private final String mNamePrefix;
        private final AtomicInteger mThreadNumber = new AtomicInteger(1);

        PriorityThreadFactory(int priority) {
            mPriority = priority;
            // For example, the second pool built names its threads dynamic-pool-2-thread-1,
            // dynamic-pool-2-thread-2, and so on.
            mNamePrefix = "dynamic-pool-" + sPoolNumber.getAndIncrement() + "-thread-";
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, mNamePrefix + mThreadNumber.getAndIncrement());
            // The priority is set before the thread is returned, so the executor starts it already
            // at that priority.
            thread.setPriority(mPriority);
            return thread;
        }
    }
}
