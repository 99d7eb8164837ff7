/*
 * Describes one column of listing data (its name, value type, enum choices, flags and sort order),
 * loaded from a JSON object, a streaming JSON reader or a database row, and written back as JSON.
 * A JSON load stores the enum choices as JSON array text in rawEnumValues. It then fills
 * enumValues from that text and lets parseFieldType adjust the type. A cursor load only rebuilds
 * enumValues and keeps the stored type. Callers use getSqlColumnType to pick a column type, and
 * safeGetEnum and safeGetBoolean to turn raw positional row values into typed ones.
 */
package supra.framework.db;

import android.database.Cursor;
import android.util.JsonReader;
import android.util.JsonToken;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import uu.toolbox.core.UUJson;
import uu.toolbox.core.UUJsonConvertible;
import uu.toolbox.data.UUDataModel;
import uu.toolbox.data.UUSql;
import uu.toolbox.data.UUSqlArgs;
import uu.toolbox.data.UUSqlColumn;
import uu.toolbox.data.UUSqlTable;
import uu.toolbox.logging.UULog;

@SuppressWarnings("FieldCanBeLocal")
@UUSqlTable(tableName = SPListingFieldHeader.TABLE_NAME)
public class SPListingFieldHeader implements UUJsonConvertible, UUDataModel
{
    public static final String FIELD_NAME_COLUMN = "field_name";
    public static final String IS_EXTRA_COLUMN = "is_extra";
    public static final String IS_DYNAMIC_COLUMN = "is_dynamic";
    public static final String SORT_ORDER_COLUMN = "sort_order";

    static final String TABLE_NAME = "splisting_field_header";

    public static class Sql
    {
        /**
         * Selects the non-extra headers other than the six field names listed below; the
         * placeholder count and whereArgs both come from the same list, so adding a name to it
         * keeps them in step.
         */
        public static UUSqlArgs searchableFieldHeaderArgs()
        {
            ArrayList<String> excludedFieldNames = new ArrayList<>();
            excludedFieldNames.add(SPListing.JsonKeys.ListID.name());
            excludedFieldNames.add(SPListing.JsonKeys.LstOfc.name());
            excludedFieldNames.add(SPListing.JsonKeys.Addr.name());
            excludedFieldNames.add(SPListing.JsonKeys.City.name());
            excludedFieldNames.add(SPListing.JsonKeys.State.name());
            excludedFieldNames.add(SPListing.JsonKeys.Zip.name());

            UUSqlArgs args = new UUSqlArgs();
            args.where = String.format(Locale.US, "%s = 0 AND %s NOT IN (%s)", IS_EXTRA_COLUMN, FIELD_NAME_COLUMN, UUSql
                    .buildParameterList(excludedFieldNames.size()));
            args.whereArgs = excludedFieldNames.toArray(new String[excludedFieldNames.size()]);
            return args;
        }
    }

    /**
     * Keys are matched by name(), so each constant's spelling, including the lower-case sortOrder
     * and isDynamic, is the exact JSON key read and written.
     */
    public enum JsonKeys
    {
        FieldType,
        FieldName,
        Enums,
        ExtraPropertyHeader,
        sortOrder,
        isDynamic
    }

    /**
     * Derived from rawEnumValues rather than stored itself; every load path refills it, so it
     * should not be edited directly if it is to match what is persisted.
     */
    private final ArrayList<String> enumValues = new ArrayList<>();
    @UUSqlColumn(name = FIELD_NAME_COLUMN, primaryKey = true)
    private String fieldName;
    @UUSqlColumn(name = IS_EXTRA_COLUMN)
    private boolean isExtra;
    @UUSqlColumn(name = IS_DYNAMIC_COLUMN)
    private boolean isDynamic;
    /**
     * JSON array text of the enum choices; this is the persisted form, and fillFromJson sets it to
     * "" when the object has no Enums array.
     */
    @UUSqlColumn
    private String rawEnumValues;
    @UUSqlColumn
    private SPListingFieldHeaderType fieldType;
    @UUSqlColumn(name = SORT_ORDER_COLUMN)
    private int sortOrder;
    @UUSqlColumn
    private String columnName;

    /**
     * Clears first so a reused header does not accumulate choices; null text, or text
     * UUJson.toJsonArray does not turn into an array, leaves the list empty.
     */
    private void parseEnumValues()
    {
        enumValues.clear();

        if (rawEnumValues != null)
        {
            JSONArray array = UUJson.toJsonArray(rawEnumValues);
            if (array != null)
            {
                ArrayList<String> list = UUJson.safeGetJsonStrings(array);
                enumValues.addAll(list);
            }
        }
    }

