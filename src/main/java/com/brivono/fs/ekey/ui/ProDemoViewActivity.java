/*
 * Shows a home-style screen with a 3 x 3 grid of image buttons, where slots 1 to 5 become
 * Listings, Roster, Hotsheets, Showings and Market Area and slots 6 to 9 are hidden. initView
 * measures the display and sizes the grid to the space left after the title bar, bottom bar and
 * status bar. It places the grid in a HomeScrollView and adds the bottom bar through addPagingRow.
 * Each active button posts an integer event code through eventListener when clicked, unless
 * isUiLocked reports the UI as locked.
 */
package com.brivono.fs.ekey.ui;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.Event;

import java.util.Vector;

/**
 * Displays the home applications screen
 */
public class ProDemoViewActivity extends ViewActivityBase {
    /**
     * Height of the title and bottom bars in pixels; initView sets it and addPagingRow reads it,
     * so initView must run first.
     */
    private int rowHeight; // in pixels

    /* (non-Javadoc)
	 * @see com.brivono.fs.ekey.ui.ViewActivityBase#getViewTitle()
	 */
	@Override
	protected String getViewTitle() {
		return UiTools.EDATA_PRO_DEMO;
	}

	/* (non-Javadoc)
     * @see com.brivono.fs.ekey.ui.ViewActivityBase#initView()
     */
    @Override
    protected void initView(Object initArg) {
        /*
         * 	Buttons are arranged in a 3 x 3 panel:
         * 		1. Listings
         * 		2. Roster
         * 		3. Hotsheets
         * 		4. Showings
         * 		5. Market Area
         * 	Buttons 6 to 9 are hidden.
         */
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        // Takes the first two characters of the TitleBarHeight dimension string as a whole number
        // of dp; for example, a string starting with "48" gives 48, which becomes 72 px at density
        // 1.5 two lines below.
        rowHeight = Integer.parseInt(getResources().getString(R.dimen.TitleBarHeight).substring(0, 2));
        float scale = getResources().getDisplayMetrics().density;
        int statusBarHeight = (int)(25*scale); // force it to 25 dp
        rowHeight = (int)(rowHeight*scale);
        // Space left for the button grid: with an 800 px display, density 1.5 and a 48 dp bar,
        // this is 800 - 2*72 - 37 = 619 px, where the status bar is 25*1.5 truncated to 37.
        screenHeight = screenHeight - (2*rowHeight) - statusBarHeight;

        // Created with an empty vector; its one page is added by addHomePage below.
        HomeScrollView messageBoxSV = new HomeScrollView(this, new Vector<>());
        messageBoxSV.setHorizontalScrollBarEnabled(false);
        messageBoxSV.setHorizontalFadingEdgeEnabled(false);
        
        View gv = View.inflate(this, R.layout.home_generic_view, null);
        // Slots 1 to 5 are replaced before 6 to 9 are cleared, and replaceButton gives each
        // replaced slot a new view ID, so afterwards only the untouched slots still answer to
        // their ButtonN IDs.
        replaceButton(gv, 1, R.string.Listings, false); // R.id.ListingsButton
		replaceButton(gv, 2, R.string.Roster, false); // R.id.RosterButton
		// Hotsheets is the only button created with showSummary true.
		replaceButton(gv, 3, R.string.Hotsheets, true); // R.id.ListingsButton
		replaceButton(gv, 4, R.string.Showings, false); // R.id.ShowingsButton
		replaceButton(gv, 5, R.string.MarketArea, false); // R.id.MarketAreaButton
		clearButton(gv, 6);
		clearButton(gv, 7);
		clearButton(gv, 8);
		clearButton(gv, 9);
		messageBoxSV.addHomePage(gv, screenWidth, screenHeight);
        
        RelativeLayout fkhc = new RelativeLayout(this); // Full Key Home Content
        fkhc.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        fkhc.addView(messageBoxSV);
        addPagingRow(fkhc);
        setContentView(fkhc);
    }
    
