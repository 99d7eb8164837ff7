/*
 * Shows a data-plan warning screen with Next and Cancel buttons, each bound to an event code that
 * the base class sends when it is tapped. Next sends the accept event and Cancel sends the reject
 * event.
 */
package com.brivono.fs.ekey.ui;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;

//===========================================================================
public class DataPlanViewActivity extends ViewActivityBase {
  //---------------------------------------------------------------------------
  protected String getViewTitle() {
    return UiTools.APP_TITLE;
  }
    
  //---------------------------------------------------------------------------
  protected void initView( Object parameters ) {
      setContentView( R.layout.data_plan_view );
      // The Cancel button and the escape event both send DATA_PLAN_WARNING_REJECTED, so back and Cancel act the same.
      assignClickEvent( R.id.CancelButton, EventCode.DATA_PLAN_WARNING_REJECTED );
      assignClickEvent( R.id.NextButton, EventCode.DATA_PLAN_WARNING_ACCEPTED );
      
      // The warning text comes from a UiTools constant and replaces whatever text the layout gives
      // this label.
      setText( R.id.DataPlanLabel, UiTools.AUTHORIZE_DATA_PLAN_WARNING );
  }
  
  //---------------------------------------------------------------------------
  protected Event getEscapeEvent() {
      return new Event( EventCode.DATA_PLAN_WARNING_REJECTED );
  }
  
  protected String getHelpFile() {
      return null;
  }

  /**
   * Gives the base class the root layout's id for this hook, in place of a separate container.
   */
  protected int getDevButtonContainerId() {
      return R.id.RootLayout;
  }
}
