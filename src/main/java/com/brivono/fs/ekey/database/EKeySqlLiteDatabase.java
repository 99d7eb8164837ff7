/*
 * Manages an SQLite database that lives either in the app's private database directory, through
 * SQLiteOpenHelper, or as a file on external storage when saveToExternal is set and storage is
 * mounted. The constructor tries to set up the external file at once. getSQLiteDatabase retries
 * that setup if storage was not mounted then, and otherwise falls back to the helper's writable
 * database. Both paths build the schema through onCreate, which makes one Id/Data BLOB table per
 * record store name, except at indices 21, 22 and 23. deleteDatabase removes both copies and
 * rebuilds an empty external schema.
 */
package com.brivono.fs.ekey.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.brivono.fs.ekey.tools.AppLog;

import java.io.File;

//--------------------------------------------------------------------------------
// EKeySqlLiteDatabase
//--------------------------------------------------------------------------------
/**
 * The SQL Lite implementation
 */
final class EKeySqlLiteDatabase extends SQLiteOpenHelper
{
	//--------------------------------------------------------------------------------
	// protected members
	//--------------------------------------------------------------------------------

	protected Context context;

	//--------------------------------------------------------------------------------
	// private members
	//--------------------------------------------------------------------------------

	private String databaseName;
	/**
	 * Passed to the helper as the schema version; onUpgrade only logs, so raising it changes no
	 * tables.
	 */
	private int databaseVersion;
	/**
	 * Table names in index order; position matters, since onCreate treats indices 21 to 23
	 * specially and ignores the names stored there.
	 */
	private final String[] recordStoreNames;
	private boolean saveToExternal;
	/**
	 * Empty until createExternalDB runs; getSQLiteDatabase uses an empty value to tell that the
	 * external file has not been set up yet.
	 */
	private String externalPath = "";

	//--------------------------------------------------------------------------------
	// public				EKeySqlLiteDatabase
	//--------------------------------------------------------------------------------
	public EKeySqlLiteDatabase(Context context, String databaseName, int databaseVersion, String[] recordStoreNames, boolean saveToExternal)
	{
		super(context, databaseName, null, databaseVersion);
		this.context = context;
		this.databaseName = databaseName;
		this.databaseVersion = databaseVersion;
		this.recordStoreNames = recordStoreNames;
		this.saveToExternal = saveToExternal;
		// If storage is not mounted now, externalPath stays empty and getSQLiteDatabase will try
		// again later.
		if (saveToExternal)
		{
			String state = Environment.getExternalStorageState();
			if(Environment.MEDIA_MOUNTED.equals(state))
			{
				createExternalDB();
			}
		}
	}

	public boolean externalStorageAvailable(){
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	private void createExternalDB(){

		// getFilesDir() is an absolute path, so appending it mirrors the app's internal files
		// directory beneath the external storage root.
		File externalDirs = new File(Environment.getExternalStorageDirectory().getPath() + context.getFilesDir());
		externalDirs.mkdirs();
		externalPath = externalDirs + "/" + databaseName;
		try {
			// Opening read-write without the create flag throws SQLiteException when the file is
			// absent, which is how an existing database is told apart from a new one.
			SQLiteDatabase test = SQLiteDatabase.openDatabase(externalPath, null, SQLiteDatabase.OPEN_READWRITE);
			//database already exists
			test.close();

		}catch (SQLiteException ex){
			//does not exist, so create new database
			SQLiteDatabase test = SQLiteDatabase.openDatabase(externalPath, null, SQLiteDatabase.CREATE_IF_NECESSARY);
			// SQLiteOpenHelper only calls onCreate for the database it manages itself, so the
			// schema for this external file is built here by hand.
			this.onCreate(test);
			test.close();
		}

	}

	public SQLiteDatabase getSQLiteDatabase(){
		if (saveToExternal && externalPath.length() == 0 && externalStorageAvailable()){
			createExternalDB();
		}
		if (saveToExternal && externalPath.length() > 0){
			// Each call opens a new SQLiteDatabase on the external file, unlike
			// getWritableDatabase, which hands back the helper's cached instance.
			return SQLiteDatabase.openDatabase(externalPath, null, SQLiteDatabase.OPEN_READWRITE);
		}else{
			return super.getWritableDatabase();
		}
	}
	//--------------------------------------------------------------------------------
	// public				onOpen
	//--------------------------------------------------------------------------------

	public void onOpen(SQLiteDatabase db)
	{
		super.onOpen(db);
	}

	//--------------------------------------------------------------------------------
	// public				onCreate
	//--------------------------------------------------------------------------------
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		final int count = recordStoreNames.length;
		for (int index = 0; index < count; index++)
		{
			// The switch is on the position, not the name: with 24 names, indices 0 to 20 get
			// Id/Data tables named after them, 21 becomes Roster, 22 Listing and 23
			// PersonalListing; with 21 or fewer names none of the full-text tables is created.
			switch (index)
			{
				// roster record store
				case 21:
				{
					createRosterTable(db);
					break;
				}

				// listing record store
				case 22:
				{
					createListingTable(db, 11);
					break;
				}

				// personal listing record store
				case 23:
				{
					createPersonalListingTable(db, 11);
					break;
				}

				default:
				{
					createTable(db, recordStoreNames[index]);
				}
			}
		}
	}

