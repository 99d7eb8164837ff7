/*
 * Message dialog contract. A caller picks an icon and a button set from the constants below and
 * passes an identifier, context, header and detail. The second init also takes custom button text.
 */
package com.brivono.fs.ekey.ui;

public interface IMessageView extends IView
{
	/** Constants **/

	// Input Types
	int TYPE_OK = 0;
	int TYPE_OK_CANCEL = 1;
	int TYPE_RETRY_CANCEL = 2;
	int TYPE_YES_NO = 3;
	int TYPE_OK_ESCAPE_CANCEL = 4;
	int TYPE_NOT_NOW_CONFIGURE = 5;

	// Input Return Responses
	int COMMAND_OK = 0;
	/**
	 * COMMAND_ values reuse the same numbers as TYPE_ and ICON_ values, so the three groups must
	 * not be mixed.
	 */
	int COMMAND_CANCEL = 1;
	int COMMAND_RETRY = 2;
	int COMMAND_YES = 3;
	int COMMAND_NO = 4;

	// Icons
	int ICON_INFO = 0;
	int ICON_QUESTION = 1;
	int ICON_WARNING = 2;
	int ICON_ERROR = 3;
	int ICON_SUCCESS = 4;
	int ICON_NONE = 5;

	/** Instance Methods **/
	
	void init(int identifier, int iconType, int commandType, String context, String header, String detail, boolean boldHeader);
	void init(int identifier, int iconType, int commandType, String context, String header, String detail, boolean boldHeader, String[] customButtonText);
}
