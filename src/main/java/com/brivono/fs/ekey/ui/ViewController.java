/*
 * Holds one screen's request code and activity class, and acts as the event engine's handle on
 * that screen. showView starts the activity with the code in VIEW_ID_EXTRA, or re-initialises an
 * attached one on the app activity's UI thread. Once started, the activity looks the controller up
 * through the factory, attaches itself with setActivity and reads the stored arguments. hideView
 * finishes and detaches it, and beginInitView stores arguments and posts END_INIT_VIEW. The
 * protected helpers queue widget changes on the attached activity's UI thread and do nothing while
 * no activity is attached.
 */
package com.brivono.fs.ekey.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivono.fs.ekey.application.AndroidFactory;
import com.brivono.fs.ekey.application.IFactory;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.IEventListener;
import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.tools.LogManager;
import com.brivono.fs.ekey.tools.Logger;

public class ViewController implements IView 
{
	// static
	public static final String VIEW_ID_EXTRA = "com.brivono.fs.ekey.ViewController.VIEW_ID_EXTRA";

	// fields
	protected final int			activityRequestCode;
	/**
	 * Launched by showView, with the request code in the intent extra so the new activity can find
	 * this controller again.
	 */
	protected final Class<?>	activityClass;
	protected final Logger		logger;
	protected final LocalDatabase localDatabase;
	protected final IEventListener eventListener;
	/**
	 * Set by ViewActivityBase.init and cleared by hideView; while it is null, showView launches a
	 * new activity and the update helpers do nothing.
	 */
	protected ViewActivityBase		activity;
	// args
	protected Object				initViewArgs;
	/**
	 * Used only when initViewArgs is null; the shown code does not clear either field, so old
	 * arguments are passed to later showView and init calls.
	 */
	protected Object				beginInitViewArgs;
	
	/**
	 * 
	 * @param req
	 * @param activityClass
	 * @param factory
	 */
	public ViewController(final int req, Class<?> activityClass, IFactory factory)
	{
		// The request code also serves as the view id sent in VIEW_ID_EXTRA and is used in the log
		// lines.
		this.activityRequestCode = req;
		this.activityClass		 = activityClass;
		
		logger			= LogManager.getLogger(this.getClass().getName());
		localDatabase	= factory.getDatabaseClient();
		eventListener	= factory.getEventListener();
	}
	
	public int getRequestCode()
	{
		return this.activityRequestCode;
	}
	
	public Class<?> getActivityClass()
	{
		return this.activityClass;
	}

	/**
	 * Called from the activity itself during its init, not by the controller.
	 */
	public void setActivity(ViewActivityBase activity)
	{
		this.activity = activity;
	}
	
	public ViewActivityBase getActivity()
	{
		return activity;
	}

