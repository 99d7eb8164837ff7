// Stand-in for the Google Maps SDK (com.google.android.gms.maps): a fragment whose view is a
// plain view holding a GoogleMap; getMapAsync callbacks run on the main thread once the view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class SupportMapFragment extends Fragment
{
    private final ArrayList<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private GoogleMap map;

    public static SupportMapFragment newInstance()
    {
        return new SupportMapFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        FrameLayout mapView = new FrameLayout(inflater.getContext());
        map = new GoogleMap(mapView);
        return mapView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        deliverPending();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        map = null;
    }

    /**
     * There is no main-thread check here. The real fragment throws IllegalStateException when this
     * is called off the main thread.
     */
    public void getMapAsync(@NonNull OnMapReadyCallback callback)
    {
        pendingCallbacks.add(callback);
        if (map != null)
        {
            deliverPending();
        }
    }

    private void deliverPending()
    {
        ArrayList<OnMapReadyCallback> callbacks = new ArrayList<>(pendingCallbacks);
        pendingCallbacks.clear();
        GoogleMap readyMap = map;
        new Handler(Looper.getMainLooper()).post(() ->
        {
            for (OnMapReadyCallback callback : callbacks)
            {
                callback.onMapReady(readyMap);
            }
        });
    }
}
