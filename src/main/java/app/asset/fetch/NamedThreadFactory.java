/*
 * Creates threads named with the prefix followed by a number, so that threads from the pool can be
 * told apart.
 */
package app.asset.fetch;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class NamedThreadFactory implements ThreadFactory {

    private final String prefix;
    private final AtomicInteger count = new AtomicInteger();

    NamedThreadFactory(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // The counter is atomic, so threads created at the same time never share a number; the
        // first thread gets 1.
        return new Thread(runnable, prefix + "-" + count.incrementAndGet());
    }
}
