package com.brivono.fs.ekey.framework.data.models;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import uu.toolbox.core.UUJsonConvertible;

/**
 * JSON model of a roster response.
 */
public class EKRosterResponse implements UUJsonConvertible
{
    public enum JsonKeys
    {
        FieldHeaders,
        RosterRecords,
        Adds,
        Deletes,
        Data
    }

    private final ArrayList<String> fieldHeaders = new ArrayList<>();

    private final ArrayList<EKAgent> agents = new ArrayList<>();

    private final ArrayList<String> agentDeletes = new ArrayList<>();

    /**
     * All three lists are cleared first, so a second call replaces the earlier response rather
     * than merging with it. Headers must be loaded before Adds because each add is matched to them
     * by position.
     */
    @Override
    public void fillFromJson(@NonNull JSONObject json)
    {
        fieldHeaders.clear();
        ArrayList<String> headers = uu.toolbox.core.UUJson.safeGetArrayOfStrings(json, JsonKeys.FieldHeaders);
        if (headers != null)
        {
            fieldHeaders.addAll(headers);
        }

        agents.clear();
        // A single timestamp is taken per response, so every agent parsed here shares the same
        // UpdatedAt.
        long timestamp = System.currentTimeMillis();
        JSONArray addsArray = uu.toolbox.core.UUJson.safeGetJsonArray(json, JsonKeys.Adds);
        if (addsArray != null)
        {
            for (int i=0; i<addsArray.length(); i+=1)
            {
                Object agentJson = uu.toolbox.core.UUJson.safeGetJsonObject(addsArray, i);
                // Entries that are not JSON objects are skipped.
                if ((agentJson != null) && (agentJson instanceof JSONObject))
                {
                    ArrayList<String> agentData = uu.toolbox.core.UUJson.safeGetArrayOfStrings((JSONObject) agentJson, JsonKeys.Data);
                    if (agentData != null)
                    {
                        EKAgent agent = createAgent(fieldHeaders, agentData, timestamp);
                        agents.add(agent);
                    }
                }
            }
        }

        agentDeletes.clear();
        ArrayList<String> deletes = uu.toolbox.core.UUJson.safeGetArrayOfStrings(json, JsonKeys.Deletes);
        if (deletes != null)
        {
            agentDeletes.addAll(deletes);
        }
    }

    /**
     * Creates a {@link EKAgent} by combining a list of field headers and a corresponding list of field values.  Then
     * fills that agent from the resulting JSON object.
     *
     * @param headers The list of field headers.
     * @param values The list of field values.
     * @param timestamp The update time stored on the agent.
     * @return A {@link EKAgent} filled from the combined list of headers and values.
     */
    private EKAgent createAgent(@NonNull ArrayList<String> headers, @NonNull ArrayList<String> values, long timestamp)
    {
        EKAgent agent = new EKAgent();
        // When the counts differ, an unfilled agent is returned and still added to the list. For
        // headers [A, B] and values [x, y], the JSON is {A: x, B: y, UpdatedAt: timestamp}.
        if (headers.size() == values.size())
        {
            JSONObject agentJson = new JSONObject();
            int i;
            for (i=0; i<headers.size(); i+=1)
            {
                uu.toolbox.core.UUJson.safePut(agentJson, headers.get(i), values.get(i));
            }
            // Put after the headers, so it overrides any header of the same name.
            uu.toolbox.core.UUJson.safePut(agentJson, EKAgent.JsonKeys.UpdatedAt, timestamp);
            agent.fillFromJson(agentJson);
        }
        return agent;
    }

    /**
     * These getters return the live lists, which the next fillFromJson clears and refills.
     */
    public ArrayList<String> getAgentDeletes()
    {
        return agentDeletes;
    }

    public ArrayList<EKAgent> getAgents()
    {
        return agents;
    }

    public ArrayList<String> getFieldHeaders()
    {
        return fieldHeaders;
    }
}
