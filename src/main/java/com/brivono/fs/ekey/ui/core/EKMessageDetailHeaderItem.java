/*
 * Builds a label/value header row for a message detail screen, with the message type as the label,
 * its formatted timestamp as the value, and no click action.
 */
package com.brivono.fs.ekey.ui.core;

import androidx.annotation.NonNull;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.data.models.EKMessage;

public class EKMessageDetailHeaderItem extends EKListLabelValueItem {

    public EKMessageDetailHeaderItem(@NonNull EKMessage message) {
        super(R.layout.message_detail_header_item,
                message.getType(),
                EKStrings.formatMessageTimestamp(message.getTimestamp()),
                null);
    }
}
