// Replacement for the zhusx core library (not served), written from the app's callers: stores plain objects in
// the platform's SQLite, one table per class named after it, one column per field (a field "id" is the key),
// on one background thread; results come back on the main thread. Values always go in as parameters.
package com.zhusx.core.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zhusx.core.interfaces.IComplete;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class _SQLManager {
    private static final String TAG = "_SQLManager";
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static Context appContext;
    private static SQLiteDatabase db;

    /** Call once from Application.onCreate: saveAsync writes to this context's database. */
    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (app == appContext) return;
        if (db != null) db.close();
        db = null;
        appContext = app;
    }

    /** Inserts the object's fields as a row, replacing the row with the same id. */
    public static void saveAsync(final Object object) {
        worker.execute(() -> {
            try {
                List<Field> fields = fields(object.getClass());
                SQLiteDatabase database = database(object.getClass(), fields);
                ContentValues values = new ContentValues();
                for (Field field : fields) put(values, field.getName(), field.get(object));
                database.insertWithOnConflict(quote(object.getClass().getSimpleName()), null, values, SQLiteDatabase.CONFLICT_REPLACE);
            } catch (Exception e) {
                Log.w(TAG, "save failed", e);
            }
        });
    }

    public static <T> Query<T> query(Context context, Class<T> cls) {
        if (appContext == null) init(context);
        return new Query<>(cls);
    }

    public static class Query<T> {
        private final Class<T> cls;
        private String orderDesc;
        private int offset = 0;
        private int count = -1;

        Query(Class<T> cls) {
            this.cls = cls;
        }

        /** Newest first by this field. */
        public Query<T> orderDesc(String column) {
            orderDesc = column;
            return this;
        }

        public Query<T> limit(int offset, int count) {
            this.offset = offset;
            this.count = count;
            return this;
        }

        /** Reads the rows into new instances of the class; an empty or missing table gives an empty list. */
        public void list(final IComplete<List<T>> complete) {
            worker.execute(() -> {
                List<T> result = new ArrayList<>();
                try {
                    List<Field> fields = fields(cls);
                    StringBuilder sql = new StringBuilder("SELECT * FROM ").append(quote(cls.getSimpleName()));
                    if (orderDesc != null) {
                        if (find(fields, orderDesc) == null) throw new IllegalArgumentException("no field " + orderDesc + " in " + cls);
                        sql.append(" ORDER BY ").append(quote(orderDesc)).append(" DESC");
                    }
                    sql.append(" LIMIT ? OFFSET ?");
                    try (Cursor cursor = database(cls, fields).rawQuery(sql.toString(), new String[]{String.valueOf(count), String.valueOf(offset)})) {
                        while (cursor.moveToNext()) {
                            java.lang.reflect.Constructor<T> constructor = cls.getDeclaredConstructor();
                            constructor.setAccessible(true);
                            T item = constructor.newInstance();
                            for (int i = 0; i < cursor.getColumnCount(); i++) {
                                Field field = find(fields, cursor.getColumnName(i));
                                if (field != null && !cursor.isNull(i)) field.set(item, read(cursor, i, field.getType()));
                            }
                            result.add(item);
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "query failed", e);
                }
                new Handler(Looper.getMainLooper()).post(() -> complete.complete(result));
            });
        }
    }

    /** The instance fields that have a column type, made accessible. */
    private static List<Field> fields(Class<?> cls) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic() || columnType(field.getType()) == null) continue;
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static Field find(List<Field> fields, String name) {
        for (Field field : fields) if (field.getName().equals(name)) return field;
        return null;
    }

    private static String columnType(Class<?> type) {
        if (type == String.class) return "TEXT";
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == boolean.class || type == Boolean.class) return "INTEGER";
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) return "REAL";
        return null;
    }

    /** The open database, with the class's table created if it is missing. */
    private static synchronized SQLiteDatabase database(Class<?> cls, List<Field> fields) {
        if (appContext == null) throw new IllegalStateException("_SQLManager.init(context) was not called");
        if (db == null) db = appContext.openOrCreateDatabase("zhusx_core.db", Context.MODE_PRIVATE, null);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(cls.getSimpleName())).append(" (");
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            if (i > 0) sql.append(", ");
            sql.append(quote(field.getName())).append(' ').append(columnType(field.getType()));
            if (field.getName().equals("id")) sql.append(" PRIMARY KEY");
        }
        db.execSQL(sql.append(')').toString());
        return db;
    }

    private static String quote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    private static void put(ContentValues values, String key, Object value) {
        if (value == null) values.putNull(key);
        else if (value instanceof String) values.put(key, (String) value);
        else if (value instanceof Boolean) values.put(key, (Boolean) value ? 1 : 0);
        else if (value instanceof Double || value instanceof Float) values.put(key, ((Number) value).doubleValue());
        else values.put(key, ((Number) value).longValue());
    }

    private static Object read(Cursor cursor, int i, Class<?> type) {
        if (type == String.class) return cursor.getString(i);
        if (type == int.class || type == Integer.class) return cursor.getInt(i);
        if (type == long.class || type == Long.class) return cursor.getLong(i);
        if (type == short.class || type == Short.class) return cursor.getShort(i);
        if (type == boolean.class || type == Boolean.class) return cursor.getInt(i) != 0;
        if (type == float.class || type == Float.class) return cursor.getFloat(i);
        return cursor.getDouble(i);
    }
}
