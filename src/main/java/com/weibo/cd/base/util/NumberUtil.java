package com.weibo.cd.base.util;

public class NumberUtil {

    /**
     * Null, empty or malformed text gives 0.
     */
    public static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
