package com.brivono.fs.ekey.framework.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.data.models.EKListingSearch;
import com.brivono.fs.ekey.framework.data.models.EKListingSearchInput;
import com.brivono.fs.trframework.BitConverter;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import supra.framework.db.SPListingFieldHeader;
import supra.framework.db.SPListingFieldHeaderType;

import uu.toolbox.core.UUCloseable;
import uu.toolbox.core.UUJson;
import uu.toolbox.core.UUThread;
import uu.toolbox.data.UUCursor;
import uu.toolbox.data.UUSqlArgs;
import uu.toolbox.logging.UULog;

/**
 * This class can be used to obtain information from the legacy SQLite databases.
 *
 */
public class EKLegacyDatabase implements Closeable
   {
   //region Nested class - LegacyPrefs

   /**
    * Nested class representing the legacy preference settings
    */
   @SuppressWarnings({"unused", "WeakerAccess"})
   public static class LegacyPrefs
      {
      // Each flag is read from one byte of the first usable Config row in getLegacyPrefs; all
      // default to false when no row qualifies.
      @SuppressWarnings({"unused", "WeakerAccess"}) public boolean automaticUpdateEnabled;
      @SuppressWarnings({"unused", "WeakerAccess"}) public boolean notificationsEnabled;
      @SuppressWarnings({"unused", "WeakerAccess"}) public boolean vibrateEnabled;
      @SuppressWarnings({"unused", "WeakerAccess"}) public boolean audioEnabled;
      @SuppressWarnings({"unused", "WeakerAccess"}) public boolean downloadListingsEnabled;
      @SuppressWarnings({"unused", "WeakerAccess"}) public boolean downloadRosterEnabled;
      @SuppressWarnings({"unused", "WeakerAccess"}) public boolean locationTrackingEnabled;
      }

   //endregion

   //region Declarations

   /**
    * eKey database name
    */
   public static final String DATABASE_NAME = "eKeyDb";

   /**
    * MLS database name
    */
   public static final String MLS_DATABASE_NAME = "MLSeKeyDb";


   private EKFramework framework;

   private Context context;

   private SQLiteDatabase standardDb;

   private SQLiteDatabase mlsDb;

   private final HashMap<Integer, SPListingFieldHeader> fieldHeaders = new HashMap<>();

   //endregion

   //region Constructor

   /**
    * Constructor
    *
    * @param context   The context for which to open the database
    * @param framework The eKey framework instance
    */
   public EKLegacyDatabase(@NonNull Context context, @NonNull EKFramework framework)
      {
      this.context = context;
      this.framework = framework;

      // Both opens swallow their failures, so a missing file leaves the handle null rather than
      // failing construction. Every query method checks for that null.
      openDatabase();
      openMlsDatabase();
      }

   //endregion

   //region Implementation of Closeable

   @Override
   public void close() throws IOException
      {
      // Closes both handles but leaves the fields set.
      UUCloseable.safeClose(this.standardDb);
      UUCloseable.safeClose(this.mlsDb);
      }

   //endregion

   //region Static methods

   /**
    * Safely delete all legacy databases
    *
    * @param context The context to use
    */
   @SuppressWarnings({"unused", "WeakerAccess"})
   public static void safeDeleteAllDatabases(@NonNull Context context)
      {
      // Delete standard database
      try
         {
         // Static, so the files can be removed without opening them. Each deletion is tried on its
         // own, and a failure is only logged.
         context.deleteDatabase(DATABASE_NAME);
         }
      catch (Exception ex)
         {
         UULog.debug(EKLegacyDatabase.class, "safeDeleteStandardDb", ex);
         }

      // Delete mls database
      try
         {
         // The files directory's absolute path is appended to the external storage path, so the
         // MLS file sits under a copy of that path inside external storage. This must match
         // openMlsDatabase exactly.
         File dbFile = new File(Environment.getExternalStorageDirectory().getPath() + context.getFilesDir());
         File dbPath = new File(dbFile + "/" + MLS_DATABASE_NAME);
         if (dbPath.exists())
            {
            boolean deleteSuccessful = dbPath.delete();
            UULog.debug(EKLegacyDatabase.class, "deleteMlsDatabase", "delete legacy mls db returned: " + deleteSuccessful);
            }
         }
      catch (Exception ex)
         {
         UULog.debug(EKLegacyDatabase.class, "deleteMlsDatabase", ex);
         }
      }

   //endregion

   //region Private methods
   //

   /**
    * Deletes the legacy mls database (if it exists).
    */
   private void deleteMlsDatabase()
      {
      try
         {
         File dbFile = new File(Environment.getExternalStorageDirectory().getPath() + this.context.getFilesDir());
         File dbPath = new File(dbFile + "/" + MLS_DATABASE_NAME);
         if (dbPath.exists())
            {
            boolean deleteSuccessful = dbPath.delete();
            UULog.debug(getClass(), "deleteMlsDatabase", "delete legacy mls db returned: " + deleteSuccessful);
            }
         }
      catch (Exception ex)
         {
         UULog.debug(getClass(), "deleteMlsDatabase", ex);
         this.mlsDb = null;
         }
      }

   /**
    * Deletes the legacy eKey database (if it exists).
    */
   private void deleteStandardDatabase()
      {
      try
         {
         // A failure here only logs and drops the handle; it never reopens the database.
         this.context.deleteDatabase(DATABASE_NAME);
         }
      catch (Exception ex)
         {
         UULog.debug(getClass(), "deleteStandardDatabase", ex);
         this.standardDb = null;
         }
      }

   /**
    * Fills the field headers map from the legacy mls database
    */
   private void buildFieldHeaderMap()
      {
      // Entries are keyed by sort order. A later row with the same sort order replaces an earlier
      // one, and parseSearchCriteria looks headers up by that same byte.
      this.fieldHeaders.clear();
      if (this.mlsDb == null) return;

      Cursor cursor = null;
      try
         {
         // Row layout: byte 0 is the type, byte 1 the sort order, bytes 2 to 8 the name, a 16-bit
         // count at 10, and the enum strings from byte 13.
         cursor = this.mlsDb.query("FieldHeader", new String[]{"Data"}, null, null, null, null, null, null);
         while (cursor.moveToNext())
            {
            byte[] data = UUCursor.safeGetBlob(cursor, "Data");
            if (data != null && data.length > 0)
               {
               JSONObject jo = new JSONObject();

               // Field type
               int fieldType = BitConverter.getUInt8(data, 0);
               UUJson.safePut(jo, SPListingFieldHeader.JsonKeys.FieldType.name(), fieldType);

               // Sort order
               int sortOrder = BitConverter.getUInt8(data, 1);
               UUJson.safePut(jo, SPListingFieldHeader.JsonKeys.sortOrder.name(), sortOrder);

               // Field name
               String fieldName = BitConverter.getAsciiString(data, 2, 7);
               UUJson.safePut(jo, SPListingFieldHeader.JsonKeys.FieldName.name(), fieldName);

               // Number of enums
               int enumCount = BitConverter.getUInt16(0, data, 10);
               // Each enum string takes its length plus one trailing byte. For example, "A" then
               // "BC" starting at 13 take bytes 13 to 14 and 15 to 17, and pos ends at 18.
               int pos = 13;

               // If field type is Enum (2) then read Enums
               if (fieldType == 2 && enumCount >= 0)
                  {
                  JSONArray enums = new JSONArray();
                  for (int i = 0; i < enumCount; i++)
                     {
                     // The length limit is Integer.MAX_VALUE - pos, so the string may run to the
                     // end of the row.
                     String sDummy = BitConverter.getAsciiString(data, pos, Integer.MAX_VALUE - pos);
                     pos += (sDummy.length() + 1);
                     enums.put(sDummy);
                     }

                  UUJson.safePut(jo, SPListingFieldHeader.JsonKeys.Enums.name(), enums);
                  }

               // Create the field header object and add it to the map
               SPListingFieldHeader fieldHeader = new SPListingFieldHeader();
               fieldHeader.fillFromJson(jo);
               // A row that throws stops the whole loop, and headers already added are kept.
               this.fieldHeaders.put(sortOrder, fieldHeader);
               }
            }
         }
      catch (Exception ex)
         {
         UULog.error(getClass(), "getFieldHeaderMap", ex);
         }
      finally
         {
         UUCloseable.safeClose(cursor);
         }
      }

   /**
    * Parse and return legacy client profiles, converting each into an {@link EKListingSearch} object
    *
    * @return The array list of EKListingSearch objects corresponding to legacy client profiles. Never <c>null</c>
    */
   @NonNull
   private ArrayList<EKListingSearch> getLegacyClientProfiles()
      {
      ArrayList<EKListingSearch> profiles = new ArrayList<>();
      // Returns an empty list when there is no MLS database; the result is never null.
      if (this.mlsDb == null) return profiles;

      Cursor cursor = null;
      try
         {
         cursor = this.mlsDb.query("ClientProfiles", new String[]{"Data"}, null, null, null, null, null, null);
         while (cursor.moveToNext())
            {
            byte[] data = UUCursor.safeGetBlob(cursor, "Data");
            if (data != null && data.length > 0)
               {
               // buildFieldHeaderMap must have run first, because parseListingSearch builds its
               // inputs from the header map.
               EKListingSearch profile = parseListingSearch(data);
               if (profile != null)
                  {
                  UUSqlArgs sqlArgs = profile.buildWhereArgs();
                  // Profiles with no usable criteria are dropped rather than migrated as empty
                  // searches.
                  if (sqlArgs != null && sqlArgs.where != null && sqlArgs.where.length() > 0)
                     profiles.add(profile);
                  }
               }
            }
         }
      catch (Exception ex)
         {
         UULog.error(getClass(), "getLegacyClientProfiles", ex);
         }
      finally
         {
         UUCloseable.safeClose(cursor);
         }

      return profiles;
      }

   /**
    * Opens the standard (eKey) database (the one that is not MLS-related). This will be <c>null</c> if the database
    * doesn't exist.
    */
   private void openDatabase()
      {
      try
         {
         File dbFile = this.context.getDatabasePath(DATABASE_NAME);
         // Opened read-only, so nothing in this class writes to the legacy data.
         this.standardDb = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
         }
      catch (Exception ex)
         {
         UULog.debug(getClass(), "openDatabase", ex);
         this.standardDb = null;
         }
      }

   /**
    * Opens the mls database (vs. the "normal" database). This will be <c>null</c> if the database doesn't exist.
    */
   private void openMlsDatabase()
      {
      try
         {
         File dbFile = new File(Environment.getExternalStorageDirectory().getPath() + this.context.getFilesDir());
         this.mlsDb = SQLiteDatabase.openDatabase(dbFile + "/" + MLS_DATABASE_NAME, null, SQLiteDatabase.OPEN_READONLY);
         }
      catch (Exception ex)
         {
         UULog.debug(getClass(), "openMlsDatabase", ex);
         this.mlsDb = null;
         }
      }

   /**
    * Creates a {@link EKListingSearch} object from the raw legacy data
    *
    * @param data The data from which to create a listing search object.
    * @return The newly created listing search, or <c>null</c> if there was a problem parsing the {@link EKListingSearch} object.
    */
   @Nullable
   private EKListingSearch parseListingSearch(@NonNull byte[] data)
      {
      EKListingSearch les = new EKListingSearch();
      // The inputs are built from whatever headers are in the map at this point. An empty map
      // gives a search with no inputs to update.
      les.setInputs(this.framework.buildSearchInputs(new ArrayList<>(this.fieldHeaders.values())));

      try
         {
         // Layout: name, 8 skipped bytes, note, a 32-bit count, then the criteria. For example,
         // name "Home" and an empty note put the count at 14 (5 + 8 + 1) and the first criterion
         // at 18.
         int pos = 0;

         // Parse the name. (Max length is fixed at 64)
         String sName = BitConverter.getAsciiString(data, pos, 64);
         pos += (sName.length() + 1);
         les.setLegacyName(sName);

         // Increment pos by 8 to skip unused Sectionsflags field
         pos += 8;

         // Next get note. (Max for note is fixed by 500)
         String sNote = BitConverter.getAsciiString(data, pos, 500);
         pos += (sNote.length() + 1);
         les.setNote(sNote);

         // Next get client profile param count
         int iParamCount = BitConverter.getInt32(0, data, pos);
         pos += 4;

         // Parse out search parameters, but only keep those that build valid where clauses (I.e. all "filled" in criteria)
         //
         for (int i = 0; i < iParamCount; i++)
            {
            ArrayList<EKListingSearchInput> criteria = new ArrayList<>();
            // Criteria are variable length, so each one's consumed byte count moves pos to the
            // next. The loop continues even when a criterion yields no input.
            int iConsumedLen = parseSearchCriteria(data, pos, criteria);
            pos += iConsumedLen;

            // When parsing out the listing search input, there should only ever be one pushed to the criteria array.
            //
            if (criteria.size() == 1)
               {
               EKListingSearchInput searchInput = criteria.get(0);
               UUSqlArgs sqlArgs = searchInput.buildWhereArgs();
               if (sqlArgs != null && sqlArgs.where != null && sqlArgs.where.length() > 0)
                  les.updateSearchInput(searchInput);
               }
            }
         }
      catch (Exception ex)
         {
         UULog.error(getClass(), "parseListingSearch", ex);
         // Any read past the end of the data discards the whole profile, not just the criterion
         // that failed.
         return null;
         }

      return les;
      }

   /**
    * Parses a search input parameter into the results array, which will have 0 or 1 elements.
    *
    * @param data    The data to be parsed into a search input
    * @param offset  The offset within the data to start.
    * @param results An array list to store the parsed {@link EKListingSearchInput} object
    * @return The number of bytes consumed from <c>data</c> to create the objects in results. (This will be 0 or more)
    */
   private int parseSearchCriteria(@NonNull byte[] data, int offset, @NonNull ArrayList<EKListingSearchInput> results)
      {
      // The list is cleared on entry, so it reports only this criterion.
      results.clear();

      int pos = offset;
      // searchInput is only non-null when fieldHeader is too, so later uses of fieldHeader under a
      // searchInput check cannot see null.
      EKListingSearchInput searchInput = null;
      try
         {
         // Get the field index
         int fieldIndex = BitConverter.getUInt8(data, pos);
         pos += 1;

         // Get field header (can be null if none existing)
         SPListingFieldHeader fieldHeader = null;
         if (this.fieldHeaders.containsKey(fieldIndex))
            {
            fieldHeader = this.fieldHeaders.get(fieldIndex);
            searchInput = new EKListingSearchInput(fieldHeader);
            }

         // Get the criteria type
         int criteriaType = BitConverter.getUInt8(data, offset + 1);
         pos += 1;

         switch (criteriaType)
            {
            case 0:
            case 1:
            case 2:
               {
               // Value 1 = Min, Value 2 = Max, Value 0 = both Min and Max
               int iFilterValue = BitConverter.getInt32(0, data, pos);
               pos += 4;
               if (searchInput != null)
                  {
                  if (criteriaType == 1)
                     searchInput.setMinIntInput(iFilterValue);

                  else if (criteriaType == 2)
                     searchInput.setMaxIntInput(iFilterValue);

                  else
                     {
                     searchInput.setMinIntInput(iFilterValue);
                     searchInput.setMaxIntInput(iFilterValue);
                     }
                  }
               }
               break;

            case 3:
            case 4:
               {
               // 3 = between ranges, 4 = specific value(s)
               int iMaxValuesToRead = BitConverter.getInt32(0, data, pos);
               pos += 4;
               // Values are read only when there is a header to apply them to.
               if (iMaxValuesToRead > 0 && searchInput != null)
                  {
                  ArrayList<Integer> values = new ArrayList<>();
                  for (int i = 0; i < iMaxValuesToRead; i++)
                     {
                     int iFilterValue = BitConverter.getInt32(0, data, pos);
                     pos += 4;
                     values.add(iFilterValue);
                     }

                  // A range needs exactly two values, min then max; any other count leaves the
                  // input unset.
                  if (criteriaType == 3 && values.size() == 2)
                     {
                     searchInput.setMinIntInput(values.get(0));
                     searchInput.setMaxIntInput(values.get(1));
                     }

                  else if (values.size() > 0 && criteriaType == 4)
                     {
                     searchInput.resetEnumChoiceSelections();
                     // Enum fields select each listed value. Bool fields accept a single value,
                     // and only when the header has exactly two enum values.
                     if (fieldHeader.getFieldType() == SPListingFieldHeaderType.Enum)
                        {
                        for (Integer val : values)
                           searchInput.toggleEnumChoice(val, true);
                        }
                     else if (fieldHeader.getFieldType() == SPListingFieldHeaderType.Bool && values.size() == 1 && fieldHeader.getEnumValues().size() == 2)
                        {
                        boolean boolVal = fieldHeader.safeGetBoolean(values.get(0));
                        searchInput.setBoolInput(boolVal);
                        }
                     }
                  }
               else if (iMaxValuesToRead > 0)
                  pos += 4 * iMaxValuesToRead;
               }
               break;

            case 5:
            case 6:
            case 7:
            case 8:
               {
               // String criteria
               String sValue = BitConverter.getAsciiString(data, pos, 64);
               pos += (sValue.length() + 1);

               if (searchInput != null)
                  searchInput.setStringInput(sValue);

               }
               break;
            }
         }
      catch (Exception ex)
         {
         UULog.error(getClass(), "parseSearchCriteria", ex);
         throw new IllegalStateException(ex);
         }

      // The input, if any, is returned along with the bytes read.
      if (searchInput != null) results.add(searchInput);
      return pos - offset;
      }

   //endregion

   //region External methods

   /**
    * Delete this legacy database.
    */
   public void deleteDatabase()
      {
      // Closes first so the files are not deleted while handles are open.
      UUCloseable.safeClose(this);
      deleteStandardDatabase();
      deleteMlsDatabase();
      }

   /**
    * Gets the "cookie" record of the passed type from the legacy database.
    *
    * @param cookieType The type of cookie to retrieve. If there are multiple records corresponding to this type only
    *                   the first record ordered by the Number column is retrieved.
    * @return The cookie value in bytes, or <c>null</c> if a cookie of this type doesn't exist.
    */
   @Nullable
   public byte[] getLegacyCookieByType(int cookieType)
      {
      byte[] result = null;
      if (this.standardDb == null) return null;

      Cursor cursor = null;
      try
         {
         cursor = this.standardDb.query("Cookies", new String[]{"Data"}, "Type = ?", new String[]{String.valueOf(cookieType)},
               null, null, "Number", "1");

         // The limit of "1" with ordering by Number returns only the lowest-numbered matching row.
         if (cursor.moveToNext()) result = UUCursor.safeGetBlob(cursor, "Data");
         }
      catch (Exception ex)
         {
         UULog.error(getClass(), "getLegacyCookieByType", ex);
         }

      finally
         {
         UUCloseable.safeClose(cursor);
         }

      return result;
      }

   /**
    * Returns true a legacy database exists, false otherwise.
    *
    * @return True a legacy database exists, false otherwise.
    */
   public boolean hasLegacyDatabase()
      {
      return this.standardDb != null;
      }

   /**
    * Checks to see if this user is using a demo account. (If database doesn't exist then that would be false).
    *
    * @return <c>true</c> if this database represents a demo account, <c>false</c> otherwise
    */
   public boolean isServiceLevelDemo()
      {
      if (this.standardDb == null) return false;

      boolean isDemo = false;
      Cursor cursor = null;
      try
         {
         cursor = this.standardDb.query("Config", new String[]{"Data"}, null, null, null, null, "Id", null);
         while (cursor.moveToNext())
            {
            byte[] data = cursor.getBlob(0);
            // Uses the first row, in Id order, that is longer than 29 bytes and whose first byte
            // is 0. Other rows are skipped.
            if (data != null && data.length > 29 && (int) data[0] == 0)
               {
               isDemo = ((char) data[29]) == 'D';
               break;
               }
            }
         }
      catch (Exception ex)
         {
         UULog.error(getClass(), "isServiceLevelDemo", ex);
         }
      finally
         {
         UUCloseable.safeClose(cursor);
         }

      return isDemo;
      }

   /**
    * Performs a legacy database migration, parsing and converting any relevant legacy data to their updated
    * counterparts.
    *
    * @param taskFinished Runnable executed when the migration is finished
    */
   public void legacyMigrate(@NonNull final Runnable taskFinished)
      {
      // Order matters: headers first, because profile parsing resolves each criterion against the
      // header map.
      buildFieldHeaderMap();

      ArrayList<EKListingSearch> savedSearches = getLegacyClientProfiles();
      UULog.debug(getClass(), "legacyMigrate", "There are " + savedSearches.size() + " legacy saved searches.");

      // Existing searches are cleared even when no legacy profiles were found, so an empty legacy
      // table leaves no saved searches.
      this.framework.clearListingSearches();
      for (EKListingSearch search : savedSearches)
         this.framework.saveListingSearch(search);

      // The migration runs on the calling thread; only the completion callback goes to a
      // background thread.
      UUThread.runOnBackgroundThread(taskFinished);
      }

   /**
    * Gets the legacy eKey preference settings object. This will be <c>null</c> if a legacy database does not exist.
    *
    * @return The legacy preference settings (if they exist), or <c>null</c> otherwise.
    */
   @Nullable
   public LegacyPrefs getLegacyPrefs()
      {
      if (this.standardDb == null) return null;

      LegacyPrefs prefs = new LegacyPrefs();
      Cursor cursor = null;
      try
         {
         cursor = this.standardDb.query("Config", new String[]{"Data"}, null, null, null, null, "Id", null);
         while (cursor.moveToNext())
            {
            byte[] data = cursor.getBlob(0);
            // Rows must be at least 185 bytes so every offset below, the largest being 180, is in
            // range.
            if (data != null && data.length >= 185 && (int) data[0] == 0)
               {
               // Most stored bytes mean "off" and are inverted; bytes 53 and 54 are taken as they
               // are.
               prefs.automaticUpdateEnabled = !BitConverter.getBoolean(data, 39);
               prefs.notificationsEnabled = !BitConverter.getBoolean(data, 50);
               prefs.audioEnabled = !BitConverter.getBoolean(data, 51);
               prefs.downloadListingsEnabled = BitConverter.getBoolean(data, 53);
               prefs.downloadRosterEnabled = BitConverter.getBoolean(data, 54);
               prefs.vibrateEnabled = !BitConverter.getBoolean(data, 63);
               prefs.locationTrackingEnabled = !BitConverter.getBoolean(data, 180);
               break;
               }
            }
         }
      catch (Exception ex)
         {
         UULog.error(getClass(), "getLegacyPrefs", ex);
         }
      finally
         {
         UUCloseable.safeClose(cursor);
         }

      return prefs;
      }

   //endregion
   }
