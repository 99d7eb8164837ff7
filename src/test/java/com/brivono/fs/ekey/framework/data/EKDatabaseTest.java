/*
 * Drives the database from EKFramework's shared instance the way the app does: rows go in through
 * updateObject or EKRosterResponseParser and come back through findAgent, countRoster, count and
 * queryRoster. queryRoster answers through a callback, which searchRoster turns into a blocking
 * call with a ten-second limit. agent builds each EKAgent from JSON, the same way the server's
 * rows arrive. The migration test changes the open file with raw SQL, closes it, and lets the next
 * open upgrade it.
 */
package com.brivono.fs.ekey.framework.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.JsonReader;

import androidx.annotation.NonNull;

import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.data.models.EKAgent;
import com.brivono.fs.ekey.framework.data.models.EKTracking;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import supra.framework.db.SPListing;
import supra.framework.db.SPLogEntry;
import supra.framework.db.SPQueryPageRequest;

/**
 * EKDatabase as EKApplication and EKFramework make it, on the SQLCipher stand-in: it creates its
 * tables with the FTS5 search tables, stores and upserts an agent, and keeps its rows when a file
 * of an older version is opened and migrated.
 */
@RunWith(RobolectricTestRunner.class)
public class EKDatabaseTest
{
    /**
     * Set again in setUp before each test, so every test uses whatever database the shared
     * framework hands out at that moment.
     */
    private EKDatabase database;

    @Before
    public void setUp()
    {
        database = EKFramework.sharedInstance().getDatabase();
    }

    @Test
    public void createsItsTablesWithTheFullTextSearchTables()
    {
        // The version the open connection reports must equal the version the class declares, so
        // opening brought the file to the current schema.
        assertEquals(database.getDatabaseVersion(), database.getReadWriteDatabase().getVersion());
        assertTrue(database.doesTableExist(EKAgent.TABLE_NAME));
        assertTrue(database.doesTableExist(EKAgent.TABLE_NAME_FTS));
        // Each test starts from an empty roster, and the exact counts checked later depend on
        // that.
        assertEquals(0, database.countRoster());

        // The listing tables are not made with the others; its search table exists only once this
        // call has built the table from the fixed field headers.
        database.buildListingTableIfNeeded(SPListing.fixedFieldHeaders(), false);
        assertTrue(database.doesTableExist(SPListing.TABLE_NAME_FTS));
        assertEquals(0, database.countListings());
    }

    @Test
    public void storesFindsSearchesAndUpsertsAnAgent() throws Exception
    {
        // Username is given as "Last,First", and fillFromJson splits it into the last and first
        // names checked below.
        database.updateObject(EKAgent.class, agent("LAG1", "Smith,Ann", "5550100"));
        database.updateObject(EKAgent.class, agent("LAG2", "Jones,Bob", "5550101"));

        EKAgent found = database.findAgent("LAG1");
        assertNotNull(found);
        assertEquals("Ann", found.getFirstName());
        assertEquals("Smith", found.getLastName());
        assertEquals("5550100", found.getPhoneNumber());
        // 1234 is the UpdatedAt that the agent helper puts on every agent.
        assertEquals(1234L, found.getUpdatedAt());
        assertEquals(2, database.countRoster());

        // "Smi" is a prefix of Smith but not of Jones, so only LAG1 matches out of the two rows.
        ArrayList<EKAgent> matches = searchRoster("Smi");
        assertEquals(1, matches.size());
        assertEquals("LAG1", matches.get(0).getAgentId());

        // The same primary key updates the row in place.
        database.updateObject(EKAgent.class, agent("LAG1", "Smith,Ann", "5550199"));
        // The count stays at 2 because LAG1's row was replaced, not added again.
        assertEquals(2, database.countRoster());
        assertEquals("5550199", database.findAgent("LAG1").getPhoneNumber());
        // the search index follows the update: the agent is found once, as it is now
        matches = searchRoster("Smith");
        assertEquals(1, matches.size());
        assertEquals("5550199", matches.get(0).getPhoneNumber());
    }

    @Test
    public void theSameRosterSearchAgainFindsANewAgent() throws Exception
    {
        database.updateObject(EKAgent.class, agent("LAG1", "Smith,Ann", "5550100"));
        // Run with the same term before and after LAG3 is added; the second result of 2 shows the
        // search reads the current rows rather than an earlier answer.
        assertEquals(1, searchRoster("Smi").size());

        database.updateObject(EKAgent.class, agent("LAG3", "Smithers,Carl", "5550102"));
        assertEquals(2, searchRoster("Smi").size());
    }

    @Test
    public void rosterSyncStoresAnAgentWhoseUsernameIsNotTheLastHeader()
    {
        EKRosterResponseParser parser = new EKRosterResponseParser(false, database);
        // The reader is set directly before parse; each value in Data goes to the header at the
        // same index, so LAG9 goes to LagId, "Doe,Jane" to Username and the address to email.
        parser.jsonReader = new JsonReader(new StringReader("{\"FieldHeaders\":[\"LagId\",\"Username\",\"email\"],"
                + "\"Adds\":[{\"Data\":[\"LAG9\",\"Doe,Jane\",\"jane@example.com\"]}]}"));
        parser.parse();

        // parse has already stored the row by the time it returns, because it is read back
        // straight away with no wait.
        EKAgent found = database.findAgent("LAG9");
        assertNotNull(found);
        assertEquals("Jane", found.getFirstName());
        assertEquals("Doe", found.getLastName());
        assertEquals("jane@example.com", found.getEmail());
    }

