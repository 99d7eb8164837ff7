/*
 * Base fragment showing a ListView fed from listData through an EKListItemAdapter, with optional
 * header and footer frames and a progress spinner with message. onCreateView inflates the layout
 * from getLayoutResourceId, binds the views and hides the spinner. onResume calls the subclass's
 * setupContent each time the fragment resumes, so content is filled again after returning from
 * other screens. Spinner changes go through UUThread.runOnMainThread and are skipped when the
 * layout lacks the spinner or its message view.
 */
package com.brivono.fs.ekey.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatTextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.ui.core.EKBaseFragment;
import com.brivono.fs.ekey.ui.core.EKListItem;
import com.brivono.fs.ekey.ui.core.EKListItemAdapter;

import java.util.ArrayList;

import uu.toolbox.core.UUThread;

/**
 * Custom base class for fragments containing list views.
 */
public abstract class EKListViewFragment extends EKBaseFragment
{
	protected ProgressBar progressSpinner;
	protected AppCompatTextView progressText;
	protected ListView listView;
	protected EKListItemAdapter listAdapter;
	/**
	 * Shared with listAdapter; subclasses change it in place and then notify the adapter.
	 */
	protected ArrayList<EKListItem> listData = new ArrayList<>();
	protected FrameLayout listViewHeader;
	protected FrameLayout listViewFooter;

	public ListView getListView()
	{
		return listView;
	}
	
	public EKListItemAdapter getListAdapter()
	{
		return listAdapter;
	}
	
	public ArrayList<EKListItem> getListData()
	{
		return listData;
	}
	
	protected abstract void setupContent();

	/**
	 * Both progress views must exist; hideProgress uses them without null checks.
	 */
	protected void hideLoadingSpinner()
	{
		if(progressSpinner != null && progressText != null)
		{
            UUThread.runOnMainThread(this::hideProgress);
        }
	}

	private void hideProgress()
	{
		progressText.setVisibility(View.GONE);
		progressSpinner.setVisibility(View.GONE);
	}

	protected void showLoadingSpinner(@StringRes int resourceId)
	{
		if(progressSpinner != null && progressText != null)
		{
            UUThread.runOnMainThread(() -> showProgress(resourceId));
        }
	}

	private void showProgress(int resourceId)
	{
		// -1 means no message: the text is cleared but the spinner still shows.
		if(resourceId != -1)
		{
			progressText.setText(resourceId);
		}
		else
		{
			progressText.setText("");
		}

		progressText.setVisibility(View.VISIBLE);
		progressSpinner.setVisibility(View.VISIBLE);
		progressSpinner.animate();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Runs on every resume, not only the first, so setupContent should handle repeated calls.
		setupContent();
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(getLayoutResourceId(), container, false);
		listView = v.findViewById(R.id.listView);
		listAdapter = new EKListItemAdapter(v.getContext(), listData);
		
		listView.setAdapter(listAdapter);
		
		listViewHeader = v.findViewById(R.id.listViewHeader);
		listViewFooter = v.findViewById(R.id.listViewFooter);
		progressSpinner = v.findViewById(R.id.progressSpinner);
		progressText = v.findViewById(R.id.progressMessage);
		
		// The spinner starts hidden; subclasses show it with showLoadingSpinner.
		hideLoadingSpinner();
		
		return v;
	}
	
	protected int getLayoutResourceId()
	{
		return R.layout.fragment_list_view;
	}
}
