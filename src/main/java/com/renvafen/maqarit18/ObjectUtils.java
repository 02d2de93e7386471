package com.renvafen.maqarit18;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Null-safe equals: two nulls are equal, a null and a non-null are not.
     */
    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
