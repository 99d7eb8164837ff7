/*
 * Boots the app process and tracks whether it is in the foreground. onCreate sets up
 * database-backed logging and initializes the framework singleton and the strings and camera
 * helpers. It then gives the framework the app's intent and job service classes, and itself as the
 * app-state provider. Process lifecycle callbacks write the static appState field, which
 * getAppState and other classes such as the job service read directly. Resuming also requests a
 * key update, and stopping calls the framework's location method and switches the torch off.
 */
package com.brivono.fs.ekey;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.brivono.fs.ekey.core.EKCamera;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.EKAppState;
import com.brivono.fs.ekey.framework.EKAppStateProvider;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.api.EKSyncType;

import supra.framework.db.SPLogDb;
import supra.framework.logging.SPLog;

import uu.toolbox.logging.UULog;

/**
 * EKApplication
 */
public class EKApplication extends Application
  implements LifecycleObserver, EKAppStateProvider
{
  /**
   * Null until the first start, resume, stop or destroy callback writes it; only getAppState maps
   * that null to Background, while direct readers see null.
   */
  public static EKAppState appState;

  /**
   * Treats the unset state as Background, so callers of this method never get null.
   */
  @Override
  @NonNull
  public EKAppState getAppState() { return appState != null ? appState : EKAppState.Background; }

  @Override
  public void onCreate()
  {
    noOp();

    // Register observers for app lifecycle notifications.
    super.onCreate();
    // Registering with ProcessLifecycleOwner makes the annotated methods below fire for the whole
    // process rather than for one activity.
    ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

    final Context context = getApplicationContext();
    
    // Initialize logging.
    SPLogDb lLog = new SPLogDb(context, "EKDatabase");

    SPLog.init(lLog);
    lLog.logInfo("EKApplication", "onCreate");

    // Init framework: this is a singleton.
    EKFramework.init(context);

	  // The helpers are set up after the framework; turnOffTorch later depends on
	  // EKCamera.sharedInstance() being available.
	  EKStrings.init(context);
    EKCamera.init(context);

    UULog.logDisplayMetrics(getClass(), "onCreate", "", context);

    // Register the app's services with the framework.
    EKFramework.sharedInstance().setAppIntentService(EKIntentService.class);
    // The framework is handed the classes, not instances: EKIntentService handles geofence intents
    // and EKJobService handles scheduled jobs.
    EKFramework.sharedInstance().setAppJobService(EKJobService.class);

    // Provide access to our app state
    EKFramework.sharedInstance().setAppStateProvider(this);
  }

  @OnLifecycleEvent( Lifecycle.Event.ON_CREATE )
  public void created() {
    // ON_CREATE only logs and leaves appState unset, so the state stays null until ON_START.
    UULog.debug(getClass(), getClass().getSimpleName(), "ON_CREATE");

    if (EKFramework.sharedInstance() != null) {
      EKFramework.sharedInstance().logTrace("EKApplication", "ON_CREATE");
    }
  }

  @OnLifecycleEvent( Lifecycle.Event.ON_START )
  public void started() {
    // Set on both start and resume, so readers see Foreground once any activity is started.
    appState = EKAppState.Foreground;

    UULog.debug(getClass(), getClass().getSimpleName(), "ON_START");

    if( EKFramework.sharedInstance() != null ) {
      EKFramework.sharedInstance().logTrace("EKApplication", "ON_START");
    }
  }

  @OnLifecycleEvent( Lifecycle.Event.ON_RESUME )
  public void resumed() {
    appState = EKAppState.Foreground;

    UULog.debug(getClass(), getClass().getSimpleName(), "ON_RESUME");

    if( EKFramework.sharedInstance() != null ) {
      EKFramework.sharedInstance().logTrace("EKApplication", "ON_RESUME");
    }

    // Each return to the foreground requests an Update sync, tagged with a trigger name that the
    // framework receives.
    EKFramework.sharedInstance().updateKey(EKSyncType.Update, "LifecyleAppResume", null);
  }

  @OnLifecycleEvent( Lifecycle.Event.ON_STOP )
  public void stopped() {
    appState = EKAppState.Background;

    UULog.debug(getClass(), getClass().getSimpleName(), "ON_STOP");

    if( EKFramework.sharedInstance() != null ) {
      EKFramework.sharedInstance().logTrace("EKApplication", "ON_STOP");
    }

    // When the app goes to the background the framework is called with
    // startLocationUpdates(false), and then the torch is switched off.
    EKFramework.sharedInstance().startLocationUpdates(false);

    // Flashlight
	turnOffTorch();
  }

  @OnLifecycleEvent( Lifecycle.Event.ON_DESTROY )
  public void destroyed() {
    appState = EKAppState.Background;

    if( EKFramework.sharedInstance() != null ) {
      EKFramework.sharedInstance().logTrace("EKApplication", "ON_DESTROY");
    }

    UULog.debug(getClass(), getClass().getSimpleName(), "ON_DESTROY");
  }
  
  /**
   * Empty helper; calling it at the start of onCreate has no effect.
   */
  private static void noOp() {
    // Nothing to do
  }


  private void turnOffTorch() {
	 // Any exception from the camera is caught and only logged, so a torch failure cannot break
	 // the ON_STOP callback.
	 try {
	    EKCamera camera = EKCamera.sharedInstance();
	    // If the camera singleton is null, nothing is done.
	    if( camera != null ) {
	      camera.setTorchMode( false );
	    }
	  }
    catch( Exception e ) {
      UULog.debug(getClass(), "safeStopFlashlight", e);
    }
  }
}
