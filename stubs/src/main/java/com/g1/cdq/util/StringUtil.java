/* Stand-in for the host platform's string utilities. */
package com.g1.cdq.util;

public class StringUtil {

    /** True for null, empty or white space only. */
    public static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }
}
