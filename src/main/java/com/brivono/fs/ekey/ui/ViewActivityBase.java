/*
 * Base class for the app's screens, each tied to a ViewController that the factory looks up by the
 * view id passed in the launching intent. onCreate sets up the title bar and then calls init(),
 * which gets the shared factory (rebuilding it if it is missing) and the controller, and hands the
 * controller's stored arguments to the subclass's initView. Clicks, the help button and the back
 * key become Events posted to the shared event listener rather than being handled here. Hidden
 * developer buttons can be added to a subclass's container; tapping the left one quickly enough
 * opens a developer menu.
 */
package com.brivono.fs.ekey.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.application.AndroidFactory;
import com.brivono.fs.ekey.application.AndroidRootController;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.IEventListener;
import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.tools.AppLog;
import com.brivono.fs.ekey.tools.LogManager;
import com.brivono.fs.ekey.tools.Logger;

import java.util.Vector;

public abstract class ViewActivityBase extends Activity 
{
	// fields
	protected AndroidFactory 	factory;
	/**
	 * Taken from the factory in init(); every click helper and the back key post through it, so it
	 * must be set before any of them fire.
	 */
	protected IEventListener	eventListener;
	protected LocalDatabase		localDatabase;
	protected Logger			logger;
	protected ViewController	viewController;
	/**
	 * Counts quick taps on the hidden left developer button; it is reset when a gap exceeds the
	 * threshold or when the menu opens.
	 */
	private int debugTapCount 				= 0;
	private long lastDebugTapTime 			= 0L;
	/**
	 * Flipped on each press of the hidden right button; an odd number of presses adds "Developer
	 * Tools" to the menu.
	 */
	private boolean debugRightButtonDown 	= false;
	/**
	 * The menu opens once the count passes this value, which is the sixth tap in a quick run
	 * because the first tap only resets the count to zero.
	 */
	private static final int DEBUG_TAP_COUNT = 4;
	private static final long DEBUG_TAP_THRESHOLD = 2000L;

	/**
	 * Android requires window features to be requested before content is set, so the custom title
	 * is requested before init() and its layout is applied only after init() returns.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Log.d("eKEY", this.getClass() + ", onCreate");
		
		// Makes the hardware volume keys adjust media volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		boolean hasCustomTitleBar = useCustomTitleBar();
		if (hasCustomTitleBar)
		{
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}
		init();
		if (hasCustomTitleBar)
		{
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
		}
		
		// setText and setHelp skip views that are not found, so screens without the custom title
		// bar pass through these calls unchanged.
		setText(R.id.AppTitleLabel, getViewTitle());
		setHelp(R.id.ContextHelpButton, getHelpFile());
		
		setupDevButtons();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		AppLog.log("onStart, " + this.getClass());
		// Goes through the controller, which runs this activity's refreshView hook on the UI
		// thread.
		viewController.refreshView();
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		AppLog.log("onRestart, " + this.getClass());
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		AppLog.log("onResume, " + this.getClass());
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		AppLog.log("onPause, " + this.getClass());
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		AppLog.log("onStop, " + this.getClass());
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		AppLog.log("onDestroy, " + this.getClass());
		
		// Drops the shared references when the activity is destroyed; viewController is left set.
		factory			= null;
		eventListener	= null;
		localDatabase	= null;
		logger			= null;
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		AppLog.log("onNewIntent, " + this.getClass());
	}
	
	/**
	 * Back is consumed only when handleHardwareBackButton reports it handled; any other key, or an
	 * unhandled back, falls through to the default behaviour.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			boolean handled = handleHardwareBackButton();
			if(handled)
			{
				return true;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Order matters here: the factory must exist before the listener, database and controller are
	 * read from it, and a rebuilt factory's event engine starts only after the view has been
	 * initialised.
	 */
	protected void init()
	{
		boolean isFactoryNull = false;
		
		factory = AndroidFactory.getFactory();
		if (factory == null)
		{
			isFactoryNull = true;
			Log.d("eKEY", this.getClass() + ", factory is NULL, re-creating it.");
			// Reached when the process was restarted with this screen on top and no factory is
			// held yet; it is rebuilt from this activity.
			AndroidFactory.initFactory(this);
			AndroidUiTools.init(this);
			
			factory = AndroidFactory.getFactory();
		}
		
		eventListener 	= factory.getEventListener();
		
		localDatabase 	= factory.getDatabaseClient();
		logger 			= LogManager.getLogger(this.getClass().getName());
		// The returned clients are discarded; each getter is called only for what the factory does
		// when it is accessed.
		factory.getHeartbeatClient();
		factory.getDataServicesClient();
		factory.getKeyboxClient();
		factory.getMarketAreaClient();
		
		//
		// get associated view controller for THIS view
		//
		viewController = getViewController();
		if (viewController == null)
		{
			Log.e("eKEY", this.getClass() + ", getViewController returned null!");
			// No view id, an unknown one, or a factory rebuilt after the process ended: there is
			// nothing to show, so the screen closes (the engine below still starts).
			finish();
		}
		else
		{
			// Links the controller back to this activity, so the controller's UI helpers and later
			// showView calls can reach it.
			viewController.setActivity(this);
			// Arguments from initView take precedence; those from beginInitView are used only when
			// none were stored by initView.
			Object initArg = viewController.initViewArgs;
			if (initArg == null)
			{
				initArg = viewController.beginInitViewArgs;
			}
			initView(initArg);
		}
		
		if (isFactoryNull)
		{
			// Only when this activity rebuilt the factory does it start the event engine with a
			// new root controller.
			factory.getEventEngine().start(new AndroidRootController(factory));
		}
	}

