/*
 * Parses a listing sync response into a version, field headers, added listings and deleted ids.
 * Each add carries a positional Data array. That array is matched index by index to fieldHeaders,
 * turned into a keyed JSON object by buildListingJson and loaded into an SPListing. Headers must
 * therefore be parsed before adds. Each fill replaces all earlier content.
 */
package supra.framework.db;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import uu.toolbox.core.UUJson;
import uu.toolbox.core.UUJsonConvertible;
import uu.toolbox.core.UUObject;

public class SPListingResponse implements UUJsonConvertible
{
    public enum JsonKeys
    {
        Version,
        FieldHeaders,
        Adds,
        Deletes,
        Data
    }

    /**
     * Produces a keyed listing object. If headers and row differ in length, no fields are written,
     * only UpdatedAt. Enum values are looked up by index: ["Active","Sold"] with 1 gives "Sold".
     * Bool values go through safeGetBoolean. Null results become "" so every header key is
     * present.
     */
    private static JSONObject buildListingJson(@NonNull ArrayList<SPListingFieldHeader> headers, @NonNull ArrayList<Object> row,
                                               long timestamp)
    {
        JSONObject json = new JSONObject();

        if (headers.size() == row.size())
        {
            for (int i = 0; i < headers.size(); i++)
            {
                SPListingFieldHeader header = headers.get(i);

                Object value = row.get(i);

                switch (header.getFieldType())
                {
                    case Enum:
                        value = header.safeGetEnum(UUObject.safeCast(Integer.class, value));
                        break;

                    case Bool:
                        value = header.safeGetBoolean(value);
                        break;

                    default:
                        break;
                }

                if (value == null)
                {
                    value = "";
                }

                UUJson.safePut(json, header.getFieldName(), value);
            }
        }
        UUJson.safePut(json, SPListing.JsonKeys.UpdatedAt, timestamp);

        return json;
    }

    private final ArrayList<SPListingFieldHeader> fieldHeaders = new ArrayList<>();
    private final ArrayList<SPListing> listings = new ArrayList<>();
    private final ArrayList<String> listingDeletes = new ArrayList<>();
    private String version;

    /**
     * The sort order is the header's position at the time it is added.
     */
    public void addFieldHeader(@NonNull SPListingFieldHeader header)
    {
        header.setSortOrder(fieldHeaders.size());
        fieldHeaders.add(header);
    }

    public void clearFieldHeaders()
    {
        fieldHeaders.clear();
    }

    @Override
    public void fillFromJson(@NonNull JSONObject json)
    {
        version = UUJson.safeGetString(json, JsonKeys.Version);

        fieldHeaders.clear();
        ArrayList<SPListingFieldHeader> headers = UUJson.safeGetArrayOfObjects(SPListingFieldHeader.class, json, JsonKeys.FieldHeaders);
        if (headers != null)
        {
            // Sort order is reset to the array position, overriding any sortOrder in the JSON.
            // isDynamic is set by whether SPListing's keys contain the field name.
            int i = 0;
            for (SPListingFieldHeader header : headers)
            {
                header.setSortOrder(i);
                header.setDynamic(SPListing.JsonKeys.contains(header.getFieldName()));
                i++;
            }
            fieldHeaders.addAll(headers);
        }

        listings.clear();
        // One timestamp is shared by every listing built from this response.
        long timestamp = System.currentTimeMillis();

        JSONArray adds = UUJson.safeGetJsonArray(json, JsonKeys.Adds);
        if (adds != null)
        {
            for (int i = 0; i < adds.length(); i++)
            {
                Object listingObj = UUJson.safeGetJsonObject(adds, i);
                // Elements that are not JSON objects are skipped.
                if (listingObj != null && listingObj instanceof JSONObject)
                {
                    JSONObject listingJson = (JSONObject) listingObj;
                    JSONArray fieldsJson = UUJson.safeGetJsonArray(listingJson, JsonKeys.Data);

                    ArrayList<Object> fields = new ArrayList<>();
                    for (int j = 0; j < fieldsJson.length(); j++)
                    {
                        fields.add(UUJson.safeGetJsonObject(fieldsJson, j));
                    }

                    // Uses the headers parsed above, so a response without FieldHeaders gives
                    // listings holding only UpdatedAt.
                    listingJson = buildListingJson(fieldHeaders, fields, timestamp);

                    SPListing newListing = new SPListing();
                    newListing.fillFromJson(listingJson);
                    listings.add(newListing);
                }
            }
        }

        listingDeletes.clear();
        // The delete list is replaced, not appended to.
        listingDeletes.addAll(UUJson.safeGetArrayOfStrings(json, JsonKeys.Deletes));
    }

    public ArrayList<SPListingFieldHeader> getFieldHeaders()
    {
        return fieldHeaders;
    }

    public ArrayList<String> getListingDeletes()
    {
        return listingDeletes;
    }

    public ArrayList<SPListing> getListings()
    {
        return listings;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }
}
