/*
 * Serves as the base screen for list screens: it inflates a layout with a ListView, links it to an
 * adapter over the shared listData, and sets the nav title. Subclasses fill listData in
 * setupContent. The contentNeedsReload flag makes refreshUi call setupContent once per request: it
 * starts true, a sync can set it, and search callbacks set it. Search text changes store the new
 * filter and rebuild at once.
 */
package com.brivono.fs.ekey.ui.core;

import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.data.models.EKSyncSummary;
import com.brivono.fs.ekey.ui.widgets.EKButtonToolbar;
import com.brivono.fs.ekey.ui.widgets.EKSearchBar;

import java.util.ArrayList;

import uu.toolbox.core.UUString;
import uu.toolbox.logging.UULog;

/*
===============================================
EKListViewActivity
===============================================
*/

public abstract class EKListViewActivity extends EKBaseActivity  implements EKSearchBar.Listener{

    /**
     * This same list instance is given to the adapter, so subclasses must change its contents, not
     * replace it.
     */
    protected ArrayList<EKListItem> listData = new ArrayList<>();

    /**
     * When true, the next refreshUi clears it and calls setupContent.
     */
    protected boolean               contentNeedsReload;
    protected ListView              listView;
    protected EKListItemAdapter     listAdapter;
    
    /**
     * Starts null, so the first search text differs from it and triggers a rebuild.
     */
    protected String                filterText = null;

    protected FrameLayout           listViewHeader;
    protected FrameLayout           listViewFooter;


    /*
    ===============================================
    Protected methods
    ===============================================
    */

    @NonNull
    protected EKButtonToolbar   addButtonToolbar() {
        EKButtonToolbar buttonToolbar = new EKButtonToolbar(this);
        // listViewFooter is found in setContentView, so this works only after onCreate has set the
        // content view.
        this.listViewFooter.addView(buttonToolbar);
        return buttonToolbar;
    }
    // addButtonToolbar
    

    protected abstract int      getTitleResourceId();


    /**
     * An empty hook: subclasses rebuild listData here, typically filtered by filterText.
     */
    protected void              setupContent() {
    }
    // setupContent


    /*
    ===============================================
    Public methods
    ===============================================
    */

    @Override
    protected void              onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the layout is built so that the first refreshUi fills the list.
        this.contentNeedsReload = true;
        setContentView(getLayoutResourceId());
    }
    // onCreate


    @Override
    public void                 setContentView(int layoutResourceId) {
        super.setContentView(layoutResourceId);

        this.listView = (ListView)this.findViewById(R.id.listView);
        this.listAdapter = new EKListItemAdapter(this, this.listData);
        this.listView.setAdapter(this.listAdapter);

        int titleResourceId = this.getTitleResourceId();
        // A result of 0 or a negative number keeps the existing nav title.
        if (titleResourceId>0) {
            this.navHeader.setTitle(titleResourceId);
        }

        this.listViewHeader = (FrameLayout)this.findViewById(R.id.listViewHeader);
        this.listViewFooter = (FrameLayout)this.findViewById(R.id.listViewFooter);
    }
    // setContentView


    public ListView             getListView() {
        return this.listView;
    }
    // getListView


    public ArrayList<EKListItem> getListData() {
        return this.listData;
    }
    // getListData


    public EKListItemAdapter    getListAdapter() {
        return this.listAdapter;
    }
    // getListAdapter


    protected int               getLayoutResourceId() {
        return R.layout.activity_list_view;
    }
    // getLayoutResourceId

    @Override
    protected void              refreshUi() {
        super.refreshUi();

        if (this.contentNeedsReload) {
            // The flag is cleared before setupContent, so a rebuild asked for during setupContent
            // is not lost.
            this.contentNeedsReload = false;
            this.setupContent();
        }
    }



    @Override
    protected void handleSyncComplete(@NonNull EKSyncSummary syncSummary) {
        // Whether the next refreshUi rebuilds depends on refreshUiOnSyncComplete, and it is set
        // before the base sync handling runs.
        this.contentNeedsReload = this.refreshUiOnSyncComplete();

        super.handleSyncComplete(syncSummary);
    }
    // handleSyncComplete


    @Override
    public void onSearchTapped(@NonNull String searchText) {
        UULog.debug(this.getClass(), "onSearchTapped", searchText);

        // Repeated identical text does nothing; typing "ab" then getting "ab" again causes no
        // second rebuild.
        if (!UUString.areEqual(this.filterText, searchText)) {
            this.filterText = searchText;
            this.contentNeedsReload = true;
            // Rebuilds at once but leaves the flag true, so the next refreshUi calls setupContent
            // again.
            this.setupContent();
        }
    }


    @Override
    public void onSearchTextChanged(@NonNull String searchText) {
        UULog.debug(this.getClass(), "onSearchTextChanged", searchText);
        // Follows the same rule as onSearchTapped: each keystroke that changes the text rebuilds
        // the list immediately.
        if (!UUString.areEqual(this.filterText, searchText)) {
            this.filterText = searchText;
            this.contentNeedsReload = true;
            this.setupContent();
        }
    }
}
// EKListViewActivity
