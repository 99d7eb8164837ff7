/*
 * A compound view that shows an agent's photo, name and company/city/state line, plus a contact
 * button. updateAgent stores the branding and refreshes the views. While the view is attached to a
 * window, a local broadcast receiver listens for remote-data download notifications. When a
 * broadcast path matches the agent's photo URL, the receiver re-reads the photo from the shared
 * image cache. The contact button either opens the contact screen with the branding serialized as
 * JSON, or shows an error dialog.
 */
package com.brivono.fs.ekey.ui.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.ui.EKAgentContactActivity;
import com.brivono.fs.ekey.ui.core.EKBaseActivity;
import com.brivono.fs.ekey.ui.core.EKExtra;

import supra.framework.db.SPAgentBranding;

import uu.toolbox.core.UUString;
import uu.toolbox.network.UURemoteImage;

public class EKAgentInfoBar extends ConstraintLayout
{
	private ImageView photoView;
	private TextView nameView;
	private TextView infoView;
	private AppCompatImageView contactButton;
	private SPAgentBranding agentBranding;
	/**
	 * Kept from the constructor for starting the contact activity and showing the error dialog. It
	 * is assigned after setUpViews, which is harmless because it is only read on click.
	 */
	private Context hostContext;
	private BroadcastReceiver photoReceiver;
	/**
	 * The receiver and filter are built once in setUpViews, so the same pair can be registered on
	 * attach and unregistered on detach.
	 */
	private IntentFilter photoFilter;

	public EKAgentInfoBar(Context context) {
		super(context);
		setUpViews(null);
		hostContext = context;
	}

	public EKAgentInfoBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUpViews(attrs);
		hostContext = context;
	}

	public EKAgentInfoBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setUpViews(attrs);
		hostContext = context;
	}

	private void setUpViews(@Nullable AttributeSet attrs)
	{
		inflate(getContext(), R.layout.agent_info_toolbar, this);
		photoView = findViewById(R.id.agentPhotoPreview);
		nameView = findViewById(R.id.agentNamePreview);
		infoView = findViewById(R.id.agentInfoPreview);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("UUDataDownloadedNotification");
		intentFilter.addAction("UUDataDownloadFailedNotification");

		photoFilter = intentFilter;
		photoReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Both the success and the failure notification land here. Only the path carried
				// in the extra decides whether anything is refreshed.
				if ((intent != null) && intent.hasExtra("UUDataRemotePathKey")) {
					String remotePath = intent.getStringExtra("UUDataRemotePathKey");
					refreshPhoto(remotePath);
				}
			}
		};

		contactButton = findViewById(R.id.contactButton);
		contactButton.setOnClickListener(view -> onContactClicked(view));
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// The receiver is registered before refreshViews reads the cache, so a download that
		// finishes after that read still reaches refreshPhoto.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(photoReceiver, photoFilter);
		refreshViews();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// Unregistering mirrors the registration in onAttachedToWindow, so the receiver is active
		// only while the view is attached.
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(photoReceiver);
		super.onDetachedFromWindow();
	}

	private void refreshPhoto(@NonNull String remotePath)
	{
		if (agentBranding != null) {
			String photoUrl = agentBranding.getPhotoUrl();

			// Broadcasts for other images are ignored. With no branding set, every broadcast is
			// ignored.
			if (UUString.areEqual(photoUrl, remotePath)) {
				photoView.setImageBitmap(UURemoteImage.sharedInstance().getImage(photoUrl, false));
			}
		}
	}

	private void onContactClicked(View view)
	{
		// The contact screen opens only when a branding is set and reports contact info. Otherwise
		// the error dialog appears, but only if the host context is an EKBaseActivity; for any
		// other context the click does nothing.
		if (agentBranding != null && agentBranding.hasContactInfo()) {
			Intent intent = new Intent(hostContext, EKAgentContactActivity.class);
			Bundle bundle = new Bundle();
			// The contact screen receives the whole branding as a JSON string under
			// EKExtra.AGENT_BRANDING.
			bundle.putString(EKExtra.AGENT_BRANDING, agentBranding.toJsonObject().toString());
			intent.putExtras(bundle);

			hostContext.startActivity(intent, bundle);
		} else if (hostContext instanceof EKBaseActivity) {
			((EKBaseActivity) hostContext).showMessageDialog(R.string.error_message_contact_info_unavailable, null);
		}
	}

	private void refreshViews()
	{
		if (agentBranding != null)
		{
			nameView.setText(agentBranding.getName());
			infoView.setText(agentBranding.formatCompanyCityStateLine());
			// If the photo is not ready yet, the receiver registered while attached sets it again
			// once a download for this URL is broadcast.
			photoView.setImageBitmap(UURemoteImage.sharedInstance().getImage(agentBranding.getPhotoUrl(), false));
		}
		else
		{
			// A null branding clears all three views, so a previously shown agent does not linger.
			nameView.setText("");
			infoView.setText("");
			photoView.setImageBitmap(null);
		}
	}

	/**
	 * GONE, unlike INVISIBLE, also releases the photo's space in the layout.
	 */
	public void toggleImageVisibility(boolean showImage){
		photoView.setVisibility(showImage ? View.VISIBLE : View.GONE);
	}

	/**
	 * Safe to call before attachment, because it only sets view contents. Passing null clears the
	 * bar.
	 */
	public void updateAgent(@Nullable SPAgentBranding agentBranding)
	{
		this.agentBranding = agentBranding;
		refreshViews();
	}
}
