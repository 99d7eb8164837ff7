/*
 * Shows the agent roster as a paged list grouped by group name. loadPage asks EKFramework for each
 * page, filtered by the current filterText. handlePageResults appends a group header, added once
 * per name ignoring case, followed by that group's agents, and returns how many agents it added.
 * The search bar in the list header reports to this activity as its listener. Tapping an agent
 * opens EKAgentDetailActivity with the agent as a Parcelable.
 */
package com.brivono.fs.ekey.ui;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.data.models.EKAgent;
import com.brivono.fs.ekey.framework.data.models.derived.EKAgentGroup;
import com.brivono.fs.ekey.ui.core.EKAgentListItem;
import com.brivono.fs.ekey.ui.core.EKIndentedListDividerItem;
import com.brivono.fs.ekey.ui.core.EKListItem;
import com.brivono.fs.ekey.ui.core.EKPagedListViewActivity;
import com.brivono.fs.ekey.ui.widgets.EKSearchBar;

import java.util.ArrayList;
import java.util.List;

import supra.framework.db.SPQueryPageRequest;
import supra.framework.db.SPQueryPageResult;

import uu.toolbox.core.UUObjectDelegate;

public class EKAgentListActivity extends EKPagedListViewActivity<EKAgentGroup>
{
	// region Helper Classes

	static class GroupHeaderItem extends EKListItem
	{
		/**
		 * Kept so that later pages can check whether a header for this group already exists.
		 */
		String groupName;

		GroupHeaderItem(@NonNull String groupName)
		{
			// Passes null as the action, so header rows get no tap action.
			super(R.layout.list_group_header, groupName, null);
			this.groupName = groupName;
		}
	}

	// endregion

	// region Layout / Initialization

	@Override public void setContentView(int layoutResID)
	{
		// super.setContentView runs first, and the search bar is added to listViewHeader after it.
		super.setContentView(layoutResID);

		EKSearchBar searchHeader = new EKSearchBar(this);
		listViewHeader.addView(searchHeader);
		searchHeader.setListener(this);
	}

	@Override protected int getTitleResourceId()
	{
		return R.string.roster;
	}

	@Nullable @Override protected AppCompatTextView getCountLabel()
	{
		return null;
	}

	// endregion

	// region Content Methods

	private void addGroupHeader(@NonNull EKAgentGroup agentGroup)
	{
		String groupName = agentGroup.getGroupName();
		// Scans every header already in the list, so a group that spans two pages gets only one
		// header. For example, "Sales" on page 1 and "sales" on page 2 share one header, and the
		// page-2 agents are appended at the end of the list.
		List<GroupHeaderItem> groupHeaders = EKListItem.getListItemsOfType(GroupHeaderItem.class, listData);
		boolean groupHeaderFound = false;
		for (GroupHeaderItem item : groupHeaders)
		{
			if (item.groupName.equalsIgnoreCase(agentGroup.getGroupName()))
			{
				groupHeaderFound = true;
				break;
			}
		}

		if (!groupHeaderFound)
		{
			listData.add(new GroupHeaderItem(groupName));
		}
	}

	// endregion

	// region Overrides

	@Override protected int handlePageResults(@NonNull ArrayList<EKAgentGroup> pageResults)
	{
		int agentCount = 0;
		for (EKAgentGroup agentGroup : pageResults)
		{
			addGroupHeader(agentGroup);
			ArrayList<EKAgent> agents = agentGroup.getAgents();
			int agentListSize = agents.size();
			for (int i = 0; i < agentListSize; i++)
			{
				EKAgent agent = agents.get(i);
				// The lambda captures this iteration's agent, so each row opens its own agent.
				listData.add(new EKAgentListItem(agent, () -> onAgentClicked(agent)));

				// Dividers go only between agents, with none after the last one. For example, 3
				// agents get 2 dividers.
				if (i < agentListSize - 1)
				{
					listData.add(new EKIndentedListDividerItem());
				}
			}
			// The count covers agents only; headers and dividers are not counted.
			agentCount += agents.size();
		}

		return agentCount;
	}

	// endregion

	// region Data Model

	@Override protected void loadPage(@NonNull SPQueryPageRequest pageRequest, @NonNull UUObjectDelegate<SPQueryPageResult<EKAgentGroup>> loadHandler)
	{
		EKFramework.sharedInstance().queryRosterGrouped(pageRequest, filterText, loadHandler);
	}

	// endregion

	// region Events

	private void onAgentClicked(EKAgent agent)
	{
		launchAgentDetail(agent);
	}

	private void launchAgentDetail(@NonNull EKAgent agent)
	{
		Bundle intentExtras = new Bundle();
		// The agent is passed under EKAgentDetailActivity.EXTRA_AGENT, the key that activity reads
		// in setupContent.
		intentExtras.putParcelable(EKAgentDetailActivity.EXTRA_AGENT, agent);
		launchActivityPush(EKAgentDetailActivity.class, intentExtras);
	}

	// endregion
}
