package cloud.lornevia.quranwadialyamani;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one each call.
 */
public final class RequestCodes {

    private static final AtomicInteger counter = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        // Atomic, so callers on different threads never share a code; the first code is 1.
        return counter.incrementAndGet();
    }
}
