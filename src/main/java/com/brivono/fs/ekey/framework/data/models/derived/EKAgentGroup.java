/*
 * Splits one page of agent query results into groups keyed by each agent's group name and returns
 * the groups sorted by that name. A null page result or a null page gives an empty list. Agents
 * with no group name are left out of every group. Groups can only be built through groupAgents,
 * because the constructor and addAgent are private.
 */
package com.brivono.fs.ekey.framework.data.models.derived;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivono.fs.ekey.framework.data.models.EKAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import supra.framework.db.SPQueryPageResult;

import uu.toolbox.data.UUDataModel;

public class EKAgentGroup implements UUDataModel
{
    //==================================================================================================================
    // region Public Members

    public @NonNull static ArrayList<EKAgentGroup> groupAgents( @Nullable SPQueryPageResult<EKAgent> agentPageResult )
    {
        HashMap<String,EKAgentGroup> groups = new HashMap<>();
        ArrayList<EKAgent> agents;

        // Agents keep their page order inside each group; for example, agents A in East, B in West
        // and C in East give East with A and C, and West with B.
        if ( agentPageResult != null && ( agents = agentPageResult.getPageResult() ) != null )
        {
            for ( EKAgent agent : agents )
            {
                String groupName = agent.getGroupName();
                if ( groupName == null )
                    continue;
                EKAgentGroup group = groups.get( groupName );
                if ( group == null )
                    group = new EKAgentGroup( groupName );
                group.addAgent( agent );
                groups.put( groupName, group );
            }
        }

        ArrayList<EKAgentGroup> groupArray = new ArrayList<>( groups.values() );
        // String.compareTo compares UTF-16 code units, so names starting with an uppercase letter
        // sort before names starting with a lowercase one.
        Collections.sort( groupArray, ( o1, o2 ) -> o1.groupName.compareTo( o2.groupName ) );

        return groupArray;
    }

    public String getGroupName()
    {
        return groupName;
    }

    public ArrayList<EKAgent> getAgents()
    {
        return agents;
    }

    // endregion

    //==================================================================================================================
    // region Private Members

    private String groupName;
    private final ArrayList<EKAgent> agents = new ArrayList<>();

    private EKAgentGroup( @NonNull String groupName )
    {
        this.groupName = groupName;
    }

    private void addAgent( @NonNull EKAgent agent )
    {
        agents.add( agent );
    }

    // endregion
}
