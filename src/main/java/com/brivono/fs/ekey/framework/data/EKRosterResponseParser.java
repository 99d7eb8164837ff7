/*
 * Reads the FieldHeaders array first, which fixes the column order, empties the roster on a full
 * sync and opens the transaction. parseAdds then turns each row object's Data array into a value
 * list through parseRosterRow and queues it in workingAddBatch, which the base class writes as
 * multi-row statements bound by bindStatement. Deletes go to the database's roster batch delete.
 * fieldHeaders is shared state, so FieldHeaders must be parsed before Adds; while it is empty, no
 * row can reach the required length.
 */
package com.brivono.fs.ekey.framework.data;

import android.util.JsonToken;

import androidx.annotation.NonNull;

import com.brivono.fs.ekey.framework.data.models.EKAgent;
import com.brivono.fs.ekey.framework.data.models.EKRosterResponse;

import java.util.ArrayList;

import uu.toolbox.data.UUSQLiteStatement;
import uu.toolbox.logging.UULog;

/**
 * Streams a roster sync response into the "ekagent" table and its "ekagent_fts" index. Each row
 * keeps the other values in FieldHeaders order, followed by the username and a domain value, the
 * column order of EKAgent.getColumns.
 */
public class EKRosterResponseParser extends JsonTableSyncParser
{
    /**
     * Header names in server order; the nth value of a Data array belongs to the nth header. A
     * FieldHeaders section replaces the whole list.
     */
    private final ArrayList<String> fieldHeaders = new ArrayList<>();


    public EKRosterResponseParser(boolean fullSync, @NonNull EKDatabase database)
    {
        super(fullSync, database, "ekagent", "ekagent_fts");
    }

    /**
     * Reads only the first member of the current row object, and only when it is named Data and
     * holds an array. Strings go into the row as they arrive, while the username pair is held back
     * and appended at the end. A value that is not a string is skipped but still uses up its
     * header, so one null or number leaves the row a value short and parseAdds drops it. An empty
     * object yields an empty row.
     */
    private ArrayList<Object> parseRosterRow()
    {
        ArrayList<Object> row = new ArrayList<>();
        try
        {
            if (jsonReader.peek() == JsonToken.NAME)
            {
                String name = jsonReader.nextName();

                if (EKRosterResponse.JsonKeys.Data.name().equals(name) &&
                    jsonReader.peek() == JsonToken.BEGIN_ARRAY)
                {
                    jsonReader.beginArray();
                    int headerIndex = 0;
                    ArrayList<Object> names = new ArrayList<>();

                    while (jsonReader.hasNext())
                    {
                        JsonToken token = jsonReader.peek();
                        // Indexed by how many values are already read. An index past the header
                        // list throws and is logged below.
                        String fieldHeader = fieldHeaders.get(headerIndex++);

                        if (token == JsonToken.STRING)
                        {
                            String stringValue = jsonReader.nextString();
                            if (EKAgent.JsonKeys.Username.name().equals(fieldHeader))
                            {
                                String domain = null;
                                String username = stringValue;
                                if (stringValue != null)
                                {
                                    // Example: "north,jdoe" gives domain "north" and username
                                    // "jdoe"; "jdoe" gives domain "" and keeps the username;
                                    // "a,b,c" splits in three, so domain is "" and the whole
                                    // string stays the username. Trailing empty parts are dropped,
                                    // so "north," is one part.
                                    String[] components = stringValue.split(",");
                                    if (components.length == 2)
                                    {
                                        domain = components[0];
                                        username = components[1];
                                    }
                                    else
                                    {
                                        domain = "";
                                    }
                                }
                                // Username goes first, then domain, after the other values. This
                                // pair is why a complete row has headerCount + 1 values.
                                names.add(username);
                                names.add(domain);
                            }
                            else
                            {
                                row.add(stringValue);
                            }
                        }
                        else
                        {
                            jsonReader.skipValue();
                        }
                    }

                    jsonReader.endArray();
                    // If no header is Username, the row stays one value short and is rejected.
                    row.addAll(names);
                }
            }
        }
        catch (Exception ex)
        {
            UULog.error(getClass(), "parseSingleAdd", ex);
        }

        return row;
    }

