/*
 * Drives the sync dialog's widgets from progress callbacks. initView records the requested action
 * and resets to the progress state. stateChanged and receiveProgress cache the latest sub-state
 * and byte counts and rewrite the progress text. done switches to the done state, shows the
 * outcome text and icon, and picks which buttons appear. The widget fields are set by
 * loadUiElements, which the activity calls after setting its layout.
 */
package com.brivono.fs.ekey.ui;

import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.application.IFactory;
import com.brivono.fs.ekey.server.MarketAreaSummary;

public class MarketAreaSyncViewController extends ViewController implements IMarketAreaProgressView {

	/**
	 * state goes only from progress to done in this class and decides spinner versus done widgets
	 * in refreshVisibility.
	 */
	private static final int STATE_PROGRESS = 0;
	private static final int STATE_DONE = 1;
	private int state = STATE_PROGRESS; // TODO: move constant state values to
										// MA progress view interface

	private TextView headerText;
	private TextView progressText;
	private ImageView doneImage;
	private ProgressBar progressSpinner;
	private Button doneButton;
	private Button yesButton;
	private Button noButton;

	/**
	 * Cached so the progress text can be rebuilt from either callback; -1 marks a byte count not
	 * yet known.
	 */
	private int cachedState;
	private int cachedBytesReceived;
	private int cachedTotalBytesToReceive;

	protected int action;

	public MarketAreaSyncViewController(int code, IFactory factory) {
		super(code, MarketAreaSyncViewActivity.class, factory);
	}

	public void loadUiElements() {
		try {
			headerText = (TextView) activity.findViewById(R.id.HeaderText);
			progressText = (TextView) activity.findViewById(R.id.ProgressText);
			doneImage = (ImageView) activity.findViewById(R.id.DoneImage);
			progressSpinner = (ProgressBar) activity.findViewById(R.id.ProgressSpinner);
			doneButton = (Button) activity.findViewById(R.id.DoneButton);
			yesButton = (Button) activity.findViewById(R.id.YesButton);
			noButton = (Button) activity.findViewById(R.id.NoButton);

			// The header depends on the action set in initView, so initView must run first.
			headerText.setText(UiTools.getConfigMarketAreaContext(action));
			progressText.setText(UiTools.COMMON_LABEL_PLEASE_WAIT);
			refreshVisibility();
		} catch (Exception ex) {
			Log.e("eKEY", "Error in loadUiElements", ex);
		}
	}

	private void refreshVisibility() {
		setVisibility(headerText, true);
		setVisibility(progressText, true);
		setVisibility(progressSpinner, (state == STATE_PROGRESS));

		// In the done state the image and all three buttons are shown; done then narrows which
		// buttons stay.
		final boolean doneOrSetCriteria = state == STATE_DONE;

		setVisibility(doneImage, doneOrSetCriteria);
		setVisibility(doneButton, doneOrSetCriteria);
		setVisibility(yesButton, doneOrSetCriteria);
		setVisibility(noButton, doneOrSetCriteria);
	}

	@Override
	public void initView(Object data) {
		state = STATE_PROGRESS;
		cachedBytesReceived = -1;
		cachedTotalBytesToReceive = -1;
		action = ((Integer) data).intValue();
	}

	@Override
	public void stateChanged(int state) {
		cachedState = state;
		// A new sub-state clears the byte counts so progress from an earlier stage is not shown
		// under it.
		cachedBytesReceived = -1;
		cachedTotalBytesToReceive = -1;

		updateVerboseOutput();
	}

	private void updateVerboseOutput() {
		try {
			String nextSubStateLabel = "";

			// sub-state 3 reports byte progress
			if ((cachedState == 3) && (cachedBytesReceived != -1) && (cachedTotalBytesToReceive != -1)) {
				nextSubStateLabel = UiTools.getSyncProgressReceiveText(cachedBytesReceived, cachedTotalBytesToReceive);
			}

			final String text = UiTools.getSyncProgressSubStateText(cachedState) + "\n" + nextSubStateLabel;

			updateTextView(progressText, text);
		} catch (Exception ex) {
			logger.error("updateVerboseOutput", "", ex);
		}
	}

	@Override
	public void done(MarketAreaSummary summary) {
		try {
			final StringBuffer headerBuffer = new StringBuffer();
			final StringBuffer detailBuffer = new StringBuffer();
			UiTools.getMarketAreaSummaryText(summary, headerBuffer, detailBuffer);

			// An exit code of 0 counts as success; any other value shows the summary's header and
			// detail text.
			final boolean success = (summary.exitCode == 0);

			state = STATE_DONE;

			if (success) {
				updateTextView(headerText, UiTools.CONFIGURE_MARKET_AREA_UPDATED);
				updateTextView(progressText, UiTools.formatConfigureMarketAreaSaveSucceed(summary.marketArea));
			} else {
				updateTextView(headerText, headerBuffer.toString());
				updateTextView(progressText, detailBuffer.toString());
			}

			updateImageView(doneImage, success ? R.drawable.ok : R.drawable.error);

			refreshVisibility();
			// Success with action 1 shows Yes and No and hides Done; any failure shows only Done;
			// success with action 0 shows only Done; success with any other action shows no
			// button.
			setVisibility(yesButton, ((summary.action == 1) && success));
			setVisibility(noButton, ((summary.action == 1) && success));
			setVisibility(doneButton, !success || (summary.action == 0));
		} catch (Exception ex) {
			logger.error("done", "", ex);
		}
	}

	@Override
	public void receiveProgress(long numberOfBytesReceived, long totalBytesToReceive) {
		// Counts above Integer.MAX_VALUE do not fit and wrap when cast to int.
		this.cachedBytesReceived = (int) numberOfBytesReceived;
		this.cachedTotalBytesToReceive = (int) totalBytesToReceive;
		updateVerboseOutput();
	}
}
