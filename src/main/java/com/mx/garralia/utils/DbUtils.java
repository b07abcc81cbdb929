/*
 * Wraps SQLite work so that failures become a default the caller picks. exec runs writes inside a
 * transaction, query reads a cursor and always closes it, preParseSql fills names into SQL
 * templates, and the get helpers read one column of the cursor's current row by name.
 */
package com.mx.garralia.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DbUtils {

    public interface DmlFunction<T> {
        T doExec(SQLiteDatabase db);
    }

    public interface DqlFunction<T> {
        T doQuery(Cursor c);
    }

    /**
     * Runs the function in a transaction; on a failure it is rolled back and defaultValue comes
     * back.
     */
    public static <T> T exec(SQLiteDatabase db, T defaultValue, DmlFunction<T> function) {
        db.beginTransaction();
        try {
            T result = function.doExec(db);
            // The transaction is marked successful only after the function returns; endTransaction
            // in finally then commits, or rolls back when an exception skipped this line. Only
            // RuntimeException is caught, so an Error still rolls back and then propagates.
            db.setTransactionSuccessful();
            return result;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return defaultValue;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Reads the cursor with the function and closes it; defaultValue for no cursor or a failure.
     */
    public static <T> T query(Cursor c, T defaultValue, DqlFunction<T> function) {
        if (c == null) {
            return defaultValue;
        }
        try {
            return function.doQuery(c);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return defaultValue;
        } finally {
            // The cursor is closed even on success, so the function must not return it or anything
            // that still reads from it.
            c.close();
        }
    }

    /**
     * Replaces the i-th #{...} placeholder of the template with the i-th name.
     */
    public static String preParseSql(String template, String... names) {
        Matcher matcher = Pattern.compile("#\\{[^}]*\\}").matcher(template);
        StringBuffer sql = new StringBuffer();
        // Example: "SELECT * FROM #{t} WHERE #{c}=?" with "books", "id" gives "SELECT * FROM books
        // WHERE id=?". quoteReplacement keeps any $ and \ in names literal. More placeholders than
        // names throws ArrayIndexOutOfBoundsException, and extra names are ignored.
        for (int i = 0; matcher.find(); i++) {
            matcher.appendReplacement(sql, Matcher.quoteReplacement(names[i]));
        }
        matcher.appendTail(sql);
        return sql.toString();
    }

    public static int getInt(Cursor c, String column) {
        return c.getInt(c.getColumnIndex(column));
    }

    public static boolean getBoolean(Cursor c, String column) {
        // Any non-zero value, such as 2 or -1, reads as true.
        return getInt(c, column) != 0;
    }

    public static String getString(Cursor c, String column) {
        return c.getString(c.getColumnIndex(column));
    }

    public static byte[] getBlob(Cursor c, String column) {
        return c.getBlob(c.getColumnIndex(column));
    }
}
