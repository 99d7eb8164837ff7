package com.brivono.fs.ekey.ui;

import android.content.Intent;
import android.os.Parcelable;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.data.models.EKListingSortOption;
import com.brivono.fs.ekey.ui.core.EKExtra;
import com.brivono.fs.ekey.ui.core.EKListDividerItem;
import com.brivono.fs.ekey.ui.core.EKListLabelValueIconItem;
import com.brivono.fs.ekey.ui.core.EKListViewActivity;

import java.util.ArrayList;

import uu.toolbox.logging.UULog;

/**
 * Lets the user pick one sort option from EKExtra.SORT_BY_OPTIONS. The current choice, from
 * EKExtra.SORT_BY_SELECTED, carries a checkmark. A pick returns at once under SORT_BY_SELECTED.
 */
public class EKSortOptionsPickerActivity
        extends EKListViewActivity {

    @Override
    protected int getTitleResourceId() {
        return R.string.ek_sort_by;
    }

    private void onOptionPicked(EKListingSortOption option) {
        Intent data = new Intent();
        data.putExtra(EKExtra.SORT_BY_SELECTED, (Parcelable) option);
        this.finishWithResultAndExtra(RESULT_OK, data);
    }

    /**
     * The options extra is required; without it the screen finishes without setting a result.
     */
    @Override
    public void setupContent() {
        ArrayList<EKListingSortOption> options = null;
        EKListingSortOption selected = null;
        Intent intent = this.getIntent();
        if (intent != null) {
            options = intent.getParcelableArrayListExtra(EKExtra.SORT_BY_OPTIONS);
            selected = intent.getParcelableExtra(EKExtra.SORT_BY_SELECTED);
        }
        if (options == null) {
            UULog.error(this.getClass(), "setupContent", this.getClass().getName() + " requires a non null object.");
            this.finish();
            return;
        }

        this.listData.clear();
        for (EKListingSortOption option : options) {
            // The current choice carries a checkmark; 0 clears the icon of a reused row.
            int iconResId = (option == selected) ? R.drawable.checkmark : 0;
            this.listData.add(new EKListLabelValueIconItem(R.layout.list_label_value_icon_item, EKStrings.getSortByTextCompact(option), (String) null, iconResId, () -> this.onOptionPicked(option)));
            this.listData.add(new EKListDividerItem());
        }
        this.listAdapter.notifyDataSetChanged();
    }
}