    // The log's own classes read the Robolectric clock, which stands still, so the two lines
    // are written in the same millisecond.
    @Test
    @Config(instrumentedPackages = "supra.framework.db")
    public void twoLogLinesWrittenInTheSameMillisecondAreBothKept()
    {
        database.logInfo("Test", "first line");
        database.logError("Test", "second line");

        ArrayList<String> messages = new ArrayList<>();
        // The checks use contains rather than position, so the order of two entries with the same
        // time is left open.
        for (SPLogEntry entry : database.listDebugLog(0, 100))
        {
            messages.add(entry.getMessage());
        }
        assertTrue(messages.contains("first line"));
        assertTrue(messages.contains("second line"));
    }

    @Test
    public void fullRosterSyncThatFailsInItsAddsKeepsTheRoster() throws Exception
    {
        // This row exists before the sync, so its survival shows that the failed full sync did not
        // clear the roster.
        database.updateObject(EKAgent.class, agent("LAG1", "Smith,Ann", "5550100"));

        // the second row carries one value more than there are headers
        EKRosterResponseParser parser = new EKRosterResponseParser(true, database);
        parser.jsonReader = new JsonReader(new StringReader("{\"FieldHeaders\":[\"LagId\",\"Username\"],"
                + "\"Adds\":[{\"Data\":[\"LAG9\",\"Doe,Jane\"]},{\"Data\":[\"LAG8\",\"Roe,Jim\",\"x\"]}]}"));
        // parse must return without throwing, because nothing here catches an exception from it.
        parser.parse();

        assertNotNull(database.findAgent("LAG1"));
    }

    @Test
    public void migrationFromAnOlderVersionKeepsRows() throws Exception
    {
        int version = database.getDatabaseVersion();
        database.updateObject(EKAgent.class, agent("LAG1", "Smith,Ann", "5550100"));
        // One tracking row, so the migrated table can be checked for exactly one row later.
        database.addRemoteProgrammingTracking(77L, 20481234L, 1700000000L);

        // Turn the file back into the older version: without the columns that came with the
        // current one, and with the older version number.
        Set<Object> newColumns = new HashSet<Object>(new EKTracking().getColumnMap(version).keySet());
        newColumns.removeAll(new EKTracking().getColumnMap(version - 1).keySet());
        // Guards the test itself: if the current version added no tracking column, the loops below
        // would check nothing.
        assertFalse(newColumns.isEmpty());
        for (Object column : newColumns)
        {
            database.execSql("ALTER TABLE ektracking DROP COLUMN " + column);
        }
        // user_version is the SQLite header field that getVersion reads, so the next open sees the
        // older number and runs the upgrade.
        database.execSql("PRAGMA user_version = " + (version - 1));
        // Closing makes the following getReadWriteDatabase open the file again, which is when the
        // migration runs.
        database.closeDatabase();

        // Opening again migrates to the current version.
        assertEquals(version, database.getReadWriteDatabase().getVersion());
        for (Object column : newColumns)
        {
            // Each dropped column has to be back after the upgrade.
            assertTrue(database.doesColumnExist(database.getReadWriteDatabase(), "ektracking", column.toString()));
        }
        // The agent row, the tracking row and the roster's search index all survive the migration.
        assertEquals("5550100", database.findAgent("LAG1").getPhoneNumber());
        assertEquals(1, database.count(EKTracking.class));
        assertEquals(1, searchRoster("Smit").size());
    }

    @NonNull
    private static EKAgent agent(@NonNull String lagId, @NonNull String userName, @NonNull String phone) throws Exception
    {
        // The keys are the enum constant names, and every agent gets the same UpdatedAt of 1234.
        JSONObject json = new JSONObject()
                .put(EKAgent.JsonKeys.LagId.name(), lagId)
                .put(EKAgent.JsonKeys.Username.name(), userName)
                .put(EKAgent.JsonKeys.Phone.name(), phone)
                .put(EKAgent.JsonKeys.UpdatedAt.name(), 1234L);
        EKAgent agent = new EKAgent();
        agent.fillFromJson(json);
        return agent;
    }

    @NonNull
    private ArrayList<EKAgent> searchRoster(@NonNull String name)
    {
        CompletableFuture<ArrayList<EKAgent>> result = new CompletableFuture<>();
        // The page may arrive on any thread; the future carries its result back to the waiting
        // test thread.
        database.queryRoster(new SPQueryPageRequest(), name, page -> result.complete(page.getPageResult()));
        try
        {
            return result.get(10, TimeUnit.SECONDS);
        }
        catch (Exception ex)
        {
            // A timeout, an interrupt or a failure inside the future all end the test here with
            // one message.
            throw new AssertionError("the roster search did not end", ex);
        }
    }
}
