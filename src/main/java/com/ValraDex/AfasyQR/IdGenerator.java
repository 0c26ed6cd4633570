package com.ValraDex.AfasyQR;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ on every call, so PendingIntents made with them never replace one
 * another.
 */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
