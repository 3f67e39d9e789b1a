package com.adventnet.servicedesk.reports.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Amounts rounded for reports and totals. */
public class DoubleFormat {

    /**
     * The value rounded (half up) to at most maxDecimals decimals; minDecimals, the decimals a
     * printed amount shows, changes nothing in the number itself.
     */
    public static double formatD(double value, int minDecimals, int maxDecimals) {
        return BigDecimal.valueOf(value).setScale(Math.max(minDecimals, maxDecimals), RoundingMode.HALF_UP).doubleValue();
    }
}
