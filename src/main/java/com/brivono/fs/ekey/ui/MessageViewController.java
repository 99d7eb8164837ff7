/*
 * Holds the settings of one message dialog, set by init and read by MessageViewActivity, and
 * builds the events the dialog posts. Every command event is MESSAGE_VIEW_COMMAND carrying an
 * Integer array of the command id and the dialog identifier.
 */
package com.brivono.fs.ekey.ui;

import com.brivono.fs.ekey.application.IFactory;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;

public class MessageViewController extends ViewController implements IMessageView {

	public int iconType;
	public int commandType;
	public int identifier;
	public String context;
	public String header;
	public String detail;
	public boolean boldHeader;

	public String[] customButtonText;

	public MessageViewController(IFactory factory_) {
		super(13, MessageViewActivity.class, factory_);
	}

	@Override
	public void init(int identifier, int iconType, int commandType, String context, String header, String detail, boolean boldHeader) {
		// Passes null custom text, so every button uses its default label.
		init(identifier, iconType, commandType, context, header, detail, boldHeader, null);
	}

	@Override
	public void init(int identifier, int iconType, int commandType, String context, String header, String detail, boolean boldHeader,
			String[] customButtonText) {
		this.identifier = identifier;
		this.iconType = iconType;
		this.commandType = commandType;
		this.context = context;
		this.header = header;
		this.detail = detail;
		this.boldHeader = boldHeader;
		this.customButtonText = customButtonText;
	}

	public Event getCommandEvent(int commandId) {
		// e.g. COMMAND_CANCEL for a dialog with identifier 7 gives the array {COMMAND_CANCEL, 7}.
		return new Event(EventCode.MESSAGE_VIEW_COMMAND, new Integer[] { new Integer(commandId), new Integer(identifier) });
	}

	/**
	 * Escape maps to the negative command: OK for OK only, cancel for the OK/cancel and
	 * retry/cancel types, No for yes/no; any other type, such as not now/configure, returns null.
	 */
	public Event getEscapeEvent() {
		Event e = null;

		switch (commandType) {
		case TYPE_OK:
			e = getCommandEvent(COMMAND_OK);
			break;
		case TYPE_OK_CANCEL:
		case TYPE_OK_ESCAPE_CANCEL:
			e = getCommandEvent(COMMAND_CANCEL);
			break;
		case TYPE_RETRY_CANCEL:
			e = getCommandEvent(COMMAND_CANCEL);
			break;
		case TYPE_YES_NO:
			e = getCommandEvent(COMMAND_NO);
			break;
		}

		return e;
	}
}
