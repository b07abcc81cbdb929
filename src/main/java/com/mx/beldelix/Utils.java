package com.mx.beldelix;

public class Utils {

    /**
     * Doubles single quotes for SQLite text; null stays null.
     */
    public static String sqliteEscape(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
