/*
 * Shows details for one agent. setupContent reads an EKAgent Parcelable from the EXTRA_AGENT extra
 * and finishes if it is absent. Otherwise it builds a list with a single detail row and sets the
 * header title to the agent's full name.
 */
package com.brivono.fs.ekey.ui;

import android.content.Intent;

import com.brivono.fs.ekey.framework.data.models.EKAgent;
import com.brivono.fs.ekey.ui.core.EKAgentDetailItem;
import com.brivono.fs.ekey.ui.core.EKListViewActivity;

import uu.toolbox.logging.UULog;

public class EKAgentDetailActivity extends EKListViewActivity
{
	/**
	 * The key is prefixed with this class name. EKAgentListActivity uses the same constant when it
	 * launches this screen.
	 */
	public static final String EXTRA_AGENT = EKAgentDetailActivity.class.getName() + "_agent";

	private EKAgent agent;

	private void buildTableContent()
	{
		listData.clear();

		if (agent != null)
		{
			listData.add(new EKAgentDetailItem(this, agent));
		}

		//noinspection NotifyDataSetChanged
		listAdapter.notifyDataSetChanged();
	}

	@Override
	protected int getTitleResourceId()
	{
		// -1 means no resource title; setupContent sets the header title from the agent's name
		// instead.
		return -1;
	}

	@Override public void setupContent()
	{
		agent = null;
		Intent intent = getIntent();
		if (intent != null)
		{
			if (intent.hasExtra(EXTRA_AGENT))
			{
				// A Parcelable of another type or a null value leaves agent null, which leads to
				// finish.
				agent = intent.getParcelableExtra(EXTRA_AGENT);
			}
		}

		if (agent == null)
		{
			UULog.error(getClass(), "setupContent", getClass().getName() + " requires a non null object.");
			finish();
		}
		else
		{
			buildTableContent();
			navHeader.setTitle(agent.getFullName());
		}
	}
}
