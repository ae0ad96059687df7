package com.brirolor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.brirolor.db.annotation.Column;
import com.brirolor.db.annotation.Table;

import java.lang.reflect.Field;

/**
 * Stands in for the brirolor db library's save, on Android's SQLite: makes the table from the
 * @Table/@Column annotations on first use and inserts the object as a row (SQLite fills an
 * auto-increment id).
 */
public class DbManager {
    public static final String DB_NAME = "brirolor.db";

    public static SQLiteDatabase open(Context context) {
        return context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
    }

    /** Returns the new row id, or -1. */
    public static long save(Context context, Object entity) {
        String table = entity.getClass().getAnnotation(Table.class).name();
        StringBuilder cols = new StringBuilder();
        ContentValues values = new ContentValues();
        try {
            for (Field f : entity.getClass().getDeclaredFields()) {
                Column c = f.getAnnotation(Column.class);
                if (c == null) continue;
                boolean bool = f.getType() == boolean.class;
                cols.append(cols.length() > 0 ? ", " : "").append(c.name())
                        .append(c.isAutoIncrement() ? " INTEGER PRIMARY KEY AUTOINCREMENT"
                                : (bool ? " INTEGER" : " TEXT") + (c.isId() ? " PRIMARY KEY" : ""));
                if (c.isAutoIncrement()) continue;
                f.setAccessible(true);
                Object v = f.get(entity);
                if (bool) values.put(c.name(), (Boolean) v);
                else values.put(c.name(), v == null ? null : v.toString());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        SQLiteDatabase db = open(context);
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + cols + ")");
            return db.insert(table, null, values);
        } finally {
            db.close();
        }
    }
}
