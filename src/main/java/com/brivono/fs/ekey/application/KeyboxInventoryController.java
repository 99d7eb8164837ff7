/*
 * Runs the keybox inventory screen: a paged table of keybox snapshots read from the local
 * database, a snapshot detail view, a separate controller for keybox activity tables, and yes/no
 * prompts shown through one shared message view. Events from these views come into handleEvent.
 * Each destructive action first stores its target in a pending field, then shows a prompt under
 * one of the private dialog IDs, and acts only when the matching MESSAGE_VIEW_COMMAND carries
 * COMMAND_YES. Keybox reads and writes go to the keybox controller. Its success event refreshes
 * the inventory and may reopen a snapshot or the activity list. load must run before any event
 * arrives, since it assigns the collaborators that the handlers use.
 */
package com.brivono.fs.ekey.application;

import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.KeyboxActivity;
import com.brivono.fs.ekey.keybox.KeyboxSessionSummary;
import com.brivono.fs.ekey.keybox.KeyboxSnapshot;
import com.brivono.fs.ekey.tools.DeviceTools;
import com.brivono.fs.ekey.ui.IKeyboxSnapshotView;
import com.brivono.fs.ekey.ui.IMessageView;
import com.brivono.fs.ekey.ui.IView;
import com.brivono.fs.ekey.ui.UiTools;

import java.util.Vector;

/**
 * The private dialog IDs passed to messageView.init come back as the second Integer of a
 * MESSAGE_VIEW_COMMAND event, and that is the only way handleEvent can tell which prompt was
 * answered, so they must stay distinct.
 */
public class KeyboxInventoryController extends TableController
{
	/** Confirm Keybox delete event ID */
	private static final int CONFIRM_DELETE_ID = 0x100;
	
	/** Show confirm undo dialog ID */
	private static final int CONFIRM_UNDO_ID = 0x101;
	
	/** Show confirm done dialog ID */
	private static final int CONFIRM_DONE_ID = 0x102;
	
	/** Show confirm delete single showing dialog ID */
	private static final int CONFIRM_DELETE_SHOWING_ID = 0x103;
	
	/** Show confirm delete all_showings dialog ID */
	private static final int CONFIRM_DELETE_ALL_SHOWINGS_ID = 0x104;

	/** Confirm OK dialog ID */
	private static final int OK_MESSAGE_ID = 0x105;
	
	/** Keybox Snapshot View controller */
	private IKeyboxSnapshotView snapshotView;
	
	/** Table Controller for Keybox Activity data */
	private KeyboxActivityController keyboxActivityTableController;
	
	/** Keybox Controller */
	private KeyboxController keyboxController;
	
	/** Message Confirm Dialog View */
	private IMessageView messageView;
	
	/** Edit Shackle View */
	private IView editShackleView;
	
	/** The Keybox record ID to delete if user confirms */
	private long keyboxToDelete = 0; 
	
	/** The Keybox record ID to show after activation if possible */
	private long keyboxToShowAfterActivate;
	
	/** The Keybox record ID to delete all showings if user confirms */
	private long keyboxToDeleteAllShowings;
	
	/** The Activity record to delete if user confirms */
	private KeyboxActivity showingToDelete;
	
	/**
	 * Constructor
	 * @param theFactory Controller Factory
	 */
	public KeyboxInventoryController(IFactory theFactory)
	{
		// The snapshot view, passed last, is the detail view that load later casts to
		// IKeyboxSnapshotView. The numeric arguments go to the base class unchanged.
		super(
				theFactory,
				DeviceTools.getMaxRecordsPerPage(),
				67590,
				67591,
				67592,
				67593,
				67589,
				theFactory.getKeyboxInventoryView(),
				theFactory.getKeyboxSnapshotView());
	}

