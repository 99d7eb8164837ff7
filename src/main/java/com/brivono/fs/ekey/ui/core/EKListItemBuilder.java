/*
 * Base for screens that assemble a flat list of EKListItem rows. Subclasses implement build and
 * call the row and group helpers, which append to listData. getItems then returns that list for
 * the adapter. showFieldsIfEmpty decides whether rows with empty values are kept.
 */
package com.brivono.fs.ekey.ui.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.util.Pair;

import com.brivono.fs.ekey.R;

import java.util.ArrayList;

import uu.toolbox.core.UUString;

public abstract class EKListItemBuilder
{
    protected final ArrayList<EKListItem> listData = new ArrayList<>();
    /**
     * When true, rows and multiline groups are added even with an empty value.
     */
    protected final boolean showFieldsIfEmpty;

    EKListItemBuilder(boolean showFieldsIfEmpty)
    {
        this.showFieldsIfEmpty = showFieldsIfEmpty;
    }

    public ArrayList<EKListItem> getItems()
    {
        return listData;
    }

    public abstract void build();

    //region Row / Group Methods
    protected void addRow(@NonNull ArrayList<Pair<Integer, String>> list, @StringRes int subtitleResId, @Nullable String value)
    {
        // An empty value is skipped unless showFieldsIfEmpty is set, so a group can end up with no
        // rows.
        if (UUString.isNotEmpty(value) || showFieldsIfEmpty)
        {
            list.add(new Pair<>(subtitleResId, value));
        }
    }

    protected void addGroup(@StringRes int titleResId, @NonNull ArrayList<Pair<Integer, String>> subitems)
    {
        // An empty list adds nothing, not even the header. For three subitems the output is
        // header, divider, row, indent, row, indent, row, divider.
        if (subitems.size() > 0)
        {
            listData.add(new EKListSectionHeaderItem(titleResId));
            listData.add(new EKListDividerItem());
            for (int i = 0; i < subitems.size(); i++)
            {
                Pair<Integer, String> subitem = subitems.get(i);
                // A null pair or one with a null resource id adds no row, but its divider is still
                // added.
                if (subitem != null && subitem.first != null)
                {
                    listData.add(new EKListingDetailItem(subitem.first, subitem.second));
                }

                if (i < subitems.size() - 1)
                {
                    listData.add(new EKIndentedListDividerItem());
                }
                else
                {
                    listData.add(new EKListDividerItem());
                }
            }
        }
    }

    protected void addMultilineRowGroup(@StringRes int titleResId, @Nullable String value)
    {
        // Adds a header, a divider, a multiline label row showing the value, and a closing
        // divider.
        if (UUString.isNotEmpty(value) || showFieldsIfEmpty)
        {
            listData.add(new EKListSectionHeaderItem(titleResId));
            listData.add(new EKListDividerItem());
            listData.add(new EKListItem(R.layout.list_multiline_label_item, value, null));
            listData.add(new EKListDividerItem());
        }
    }
    //endregion
}