    protected abstract String getHelpFile();

    protected abstract String getViewTitle();
	
	/**
	 * Posts a new Event holding just the code; if the view id is not in the layout, no listener is
	 * attached.
	 */
	protected void assignClickEvent(int viewId, int eventCode)
	{
		assignClickEvent(viewId, new Event(eventCode));
	}

	/**
	 * The same Event object is posted on every click, not a fresh copy.
	 */
	protected void assignClickEvent(int viewId, final Event event)
	{
		View view = findViewById(viewId);
		if(view != null)
		{
			view.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					eventListener.postEvent(event);
				}
			});
		}
	}
	
	protected void assignMultipleClickEvents(int viewId, final Event[] events)
	{
		View view = findViewById(viewId);
		if(view != null)
		{
			view.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// Events are posted in array order on each click.
					for(int i=0; i < events.length; i++)
					{
						eventListener.postEvent(events[i]);
					}
				}
			});
		}
	}
	
	protected void assignClickEvent(ViewGroup viewGrp, int viewId, int eventCode)
	{
		assignClickEvent(viewGrp, viewId, new Event(eventCode));
	}
	
	/**
	 * Searches only inside the given group, which lets rows or inflated sub-layouts that reuse ids
	 * be wired separately; a null group is ignored.
	 */
	protected void assignClickEvent(ViewGroup viewGrp, int viewId, final Event event)
	{
		if(viewGrp != null)
		{
			View view = viewGrp.findViewById(viewId);
			if(view != null)
			{
				view.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						eventListener.postEvent(event);
					}
				});
			}
		}
	}
	
	protected ViewController getViewController()
	{
		// A missing extra gives -1, which is passed to the factory unchanged.
		int id = getIntent().getIntExtra(ViewController.VIEW_ID_EXTRA, -1);
		
		return factory.getViewById(id);
	}
	
	protected abstract void initView(Object obj);
	
	/*
	 * Event posted when the hardware back button is pressed
	 */
	protected Event getEscapeEvent()
	{
		// Subclasses may override: returning null lets the system handle back, and returning an
		// event with NO_EVENT swallows the key without posting anything.
		return new Event(EventCode.VIEW_DONE, getViewController());
	}
	
	protected boolean handleHardwareBackButton()
	{
		Event e = getEscapeEvent();
		
		// a non-null event consumes the key, but only a valid event code is posted
		boolean handled = false;
		if (e != null)
		{
			if (e.eventCode != EventCode.NO_EVENT)
			{
				eventListener.postEvent(e);
			}
			handled = true;
		}
		
		return handled;
	}
	
	/**
	 * Empty hook called through ViewController.refreshView on the UI thread; subclasses override
	 * it to redraw their data.
	 */
	protected void refreshView()
	{
	}
	
	protected void setText(int viewId, String text)
	{
		try
		{
			// A view with this id that is not a TextView throws a ClassCastException, which is
			// caught and logged here.
			TextView tv = (TextView)findViewById(viewId);
			// A null text leaves the current text in place rather than clearing it.
			if(tv != null && text != null)
			{
				tv.setText(AndroidUiTools.cleanUpText(text));
			}
		}
		catch(Exception e)
		{
			Log.e("eKEY", "setText", e);
		}
	}
	
	protected void setText(ViewGroup viewGrp, int viewId, String text)
	{
		if(viewGrp != null)
		{
			try
			{
				TextView tv = (TextView)viewGrp.findViewById(viewId);
				if(tv != null && text != null)
				{
					tv.setText(AndroidUiTools.cleanUpText(text));
				}
			}
			catch(Exception e)
			{
				Log.e("eKEY", "setText", e);
			}
		}
	}

	/**
	 * With a null or empty path the help button is hidden; otherwise each tap posts
	 * SHOW_CONTEXT_HELP carrying the path.
	 */
	protected void setHelp(int viewId, final String path)
	{
		try
		{
			ImageButton ib = (ImageButton)findViewById(viewId);
			if (ib != null)
			{
				if(path != null && path.length() > 0)
				{
					ib.setOnClickListener(new OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							// show the context help
							eventListener.postEvent(new Event(EventCode.SHOW_CONTEXT_HELP, path));
						}
					});
				}
				else
				{
					// INVISIBLE keeps the button's space in the title bar, so the title does not
					// shift.
					ib.setVisibility(View.INVISIBLE);
				}
			}
		}
		catch(Exception e)
		{
			Log.e("eKEY", "setText", e);
		}
	}
	
	protected String getAppTitle()
	{
		return UiTools.getAppTitle(localDatabase);		
	}
	
	/**
	 * Subclasses return false to keep the standard title; onCreate then skips the feature request
	 * and the title layout.
	 */
	protected boolean useCustomTitleBar()
	{
		return true;
	}
	
	/**
	 * Needs a view attached to a window, because its window token is used to find the keyboard to
	 * hide.
	 */
	protected final void hideSoftKeyboard(View v)
    {
    	final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
    
    protected final void showSoftKeyboard()
    {
    	// Only sets the window's soft input mode; the keyboard shows when the window next applies
    	// that mode.
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
    
    /**
     * Expects the current layout to include the NumberpadLayout view.
     */
    protected final void showCustomNumericKeyboard()
    {
    	findViewById(R.id.NumberpadLayout).setVisibility(View.VISIBLE);
    }
    
    protected final void hideCustomNumericKeyboard()
    {
    	findViewById(R.id.NumberpadLayout).setVisibility(View.INVISIBLE);
    }
    
    protected final void showToast(String msg)
    {
    	try
    	{
    		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    	}
    	catch(Exception e)
    	{
    		Log.e("eKEY", "Error showing toast: " + e);
    	}
    }

    /**
     * The default -1 matches no view, so addDevButtons finds nothing and no developer buttons are
     * added.
     */
    protected int getDevButtonContainerId() { return -1; }
    protected void addDevButtons(int containerId)
    {
    	View c = findViewById(containerId);
    	// Only a RelativeLayout container is used, because the buttons are placed with
    	// RelativeLayout rules.
    	if(c != null && c instanceof RelativeLayout)
    	{
    		RelativeLayout container = (RelativeLayout)c;
    		// Both buttons are square at this size, and a null background makes them transparent.
    		int size = getResources().getDimensionPixelSize(R.dimen.DevButtonSize);
    		
    		// left
    		Button lb = new Button(this);
    		lb.setId(R.id.DeveloperToolsLeftButton);
    		lb.setBackgroundDrawable(null);
    		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
    		// -1 is RelativeLayout.TRUE, which pins the left button to the bottom-left corner and
    		// the right one to the bottom-right.
    		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
    		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
    		lb.setLayoutParams(lp);
    		container.addView(lb);
    		
    		// right
    		Button rb = new Button(this);
    		rb.setId(R.id.DeveloperToolsRightButton);
    		rb.setBackgroundDrawable(null);
    		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(size, size);
    		rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
    		rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
    		rb.setLayoutParams(rp);
    		container.addView(rb);
    		
    		// touch listener for left
    		lb.setOnTouchListener(new View.OnTouchListener()
    		{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					if(event.getAction() == MotionEvent.ACTION_DOWN)
					{
						onDevLeftButtonClicked();
					}
					// Every touch is consumed, so the button never runs a normal click; only
					// ACTION_DOWN counts as a tap.
					return true;
				}
    		});
    		
    		// touch listener for right
    		rb.setOnTouchListener(new View.OnTouchListener()
    		{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					switch(event.getAction())
					{
						case MotionEvent.ACTION_DOWN:
							// Toggles instead of tracking the press, so the flag stays set after
							// the finger lifts.
							debugRightButtonDown = !debugRightButtonDown;
							break;
					}
					
					return true;
				}
    		});
    	}
    }
    
    protected void setupDevButtons()
    {
    	addDevButtons(getDevButtonContainerId());
    }
    
    /**
     * Example with taps 500 ms apart: the first tap follows a large gap and resets the count to 0,
     * taps two to six raise it to 5, and 5 > 4 opens the menu on the sixth tap.
     */
    protected void onDevLeftButtonClicked()
    {
    	long time = System.currentTimeMillis();
    	long diff = time - lastDebugTapTime;
    	// The time is stored before the check, so each gap is measured from the previous tap, not
    	// from the first tap of the run.
    	lastDebugTapTime = time;
    	
    	if(diff > DEBUG_TAP_THRESHOLD)
    	{
    		//
    		// reset
    		//
    		debugTapCount = 0;
    	}
    	else
    	{
    		++debugTapCount;
    		if(debugTapCount > DEBUG_TAP_COUNT)
    		{
    			Vector<String> items = new Vector<String>();
    			
    			items.add("Edit DNS");
    			// The item order fixes the indices used below: 0 is always "Edit DNS" and 1 exists
    			// only when the right-button flag is set.
    			if(debugRightButtonDown)
    			{
    				items.add("Developer Tools");
    			}
    		
    			final ViewActivityBase base = this;
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			builder.setTitle("Developer Options");
    			builder.setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() 
    			{ 
    				@Override
    				public void onClick(DialogInterface dialog, int item)
    				{
    					switch(item)
    					{
    						case 0:
    							// Opens the DNS editor with request code 61.
    							base.startActivityForResult(new Intent(base, EditSyncDnsViewActivity.class), 61);
    							break;
    						case 1:
    							eventListener.postEvent(new Event(EventCode.DEVELOPER_TOOLS_ACTIVATED));
    							break;
    					}
    				}
    			});
    			// Resetting before the dialog shows means the next tap starts a new run, because a
    			// zero last-tap time always gives a gap above the threshold.
    			debugTapCount = 0;
    	    	lastDebugTapTime = 0L;
    	    	debugRightButtonDown = false;
    			
    			AlertDialog alert = builder.create();
    	        alert.show();
    		}
    	}
    }
}
