package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique within the process, so PendingIntents that differ only
 * in their extras stay apart.
 */
final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
