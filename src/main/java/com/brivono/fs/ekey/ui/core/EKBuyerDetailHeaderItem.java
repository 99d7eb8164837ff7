/*
 * A header row for one buyer's detail screen, showing the full name plus edit and resend-invite
 * actions. setupView fills the name, edit icon and label, and forwards taps on the two action
 * containers to the Listener. For a deleted buyer, a deleted notice takes the edit action's place.
 */
package com.brivono.fs.ekey.ui.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.data.models.EKBuyer;

public class EKBuyerDetailHeaderItem extends EKListItem {

    //region Member Variables

    private final EKBuyer buyer;
    /**
     * Receives the two header actions; set once in the constructor and required non-null because
     * the tap handlers call it without a check.
     */
    private final Listener listener;

    //endregion

    //region Constructors

    public EKBuyerDetailHeaderItem(@NonNull EKBuyer buyer, @NonNull Listener listener) {
        super(R.layout.buyer_detail_header, -1, null);
        this.buyer = buyer;
        this.listener = listener;
    }

    //endregion

    //region EKListItem Overrides

    @Override
    protected void setupView(View view) {
        super.setupView(view);

        final AppCompatTextView nameLabel = (AppCompatTextView) view.findViewById(R.id.nameLabel);
        nameLabel.setText(EKStrings.formatFullName(buyer));

        final AppCompatImageView editIcon = (AppCompatImageView) view.findViewById(R.id.editIcon);
        final TextView editLabel = (AppCompatTextView) view.findViewById(R.id.editLabel);

        editIcon.setImageDrawable(context.getDrawable(R.drawable.edit));
        editLabel.setText(R.string.edit_contact);

        final ViewGroup editContainer = (ConstraintLayout) view.findViewById(R.id.editContainer);
        editContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EKBuyerDetailHeaderItem item = EKBuyerDetailHeaderItem.this;
                item.listener.onEditBuyer();
            }
        });

        final ViewGroup resendInviteContainer = (ConstraintLayout) view.findViewById(R.id.resendInviteContainer);
        resendInviteContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EKBuyerDetailHeaderItem item = EKBuyerDetailHeaderItem.this;
                item.listener.onResendBuyerInvite();
            }
        });

        // Swapping with INVISIBLE rather than GONE keeps both containers' space, so the header
        // does not shift between states. The resend-invite tap stays wired for deleted buyers too.
        final ViewGroup deletedContainer = (ConstraintLayout) view.findViewById(R.id.deletedContainer);
        if (buyer.isDeleted()) {
            deletedContainer.setVisibility(View.VISIBLE);
            editContainer.setVisibility(View.INVISIBLE);
        } else {
            deletedContainer.setVisibility(View.INVISIBLE);
            editContainer.setVisibility(View.VISIBLE);
        }
    }

    //endregion

    public interface Listener {
        void onEditBuyer();
        void onResendBuyerInvite();
    }
}
