/*
 * Shows a help page under the title Help by casting the parameters object to a String URL and
 * loading it into the layout's WebView.
 */
package com.brivono.fs.ekey.ui;

import android.webkit.WebView;

import com.brivono.fs.ekey.R;

//===========================================================================
public class ContextHelpViewActivity extends ViewActivityBase {
  //---------------------------------------------------------------------------
  protected String getViewTitle() {
    return "Help";
  }
    
  //---------------------------------------------------------------------------
  protected void initView( Object parameters ) {
      setContentView( R.layout.context_help_view );
      WebView wv = (WebView)findViewById(R.id.contextHelpWebView);
      // A parameter that is not a String fails here with a ClassCastException.
      wv.loadUrl( (String)parameters );
  }

  //---------------------------------------------------------------------------
  protected String getHelpFile() {
      return null;
  }  
  
}
