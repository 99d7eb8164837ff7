/*
 * Drives the sync-progress dialog from sync callbacks: each callback updates a cache of the
 * current state, sub-state, byte and record counts and info-source name, then updateVerboseOutput
 * rebuilds the progress text from the whole cache. A count of -1 means unknown and suppresses its
 * part of the text. initView must set launchType before loadUiElements looks up the widgets and
 * writes the header, and done later switches the dialog into its finished layout.
 */
package com.brivono.fs.ekey.ui;

import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.application.IFactory;
import com.brivono.fs.ekey.server.SyncSummary;

public class SyncViewController extends ViewController implements ISyncProgressView
{
	private int launchType;
	
	private int cachedState;
	private int cachedSubState;
	private int cachedBytesReceived;
	private int cachedTotalBytesToReceive;
	private int cachedTotalRecords;
	private int cachedRecordsProcessed;
	private int cachedProcessState;
	private String cachedCurrentInfoSource;
	private TextView headerText;
	private TextView progressText;
	private ImageView doneImage;
	private ProgressBar progressSpinner;
	private Button doneButton;
	
	/**
	 * STATE_PROGRESS shows the spinner; STATE_DONE, set only by done, shows the Done button and
	 * result image instead.
	 */
	private int state = STATE_PROGRESS;
	
	private static final int STATE_PROGRESS = 0;
	private static final int STATE_DONE = 1;
	
	private boolean verboseMode = false;
	
	@Override
	public void stateChanged(int state)
	{
		// A new state invalidates all finer detail: the sub-state goes back to 7 and every count
		// to -1, so values from the previous state are not shown.
		cachedState = state;
		cachedSubState = 7;
		cachedBytesReceived = -1;
		cachedTotalBytesToReceive = -1;
		cachedRecordsProcessed = -1;
		cachedTotalRecords = -1;
		cachedProcessState = -1;
		updateVerboseOutput();
	}

	@Override
	public void done(SyncSummary summary)
	{
		try
		{
			StringBuffer header = new StringBuffer();
			StringBuffer body = new StringBuffer();
			UiTools.getSyncSummaryText(summary, header, body);
			// An exitCode of 0 selects the ok image; any other value selects the error image.
			boolean success = (summary.exitCode == 0);
			state = STATE_DONE;
			updateTextView(headerText, header.toString());
			updateTextView(progressText, body.toString());
			updateImageView(doneImage, success ? R.drawable.ok : R.drawable.error);
			refreshVisibility();
		}
		catch (Exception ex)
		{
			logger.error("done", "", ex);
		}
	}
	
	public SyncViewController(int activityRequest, IFactory factory)
	{
		super(activityRequest, SyncViewActivity.class, factory);
	}
	
	@Override
	public void updateMarketArea()	{}

	public void updateBody(String bodyXml) {}

	public void loadUiElements()
	{
		try
		{
			headerText = (TextView)activity.findViewById(R.id.HeaderText);
			progressText = (TextView)activity.findViewById(R.id.ProgressText);
			doneImage = (ImageView)activity.findViewById(R.id.DoneImage);
			progressSpinner = (ProgressBar)activity.findViewById(R.id.ProgressSpinner);
			doneButton = (Button)activity.findViewById(R.id.DoneButton);
			
			headerText.setText(UiTools.getSyncProgressHeader(launchType));
			progressText.setText(UiTools.COMMON_LABEL_PLEASE_WAIT);
			// The widgets must be looked up before refreshVisibility, which shows or hides them
			// according to state.
			refreshVisibility();
		}
		catch (Exception ex)
		{
			Log.e("eKEY", "Error in loadUiElements", ex);
		}
	}

	
	private void refreshVisibility()
	{
		setVisibility(headerText, true);
		setVisibility(progressText, true);
		setVisibility(progressSpinner, state == STATE_PROGRESS);
		setVisibility(doneButton, state == STATE_DONE);
		setVisibility(doneImage, state == STATE_DONE);
	}
	
