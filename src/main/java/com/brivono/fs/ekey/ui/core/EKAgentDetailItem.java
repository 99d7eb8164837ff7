package com.brivono.fs.ekey.ui.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.data.models.EKAgent;
import com.brivono.fs.ekey.ui.EKAgentContactActivity;

import supra.framework.db.SPAgentBranding;

import uu.toolbox.core.UUString;

/**
 * List item view for displaying a single agent.
 */
public class EKAgentDetailItem extends EKListItem
{
    // MARK: Private Properties
    private final EKAgent agent;
    /**
     * Used only to start the contact activity from click handlers.
     */
    private final Context context;

    // MARK: Construction
    public EKAgentDetailItem( @NonNull Context context, @NonNull EKAgent agent )
    {
        super( R.layout.agent_detail_item, -1, null );
        this.context = context;
        this.agent = agent;
    }

    // MARK: Private Methods
    private void onItemClicked( View view )
    {
        // A click on the email label does nothing when the agent has no email. Otherwise it opens
        // the contact screen in the same way as a click on the office phone.
        if ( UUString.isNotEmpty( agent.getEmail() ) )
        {
            launchContactActivity( agent.getOfficePhone() );
        }
    }

    private void onPhoneClicked( View view )
    {
        launchContactActivity( agent.getPhoneNumber() );
    }

    private void onOfficePhoneClicked( View view )
    {
        launchContactActivity( agent.getOfficePhone() );
    }

    /**
     * The agent's branding is serialized to a JSON string under AGENT_BRANDING, so
     * getAgentBranding() must not return null. The chosen phone number, when there is one, is the
     * branding's phone, which the contact screen calls and texts. The same bundle is set as intent
     * extras and also passed as the start options.
     */
    private void launchContactActivity( String phoneNumber )
    {
        Intent contactIntent = new Intent( context, EKAgentContactActivity.class );
        Bundle extras = new Bundle();
        SPAgentBranding agentBranding = agent.getAgentBranding();
        if ( UUString.isNotEmpty( phoneNumber ) )
        {
            agentBranding.setPhone( phoneNumber );
        }
        extras.putString( EKExtra.AGENT_BRANDING, agentBranding.toJsonObject().toString() );
        contactIntent.putExtras( extras );
        context.startActivity( contactIntent, extras );
    }

    // MARK: EKListItem Overrides
    @Override
    protected void setupView( View view )
    {
        super.setupView( view );

        AppCompatTextView agentNameLabel = view.findViewById( R.id.agentNameLabel );
        AppCompatTextView agentEmailLabel = view.findViewById( R.id.agentEmailLabel );
        AppCompatTextView agentPhoneNumber = view.findViewById( R.id.agentPhoneNumber );
        AppCompatTextView companyNameLabel = view.findViewById( R.id.companyNameLabel );
        AppCompatTextView companyPhoneLabel = view.findViewById( R.id.companyPhoneLabel );

        agentNameLabel.setText( agent.getFullName() );
        agentEmailLabel.setText( agent.getEmail() );
        agentPhoneNumber.setText( EKStrings.formatPhoneNumber( agent.getPhoneNumber() ) );
        companyNameLabel.setText( agent.getOfficeName() );
        companyPhoneLabel.setText( EKStrings.formatPhoneNumber( agent.getOfficePhone() ) );

        agentEmailLabel.setOnClickListener( this::onItemClicked );
        agentPhoneNumber.setOnClickListener( this::onPhoneClicked );
        companyPhoneLabel.setOnClickListener( this::onOfficePhoneClicked );
    }
}