    /**
     * Steps run in order: name-based overrides, then the yes/no check, then the String fallback.
     * For example, Enum with ["No","Yes"] becomes Bool, while ["Yes","No","Maybe"] stays Enum. A
     * null type, as fromInt gives for an unknown code, ends as String. enumValues must already be
     * filled.
     */
    private void parseFieldType()
    {
        if (SPListing.JsonKeys.Bths.name().equals(fieldName) ||
                SPListing.JsonKeys.GPSLatitude.name().equals(fieldName) ||
                SPListing.JsonKeys.GPSLongitude.name().equals(fieldName))
        {
            fieldType = SPListingFieldHeaderType.Decimal;
        } else if (SPListing.JsonKeys.IsPersonal.name().equals(fieldName))
        {
            fieldType = SPListingFieldHeaderType.Bool;
        } else if (SPListing.JsonKeys.HotsheetChangeDate.name().equals(fieldName))
        {
            fieldType = SPListingFieldHeaderType.Integer;
        }

        if (fieldType == SPListingFieldHeaderType.Enum && enumValues.size() == 2)
        {
            String valueA = enumValues.get(0), valueB = enumValues.get(1);

            if ((valueA.equalsIgnoreCase("yes") && valueB.equalsIgnoreCase("no")) ||
                    (valueA.equalsIgnoreCase("no") && valueB.equalsIgnoreCase("yes")))
            {
                fieldType = SPListingFieldHeaderType.Bool;
            }
        }

        if (fieldType == null)
        {
            fieldType = SPListingFieldHeaderType.String;
        }
    }

    /**
     * After the base class fills the annotated columns, enumValues is rebuilt from rawEnumValues;
     * parseFieldType is not run, so the stored fieldType is used as is.
     */
    @Override
    public void fillFromCursor(@NonNull Cursor cursor)
    {
        UUDataModel.super.fillFromCursor(cursor);
        parseEnumValues();
    }

    @Override
    public void fillFromJson(@NonNull JSONObject json)
    {
        // A missing FieldType defaults to String's code 0; an unknown code yields null, which
        // parseFieldType later replaces.
        fieldType = SPListingFieldHeaderType.fromInt(UUJson.safeGetInt(json, JsonKeys.FieldType, SPListingFieldHeaderType.String
                .rawValue()));
        fieldName = UUJson.safeGetString(json, JsonKeys.FieldName);

        // Reset so a header reused for another object does not keep earlier choices.
        rawEnumValues = "";
        JSONArray enumArray = UUJson.safeGetJsonArray(json, JsonKeys.Enums);
        if (enumArray != null)
        {
            rawEnumValues = UUJson.toJsonString(enumArray);
        }

        isExtra = UUJson.safeGetBool(json, JsonKeys.ExtraPropertyHeader);
        isDynamic = UUJson.safeGetBool(json, JsonKeys.isDynamic);
        sortOrder = UUJson.safeGetInt(json, JsonKeys.sortOrder);
        columnName = SPListing.getColumnName(fieldName);

        // enumValues must be filled before parseFieldType looks for a two-value yes/no list.
        parseEnumValues();
        parseFieldType();
    }

    /**
     * Reads name/value pairs until the enclosing object's end, so the caller must already have
     * begun the object. sortOrder is not read here. A name that matches no branch leaves its value
     * unread, and the next pass sees a non-NAME token and skips it. Any exception is logged, and
     * fields read so far are kept.
     */
    @Override
    public void fillFromJsonReader(@NonNull JsonReader reader)
    {
        try
        {
            while (reader.hasNext())
            {
                if (reader.peek() == JsonToken.NAME)
                {
                    String name = reader.nextName();
                    // Peeked before the branches so Enums is only consumed when its value is an
                    // array; any other value falls through and is skipped.
                    JsonToken t = reader.peek();

                    if (JsonKeys.FieldName.name().equals(name))
                    {
                        fieldName = reader.nextString();
                        columnName = SPListing.getColumnName(fieldName);
                    } else if (JsonKeys.FieldType.name().equals(name))
                    {
                        fieldType = SPListingFieldHeaderType.fromInt(reader.nextInt());
                    } else if (JsonKeys.ExtraPropertyHeader.name().equals(name))
                    {
                        isExtra = reader.nextBoolean();
                    } else if (JsonKeys.isDynamic.name().equals(name))
                    {
                        isDynamic = reader.nextBoolean();
                    } else if (JsonKeys.Enums.name().equals(name) && t == JsonToken.BEGIN_ARRAY)
                    {
                        reader.beginArray();

                        enumValues.clear();
                        while (reader.hasNext() && reader.peek() == JsonToken.STRING)
                        {
                            enumValues.add(reader.nextString());
                        }
                        reader.endArray();

                        // Keeps the persisted text in step with the list so a later database write
                        // stores these choices.
                        rawEnumValues = UUJson.toJsonString(UUJson.toJsonArray(enumValues));
                    }
                } else
                {
                    reader.skipValue();
                }
            }

            // Run once after all keys, because FieldName, FieldType and Enums may arrive in any
            // order.
            parseFieldType();
        } catch (Exception e)
        {
            UULog.error(getClass(), "fillFromJsonReader", e);
        }
    }

