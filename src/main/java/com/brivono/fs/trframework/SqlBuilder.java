package com.brivono.fs.trframework;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds the schema statements (table, column and index changes) run by the migrations.
 */
final class SqlBuilder {

    private SqlBuilder() {
    }

    /** CREATE TABLE for a record: its columns with their types, then its extra SQL if any. */
    @NonNull
    static String createTable(@NonNull DatabaseRecord record) {
        String[] names = record.getColumnNames();
        String[] types = record.getColumnTypes();
        StringBuilder sb = new StringBuilder("CREATE TABLE ").append(record.getTableName()).append(" (");
        for (int i = 0; i < names.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(names[i]);
            if (types != null && i < types.length && types[i] != null) {
                sb.append(' ').append(types[i]);
            }
        }
        appendExtra(sb, record.getExtraSql());
        return sb.append(");").toString();
    }

    @NonNull
    static String createTableSql(@NonNull DatabaseRecord record) {
        return createTable(record);
    }

    static void appendCreateTable(@NonNull List<String> sql, @NonNull DatabaseRecord record) {
        sql.add(createTable(record));
    }

    /** CREATE TABLE from column name to type definitions. */
    @NonNull
    static String createTable(@NonNull String table, @NonNull Map<String, String> columnDefinitions, @Nullable String extraSql) {
        StringBuilder sb = new StringBuilder("CREATE TABLE ").append(table).append(" (");
        boolean first = true;
        for (Map.Entry<String, String> column : columnDefinitions.entrySet()) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            sb.append(column.getKey()).append(' ').append(column.getValue());
        }
        appendExtra(sb, extraSql);
        return sb.append(");").toString();
    }

    @NonNull
    static String dropTable(@NonNull String table) {
        return "DROP TABLE IF EXISTS " + table + ";";
    }

    /** ALTER TABLE ADD COLUMN; a null type leaves the column untyped. */
    @NonNull
    static String addColumn(@NonNull String table, @NonNull String column, @Nullable String type) {
        return "ALTER TABLE " + table + " ADD COLUMN " + column + (type != null ? " " + type : "") + ";";
    }

    /** One ADD COLUMN per name, each with the type at the same index. */
    @NonNull
    static ArrayList<String> addColumns(@NonNull String table, @NonNull String[] names, @NonNull String[] types) {
        ArrayList<String> sql = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            sql.add(addColumn(table, names[i], types[i]));
        }
        return sql;
    }

    /** One DROP COLUMN per name, for downgrades. */
    @NonNull
    static ArrayList<String> dropColumns(@NonNull String table, @NonNull String[] names) {
        ArrayList<String> sql = new ArrayList<>();
        for (String name : names) {
            sql.add("ALTER TABLE " + table + " DROP COLUMN " + name + ";");
        }
        return sql;
    }

    @NonNull
    static String renameTable(@NonNull String from, @NonNull String to) {
        return "ALTER TABLE " + from + " RENAME TO " + to + ";";
    }

    /** Copies the named columns of every row of one table into another. */
    @NonNull
    static String copyTableData(@NonNull String from, @NonNull String to, @NonNull String[] columns) {
        String list = String.join(", ", columns);
        return "INSERT INTO " + to + " (" + list + ") SELECT " + list + " FROM " + from + ";";
    }

    @NonNull
    static String createIndex(@NonNull String table, @NonNull String index, @NonNull String column) {
        return "CREATE INDEX IF NOT EXISTS " + index + " ON " + table + " (" + column + ");";
    }

    @NonNull
    static String dropIndex(@NonNull String index) {
        return "DROP INDEX IF EXISTS " + index + ";";
    }

    private static void appendExtra(@NonNull StringBuilder sb, @Nullable String extraSql) {
        if (extraSql != null && !extraSql.trim().isEmpty()) {
            sb.append(", ").append(extraSql);
        }
    }
}
