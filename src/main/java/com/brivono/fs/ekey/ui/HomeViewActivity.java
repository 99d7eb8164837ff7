/*
 * Builds the home screen as a horizontally paged grid of feature buttons, with a row of paging
 * buttons beneath it, and turns button and menu presses into events posted to the shared event
 * listener. initView reads the stored key configuration and chooses either two pages (pro or
 * standard grid) or three pages (pro grid, a second page and a single-button third page). That
 * choice is kept in fields, which the last paging button and refreshView read later. refreshView
 * compares the stored service level with the built layout and may restart the activity so the
 * layout is rebuilt. Grid clicks are dropped while the home view controller reports its UI as
 * locked.
 */
package com.brivono.fs.ekey.ui;

import android.content.Intent;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.KeyConfig;

import java.util.Vector;

public class HomeViewActivity extends ViewActivityBase
{
    /**
     * These are the view ids of the three paging buttons. The outer buttons are placed with
     * LEFT_OF and RIGHT_OF rules that point at the middle button's id, so these ids must stay
     * distinct.
     */
    private static final int PAGE_1_ID = 1;
    private static final int PAGE_2_ID = 2;
    private static final int PAGE_3_ID = 3;

    /**
     * Paging row height in pixels. initView sets it before calling addPagingRow, which reads it;
     * if addPagingRow ran first, the row would get a height of 0.
     */
    private int rowHeight;
    /**
     * Layout choice made in initView. The last paging button uses it to pick a page index, and
     * refreshView uses it to decide whether to rebuild.
     */
    private boolean twoPages;
    private boolean proLayout;

    @Override
    protected String getViewTitle()
    {
        return getAppTitle();
    }

