/*
 * Pages through a Vector of records in a table view and steps through single records in a detail
 * view, reacting to event codes given at construction. activateTable or refreshTableView(Vector,
 * int) stores the data, resets both positions to 0 and redraws the first page. The page start and
 * record index it shares move only when the matching event finds a neighbour in range. When the
 * table view reports END_INIT_VIEW with a jump index other than -1, an activate-record event is
 * posted to open the detail view at that record. Subclasses reshape what each view receives by
 * overriding getTableViewInitArgs and getDetailViewInitArgs.
 */
package com.brivono.fs.ekey.application;

import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.ui.IView;

import java.util.Vector;

public class TableController extends Controller
{
	/**
	 * Index of the first record on the shown page; it starts at 0 and moves only in steps of
	 * maxRecordsPerPage, so it stays a multiple of it.
	 */
	protected int currentPageStartIndex;
	protected int currentRecordIndex;
	
	/**
	 * Record to open once the table view is ready; -1 means no jump.
	 */
	protected int jumpToIndex;
	
	// data collections
	protected Vector tableData;		// vector of objects

	// constraints
	protected int maxRecordsPerPage;
	
	// event codes
	protected final int nextPageEventCode;
	/**
	 * The handleEvent chain compares against these in order, so if two codes are equal the earlier
	 * branch wins.
	 */
	protected final int prevPageEventCode;
	protected final int nextRecordEventCode;
	protected final int prevRecordEventCode;
	protected final int activateRecordEventCode;
	
	protected final IView tableView;
	protected final IView detailView;

	public TableController(
		IFactory factory,
		int maxRecordsPerPage,
		int nextPageEventCode,
		int prevPageEventCode,
		int nextRecordEventCode,
		int prevRecordEventCode,
		int activateRecordEventCode,
		IView tableView,
		IView detailView)
	{
		super(factory);
		
		this.maxRecordsPerPage = maxRecordsPerPage;
		this.nextPageEventCode = nextPageEventCode;
		this.prevPageEventCode = prevPageEventCode;
		this.nextRecordEventCode = nextRecordEventCode;
		this.prevRecordEventCode = prevRecordEventCode;
		this.activateRecordEventCode = activateRecordEventCode;
		this.tableView = tableView;
		this.detailView = detailView;
		
		// Replaces the inherited view list with exactly these two views, table first.
		views.removeAllElements();
		views.addElement(tableView);
		views.addElement(detailView);
	}
	
	public boolean handleEvent(Event event)
	{
		final int eventCode = event.eventCode;
		
		boolean handled;
		
		if(eventCode == nextPageEventCode)
		{
			// With 10 per page and 25 records, start 20 gives 30, which is not below 25, so the
			// page stays; the event still counts as handled.
			int nextStartIndex = currentPageStartIndex + this.maxRecordsPerPage;
			if(nextStartIndex < tableData.size())
			{
				currentPageStartIndex = nextStartIndex;
				refreshTableView();
			}
			
			handled = true;
		}
		else if(eventCode == prevPageEventCode)
		{
			// From start 0 this gives -10, so the first page stays put.
			int nextStartIndex = currentPageStartIndex - this.maxRecordsPerPage;
			if(nextStartIndex >= 0)
			{
				currentPageStartIndex = nextStartIndex;
				refreshTableView();
			}
			
			handled = true;
		}
		else if(eventCode == activateRecordEventCode)
		{
			// The index comes from the event as given; refreshDetailView reads that element
			// directly.
			currentRecordIndex = event.getIntArgs();
			refreshDetailView();
			
			handled = true;
		}
		else if(eventCode == nextRecordEventCode)
		{
			// Stops at the last record; with 3 records, index 2 stays 2.
			int nextRecordIndex = currentRecordIndex + 1;
			if(nextRecordIndex < tableData.size())
			{
				currentRecordIndex = nextRecordIndex;
				refreshDetailView();
			}
			
			handled = true;
		}
		else if(eventCode == prevRecordEventCode)
		{
			int nextRecordIndex = currentRecordIndex - 1;
			if(nextRecordIndex >= 0)
			{
				currentRecordIndex = nextRecordIndex;
				refreshDetailView();
			}
			
			handled = true;
		}
		else
		{
			// once the table view reports in, jump to the requested record
			if(eventCode == EventCode.END_INIT_VIEW)
			{
				// For these codes the event argument is the view that sent it.
				IView view = (IView)event.eventArgs;
				if(view.equals(tableView) && jumpToIndex != -1)
				{
					// The jump goes out as an event carrying the activate-record code and an
					// Integer index rather than calling refreshDetailView here.
					eventListener.postEvent(
							new Event(
									activateRecordEventCode,
									new Integer(jumpToIndex)));
				}
			}

			// closing the table view deactivates this controller
			if(eventCode == EventCode.VIEW_DONE)
			{
				IView view = (IView)event.eventArgs;
				// Only closing the table view deactivates; either view's VIEW_DONE still reaches
				// the base class afterwards.
				if(view.equals(tableView))
				{
					deactivate();
				}
				
				handled = super.handleEvent(event);
			}
			else
			{
				handled = super.handleEvent(event);
			}
		}
		
		return handled;
	}
	
