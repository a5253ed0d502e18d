package com.example.kostas.iqtaxi;

import PelteVex.Handlers.DriversHandler;
import PelteVex.Models.Drivers.MarkedDriverInfo;
import PelteVex.Models.Drivers.MarkedDriversResult.MarkedDrivers_Response;
import PelteVex.Service;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.util.ArrayList;

import misc.BaseServiceHandler;
import misc.BaseServiceHandler.OnResultReadyListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The past calls screen. The side bar starts it with no extras: it then loads the drivers the
 * user marked (blocked 10, favourite 11) and hands them to CallsFragment. CallsAdapter restarts
 * it after a mark with the same lists as extras ("fav", "block", "full_block", "full_fav",
 * "favorite_drivers", "blocked_drivers", "fav_alias", "block_alias"), which are used as they are.
 */
public class CallsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calls);
        setTitle(R.string.calls_title);
        if (savedInstanceState != null)
            return;
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("full_block")) {
            show_calls(extras);
        } else {
            // A new visit starts with no row selected.
            CallsFragment.position_selected = -1;
            load_marked_drivers();
        }
    }

    private void show_calls(Bundle lists) {
        if (isFinishing())
            return;
        CallsFragment fragment = new CallsFragment();
        fragment.setArguments(lists);
        getFragmentManager().beginTransaction().replace(R.id.calls_container, fragment, CallsFragment.TAG).commitAllowingStateLoss();
    }

    /**
     * Fills the eight lists the way CallsAdapter.get_blocked_fav does: taxi numbers with and
     * without the shift, driver ids and aliases, per mark type. Without an answer the calls are
     * shown with empty lists.
     */
    private void load_marked_drivers() {
        final Bundle lists = new Bundle();
        for (String key : new String[]{"fav", "block", "full_block", "full_fav", "fav_alias", "block_alias"})
            lists.putStringArrayList(key, new ArrayList<String>());
        lists.putIntegerArrayList("favorite_drivers", new ArrayList<Integer>());
        lists.putIntegerArrayList("blocked_drivers", new ArrayList<Integer>());

        if (Service.isNewAPIAvailable(this)) {
            DriversHandler.sharedInstance(this).getMarkedDrivers(new OnResultReadyListener<MarkedDrivers_Response>() {
                @Override
                public void onResultReady(MarkedDrivers_Response response, int statusCode, int errorCode) {
                    if (response != null)
                        for (MarkedDriverInfo info : response.getDrivers())
                            add_driver(lists, info.getMarkType().getId(), info.getTaxiNo(), info.getTaxiShift(), info.getDriverId(), info.getAlias());
                    show_calls(lists);
                }

                @Override
                public boolean onFailure(String request, String error, int statusCode) {
                    show_calls(lists);
                    return super.onFailure(request, error, statusCode);
                }
            });
        } else {
            String url = ServerSettingHandler.web_server_url(this) + "UserDriverFav.aspx?tp=get&token=" + Uri.encode(UserProfileHandler.token(this));
            BaseServiceHandler.get(url, new BaseServiceHandler.JsonListener() {
                @Override
                public void onJson(JSONObject json) {
                    try {
                        if (json.getInt("error_code") == 0) {
                            JSONArray drivers = json.getJSONArray("drivers");
                            for (int i = 0; i < drivers.length(); i++) {
                                JSONObject d = drivers.getJSONObject(i);
                                add_driver(lists, d.getInt("restrict_type"), d.getInt("TaxiNo"), d.getString("TaxiShift"), d.getInt("DriverID"), d.getString("alias"));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    show_calls(lists);
                }

                @Override
                public void onError(String error) {
                    Toast.makeText(CallsActivity.this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    show_calls(lists);
                }
            });
        }
    }

    private static void add_driver(Bundle lists, int type, int taxiNo, String shift, int driverId, String alias) {
        if (type != 10 && type != 11)
            return;
        // A shift of a single space means the taxi has none.
        String taxi_plus_shift = shift == null || shift.trim().isEmpty() ? String.valueOf(taxiNo) : taxiNo + shift;
        boolean blocked = type == 10;
        lists.getStringArrayList(blocked ? "block" : "fav").add(String.valueOf(taxiNo));
        lists.getStringArrayList(blocked ? "full_block" : "full_fav").add(taxi_plus_shift);
        lists.getIntegerArrayList(blocked ? "blocked_drivers" : "favorite_drivers").add(driverId);
        lists.getStringArrayList(blocked ? "block_alias" : "fav_alias").add(alias);
    }
}
