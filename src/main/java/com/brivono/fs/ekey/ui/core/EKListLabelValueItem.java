/*
 * Shows a list row whose label is handled by the base item and whose value comes from a literal
 * string or a string resource id. A non-null string takes priority over the resource id. The
 * constructors choose the layout and set value, valueResourceId and link. setupView binds the
 * value TextView, and updateValue then renders into it. When link is true, updateValue draws the
 * value in navy and underlines its whole length. setValue can swap the string later, but it only
 * shows once the view is bound.
 */
package com.brivono.fs.ekey.ui.core;

import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.brivono.fs.ekey.R;

/*
===============================================
EKListLabelValueItem
===============================================
*/

public class EKListLabelValueItem  extends EKListItem {

    /**
     * When non-null, this string is shown and valueResourceId is ignored.
     */
    protected String      value;
    protected TextView    valueView;
    /**
     * String-based constructors set this to -1, and updateValue reads it only when it is above 0,
     * so -1 means the row has no resource value.
     */
    protected int         valueResourceId;
    /**
     * Only the five-argument int/int constructor sets this from a parameter, and the
     * two-id-plus-handler constructor passes true there.
     */
    protected boolean     link;


    /*
    ===============================================
    Protected methods
    ===============================================
    */

    protected void        setValue(@Nullable String value) {
        // The value is stored first so that setupView can render it later if no view is bound yet.
        this.value = value;
        // Before setupView runs, valueView is null and this call does nothing.
        updateValue();
    }
    // setValue


    @Override
    protected void        setupView(View view) {
        super.setupView(view);

        // Must come before updateValue, which returns without effect while valueView is null.
        this.valueView = (TextView)view.findViewById(R.id.value);
        updateValue();

        // if no click...
        if (this.clickHandler==null) {
            // With no handler, any click listener left on the row is removed so a tap runs no
            // listener.
            view.setOnClickListener(null);
        }
    }
    // setupView


    protected void        updateValue() {
        if (this.valueView!=null) {
            if (this.value!=null) {
                // Plain text is set first; for a link it is replaced just below by an underlined
                // copy.
                this.valueView.setText(this.value);
                if (this.link) {
                    this.valueView.setTextColor(ContextCompat.getColor(this.context, R.color.light_navy_blue));
                    SpannableString spannableString = new SpannableString(this.value);
                    // The span covers the whole text: for "Open" it runs from 0 to 4, with no span
                    // flags.
                    spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
                    this.valueView.setText(spannableString);
                }
            }
            else if (this.valueResourceId>0) {
                this.valueView.setText(this.valueResourceId);
                if (this.link) {
                    this.valueView.setTextColor(ContextCompat.getColor(this.context, R.color.light_navy_blue));
                    // The resolved string is needed because a SpannableString cannot be built from
                    // a resource id.
                    String st = this.context.getString(this.valueResourceId);
                    SpannableString spannableString = new SpannableString(st);
                    spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
                    this.valueView.setText(spannableString);
                }
            }
            else {
                // With neither a string nor a positive id, the text is cleared so no earlier text
                // stays in the view.
                this.valueView.setText("");
            }
        }
    }
    // updateValue


    /*
    ===============================================
    Public methods
    ===============================================
    */

    public EKListLabelValueItem(int labelResourceId, String value) {
        // All the short constructors use the default label/value layout and delegate to a
        // layout-taking constructor.
        this(R.layout.list_label_value_item, labelResourceId, value, null);
    }
    // constructor


    public EKListLabelValueItem(int labelResourceId, String value, Runnable clickHandler) {
        this(R.layout.list_label_value_item, labelResourceId, value, clickHandler);
    }
    // constructor


    public EKListLabelValueItem(String label, String value) {
        this(R.layout.list_label_value_item, label, value, null);
    }
    // constructor


    public EKListLabelValueItem(String label, String value, Runnable clickHandler) {
        this(R.layout.list_label_value_item, label, value, clickHandler);
    }
    // constructor


    public EKListLabelValueItem(int labelResourceId, int valueResourceId) {
        this(R.layout.list_label_value_item, labelResourceId, valueResourceId, null);
    }
    // constructor


    public EKListLabelValueItem(int labelResourceId, int valueResourceId, Runnable clickHandler) {
        // Unlike the two-id constructor above, adding a handler switches to the underline layout
        // and turns link styling on.
        this(R.layout.list_value_underline_item, labelResourceId, valueResourceId, clickHandler, true);
    }
    // constructor


    public EKListLabelValueItem(int layoutResourceId, int labelResourceId, String value, Runnable clickHandler) {
        super(layoutResourceId, labelResourceId, clickHandler);
        this.value = value;
        // -1 marks that there is no value resource, so the string alone drives updateValue.
        this.valueResourceId = -1;
        this.link = false;
    }
    // constructor


    public EKListLabelValueItem(int layoutResourceId, String label, String value, Runnable clickHandler) {
        super(layoutResourceId, label, clickHandler);
        this.value = value;
        this.valueResourceId = -1;
        this.link = false;
    }
    // constructor


    public EKListLabelValueItem(int layoutResourceId, int labelResourceId, String value) {
        super(layoutResourceId, labelResourceId, null);
        this.value = value;
        this.valueResourceId = -1;
        this.link = false;
    }
    // constructor


    public EKListLabelValueItem(int layoutResourceId, int labelResourceId, int valueResourceId) {
        super(layoutResourceId, labelResourceId, null);
        this.value = null;
        this.valueResourceId = valueResourceId;
        this.link = false;
    }
    // constructor


    public EKListLabelValueItem(int layoutResourceId, int labelResourceId, int valueResourceId, Runnable clickHandler) {
        super(layoutResourceId, labelResourceId, clickHandler);
        this.value = null;
        this.valueResourceId = valueResourceId;
        this.link = false;
    }
    // constructor


    public EKListLabelValueItem(int layoutResourceId, int labelResourceId, int valueResourceId, Runnable clickHandler, boolean link) {
        super(layoutResourceId, labelResourceId, clickHandler);
        this.value = null;
        this.valueResourceId = valueResourceId;
        this.link = link;
    }
    // constructor


}
// EKListLabelValueItem
