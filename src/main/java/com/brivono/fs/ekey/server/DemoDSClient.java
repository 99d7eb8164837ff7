/*
 * Simulates a sync with no network I/O. connect, send, receive and receiveAndParse all return
 * SUCCESS at once, and run() steps through states 0, 1, 2 and 4 over about seven seconds. It then
 * records a successful sync in the local database and posts the completion event.
 */
package com.brivono.fs.ekey.server;

import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.IEventListener;
import com.brivono.fs.ekey.database.LocalDatabase;

public class DemoDSClient extends DSClient
{
    public DemoDSClient(IEventListener eventRecipient, LocalDatabase localDatabase)
    {
        super(eventRecipient, localDatabase);
    }

    @Override
    protected int receiveAndParse(int connectionsRemaining)
    {
        return DSErrorCode.SUCCESS;
    }

    @Override
    public int connect()
    {
        return DSErrorCode.SUCCESS;
    }

    @Override
    public void disconnect()
    {
    }

    @Override
    public int send()
    {
        return DSErrorCode.SUCCESS;
    }

    @Override
    public int receive()
    {
        return DSErrorCode.SUCCESS;
    }

    @Override
    public void run()
    {
        try
        {
            // The pauses are 1, 1, 3 and 2 seconds; state 3 is never entered on this path.
            changeState(0);
            Thread.sleep(1000L);
            changeState(1);
            Thread.sleep(1000L);
            changeState(2);
            Thread.sleep(3000L);
            changeState(4);
            Thread.sleep(2000L);
        }
        catch(Exception e)
        {
            // An interrupted demo still finishes normally below
        }
        finally
        {
            // Also reached after an interruption, so the log always shows SUCCESS and launch type
            // 0, and the end time marks when run() stopped.
            syncSummary.exitCode = DSErrorCode.SUCCESS;
            syncSummary.launchType = 0;
            syncSummary.endTime = System.currentTimeMillis();
         	localDatabase.addSyncLogEntry(syncSummary);
            postEvent(new Event(EventCode.SYNC_CLIENT_SYNC_COMPLETE, syncSummary));
            // Assigned directly, after the SYNC_CLIENT_SYNC_COMPLETE event is posted, instead of through changeState().
            currentState = 6;
            currentSubState = 7;
        }
    }
}