	@Override
	public void initView(Object startupParameters)
	{
		state = STATE_PROGRESS;
		cachedBytesReceived = -1;
		cachedTotalBytesToReceive = -1;
		
		// The startup parameter must be an Integer; the cast fails on any other type and unboxing
		// fails on null.
		launchType = ((Integer)startupParameters).intValue();
	}

	@Override
	public void subStateChanged(int state)
	{
		cachedSubState = state;
		updateVerboseOutput();
	}

	private void updateVerboseOutput()
	{
		try
		{
			// While cachedState is 5 the text is the current info-source name over the
			// process-state text, with record counts appended once both are known, e.g.
			// processProgress(40, 200) yields a second line ending in (40 / 200).
			if (cachedState == 5)
			{
				StringBuffer body = new StringBuffer();
				body.append(UiTools.getSyncProcessStateText(cachedProcessState));
				if (cachedRecordsProcessed != -1 && cachedTotalRecords != -1)
				{
					body.append(" (");
					body.append(String.valueOf(cachedRecordsProcessed));
					body.append(" / ");
					body.append(String.valueOf(cachedTotalRecords));
					body.append(")");
				}
				String text = cachedCurrentInfoSource + "\n" + body.toString();
				updateTextView(progressText, text);
			}
			else
			{
				String detail;
				// Byte counts replace the sub-state text only when the sub-state is 3 and both
				// counts are known; otherwise the sub-state text is shown.
				if (cachedSubState == 3 && cachedBytesReceived != -1 && cachedTotalBytesToReceive != -1)
					detail = UiTools.getSyncProgressReceiveText(cachedBytesReceived, cachedTotalBytesToReceive);
				else
					detail = UiTools.getSyncProgressSubStateText(cachedSubState);
				String text = UiTools.getSyncProgressStateText(cachedState) + "\n" + detail;
				
				updateTextView(progressText, text);
			}
		}
		catch (Exception ex)
		{
			logger.error("updateVerboseOutput", "", ex);
		}
	}
	
	@Override
	public void receiveProgress(long bytesReceived, long totalBytesToReceive)
	{
		cachedBytesReceived = (int)bytesReceived;
		cachedTotalBytesToReceive = (int)totalBytesToReceive;
		updateVerboseOutput();
	}

	@Override
	public void processDownloadData(String infoSourceName)
	{
		// Starting a new info source clears every count and the process state so the previous
		// source's progress is not displayed; processDownloadFile and processUploadStatus do the
		// same.
		cachedCurrentInfoSource = infoSourceName;
		cachedBytesReceived = -1;
		cachedTotalBytesToReceive = -1;
		cachedRecordsProcessed = -1;
		cachedTotalRecords = -1;
		cachedProcessState = -1;
		updateVerboseOutput();
	}

	@Override
	public void processDownloadFile(String infoSourceName)
	{
		cachedCurrentInfoSource = infoSourceName;
		cachedBytesReceived = -1;
		cachedTotalBytesToReceive = -1;
		cachedRecordsProcessed = -1;
		cachedTotalRecords = -1;
		cachedProcessState = -1;
		updateVerboseOutput();
	}

	@Override
	public void processUploadStatus(String infoSourceName)
	{
		cachedCurrentInfoSource = infoSourceName;
		cachedBytesReceived = -1;
		cachedTotalBytesToReceive = -1;
		cachedRecordsProcessed = -1;
		cachedTotalRecords = -1;
		cachedProcessState = -1;
		updateVerboseOutput();
	}

	@Override
	public void processStateChanged(int state)
	{
		cachedProcessState = state;
		updateVerboseOutput();
	}

	@Override
	public void processProgress(int recordsProcessed, int totalRecords)
	{
		cachedRecordsProcessed = recordsProcessed;
		cachedTotalRecords = totalRecords;
		updateVerboseOutput();
	}
}
