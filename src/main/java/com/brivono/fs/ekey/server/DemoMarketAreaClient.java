/*
 * Simulates a market-area refresh or change with no network traffic. Both public entry points
 * start a new thread on run(), which walks through states 1, 0, 2, 3, 4 and 5. It then logs a
 * successful summary holding the stored market area and posts the completion event; currentAction
 * tells the summary which entry point started the run.
 */
package com.brivono.fs.ekey.server;

import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.IEventListener;
import com.brivono.fs.ekey.core.MarketArea;
import com.brivono.fs.ekey.database.LocalDatabase;

public class DemoMarketAreaClient extends MarketAreaClient
{
    /**
     * Set to 0 by refreshMarketArea() and to 1 by requestMarketAreaChange(); run() copies it into
     * summary.action when it finishes.
     */
    protected int currentAction = 0;

    public DemoMarketAreaClient(IEventListener eventRecipient, LocalDatabase localDatabase)
    {
        super(eventRecipient, localDatabase);
    }
    
    @Override
    protected void clearCachedData() 
    {}

    @Override
    protected int connect() 
    {
        return DSErrorCode.SUCCESS;
    }

    @Override
    protected void disconnect() 
    {}

    @Override
    protected int send() 
    {
        return DSErrorCode.SUCCESS;
    }

    @Override
    protected int receive() 
    {
        return DSErrorCode.SUCCESS;
    }

    @Override
    public void run()
    {
        try
        {
            // The pauses add up to 8.5 seconds: 0.5, 1, 1, 3, 2 and 1.
            changeState(1);
            Thread.sleep(500L);
            changeState(0);
            Thread.sleep(1000L);
            changeState(2);
            Thread.sleep(1000L);
            changeState(3);
            Thread.sleep(3000L);
            changeState(4);
            Thread.sleep(2000L);
            changeState(5);
            Thread.sleep(1000L);
        }
        catch(Exception e)
        {
            // An interrupted demo still finishes normally below
        }
        finally
        {
            summary.exitCode = DSErrorCode.SUCCESS;
            summary.action = currentAction;
            summary.endTime = System.currentTimeMillis();
            // The logged market area is whatever localDatabase already holds, read into a fresh
            // object, since no requested change is ever applied.
            summary.marketArea = new MarketArea();
            localDatabase.getMarketArea(summary.marketArea);
         	localDatabase.addMarketAreaLogEntry(summary);
            postEvent(new Event(EventCode.CONFIG_MARKET_AREA_COMPLETE, summary));
            // Set directly after the CONFIG_MARKET_AREA_COMPLETE event is posted, instead of through changeState().
            currentState = 7;
        }
    }

    @Override
    public void refreshMarketArea()
    {
        currentAction = 0;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * pinCode, appendListings and newMarketArea are not read; the only difference from a refresh
     * is the action code.
     */
    @Override
    public void requestMarketAreaChange(String pinCode, boolean appendListings, MarketArea newMarketArea)
    {
        currentAction = 1;
        thread = new Thread(this);
        thread.start();
    }
}
