package com.brivono.fs.ekey.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.Event;

import java.util.Iterator;
import java.util.Vector;

/**
 * A detail list view has multiple sections, each section can have a separate color. The content 
 * of the view is derived by the object type which is passed in during initialization.
 */
public abstract class DetailListViewActivity extends ViewActivityBase
{
	@Override
	protected void initView( Object object )
	{
		// The layout must be set before refreshGroups, which looks up ContentView inside it.
		setContentView( R.layout.detail_list_view );
		
		refreshGroups( object );
	}
	
	/**
	 * Refresh the child views held within the group views.
	 */
	protected void refreshGroups( Object object )
	{
		LinearLayout content = (LinearLayout)findViewById( R.id.ContentView );
		// Clearing first lets refreshGroups be called again, such as after an activity result,
		// without stacking duplicate groups.
		content.removeAllViews();
		
    	// Subclasses may return null, which leaves the content area empty.
    	Vector<DetailListGroup> groups = getContentGroups( object );
    	
    	// In some cases groups will be null
    	if( groups != null )
    	{
			Iterator<DetailListGroup> itr = groups.iterator();
			while( itr.hasNext() )
			{
				DetailListGroup group = itr.next();
				View v = makeDetailListGroupView( group );
				
				content.addView( v );
			}
    	}
	}
	
