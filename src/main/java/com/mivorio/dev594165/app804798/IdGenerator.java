/*
 * Hands out 1, 2, 3 and so on from one atomic counter, so concurrent callers never get the same
 * id.
 */
package com.mivorio.dev594165.app804798;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique, increasing ids for this process, such as PendingIntent request codes.
 */
public class IdGenerator
{
    private static final AtomicInteger lastId = new AtomicInteger(0);

    public static int next() {
        return lastId.incrementAndGet();
    }
}