	/**
	 * The activity field is checked inside the runnable, so the choice between launching and
	 * re-initialising is made on the UI thread; nothing happens while the app activity is null.
	 */
	@Override
	public void showView() 
	{
		logger.debug("showView", "View " + activityRequestCode + ", " + ViewId.getViewName(activityRequestCode));
		try
		{
			// get the android "Activity" object
			final Activity appActivity = AndroidFactory.getAppActivity();
			if(appActivity != null)
			{
				appActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							// No attached activity: a new one is started from the app activity,
							// carrying this controller's request code.
							if(activity == null)
							{
								Intent intent = new Intent(appActivity, getActivityClass());
								intent.putExtra(VIEW_ID_EXTRA, getRequestCode());
								appActivity.startActivity(intent);
							}
							else
							{
								logger.debug("showView", "Activity is not NULL, bring it to the foreground");
								// Same precedence as ViewActivityBase.init: initViewArgs first,
								// then beginInitViewArgs.
								Object initArg = initViewArgs;
								if (initArg == null)
								{
									initArg = beginInitViewArgs;
								}
								activity.initView(initArg);
							}
						}
						catch(Exception e)
						{
							logger.error("showView.run", e.toString());
						}
					}
				});
			}
		}
		catch(Exception e)
		{
			logger.error("showView", e.toString());
		}
	}
	
	@Override
	public void hideView()
	{
		logger.debug("hideView", "View " + activityRequestCode + ", " + ViewId.getViewName(activityRequestCode));
		// hide the android "Activity" object
		Activity appActivity = AndroidFactory.getAppActivity();
		// The activity is finished only while an app activity exists.
		if(appActivity != null && activity != null)
		{
			activity.finish();
		}
		
		// Cleared in every case, so the next showView starts a new activity.
		activity = null;
	}
	
	/**
	 * for when the view is not there yet...
	 */
	@Override
	public void initView(Object args)
	{
		logger.debug("initView", "View " + activityRequestCode + ", " + ViewId.getViewName(activityRequestCode));
		// Stored only; the activity applies it when it is created, or on the next showView if one
		// is attached.
		initViewArgs = args;
	}
	
	/**
	 * for storing the variable for when receiving beginxxView events
	 */
	@Override
	public void beginInitView(Object args)
	{
		logger.debug("beginInitView", "View " + activityRequestCode + ", " + ViewId.getViewName(activityRequestCode));
		// The arguments are stored before END_INIT_VIEW is posted with this controller, so they
		// are already set when the event is handled.
		beginInitViewArgs = args;

		// add initView event to event queue
		eventListener.postEvent(new Event(EventCode.END_INIT_VIEW, this));
	}

	/**
	 * Called from ViewActivityBase.onStart and by the event side; it does nothing without an
	 * attached activity.
	 */
	@Override
	public void refreshView() 
	{
		logger.debug("refreshView", "View " + activityRequestCode + ", " + ViewId.getViewName(activityRequestCode));
		try
		{
			if(activity != null)
			{
				// The activity field is read again when the runnable runs; an exception there is
				// logged rather than thrown.
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							activity.refreshView();
						}
						catch(Exception e)
						{
							logger.error("refreshView.run", e.toString());
						}
					}
				});
			}
		}
		catch(Exception e)
		{
			logger.error("refreshView", e.toString());
		}
	}
	
	/**
	 * 
	 * @param textView
	 * @param text
	 */
	protected void updateTextView(final TextView textView, final String text)
	{
		try
		{
			// A null activity, view or text skips the update; the text is cleaned up before it is
			// shown, as in ViewActivityBase.setText.
			if (activity != null && textView != null && text != null)
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							textView.setText(AndroidUiTools.cleanUpText(text));
						}
						catch(Exception e)
						{
							logger.error("updateTextView.run", "", e);							
						}
					}
				});
			}
		}
		catch(Exception e)
		{
			logger.error("updateTextView", "", e);
		}
	}
	
	/**
	 * 
	 * @param imageView
	 * @param drawableId
	 */
	protected void updateImageView(final ImageView imageView, final int drawableId)
	{
		try
		{
			// Like the text helper, this only queues the change while an activity is attached.
			if (activity != null && imageView != null)
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							imageView.setImageResource(drawableId);
						}
						catch(Exception e)
						{
							logger.error("updateImageView.run", "", e);							
						}
					}
				});
			}
		}
		catch(Exception e)
		{
			logger.error("updateImageView", "", e);
		}
	}

	protected void setVisibility(final View view, final boolean visible)
	{
		try
		{
			if (activity != null && view != null)
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							// Hidden views become INVISIBLE, not GONE, so the layout keeps their
							// space.
							view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
						}
						catch(Exception e)
						{
							logger.error("updateViewVisibility.run", "", e);							
						}
					}
				});
			}
		}
		catch(Exception e)
		{
			logger.error("updateViewVisibility", "", e);
		}
	}

	/**
	 * runOnUiThread runs at once on the UI thread and otherwise queues the work, so setting the
	 * maximum before updating the progress keeps the updates in call order.
	 */
	protected void initProgressBar(final ProgressBar view, final int max)
	{
		try
		{
			if (activity != null && view != null)
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							view.setMax(max);
						}
						catch(Exception e)
						{
							logger.error("initProgressBar.run", "", e);							
						}
					}
				});
			}
		}
		catch(Exception e)
		{
			logger.error("initProgressBar", "", e);
		}
	}

	/**
	 * Progress is applied against whatever maximum the bar holds when the queued update runs.
	 */
	protected void updateProgressBar(final ProgressBar view, final int current)
	{
		try
		{
			if (activity != null && view != null)
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							view.setProgress(current);
						}
						catch(Exception e)
						{
							logger.error("updateProgressBar.run", "", e);							
						}
					}
				});
			}
		}
		catch(Exception e)
		{
			logger.error("updateProgressBar", "", e);
		}
	}
}