    @Override
    protected int bindStatement(int columnIndex, @NonNull UUSQLiteStatement statement, @NonNull ArrayList<Object> values)
    {
        int valueCount = values.size();
        if (valueCount != fieldHeaders.size() + 1)
        {
            UULog.debug(getClass(), "bindStatement", " ***** ERROR! field header count different from field count!");
        }
        else
        {
            for (int j = 0; j < valueCount; j++, columnIndex++)
            {
                statement.safeBind(columnIndex, values.get(j));
            }

            // The current time is bound after the values, as the row's final parameter.
            statement.bindLong(columnIndex++, System.currentTimeMillis());
        }

        return columnIndex;
    }

    @Override
    protected void executeDeleteBatch(@NonNull ArrayList<String> batch)
    {
        database.deleteRosterBatch(batch);
    }

    @Override
    @NonNull
    protected ArrayList<Object> getColumns()
    {
        // Must list columns in the order bindStatement binds them, because the base class builds
        // every insert from this list.
        return EKAgent.getColumns(fieldHeaders);
    }

    /**
     * Reads the Adds array of row objects, skipping entries that are not objects. It flushes
     * workingAddBatch whenever the batch reaches batchLimit and once more at the end for the
     * remainder. Example: 10 headers give 12 parameters per row and a limit of 83 rows (996
     * parameters), so 200 rows go out as 83, 83 and 34.
     */
    @Override
    protected void parseAdds()
    {
        try
        {
            if (jsonReader.peek() == JsonToken.BEGIN_ARRAY)
            {
                jsonReader.beginArray();
                int headerCount = fieldHeaders.size();
                // Each row binds headerCount + 2 parameters; keep a batch within 999 parameters
                int batchLimit = 999 / (headerCount + 2);

                while (jsonReader.hasNext())
                {
                    if (jsonReader.peek() == JsonToken.BEGIN_OBJECT)
                    {
                        jsonReader.beginObject();
                        ArrayList<Object> row = parseRosterRow();
                        jsonReader.endObject();

                        if (workingAddBatch == null)
                        {
                            workingAddBatch = new ArrayList<>();
                        }

                        // A row of the wrong length is dropped, and reading continues with the
                        // next entry.
                        if (row.size() == headerCount + 1)
                        {
                            workingAddBatch.add(row);
                        }
                        else
                        {
                            UULog.warn(getClass(), "parseAdds", " ******* FIELD HEADER COUNT MISMATCH! ******* ");
                        }

                        if (workingAddBatch.size() == batchLimit)
                        {
                            submitAddBatch();
                        }
                    }
                    else
                    {
                        jsonReader.skipValue();
                    }
                }

                submitAddBatch();

                jsonReader.endArray();
            }
        }
        catch (Exception ex)
        {
            UULog.error(getClass(), "parseAdds", ex);
            // A full sync has emptied the table in this transaction, so parse() must not commit it.
            if (fullSync)
            {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Header reading stops at the first value that is not a string; if any element remains,
     * endArray throws and is logged before the transaction begins. The transaction, and on a full
     * sync the emptying of the table, start only after a complete header list, so the delete and
     * all later writes commit or roll back together in parse().
     */
    @Override
    protected void parseFieldHeaders()
    {
        try
        {
            if (jsonReader.peek() == JsonToken.BEGIN_ARRAY)
            {
                jsonReader.beginArray();
                // Cleared first, so a second FieldHeaders section replaces the list rather than
                // extending it.
                fieldHeaders.clear();
                while (jsonReader.hasNext() && jsonReader.peek() == JsonToken.STRING)
                {
                    fieldHeaders.add(jsonReader.nextString());
                }
                jsonReader.endArray();

                db.beginTransaction();
                if (fullSync)
                {
                    db.delete("ekagent", null, null);
                }
            }
        }
        catch (Exception ex)
        {
            UULog.error(getClass(), "parseFieldHeaders", ex);
        }
    }
}
