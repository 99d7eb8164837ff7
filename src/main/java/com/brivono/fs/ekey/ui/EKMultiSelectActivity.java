/*
 * Lets the user tick any number of the enum choices of one search input, received under
 * EKExtra.SEARCH_INPUT, with the input's field name as the title. Each checkbox toggles its choice
 * directly on that same input object. Done returns the edited input under the same key with
 * RESULT_OK. Cancel returns RESULT_CANCELED, and the edits are dropped along with the activity.
 * Without the extra, the activity logs an error and finishes.
 */
package com.brivono.fs.ekey.ui;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.data.models.EKListingSearchInput;
import com.brivono.fs.ekey.ui.core.EKExtra;
import com.brivono.fs.ekey.ui.core.EKListCheckboxItem;
import com.brivono.fs.ekey.ui.core.EKListDividerItem;
import com.brivono.fs.ekey.ui.core.EKListViewActivity;
import com.brivono.fs.ekey.ui.widgets.EKButtonToolbar;

import java.util.ArrayList;

import uu.toolbox.logging.UULog;

public class EKMultiSelectActivity
        extends EKListViewActivity {
    private EKListingSearchInput searchInput;
    private AppCompatButton cancelButton;
    private AppCompatButton doneButton;

    @Override
    protected int getTitleResourceId() {
        return -1; // We set this one manually
    }

    /**
     * A null checked value counts as unchecked.
     */
    private void onEnumChoiceToggled(int index, Boolean checked) {
        this.searchInput.toggleEnumChoice(index, checked != null && checked);
    }

    private void onCancelClicked(View v) {
        this.finishWithResult(RESULT_CANCELED);
    }

    private void onDoneClicked(View v) {
        Intent data = new Intent();
        data.putExtra(EKExtra.SEARCH_INPUT, this.searchInput);
        this.finishWithResultAndExtra(RESULT_OK, data);
    }

    private void buildTableContent() {
        this.listData.clear();
        if (this.searchInput != null) {
            ArrayList<String> choices = this.searchInput.getEnumChoices();
            // Each choice gets a checkbox row followed by a divider, so choice i sits at list
            // position 2*i. The callbacks therefore use the captured index, not the row position.
            for (int i = 0; i < choices.size(); i++) {
                String choice = choices.get(i);
                boolean selected = this.searchInput.isEnumSelected(i);
                // Copied into an effectively final local so each lambda keeps its own index; row i
                // toggles choice i.
                int choiceIndex = i;
                EKListCheckboxItem checkboxItem = new EKListCheckboxItem(choice, selected, (checked) -> this.onEnumChoiceToggled(choiceIndex, checked));
                this.listData.add(checkboxItem);
                this.listData.add(new EKListDividerItem());
            }
        }
        this.listAdapter.notifyDataSetChanged();
    }

    @Override
    public void setupContent() {
        EKButtonToolbar buttonToolbar = new EKButtonToolbar(this);
        this.listViewFooter.addView(buttonToolbar);
        this.cancelButton = buttonToolbar.addButton(R.string.cancel);
        this.doneButton = buttonToolbar.addButton(R.string.done);
        this.cancelButton.setOnClickListener(v -> this.onCancelClicked(v));
        this.doneButton.setOnClickListener(v -> this.onDoneClicked(v));
        this.searchInput = null;
        Intent intent = this.getIntent();
        if (intent != null) {
            if (intent.hasExtra(EKExtra.SEARCH_INPUT)) {
                this.searchInput = intent.getParcelableExtra(EKExtra.SEARCH_INPUT);
            }
        }
        if (this.searchInput == null) {
            UULog.error(this.getClass(), "setupContent", this.getClass().getName() + " requires a non null object.");
            this.finish();
        } else {
            this.buildTableContent();
            this.navHeader.setTitle(searchInput.getFieldName());
        }
    }
}
