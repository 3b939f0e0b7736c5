// Stand-in for LitePal's org.litepal.LitePal (ORM on Android's SQLite), written from the app's calls:
// the models listed in assets/litepal.xml each get one table named after the class, with a column per field
// and `id` as the INTEGER PRIMARY KEY. Conditions are "clause", args... with `?` placeholders bound as parameters.
package org.litepal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import org.litepal.crud.LitePalSupport;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LitePal {

    private static Context context;
    private static SQLiteDatabase database;

    /** Remembers the context; the database named in assets/litepal.xml is opened on first use. */
    public static synchronized void initialize(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        if (database != null) {
            database.close();
            database = null;
        }
    }

    static synchronized SQLiteDatabase getDatabase() {
        if (database != null) {
            return database;
        }
        if (context == null) {
            throw new IllegalStateException("LitePal.initialize(Context) was not called");
        }
        String dbName = "litepal";
        int version = 1;
        List<Class<?>> models = new ArrayList<>();
        try (InputStream in = context.getAssets().open("litepal.xml")) {
            XmlPullParser p = Xml.newPullParser();
            p.setInput(in, "UTF-8");
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("dbname".equals(p.getName())) {
                    dbName = p.getAttributeValue(null, "value");
                } else if ("version".equals(p.getName())) {
                    version = Integer.parseInt(p.getAttributeValue(null, "value").trim());
                } else if ("mapping".equals(p.getName())) {
                    models.add(Class.forName(p.getAttributeValue(null, "class")));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read assets/litepal.xml", e);
        }
        SQLiteDatabase db = context.openOrCreateDatabase(
                dbName.endsWith(".db") ? dbName : dbName + ".db", Context.MODE_PRIVATE, null);
        // The schema follows the model classes on every open: missing tables are created and
        // missing columns added, so a raised version needs no further steps.
        for (Class<?> model : models) {
            // Columns are only ever added, never dropped or retyped, and this runs on every open;
            // LitePal alters the schema only when the version rises, and then also drops removed
            // fields and unmapped tables.
            createOrAlterTable(db, model);
        }
        db.setVersion(version);
        database = db;
        return db;
    }

    private static void createOrAlterTable(SQLiteDatabase db, Class<?> model) {
        String table = tableName(model);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT)");
        Set<String> existing = new HashSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                existing.add(c.getString(c.getColumnIndexOrThrow("name")).toLowerCase());
            }
        }
        for (Field f : columns(model)) {
            if (!existing.contains(f.getName().toLowerCase())) {
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + f.getName() + " " + sqlType(f.getType()));
            }
        }
    }

    static String tableName(Class<?> model) {
        return model.getSimpleName();
    }

    /** The persisted fields of a model, `id` left out: non-static, non-transient and of a plain type. */
    private static List<Field> columns(Class<?> model) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = model; c != null && c != LitePalSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || "id".equalsIgnoreCase(f.getName())
                        || sqlType(f.getType()) == null) {
                    continue;
                }
                f.setAccessible(true);
                fields.add(f);
            }
        }
        return fields;
    }

    /** The model's own `id` field, or null if it declares none. */
    private static Field idField(Class<?> model) {
        for (Class<?> c = model; c != null && c != LitePalSupport.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if ("id".equalsIgnoreCase(f.getName()) && !Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Fields of any other type, such as java.util.Date or char, get null here and are neither
     * created as columns nor saved; LitePal persists those types too.
     */
    private static String sqlType(Class<?> t) {
        if (t == String.class) {
            return "TEXT";
        }
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == short.class
                || t == Short.class || t == byte.class || t == Byte.class || t == boolean.class || t == Boolean.class) {
            return "INTEGER";
        }
        if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
            return "REAL";
        }
        return null;
    }

    static <T> T fromCursor(Cursor c, Class<T> model) throws ReflectiveOperationException {
        T obj = model.getDeclaredConstructor().newInstance();
        Field id = idField(model);
        if (id != null) {
            setNumber(id, obj, c.getLong(c.getColumnIndexOrThrow("id")));
        }
        for (Field f : columns(model)) {
            int i = c.getColumnIndex(f.getName());
            if (i < 0 || c.isNull(i)) {
                continue;
            }
            Class<?> t = f.getType();
            if (t == String.class) {
                f.set(obj, c.getString(i));
            } else if (t == boolean.class || t == Boolean.class) {
                f.set(obj, c.getInt(i) != 0);
            } else if (t == double.class || t == Double.class) {
                f.set(obj, c.getDouble(i));
            } else if (t == float.class || t == Float.class) {
                f.set(obj, c.getFloat(i));
            } else {
                setNumber(f, obj, c.getLong(i));
            }
        }
        return obj;
    }

    private static void setNumber(Field f, Object obj, long v) throws IllegalAccessException {
        Class<?> t = f.getType();
        if (t == int.class || t == Integer.class) {
            f.set(obj, (int) v);
        } else if (t == short.class || t == Short.class) {
            f.set(obj, (short) v);
        } else if (t == byte.class || t == Byte.class) {
            f.set(obj, (byte) v);
        } else {
            f.set(obj, v);
        }
    }

    /** Every persisted field of obj, nulls included (for LitePalSupport). */
    public static ContentValues toValues(Object obj) {
        ContentValues cv = new ContentValues();
        try {
            for (Field f : columns(obj.getClass())) {
                Object v = f.get(obj);
                if (v == null) {
                    cv.putNull(f.getName());
                } else if (v instanceof Boolean) {
                    cv.put(f.getName(), (Boolean) v ? 1 : 0);
                } else if (v instanceof String) {
                    cv.put(f.getName(), (String) v);
                } else if (v instanceof Double || v instanceof Float) {
                    cv.put(f.getName(), ((Number) v).doubleValue());
                } else {
                    cv.put(f.getName(), ((Number) v).longValue());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return cv;
    }

    /** Inserts obj as a new row and sets its `id` field; returns the row id, or -1 (for LitePalSupport.save). */
    public static long insert(Object obj) {
        long id = getDatabase().insert(tableName(obj.getClass()), null, toValues(obj));
        Field f = idField(obj.getClass());
        try {
            if (id != -1 && f != null) {
                setNumber(f, obj, id);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return id;
    }

    static String[] args(String... conditions) {
        return conditions.length > 1 ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
    }

    /** conditions[0] is the WHERE clause, the rest its `?` arguments. */
    public static FluentQuery where(String... conditions) {
        return new FluentQuery().where(conditions);
    }

    public static FluentQuery order(String column) {
        return new FluentQuery().order(column);
    }

    public static int count(Class<?> model) {
        return (int) DatabaseUtils.queryNumEntries(getDatabase(), tableName(model));
    }

    public static <T> T find(Class<T> model, long id) {
        return where("id = ?", String.valueOf(id)).findFirst(model);
    }

    /** Writes the given columns into the row with that id; returns the rows changed. */
    public static int update(Class<?> model, ContentValues values, long id) {
        return getDatabase().update(tableName(model), values, "id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Only this row is removed; LitePal's delete also removes the rows of associated models that
     * refer to it.
     */
    public static int delete(Class<?> model, long id) {
        return getDatabase().delete(tableName(model), "id = ?", new String[]{String.valueOf(id)});
    }

    /** Deletes every row. */
    public static int deleteAll(Class<?> model) {
        return getDatabase().delete(tableName(model), null, null);
    }
}
