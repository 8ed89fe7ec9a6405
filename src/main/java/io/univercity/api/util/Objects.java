package io.univercity.api.util;

/**
 * Null-safe helpers for comparing values.
 */
public final class Objects {

    private Objects() {
    }

    /**
     * True when both are null, or when a is non-null and equals b.
     */
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
