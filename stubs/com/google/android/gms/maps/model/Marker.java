// Stand-in for the Google Maps SDK (com.google.android.gms.maps.model): a marker the map holds.
package com.google.android.gms.maps.model;

/**
 * Fixed once built, unlike the SDK's Marker, which setPosition, setTitle and setIcon change.
 */
public final class Marker
{
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private Object tag;

    public Marker(MarkerOptions options)
    {
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
    }

    public LatLng getPosition()
    {
        return position;
    }

    public String getTitle()
    {
        return title;
    }

    public String getSnippet()
    {
        return snippet;
    }

    public BitmapDescriptor getIcon()
    {
        return icon;
    }

    public void setTag(Object tag)
    {
        this.tag = tag;
    }

    public Object getTag()
    {
        return tag;
    }
}
