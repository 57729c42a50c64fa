package com.calvovo.mp3;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a new request code on each call, for PendingIntents that must not replace each other. */
final class RequestCodes {
    /**
     * The first code handed out is 1001; the atomic counter keeps concurrent callers from getting
     * the same one.
     */
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
