package com.brivono.fs.ekey.ui;

import android.view.WindowManager;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.tools.DeviceTools;

public class AuthorizeViewActivity extends ViewActivityBase
{
  @Override
  protected String getViewTitle()
  {
    return UiTools.AUTHORIZE_CONTEXT;
  }

  @Override
  protected void initView(Object data)
  {
    setContentView(R.layout.authorize_view);
    
    // Cancel and the escape event both use FINISH_AUTHORIZATION_CANCEL, so back and Cancel act the same.
    assignClickEvent(R.id.CancelButton, EventCode.FINISH_AUTHORIZATION_CANCEL);
    assignClickEvent(R.id.NextButton, EventCode.FINISH_AUTHORIZATION_FINISH);
    
    setText(R.id.disclaimer, UiTools.AUTHORIZE_READY_PROMPT);
    setText(R.id.AppTitleLabel, UiTools.APP_TITLE);
    setText(R.id.title, UiTools.AUTHORIZE_TAP_TO_FINISH);
    
    // display the app version
    String appVersion = UiTools.ABOUT_LABEL_APP_VERSION + " " + DeviceTools.getAppVersion();
    setText(R.id.AuthAppVersion, appVersion);
    
    // make sure the keyboard doesn't show up automatically when starting this view
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
  }

  @Override
  protected Event getEscapeEvent()
  {
    return new Event(EventCode.FINISH_AUTHORIZATION_CANCEL);
  }
  
  @Override
  protected String getHelpFile()
  {
    // This view has no help file.
    return null;
  }

  @Override
  protected int getDevButtonContainerId()
  {
    return R.id.RootLayout;
  }
}