	/**
	 * Fields are set before activate() so that redrawing reads the new data from page 0.
	 */
	public void activateTable(
		Vector tableData, int jumpToIndex)
	{
		currentPageStartIndex = 0;
		currentRecordIndex = 0;
		this.tableData = tableData;
		this.jumpToIndex = jumpToIndex;
		
		activate();
	}
	
	/**
	 * Same reset as activateTable, but redraws without activating.
	 */
	public void refreshTableView(
		Vector tableData, int jumpToIndex)
	{
		currentPageStartIndex = 0;
		currentRecordIndex = 0;
		this.tableData = tableData;
		this.jumpToIndex = jumpToIndex;
		
		refreshTableView();
	}
	
	protected void refreshTableView()
	{
		// build content
		Vector page = new Vector();
		int count = tableData.size();
		// Copies at most one page: start 20, 10 per page, 25 records gives elements 20 to 24.
		for(int i=currentPageStartIndex; i<currentPageStartIndex + maxRecordsPerPage && i<count; i++)
			page.addElement(tableData.elementAt(i));
		
		// view args
		final boolean enablePreviousButton = currentPageStartIndex - maxRecordsPerPage >= 0;
		// These flags follow the same tests handleEvent uses, so an enabled button always matches
		// an event that will move.
		final boolean enableNextButton = currentPageStartIndex + maxRecordsPerPage < count;
		// Views receive {start, total}, {previous enabled, next enabled}, then the page payload.
		final Object [] args =
			new Object [] {
				new int [] { currentPageStartIndex, count },
				new boolean [] { enablePreviousButton, enableNextButton },
				getTableViewInitArgs(page) };
		
		tableView.beginInitView(args);
	}
	
	protected Object getTableViewInitArgs(Vector page)
	{
		// Default payload is the page Vector unchanged.
		return page; 
	}
	
	public void showDetailView(int index)
	{
		currentRecordIndex = index;
		
		refreshDetailView();
	}
	
	protected void refreshDetailView()
	{
		// calculate record position
		int count = tableData.size();
		
		final Object record = tableData.elementAt(currentRecordIndex);
		// Record 0 of 3 gives previous false and next true.
		final boolean enablePreviousButton = currentRecordIndex > 0;
		final boolean enableNextButton = currentRecordIndex < tableData.size() - 1;
		final Object[] args =
			new Object [] {
				new int[] { currentRecordIndex, count },
				new boolean[] { enablePreviousButton, enableNextButton },
				getDetailViewInitArgs(record) };

		detailView.beginInitView(args);
	}
	
	protected Object getDetailViewInitArgs(Object record)
	{
		return record;
	}
	
	protected void handleActivated()
	{
		// Draws from the current page start.
		refreshTableView();
	}
	
	protected void handleDeactivated()
	{
	}

	public void hideDetailView()
	{
		// Only hides the detail view; currentRecordIndex keeps its value.
		detailView.hideView();
	}
}
