// Stand-in for the uu.toolbox library: a row model; by default its table and columns come from @UUSqlTable and @UUSqlColumn.
package uu.toolbox.data;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import uu.toolbox.core.UUString;

public interface UUDataModel
{
    // SQLite's implicit row id: selected and read back, never created or written.
    String ROWID = "rowid";

    default String getTableName()
    {
        UUSqlTable table = getClass().getAnnotation(UUSqlTable.class);
        if (table != null && UUString.isNotEmpty(table.tableName()))
        {
            return table.tableName();
        }
        return toSqlName(getClass().getSimpleName());
    }

    // Column name (or expression) to its type (a UUSqlColumn.Type or SQL type text), in declaration order.
    @SuppressWarnings("rawtypes")
    default HashMap getColumnMap(int version)
    {
        LinkedHashMap<Object, Object> map = new LinkedHashMap<>();
        for (Field field : columnFields(getClass(), version))
        {
            map.put(columnName(field), columnType(field));
        }
        return map;
    }

    default ContentValues getContentValues(int version)
    {
        ContentValues cv = new ContentValues();
        for (Field field : columnFields(getClass(), version))
        {
            String column = columnName(field);
            Object value = fieldValue(field, this);
            if (ROWID.equalsIgnoreCase(column) || (isAutoIncrement(field) && isUnsetKey(value)))
            {
                continue;
            }
            UUContentValues.putObject(cv, column, toSqlValue(value));
        }
        return cv;
    }

    default void fillFromCursor(Cursor cursor)
    {
        for (Field field : columnFields(getClass(), Integer.MAX_VALUE))
        {
            int index = cursor.getColumnIndex(columnName(field));
            if (index >= 0)
            {
                setFieldFromCursor(field, this, cursor, index);
            }
        }
    }

    // The primary key columns joined by ",", or null when the model has none.
    default String getPrimaryKeyColumnName()
    {
        ArrayList<String> columns = primaryKeyColumns(getClass());
        return columns.isEmpty() ? null : UUString.componentsJoinedByString(columns, ",");
    }

    default String getPrimaryKeyWhereClause()
    {
        ArrayList<String> columns = primaryKeyColumns(getClass());
        if (columns.isEmpty())
        {
            return null;
        }

        ArrayList<String> parts = new ArrayList<>();
        for (String column : columns)
        {
            parts.add(column + " = ?");
        }
        return UUString.componentsJoinedByString(parts, " AND ");
    }

    default String[] getPrimaryKeyWhereArgs()
    {
        ArrayList<String> args = new ArrayList<>();
        for (Field field : columnFields(getClass(), Integer.MAX_VALUE))
        {
            if (isPrimaryKey(field))
            {
                args.add(String.valueOf(toSqlValue(fieldValue(field, this))));
            }
        }
        return args.isEmpty() ? null : args.toArray(new String[0]);
    }

    default String getHashKey(Cursor cursor)
    {
        ArrayList<String> values = new ArrayList<>();
        for (String column : primaryKeyColumns(getClass()))
        {
            values.add(UUCursor.safeGetString(cursor, column));
        }
        return UUString.componentsJoinedByString(values, ",");
    }

    // region Reflection helpers

    static <T> T newInstance(Class<T> type)
    {
        try
        {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        }
        catch (Exception ex)
        {
            throw new IllegalArgumentException("Cannot create " + type, ex);
        }
    }

    // After an insert: fills an unset autoincrement key, or a declared rowid column, with the new row id.
    static void fillRowId(Object model, long rowId)
    {
        for (Field field : columnFields(model.getClass(), Integer.MAX_VALUE))
        {
            Class<?> c = field.getType();
            boolean target = ROWID.equalsIgnoreCase(columnName(field)) || (isAutoIncrement(field) && isUnsetKey(fieldValue(field, model)));
            if (target && (c == long.class || c == Long.class))
            {
                try
                {
                    field.set(model, rowId);
                }
                catch (IllegalAccessException ex)
                {
                    throw new IllegalStateException(ex);
                }
            }
        }
    }

    // camelCase to snake_case: '_' before an upper-case letter that follows a lower-case one, then lower case.
    static String toSqlName(String name)
    {
        return name.replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(java.util.Locale.US);
    }

