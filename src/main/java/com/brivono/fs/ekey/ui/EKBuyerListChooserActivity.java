package com.brivono.fs.ekey.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.brivono.fs.ekey.framework.data.models.EKBuyer;
import com.brivono.fs.ekey.framework.data.models.derived.EKBuyerCheckedSummary;
import com.brivono.fs.ekey.ui.core.EKBuyerCheckboxListItem;
import com.brivono.fs.ekey.ui.core.EKExtra;
import com.brivono.fs.ekey.ui.core.EKListDividerItem;
import com.brivono.fs.ekey.ui.core.EKListItem;
import com.brivono.fs.ekey.ui.core.EKPagedListViewActivity;
import com.brivono.fs.ekey.ui.widgets.EKButtonToolbar;
import com.brivono.fs.ekey.ui.widgets.EKSearchBar;

import java.util.ArrayList;

/**
 * Base for screens that pick buyers with checkboxes. Subclasses supply the footer button text, or
 * -1 for no button.
 */
public abstract class EKBuyerListChooserActivity extends EKPagedListViewActivity<EKBuyerCheckedSummary> {
    protected AppCompatButton footerButton;

    private void onSummaryChanged(@NonNull EKBuyerCheckedSummary buyer) {
        updateFooterButton();
    }

    /**
     * True when any buyer's box went from unchecked to checked; this decides
     * whether the footer button is enabled.
     */
    private boolean hasCheckedBuyers() {
        return !selectedBuyers().isEmpty();
    }

    private void onCheckChanged(EKBuyerCheckedSummary buyer, Boolean newValue) {
        onSummaryChanged(buyer);
    }

    private void onFooterButtonClicked(View view) {
        handleFooterButtonClicked();
    }

    private void updateFooterButton() {
        // The footer button is only created when a resource id is supplied
        if (footerButton != null) {
            footerButton.setEnabled(hasCheckedBuyers());
        }
    }

    /**
     * Returns the newly checked buyers under EKExtra.BUYER_LIST with RESULT_OK. An empty list is
     * possible when subclasses call this directly.
     */
    protected void handleFooterButtonClicked() {
        Intent data = new Intent();
        data.putParcelableArrayListExtra(EKExtra.BUYER_LIST, selectedBuyers());
        finishWithResultAndExtra(Activity.RESULT_OK, data);
    }

    /**
     * Return -1 to leave out the footer button; footerButton then stays null.
     */
    abstract protected int footerButtonResourceId();

    @Override
    @Nullable
    protected AppCompatTextView getCountLabel() {
        return null;
    }

    @Override
    protected int handlePageResults(@NonNull ArrayList<EKBuyerCheckedSummary> items) {
        for (EKBuyerCheckedSummary item : items) {
            listData.add(new EKBuyerCheckboxListItem(item, value -> onCheckChanged(item, value)));
            listData.add(new EKListDividerItem());
        }

        // Update when paging
        updateFooterButton();

        return items.size();
    }

    /**
     * Only buyers whose box went from unchecked to checked are included. Buyers checked from the
     * start are left out, whether or not they were unchecked later.
     */
    protected ArrayList<EKBuyer> selectedBuyers() {
        ArrayList<EKBuyer> selectedBuyers = new ArrayList<>();
        for(EKListItem item : listData) {
            if (item instanceof EKBuyerCheckboxListItem) {
                EKBuyerCheckboxListItem checkboxListItem = (EKBuyerCheckboxListItem) item;
                if (!checkboxListItem.getOriginalValue() && checkboxListItem.getValue()) {
                    selectedBuyers.add(checkboxListItem.getBuyer());
                }
            }
        }
        return selectedBuyers;
    }

    @Override
    public void setContentView(int layoutResID) {
        // This call will construct our content view, and we can then use resource lookups to get more components
        super.setContentView(layoutResID);

        // Add a search bar to the header
        EKSearchBar searchHeader = new EKSearchBar(this);
        listViewHeader.addView(searchHeader);

        // Hook up the search bar listener
        searchHeader.setListener(this);

        // See if we're including the button
        int buttonId = footerButtonResourceId();
        // -1 is the marker for no button; with it, no toolbar is added to the footer.
        if (buttonId != -1) {
            // Add button to the footer
            EKButtonToolbar buttonToolbar = new EKButtonToolbar(this);
            listViewFooter.addView(buttonToolbar);
            footerButton = buttonToolbar.addButton(buttonId);
            footerButton.setOnClickListener(view -> onFooterButtonClicked(view));
        }

        // Set the initial button state
        updateFooterButton();
    }
}
