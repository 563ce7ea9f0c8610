/*
 * Part of the stand-in for the support library's TV provider classes (not served). Own code:
 * a package-private helper of the stand-in, not a member of the real library.
 */
package android.support.media.tv;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Copies the current row of a cursor into ContentValues, keeping each column's type.
 */
final class CursorRows {
    private CursorRows() {
    }

    static ContentValues toValues(Cursor cursor) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String column = cursor.getColumnName(i);
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    values.put(column, cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    values.put(column, cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    values.put(column, cursor.getString(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    values.put(column, cursor.getBlob(i));
                    break;
                default:
                    values.putNull(column);
                    break;
            }
        }
        return values;
    }
}
