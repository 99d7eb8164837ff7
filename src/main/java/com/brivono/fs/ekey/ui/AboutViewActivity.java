package com.brivono.fs.ekey.ui;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.KeyIDCookie;
import com.brivono.fs.ekey.tools.AndroidDeviceTools;
import com.brivono.fs.ekey.tools.DeviceTools;

import java.util.Vector;

/**
 * Detail list of app, key and support information, plus an options menu of diagnostic actions.
 */
public class AboutViewActivity extends DetailListViewActivity
{
  /**
   * reference to outer activity (about activity)
   */
  Activity aboutActivity;
  
  @Override
  protected String getViewTitle()
  {
    return UiTools.ABOUT_CONTEXT;
  }

  @Override
  protected Vector<DetailListGroup> getContentGroups(Object data)
  {
    aboutActivity = this;  // save a reference to outer activity (about activity)
    Vector<DetailListGroup> groups = new Vector<DetailListGroup>();
    
    // data must be a KeyIDCookie: any other type throws ClassCastException here, and null fails on
    // the next line when serialNumber is read.
    KeyIDCookie cookie = (KeyIDCookie)data;
    // The serial is shown as the plain decimal int, with no padding, so 1234 is shown as "1234".
    String keyId = Integer.toString(cookie.serialNumber);
    
    //===============================================================================================
    // Key Information
    DetailListGroup keyInfoGroup = new DetailListGroup(UiTools.ABOUT_LABEL_KEY_INFORMATION);
    keyInfoGroup.items.add(new LabelValueDetailListItem(
        this,
        UiTools.ABOUT_LABEL_APP_VERSION, 
        DeviceTools.getAppVersion()));
    keyInfoGroup.items.add(new LabelValueDetailListItem(
        this,
        UiTools.ABOUT_LABEL_KEY_SERIAL, 
        keyId));
    // The service level is read from localDatabase each time the groups are built.
    keyInfoGroup.items.add(new LabelValueDetailListItem(
        this,
        UiTools.ABOUT_LABEL_SERVICE_LEVEL, 
        UiTools.getServiceLevel(this.localDatabase)));
    groups.add(keyInfoGroup);
    
    //===============================================================================================
    // Support Information
    DetailListGroup supportGroup = new DetailListGroup(UiTools.ABOUT_LABEL_SUPPORT_INFORMATION);
    // Rows that pass a click listener react to taps; the key information rows pass none.
    supportGroup.items.add(new LabelValueDetailListItem(
        this,
        UiTools.ABOUT_LABEL_HOTLINE, 
        UiTools.SUPPORT_PHONE_NUMBER,
        new View.OnClickListener() 
        {
          @Override
          public void onClick(View v)
          {
            // In demo mode the hotline shows a toast and posts no event. The web link below has no
            // such check and posts ABOUT_GOTO_SUPPORT_WEBSITE in every mode.
            if(AboutViewActivity.this.localDatabase.isServiceLevelDemo())
            {
              showToast(UiTools.FEATURE_NOT_AVAILABLE_IN_DEMO_MODE);
            }
            else
            {
              eventListener.postEvent(new Event(EventCode.ABOUT_CALL_SUPPORT));
            }
          }
        }));
    supportGroup.items.add(new LabelValueDetailListItem(
        this,
        UiTools.ABOUT_LABEL_WEB, 
        UiTools.SUPPORT_WEBSITE_SHORT,
        new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            eventListener.postEvent(new Event(EventCode.ABOUT_GOTO_SUPPORT_WEBSITE));
          }
        }));
    supportGroup.items.add(new LabelValueDetailListItem(
        this,
        UiTools.ABOUT_LABEL_EMAIL_ADDRESS, 
        UiTools.SUPPORT_EMAIL,
        new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            if(AboutViewActivity.this.localDatabase.isServiceLevelDemo())
            {
              showToast(UiTools.FEATURE_NOT_AVAILABLE_IN_DEMO_MODE);
            }
            else
            {
              // The email is launched here through AndroidDeviceTools with aboutActivity as the
              // context, not posted as an event. Its body is built from localDatabase and passed
              // through cleanUpText, which removes every \r so the body uses only \n line breaks.
              AndroidDeviceTools.launchEmail(
                  aboutActivity,
                  UiTools.SUPPORT_EMAIL, 
                  UiTools.SUPPORT_EMAIL_SUBJECT,
                  AndroidUiTools.cleanUpText(UiTools.formatEmailSupportBody(AboutViewActivity.this.localDatabase)));
            }
          }
        }));
    groups.add(supportGroup);
    
    //===============================================================================================
    // Company Info
    DetailListGroup companyGroup = new DetailListGroup(UiTools.ABOUT_LABEL_COMPANY);
    companyGroup.items.add(new MultilineTextDetailListItem(
        this,
        UiTools.SUPPORT_ADDRESS));
    groups.add(companyGroup);
    
    //===============================================================================================
    // Copyright Info
    DetailListGroup copyrightGroup = new DetailListGroup(UiTools.ABOUT_LABEL_COPYRIGHT);
    copyrightGroup.items.add(new MultilineTextDetailListItem(
        this,
        UiTools.COPYRIGHT));
    groups.add(copyrightGroup);
    
    return groups;
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) 
  {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.about_view_menu, menu);
    // Returning true lets Android display the inflated menu.
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // result stays true, marking the item as handled, for every menu id handled here; only unknown
    // ids take their result from the superclass.
    boolean result = true;
    switch(item.getItemId())
    {
      case R.id.ResetAuthorization:
      {
        // Reset authorization is posted in every service level, demo included.
        eventListener.postEvent(new Event(EventCode.EDIT_CONFIG_RESET_AUTHORIZATION));
      } 
      break;
      
      case R.id.EmailDiagnostics:
      {
        // Emailing diagnostics and activating either log follow the same demo rule: a toast in
        // demo, otherwise the matching event.
        if(this.localDatabase.isServiceLevelDemo())
        {
          showToast(UiTools.FEATURE_NOT_AVAILABLE_IN_DEMO_MODE);
        }
        else
        {
          eventListener.postEvent(new Event(EventCode.ABOUT_EMAIL_DIAGNOSTICS));
        }
      }
      break;
      
      case R.id.DiagSyncLog:
      {
        if(this.localDatabase.isServiceLevelDemo())
        {
          showToast(UiTools.FEATURE_NOT_AVAILABLE_IN_DEMO_MODE);
        }
        else
        {
          eventListener.postEvent(new Event(EventCode.ABOUT_SYNC_LOG_ACTIVATE));
        }
      }
      break;
     
      case R.id.DiagKeyboxLog:
      {
        if(this.localDatabase.isServiceLevelDemo())
        {
          showToast(UiTools.FEATURE_NOT_AVAILABLE_IN_DEMO_MODE);
        }
        else
        {
          eventListener.postEvent(new Event(EventCode.ABOUT_KEYBOX_LOG_ACTIVATE));
        }
      }
      break;
      
      default:
      {
        // Ids not listed here, such as the home button, fall through to the base class handling.
        result = super.onOptionsItemSelected(item);
      }
      break;
    }
    return result;
  }
  
  @Override
  protected Event getEscapeEvent()
  {
    // Leaving this view posts DEVELOPER_TOOLS_DONE as a side effect. It then returns the escape event, which
    // carries the viewController.
    eventListener.postEvent(new Event(EventCode.DEVELOPER_TOOLS_DONE));
    // The returned event pairs VIEW_DONE with this view's viewController.
    return new Event(EventCode.VIEW_DONE, viewController);
  }

  @Override
  protected String getHelpFile()
  {
    // The help page is loaded from the app's bundled assets.
    return "file:///android_asset/about_help.htm";
  }
}
