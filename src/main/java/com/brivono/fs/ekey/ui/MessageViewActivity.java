/*
 * Dialog that shows a message prepared by MessageViewController: an optional icon, a header,
 * detail text and one or two buttons chosen by the controller's command type. Each button posts
 * the controller's command event for its command id, and escape posts what the controller returns
 * for the same command type. A button's text comes from the controller's custom labels when one
 * exists at its position, otherwise from a standard label.
 */
package com.brivono.fs.ekey.ui;

import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.Event;

public class MessageViewActivity extends DialogViewActivity {

	private MessageViewController mc;

	@Override
	protected void initView(Object data) {
		super.initView(data);
		setContentView(R.layout.message_view);
		mc = (MessageViewController) viewController;

		ImageView image = (ImageView) this.findViewById(R.id.MessageViewImage);
		TextView headerLabel = (TextView) this.findViewById(R.id.MessageViewHeaderText);
		TextView detailLabel = (TextView) this.findViewById(R.id.MessageViewDetailText);
		LinearLayout buttonRow = (LinearLayout) this.findViewById(R.id.ButtonRow);
		Button button1 = (Button) this.findViewById(R.id.MessageViewButton1);
		Button button2 = (Button) this.findViewById(R.id.MessageViewButton2);

		// An unknown icon type gives -1; INVISIBLE, unlike GONE, keeps the image's space in the
		// layout.
		int iconId = getIconResourceId(mc.iconType);

		if (iconId != -1) {
			image.setImageResource(iconId);
			image.setVisibility(View.VISIBLE);
		} else {
			image.setVisibility(View.INVISIBLE);
		}

		headerLabel.setText(AndroidUiTools.cleanUpText(mc.header));
		if (mc.boldHeader) {
			headerLabel.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		}

		detailLabel.setText(AndroidUiTools.cleanUpText(mc.detail));

		// Clears the row so only the buttons added by the matching case appear, in the order
		// added; a command type with no case here leaves the row empty.
		buttonRow.removeAllViews();

		// command ids: 0 = OK, 1 = cancel, 2 = retry, 3 = yes, 4 = no
		switch (mc.commandType) {
		case IMessageView.TYPE_OK:

			// The first button takes custom label 0 and the second takes custom label 1.
			button1.setText(getButtonText(mc.customButtonText, 0, UiTools.COMMON_LABEL_OK));
			button1.setOnClickListener(getClickHandler(IMessageView.COMMAND_OK));
			buttonRow.addView(button1);
			// Focus goes to the first button so it is the default choice.
			button1.requestFocus();
			break;
		case IMessageView.TYPE_OK_CANCEL:

			button1.setText(getButtonText(mc.customButtonText, 0, UiTools.COMMON_LABEL_OK));
			button1.setOnClickListener(getClickHandler(IMessageView.COMMAND_OK));

			button2.setText(getButtonText(mc.customButtonText, 1, UiTools.COMMON_LABEL_CANCEL));
			button2.setOnClickListener(getClickHandler(IMessageView.COMMAND_CANCEL));

			buttonRow.addView(button1);
			buttonRow.addView(button2);

			button1.requestFocus();
			break;
		case IMessageView.TYPE_RETRY_CANCEL:

			button1.setText(getButtonText(mc.customButtonText, 0, UiTools.COMMON_LABEL_RETRY));
			// Retry posts COMMAND_RETRY and cancel posts COMMAND_CANCEL.
			button1.setOnClickListener(getClickHandler(IMessageView.COMMAND_RETRY));

			button2.setText(getButtonText(mc.customButtonText, 1, UiTools.COMMON_LABEL_CANCEL));
			button2.setOnClickListener(getClickHandler(IMessageView.COMMAND_CANCEL));

			buttonRow.addView(button1);
			buttonRow.addView(button2);

			button1.requestFocus();
			break;
		case IMessageView.TYPE_YES_NO:

			button1.setText(getButtonText(mc.customButtonText, 0, UiTools.COMMON_LABEL_YES));
			button1.setOnClickListener(getClickHandler(IMessageView.COMMAND_YES));

			button2.setText(getButtonText(mc.customButtonText, 1, UiTools.COMMON_LABEL_NO));
			button2.setOnClickListener(getClickHandler(IMessageView.COMMAND_NO));

			buttonRow.addView(button1);
			buttonRow.addView(button2);

			button1.requestFocus();
			break;
		case IMessageView.TYPE_NOT_NOW_CONFIGURE:

			button1.setText(getButtonText(mc.customButtonText, 0, UiTools.COMMON_LABEL_CONFIGURE));
			// Configure and Not now post the same command ids as Yes and No, COMMAND_YES and COMMAND_NO.
			button1.setOnClickListener(getClickHandler(IMessageView.COMMAND_YES));

			button2.setText(getButtonText(mc.customButtonText, 1, UiTools.COMMON_LABEL_NOT_NOW));
			button2.setOnClickListener(getClickHandler(IMessageView.COMMAND_NO));

			buttonRow.addView(button1);
			buttonRow.addView(button2);

			button1.requestFocus();

			break;
		}
	}

	/**
	 * Maps an icon constant to its drawable, with -1 meaning no icon.
	 */
	private final int getIconResourceId(int iconType) {
		int resId;
		switch (iconType) {
		case IMessageView.ICON_INFO:
			resId = R.drawable.info;
			break;
		case IMessageView.ICON_QUESTION:
			resId = R.drawable.question;
			break;
		case IMessageView.ICON_WARNING:
			resId = R.drawable.warning;
			break;
		case IMessageView.ICON_ERROR:
			resId = R.drawable.error;
			break;
		case IMessageView.ICON_SUCCESS:
			resId = R.drawable.ok;
			break;
		default:
			resId = -1;
			break;
		}
		return resId;
	}

	/**
	 * Falls back per position: custom text {"Save"} with two buttons gives "Save" and the default
	 * second label.
	 */
	private String getButtonText(String[] customButtonText, int index, String defaultText) {
		return ((customButtonText != null) && (index >= 0) && (index < customButtonText.length)) ? customButtonText[index] : defaultText;
	}

	/**
	 * Each listener captures its own command id.
	 */
	private View.OnClickListener getClickHandler(final int commandId) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fireCommandEvent(commandId);
			}
		};
	}

	/**
	 * The posted event carries both the command id and this dialog's identifier, so the receiver
	 * can tell which dialog answered.
	 */
	private void fireCommandEvent(int commandId) {
		this.eventListener.postEvent(mc.getCommandEvent(commandId));
	}

	@Override
	protected Event getEscapeEvent() {
		// May be null for command types the controller does not map.
		return mc.getEscapeEvent();
	}

	@Override
	protected String getHelpFile() {
		return null;
	}
}
