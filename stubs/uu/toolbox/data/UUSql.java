// Stand-in for the uu.toolbox library: SQL text builders.
package uu.toolbox.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import uu.toolbox.core.UUString;

public final class UUSql
{
    // The implicit rowid is never created; an AUTOINCREMENT column is already the primary key.
    public static String buildCreateSql(UUDataModel model, int version)
    {
        return buildCreateSql(model.getTableName(), model.getColumnMap(version), model.getPrimaryKeyColumnName());
    }

    @SuppressWarnings("rawtypes")
    public static String buildCreateSql(String tableName, Map columnMap, String primaryKey)
    {
        return buildCreateSql(tableName, columnMap, primaryKey, false);
    }

    @SuppressWarnings("rawtypes")
    public static String buildCreateSql(String tableName, Map columnMap, String primaryKey, boolean ifNotExists)
    {
        ArrayList<String> defs = new ArrayList<>();
        boolean hasAutoIncrement = false;
        for (Object entry : columnMap.entrySet())
        {
            String column = String.valueOf(((Map.Entry) entry).getKey());
            String type = String.valueOf(((Map.Entry) entry).getValue());
            if (!UUDataModel.ROWID.equalsIgnoreCase(column))
            {
                defs.add(column + " " + type);
                hasAutoIncrement |= (((Map.Entry) entry).getValue() == UUSqlColumn.Type.INTEGER_PRIMARY_KEY_AUTOINCREMENT);
            }
        }

        if (UUString.isNotEmpty(primaryKey) && !hasAutoIncrement)
        {
            defs.add("PRIMARY KEY(" + primaryKey + ")");
        }

        return String.format(Locale.US, "CREATE TABLE %s%s (%s);", ifNotExists ? "IF NOT EXISTS " : "", tableName,
                UUString.componentsJoinedByString(defs, ", "));
    }

    public static String[] getColumnNames(UUDataModel model, int version)
    {
        ArrayList<String> names = new ArrayList<>();
        for (Object key : model.getColumnMap(version).keySet())
        {
            names.add(String.valueOf(key));
        }
        return names.toArray(new String[0]);
    }

    public static String buildDropTableSql(String tableName)
    {
        return "DROP TABLE IF EXISTS " + tableName + ";";
    }

    public static String buildRenameTableSql(String from, String to)
    {
        return "ALTER TABLE " + from + " RENAME TO " + to + ";";
    }

    public static String buildSelectIntoTableCopy(String sourceTable, String destinationTable, Object[] columns)
    {
        String columnList = UUString.componentsJoinedByString(columns, ",");
        return String.format(Locale.US, "INSERT INTO %s (%s) SELECT %s FROM %s;", destinationTable, columnList, columnList, sourceTable);
    }

    public static String buildParameterList(int count)
    {
        String[] marks = new String[count];
        Arrays.fill(marks, "?");
        return UUString.componentsJoinedByString(marks, ",");
    }

    public static String buildMultiRecordParameterList(int recordCount, int parametersPerRecord)
    {
        String[] records = new String[recordCount];
        Arrays.fill(records, "(" + buildParameterList(parametersPerRecord) + ")");
        return UUString.componentsJoinedByString(records, ",");
    }

    public static String buildRebuildFullTextIndexSql(String ftsTableName)
    {
        return String.format(Locale.US, "INSERT INTO %s(%s) VALUES('rebuild');", ftsTableName, ftsTableName);
    }

    // "offset, limit", without the LIMIT keyword.
    public static String formatLimitClause(int offset, int limit)
    {
        return String.format(Locale.US, "%d, %d", offset, limit);
    }

    // "col ASC, col2 DESC", without the ORDER BY keyword; empty when there is nothing to sort by.
    public static String buildSortClause(ArrayList<UUSqlSort> sorts)
    {
        ArrayList<String> parts = new ArrayList<>();
        if (sorts != null)
        {
            for (UUSqlSort sort : sorts)
            {
                parts.add(sort.column + (sort.ascending ? " ASC" : " DESC"));
            }
        }
        return UUString.componentsJoinedByString(parts, ", ");
    }

    public static UUSqlArgs formatWhereInClause(String column, ArrayList<String> values)
    {
        return formatInClause(column, "IN", values);
    }

    public static UUSqlArgs formatWhereNotInClause(String column, ArrayList<String> values)
    {
        return formatInClause(column, "NOT IN", values);
    }

    private static UUSqlArgs formatInClause(String column, String operator, ArrayList<String> values)
    {
        UUSqlArgs args = new UUSqlArgs();
        int count = (values != null) ? values.size() : 0;
        args.where = String.format(Locale.US, "%s %s (%s)", column, operator, buildParameterList(count));
        args.whereArgs = (values != null) ? values.toArray(new String[0]) : new String[0];
        return args;
    }

    public static UUSqlArgs combineWithAnd(ArrayList<UUSqlArgs> list)
    {
        return combine(list, " AND ");
    }

    public static UUSqlArgs combineWithOr(ArrayList<UUSqlArgs> list)
    {
        return combine(list, " OR ");
    }

    // Each part is parenthesised; null parts and empty clauses are skipped; args keep their order.
    private static UUSqlArgs combine(ArrayList<UUSqlArgs> list, String operator)
    {
        ArrayList<String> parts = new ArrayList<>();
        ArrayList<String> args = new ArrayList<>();
        if (list != null)
        {
            for (UUSqlArgs item : list)
            {
                if (item != null && UUString.isNotEmpty(item.where))
                {
                    parts.add("(" + item.where + ")");
                    if (item.whereArgs != null)
                    {
                        args.addAll(Arrays.asList(item.whereArgs));
                    }
                }
            }
        }

        UUSqlArgs result = new UUSqlArgs();
        result.where = UUString.componentsJoinedByString(parts, operator);
        result.whereArgs = args.toArray(new String[0]);
        return result;
    }
}
