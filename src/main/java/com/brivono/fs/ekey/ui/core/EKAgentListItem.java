/*
 * List row for one agent that passes the name, last name first with a comma, the office name and
 * the runnable to the label-value base item.
 */
package com.brivono.fs.ekey.ui.core;

import androidx.annotation.NonNull;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.data.models.EKAgent;

public class EKAgentListItem extends EKListLabelValueItem
{
    public EKAgentListItem( @NonNull EKAgent agent, Runnable runnable )
    {
        super( R.layout.agent_list_item, agent.getNameLastFirstCommaSeparated(), agent.getOfficeName(), runnable );
    }
}
