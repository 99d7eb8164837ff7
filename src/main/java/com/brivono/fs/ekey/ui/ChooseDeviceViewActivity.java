/*
 * Turns ChooseDeviceEventArgs into one untitled group with a row per BluetoothKeyboxDevice. Each
 * row shows the address as its label and the friendly name as its value. Each row's click handler
 * keeps that row's own address, so CHOOSE_DEVICE reports exactly the device tapped. No help file
 * is offered.
 */
package com.brivono.fs.ekey.ui;

import android.view.View;

import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.keybox.BluetoothKeyboxDevice;
import com.brivono.fs.ekey.keybox.ChooseDeviceEventArgs;

import java.util.Vector;

/**
 * Lists the offered keybox devices. Tapping one posts CHOOSE_DEVICE with that device's address.
 */
public class ChooseDeviceViewActivity extends DetailListViewActivity
{
  @Override
  protected Vector<DetailListGroup> getContentGroups(Object data)
  {
    Vector<DetailListGroup> groups = new Vector<DetailListGroup>();
    
    // extract the view model data
    final ChooseDeviceEventArgs args = (ChooseDeviceEventArgs)data;
    
    // The single group has an empty title, so no heading text is given.
    final DetailListGroup group = new DetailListGroup("") ;
    // With zero choices the loop adds nothing, and an empty group is still returned.
    int count = args.choices.size();
    for(int index = 0; index < count; index++)
    {
      // Every element of choices must be a BluetoothKeyboxDevice, or the cast throws.
      BluetoothKeyboxDevice device = (BluetoothKeyboxDevice)args.choices.elementAt(index);
      // Each loop pass has its own final address, which that row's listener captures. With devices
      // A and B, tapping the second row posts B's address.
      final String address = device.getAddress();
      final String name = device.getFriendlyName();
      
      View.OnClickListener clickHandler = new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          eventListener.postEvent(new Event(EventCode.CHOOSE_DEVICE, address));
        }
      };
      
      group.items.add(new LabelValueDetailListItem(
          this,
          address,
          name,
          clickHandler));
    }
    
    groups.add(group);
    
    return groups;
  }

  @Override
  protected String getHelpFile()
  {
    // Null means this view has no help page.
    return null;
  }

  @Override
  protected String getViewTitle()
  {
    return UiTools.CHOOSE_KEYBOX_DEVICE_CONTEXT;
  }

  @Override
  protected Event getEscapeEvent()
  {
    // Backing out posts CHOOSE_DEVICE_CANCEL and no address.
    Event event = new Event(EventCode.CHOOSE_DEVICE_CANCEL);
    return event;
  }
}
