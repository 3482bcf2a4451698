// Stand-in for Google Maps' SupportMapFragment, as a support-library Fragment.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Its view is the GoogleMap stand-in's empty view; the map is ready once that view has been laid out with a size,
 * and each callback then hears of it on the main thread.
 */
public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> callbacks = new ArrayList<OnMapReadyCallback>();
    private GoogleMap map;
    private boolean ready;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map = new GoogleMap(inflater.getContext());
        ready = false;
        map.view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (!ready && right > left && bottom > top) {
                    ready = true;
                    deliver();
                }
            }
        });
        return map.view;
    }

    /**
     * This has no main-thread check; the real method throws IllegalStateException when called off
     * the main thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        callbacks.add(callback);
        if (ready) {
            deliver();
        }
    }

    private void deliver() {
        final GoogleMap readyMap = map;
        final List<OnMapReadyCallback> waiting = new ArrayList<OnMapReadyCallback>(callbacks);
        callbacks.clear();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (OnMapReadyCallback callback : waiting) {
                    callback.onMapReady(readyMap);
                }
            }
        });
    }
}
