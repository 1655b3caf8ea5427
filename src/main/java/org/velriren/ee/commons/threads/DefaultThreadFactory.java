/*
 * Makes daemon threads named with a prefix and a counter that starts at 1 for each factory
 * instance, so threads of one pool share a prefix and stay distinguishable.
 */
package org.velriren.ee.commons.threads;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Daemon threads named prefix-1, prefix-2, ...
 */
public class DefaultThreadFactory implements ThreadFactory {

    private final String prefix;

    private final AtomicInteger count = new AtomicInteger();

    public DefaultThreadFactory(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(Runnable r) {
        // incrementAndGet keeps numbers unique under concurrent calls; prefix "io" gives "io-1",
        // then "io-2".
        Thread thread = new Thread(r, prefix + "-" + count.incrementAndGet());
        // Daemon threads do not keep the JVM alive at exit.
        thread.setDaemon(true);
        return thread;
    }
}
