package com.adventnet.servicedesk.common;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Numbers as users type and read them in the server's language (such as 1.234,5) and as they are stored
 * (1234.5).
 */
public class LocaleUtil {

    private static final LocaleUtil INSTANCE = new LocaleUtil();

    public static LocaleUtil getInstance() {
        return INSTANCE;
    }

    /** A number typed in the server's language, as stored; the text itself when it is no such number. */
    public String getLocaleValue(String value) {
        if (value == null) {
            return null;
        }
        String text = value.trim();
        ParsePosition position = new ParsePosition(0);
        DecimalFormat format = (DecimalFormat) NumberFormat.getNumberInstance(Locale.getDefault());
        format.setParseBigDecimal(true);
        Number number = format.parse(text, position);
        if (number == null || position.getIndex() != text.length()) {
            return value;
        }
        return ((BigDecimal) number).toPlainString();
    }

    /** A number read from an imported file, as stored. */
    public String getValueString(String value) {
        return getLocaleValue(value);
    }

    /** A stored number as users read it in the server's language; the text itself when it is no number. */
    public String getLocaleNumber(String value) {
        if (value == null) {
            return null;
        }
        try {
            BigDecimal number = new BigDecimal(value.trim());
            NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
            format.setMaximumFractionDigits(Math.max(number.scale(), 0));
            format.setMinimumFractionDigits(Math.max(number.scale(), 0));
            return format.format(number);
        } catch (NumberFormatException e) {
            return value;
        }
    }
}
