/*
 * Hosts the map screen's call flow: it cancels a whole taxi call or one assigned taxi, opens the
 * message-to-driver dialog, warns when GPS is off, debounces reverse geocoding of the map centre,
 * and saves favourite places. Cancelling and saving each choose between the newer handler API and
 * a legacy GET request built from JSON parameters, depending on Service.isNewAPIAvailable. Server
 * replies arrive on callbacks that then update the map, dialogs and result views. Static fields
 * hold the current call results and the Volley queue, so static methods can work without a
 * fragment reference.
 */
package com.example.kostas.iqtaxi;

import PelteVex.Handlers.CallsHandler;
import PelteVex.Handlers.PoisHandler;
import PelteVex.Models.Calls.CancelRequest;
import PelteVex.Models.Calls.CancelResult;
import PelteVex.Models.POIs.POI;
import PelteVex.Models.UpdateResult;
import PelteVex.Service;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Address;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.model.LatLng;
import definitions.CallUnexpectedKilled;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import interfaces.GetCallDetailsIF;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import map.CameraPositionWrapper;
import map.MapWrapper;
import map.MapWrapperMapFragment;
import map.MapWrapperMarker;
import map.PolygonWrapper;

import misc.BaseServiceHandler;
import misc.FavoritesHandler;
import misc.JsonParamsToString;
import objects.CallResult;
import objects.Favorite;
import org.json.JSONException;
import org.json.JSONObject;

import views.LocationSearchView;
import views.Slider;

/**
 * Receives map readiness, slider, checkbox and call-detail callbacks through the interfaces it
 * implements; the map-related fields below are shared across those callbacks.
 */