    public String getColumnName()
    {
        return columnName;
    }

    public ArrayList<String> getEnumValues()
    {
        return enumValues;
    }

    public String getFieldName()
    {
        return fieldName;
    }

    public SPListingFieldHeaderType getFieldType()
    {
        return fieldType;
    }

    public int getSortOrder()
    {
        return sortOrder;
    }

    /**
     * fieldType must be set before calling. Enum maps to TEXT because rows hold the chosen string
     * rather than its index.
     */
    @NonNull
    public String getSqlColumnType()
    {
        switch (fieldType)
        {
            case Decimal:
                return UUSqlColumn.Type.REAL.toString();

            case Integer:
                return UUSqlColumn.Type.INTEGER.toString();

            case Bool:
                return UUSqlColumn.Type.INT_8.toString();

            case String:
            case Enum:
            default:
                return UUSqlColumn.Type.TEXT.toString();
        }
    }

    public boolean isDynamic()
    {
        return isDynamic;
    }

    public boolean isExtra()
    {
        return isExtra;
    }

    /**
     * "true"/"false" strings in any case are read directly. Otherwise, with exactly two choices,
     * the value is treated as an index. For example, with ["No","Yes"] the value 1 gives "Yes" and
     * so TRUE. Anything else yields null.
     */
    @Nullable
    public Boolean safeGetBoolean(@Nullable Object value)
    {
        if (value instanceof String)
        {
            String s = (String) value;
            if ("true".equalsIgnoreCase(s))
            {
                return Boolean.TRUE;
            } else if ("false".equalsIgnoreCase(s))
            {
                return Boolean.FALSE;
            }
        }

        if (enumValues.size() == 2)
        {
            String s = safeGetEnum(value);
            if ("yes".equalsIgnoreCase(s))
            {
                return Boolean.TRUE;
            } else if ("no".equalsIgnoreCase(s))
            {
                return Boolean.FALSE;
            }
        }

        return null;
    }

    /**
     * Integer or Long values are zero-based indexes into enumValues. For example, with
     * ["Active","Sold"] the value 1 gives "Sold", while 2, -1, null or any other type gives "".
     */
    @NonNull
    public String safeGetEnum(@Nullable Object value)
    {
        if (value == null)
        {
            return "";
        }

        int i = -1;

        if (value instanceof Long)
        {
            i = ((Long) value).intValue();
        } else if (value instanceof Integer)
        {
            i = (Integer) value;
        }

        if (i >= 0 && i < enumValues.size())
        {
            return enumValues.get(i);
        } else
        {
            return "";
        }
    }

    public void setDynamic(boolean dynamic)
    {
        isDynamic = dynamic;
    }

    public void setFieldName(String fieldName)
    {
        this.fieldName = fieldName;
    }

    public void setFieldType(SPListingFieldHeaderType fieldType)
    {
        this.fieldType = fieldType;
    }

    public void setSortOrder(int sortOrder)
    {
        this.sortOrder = sortOrder;
    }

    /**
     * fieldType is omitted when null. columnName is not written because loading recomputes it from
     * fieldName.
     */
    @NonNull
    @Override
    public JSONObject toJsonObject()
    {
        JSONObject json = new JSONObject();

        UUJson.safePut(json, JsonKeys.FieldName, fieldName);
        if (fieldType != null)
        {
            UUJson.safePut(json, JsonKeys.FieldType, fieldType.rawValue());
        }
        UUJson.safePut(json, JsonKeys.ExtraPropertyHeader, isExtra);
        UUJson.safePut(json, JsonKeys.isDynamic, isDynamic);
        UUJson.safePut(json, JsonKeys.Enums, UUJson.toJsonArray(enumValues));
        UUJson.safePut(json, JsonKeys.sortOrder, sortOrder);

        return json;
    }
}
