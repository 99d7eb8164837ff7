package com.brivono.fs.ekey.ui;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

import com.brivono.fs.ekey.R;

/**
 * Checkbox row. The row is marked dirty when the checked state differs from the value it started
 * with.
 */
class CheckboxDetailListItem extends DetailListItem
{
  /**
   * text shown on the checkbox
   */
  private String text;
  
  /**
   * value to use during initial population
   */
  private boolean originalValue;
  
  /**
   * checkbox control imbedded within the layout
   */
  private CheckBox checkBox;
  
  /**
   * CTOR
   * @param parentActivity - controlling activity for populating data
   * @param text - text shown on the checkbox
   * @param originalValue - initial checked state
   */
  public CheckboxDetailListItem(Activity parentActivity, String text, boolean originalValue)
  {
    super(
        parentActivity, 
        R.layout.checkbox_table_row_item, 
        null); // set click listener internally
    
    this.text = AndroidUiTools.cleanUpText(text);
    this.originalValue = originalValue;
  }
  
  /**
   * Fills the row with the checkbox and sets up the row click handler
   */
  @Override
  protected void populateRowData()
  {
    checkBox = (CheckBox)rowLayout.findViewById(R.id.CheckboxText);
    checkBox.setText(this.text);
    checkBox.setChecked(originalValue);
    
    // Tapping the row toggles the box first, then reports the new state to onCheckChanged.
    clickHandler = new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // toggle the feedback
        setChecked(!checkBox.isChecked());
        
        // notify about the change
        onCheckChanged(checkBox.isChecked());
      }
    };
  }
  
  public boolean isChecked()
  {
    // Until populateRowData runs there is no checkbox. Then this reports false whatever
    // originalValue is, and setChecked does nothing.
    return (checkBox != null) ? checkBox.isChecked() : false;
  }

  public void setChecked(boolean value)
  {
    if(checkBox != null)
    {
      checkBox.setChecked(value);
      // Dirty state is compared with the original value, so toggling twice clears it again.
      toggleFieldDirty(this.originalValue != checkBox.isChecked());
    }
  }
  
  /**
   * overridable method that will get invoked when the checkbox is actuated
   * @param isChecked
   */
  protected void onCheckChanged(boolean isChecked) { }
}