public class MapContainerFragment extends Fragment implements GetCallDetailsIF, MapWrapperMapFragment.OnMapReadyListener,
        Slider.OnItemChangedListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Static list of taxis answering the current call; cancel_taxi removes entries and
     * send_message_to_driver reads it, so it must be non-null before cancel_taxi runs.
     */
    public static ArrayList<CallResult> call_results_array;
    /**
     * Static Volley queue shared by the legacy cancel requests; each request is tagged so it can
     * be cancelled by tag.
     */
    public static RequestQueue queue_request;
    /**
     * Emptied when the map centre leaves nearby_polygon while the pickup search view is shown.
     */
    private static String selected_car_type;
    /**
     * Read for the client call id in the legacy branch of cancel_call_new; cancel_taxi reads
     * default preferences instead.
     */
    static SharedPreferences shared_preferences;
    /**
     * Held in a field so the button listeners can dismiss the dialog they belong to.
     */
    AlertDialog alertGPS;
    String call_id;
    LinearLayout call_results_container;
    /**
     * Pending reverse-geocode task and its delay timer; both are cancelled on every camera move so
     * only the last position is geocoded.
     */
    protected AsyncTask<LatLng, Void, Address> geocodeMarkerTask;
    protected Timer geocodeTimer;
    /**
     * Set to true on every camera move while the pickup search view is visible.
     */
    Boolean get_vehtypes;
    LocationManager manager;
    MapWrapper map_2;
    private LocationSearchView mapContainerPickupAddressLocationSearchView;
    MapWrapperMarker marker_for_est_time_info;
    PolygonWrapper nearby_polygon;
    Boolean gpsEnabled;

    /**
     * Cancels the whole call with id callid; who_canceled picks the follow-up: 0 only logs, 2 asks
     * whether to repeat the call, and any other value just resets the map.
     */
    public void cancel_call_new(final int who_canceled, String callid) {
        // The saved killed-call state is cleared before either request is sent, so it is reset
        // even if the cancel then fails.
        save_empty_killed_call();
        if (Service.isNewAPIAvailable(getActivity())) {
            CancelRequest cancelRequest = new CancelRequest();
            // callid must be a decimal integer here, or parseInt throws NumberFormatException
            // before any request is made.
            cancelRequest.setCallId(Integer.parseInt(callid));
            CallsHandler.sharedInstance(getActivity())
                    .cancel(cancelRequest, new BaseServiceHandler.OnResultReadyListener<CancelResult.Cancel_Response>() {
                        @Override
                        public void onResultReady(CancelResult.Cancel_Response result, int status_code, int error_code) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            switch (who_canceled) {
                                case 0:
                                    debug("Call canceled by me");
                                    break;
                                case 2:
                                    builder.setTitle(getResources().getString(R.string.no_taxis_found))
                                            .setMessage(getResources().getString(R.string.repeat_call_msg))
                                            .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    debug("clicked no repeat");
                                                }
                                            }).setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Answering yes starts a new wait for a taxi instead
                                            // of leaving the screen idle.
                                            change_to_waiting_taxi_mode();
                                        }
                                    }).setCancelable(false).create().show();
                                    break;
                            }
                            // The map is cleared and the default mode restored after the switch,
                            // so for case 2 this happens while the repeat dialog is still open.
                            map_2.clear();
                            restore_to_default_mode();
                            if (call_results_container.getVisibility() == View.VISIBLE) {
                                call_results_container.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public boolean onFailure(String description, String error, int status_code) {
                            Toast.makeText(getActivity(), getResources().getText(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                            // Shows the error toast, then returns whatever the base listener
                            // decides.
                            return super.onFailure(description, error, status_code);
                        }
                    });
        } else {
            // An empty string is sent when no client call id has been stored.
            String clientcallid = shared_preferences.getString("clientcallid", "");
            JSONObject json = new JSONObject();
            try {

                json.put("tp", "cc");
                json.put("calltype", "call");
                json.put("CallID", callid);
                // Token and client call id are URI-encoded before they go into the query string.
                json.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
                json.put("clientcallid", Uri.encode(clientcallid));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (json.toString() != null) {
                // The first '&' in the converted parameters becomes '?', so the string can be
                // appended directly after the base URL.
                String json_string = JsonParamsToString.convertToString(json).replaceFirst("&", "?");
                String url = String.format(Locale.US, "%s%s",
                        ServerSettingHandler.web_server_url(getActivity()), ServerSettingHandler.postfix_url(getActivity())) + json_string;
                // the query holds the user token, so only the base URL is logged
                debug("Cancel Call URL: " + url.substring(0, url.length() - json_string.length()));
                StringRequest request = new StringRequest(Request.Method.GET, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.i("Cancel Call", "Response from Cancel Call 2: " + response);
                                // Success is a plain substring test, so any reply containing "OK"
                                // anywhere counts as cancelled.
                                boolean is_server_respond_with_ok = response.contains("OK");
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                if (is_server_respond_with_ok) {
                                    switch (who_canceled) {
                                        case 0:
                                            debug("Call canceled by me");
                                            break;
                                        case 2:
                                            builder.setTitle(getResources().getString(R.string.no_taxis_found))
                                                    .setMessage(getResources().getString(R.string.repeat_call_msg))
                                                    .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            debug("clicked no repeat");
                                                        }
                                                    }).setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    change_to_waiting_taxi_mode();
                                                }
                                            }).setCancelable(false).create().show();
                                            break;
                                    }
                                    // Only a confirmed cancel clears the map and restores default
                                    // mode; a non-OK reply just logs.
                                    map_2.clear();
                                    restore_to_default_mode();
                                } else {
                                    debug("Couldn't cancel call " + call_id);
                                }
                                // The results panel is hidden on any reply, whether or not the
                                // cancel succeeded.
                                if (call_results_container.getVisibility() == View.VISIBLE) {
                                    call_results_container.setVisibility(View.GONE);
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("Cancel Call", "Error Response when Cancelling Call 3: " + error);
                        Toast.makeText(getActivity(), getResources().getText(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                    }
                });
                // The tag lets the queue cancel this request with cancelAll("cancel_call").
                request.setTag("cancel_call");
                queue_request.add(request);
            }
        }
    }

    /**
     * Static so it can run without this fragment; it cancels a single taxi from the current call
     * and reports the outcome in a dialog or toast on the given context.
     */
    public static void cancel_taxi(final Context context, final String call_id, final String comments, final String taxi_id, final String driver_id) {
        // With one result or fewer nothing is removed; otherwise only the first entry whose taxi
        // number matches taxi_id, ignoring case, is dropped. For example, with results "12" and
        // "34" and taxi_id "34", only "12" is left.
        if (call_results_array.size() > 1) {
            for (int i = 0; i < call_results_array.size(); i++) {
                if (call_results_array.get(i).getTaxi_no().equalsIgnoreCase(taxi_id)) {
                    call_results_array.remove(i);
                    break;
                }
            }
        }
        // The killed-call id and time are reset, but the driver id is stored, so the next launch
        // does not resume this call.
        CallUnexpectedKilled.save_killed_call_id(context, "");
        CallUnexpectedKilled.save_killed_time(context, 0L);
        CallUnexpectedKilled.save_killed_driver_id(context, driver_id);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        final String clientcallid = settings.getString("clientcallid", "");
        if (Service.isNewAPIAvailable(context)) {
            CancelRequest cancelRequest = new CancelRequest();
            cancelRequest.setComments(comments);
            // On this path both driver_id and call_id must parse as integers; a null or
            // non-numeric driver_id throws NumberFormatException.
            cancelRequest.setDriverID(Integer.parseInt(driver_id));
            cancelRequest.setCallId(Integer.parseInt(call_id));
            CallsHandler.sharedInstance(context)
                    .cancel(cancelRequest, new BaseServiceHandler.OnResultReadyListener<CancelResult.Cancel_Response>() {
                        @Override
                        public void onResultReady(CancelResult.Cancel_Response result, int status_code, int error_code) {
                            // The confirmation dialog is shown for any result the handler reports.
                            new AlertDialog.Builder(context).setTitle(context.getResources().getString(R.string.call_canceled))
                                    .setMessage(context.getString(R.string.call_canceled))
                                    .setNegativeButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    }).setCancelable(false).create().show();
                        }

                        @Override
                        public boolean onFailure(String description, String error, int status_code) {
                            Toast.makeText(context, context.getResources().getText(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                            return super.onFailure(description, error, status_code);
                        }
                    });
        } else {
            JSONObject json = new JSONObject();
            try {
                json.put("tp", "cc");
                json.put("calltype", "call");
                json.put("CallID", call_id);
                json.put("token", Uri.encode(UserProfileHandler.token(context)));
                json.put("clientcallid", Uri.encode(clientcallid));
                // A null driver_id sends driver_id 0 and leaves out taxi and comments; otherwise
                // all three are sent.
                if (driver_id != null) {
                    json.put("taxi", taxi_id);
                    json.put("comments", Uri.encode(comments));
                    json.put("driver_id", driver_id);
                } else {
                    json.put("driver_id", 0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (json.toString() != null) {
                // After '?' starts the query, spaces and newlines left in the string become %20,
                // so a multi-line comment does not break the URL.
                String json_string = JsonParamsToString.convertToString(json)
                        .replaceFirst("&", "?")
                        .replace(" ", "%20")
                        .replace("\n", "%20");

                String url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(context),
                        ServerSettingHandler.postfix_url(context)) + json_string;
                // the query holds the user token, so only the base URL is printed
                System.out.println("Cancel 2 Taxi URL: " + url.substring(0, url.length() - json_string.length()));
                StringRequest request = new StringRequest(Request.Method.GET, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.i("Cancel Call", "Response from Cancel Call: " + response);
                                boolean is_server_respond_with_ok = response.contains("OK");
                                // A reply containing "OK" shows the confirmation dialog; anything
                                // else shows a short toast and logs the call id.
                                if (is_server_respond_with_ok) {
                                    new AlertDialog.Builder(context).setTitle(context.getResources().getString(R.string.call_canceled))
                                            .setMessage(context.getString(R.string.call_canceled))
                                            .setNegativeButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                }
                                            }).setCancelable(false).create().show();
                                } else {
                                    Toast.makeText(context, context.getResources().getText(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                    debug("Couldn't cancel taxi " + call_id);
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("Cancel Call 5", "Error Response when Cancelling Call: " + error);
                        Toast.makeText(context, context.getResources().getText(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                    }
                });
                // Tagged separately from cancel_call so either kind of request can be cancelled on
                // its own.
                request.setTag("cancel_taxi");
                queue_request.add(request);
            }
        }
    }

    /**
     * Opens the full-screen message dialog through the fragment returned by getInstance(), whose
     * activity must exist when this runs.
     */
    public static void send_message_to_driver(String taxi_no, String call_id, String msgCateg) {
        Bundle args = new Bundle();
        args.putString("taxi_no", taxi_no);
        // With exactly one result, that result's taxi call id and driver id are used and the
        // call_id argument is ignored; otherwise call_id is passed with no driverID.
        if (call_results_array != null && call_results_array.size() == 1) {
            System.out.println("SEND FROM HERE");
            args.putString("taxi_call_id", call_results_array.get(0).getTaxi_call_id());
            args.putString("driverID", call_results_array.get(0).getDriver_id());
        } else {
            args.putString("taxi_call_id", call_id);
        }
        args.putString("msgCateg", msgCateg);
        FragmentTransaction ft = MapContainerFragment.getInstance().getActivity().getFragmentManager().beginTransaction();
        DialogFragment newFragment = new MessageToDriverDialogFragment();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        newFragment.setArguments(args);
        newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
        // commitAllowingStateLoss lets the dialog open even after the activity has saved its
        // state, at the cost of losing the transaction if that state is restored.
        ft.add(newFragment, "dialog").addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * Returns a copy of the drawable resource gResId with gText drawn in yellow near its centre,
     * for use as a marker icon.
     */
    public Bitmap drawTextToBitmap(Context gContext, int gResId, String gText) {
        Resources resources = gContext.getResources();
        float scale = resources.getDisplayMetrics().density;
        Bitmap bitmap = BitmapFactory.decodeResource(resources, gResId);
        android.graphics.Bitmap.Config bitmapConfig = bitmap.getConfig();
        // Decoded bitmaps can report a null config; ARGB_8888 is used then so the copy below still
        // works.
        if (bitmapConfig == null) {
            bitmapConfig = android.graphics.Bitmap.Config.ARGB_8888;
        }
        // Decoded resources are immutable, so a mutable copy is needed before a Canvas can draw on
        // it.
        bitmap = bitmap.copy(bitmapConfig, true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getResources().getColor(R.color.yellow));
        // The text size is 20 scaled by screen density; at density 2.0 that is 40 pixels.
        paint.setTextSize((int) (20 * scale));
        paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);
        Rect bounds = new Rect();
        paint.getTextBounds(gText, 0, gText.length(), bounds);
        // x centres the text horizontally and y is the baseline that centres it vertically. For a
        // 100x200 bitmap and text bounds of 40x30, x is 30 and y is 115.
        int x = (bitmap.getWidth() - bounds.width()) / 2;
        int y = (bitmap.getHeight() + bounds.height()) / 2;

        // The baseline is then moved 50 pixels lower, so the 115 in the example becomes 165 and
        // the text sits below the middle.
        y = y + 50;
        canvas.drawText(gText, x, y, paint);
        return bitmap;
    }

    /**
     * Shows the GPS prompt only when the GPS provider is off; when it is on, nothing is changed,
     * including gpsEnabled.
     */
    private void check_gps_enabled_or_not() {
        manager = (LocationManager) getActivity().getSystemService( getActivity().LOCATION_SERVICE );
        if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
            buildAlertMessageNoGps();
        }
    }

    private void buildAlertMessageNoGps() {
        // Marked false before the dialog is shown; none of the code shown here sets it back to
        // true.
        gpsEnabled = false;
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View custom_alert_view = getActivity().getLayoutInflater().inflate(R.layout.custom_alert_standard, null);
        builder.setView(custom_alert_view);
        TextView title = (TextView) custom_alert_view.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.alert));
        TextView msg = (TextView) custom_alert_view.findViewById(R.id.msg);
        msg.setText(getActivity().getString(R.string.disabled_gps));
        Button negativeButton = (Button) custom_alert_view.findViewById(R.id.cancelTaxiNegativeButton);
        Button positiveButton = (Button) custom_alert_view.findViewById(R.id.cancelTaxiPositiveButton);
        positiveButton.setText(getActivity().getString(R.string.yes));
        negativeButton.setText(getActivity().getString(R.string.no));
        // The dialog is created before the listeners are attached because they dismiss it through
        // this field.
        alertGPS = builder.create();
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertGPS.dismiss();
            }
        });
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Yes opens the system location settings and then closes the prompt; No only
                // closes it.
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                alertGPS.dismiss();
            }
        });
        alertGPS.show();
    }

    // ray casting test: toggles on every polygon edge crossed by the point's ray
    Boolean PointInPolygon(LatLng point, PolygonWrapper poly) {

        // A missing polygon means the point is treated as outside.
        if (poly == null) {
            debug("nearby_polygon null");
            return false;
        }
        int i, j, nvert;
        Boolean c = false;
        List<LatLng> polyPoints = poly.getPoints();
        nvert = polyPoints.size();
        // j always trails i by one vertex, starting at the last, so each edge, including the one
        // that closes the ring, is tested once. An empty point list skips the loop and returns
        // false.
        for (i = 0, j = nvert - 1; i < nvert; j = i++) {
            // The first test is true only when the edge spans the point's latitude, so the
            // division below never has a zero denominator. The second test checks whether the
            // edge's longitude at that latitude lies at or beyond the point's longitude. For the
            // square (0,0),(0,1),(1,1),(1,0) and the point (0.5,0.5), only edge (1,1)-(0,1)
            // crosses at longitude 1, which is at or beyond 0.5. That single toggle returns true.
            if (((polyPoints.get(i).latitude >= point.latitude) != (polyPoints.get(j).latitude >= point.latitude))
                    && (point.longitude <= (polyPoints.get(j).longitude - polyPoints.get(i).longitude) * (point.latitude - polyPoints.get(i).latitude) / (polyPoints.get(j).latitude - polyPoints.get(i).latitude) + polyPoints.get(i).longitude)) {
                c = !c;
            }
        }
        return c;
    }

    /**
     * Called on camera moves; it updates the vehicle-type flags at once and reverse-geocodes the
     * new centre only after 750 ms without another move.
     */
    public void new_update_address_text_after_delay(final CameraPositionWrapper position) {
        boolean is_point_in_polygon = PointInPolygon(position.getTarget(), nearby_polygon);
        if(mapContainerPickupAddressLocationSearchView.getVisibility() == View.VISIBLE){

            // Outside the nearby polygon the chosen car type is dropped; in both cases vehicle
            // types are marked to be fetched again.
            if (!is_point_in_polygon) {
                selected_car_type = "";
                get_vehtypes = true;
            } else {
                get_vehtypes = true;
            }
        }
        // Any earlier geocode or pending timer is cancelled first, so a rapid series of moves
        // produces one lookup for the last position.
        if (geocodeMarkerTask != null) {
            geocodeMarkerTask.cancel(true);
        }
        if (geocodeTimer != null) {
            geocodeTimer.cancel();
            geocodeTimer.purge();
        }
        if (marker_for_est_time_info != null) {
            // The estimated-time marker is removed on every move rather than being left at the old
            // spot.
            marker_for_est_time_info.remove();
        }

        geocodeTimer = new Timer();
        geocodeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The Timer fires on a background thread, so the task is created and started on
                // the UI thread, as AsyncTask requires.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        geocodeMarkerTask = new geocodeMarker();
                        geocodeMarkerTask.execute(position.getTarget());
                    }
                });
            }
        }, 750L);
    }

    /**
     * Writes name, address and coordinates into fav and saves it as a new or edited favourite; v
     * stays disabled until a save callback re-enables it.
     */
    private void savingNewFav(final Favorite[] favorites, final Favorite fav, boolean isNew, final View v, LatLng coor, String name, String address, EditText editText) {
        // The duplicate check applies only to new favourites: a description matching another
        // favourite's, ignoring case and with a different id, flags editText and stops before fav
        // is changed.
        for (final Favorite item : favorites) {
            if (isNew && name.equalsIgnoreCase(item.getDescription()) && item.getId() != fav.getId()) {
                editText.setError(getString(R.string.invalid_favorite_name_already_exists));
                return;
            }
        }
        // Disabling the trigger view blocks repeat saves while a request is pending.
        v.setEnabled(false);
        fav.setAddress(address);
        fav.setDescription(name);
        fav.setLatitude(coor.latitude);
        fav.setLongitude(coor.longitude);
        // Used only by the legacy FavoritesHandler path; every callback posts to the fragment's
        // view so UI changes run on the main thread.
        BaseServiceHandler.OnResultsReadyListener<Favorite> OnSaveFavListener = new BaseServiceHandler.OnResultsReadyListener<Favorite>() {
            @Override
            public void onResultsReady(Favorite[] result) {
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(true);
                        Toast.makeText(getActivity(), R.string.favorites_updated, Toast.LENGTH_LONG).show();
                        // After a save the drawer is unlocked, the editor is closed and the
                        // favourites list is shown again.
                        NavigationDrawerFragment.lock_unlock(0);
                        toggleFavorites(false);
                        showFavorites();
                    }
                });
            }

            @Override
            public boolean onFailure(String description, String error) {
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(true);
                    }
                });
                // Only re-enables the view and reports the failure as not handled.
                return false;
            }
        };
        if (Service.isNewAPIAvailable(getActivity())) {
            POI newPOI;
            // A new favourite is wrapped without an id; an edit passes fav's id so the existing
            // entry is updated.
            if (isNew) {
                newPOI = new POI(fav);
            } else {
                newPOI = new POI(fav, fav.getId());
            }
            PoisHandler.sharedInstance(getActivity())
                    .set(newPOI, new BaseServiceHandler.OnResultReadyListener<UpdateResult.UpdateResponse>() {
                        @Override
                        public void onResultReady(UpdateResult.UpdateResponse updateResponse, int status_code, int error_code) {
                            getView().post(new Runnable() {
                                @Override
                                public void run() {
                                    v.setEnabled(true);
                                    Toast.makeText(getActivity(), R.string.favorites_updated, Toast.LENGTH_LONG).show();
                                    NavigationDrawerFragment.lock_unlock(0);
                                    toggleFavorites(false);
                                    showFavorites();
                                }
                            });
                        }

                        @Override
                        public boolean onFailure(String description, String error, int status_code) {
                            getView().post(new Runnable() {
                                @Override
                                public void run() {
                                    v.setEnabled(true);
                                }
                            });
                            // The view is re-enabled, then the base listener's return value is
                            // used.
                            return super.onFailure(description, error, status_code);
                        }
                    });
        } else {

            // The legacy path sends the user token with the favourite, creating it or editing it
            // according to isNew.
            if (isNew) {
                FavoritesHandler.sharedInstance().createFavorite(UserProfileHandler.token(getActivity()), fav, true, OnSaveFavListener);
            } else {
                FavoritesHandler.sharedInstance().editFavorite(UserProfileHandler.token(getActivity()), fav, OnSaveFavListener);
            }
        }
    }
}
