package com.brivono.fs.ekey.ui;

import android.app.Activity;
import android.view.View;

import com.brivono.fs.ekey.R;

/**
 * Row with one button. The click handler goes to the base item, not to the button text.
 */
class ButtonDetailListItem extends DetailListItem
{
  /**
   * button text
   */
  private String buttonText;
  
  /**
   * CTOR
   * @param parentActivity - controlling activity for populating data
   * @param buttonText - text shown on the button
   * @param clickHandler - handler invoked when the row is clicked
   */
  public ButtonDetailListItem(Activity parentActivity, String buttonText, View.OnClickListener clickHandler)
  {
    super(
        parentActivity, 
        R.layout.button_table_row, 
        clickHandler);
    
    // Carriage returns are stripped here at construction. A null text stays null.
    this.buttonText = AndroidUiTools.cleanUpText(buttonText);
  }
  
  /**
   * Fills the row with the button text
   */
  @Override
  protected void populateRowData()
  {
    setText(R.id.ButtonText, buttonText);
  }
}
