package com.brivono.fs.ekey.ui.widgets;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.brivono.fs.ekey.ui.core.EKListItem;

/**
 * Link movement method that hands a tapped link's URL to a callback instead of opening it. With no
 * callback, links behave as with LinkMovementMethod.
 */
public class EKCustomLinkMovementMethod extends LinkMovementMethod {

    private final EKListItem.LinkClickCallback linkClickCallback;

    public EKCustomLinkMovementMethod(@Nullable EKListItem.LinkClickCallback linkClickCallback) {
        this.linkClickCallback = linkClickCallback;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (linkClickCallback != null && event.getAction() == MotionEvent.ACTION_UP) {
            // Same hit test as LinkMovementMethod: the character offset under the finger.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);

            URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
            if (links.length > 0) {
                linkClickCallback.onUpdateLinkClicked(links[0].getURL());
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
