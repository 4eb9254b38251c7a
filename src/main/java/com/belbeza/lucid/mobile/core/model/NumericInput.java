package com.belbeza.lucid.mobile.core.model;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A value entered for a numeric feature, with the number of decimals it was typed with.
 */
public class NumericInput {

    private final double value;
    private final int scale;

    public NumericInput(double value, int scale) {
        this.value = value;
        this.scale = scale;
    }

    public double getValue() {
        return value;
    }

    public int getScale() {
        return scale;
    }

    /**
     * The value at its scale, e.g. 2.5 at scale 2 gives "2.50". NaN and infinities have no
     * decimal form and print as Double does.
     */
    @Override
    public String toString() {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return String.valueOf(value);
        }
        return new BigDecimal(value).setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }
}
