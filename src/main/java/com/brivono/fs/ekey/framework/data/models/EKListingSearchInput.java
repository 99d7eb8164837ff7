/*
 * Holds one search criterion for a single listing field and persists it as a row keyed by search
 * and field, while also converting to and from JSON and a Parcel. The typed inputs (integer or
 * decimal range, text, boolean, enum selection) become a SQL where clause through buildWhereArgs,
 * which picks a builder from fieldType. Enum choices and their selection flags live in two
 * parallel lists that are stored as JSON strings: getContentValues serializes them right before
 * writing, and fillFromCursor parses them back after reading. Text choices set through
 * setStringChoices exist only in memory and take precedence over the free-text match.
 */
package com.brivono.fs.ekey.framework.data.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import supra.framework.db.SPListingFieldHeader;
import supra.framework.db.SPListingFieldHeaderType;

import uu.toolbox.core.UUJson;
import uu.toolbox.core.UUJsonConvertible;
import uu.toolbox.core.UUString;
import uu.toolbox.data.UUDataModel;
import uu.toolbox.data.UUSql;
import uu.toolbox.data.UUSqlArgs;
import uu.toolbox.data.UUSqlColumn;
import uu.toolbox.data.UUSqlTable;

@UUSqlTable(tableName = EKListingSearchInput.TABLE_NAME)
public class EKListingSearchInput implements UUDataModel, UUJsonConvertible, Parcelable {

    /**
     * Database column names used by the annotations and the where builders; only TABLE_NAME and
     * SORT_ORDER_COLUMN are public, so other code can reference them.
     */
    private static final String SEARCH_ID_COLUMN = "search_id";
    private static final String MIN_INT_INPUT_COLUMN = "min_int_input";
    private static final String MAX_INT_INPUT_COLUMN = "max_int_input";
    private static final String MIN_DOUBLE_INPUT_COLUMN = "min_double_input";
    private static final String MAX_DOUBLE_INPUT_COLUMN = "max_double_input";
    private static final String TEXT_INPUT_COLUMN = "text_input";
    private static final String ENUM_CHOICES_COLUMN = "enum_choices";
    private static final String ENUM_SELECTION_COLUMN = "enum_selection";
    private static final String BOOL_INPUT_COLUMN = "bool_input";

    public static final String TABLE_NAME = "eklisting_search_input";
    public static final String SORT_ORDER_COLUMN = "sort_order";

    //region Column declarations

    @UUSqlColumn(name = SEARCH_ID_COLUMN, primaryKey = true)
    private long searchId;

    /**
     * Both searchId and fieldName are marked as primary key, so a row stands for one field within
     * one saved search.
     */
    @UUSqlColumn(primaryKey = true)
    private String fieldName;

    @UUSqlColumn
    private String columnName;

    @UUSqlColumn
    private SPListingFieldHeaderType fieldType;

    @UUSqlColumn(name = SORT_ORDER_COLUMN)
    private int sortOrder;

    @UUSqlColumn(name = MIN_INT_INPUT_COLUMN)
    private Integer minIntInput;

    @UUSqlColumn(name = MAX_INT_INPUT_COLUMN)
    private Integer maxIntInput;

    /**
     * Unlike the other columns these two carry existsInVersion = 2, tying them to the version
     * value that getContentValues forwards to the library.
     */
    @UUSqlColumn(existsInVersion = 2, name = MIN_DOUBLE_INPUT_COLUMN)
    private Double minDoubleInput;

    @UUSqlColumn(existsInVersion = 2, name = MAX_DOUBLE_INPUT_COLUMN)
    private Double maxDoubleInput;

    @UUSqlColumn(name = BOOL_INPUT_COLUMN)
    private Boolean boolInput;

    @UUSqlColumn(name = TEXT_INPUT_COLUMN)
    private String stringInput;

    /**
     * JSON text forms of enumChoices and enumChoiceSelections; within this class they are written
     * only by getContentValues and parsed only by fillFromCursor, so the lists are the working
     * copy at all other times.
     */
    @UUSqlColumn(name = ENUM_CHOICES_COLUMN)
    private String enumChoicesJson;

    @UUSqlColumn(name = ENUM_SELECTION_COLUMN)
    private String enumSelectionJson;

    //endregion

    // region Other variables