    /**
     * Works out the page size, picks the layout from the key configuration and fills each inflated
     * nine-slot page. It then stacks the scroll view and the paging row and makes that stack the
     * content view. Pages get the full display width, and their height is the display height minus
     * two row heights and an estimated status bar.
     */
    @Override
    protected void initView(Object arg)
    {
        // Get the screen width and height
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        // Calculate the paging bottom button row height
        String heightStr = getResources().getString(R.dimen.TitleBarHeight);
        // Only the first two characters of the dimension text are kept, so the value must start
        // with exactly two digits. Text such as "44.0dip" yields 44.
        heightStr = heightStr.substring(0, 2);
        rowHeight = Integer.parseInt(heightStr);
        float density = getResources().getDisplayMetrics().density;

        // Calculate the desired dialog height based on the height of the title bar, row height and
        // the status bar.
        int statusBarHeight = (int) (25.0F * density);
        rowHeight = (int) (rowHeight * density);
        // Example: with density 1.5 and a parsed 44, rowHeight becomes 66 and the status bar 37.
        // An 800-pixel-high display then leaves 800 - (2 * 66 + 37) = 631 pixels for each page.
        height -= rowHeight * 2 + statusBarHeight;

        Vector<Button> homePageButtons = new Vector<Button>(3);

        KeyConfig keyConfig = new KeyConfig();
        localDatabase.getKeyConfig(keyConfig);
        
        // Two pages only with cookie 0 and a service level other than 'D'
        if (localDatabase.hasCookie(0) && keyConfig.serviceLevel != 'D')
        {
        		// The cases work out as follows. With cookie 0 and level 'I' the screen gets two
        		// pages in the pro layout. With cookie 0 and any other level except 'D' it gets
        		// two pages in the standard layout. Without cookie 0, or with level 'D', it gets
        		// three pages whose first page uses the pro layout.
        		twoPages = true;
        		if (keyConfig.serviceLevel == 'I')
        		{
        			proLayout = true;
        		}
        		else
        		{
        			proLayout = false;
        		}
        }
        else
        {
        		twoPages = false;
        		proLayout = true;
        }

		// Create the middle paging button, only visible for three page layouts
		Button addPageButton = new Button(this);
		addPageButton.setBackgroundResource(R.drawable.home_paging_button_drawables);
		addPageButton.setId(PAGE_2_ID);
		RelativeLayout.LayoutParams addPageRow;
		// The middle button gets the same 6x6 size as its neighbours only with three pages. With
		// two pages it shrinks to 0x0, taking no space while it stays centred as the anchor for
		// the other two.
		if (!twoPages)
		{
			addPageRow = new RelativeLayout.LayoutParams(6, 6);
		}
		else
		{
			addPageRow = new RelativeLayout.LayoutParams(0, 0);
		}
		addPageRow.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		addPageRow.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		addPageRow.setMargins(4, 4, 4, 4);
		addPageButton.setLayoutParams(addPageRow);
                
        // Create the first paging button
        Button firstPageButton = new Button(this);
        firstPageButton.setId(PAGE_1_ID);
        // The first page is showing at start, so only its paging button starts with the selected
        // background.
        firstPageButton.setBackgroundResource(R.drawable.home_paging_button_selected_drawables);
        RelativeLayout.LayoutParams firstPageRow = new RelativeLayout.LayoutParams(6, 6);
        firstPageRow.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        // LEFT_OF ties this button to the middle button's id, so the buttons line up around the
        // centre.
        firstPageRow.addRule(RelativeLayout.LEFT_OF, PAGE_2_ID);
        firstPageRow.setMargins(4, 4, 4, 4);
        firstPageButton.setLayoutParams(firstPageRow);

        // Create the last paging button
        Button secondPageButton = new Button(this);
        secondPageButton.setId(PAGE_3_ID);
        secondPageButton.setBackgroundResource(R.drawable.home_paging_button_drawables);
        RelativeLayout.LayoutParams secondPageRow = new RelativeLayout.LayoutParams(6, 6);
        secondPageRow.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        secondPageRow.addRule(RelativeLayout.RIGHT_OF, PAGE_2_ID);
        secondPageRow.setMargins(4, 4, 4, 4);
        secondPageButton.setLayoutParams(secondPageRow);
                   
        // Paging buttons are listed in page order and handed to HomeScrollView. The middle button
        // is left out with two pages, so the list length matches the number of pages added below.
        homePageButtons.add(firstPageButton);
        if (!twoPages)
            homePageButtons.add(addPageButton);
        homePageButtons.add(secondPageButton);
        final HomeScrollView homeScrollView = new HomeScrollView(this, homePageButtons);
        homeScrollView.setHorizontalScrollBarEnabled(false);
        homeScrollView.setHorizontalFadingEdgeEnabled(false);

        // First page
        View view = View.inflate(this, R.layout.home_generic_view, null);
        // Grid slots are numbered 1 to 9 in the inflated layout. The last argument decides whether
        // the slot's click event carries a Boolean true payload.
        replaceButton(view, 1, R.string.ObtainKey, true);
        replaceButton(view, 2, R.string.OpenShackle, true);
        replaceButton(view, 3, R.string.Inventory, false);
        if (proLayout)
        {
            // Pro layout
	        replaceButton(view, 4, R.string.Listings, false);
	        replaceButton(view, 5, R.string.Roster, false);
	        replaceButton(view, 6, R.string.Hotsheets, true);
	        replaceButton(view, 7, R.string.Showings, false);
	        replaceButton(view, 8, R.string.UpdateKey, false);
	        replaceButton(view, 9, R.string.MarketArea, false);
        }
        else
        {
        	// Standard layout
            replaceButton(view, 4, R.string.AddKeybox, true);
            replaceButton(view, 5, R.string.ReadActivity, true);
            replaceButton(view, 6, R.string.UpdateKey, false);
            replaceButton(view, 7, R.string.Messages, false);
            replaceButton(view, 8, R.string.Settings, false);
            replaceButton(view, 9, R.string.ProDemo, false);
        }
        // Each page gets the full display width and the reduced height computed above.
        homeScrollView.addHomePage(view, width, height);
        
        // Second page
        view = View.inflate(this, R.layout.home_generic_view, null);
        // The second page follows page one's choice. The pro second page holds features that the
        // standard first page lacks. The standard second page fills five slots and hides the other
        // four.
        if (proLayout)
        {
            // Pro layout
            replaceButton(view, 1, R.string.AddKeybox, true);
            replaceButton(view, 2, R.string.ReadActivity, true);
            replaceButton(view, 3, R.string.Messages, false);
            replaceButton(view, 4, R.string.Help, false);
            replaceButton(view, 5, R.string.News, false);
            replaceButton(view, 6, R.string.SupraWEB, false);
            replaceButton(view, 7, R.string.Flashlight, false);
            replaceButton(view, 8, R.string.Settings, false);
            replaceButton(view, 9, R.string.About, false);
        }
        else
        {
            // Standard layout
            replaceButton(view, 1, R.string.SupraWEB, false);
            replaceButton(view, 2, R.string.News, false);
            replaceButton(view, 3, R.string.Help, false);
            replaceButton(view, 4, R.string.Flashlight, false);
            replaceButton(view, 5, R.string.About, false);
            clearButton(view, 6);
            clearButton(view, 7);
            clearButton(view, 8);
            clearButton(view, 9);
        }
        homeScrollView.addHomePage(view, width, height);
        
        // Third page has only the "Get eKEY" button
        if (!twoPages)
        {            
	        // Only the three-page layout adds this page, which gives it a third index for the last
	        // paging button to switch to.
	        view = View.inflate(this, R.layout.home_generic_view, null);
	        replaceButton(view, 1, R.string.GeteKey, false);
	        clearButton(view, 2);
	        clearButton(view, 3);
	        clearButton(view, 4);
	        clearButton(view, 5);
	        clearButton(view, 6);
	        clearButton(view, 7);
	        clearButton(view, 8);
	        clearButton(view, 9);
	        homeScrollView.addHomePage(view, width, height);
        }

        // Create a relative layout to hold the scroll view and the paging buttons
        RelativeLayout homeCompleteView = new RelativeLayout(this);
        // The scroll view goes in first, and addPagingRow then aligns the paging row to this
        // layout's bottom.
        homeCompleteView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        homeCompleteView.addView(homeScrollView);

        // Add a paging row view
        RelativeLayout pagingRow = addPagingRow(homeCompleteView);

        // Wire up the paging buttons
        if (!twoPages)
        {
            // The middle button gets a click handler only with three pages. With two pages it has
            // zero size and no page of its own.
            addPageButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // Launch second page
                    homeScrollView.switchPage(1);
                }
            });
        }
        // The middle button is added in both modes. Without it, the LEFT_OF and RIGHT_OF rules on
        // the outer buttons would have no view to resolve against.
        pagingRow.addView(addPageButton);

        firstPageButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Launch first page
                homeScrollView.switchPage(0);
            }
        });
        pagingRow.addView(firstPageButton);

        // The last paging button maps to page index 2 with three pages and index 1 with two, which
        // matches the number of pages added.
        secondPageButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Launch last page
                if (!twoPages)
                    homeScrollView.switchPage(2);
                else
                    homeScrollView.switchPage(1);
            }
        });
        pagingRow.addView(secondPageButton);

        setContentView(homeCompleteView);
    }

    /**
     * Creates the bottom bar inside rl, FILL_PARENT wide and rowHeight high, aligned to rl's
     * bottom. It returns the bar so the caller can add the paging buttons. rowHeight must already
     * hold its pixel value from initView.
     */
    public RelativeLayout addPagingRow(RelativeLayout rl)
    {
        // Add a paging row to the view
        RelativeLayout pagingRow = new RelativeLayout(this, null, R.style.home_bottom_bar);
        pagingRow.setBackgroundResource(R.drawable.title_bar_background);
        rl.addView(pagingRow);

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                rowHeight);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        pagingRow.setLayoutParams(rlp);

        return pagingRow;
    }

    /**
     * Turns grid slot button (1 to 9) of view into the feature named by the string resource
     * newButton. It sets the slot's image and gives the image button the feature's view id. It
     * then sets the label's text and view id to the string resource and binds a click that posts
     * the feature's event code. An unknown slot or feature returns before anything changes.
     */
    private void replaceButton(View view, int button, int newButton, boolean onResume)
    {
        View backGroundView = null;
        View labelView = null;

        switch (button)
        {
            case 1:
                backGroundView = view.findViewById(R.id.Button1);
                labelView = view.findViewById(R.id.Button1Label);
                break;
                
            case 2:
                backGroundView = view.findViewById(R.id.Button2);
                labelView = view.findViewById(R.id.Button2Label);
                break;
                
            case 3:
                backGroundView = view.findViewById(R.id.Button3);
                labelView = view.findViewById(R.id.Button3Label);
                break;
                
            case 4:
                backGroundView = view.findViewById(R.id.Button4);
                labelView = view.findViewById(R.id.Button4Label);
                break;
                
            case 5:
                backGroundView = view.findViewById(R.id.Button5);
                labelView = view.findViewById(R.id.Button5Label);
                break;
                
            case 6:
                backGroundView = view.findViewById(R.id.Button6);
                labelView = view.findViewById(R.id.Button6Label);
                break;
                
            case 7:
                backGroundView = view.findViewById(R.id.Button7);
                labelView = view.findViewById(R.id.Button7Label);
                break;
                
            case 8:
                backGroundView = view.findViewById(R.id.Button8);
                labelView = view.findViewById(R.id.Button8Label);
                break;
                
            case 9:
                backGroundView = view.findViewById(R.id.Button9);
                labelView = view.findViewById(R.id.Button9Label);
                break;
                
            default:
                return;
        }

        // These stay -1 only for features not listed, and those return in the default case, so -1
        // never reaches the views.
        int resource = -1;
        int id = -1;
        int clickId = -1;
        switch (newButton)
        {
            case R.string.ObtainKey:
                resource = R.drawable.home_obtain_key_button_drawables;
                clickId = 65796;
                id = R.id.ObtainKeyButton;
                // Each case assigns newButton the value it already matched. The label text and
                // label id below are taken from it.
                newButton = R.string.ObtainKey;
                break;
                        
            case R.string.OpenShackle:
                resource = R.drawable.home_release_shackle_button_drawables;
                clickId = 65797;
                id = R.id.ReleaseShackleButton;
                newButton = R.string.OpenShackle;
                break;
                
            case R.string.Inventory:
                resource = R.drawable.home_inventory_button_drawables;
                clickId = 65798;
                id = R.id.InventoryButton;
                newButton = R.string.Inventory;
                break;
                
            case R.string.AddKeybox:
            	resource = R.drawable.home_add_keybox_button_drawables;
            	clickId = 65814;
            	id = R.id.AddKeyboxButton;
            	newButton = R.string.AddKeybox;
            	break;
            	
            case R.string.ReadActivity:
	            resource = R.drawable.home_read_keybox_button_drawables;
	            clickId = 65815;
	            id = R.id.ReadKeyboxActivityButton;
	            newButton = R.string.ReadActivity;
            	break;
            	
            case R.string.UpdateKey:
                resource = R.drawable.home_update_button_drawables;
                clickId = 65795;
                id = R.id.UpdateKeyButton;
                newButton = R.string.UpdateKey;
                break;
                
            case R.string.Messages:
                resource = R.drawable.home_messages_button_drawables;
                clickId = 65800;
                id = R.id.MessagesButton;
                newButton = R.string.Messages;
                break;
                
            case R.string.Settings:
                resource = R.drawable.home_settings_button_drawables;
                clickId = 65793;
                id = R.id.SettingsButton;
                newButton = R.string.Settings;
                break;
                
            case R.string.About:
                resource = R.drawable.home_about_button_drawables;
                clickId = 65794;
                id = R.id.AboutButton;
                newButton = R.string.About;
                break;
                
            case R.string.SupraWEB:
                resource = R.drawable.home_supraweb_button_drawables;
                clickId = 65811;
                id = R.id.SupraWEBButton;
                newButton = R.string.SupraWEB;
                break;
                
            case R.string.News:
                resource = R.drawable.home_news_button_drawables;
                clickId = 65812;
                id = R.id.NewsButton;
                newButton = R.string.News;
                break;
                
            case R.string.Help:
                resource = R.drawable.home_help_button_drawables;
                clickId = 65813;
                id = R.id.HelpButton;
                newButton = R.string.Help;
                break;
                
            case R.string.Flashlight:
                resource = R.drawable.home_flashlight_button_drawables;
                clickId = 65808;
                id = R.id.FlashlightButton;
                newButton = R.string.Flashlight;
                break;
                
            case R.string.GeteKey:
                resource = R.drawable.home_how_to_get_button_drawables;
                clickId = 65810;
                id = R.id.GeteKEYButton;
                newButton = R.string.GeteKey;
                break;
                
            case R.string.Listings:
                resource = R.drawable.home_listings_button_drawables;
            	clickId = 72501;
            	id = R.id.ListingsButton;
            	newButton = R.string.Listings;
            	break;
            	
            case R.string.Roster:
                resource = R.drawable.home_roster_button_drawables;
            	clickId = 72450;
            	id = R.id.RosterButton;
            	newButton = R.string.Roster;
            	break;
            	
            case R.string.Showings:
                resource = R.drawable.home_showings_button_drawables;
            	clickId = 72451;
            	id = R.id.ShowingsButton;
            	newButton = R.string.Showings;
            	break;
            	
            case R.string.MarketArea:
                resource = R.drawable.home_market_area_button_drawables;
            	clickId = 72452;
            	id = R.id.MarketAreaButton;
            	newButton = R.string.MarketArea;
            	break;
            	
            case R.string.Hotsheets:
                resource = R.drawable.home_hotsheets_button_drawables;
            	clickId = 72501;
            	id = R.id.ListingsButton;
            	newButton = R.string.Hotsheets;
            	break;
            	
            case R.string.ProDemo:
                resource = R.drawable.home_pro_demo_button_drawables;
            	clickId = 65817;
            	id = R.id.ProDemoButton;
            	newButton = R.string.ProDemo;
            	break;
                                
            default:
                return;
        }

        ImageButton imageButton = (ImageButton) backGroundView;
        imageButton.setImageResource(resource);
        // The slot's generic ButtonN id is replaced by the feature id, which lets refreshView find
        // the update key button by R.id.UpdateKeyButton. A second replaceButton on the same slot
        // would no longer find it by ButtonN, so each slot is replaced at most once.
        imageButton.setId(id);
        TextView text = (TextView) labelView;
        text.setText(newButton);
        // The label's view id becomes the string resource id of its text.
        text.setId(newButton);

        // With onResume set, the posted event carries Boolean true; otherwise the event is posted
        // with its code only.
        if (onResume)
        {
            // The event code is copied into a final local so the anonymous listener can capture
            // it.
            final int event = clickId;
            backGroundView.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // Clicks made while the home controller holds its UI lock are dropped, not
                    // queued.
                    if (!isUiLocked())
                    {
                    	eventListener.postEvent(new Event(event, new Boolean(true)));
                    }
                }
            });
        }
        else
        {
            final int event = clickId;
            backGroundView.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    if (!isUiLocked())
                    {
                    	eventListener.postEvent(new Event(event));
                    }
                }
            });
        }
    }

    /**
     * Hides the image button of grid slot button (1 to 9). INVISIBLE keeps the slot's space, so
     * the remaining slots stay in their grid positions. An out-of-range slot returns without
     * change.
     */
    private void clearButton(View view, int button)
    {
        View backGroundView = null;

        switch (button)
        {
            case 1:
                backGroundView = view.findViewById(R.id.Button1);
                break;
                
            case 2:
                backGroundView = view.findViewById(R.id.Button2);
                break;

            case 3:
                backGroundView = view.findViewById(R.id.Button3);
                break;

            case 4:
                backGroundView = view.findViewById(R.id.Button4);
                break;

            case 5:
                backGroundView = view.findViewById(R.id.Button5);
                break;

            case 6:
                backGroundView = view.findViewById(R.id.Button6);
                break;

            case 7:
                backGroundView = view.findViewById(R.id.Button7);
                break;

            case 8:
                backGroundView = view.findViewById(R.id.Button8);
                break;

            case 9:
                backGroundView = view.findViewById(R.id.Button9);
                break;

            default:
                return;
        }
        
    	backGroundView.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Returns false when no controller is attached or the controller is not a HomeViewController,
     * so only that controller can block home clicks. Otherwise it returns the controller's flag,
     * which starts true and clears in its showView.
     */
    public boolean isUiLocked()
    {
    	boolean locked = false;
    	if (viewController != null && viewController instanceof HomeViewController)
    	{
    		HomeViewController vc = (HomeViewController) viewController;
    		locked = vc.isUiLocked();
    	}
    	
    	return locked;
    }
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.home_view_menu, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	// The two menu items handled here return true. Any other item goes to the base class, and
    	// its result is returned.
    	boolean ret = true;

        switch (item.getItemId())
        {
            case R.id.EnterUpdateCodeMenuItem:
            	eventListener.postEvent(new Event(EventCode.UPDATE_KEY_BY_CODE));
                break;

            case R.id.ExitMenuItem:
            	eventListener.postEvent(new Event(EventCode.HOME_EXIT_ACTIVATED));
                break;

            default:
            	ret = super.onOptionsItemSelected(item);
            	break;
        }

        return ret;
    }

    /**
     * Supplies the factory's home view as this activity's controller. isUiLocked can lock clicks
     * only if this is a HomeViewController.
     */
    @Override
    protected ViewController getViewController()
    {
    	return (ViewController) factory.getHomeView();
    }

    @Override
    protected Event getEscapeEvent()
    {
        return new Event(EventCode.MINIMIZE_APPLICATION);
    }
    
    /**
     * After the base refresh and title update, swaps the update key image between its normal and
     * expired forms. It then checks whether the stored service level still fits the layout built
     * in initView.
     */
    @Override
    protected void refreshView()
    {
    	// Refresh the base class elements
    	super.refreshView();
    	setText(R.id.AppTitleLabel, getAppTitle());
    	
    	// Reset the update key button image
        ImageButton updateKeyButton = (ImageButton) findViewById(R.id.UpdateKeyButton);
        // findViewById searches the content view for the id that replaceButton gave the update key
        // slot. Null means no page holds that feature.
        if (updateKeyButton != null) {
	        // When isKeyUpdated is true the normal image is shown; otherwise the expired image is
	        // shown.
	        int resource = localDatabase.isKeyUpdated() ?
	        	R.drawable.home_update_button_drawables :
	        	R.drawable.home_update_expired_button_drawables;
	        updateKeyButton.setImageResource(resource);
        }
        	        
        // Check if there is a pending service level change
        KeyConfig config = new KeyConfig();
        localDatabase.getKeyConfig(config);
        // Rebuild when the stored service level no longer fits the current layout: two-page pro
        // layout but not 'I', standard layout but 'I', or three pages but not 'D'.
        if ((twoPages && proLayout && config.serviceLevel != 'I') ||
        	(!proLayout && config.serviceLevel == 'I') ||
        	(!twoPages && config.serviceLevel != 'D'))
        {
        	// Example: a screen built with three pages under level 'D' whose configuration now
        	// says 'I' meets the third condition. It is rebuilt only when ignoreListingLimit is
        	// also set; otherwise the current layout stays.
        	if (config.ignoreListingLimit)
        	{
	        	// Rebuild the activity
	        	factory.resetClients();
	            // Restarting with the same intent after resetClients runs initView again, which
	            // re-reads the configuration and picks the layout afresh.
	            Intent intent = getIntent();
	            finish();
	            startActivity(intent);
        	}
        }
    }

    /**
     * The help content is a page bundled in the app's assets.
     */
    @Override
    protected String getHelpFile()
    {
    	return "file:///android_asset/home_help.htm";
    }
}
