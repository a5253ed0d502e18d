/*
 * Runs two Handler loops for a map fragment: one repeatedly fetches nearby taxis while the
 * "get_taxis_flag" preference stays true, and one moves every taxi one point along its path each
 * second. Preference values are read into fields that the posted callbacks share.
 */
package com.example.kostas.iqtaxi;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.CompoundButton;

import interfaces.GetCallDetailsIF;
import java.util.ArrayList;
import map.MapWrapperMapFragment;
import objects.Taxi;
import views.Slider;

public class MapContainerFragment extends Fragment
        implements GetCallDetailsIF, MapWrapperMapFragment.OnMapReadyListener,
        Slider.OnItemChangedListener, CompoundButton.OnCheckedChangeListener{

    /**
     * Static, so every instance shares the preferences object that get_near_by_interval assigns
     * and the refresh callback reads.
     */
    static SharedPreferences shared_preferences;
    ArrayList<Taxi> taxi_array_list;
    Handler get_near_by_handler,handler_taxis_animator;
    Boolean active_taxi_handler, finished_showing_taxis, first_notify, notify_checked, changed;
    int time_to_delay_get_taxis;

    /**
     * Schedules the periodic nearby-taxi refresh (while the "get_taxis_flag" preference is set)
     * and the once-per-second movement of the taxi markers.
     */
    public void get_near_by_interval(){
        debug("entered1");
        // This assignment must run before the refresh callback, which reads shared_preferences on
        // every tick.
        notify_checked = (shared_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity()))
                .getBoolean("notify_check",true);
        changed = shared_preferences.getBoolean("notify_change",true);
        first_notify = shared_preferences.getBoolean("first_notify",true);
        time_to_delay_get_taxis = getResources().getInteger(R.integer.refresh_nearby_taxis);

        // Overrides the resource value, so the first fetch fires after 1000 ms; later fetches use
        // the resource delay.
        time_to_delay_get_taxis = 1000;

        // Unboxes a Boolean, so it must be set beforehand or this throws NullPointerException.
        if (active_taxi_handler) {
            debug("entered2");
            get_near_by_handler.postDelayed(new Runnable() {
                private long time = 0;

                @Override
                public void run() {
                    // Re-read on each tick: once the flag is false the callback stops reposting,
                    // and only another get_near_by_interval call restarts the loop.
                    active_taxi_handler = shared_preferences.getBoolean("get_taxis_flag", true);
                    debug("entered3");
                    if (active_taxi_handler) {
                        Log.i("entered4", "ok");
                        // Grows by 5000 per tick but is only logged.
                        time += 5000;
                        Log.i("Gettingneary ", "" + time);
                        if (finished_showing_taxis) {
                            debug("entered5");
                            finished_showing_taxis = false;
                        }
                        get_nearby_taxis();
                        get_near_by_handler.postDelayed(this, getResources().getInteger(R.integer.refresh_nearby_taxis));
                    }
                }

            }, time_to_delay_get_taxis);
        }
        // Reposts with no stop condition, so each call to this method adds another animator loop.
        handler_taxis_animator.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Code that changes taxi_array_list must lock the same object, or this loop could
                // throw ConcurrentModificationException.
                synchronized (taxi_array_list) {
                    for (Taxi tx : taxi_array_list) {
                        tx.moveToNextPoint();
                    }
                }
                handler_taxis_animator.postDelayed(this, 1000);
            }
        }, 1000);
    }

}
