/*
 * Holds a helper that returns the given string unchanged, null included.
 */
package com.mx.beldelix;

public class Utils {

    /**
     * Every caller binds the result as a parameter (ContentValues or a selection argument), so the
     * value is kept as the user typed it; null stays null.
     */
    public static String sqliteEscape(String value) {
        return value;
    }
}
