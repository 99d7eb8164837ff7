package com.brivono.fs.ekey.heartbeat;

import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.IEventListener;
import com.brivono.fs.ekey.database.LocalDatabase;

import java.util.Random;

/**
 * Emulates the execution of a heartbeat transaction without interacting with a live server.
 * 
 */

public class DemoHeartbeatClient extends HeartbeatClient
{
	public DemoHeartbeatClient(IEventListener iel, LocalDatabase ekeyDb)
	{
		super(iel, ekeyDb);
	}
	
	@Override
	public int connect(String serverUrl)
	{
		return (HBErrorCode.SUCCESS);
	}
	
	@Override
	public void disconnect()
	{
	}
	
	@Override
	public int receive()
	{
		return (HBErrorCode.SUCCESS);
	}
	
	/**
	 * Replaces the network run with three states one second apart. The summary always reports
	 * SUCCESS, even when a sleep is interrupted.
	 */
	@Override
	public void run()
	{
		try
		{
			// Emulate the major phases of processing.
			changeState(1);
			Thread.sleep(1000L);
			
			changeState(2);
			Thread.sleep(1000L);
			
			changeState(3);
			Thread.sleep(1000L);
		}
		catch (Exception e)
		{
		}
		finally
		{
			changeState(4);
			
			// Always populate the summary data.
			summary.endTime = System.currentTimeMillis();
			summary.exitCode = HBErrorCode.SUCCESS;
	
			summary.showingNotificationCount = 0;
			summary.messagesCount = 0;
			summary.loggingLevel = -1;
			summary.suspendStatusCheck = 10;
			summary.statusFlags = 0;
			
			// Randomly emulate a pending notification.
			Random r = new Random();
			// nextInt(3) yields 0, 1 or 2, so about one run in three shows a pending notification.
			if (r.nextInt(3) == 0)
			{
				summary.showingNotificationCount = 1;
			}
				
			changeState(0);
			postEvent(new Event(EventCode.HEARTBEAT_CLIENT_UPDATE_COMPLETE, summary));
		}
	}
}