    /**
     * Adds a bar of height rowHeight pinned to the bottom of fkhc and returns it; rowHeight must
     * already be scaled to pixels.
     */
    public RelativeLayout addPagingRow(RelativeLayout fkhc) {
        // add the bottom bar
        RelativeLayout rl = new RelativeLayout(ProDemoViewActivity.this, null, R.style.home_bottom_bar);
        rl.setBackgroundResource(R.drawable.title_bar_background);
        fkhc.addView(rl);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, rowHeight); // align_parent_bottom
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        rl.setLayoutParams(lp);
        return rl;
    }
    
	private void replaceButton(View gv, int buttonNumber, int buttonID, boolean showSummary) {
		View b = null;
		View l = null;
		// Maps slots 1 to 9 to that slot's button and label views; any other number returns
		// without changing the view.
		switch (buttonNumber) {
		case 1 :
	    	b = gv.findViewById(R.id.Button1);
	    	l = gv.findViewById(R.id.Button1Label);
	    	break;
	    case 2 :
	    	b = gv.findViewById(R.id.Button2);
	    	l = gv.findViewById(R.id.Button2Label);
	    	break;
	    case 3 :
	    	b = gv.findViewById(R.id.Button3);
	    	l = gv.findViewById(R.id.Button3Label);
	    	break;
	    case 4 :
	    	b = gv.findViewById(R.id.Button4);
	    	l = gv.findViewById(R.id.Button4Label);
	    	break;
	    case 5 :
	    	b = gv.findViewById(R.id.Button5);
	    	l = gv.findViewById(R.id.Button5Label);
	    	break;
	    case 6 :
	    	b = gv.findViewById(R.id.Button6);
	    	l = gv.findViewById(R.id.Button6Label);
	    	break;
	    case 7 :
	    	b = gv.findViewById(R.id.Button7);
	    	l = gv.findViewById(R.id.Button7Label);
	    	break;
	    case 8 :
	    	b = gv.findViewById(R.id.Button8);
	    	l = gv.findViewById(R.id.Button8Label);
	    	break;
	    case 9 :
	    	b = gv.findViewById(R.id.Button9);
	    	l = gv.findViewById(R.id.Button9Label);
	    	break;
	    default :
	    	// nothing happens here
	    	return;
		}
		
		int resourceId = 0;
		int onClick = 0;
		int newId = 0;
		int newLabelId = 0;
		// Chooses the drawable, event code, new view ID and label for each button text; a string
		// ID not listed here leaves the slot untouched. Hotsheets uses the same event code as
		// Listings and differs only by the Boolean argument that showSummary adds.
		switch (buttonID) {
		case R.string.Listings :
			resourceId = R.drawable.home_listings_button_drawables;
			onClick = 72501;
			newId = R.id.ListingsButton;
			newLabelId = R.string.Listings;
			break;
		case R.string.Roster :
			resourceId = R.drawable.home_roster_button_drawables;
			onClick = 72450;
			newId = R.id.RosterButton;
			newLabelId = R.string.Roster;
			break;
		case R.string.Showings :
			resourceId = R.drawable.home_showings_button_drawables;
			onClick = 72451;
			newId = R.id.ShowingsButton;
			newLabelId = R.string.Showings;
			break;
		case R.string.MarketArea :
			resourceId = R.drawable.home_market_area_button_drawables;
			onClick = 72452;
			newId = R.id.MarketAreaButton;
			newLabelId = R.string.MarketArea;
			break;
		case R.string.Hotsheets :
			resourceId = R.drawable.home_hotsheets_button_drawables;
			onClick = 72501;
			newId = R.id.ListingsButton;
			newLabelId = R.string.Hotsheets;
			break;
		default:
			// nothing happens here
			return;
		}
		// Copied into a final local because onClick is reassigned above and so cannot be captured
		// by the listeners.
		final int i = onClick;
		// The slot's views must be an ImageButton and a TextView, or these casts throw
		// ClassCastException.
		ImageButton ib = (ImageButton)b;
		ib.setImageResource(resourceId);
		// After these calls, the views are found by their new IDs, such as R.id.RosterButton, and
		// no longer by ButtonN.
		ib.setId(newId);
		TextView tv = (TextView)l;
		tv.setText(buttonID);
		tv.setId(newLabelId);
		if (showSummary) {
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The lock is checked at click time, so buttons set up while the UI was
					// unlocked still ignore clicks once it locks.
					if (!isUiLocked()) {
						eventListener.postEvent(new Event(i, new Boolean(true)));
					}
				}});
		} else {
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!isUiLocked()) {
						eventListener.postEvent(new Event(i));
					}
				}});			
		}
	}
	
	private void clearButton(View gv, int buttonNumber) {
		View b = null;
		switch (buttonNumber) {
		case 1 :
	    	b = gv.findViewById(R.id.Button1);
	    	break;
	    case 2 :
	    	b = gv.findViewById(R.id.Button2);
	    	break;
	    case 3 :
	    	b = gv.findViewById(R.id.Button3);
	    	break;
	    case 4 :
	    	b = gv.findViewById(R.id.Button4);
	    	break;
	    case 5 :
	    	b = gv.findViewById(R.id.Button5);
	    	break;
	    case 6 :
	    	b = gv.findViewById(R.id.Button6);
	    	break;
	    case 7 :
	    	b = gv.findViewById(R.id.Button7);
	    	break;
	    case 8 :
	    	b = gv.findViewById(R.id.Button8);
	    	break;
	    case 9 :
	    	b = gv.findViewById(R.id.Button9);
	    	break;
	    default :
	    	// nothing happens here
	    	return;
		}
		
		// INVISIBLE keeps the slot's space in the grid, so the remaining buttons stay in their
		// positions.
		b.setVisibility(View.INVISIBLE);
	}

	public boolean isUiLocked() {
		boolean isLocked = false;
		
		// Only a HomeViewController can report a lock; with no controller, or any other controller
		// type, the UI counts as unlocked.
		if (viewController != null && viewController instanceof HomeViewController) {
			HomeViewController hvc = (HomeViewController)viewController;
			isLocked = hvc.isUiLocked();
		}
		
		return isLocked;
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

	/* (non-Javadoc)
	 * @see com.brivono.fs.ekey.ui.ViewActivityBase#getViewController()
	 */
	@Override
	protected ViewController getViewController() {
		return (ViewController) factory.getEDataHomeView();
	}

	/* (non-Javadoc)
	 * @see com.brivono.fs.ekey.ui.ViewActivityBase#getHelpFile()
	 */
	@Override
	protected String getHelpFile() {
		return "";
	}
}
