/*
 * Serves as the base for one row of a detail list, with each subclass filling in its own fields.
 * getView inflates a fresh row layout and calls the subclass's populateRowData, which fills it
 * through setText and setTextColor. It then sets up the row button's look and click handling and
 * applies the dirty and invalid markers. rowLayout is null until getView runs, so the toggle and
 * set methods only work after that call.
 */
package com.brivono.fs.ekey.ui;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivono.fs.ekey.R;

//===========================================================================
abstract class DetailListItem {
    /**
     * Read only in getView, where it is applied to each newly inflated row.
     */
    protected boolean isFieldDirty;
    protected boolean isFieldInvalid;
    protected int layoutId;
    protected Activity activity;
    protected RelativeLayout rowLayout;
    /**
     * A null handler makes the row non-clickable and hides its overlay button.
     */
    protected View.OnClickListener clickHandler;
    
    protected abstract void populateRowData();
    
    //---------------------------------------------------------------------------
    public DetailListItem(Activity activity, int layoutId, View.OnClickListener clickHandler) {        
        this.activity = activity;
        this.layoutId = layoutId;
        this.clickHandler = clickHandler;
        
        isFieldDirty = false;
        isFieldInvalid = false;
    }

    //---------------------------------------------------------------------------
    public View getView(boolean firstItem, boolean hasNextItem) {
        // Each call inflates a new view with no parent and replaces rowLayout, so later toggles
        // reach only the latest row view.
        rowLayout = (RelativeLayout)activity.getLayoutInflater().inflate(layoutId, null);       
        populateRowData();
        initButtonOverlay(firstItem, hasNextItem);

        // The dirty call runs first and hides the marker image, and the invalid call then shows
        // the invalid image when needed, so an invalid field always ends up showing that image.
        toggleFieldDirty(isFieldDirty);
        toggleFieldInvalid(isFieldInvalid);

        return rowLayout;
    }

    //---------------------------------------------------------------------------
    public boolean isClickable() { return clickHandler != null; }

    //---------------------------------------------------------------------------
    public void toggleFieldDirty(boolean dirty) {
    	View v = rowLayout.findViewById(R.id.FieldDirtyImage);
    	if (v != null && v instanceof ImageView) {
    		ImageView iv = (ImageView)v;
    		iv.setImageResource(R.drawable.field_dirty);
    		iv.setVisibility(View.GONE);
    	}
    }

    //---------------------------------------------------------------------------
    public void toggleFieldInvalid(boolean invalid) {
        // A valid field leaves the marker as getView's dirty step left it.
        if (!invalid) return;
    	
    	View v = rowLayout.findViewById(R.id.FieldDirtyImage);
    	// Layouts without the marker image, or with a view of another type under that id, are left
    	// unchanged.
    	if (v != null && v instanceof ImageView) {
    		ImageView iv = (ImageView)v;
    		iv.setImageResource(R.drawable.field_invalid);
    		iv.setVisibility(View.VISIBLE);
    	}
    }

    //---------------------------------------------------------------------------
    protected void initButtonOverlay(boolean firstItem, boolean hasNextItem) {
        ImageButton button = (ImageButton)rowLayout.findViewById(R.id.TableRowButton);
        // Rows whose layout has no overlay button skip this step.
        if (button != null) {
            button.setImageResource(getOverlayButtonDrawableId(firstItem, hasNextItem));
            boolean isClickable = isClickable();
            button.setVisibility(isClickable ? ImageButton.VISIBLE : ImageButton.GONE);
            if (isClickable) {
                button.setOnClickListener(clickHandler);
            }
        }
    }

    //---------------------------------------------------------------------------
    protected int getOverlayButtonDrawableId(boolean firstItem, boolean hasNextItem) {
        int drawableId;

        // Chooses corner rounding by position in the group: a lone item is rounded on both ends,
        // the first of several on top, the last at the bottom and any middle item not at all.
        if (firstItem && !hasNextItem) {
            drawableId = R.drawable.table_row_button_both_rounded;
        }
        else if (firstItem && hasNextItem) {
            drawableId = R.drawable.table_row_button_top_rounded;
        }
        else if (!firstItem && !hasNextItem) {
            drawableId = R.drawable.table_row_button_bottom_rounded;
        }
        else {
            drawableId = R.drawable.table_row_button;
        }
        
        return drawableId;
    }

    //---------------------------------------------------------------------------
    protected void setText(int id, String text) {
        View v = rowLayout.findViewById(id);
        // Ids that are missing from the row or that are not TextViews are ignored, so a subclass
        // can share these helpers across layouts.
        if (v != null && v instanceof TextView) {
            TextView tv = (TextView)v;
            tv.setText(text);
        }
    }

    //---------------------------------------------------------------------------
    protected void setTextColor(int id, int color) {
        View v = rowLayout.findViewById(id);
        if (v != null && v instanceof TextView) {
            TextView tv = (TextView)v;
            tv.setTextColor(color);
        }
    }
}
