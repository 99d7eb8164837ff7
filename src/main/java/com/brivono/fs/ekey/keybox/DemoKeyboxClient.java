/*
 * Simulates a keybox session without any Bluetooth link. Connection and discovery do nothing and
 * report success. run steps through states 1 to 5 with fixed sleeps. It then fills sessionSummary
 * from a randomly chosen committed snapshot, or from writeSnapshot for action 3. It finishes in a
 * finally block that posts KEYBOX_CLIENT_ACTION_END.
 */
package com.brivono.fs.ekey.keybox;

import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.IEventListener;
import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.tools.StringTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

public class DemoKeyboxClient extends KeyboxClient {

	/**
	 * No streams exist here: needsToConnect returns false, and connect and discover return 0
	 * without doing anything.
	 */
	protected InputStream getInputStream() throws IOException {
		return null;
	}
	protected OutputStream getOutputStream() throws IOException {
		return null;
	}
	
	
	protected int connect() {
		return 0;
	}

	protected boolean needsToConnect() {
		return false;
	}

	byte[] batteryLevel; 
	public DemoKeyboxClient(IEventListener eventListener, LocalDatabase localDatabase) {
		super(eventListener, localDatabase);
		batteryLevel = StringTools.hexToByte("8400000000000000000000");
	}


	protected int discover() {
		return 0;
	}
	
	public void run() {
		int resultCode = 0;
		Vector snapshots;
		Random r;
		KeyboxSnapshot randomSnapshot;
		int i;
		Calendar now;
		
		now = Calendar.getInstance();
		
		try {
			// Each session starts from cleared cached data and a freshly loaded key configuration.
			clearCachedData();
			localDatabase.getKeyConfig(keyConfig);
			byte[] batteryLevel = StringTools.hexToByte("9700000000000000000000");
			connectionMode = 0;
		
			// Each simulated step runs only while checkInterrupted reports 0; once interrupted,
			// the remaining steps are skipped, but the summary code below still runs.
			if (checkInterrupted(0) == 0) {
				changeState(1);
				Thread.sleep(1000);
			}
			
			if (checkInterrupted(0) == 0) {
				changeState(2);
				Thread.sleep(1000);
			}
			
			if (checkInterrupted(0) == 0) {
				changeState(3);
				Thread.sleep(1000);
			}
			
			if (checkInterrupted(0) == 0) {
				changeState(4);
				Thread.sleep(3000);
			}
			
			snapshots = localDatabase.getCommittedKeyboxSnapshots();
			// Seeded with the clock; nextInt(size) yields an index from 0 to size - 1.
			r = new Random(System.currentTimeMillis());
			// For actions other than 3, an empty snapshot list makes nextInt throw; the catch prints
			// the exception, and finally posts the summary with UNHANDLED_ERROR.
			randomSnapshot = null;
			if (currentAction != 3) {
				i = r.nextInt(snapshots.size());
				randomSnapshot = (KeyboxSnapshot)snapshots.elementAt(i);
			}
			
			sessionSummary.exitCode = 0;
			sessionSummary.action = currentAction;
			// Calendar.MONTH is zero-based, hence the + 1: March comes back as 2 and is stored as
			// 3.
			sessionSummary.time.set(now.get(Calendar.YEAR), 
					now.get(Calendar.MONTH)+1, 
					now.get(Calendar.DAY_OF_MONTH),
					now.get(Calendar.HOUR_OF_DAY),
					now.get(Calendar.MINUTE));
			
			// rawBatteryStatus must be at least as long as the decoded array, or arraycopy throws
			// and the catch reports UNHANDLED_ERROR.
			System.arraycopy(batteryLevel, 0, sessionSummary.rawBatteryStatus, 0, batteryLevel.length);
			sessionSummary.familyCode = 0;
			sessionSummary.productCode = 0;
			sessionSummary.firmwareVersion = 0;
			sessionSummary.snapshot.copySessionData(sessionSummary);
			
			// Only actions 0 to 4 set a serial number; any other action keeps the defaults set
			// above. Action 0 differs from actions 1, 2 and 4 only by its eFlags override.
			switch (currentAction) {
			case 0:
			case 1:
			case 2:
			case 4:
				sessionSummary.serialNumber = randomSnapshot.serialNumber;
				sessionSummary.showingsRead = localDatabase.getAllKeyboxActivity(randomSnapshot.serialNumber).size();
				sessionSummary.snapshot.copy(randomSnapshot);
				if (currentAction == 0) {
					sessionSummary.snapshot.eFlags = 2;
				}
				break;

			case 3:
				sessionSummary.serialNumber = writeSnapshot.serialNumber;
				sessionSummary.snapshot.copy(writeSnapshot);
				// Action 3 needs a non-null writeSnapshot and stores it in the database here; with
				// addSnapshotToInventory set, the summary snapshot is stored again in the finally
				// block.
				localDatabase.updateKeybox(writeSnapshot);
				break;
			}
			
			sessionSummary.executeSessionTime = System.currentTimeMillis();
			
			if (checkInterrupted(0) == 0) {
				changeState(5);
				Thread.sleep(500);
			}
			sessionSummary.endSessionTime = System.currentTimeMillis();
			
		} catch (Exception e){
			System.out.println(e.toString());
			resultCode = KBErrorCode.UNHANDLED_ERROR;
		} finally {
			// State 6 is reached only when not interrupted and nothing was thrown; event KEYBOX_CLIENT_ACTION_END
			// is posted either way, after user inputs are cleared.
			resultCode = checkInterrupted(resultCode);

			if (resultCode == 0) {
				changeState(6);
			}

			// currentState returns to 0 directly, without a changeState call.
			currentState = 0;
			sessionSummary.disconnectTime = System.currentTimeMillis();
			sessionSummary.action = currentAction;
			sessionSummary.exitCode = resultCode;
			sessionSummary.lastCommandId = commandId;

			sessionSummary.endTime = System.currentTimeMillis();

			if (addSnapshotToInventory) {
				localDatabase.updateKeybox(sessionSummary.snapshot);
			}

			// Inputs are cleared and actionRunning is reset before the end event is posted, so a
			// listener reacting to it sees no action running. The flag is written under this
			// object's monitor.
			clearUserInputs();
			synchronized (this) {
				actionRunning = false;
			}
			postEvent(new Event(EventCode.KEYBOX_CLIENT_ACTION_END, sessionSummary));
		}
	}

}