    private final ArrayList<String> enumChoices = new ArrayList<>();
    /**
     * One selection flag per entry of enumChoices at the same index; the header constructor, reset
     * and resetEnumChoiceSelections size it to match, and isEnumSelected treats a missing or null
     * flag as unselected.
     */
    private final ArrayList<Boolean> enumChoiceSelections = new ArrayList<>();
    /**
     * Exact-match values for text fields; it is neither annotated as a column nor written by
     * toJsonObject, and copyFrom is the only place that carries it to another instance.
     */
    private final ArrayList<String> stringChoices = new ArrayList<>();

    // endregion

    // region Constructors

    public EKListingSearchInput() {
        super();
    }

    /**
     * Copies the field's identity from the header and starts with every enum choice unselected,
     * e.g. three enum values give the flags [false, false, false].
     */
    public EKListingSearchInput(@NonNull SPListingFieldHeader field) {
        super();

        this.fieldName = field.getFieldName();
        this.columnName = field.getColumnName();
        this.fieldType = field.getFieldType();
        this.sortOrder = field.getSortOrder();

        enumChoices.clear();
        enumChoices.addAll(field.getEnumValues());

        enumChoiceSelections.clear();
        for (int i = 0; i < enumChoices.size(); i++)
            enumChoiceSelections.add(false);
    }

    private EKListingSearchInput(Parcel parcel) {
        fillJsonFromParcel(parcel);
    }

    // endregion

    // region UUSQL

    @Override
    public void fillFromCursor(@NonNull Cursor cursor) {
        // The library fills the annotated columns first, so the JSON strings are available for the
        // rebuild below; each list is cleared beforehand, so when toJsonArray yields null that
        // list stays empty.
        UUDataModel.super.fillFromCursor(cursor);

        enumChoices.clear();
        JSONArray arr = UUJson.toJsonArray(enumChoicesJson);
        if (arr != null)
            enumChoices.addAll(UUJson.safeGetJsonStrings(arr));

        enumChoiceSelections.clear();
        arr = UUJson.toJsonArray(enumSelectionJson);
        if (arr != null)
            enumChoiceSelections.addAll(UUJson.safeGetJsonBooleans(arr));
    }

    @NonNull
    @Override
    public ContentValues getContentValues(int version) {

        // transfer enum choices to the Json version strings
        // this takes place immediately before the ContentValues are obtained
        enumChoicesJson = null;
        // The lists are turned into JSON on every call because only annotated fields become
        // columns; edits made through toggleEnumChoice or reset would otherwise never reach
        // storage.
        JSONArray enumArray = UUJson.toJsonFromArray(enumChoices);
        if (enumArray != null)
            enumChoicesJson = UUJson.toJsonString(enumArray);

        enumArray = UUJson.toJsonFromArray(enumChoiceSelections);
        if (enumArray != null)
            enumSelectionJson = UUJson.toJsonString(enumArray);

        // Called last so the refreshed JSON strings are included in the values.
        return UUDataModel.super.getContentValues(version);
    }

    /**
     * Selects every input row of one search; the caller binds the search id as the single
     * argument.
     */
    @NonNull
    public static String searchIdWhere() {
        return String.format(Locale.US,
                "%s = ?",
                SEARCH_ID_COLUMN);
    }

    /**
     * Chosen text values take precedence; the free-text input is used only when no choices are
     * set.
     */
    @Nullable
    private UUSqlArgs stringWhereArgs() {
        // build the where args based on choices if that's available
        // otherwise perform a 'like' match on the string input
        if (stringChoices.size() > 0)
            return whereInChoiceArgs(stringChoices);
        else
            return stringMatchArgs();
    }

    @Nullable
    private UUSqlArgs stringMatchArgs() {
        if (UUString.isEmpty(stringInput))
            return null;

        UUSqlArgs args = new UUSqlArgs();
        // Substring match: input "oak" gives "column LIKE ?" with the argument "%oak%"; empty or
        // null input returns null, so the field adds no condition.
        args.where = String.format(Locale.US, "%s LIKE ?", columnName);
        args.whereArgs = new String[] { "%" + stringInput + "%" };

        return args;
    }

    @Nullable
    private UUSqlArgs numberWhereArgs() {
        // if integer input exists then prioritize that first,
        // otherwise check double input next
        UUSqlArgs args = integerWhereArgs();
        // Integer bounds win: if either integer bound is set the decimal bounds are ignored even
        // when present, so a decimal range needs both integer bounds null.
        if (args != null) return args;

        return doubleWhereArgs();
    }

