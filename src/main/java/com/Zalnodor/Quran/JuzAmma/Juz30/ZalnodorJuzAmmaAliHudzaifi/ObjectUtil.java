package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

final class ObjectUtil {
    private ObjectUtil() {
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
