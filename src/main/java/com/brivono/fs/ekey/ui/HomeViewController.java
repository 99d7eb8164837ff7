/*
 * Gates home screen input: the controller starts locked and unlocks once showView runs with an
 * activity attached. HomeViewActivity reads the flag through isUiLocked and drops clicks while it
 * is set.
 */
package com.brivono.fs.ekey.ui;

import android.util.Log;

import com.brivono.fs.ekey.application.IFactory;

public class HomeViewController extends ViewController
{
	private boolean isUiLocked;
	
	public HomeViewController(IFactory factory)
	{
		super(3, HomeViewController.class, factory);
		
		isUiLocked = true;
	}
	
	@Override
	public void showView()
	{
		// Pre-conditions (Check required data)
		if (activity != null)
		{
			// Release the UI lock
			Log.d("eKEY", "Unlocking HomeView UI");
			isUiLocked = false;
		}
	}
	
	public synchronized boolean isUiLocked()
	{
		return isUiLocked;
	}
}
