package com.brivono.fs.ekey.ui;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.widget.TimePicker;

//*****************************************************************************
class CustomTimePickerDialog extends TimePickerDialog {
 private int currentMinute;
 private boolean isUpdatingTime;
 public CustomTimePickerDialog( Activity activity, OnTimeSetListener listener, int hour, int minute ) {
  super( activity, listener, hour, minute, false );
  currentMinute = minute;
  isUpdatingTime = false;
 }
  
 //=======================
 public void onTimeChanged( TimePicker view, int hourOfDay, int minute ) {
  // isUpdatingTime stops the onTimeChanged call fired by updateTime from snapping a second time.
  if ( !isUpdatingTime ) {
   
   //This is a hack.  Since there is no way to change the minute increment
   //we need to capture the timeChanged event and move the minute to the
   //next 15min increment in the direction of the change.
   int dir = currentMinute - minute;
   // Rolling back from 0 to 59 is treated as a decrement, so it lands on 45.
   if ( currentMinute == 0 && minute == 59 ) {
    dir = 1;
   }
   
   if ( dir > 0 ) { //decrementing
    if ( minute < 15 ) {
     minute = 0;
    } else if ( minute < 30 ) {
     minute = 15;
    } else if ( minute < 45 ) {
     minute = 30;
    } else if ( minute < 60 ) {
     minute = 45;
    }
   } else if ( dir < 0 ) { //incrementing
    // Minutes snap forward to the next quarter, so 16 becomes 30. Past 45 they wrap to 0 without
    // changing the hour.
    if ( minute > 45 ) {
     minute = 0;
    } else if ( minute > 30 ) {
     minute = 45;
    } else if ( minute > 15 ) {
     minute = 30;
    } else if ( minute > 0 ) {
     minute = 15;
    }
   }
   currentMinute = minute;
   isUpdatingTime = true;
   updateTime( hourOfDay, minute );
   isUpdatingTime = false;
  }
  super.onTimeChanged( view, hourOfDay, minute );
 }
}
