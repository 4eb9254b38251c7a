package com.belbeza.lucid.mobile.core.utils;

import java.util.BitSet;
import java.util.HashSet;
import java.util.Set;

/**
 * BitSet helpers.
 */
public final class BitSetUtils {

    private BitSetUtils() {
    }

    /**
     * The indexes of the set bits, e.g. bits 1 and 4 give {1, 4}.
     */
    public static Set<Integer> set(BitSet bits) {
        Set<Integer> result = new HashSet<Integer>();
        for (int i = bits.nextSetBit(0); i >= 0; i = bits.nextSetBit(i + 1)) {
            result.add(i);
        }
        return result;
    }

    /**
     * Number of set bits.
     */
    public static int count(BitSet bits) {
        return bits.cardinality();
    }
}
