/*
 * Collects a listing ID on the shared text-edit screen. getContentGroups fills the activity's
 * Intent with the title, label, an empty start value, a 16-character limit and the allowed
 * characters. It then calls super.getContentGroups, so the parent builds its rows with those
 * extras in place. Saving posts ASSIGN_LISTING_ID_SAVE carrying the typed text, and the hardware
 * back button posts a cancel instead.
 */
package com.brivono.fs.ekey.ui;

import android.content.Intent;
import android.view.WindowManager;

import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.keybox.KeyboxSnapshot;

import java.util.Vector;

public class AssignListingIdViewActivity extends EditTextViewActivity
{
  @Override
  protected ViewController getViewController()
  {
    return (ViewController)factory.getAssignListingIdView();
  }
  
  @Override
  protected void initView(Object data)
  {
    // always show the soft keyboard for entering the listing ID
    super.initView(data);
    // This runs after the parent's initView, so it is the last soft input mode set during view
    // setup.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
  }
  
  @Override
  protected Vector<DetailListGroup> getContentGroups(Object data)
  {
    Intent intent = getIntent();
    
    intent.putExtra("com.brivono.fs.ekey.EditTextViewActivity.VIEW_TITLE_EXTRA", 
        UiTools.ASSIGN_LISTING_ID_CONTEXT);
    
    intent.putExtra("com.uts.fc.ekey.EditTextViewActivity.LABEL_EXTRA", 
        UiTools.KEYBOX_SNAPSHOT_EDIT_LISTING_ID_LABEL);
    
    // An empty original string makes the field start blank for a new listing ID.
    intent.putExtra("com.brivono.fs.ekey.EditTextViewActivity.ORIGINAL_STRING_EXTRA", 
        "");
    
    // Input is capped at 16 characters and limited to KeyboxSnapshot.VALID_LISTING_ID_CHARS.
    intent.putExtra("com.brivono.fs.ekey.EditTextViewActivity.MAX_LENGTH_EXTRA", 
        16);
    
    intent.putExtra("com.brivono.fs.ekey.EditTextViewActivity.VALID_CHARS_EXTRA", 
        KeyboxSnapshot.VALID_LISTING_ID_CHARS);
    
    // setIntent replaces the stored intent, so later getIntent calls, including the parent's, see
    // these extras.
    setIntent(intent);
    
    return super.getContentGroups(data);
  }
  
  @Override
  protected void saveAndFinish()
  {
    // notify high level app that Assign Listing ID has completed
    eventListener.postEvent(new Event(EventCode.ASSIGN_LISTING_ID_SAVE, getEditText()));
  }
  
  @Override
  protected boolean handleHardwareBackButton()
  {
    // Returning true marks the back press as handled. Only event ASSIGN_LISTING_ID_CANCEL is posted.
    eventListener.postEvent(new Event(EventCode.ASSIGN_LISTING_ID_CANCEL));
    return true;
  }
}
