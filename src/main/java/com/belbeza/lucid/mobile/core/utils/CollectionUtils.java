/*
 * Factories whose type arguments are inferred from the target type, so callers need not repeat
 * them. Each call returns a new empty collection.
 */
package com.belbeza.lucid.mobile.core.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Collection factory helpers.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static <T> Set<T> newHashSet() {
        return new HashSet<T>();
    }

    public static <K, V> Map<K, V> newHashMap() {
        return new HashMap<K, V>();
    }
}
