/*
 * Binds each EKButtonItem of an ArrayAdapter to a row inflated from one layout, filling an
 * optional label, icon and badge and wiring a click action. getView inflates a row only when no
 * recycled view is passed and runs the setupView hook. It then sets every bound property again, so
 * a reused row keeps nothing from its previous item. All rows share one saved background state,
 * taken from the most recently inflated row.
 */
package com.brivono.fs.ekey.ui.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.brivono.fs.ekey.R;

import java.util.ArrayList;

import uu.toolbox.core.UUThread;

public class EKButtonItemAdapter extends ArrayAdapter<EKButtonItem> {

    private int layoutResId;
    private LayoutInflater inflater;
    /**
     * Constant state of the inflated row's own background, replaced on each new inflation; null
     * when the layout root has no background.
     */
    private Drawable.ConstantState rowBackgroundState;

    //region Constructors

    public EKButtonItemAdapter(Context context, int layoutResId, ArrayList<EKButtonItem> items) {
        super(context, layoutResId, items);
        inflater = LayoutInflater.from(context);
        this.layoutResId = layoutResId;
    }

    //endregion

    //region ArrayAdapter Overrides

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(layoutResId, parent, false);
            Drawable rowBackground = convertView.getBackground();
            rowBackgroundState = rowBackground != null ? rowBackground.getConstantState() : null;
        }

        // Runs on every bind before the item's values are applied, so anything it sets on the
        // label, icon, badge, click listener or background may be overwritten below.
        setupView(convertView);

        EKButtonItem item = getItem(position);
        if (item != null) {
            // The layout root must be a ConstraintLayout, or this cast throws ClassCastException.
            final ViewGroup container = (ConstraintLayout) convertView;

            final TextView labelView = (TextView) container.findViewById(R.id.buttonLabel);
            final ImageView iconView = (ImageView) container.findViewById(R.id.buttonIcon);
            final TextView badgeCountView = (AppCompatTextView) container.findViewById(R.id.badgeCount);

            convertView.setId(item.iconResId);
            Resources resources = getContext().getResources();

            if (labelView != null) {
                // Label text comes from descriptionResId; any id of 0 or more is looked up, while
                // -1 clears the label so a reused row shows no stale text.
                if (item.descriptionResId > -1) {
                    labelView.setText(resources.getText(item.descriptionResId));
                } else {
                    labelView.setText("");
                }
            }

            if (iconView != null) {
                if (item.labelResId > -1) {
                    Drawable drawable = resources.getDrawable(item.labelResId);
                    iconView.setImageDrawable(drawable);
                } else {
                    iconView.setImageDrawable(null);
                }
            }

            if (badgeCountView != null) {
                // The badge shows secondaryResId as a plain number, e.g. 3 displays "3"; 0 or less
                // hides it with GONE so it takes no space.
                if (item.secondaryResId > 0) {
                    badgeCountView.setVisibility(View.VISIBLE);
                    badgeCountView.setText(String.valueOf(item.secondaryResId));
                } else {
                    badgeCountView.setVisibility(View.GONE);
                }
            }

            if (item.clickAction != null) {
                container.setOnClickListener(v -> {
                    UUThread.runOnMainThread(item.clickAction);
                });
                // Rows without an action lose their background below, so a reused row gets a new
                // drawable made from the shared state rather than one drawable instance shared
                // between rows.
                if (container.getBackground() == null && rowBackgroundState != null) {
                    container.setBackground(rowBackgroundState.newDrawable(resources));
                }
            } else {
                container.setOnClickListener(null);
                container.setBackground(null);
            }
        }

        return convertView;
    }

    //endregion

    protected void setupView(@NonNull View convertView) {
    }
}
