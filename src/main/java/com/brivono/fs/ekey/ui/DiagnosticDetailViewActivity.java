package com.brivono.fs.ekey.ui;

/**
 * The DiagnosticDetailViewActivity shows diagnostic data to the user.
 * It will receive the data encapsulated as separate objects and format
 * it for display.
 */
public abstract class DiagnosticDetailViewActivity extends
		DetailListViewActivity 
{
	/**
	 * This stays true unless initView receives the array form with a flag.
	 */
	protected boolean verboseOutput = true;
	
	/**
	 * Initializes the view and sets the main source of data. The data source
	 * is used to collect all the labels and values that are to be displayed
	 * within the view.
	 * 
	 * @param object    The object which contains the data source for the view.
	 */
	public void initView( Object object )
	{
		// The array form is { data, Boolean verbose }. array[1] must be a non-null Boolean or this
		// throws. Any other object is passed through unchanged.
		if( ( object instanceof Object[] ) )
		{
			Object[] array = (Object[])object;
			verboseOutput = ( (Boolean)array[ 1 ] ).booleanValue();
			
			super.initView( array[ 0 ] );
		}
		else
		{
			super.initView( object );
		}
	}
	
	
	@Override
	protected String getHelpFile()
	{
		// There is no help screen for diagnostic views
		return null;
	}
}