	//--------------------------------------------------------------------------------
	// public				createTable
	//--------------------------------------------------------------------------------
	public void createTable(SQLiteDatabase db, String name)
	{
		StringBuffer sql = new StringBuffer();
		// Uses IF NOT EXISTS, so rerunning onCreate on an existing file leaves the table and its
		// rows in place.
		sql.append("CREATE TABLE IF NOT EXISTS " + name + " (");
		sql.append("Id INTEGER PRIMARY KEY ASC, ");
		sql.append("Data BLOB");
		sql.append(");");
		db.execSQL(sql.toString());
	}

	//--------------------------------------------------------------------------------
	// public				createPersonalListingTable
	//--------------------------------------------------------------------------------
	public void createPersonalListingTable(SQLiteDatabase db, int columns)
	{
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE VIRTUAL TABLE PersonalListing USING FTS3 (");

		StringBuffer temp = new StringBuffer();
		for (int index = 0; index < columns; index++)
		{
			// Only the last column omits the trailing comma; with 11 columns the list runs Column0
			// TEXT through Column10 TEXT.
			if (index < (columns - 1))
			{
				temp.append("Column" + String.valueOf(index) + " TEXT, ");
			}
			else
			{
				temp.append("Column" + String.valueOf(index) + " TEXT ");
			}
		}
		sql.append(temp);

		sql.append(");");

		db.execSQL(sql.toString());
	}

	//--------------------------------------------------------------------------------
	// public				createListingTable
	//--------------------------------------------------------------------------------
	public void createListingTable(SQLiteDatabase db, int columns)
	{
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE VIRTUAL TABLE Listing USING FTS3 (");

		StringBuffer temp = new StringBuffer();
		for (int index = 0; index < columns; index++)
		{
			// Every numbered column keeps a comma because three fixed columns follow; with 11 this
			// gives Column0 to Column10 plus HSHEETDate, SearchText and HashId, 14 in all.
			temp.append("Column" + String.valueOf(index) + " TEXT, ");
		}
		temp.append("HSHEETDate TEXT, ");
		temp.append("SearchText TEXT, ");
		temp.append("HashId TEXT ");
		sql.append(temp);

		sql.append(");");

		db.execSQL(sql.toString());
	}

	//--------------------------------------------------------------------------------
	// public				createRosterTable
	//--------------------------------------------------------------------------------
	public void createRosterTable(SQLiteDatabase db)
	{
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE VIRTUAL TABLE Roster USING FTS3 (");

		sql.append("FirstName TEXT, ");
		sql.append("LastName TEXT, ");
		sql.append("UserPhone TEXT, ");
		sql.append("KeySerial TEXT, ");
		sql.append("OfficeName TEXT, ");
		sql.append("OfficePhone TEXT, ");
		sql.append("Email TEXT, ");
		sql.append("SearchText TEXT, ");
		sql.append("HashId TEXT ");

		sql.append(");");

		db.execSQL(sql.toString());
	}

	//--------------------------------------------------------------------------------
	// public				deleteTable
	//--------------------------------------------------------------------------------
	public void deleteTable(SQLiteDatabase db, String name)
	{
		db.execSQL("DROP TABLE IF EXISTS " + name + ";");
	}

	//--------------------------------------------------------------------------------
	// public				onUpgrade
	//--------------------------------------------------------------------------------
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		AppLog.log("onUpgrade not supported!");
	}

	//--------------------------------------------------------------------------------
	// public				deleteDatabase
	//--------------------------------------------------------------------------------
	public void deleteDatabase()
	{
		try
		{
			context.deleteDatabase(databaseName);
			if (saveToExternal){
				File mlsDb = new File(externalPath);
				if (mlsDb.exists()){
					mlsDb.delete();
				}
				// Recreates the external file with a fresh, empty schema so getSQLiteDatabase
				// finds it ready.
				createExternalDB();
			}
		}
		catch (Exception ex)
		{
			// Failures are logged and swallowed; the caller gets no signal that deletion did not
			// complete.
			AppLog.logError(getClass(), "deleteDatabase", ex);
		}

	}
}
