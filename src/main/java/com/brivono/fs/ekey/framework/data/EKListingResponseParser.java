package com.brivono.fs.ekey.framework.data;

import android.util.JsonToken;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import supra.framework.core.SPDate;
import supra.framework.db.SPListing;
import supra.framework.db.SPListingFieldHeader;
import supra.framework.db.SPListingResponse;

import uu.toolbox.data.UUSQLiteStatement;
import uu.toolbox.logging.UULog;

/**
 * This class is used to parse listings responses which contain field headers and listings.
 *
 */
public class EKListingResponseParser extends JsonTableSyncParser
   {
   //region Declarations

   /**
    * The field headers for this listing response. This is only populated once field headers have been parsed.
    */
   private ArrayList<SPListingFieldHeader> fieldHeaders;

   /**
    * The parsed response object. This only contains the field headers, if parsed, as the contents of the listings
    * themselves are stored directly into the listing table.
    */
   private final SPListingResponse response;

   //endregion

   //region Constructor

   /**
    * Constructor
    *
    * @param fullSync Are we currently performing a full sync or a delta sync?
    * @param db       The database
    */
   public EKListingResponseParser(boolean fullSync, @NonNull EKDatabase db)
      {
      super(fullSync, db, "splisting", "splisting_fts");

      this.response = new SPListingResponse();
      }

   //endregion

   //region Overridden methods

   @Override
   protected int bindStatement(int bindPos, @NonNull UUSQLiteStatement stmt, @NonNull ArrayList<Object> addData)
      {
      // Bind each field value in order. The "Status" column's enum value is also converted to a string, since its
      // index depends on the field headers.
      //
      int addDataLen = addData.size();
      // A row whose value count differs from the header count binds nothing and returns bindPos
      // unchanged.
      if (addDataLen != this.fieldHeaders.size())
         {
         UULog.debug(getClass(), "bindStatement", " ***** ERROR! Listing field header count different from listing field count!");
         return bindPos;
         }

      // Use this to format the "Status" column, if it exists.
      String formattedStatusValue = "";

      // Walk through the data and bind to the insert statement. The last modified and formatted status values are
      // bound after the field values.
      for (int i = 0; i < addDataLen; i++)
         {
         Object oData = addData.get(i);
         SPListingFieldHeader fieldHeader = this.fieldHeaders.get(i);
         // The status text is looked up from the Status header's enum using the raw value. It
         // becomes "" when missing or unknown.
         if (SPListing.JsonKeys.Status.name().equals(fieldHeader.getFieldName()))
            {
            formattedStatusValue = fieldHeader.safeGetEnum(oData);
            if (formattedStatusValue == null)
               formattedStatusValue = "";
            }

         stmt.safeBind(bindPos++, oData);
         }

      // These two values follow the field values, so the column order must end with last-modified
      // and then formatted status.
      stmt.bindLong(bindPos++, System.currentTimeMillis());
      stmt.safeBind(bindPos++, formattedStatusValue);

      return bindPos;
      }

   @Override
   protected void executeDeleteBatch(@NonNull ArrayList<String> ids)
      {
      this.database.deleteListingBatch(ids);
      }

   @Override
   @NonNull
   protected ArrayList<Object> getColumns()
      {
      return SPListing.getColumns();
      }

   @Override
   protected void parseAdds()
      {
      // Each add is an object whose "Data" array holds one value per field header.
      try
         {
         if (this.jsonReader.peek() == JsonToken.BEGIN_ARRAY)
            {
            this.jsonReader.beginArray();
            // fieldHeaders is only set by parseFieldHeaders. Before that, this throws and the
            // exception is caught and logged, so headers must be parsed before adds.
            int expColCount = this.fieldHeaders.size();
            // 999 is SQLite's default limit on bound parameters per statement. For example, 48
            // headers give 999 / 50 = 19 rows per batch.
            int batchSize = (999 / (expColCount + 2));
            while (this.jsonReader.hasNext())
               {
               if (this.jsonReader.peek() == JsonToken.BEGIN_OBJECT)
                  {
                  this.jsonReader.beginObject();
                  ArrayList<Object> add = parseSingleAdd();
                  this.jsonReader.endObject();

                  // Add this to our working add batch
                  if (this.workingAddBatch == null)
                     this.workingAddBatch = new ArrayList<>();

                  // Rows of the wrong length are dropped but still count toward nothing, so a
                  // batch holds only valid rows.
                  boolean isValid = (add.size() == expColCount);
                  if (isValid)
                     this.workingAddBatch.add(add);
                  else
                     UULog.warn(getClass(), "parseAdds", " ******* FIELD HEADER COUNT MISMATCH! ******* ");

                  // If we've reached the batch size then submit add batch
                  if (this.workingAddBatch.size() == batchSize)
                     submitAddBatch();
                  }
               else
                  this.jsonReader.skipValue();
               }

            // Executed all previous adds in batch mode. If add batch isn't empty, execute them now.
            submitAddBatch();
            this.jsonReader.endArray();
            }
         }
      catch (Exception ex)
         {
         UULog.error(getClass(), "parseAdds", ex);
         }
      }

   @Override
   protected void parseFieldHeaders()
      {
      try
         {
         if (this.jsonReader.peek() == JsonToken.BEGIN_ARRAY)
            {
            this.jsonReader.beginArray();
            // Headers from an earlier parse are discarded so the response holds only this array.
            this.response.clearFieldHeaders();
            while (this.jsonReader.hasNext() && this.jsonReader.peek() == JsonToken.BEGIN_OBJECT)
               {
               this.jsonReader.beginObject();
               SPListingFieldHeader fieldHeader = new SPListingFieldHeader();
               fieldHeader.fillFromJsonReader(this.jsonReader);
               this.response.addFieldHeader(fieldHeader);
               UULog.debug(getClass(), "parseFieldHeaders", "Parsed a field header: " + fieldHeader.toJsonObject().toString());
               this.jsonReader.endObject();
               }

            this.jsonReader.endArray();

            // Merge field headers based on the response object, then rebuild the listing table if needed from the
            // resulting field headers.
            //
            this.db.beginTransaction();
            // The merge reports whether the listing table must be rebuilt. Headers are then read
            // back from the response, so add parsing uses the post-merge list.
            boolean rebuildTable = this.database.mergeFieldHeaders(this.fullSync, this.response);
            this.fieldHeaders = this.response.getFieldHeaders();
            this.database.buildListingTableIfNeeded(this.fieldHeaders, rebuildTable);
            }
         }
      catch (Exception ex)
         {
         UULog.error(getClass(), "parseFieldHeaders", ex);
         }
      }

   @Override
   protected void parseVersion()
      {
      try
         {
         String version = jsonReader.nextString();
         this.response.setVersion(version);
         UULog.debug(getClass(), "parseVersion", "Parsed Field Header version: " + this.response.getVersion());
         }
      catch (Exception ex)
         {
         UULog.error(getClass(), "parseVersion", ex);
         }
      }

   //endregion

   //region Private methods

   /**
    * Parses a single json change from the field header Add array.
    *
    * @return A single listings change add for the current field headers.
    */
   private ArrayList<Object> parseSingleAdd()
      {
      ArrayList<Object> addData = new ArrayList<>();
      try
         {
         // Only the first name in the object is read, and only "Data" is parsed.
         if (this.jsonReader.peek() == JsonToken.NAME)
            {
            String name = this.jsonReader.nextName();
            if (SPListingResponse.JsonKeys.Data.name().equals(name) && this.jsonReader.peek() == JsonToken.BEGIN_ARRAY)
               {
               this.jsonReader.beginArray();
               while (this.jsonReader.hasNext())
                  {
                  JsonToken token = this.jsonReader.peek();
                  // Values are matched to headers by position. Extra values are skipped, leaving a
                  // long list that parseAdds rejects.
                  if (addData.size() >= this.fieldHeaders.size())
                     {
                     addData.add(null);
                     this.jsonReader.skipValue();
                     continue;
                     }
                  SPListingFieldHeader fieldHeader = this.fieldHeaders.get(addData.size());
                  Object value;
                  switch (fieldHeader.getFieldType())
                     {
                     case Decimal:
                        if (token == JsonToken.NUMBER)
                           addData.add(this.jsonReader.nextDouble());
                        else
                           {
                           // Every non-matching token still adds null and skips the value, keeping
                           // later values aligned with their headers.
                           addData.add(null);
                           this.jsonReader.skipValue();
                           }
                        break;

                     case Enum:
                     case Integer:
                        // HotsheetChangeDate may come as a server date string; other integer and
                        // enum values are read and stored as long.
                        if (SPListing.JsonKeys.HotsheetChangeDate.name().equals(fieldHeader.getFieldName()) && token == JsonToken.STRING)
                           addData.add(SPDate.parseServerDate(this.jsonReader.nextString()));
                        else if (token == JsonToken.NUMBER)
                           addData.add(this.jsonReader.nextLong());
                        else
                           {
                           addData.add(null);
                           this.jsonReader.skipValue();
                           }
                        break;

                     case Bool:
                        value = null;
                        if (token == JsonToken.NUMBER)
                           value = this.jsonReader.nextInt();
                        else if (token == JsonToken.STRING)
                           value = this.jsonReader.nextString();
                        else
                           this.jsonReader.skipValue();

                        // Bool fields always add an entry, whatever the token type, so position
                        // alignment holds.
                        addData.add(fieldHeader.safeGetBoolean(value));
                        break;

                     case String:
                        if (token == JsonToken.STRING)
                           addData.add(this.jsonReader.nextString());
                        else
                           {
                           addData.add(null);
                           this.jsonReader.skipValue();
                           }
                        break;

                     default:
                        // Nothing is added here, so the row comes out one value short and
                        // parseAdds drops it.
                        UULog.warn(getClass(), "parseSingleAdd", "Should never get here!");
                        this.jsonReader.skipValue();
                     }
                  }

               this.jsonReader.endArray();
               }
            }
         }
      catch (Exception ex)
         {
         UULog.error(getClass(), "parseSingleAdd", ex);
         }

      return addData;
      }

   //endregion
   }
