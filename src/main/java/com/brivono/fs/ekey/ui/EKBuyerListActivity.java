/*
 * Lists the buyers from EKFramework, filtered by the search text and sorted by last and then first
 * name, with a search bar above the list and an add-buyer button below it. Tapping a buyer opens
 * its detail screen. When that screen or the contact list returns result code 5, the filter is
 * cleared and the list is flagged for reload.
 */
package com.brivono.fs.ekey.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.data.models.EKBuyer;
import com.brivono.fs.ekey.ui.core.EKBuyerListItem;
import com.brivono.fs.ekey.ui.core.EKExtra;
import com.brivono.fs.ekey.ui.core.EKListDividerItem;
import com.brivono.fs.ekey.ui.core.EKPagedListViewActivity;
import com.brivono.fs.ekey.ui.widgets.EKButtonToolbar;
import com.brivono.fs.ekey.ui.widgets.EKSearchBar;

import java.util.ArrayList;

import supra.framework.db.SPQueryPageRequest;
import supra.framework.db.SPQueryPageResult;

import uu.toolbox.core.UUObjectDelegate;

public class EKBuyerListActivity extends EKPagedListViewActivity<EKBuyer> {
    private void openAddBuyer(View view) {
        // Fire the intent, then refresh the content on return
        launchActivityPushForResult(EKContactListActivity.class,
                1000,
                (resultCode, data) -> onContactListResult(resultCode, data)
        );
    }

    private void openBuyerDetail(@NonNull EKBuyer buyer) {
        // Launch the buyer detail screen
        Bundle launchExtras = new Bundle();
        launchExtras.putParcelable(EKExtra.BUYER, buyer);
        // The detail screen's finish() returns code 5 after an edit, which onBuyerDetailResult
        // uses.
        launchActivityPushForResult(EKBuyerDetailActivity.class, launchExtras, 1001, (resultCode, data) -> onBuyerDetailResult(resultCode, data));
    }

    private void onContactListResult(int resultCode, Intent data) {
        // Only refresh on update
        if (resultCode == 5) {
            filterText = null;
            contentNeedsReload = true;
        }
    }

    private void onBuyerTapped(EKBuyer item) {
        openBuyerDetail(item);
    }

    private void onBuyerDetailResult(int resultCode, Intent data) {
        // Only refresh on update
        if (resultCode == 5) {
            // Clearing the filter makes the reload show all buyers, not just the earlier matches.
            filterText = null;
            contentNeedsReload = true;
        }
    }

    @Override
    protected int getPageSize() {
        // One page of Integer.MAX_VALUE rows loads every buyer at once.
        return Integer.MAX_VALUE;
    }

    @Override
    protected int getTitleResourceId() {
        return R.string.my_buyers_title;
    }

    @Override
    @Nullable
    protected AppCompatTextView getCountLabel() {
        return null;
    }

    @Override
    protected void loadPage(@NonNull SPQueryPageRequest pageRequest, @NonNull UUObjectDelegate<SPQueryPageResult<EKBuyer>> callback) {
        // Force the sort and now use our custom query
        pageRequest.clearSortBy();
        pageRequest.addSortBy("last_name", true);
        pageRequest.addSortBy("first_name", true);
        EKFramework.sharedInstance().queryBuyers(pageRequest, filterText, callback);
    }

    @Override
    protected int handlePageResults(@NonNull ArrayList<EKBuyer> items) {
        for (EKBuyer item : items) {
            // Each buyer adds two list items, a row and a divider, but the return value counts
            // buyers, so 5 buyers return 5.
            listData.add(new EKBuyerListItem(item, R.drawable.deleted, () -> onBuyerTapped(item)));
            listData.add(new EKListDividerItem());
        }

        return items.size();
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

        // Add button to the footer
        EKButtonToolbar buttonToolbar = new EKButtonToolbar(this);
        listViewFooter.addView(buttonToolbar);
        buttonToolbar.addButton(R.string.add_buyer).setOnClickListener(view -> openAddBuyer(view));
    }

}
