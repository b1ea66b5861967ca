package com.lorradex.util;

public final class NumberParser {

    // Options may come in as Integer, Long or Double, so "800" and "800.0" both give 800.
    public static int parseInt(String text, int fallback) {
        try {
            double value = Double.parseDouble(text.trim());
            // A plain (int) cast turns NaN into 0, so NaN takes the fallback instead; "12.9" gives
            // 12.
            return Double.isNaN(value) ? fallback : (int) value;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