    @Nullable
    private UUSqlArgs integerWhereArgs() {
        if (minIntInput == null && maxIntInput == null)
            return null; // nothing to do here if the inputs are nulled out

        UUSqlArgs args = new UUSqlArgs();

        // Bounds are inclusive and formatted straight into the clause; min 100000 and max 250000
        // on column price give "price >= 100000 AND price <= 250000", and with one bound set the
        // other side stays open.
        if (minIntInput != null && maxIntInput != null)
            args.where = String.format(Locale.US,
                    "%s >= %d AND %s <= %d",
                    columnName,
                    minIntInput,
                    columnName,
                    maxIntInput);

        else if (minIntInput != null && maxIntInput == null)
            args.where = String.format(Locale.US,
                    "%s >= %d",
                    columnName,
                    minIntInput);

        else if (minIntInput == null && maxIntInput != null)
            args.where = String.format(Locale.US,
                    "%s <= %d",
                    columnName,
                    maxIntInput);

        return args;
    }

    @Nullable
    private UUSqlArgs doubleWhereArgs() {
        if (minDoubleInput == null && maxDoubleInput == null)
            return null; // nothing to do here if the inputs are nulled out

        UUSqlArgs args = new UUSqlArgs();

        // Same pattern using %f under Locale.US, which writes six decimals with a dot separator:
        // min 1.5 gives "column >= 1.500000".
        if (minDoubleInput != null && maxDoubleInput != null)
            args.where = String.format(Locale.US,
                    "%s >= %f AND %s <= %f",
                    columnName,
                    minDoubleInput,
                    columnName,
                    maxDoubleInput);

        else if (minDoubleInput != null && maxDoubleInput == null)
            args.where = String.format(Locale.US,
                    "%s >= %f",
                    columnName,
                    minDoubleInput);

        else if (minDoubleInput == null && maxDoubleInput != null)
            args.where = String.format(Locale.US,
                    "%s <= %f",
                    columnName,
                    maxDoubleInput);

        return args;
    }

    @Nullable
    private UUSqlArgs boolWhereArgs() {
        if (boolInput == null)
            return null;

        UUSqlArgs args = new UUSqlArgs();

        // The column is compared with 1 or 0, so true yields "column = 1".
        args.where = String.format(Locale.US,
                "%s = %d",
                columnName,
                boolInput ? 1 : 0);

        return args;
    }

    /**
     * Receives the wanted values as strings; an empty list returns null so the field adds no
     * condition.
     */
    private UUSqlArgs whereInChoiceArgs(@NonNull ArrayList<String> indices) {
        if (indices.size() <= 0)
            return null;

        // A single value is bound as "column = ?" rather than an IN list.
        if (indices.size() == 1) {
            UUSqlArgs args = new UUSqlArgs();
            args.where = String.format(Locale.US,
                    "%s = ?",
                    columnName);
            args.whereArgs = new String[] { indices.get(0) };

            return args;
        }
        else {

            // Two or more values go to the library's IN clause builder.
            return UUSql.formatWhereInClause(columnName, indices);
        }
    }

    @Nullable
    private UUSqlArgs enumWhereArgs() {
        // The enum column is matched against choice positions, not labels: choices [A, B, C] with
        // B and C selected pass ["1", "2"].
        return whereInChoiceArgs(getSelectedEnumChoiceIndices());
    }

    @Nullable
    public UUSqlArgs buildWhereArgs() {
        // Dispatches on the field type; Integer and Decimal share the range builder, and a type
        // outside these five cases yields null.
        switch (fieldType) {
            case String:
                return stringWhereArgs();

            case Integer:
            case Decimal:
                return numberWhereArgs();

            case Bool:
                return boolWhereArgs();

            case Enum:
                return enumWhereArgs();

            default:
                return null;
        }
    }

    //endregion

    //region Parcelable

