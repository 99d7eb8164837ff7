/*
 * Base row model for the list adapter. It holds a layout id, a label given as text or as a
 * resource id, a tag naming its class, and an optional click handler. EKListItemAdapter inflates
 * getLayoutId() and calls setupView for each binding, and subclasses call super.setupView first
 * and then bind their own views. Labels containing "href" are rendered as HTML links routed to
 * linkClickCallback. refreshItem and containsImage are hooks the adapter uses when a remote image
 * download is broadcast.
 */
package com.brivono.fs.ekey.ui.core;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.ui.widgets.EKCustomLinkMovementMethod;

import java.util.ArrayList;

import uu.toolbox.core.UUThread;
import uu.toolbox.logging.UULog;

public class EKListItem
{
    private int layoutId;
    protected int labelResourcId;
    protected String labelText;
    /**
     * Canonical class name, written onto the bound view. The adapter compares it to decide whether
     * a recycled view can be reused for this item.
     */
    protected String tag;

    /**
     * May be null; the constructors and subclasses pass null for rows without a tap action.
     */
    protected Runnable clickHandler;

    //region View Setup
    protected Context context;
    protected Resources resources;
    /**
     * View from the most recent binding; null until setupView runs.
     */
    protected View view;
    protected View.OnClickListener viewClickListener;
    //endregion

    protected LinkClickCallback linkClickCallback;

    //region Constructors
    public EKListItem(int labelResourcId, Runnable clickHandler)
    {
        this(R.layout.list_label_item, labelResourcId, clickHandler);
    }

    public EKListItem(String labelText, Runnable clickHandler)
    {
        this(R.layout.list_label_item, labelText, clickHandler);
    }

    public EKListItem(int layoutId, int labelResourcId, Runnable clickHandler)
    {
        this.layoutId = layoutId;
        this.labelResourcId = labelResourcId;
        this.tag = getClass().getCanonicalName();
        this.clickHandler = clickHandler;
    }

    public EKListItem(int layoutId, String labelText, Runnable clickHandler)
    {
        this.layoutId = layoutId;
        this.labelText = labelText;
        this.tag = getClass().getCanonicalName();
        this.clickHandler = clickHandler;
    }

    /**
     * No click handler is set by this constructor, so clickHandler stays null.
     */
    public EKListItem(LinkClickCallback linkClickCallback, int layoutId, String labelText)
    {
        this.layoutId = layoutId;
        this.labelText = labelText;
        this.tag = getClass().getCanonicalName();
        this.linkClickCallback = linkClickCallback;
    }
    //endregion

    //region Getters & Setters
    int getLayoutId()
    {
        return layoutId;
    }

    String getTag()
    {
        return tag;
    }

    public void setClickHandler(@NonNull Runnable clickHandler)
    {
        this.clickHandler = clickHandler;
    }
    //endregion

    //region Helper Methods
    @NonNull
    public static <T extends EKListItem> ArrayList<T> getListItemsOfType(@NonNull Class<T> classType, @NonNull ArrayList<EKListItem> list)
    {
        ArrayList<T> typeItems = new ArrayList<>();

        for (EKListItem item : list)
        {
            if (item.getClass() == classType)
            {
                typeItems.add((T)item);
            }
        }

        return typeItems;
    }
    //endregion

    //region View Methods
    protected void setupView(View view)
    {
        this.view = view;
        this.context = view.getContext();
        this.resources = view.getResources();
        // The adapter reads this tag back from convertView when deciding whether to reuse it.
        view.setTag(tag);

        TextView labelTextView = (TextView)view.findViewById(R.id.label);
        if (labelTextView != null)
        {
            // Text takes precedence over the resource id.
            if (labelText != null)
            {
                labelTextView.setText(labelText);

                // Text containing "href" is re-set as parsed HTML with a link movement method. If
                // any of these steps throws, the plain text set above stays.
                if (labelText.contains("href"))
                {
                    try
                    {
                        labelTextView.setMovementMethod(new EKCustomLinkMovementMethod(linkClickCallback));
                        labelTextView.setLinkTextColor(context.getResources().getColor(R.color.light_navy_blue));
                        labelTextView.setText(Html.fromHtml(labelText));
                    }
                    catch (Exception e)
                    {
                        UULog.debug(getClass(), "setupLinkCheckbox", e);
                    }
                }
            }
            else if (labelResourcId > 0)
            {
                // An id of 0 or less, such as the -1 some subclasses pass, falls through to empty
                // text. This clears a label left on a recycled view.
                labelTextView.setText(labelResourcId);
            }
            else
            {
                labelTextView.setText("");
            }
        }

        // The click listener is replaced on every binding. Subclasses that set their own after
        // super.setupView, as the checkbox row does, override it.
        viewClickListener = v -> onItemClicked(v);
        view.setOnClickListener(viewClickListener);
    }

    /**
     * No-op by default. The adapter calls it for items whose containsImage returns true.
     */
    protected void refreshItem() {}

    protected boolean containsImage(@Nullable String remotePath)
    {
        // Returns false by default, so the adapter's image refresh skips items that do not
        // override this.
        return false;
    }
    //endregion

    //region Event Handlers
    private void onItemClicked(View view)
    {
        // clickHandler is handed to UUThread.runOnMainThread as it is, including when it is null.
        UUThread.runOnMainThread(clickHandler);
    }
    //endregion

    public interface LinkClickCallback
    {
        /**
         * Handed to EKCustomLinkMovementMethod when the label is HTML.
         */
        void onUpdateLinkClicked(String linkClicked);
    }

}
