package com.renvafen.maqarit18;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, so two of them with equal intents are not merged into one.
 */
public final class RequestCodeGenerator {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
