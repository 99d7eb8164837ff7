/*
 * Holds one firmware set record and its list of firmware images, and converts it between a
 * database row, a JSON object and a short text form. getColumnNames and getColumnTypes return
 * arrays that match index by index. loadFromCursor and toContentValues use those same column
 * names. Rows are located by firmware_set_id through getWhereClause together with whereArgs. The
 * images are not stored in the row: only fillFromJson and setImages fill them.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

class FirmwareSet implements DatabaseRecord, JsonSerializable {
    /**
     * This list is final and is replaced in place by setImages and fillFromJson, so a list
     * obtained earlier from getImages shows those later changes.
     */
    private final ArrayList<FirmwareImage> images = new ArrayList<>();
    private String desc;
    private String modifiedBy;
    private Long modifiedDate;
    private Long firmwareSetId;
    private String product;
    private String version;
    private Long ownerId;

    @NonNull ArrayList<FirmwareImage> getImages() {
        return images;
    }

    String getDesc() {
        return desc;
    }

    void setDesc(String desc) {
        this.desc = desc;
    }

    String getModifiedBy() {
        return modifiedBy;
    }

    void setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    Long getModifiedDate() {
        return modifiedDate;
    }

    void setModifiedDate(Long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    Long getFirmwareSetId() {
        return firmwareSetId;
    }

    void setFirmwareSetId(Long firmwareSetId) {
        this.firmwareSetId = firmwareSetId;
    }

    String getProduct() {
        return product;
    }

    void setProduct(String product) {
        this.product = product;
    }

    String getVersion() {
        return version;
    }

    void setVersion(String version) {
        this.version = version;
    }

    Long getOwnerId() {
        return ownerId;
    }

    void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    /**
     * Copies the elements into the owned list, so later changes to the argument list do not affect
     * this set.
     */
    void setImages(@NonNull ArrayList<FirmwareImage> images) {
        this.images.clear();
        this.images.addAll(images);
    }

    public String toString() {
        try {
            // For example, this gives "id: 5, version: 2.1". If formatting throws, it falls back
            // to the default Object text.
            return String.format(Locale.US, "id: %d, version: %s", firmwareSetId, version);
        } catch (Exception er) {
            return super.toString();
        }

    }

    @Override
    public String[] getColumnNames() {
        // Seven names, in the same order as the types in getColumnTypes. The last slot is assigned
        // without incrementing because index 6 is the final one.
        String[] columnNames = new String[7];
        int index = 0;
        columnNames[index++] = "firmware_set_id";
        columnNames[index++] = "desc";
        columnNames[index++] = "modified_date";
        columnNames[index++] = "modified_by";
        columnNames[index++] = "product";
        columnNames[index++] = "version";
        columnNames[index] = "owner_id";
        return columnNames;
    }

    @Override
    public String[] getColumnTypes() {
        String[] columnTypes = new String[7];
        int index = 0;
        // By position, the first, third and seventh types (INTEGER(8)) belong to firmware_set_id,
        // modified_date and owner_id, and the rest are TEXT.
        columnTypes[index++] = "INTEGER(8)";
        columnTypes[index++] = "TEXT";
        columnTypes[index++] = "INTEGER(8)";
        columnTypes[index++] = "TEXT";
        columnTypes[index++] = "TEXT";
        columnTypes[index++] = "TEXT";
        columnTypes[index] = "INTEGER(8)";
        return columnTypes;
    }

    @Override
    public final String getPrimaryKeyColumn() {
        return "firmware_set_id";
    }

    @Override
    public final String[] whereArgs() {
        // Binds to the single placeholder in getWhereClause. An unset id becomes the text "null"
        // through String.valueOf.
        return new String[]{String.valueOf(getFirmwareSetId())};
    }

    @Override
    public final String getTableName() {
        return "tr_firmware_set";
    }

    @Override
    public final String getWhereClause() {
        // Produces "firmware_set_id = ?".
        return String.format("%s = ?", getPrimaryKeyColumn());
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        // Columns are looked up by name, so their order in the cursor does not matter. The image
        // list is left as it was.
        setFirmwareSetId(cursor.getLong(cursor.getColumnIndex("firmware_set_id")));
        setDesc(cursor.getString(cursor.getColumnIndex("desc")));
        setModifiedDate(cursor.getLong(cursor.getColumnIndex("modified_date")));
        setModifiedBy(cursor.getString(cursor.getColumnIndex("modified_by")));
        setProduct(cursor.getString(cursor.getColumnIndex("product")));
        setVersion(cursor.getString(cursor.getColumnIndex("version")));
        setOwnerId(cursor.getLong(cursor.getColumnIndex("owner_id")));
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // Writes the seven row columns. Images are not included.
        ContentValuesUtils.put(values, "firmware_set_id", getFirmwareSetId());
        ContentValuesUtils.put(values, "desc", getDesc());
        ContentValuesUtils.put(values, "modified_date", getModifiedDate());
        ContentValuesUtils.put(values, "modified_by", getModifiedBy());
        ContentValuesUtils.put(values, "product", getProduct());
        ContentValuesUtils.put(values, "version", getVersion());
        ContentValuesUtils.put(values, "owner_id", getOwnerId());
        return values;
    }

    @Override
    public final void fillFromJson(@NonNull JSONObject json) {
        // The JSON keys differ from the column names, and ownerId is not read, so it keeps any
        // earlier value.
        setFirmwareSetId(JsonFieldReader.getLong(json, "FirmwareSet_ID"));
        setDesc(JsonFieldReader.getString(json, "Description"));
        setVersion(JsonFieldReader.getString(json, "Version"));
        setModifiedBy(JsonFieldReader.getString(json, "ModifiedBy"));
        setModifiedDate(JsonFieldReader.getDateMillis(json, "ModifedDate"));
        setProduct(JsonFieldReader.getString(json, "Product"));
        setVersion(JsonFieldReader.getString(json, "Version"));

        // The list is cleared first, so when no image list is parsed it ends up empty rather than
        // keeping the old entries.
        images.clear();
        ArrayList<FirmwareImage> imageList =
            JsonFieldReader.parseList(FirmwareImage.class, JsonFieldReader.getArray(json, "Images"));

        if (imageList != null) {
            images.addAll(imageList);
        }
    }
}