    public static final Creator<EKListingSearchInput> CREATOR = new Creator<EKListingSearchInput>() {
        @Override
        public EKListingSearchInput createFromParcel(Parcel in) {
            return new EKListingSearchInput(in);
        }

        @Override
        public EKListingSearchInput[] newArray(int size) {
            return new EKListingSearchInput[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel content is written by the inherited writeJsonToParcel helper and read back by
        // fillJsonFromParcel in the private constructor that CREATOR calls.
        writeJsonToParcel(dest, flags);
    }

    //endregion

    //region Json enumerations

    public enum JsonKeys {
        /**
         * Constant names serve as the JSON keys, so renaming one stops existing JSON from being
         * read for that value; selectedEnumChoices holds the boolean flag list, not the chosen
         * labels.
         */
        searchId,
        fieldName,
        columnName,
        fieldType,
        sortOrder,
        stringInput,
        minIntInput,
        maxIntInput,
        minDoubleInput,
        maxDoubleInput,
        boolInput,
        enumChoices,
        selectedEnumChoices
    }

    //endregion

    //region Methods

    public void copyFrom(@NonNull EKListingSearchInput other) {
        // Copies only the user's inputs and selection flags; search id, field identity and enum
        // choices stay as they are, so both objects are expected to describe the same field.
        this.minIntInput = other.minIntInput;
        this.maxIntInput = other.maxIntInput;
        this.minDoubleInput = other.minDoubleInput;
        this.maxDoubleInput = other.maxDoubleInput;
        this.boolInput = other.boolInput;
        this.stringInput = other.stringInput;

        this.stringChoices.clear();
        this.stringChoices.addAll(other.stringChoices);

        this.enumChoiceSelections.clear();
        this.enumChoiceSelections.addAll(other.enumChoiceSelections);
    }

    @Override
    public void fillFromJson(@NonNull JSONObject json) {
        searchId = UUJson.safeGetLong(json, JsonKeys.searchId);
        fieldName = UUJson.safeGetString(json, JsonKeys.fieldName);
        columnName = UUJson.safeGetString(json, JsonKeys.columnName);
        // fieldType travels as the integer from rawValue and is mapped back through fromInt.
        fieldType = SPListingFieldHeaderType.fromInt(UUJson.safeGetInt(json, JsonKeys.fieldType));
        sortOrder = UUJson.safeGetInt(json, JsonKeys.sortOrder);

        stringInput = UUJson.safeGetString(json, JsonKeys.stringInput);
        minIntInput = UUJson.safeGetIntObject(json, JsonKeys.minIntInput);
        maxIntInput = UUJson.safeGetIntObject(json, JsonKeys.maxIntInput);
        // isNull is true for a missing key or JSON null, so an unset bound stays null instead of
        // taking optDouble's NaN default.
        minDoubleInput = json.isNull(JsonKeys.minDoubleInput.name()) ? null : json.optDouble(JsonKeys.minDoubleInput.name());
        maxDoubleInput = json.isNull(JsonKeys.maxDoubleInput.name()) ? null : json.optDouble(JsonKeys.maxDoubleInput.name());

        boolInput = UUJson.safeGetBoolObject(json, JsonKeys.boolInput);

        // The lists are appended to without being cleared first, so this expects them empty, as on
        // a newly built instance.
        enumChoices.addAll(UUJson.safeGetArrayOfStrings(json, JsonKeys.enumChoices));
        enumChoiceSelections.addAll(UUJson.safeGetArrayOfBooleans(json, JsonKeys.selectedEnumChoices));
    }

    public Boolean getBoolInput() {
        return boolInput;
    }

    public ArrayList<Boolean> getEnumChoiceSelections() {
        return enumChoiceSelections;
    }

    public ArrayList<String> getEnumChoices() {
        return enumChoices;
    }

    public String getFieldName() {
        return fieldName;
    }

    public SPListingFieldHeaderType getFieldType() {
        return fieldType;
    }

    public Double getMaxDoubleInput() {
        return maxDoubleInput;
    }

    public Integer getMaxIntInput() {
        return maxIntInput;
    }

    public Double getMinDoubleInput() {
        return minDoubleInput;
    }

    public Integer getMinIntInput() {
        return minIntInput;
    }

    public long getSearchId() {
        return searchId;
    }

    /**
     * Returns a list of the enum string values that are selected
     */
    public ArrayList<String> getSelectedEnumChoices() {
        // Returns the labels of chosen entries in choice order, e.g. choices [A, B, C] with flags
        // [true, false, true] give [A, C].
        ArrayList<String> results = new ArrayList<>();

        for (int i = 0; i < enumChoices.size(); i++)
            if (isEnumSelected(i))
                results.add(enumChoices.get(i));

        return results;
    }

    /**
     * Same scan but yields positions as strings, the form the enum column is queried with.
     */
    private ArrayList<String> getSelectedEnumChoiceIndices() {
        ArrayList<String> results = new ArrayList<>();

        for (int i = 0; i < enumChoices.size(); i++)
            if (isEnumSelected(i))
                results.add(String.valueOf(i));

        return results;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public String getStringInput() {
        return stringInput;
    }

    /**
     * Used to access the selection state of each enum value by its index
     */
    public boolean isEnumSelected(int index) {
        Boolean selected = null;
        // The bounds check makes an out-of-range index, or a flag list shorter than the choices,
        // read as unselected; a null flag also counts as false.
        if (index >= 0 && index < enumChoiceSelections.size())
            selected = enumChoiceSelections.get(index);

        return selected != null && selected;
    }

    /**
     * Resets the inputs but leaves the rest of the values (like the enum choices) intact
     */
    public void reset() {
        // Clears every input, including text choices, then restores an all-false flag list sized
        // to the choices.
        minIntInput = null;
        maxIntInput = null;
        minDoubleInput = null;
        maxDoubleInput = null;
        boolInput = null;
        stringInput = null;
        stringChoices.clear();

        resetEnumChoiceSelections();

    }

    public void resetEnumChoiceSelections() {
        // Rebuilds rather than overwrites, so the flag list always ends up with the same length as
        // enumChoices.
        this.enumChoiceSelections.clear();

        for (int i = 0; i < enumChoices.size(); i++)
            this.enumChoiceSelections.add(false);
    }

    public void setBoolInput(Boolean boolInput) {
        this.boolInput = boolInput;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setFieldType(SPListingFieldHeaderType fieldType) {
        this.fieldType = fieldType;
    }

    public void setMaxDoubleInput(Double maxDoubleInput) {
        this.maxDoubleInput = maxDoubleInput;
    }

    public void setMaxIntInput(Integer maxIntInput) {
        this.maxIntInput = maxIntInput;
    }

    public void setMinDoubleInput(Double minDoubleInput) {
        this.minDoubleInput = minDoubleInput;
    }

    public void setMinIntInput(Integer minIntInput) {
        this.minIntInput = minIntInput;
    }

    public void setSearchId(long searchId) {
        this.searchId = searchId;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setStringChoices(@NonNull ArrayList<String> choices) {
        this.stringChoices.clear();
        this.stringChoices.addAll(choices);
    }

    public void setStringInput(String stringInput) {
        this.stringInput = stringInput;
    }

    @Override
    @NonNull
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();

        UUJson.safePut(json, JsonKeys.searchId, searchId);
        UUJson.safePut(json, JsonKeys.fieldName, fieldName);
        UUJson.safePut(json, JsonKeys.columnName, columnName);
        UUJson.safePut(json, JsonKeys.fieldType, fieldType.rawValue());
        UUJson.safePut(json, JsonKeys.sortOrder, sortOrder);

        UUJson.safePut(json, JsonKeys.stringInput, stringInput);
        UUJson.safePut(json, JsonKeys.minIntInput, minIntInput);
        UUJson.safePut(json, JsonKeys.maxIntInput, maxIntInput);
        UUJson.safePut(json, JsonKeys.minDoubleInput, minDoubleInput);
        UUJson.safePut(json, JsonKeys.maxDoubleInput, maxDoubleInput);

        UUJson.safePut(json, JsonKeys.boolInput, boolInput);

        // Labels and flags go out as two arrays in the same order, letting fillFromJson rebuild
        // the parallel lists.
        UUJson.safePutArray(json, JsonKeys.enumChoices, enumChoices);
        UUJson.safePutArray(json, JsonKeys.selectedEnumChoices, enumChoiceSelections);

        return json;
    }

    /**
     * Used to set the state of an enum choice by its index
     */
    public void toggleEnumChoice(int index, boolean selected) {
        // Indexes outside the current flag list are ignored; the list never grows here.
        if (index >= 0 && index < enumChoiceSelections.size()) {
            enumChoiceSelections.set(index, selected);
        }
    }

    public void updateEnumChoiceSelections(@NonNull ArrayList<Boolean> selectedEnumValues) {
        // Applies only when the sizes match; three flags against four current flags leave every
        // selection unchanged.
        if (selectedEnumValues.size() == enumChoiceSelections.size()) {
            for (int i = 0; i < selectedEnumValues.size(); i++)
                toggleEnumChoice(i, selectedEnumValues.get(i));
        }
    }

    //endregion
}
