/*
 * Gives executors a thread factory that names threads from a prefix and a running counter, and
 * gives every thread one set priority.
 */
package com.cydanex.utils;

import java.util.concurrent.atomic.AtomicInteger;

public final class Threads {

    private Threads(){}

    /**
     * Makes threads named prefix1, prefix2, ... at the given priority.
     */
    public static class ThreadFactory implements java.util.concurrent.ThreadFactory {

        private final String namePrefix;
        private final int priority;
        /**
         * Atomic, so names stay unique when several threads call newThread at once.
         */
        private final AtomicInteger count = new AtomicInteger();

        public ThreadFactory(String namePrefix, int priority){
            this.namePrefix = namePrefix;
            this.priority = priority;
        }

        @Override
        public Thread newThread(Runnable r){
            // incrementAndGet starts the suffix at 1, so the names run prefix1, prefix2 and so on.
            Thread t = new Thread(r, namePrefix + count.incrementAndGet());
            // A priority outside Thread.MIN_PRIORITY..MAX_PRIORITY throws here, not in the
            // constructor.
            t.setPriority(priority);
            return t;
        }
    }
}