	/**
	 * {@inheritDoc}
	 */
	public void load() {
		// The base setup runs first because the cast of detailView and the views.addElement calls
		// below use state inherited from TableController.
		super.load();
		
		keyboxController = factory.getKeyboxController();
		keyboxController.load();

		// Each load builds a new activity controller and loads it at once, so that activateTable
		// can be called on it from handleEvent.
		keyboxActivityTableController = new KeyboxActivityController(factory);
		keyboxActivityTableController.load();
		
		// This cast works only if the factory's snapshot view implements IKeyboxSnapshotView.
		// Otherwise load throws ClassCastException.
		snapshotView = (IKeyboxSnapshotView)detailView;
		
		messageView = this.factory.getMessageView();
		editShackleView = this.factory.getEditShackleView();
		views.addElement(messageView);
		views.addElement(editShackleView);
	}

	/**
	 * Reloads the whole inventory and redraws the table. -1 is the same value handleActivated uses
	 * when no snapshot should be opened.
	 */
	private void refreshInventory()
	{
		Vector inventory = localDatabase.getKeyboxInventory();
		refreshTableView(inventory, -1);	
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected void handleActivated()
	{
		//reset pending delete state
		keyboxToDelete = 0;
		showingToDelete = null;
		keyboxToDeleteAllShowings = 0;

		// Example: viewSnapshot(5001) stores 5001, and if that serial is at position 3 of the
		// inventory, the table opens with row 3 shown. If the serial is absent, findKeyboxIndex
		// gives -1.
		Vector inventory = localDatabase.getKeyboxInventory();
		int indexToActivate = -1;
		if (keyboxToShowAfterActivate != -1)
		{
			indexToActivate = findKeyboxIndex(inventory, keyboxToShowAfterActivate);
		}
		
		refreshTableView(inventory, indexToActivate);
		// Cleared after use, so that a later activation that does not come from viewSnapshot does
		// not reopen the same snapshot.
		keyboxToShowAfterActivate = -1;
	}

	/**
	 * {@inheritDoc}
	 */
	protected void handleDeactivated() 
	{
		//do nothing
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean handleEvent(Event theEvent) 
	{
		// Starts as true. It becomes false only for an unknown dialog ID, or when the base class
		// declines an event.
		boolean handled = true;
		switch(theEvent.eventCode)
		{
			case EventCode.KEYBOX_INVENTORY_ADD_KEYBOX:
				keyboxController.readKeybox();
				break;
			case EventCode.KEYBOX_INVENTORY_READ_ACTIVITY:
				keyboxController.readShowings();
				break;
			case EventCode.KEYBOX_SNAPSHOT_DELETE:
				// The ID is kept in a field because the user's answer arrives later as a separate
				// MESSAGE_VIEW_COMMAND event.
				keyboxToDelete = theEvent.getLongArgs();
				String message = UiTools.getDeleteKeyboxPrompt(keyboxToDelete);
				messageView.init(CONFIRM_DELETE_ID, IMessageView.ICON_QUESTION, IMessageView.TYPE_YES_NO, "", message, "", false);
				messageView.showView();				
				break;
			case EventCode.KEYBOX_SNAPSHOT_PROGRAM:
				KeyboxSnapshot snapshot = (KeyboxSnapshot)theEvent.eventArgs;
				keyboxController.writeKeybox(snapshot);
				break;
			case EventCode.KEYBOX_SNAPSHOT_UNDO:
				messageView.init(CONFIRM_UNDO_ID, IMessageView.ICON_QUESTION, IMessageView.TYPE_YES_NO,
					"", UiTools.KEYBOX_SNAPSHOT_UNDO_PROMPT, "", false);
				messageView.showView();				
				break;
			case EventCode.KEYBOX_SNAPSHOT_EDIT_SHACKLE:
				editShackleView.initView(null);
				editShackleView.showView();
				break;
			case EventCode.KEYBOX_ACTIVITY_SUMMARY_DELETE_ALL:
				keyboxToDeleteAllShowings = theEvent.getLongArgs();
				messageView.init(
					CONFIRM_DELETE_ALL_SHOWINGS_ID,
					IMessageView.ICON_QUESTION,
					IMessageView.TYPE_YES_NO, "",
					UiTools.KEYBOX_ACTIVITY_LIST_DELETE_ALL_PROMPT,
					"", false);
				messageView.showView();				
				break;
			case EventCode.KEYBOX_ACTIVITY_SUMMARY_DELETE:
				// The whole record is kept, so that after it is deleted its keyboxSerialNumber can
				// reload the rest of that keybox's activity.
				showingToDelete = (KeyboxActivity)theEvent.eventArgs;
				messageView.init(CONFIRM_DELETE_SHOWING_ID, IMessageView.ICON_QUESTION, IMessageView.TYPE_YES_NO,
					"", UiTools.KEYBOX_ACTIVITY_LIST_DELETE_PROMPT, "", false);
				messageView.showView();				
				break;
			case EventCode.KEYBOX_SNAPSHOT_DONE:
				// True means the snapshot has unsaved edits, so closing needs a confirmation that
				// discards them. Otherwise the view closes at once.
				boolean hasPendingEdits = theEvent.getBooleanArgs();
				if (hasPendingEdits)
				{
					messageView.init(CONFIRM_DONE_ID, IMessageView.ICON_QUESTION, IMessageView.TYPE_YES_NO,
						"", UiTools.KEYBOX_SNAPSHOT_DONE_PROMPT, "", false);
					messageView.showView();				
				}
				else
				{
					snapshotView.hideView();
				}
				break;
			case EventCode.KEYBOX_INVENTORY_REVIEW_ACTIVITY:
			case EventCode.KEYBOX_SNAPSHOT_VIEW_ACTIVITY:
				long serialNumber = theEvent.getLongArgs();
				// A null or empty result shows an info message in place of an empty activity
				// table.
				Vector activities = localDatabase.getKeyboxActivity(serialNumber);
				if ((activities != null) && (activities.size() > 0))
				{
					keyboxActivityTableController.setKeyboxSerialNumber(serialNumber);
					keyboxActivityTableController.activateTable(activities, -1);
				}
				else
				{
					messageView.init(OK_MESSAGE_ID, IMessageView.ICON_INFO, IMessageView.TYPE_OK, "", UiTools.KEYBOX_NO_KEYBOX_ACTIVITY_AVAILABLE, "", false);
					messageView.showView();
				}
				break;
			case EventCode.KEYBOX_ACTIVITY_SUMMARY_DONE:
				long serialNo = theEvent.getLongArgs();
				// Activity stored for a keybox that is not in the inventory is dropped when its
				// summary closes. Activity of inventoried keyboxes is kept.
				if (!localDatabase.isKeyboxInInventory(serialNo))
				{
					localDatabase.deleteKeyboxActivity(serialNo);
				}

				keyboxActivityTableController.deactivate();
				break;
			case EventCode.MESSAGE_VIEW_COMMAND:
			{
				// The message view sends the command in args[0] and its dialog ID in args[1].
				Integer[] args = (Integer[])theEvent.eventArgs;
				int command = args[0].intValue();
				int viewId = args[1].intValue();
				
				switch (viewId)
				{
					case CONFIRM_DELETE_ID:
						// In every prompt, only COMMAND_YES carries out the pending action. Any
						// other command just closes the dialog.
						if (command == IMessageView.COMMAND_YES)
						{
							// The snapshot view is hidden after the refresh because it was showing
							// the keybox that has just been deleted.
							localDatabase.deleteKeybox(keyboxToDelete);
							refreshInventory();
							snapshotView.hideView();
						}
						messageView.hideView();
						break;
					case CONFIRM_DONE_ID:
						if (command == IMessageView.COMMAND_YES)
						{
							// Done with pending edits: a yes discards the edits before the
							// snapshot closes.
							snapshotView.undoChanges();
							snapshotView.hideView();
						}
						messageView.hideView();
						break;
					case CONFIRM_DELETE_SHOWING_ID:
						if (command == IMessageView.COMMAND_YES)
						{
							// The detail view that showed the deleted record is hidden. The table
							// is rebuilt from that keybox's remaining records, which may now be
							// empty.
							localDatabase.deleteKeyboxActivity(showingToDelete);
							Vector activityRecords = localDatabase.getKeyboxActivity(showingToDelete.keyboxSerialNumber);
							keyboxActivityTableController.hideDetailView();
							keyboxActivityTableController.activateTable(activityRecords, -1);
						}
						messageView.hideView();
						break;
					case CONFIRM_DELETE_ALL_SHOWINGS_ID:
						if (command == IMessageView.COMMAND_YES)
						{
							// Removes all activity for the keybox by serial number and closes the
							// activity table.
							localDatabase.deleteKeyboxActivity(keyboxToDeleteAllShowings);
							keyboxActivityTableController.deactivate();
						}
						messageView.hideView();
						break;
					case CONFIRM_UNDO_ID:
						if (command == IMessageView.COMMAND_YES)
						{
							snapshotView.undoChanges();
						}
						messageView.hideView();
						break;
					case OK_MESSAGE_ID:
						messageView.hideView();
						break;
					default:
						// An unknown dialog ID is reported as unhandled and is not passed to the
						// base class.
						handled = false;
				}
				break;
			}
				
				case EventCode.EDIT_SHACKLE_CODE_OK:
					String code = (String)theEvent.eventArgs;
					// The code confirmed in the edit dialog goes into the snapshot view before the
					// dialog closes.
					snapshotView.setShackleCode(code);
					editShackleView.hideView();
					break;
				case EventCode.EDIT_SHACKLE_CODE_CANCEL:
					editShackleView.hideView();
					break;
				case EventCode.KEYBOX_CONTROLLER_DEACTIVATED_SUCCESS:
					// The table is refreshed before any row lookup, so that it reflects the
					// changes the keybox session made.
					refreshInventory();
					KeyboxSessionSummary summary = (KeyboxSessionSummary)theEvent.eventArgs;
					switch(summary.action)
					{
					case 2:
						int indexToActivate = findKeyboxIndex(tableData, summary.snapshot.serialNumber);
						this.showDetailView(indexToActivate);
						break;						
					case 3:
						indexToActivate = findKeyboxIndex(tableData, summary.snapshot.serialNumber);
						this.showDetailView(indexToActivate);
						break;
					case 4:
						// Posts the same event the snapshot view sends to open the activity list.
						// The list opens if records exist; otherwise the info message is shown.
						eventListener.postEvent(new Event(EventCode.KEYBOX_SNAPSHOT_VIEW_ACTIVITY, new Long(summary.serialNumber)));
						break;
					default:
						break;
					}
					break;
				case EventCode.KEYBOX_CONTROLLER_DEACTIVATED_CANCEL_RETRY:
				// The cancel outcomes are consumed with no action.
				case EventCode.KEYBOX_CONTROLLER_DEACTIVATED_CANCEL_ENTER_CODE:
					break;
				default:
					handled =  super.handleEvent(theEvent);
					break;
		}
		return handled;
	}

	/**
	 * Tells this controller to show a particular Keybox's snapshot on activation
	 * @param keyboxSerialNumber Keybox
	 */
	public void viewSnapshot(long keyboxSerialNumber)
	{
		this.keyboxToShowAfterActivate = keyboxSerialNumber;
		// The serial number must be stored before activate, because handleActivated reads it.
		this.activate();
	}

	/**
	 * Finds the index of a specific keybox serial number within a database record list
	 * @param records Keybox Records
	 * @param keyboxSerialNumber Keybox serial number
	 * @return index of the Keybox in the list, or -1 if it does not exist
	 */
	protected int findKeyboxIndex(Vector records, long keyboxSerialNumber)
	{
		int index = -1;
		int count = records.size();
		
		// A linear scan that stops at the first match. Example: serials [10, 20, 20] searched for
		// 20 give 1. An empty vector gives -1. Every element must be a KeyboxSnapshot, or the cast
		// throws.
		for (int i = 0; i < count && index == -1; i++)
		{
			KeyboxSnapshot tmp = (KeyboxSnapshot)records.elementAt(i);
			if (tmp.serialNumber == keyboxSerialNumber)
			{
				index = i;
			}
		}
		
		return index;
	}
}
