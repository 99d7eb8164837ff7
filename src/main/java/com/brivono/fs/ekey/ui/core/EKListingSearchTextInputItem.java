/*
 * Binds one text search field to an editable string row. The row starts from the input's field
 * name and current string. Each text change writes the new string back into the same search input
 * object, then passes that input and the caller's delegate to l.b.
 */
package com.brivono.fs.ekey.ui.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.data.models.EKListingSearchInput;

import uu.toolbox.core.UUObjectDelegate;
import uu.toolbox.core.l;

public class EKListingSearchTextInputItem extends EKEditableStringItem {

    private EKListingSearchInput searchInput;

    public EKListingSearchTextInputItem(@NonNull EKListingSearchInput searchInput, @Nullable UUObjectDelegate<EKListingSearchInput> delegate) {
        super(R.layout.listing_search_text_input_list_item,
                searchInput.getFieldName(),
                searchInput.getStringInput(),
                1,
                20,
                "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789~!@#$%*()-+=;:,.? ",
                null);
        this.searchInput = searchInput;
        // The lambda captures the constructor's delegate, which is not kept in a field. Every
        // later text change reaches onTextChanged2 with that same delegate.
        setListener(s -> onTextChanged2(delegate, s));
    }

    private void onTextChanged2(UUObjectDelegate delegate, String string) {
        // Updates the caller's search input object in place, so any holder of that reference sees
        // the new text.
        this.searchInput.setStringInput(string);
        l.b(delegate, this.searchInput);
    }

}
