/*
 * Shows the splash layout, then after 500 ms finishes itself and starts the home screen, logging
 * rather than throwing any error in either step.
 */
package com.brivono.fs.ekey.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.brivono.fs.ekey.R;

public class SplashViewActivity extends Activity 
{
	private static final int SPLASH_DURATION = 500;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		try
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.splash_view);
			// The Handler is created on the thread running onCreate, so the Runnable runs there;
			// finish() is called before startActivity, so the splash does not stay behind the home
			// screen.
			final Activity activity = this;
			// initialize a timer to remove the splash after SPLASH_DURATION miliseconds
			new Handler().postDelayed(new Runnable()
				{
					public void run()
					{
						try
						{
							SplashViewActivity.this.finish();
							SplashViewActivity.this.startActivity(new Intent(activity,HomeViewActivity.class));
						}
						catch (Exception ex)
						{
							Log.e("eKEY", "Error in onCreate.run", ex);
						}
					}
				},
				SPLASH_DURATION);			
		}
		catch (Exception ex)
		{
			Log.e("eKEY", "Error in onCreate", ex);
		}			
			
	}
	

}
