/*
 * Lists the column names that queries on the quick-dial tables select; the two full projections
 * follow the CREATE TABLE order in BrowserDatabase, so a cursor's column index equals the name's
 * position here.
 */
package com.mx.garralia;

public class MxTableDefine {

    public static final String[] QUICK_DIAL_PROJECTION = { "_id", "quickdial_id", "title", "url",
            "icon_url", "icon", "source", "position", "deletable", "deleted", "screen", "language",
            "flag", "is_folder", "parent_id", "user_modified" };

    /**
     * Columns of the legacy quickdial table.
     */
    public static final String[] QUICK_DIAL_PROJECTION_OLD = { "_id", "title", "url", "source",
            "icon_url", "position" };

    public static final String[] QUICK_DIAL_CAROUSEL_PROJECTION = { "_id", "qd_id", "carouse_title",
            "carouse_url", "carousel_icon_url", "carousel_icon", "carousel_pos", "carousel_screen",
            "version" };

    /**
     * Columns of mxquickdial joined with its carousel rows; none is in both tables.
     */
    public static final String[] QUICK_DIAL_JOIN_CAROUSEL_PROJECTION = { "quickdial_id", "url",
            "icon_url", "user_modified", "version" };
}
