package com.brivono.fs.ekey.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.ui.core.EKMenuActivity;

import supra.framework.db.SPAgentBranding;

import uu.toolbox.network.UURemoteImage;

/**
 * Profile page for the current agent branding, with a full and a collapsed (preview) layout. Edits
 * happen in EKMyProfileEditActivity, and the page refreshes only when that activity returns
 * RESULT_OK.
 */
public class EKMyProfileActivity extends EKMenuActivity
{
    /**
     * The ImageView of the agent or keyholder's photo.
     */
    private ImageView photoView;

    /**
     * The TextView of the agent or keyholder's first and last name.
     */
    private TextView nameView;

    /**
     * The agent or keyholder's full info.
     */
    private TextView infoView;

    /**
     * The ImageView of the agent or keyholder's photo, in it's collapsed state.
     */
    private ImageView photoPreview;

    /**
     * The TextView of the agent or keyholder's first and last name, in it's collapsed state.
     */
    private TextView namePreview;

    /**
     * The agent or keyholder's company name, city and state, in it's collapsed state.
     */
    private TextView infoPreview;

    /**
     * Handles the activity result of the EKMyProfileEditActivity, which will return if the user
     * updated their information.  If they did, we need to refresh the page.
     *
     * @param resultCode The result code passed back, -1 means something was changed/saved.
     * @param data The Intent data passed back.
     */
    private void onProfileEdited(int resultCode, Intent data)
    {
        if (resultCode == RESULT_OK)
        {
            // Re-reads the branding from EKFramework, so the values saved by the edit screen show
            // up here.
            refreshAgentDisplay();
        }
    }

    /**
     * Refreshes the UI elements with the current agent's branding information.  The photo is
     * read from the UURemoteImage cache.
     */
    private void refreshAgentDisplay()
    {
        SPAgentBranding agent = EKFramework.sharedInstance().getCurrentAgentBranding();
        // With no current branding the views keep whatever they held before; nothing is cleared.
        if (agent != null)
        {
            nameView.setText(agent.getName());
            infoView.setText(agent.formatInfoFull());

            // Copies the text just set, so the preview name always matches the full name.
            namePreview.setText(nameView.getText());
            infoPreview.setText(agent.formatCompanyCityStateLine());

            UURemoteImage remoteImage = UURemoteImage.sharedInstance();
            Bitmap photo = remoteImage.getImage(agent.getPhotoUrl(), false);

            if (photo != null)
            {
                photoView.setImageBitmap(photo);
            }
            else
            {
                // Full view falls back to the default image when the photo is not available.
                photoView.setImageResource(R.drawable.default_profile);
            }

            // The preview takes the bitmap even when it is null, and is hidden rather than shown
            // with the default image.
            photoPreview.setImageBitmap(photo);
            photoPreview.setVisibility(photo == null ? View.GONE:View.VISIBLE);
        }
    }

    /**
     * Opens the edit profile activity, passing the size of the photo view.
     */
    private void openEditProfile(View ignored)
    {
        Bundle b = new Bundle();
        // Read by the edit screen to size its photo view. This is the measured size, so it is 0 if
        // the view has not been laid out yet.
        b.putInt("width", photoView.getWidth());
        b.putInt("height", photoView.getHeight());

        // Request code 1201; onProfileEdited receives the result code.
        launchActivityPushForResult(EKMyProfileEditActivity.class, b, 1201, this::onProfileEdited);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_profile);

        photoView = findViewById(R.id.agentPhoto);
        nameView = findViewById(R.id.agentName);
        infoView = findViewById(R.id.agentInfo);

        photoPreview = findViewById(R.id.agentPhotoPreview);
        namePreview = findViewById(R.id.agentNamePreview);
        infoPreview = findViewById(R.id.agentInfoPreview);

        // Must run after all six views are bound, because refreshAgentDisplay uses each of them.
        refreshAgentDisplay();

        findViewById(R.id.editButton).setOnClickListener(view -> openEditProfile(view));
    }

    @Override
    protected int getTitleResourceId()
    {
        return -1;
    }
}
