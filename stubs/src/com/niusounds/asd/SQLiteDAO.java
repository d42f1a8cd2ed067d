/*
 * Stand-in for SQLiteDAO of the com.niusounds.asd SQLite library, which no registry serves here:
 * an SQLiteOpenHelper with one table per registered class, whose rows it reads into and writes
 * from objects by reflection. Only the members the project calls.
 *
 * Mapping: each @Persistent field is a column of the same name, so where-clauses name fields.
 * Whole numbers, booleans (0/1) and Dates (epoch milliseconds) are INTEGER columns, float and
 * double REAL, byte[] BLOB, Strings and enums (by name) TEXT; null is NULL, and a NULL column
 * leaves the field at its default. A single whole-number @PrimaryKey field is SQLite's row id:
 * insert leaves it to SQLite while it is 0 and returns the row id, and update never rewrites it.
 * Several @PrimaryKey fields make a composite key. Rows are built with the no-argument
 * constructor. A new database version drops and recreates every table.
 */
package com.niusounds.asd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SQLiteDAO extends SQLiteOpenHelper {

    private final Class<?>[] classes;

    private SQLiteDAO(Context context, String name, int version, Class<?>[] classes) {
        super(context, name, null, version);
        this.classes = classes;
    }

    /**
     * Opens the named database with a table for each class. Each call gives a new helper; the
     * caller keeps the one it shares.
     */
    public static SQLiteDAO getInstance(Context context, String name, int version, Class<?>... classes) {
        return new SQLiteDAO(context, name, version, classes);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (Class<?> clz : classes) {
            db.execSQL(createTable(clz));
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (Class<?> clz : classes) {
            db.execSQL("DROP TABLE IF EXISTS \"" + tableName(clz) + "\"");
        }
        onCreate(db);
    }

    public <T> List<T> get(Class<T> clz) {
        return rows(clz, select(clz, null, null, null, null, null, null, null));
    }

    public <T> List<T> get(Class<T> clz, String selection, String... selectionArgs) {
        return rows(clz, select(clz, null, selection, selectionArgs, null, null, null, null));
    }

    public <T> List<T> get(Class<T> clz, String selection, String[] selectionArgs, String orderBy) {
        return rows(clz, select(clz, null, selection, selectionArgs, null, null, orderBy, null));
    }

    public <T> List<T> get(Class<T> clz, String selection, String[] selectionArgs, int limit) {
        return rows(clz, select(clz, null, selection, selectionArgs, null, null, null, String.valueOf(limit)));
    }

    /**
     * @return the row id, or -1 when the row could not be inserted (e.g. its key is taken)
     */
    public long insert(Object object) {
        return getWritableDatabase().insert(tableName(object.getClass()), null, values(object, true));
    }

    /**
     * Writes every persisted field of the object (but the row id) into the rows that match.
     */
    public int update(Object object, String whereClause, String... whereArgs) {
        return getWritableDatabase().update(tableName(object.getClass()), values(object, false), whereClause, whereArgs);
    }

    /**
     * A null where-clause deletes every row, whatever arguments come with it.
     */
    public int delete(Class<?> clz, String whereClause, String... whereArgs) {
        return getWritableDatabase().delete(tableName(clz), whereClause, whereClause == null ? null : whereArgs);
    }

    public Cursor query(Class<?> clz, String selection, String... selectionArgs) {
        return select(clz, null, selection, selectionArgs, null, null, null, null);
    }

    public Cursor query(Class<?> clz, String selection, String[] selectionArgs, int limit) {
        return select(clz, null, selection, selectionArgs, null, null, null, String.valueOf(limit));
    }

    public Cursor query(Class<?> clz, String selection, String[] selectionArgs, String orderBy) {
        return select(clz, null, selection, selectionArgs, null, null, orderBy, null);
    }

    public Cursor query(Class<?> clz, String selection, String[] selectionArgs, String orderBy, int limit) {
        return select(clz, null, selection, selectionArgs, null, null, orderBy, String.valueOf(limit));
    }

    public Cursor query(Class<?> clz, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return select(clz, null, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    public Cursor query(Class<?> clz, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, int limit) {
        return select(clz, null, selection, selectionArgs, groupBy, having, orderBy, String.valueOf(limit));
    }

    public Cursor query(Class<?> clz, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return select(clz, columns, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    public Cursor query(Class<?> clz, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, int limit) {
        return select(clz, columns, selection, selectionArgs, groupBy, having, orderBy, String.valueOf(limit));
    }

    public int count(Class<?> clz) {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), tableName(clz));
    }

    public int count(Class<?> clz, String selection, String... selectionArgs) {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), tableName(clz), selection, selectionArgs);
    }

    public void executeSQL(String sql) {
        getWritableDatabase().execSQL(sql);
    }

    /**
     * @return the smallest value of the column, or 0 when the table is empty
     */
    public int min(Class<?> clz, String column) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT MIN(" + column + ") FROM \"" + tableName(clz) + "\"", null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private Cursor select(Class<?> clz, String[] columns, String selection, String[] selectionArgs,
                          String groupBy, String having, String orderBy, String limit) {
        return getReadableDatabase().query(tableName(clz), columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    private static String tableName(Class<?> clz) {
        TableName tableName = clz.getAnnotation(TableName.class);
        return tableName != null ? tableName.value() : clz.getSimpleName();
    }

    private static List<Field> columns(Class<?> clz) {
        List<Field> columns = new ArrayList<>();
        for (Field field : clz.getDeclaredFields()) {
            if (field.isAnnotationPresent(Persistent.class)) {
                field.setAccessible(true);
                columns.add(field);
            }
        }
        return columns;
    }

    private static boolean isWholeNumber(Class<?> type) {
        return type == int.class || type == Integer.class || type == long.class || type == Long.class;
    }

    /**
     * The single whole-number @PrimaryKey field, or null when there is none or the key has several
     * fields.
     */
    private static Field rowIdKey(List<Field> columns) {
        List<Field> keys = keys(columns);
        return keys.size() == 1 && isWholeNumber(keys.get(0).getType()) ? keys.get(0) : null;
    }

    private static List<Field> keys(List<Field> columns) {
        List<Field> keys = new ArrayList<>();
        for (Field field : columns) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                keys.add(field);
            }
        }
        return keys;
    }

    private static String createTable(Class<?> clz) {
        List<Field> columns = columns(clz);
        Field rowIdKey = rowIdKey(columns);
        StringBuilder sql = new StringBuilder("CREATE TABLE \"").append(tableName(clz)).append("\" (");
        for (int i = 0; i < columns.size(); i++) {
            Field field = columns.get(i);
            sql.append(i > 0 ? ", " : "").append('"').append(field.getName()).append("\" ").append(columnType(field.getType()));
            if (field == rowIdKey) {
                sql.append(" PRIMARY KEY");
            }
        }
        List<Field> keys = keys(columns);
        if (rowIdKey == null && !keys.isEmpty()) {
            sql.append(", PRIMARY KEY (");
            for (int i = 0; i < keys.size(); i++) {
                sql.append(i > 0 ? ", " : "").append('"').append(keys.get(i).getName()).append('"');
            }
            sql.append(')');
        }
        return sql.append(')').toString();
    }

    private static String columnType(Class<?> type) {
        if (isWholeNumber(type) || type == boolean.class || type == Boolean.class || type == Date.class) {
            return "INTEGER";
        } else if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        } else if (type == byte[].class) {
            return "BLOB";
        }
        return "TEXT";
    }

    /**
     * On insert the row id goes in only when it is not 0; on update it never does.
     */
    private static ContentValues values(Object object, boolean insert) {
        List<Field> columns = columns(object.getClass());
        Field rowIdKey = rowIdKey(columns);
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns) {
                String column = field.getName();
                Object value = field.get(object);
                if (field == rowIdKey && (!insert || value == null || ((Number) value).longValue() == 0)) {
                    continue;
                }
                if (value == null) {
                    values.putNull(column);
                } else if (value instanceof Date) {
                    values.put(column, ((Date) value).getTime());
                } else if (value instanceof Enum) {
                    values.put(column, ((Enum<?>) value).name());
                } else if (value instanceof Boolean) {
                    values.put(column, (Boolean) value ? 1 : 0);
                } else if (value instanceof Double || value instanceof Float) {
                    values.put(column, ((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    values.put(column, ((Number) value).longValue());
                } else if (value instanceof byte[]) {
                    values.put(column, (byte[]) value);
                } else {
                    values.put(column, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    private static <T> List<T> rows(Class<T> clz, Cursor cursor) {
        List<Field> columns = columns(clz);
        List<T> rows = new ArrayList<>();
        try {
            Constructor<T> constructor = clz.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                T row = constructor.newInstance();
                for (Field field : columns) {
                    int index = cursor.getColumnIndex(field.getName());
                    if (index >= 0 && !cursor.isNull(index)) {
                        field.set(row, read(cursor, index, field.getType()));
                    }
                }
                rows.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return rows;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object read(Cursor cursor, int index, Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        } else if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        } else if (type == boolean.class || type == Boolean.class) {
            return cursor.getInt(index) != 0;
        } else if (type == double.class || type == Double.class) {
            return cursor.getDouble(index);
        } else if (type == float.class || type == Float.class) {
            return cursor.getFloat(index);
        } else if (type == Date.class) {
            return new Date(cursor.getLong(index));
        } else if (type == byte[].class) {
            return cursor.getBlob(index);
        } else if (type.isEnum()) {
            return Enum.valueOf((Class) type, cursor.getString(index));
        }
        return cursor.getString(index);
    }
}