    private static ArrayList<Field> columnFields(Class<?> type, int version)
    {
        ArrayList<Field> fields = new ArrayList<>();
        if (type != null && type != Object.class)
        {
            fields.addAll(columnFields(type.getSuperclass(), version));
            for (Field field : type.getDeclaredFields())
            {
                UUSqlColumn column = field.getAnnotation(UUSqlColumn.class);
                if (column != null && !Modifier.isStatic(field.getModifiers()) && column.existsInVersion() <= version)
                {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static ArrayList<String> primaryKeyColumns(Class<?> type)
    {
        ArrayList<String> columns = new ArrayList<>();
        for (Field field : columnFields(type, Integer.MAX_VALUE))
        {
            if (isPrimaryKey(field))
            {
                columns.add(columnName(field));
            }
        }
        return columns;
    }

    private static boolean isAutoIncrement(Field field)
    {
        return field.getAnnotation(UUSqlColumn.class).type() == UUSqlColumn.Type.INTEGER_PRIMARY_KEY_AUTOINCREMENT;
    }

    private static boolean isPrimaryKey(Field field)
    {
        return field.getAnnotation(UUSqlColumn.class).primaryKey() || isAutoIncrement(field);
    }

    private static boolean isUnsetKey(Object value)
    {
        return value == null || ((value instanceof Number) && ((Number) value).longValue() == 0);
    }

    private static String columnName(Field field)
    {
        String name = field.getAnnotation(UUSqlColumn.class).name();
        return UUString.isNotEmpty(name) ? name : toSqlName(field.getName());
    }

    // A Long column is INTEGER(8), never bare INTEGER, so a Long key does not become a rowid alias.
    private static Object columnType(Field field)
    {
        UUSqlColumn.Type type = field.getAnnotation(UUSqlColumn.class).type();
        if (type != UUSqlColumn.Type.DEFAULT)
        {
            return type;
        }

        Class<?> c = field.getType();
        if (c == long.class || c == Long.class)
        {
            return UUSqlColumn.Type.INT_64;
        }
        else if (c == int.class || c == Integer.class)
        {
            return UUSqlColumn.Type.INT_32;
        }
        else if (c == short.class || c == Short.class)
        {
            return UUSqlColumn.Type.INT_16;
        }
        else if (c == boolean.class || c == Boolean.class || c == byte.class || c == Byte.class)
        {
            return UUSqlColumn.Type.INT_8;
        }
        else if (c == double.class || c == Double.class || c == float.class || c == Float.class)
        {
            return UUSqlColumn.Type.REAL;
        }
        else if (c == byte[].class)
        {
            return UUSqlColumn.Type.BLOB;
        }
        return UUSqlColumn.Type.TEXT;
    }

    private static Object fieldValue(Field field, Object target)
    {
        try
        {
            return field.get(target);
        }
        catch (IllegalAccessException ex)
        {
            throw new IllegalStateException(ex);
        }
    }

    // Booleans are stored as 1/0 and enums by name.
    private static Object toSqlValue(Object value)
    {
        if (value instanceof Boolean)
        {
            return ((Boolean) value) ? 1 : 0;
        }
        else if (value instanceof Enum)
        {
            return ((Enum<?>) value).name();
        }
        return value;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static void setFieldFromCursor(Field field, Object target, Cursor cursor, int index)
    {
        Class<?> c = field.getType();
        try
        {
            if (cursor.isNull(index))
            {
                if (!c.isPrimitive())
                {
                    field.set(target, null);
                }
            }
            else if (c == String.class)
            {
                field.set(target, cursor.getString(index));
            }
            else if (c == long.class || c == Long.class)
            {
                field.set(target, cursor.getLong(index));
            }
            else if (c == int.class || c == Integer.class)
            {
                field.set(target, cursor.getInt(index));
            }
            else if (c == short.class || c == Short.class)
            {
                field.set(target, cursor.getShort(index));
            }
            else if (c == byte.class || c == Byte.class)
            {
                field.set(target, (byte) cursor.getInt(index));
            }
            else if (c == boolean.class || c == Boolean.class)
            {
                field.set(target, cursor.getLong(index) != 0);
            }
            else if (c == double.class || c == Double.class)
            {
                field.set(target, cursor.getDouble(index));
            }
            else if (c == float.class || c == Float.class)
            {
                field.set(target, cursor.getFloat(index));
            }
            else if (c == byte[].class)
            {
                field.set(target, cursor.getBlob(index));
            }
            else if (c.isEnum())
            {
                Object[] constants = c.getEnumConstants();
                Object value = null;
                if (cursor.getType(index) == Cursor.FIELD_TYPE_INTEGER)
                {
                    int ordinal = cursor.getInt(index);
                    value = (ordinal >= 0 && ordinal < constants.length) ? constants[ordinal] : null;
                }
                else
                {
                    String name = cursor.getString(index);
                    for (Object constant : constants)
                    {
                        if (((Enum) constant).name().equalsIgnoreCase(name))
                        {
                            value = constant;
                        }
                    }
                }
                field.set(target, value);
            }
        }
        catch (IllegalAccessException ex)
        {
            throw new IllegalStateException(ex);
        }
    }

    // endregion
}