    /**
     * Abstract function to retrieve a set of detail list groups from the object
     */
    protected abstract Vector<DetailListGroup> getContentGroups( Object object );
   
    
	/**
	 * Make a single object detail list group
	 * @param group The group object
	 * @return A view representing the group
	 */
	protected View makeDetailListGroupView( DetailListGroup group )
	{
		// Inflate the basic group view
		LinearLayout root = (LinearLayout)getLayoutInflater().inflate( R.layout.detail_list_group, null );
		
		// Set the header text
		TextView header = (TextView)root.findViewById( R.id.GroupHeaderText );
		header.setText( AndroidUiTools.cleanUpText( group.header ) );
		// A size of zero means keep the text size from the layout.
		if( group.headerTextsize != 0 )
		{
			header.setTextSize( group.headerTextsize );
		}
		header.setVisibility( group.hideHeader ? View.GONE : View.VISIBLE );
		
		// Show the button if the flag is set
		if( group.showButton )
		{
			Button button = (Button)root.findViewById( R.id.GroupHeaderTextButton );
			button.setVisibility( View.VISIBLE );
			
			button.setOnClickListener( group.listener );
		}
		
		// If there is a footer populate the footer text field. Otherwise hide it
		TextView footer = (TextView)root.findViewById( R.id.GroupFooterText );
		// A null footer hides the row. An empty string still shows an empty footer.
		if( group.footer != null )
		{
			footer.setText( group.footer );
			footer.setVisibility( View.VISIBLE );
    		
			if( group.footerTextsize != 0 )
			{
				footer.setTextSize( group.footerTextsize );
			}
		}
		else
		{
			footer.setText( "" );
			footer.setVisibility( View.GONE );
		}
		
		FrameLayout groupContentFrame = (FrameLayout)root.findViewById( R.id.GroupContentFrame );
		LinearLayout groupContent = (LinearLayout)root.findViewById( R.id.GroupContent );
		
		// Process group items here
		if( group.items != null )
		{
			// With the header gone, a 10 pixel top margin keeps the content frame off the edge
			// above it.
			if( group.hideHeader )
			{
				// Set top margin to 10
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) groupContentFrame.getLayoutParams();
				lp.topMargin = 10; 
				groupContentFrame.setLayoutParams( lp );
			}
			
			// Populate items 
			boolean first = true;
			Iterator<DetailListItem> itr = group.items.iterator();
			for( int k=0; itr.hasNext(); k++ )
			{
				DetailListItem item = itr.next();
				// This is read before the item builds its view so the item knows whether it is
				// last. For three items the calls are (true, true), (false, true), (false, false).
				boolean hasNext = itr.hasNext();
				
				// Add the view, then add a border under each row
				groupContent.addView( item.getView( first, hasNext ) );
				
				first = false;
				
				// If the group is transparent then the table borders would be invisible
				if( ! group.transparentBackground )
				{
					// No border under the last row
					if( hasNext )
					{
						// This adds a 1 pixel divider between rows, so n items get n - 1 dividers.
						View v = new View( this );
						v.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, 1 ) );
						v.setBackgroundResource( R.color.DetailTableGroupBorder );
						groupContent.addView( v );
					}
				}
			}
		}
		
		// If the background is transparent then remove
		// the default background drawables
		if( group.transparentBackground )
		{
			// This runs after the rows are added and removes the frame and content backgrounds
			// from the layout.
			groupContent.setBackgroundDrawable( null );
			groupContentFrame.setBackgroundDrawable( null );
		}

		return root;
	}

	/**
	 * Add a label,value row to the given group.
	 */
	protected void addLabelValueIfNotEmpty( DetailListGroup group, String label, String value )
	{
		addLabelValueIfNotEmpty( group, label, value, null );
	}
	
	
	/**
	 * Helper function to add a label/value row if the value is not null or empty
	 */
	protected void addLabelValueIfNotEmpty( DetailListGroup group, String label, String value, View.OnClickListener clickHandler )
	{
		// Rows with a null or empty label or value are silently skipped. group.items must be
		// non-null.
		if( group != null && label != null && value != null &&
			label.length() > 0 && value.length() > 0 )
		{
			group.items.add( new LabelValueDetailListItem( this, label, value, clickHandler ) );
		}
	}
	
	
	/**
	 * Helper function to add a row with a simple button
	 */
	protected void addSimpleButton( DetailListGroup group, String title, int eventCode )
	{
		addSimpleButton( group, title, new Event( eventCode ) );
	}
	
	
	/**
	 * Helper function to add a row with a simple button
	 */
	protected void addSimpleButton( DetailListGroup group, String title, final Event event )
	{
		// A null group adds nothing. A non-null group must have a non-null items list.
		if( group != null )
		{
			group.items.add( new ButtonDetailListItem( this, title, new View.OnClickListener()
			{
				public void onClick( View v )
				{
					// The same Event instance is posted on every click of this button.
					eventListener.postEvent( event );
				}
			} ) );
		}
	}
	
	
	/**
	 * addButtonRow
	 * 
	 * Helper function to add a button row at the bottom of the screen.
	 */
	protected void addButtonRow( RelativeLayout buttonRow )
	{
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
		// -1 is RelativeLayout.TRUE, which pins the row to the bottom of the parent.
		buttonParams.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM, -1 );
		
		buttonRow.setLayoutParams( buttonParams );
				
		ScrollView scrollView = (ScrollView)findViewById( R.id.ScrollView );
		
		// The scroll view's existing size is copied so that only the ABOVE rule changes. buttonRow
		// needs an id for that rule to find it.
		RelativeLayout.LayoutParams scrollParams = 
			new RelativeLayout.LayoutParams( scrollView.getLayoutParams() );
				
		scrollParams.addRule( RelativeLayout.ABOVE, buttonRow.getId() );
		
		scrollView.setLayoutParams( scrollParams );
			
		RelativeLayout rootLayout = (RelativeLayout)findViewById( R.id.DetailListViewRoot );
		// The row is added to the root layout, not to ContentView, so refreshGroups never removes
		// it.
		rootLayout.addView( buttonRow );
	}
	

	/**
	 * Helper function to add multiple label-value rows to the given group
	 */
	protected void addLabelValueRecords( DetailListGroup group, Vector records )
	{
		if( group != null && records != null )
		{
			int count = records.size();
			for( int k=0; k<count; k++ )
			{
				// Each record must be a String[] with at least two entries, label then value.
				// Empty values are not filtered out here.
				String[] record = (String[])records.elementAt( k );
				group.items.add( new LabelValueDetailListItem( this, record[ 0 ], record[ 1 ] ) );
			}
		}
	}
}
