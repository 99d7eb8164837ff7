// Stand-in for the Google Maps SDK (com.google.android.gms.maps): the map's control switches.
package com.google.android.gms.maps;

public final class UiSettings
{
    private boolean myLocationButtonEnabled = true;

    UiSettings()
    {
    }

    public void setMyLocationButtonEnabled(boolean enabled)
    {
        myLocationButtonEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled()
    {
        return myLocationButtonEnabled;
    }
}
