/*
 * Builds the side bar as a hidden overlay whose entries open the calls list, payment cards,
 * account, settings, contact, about, tutorial and campaigns screens, and lists the saved cities
 * and the passenger's favourite places. The latest instance sits in a static field so that static
 * calls from other screens, such as change_visibility_side_bar and lock_unlock, reach the live
 * view. Each open re-reads the server settings and reloads both lists. The add entry and the
 * favourite rows reach the map screen only through local broadcasts that carry a Favorite under
 * "favoriteKey".
 */
package com.example.kostas.iqtaxi;

import PelteVex.Handlers.PoisHandler;
import PelteVex.Models.POIs.POIResults;
import PelteVex.Service;

import ZalnoRia.Models.PaymentInfoUrl;
import ZalnoRia.ZalnoRiaHandler;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.kostas.iqtaxi.Payments.PaymentsWebView;
import com.google.android.gms.maps.model.LatLng;

import definitions.CitiesHandler;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import misc.BaseServiceHandler;
import misc.FavoritesHandler;

import objects.City;
import objects.Favorite;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The side bar over the map: the screens only it opens, the cities and the favourite places. It
 * opens and closes through change_visibility_side_bar; while locked (during a call or while a
 * favourite is edited) it stays closed. The map screen registers its receivers through it, with
 * the app's LocalBroadcastManager, since their senders broadcast locally.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Set in onCreate, so it always points at the most recently created side bar; a recreated
     * activity's new fragment replaces it.
     */
    private static NavigationDrawerFragment _instance;
    /**
     * Static, so a lock set from another screen survives a recreated fragment and still applies to
     * it.
     */
    private static boolean locked = false;
    /** The last map position, degrees x 1e6; new favourite places are made there. */
    private static int last_lat = 0, last_lng = 0;

    /**
     * The application context outlives the activity, and the click listeners below send their
     * broadcasts with it; it is only set in onCreate.
     */
    private Context app_context;
    private View side_bar;

    public NavigationDrawerFragment() {
    }

    public static NavigationDrawerFragment getInstance() {
        return _instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _instance = this;
        app_context = getActivity().getApplicationContext();
    }

    /**
     * Receivers registered here hear only broadcasts sent through the same LocalBroadcastManager,
     * such as the create and edit favourite intents below.
     */
    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(app_context).registerReceiver(receiver, filter);
    }

    /** Opens the side bar, or closes it when it is open; a locked side bar doesn't open. */
    public static void change_visibility_side_bar() {
        // Before onCreateView has run there is no view to show, so the call is ignored.
        if (_instance == null || _instance.side_bar == null)
            return;
        // Only opening checks the lock; an open side bar can always be closed.
        if (_instance.isOpen())
            _instance.close();
        else if (!locked)
            _instance.open();
    }

    /** 1 locks the side bar closed, 0 unlocks it. */
    public static void lock_unlock(int lock) {
        // Any value other than 1 unlocks; for example 2 acts like 0.
        locked = lock == 1;
        // Locking also closes an open side bar at once, so it can't stay over the map during a
        // call.
        if (locked && _instance != null && _instance.isOpen())
            _instance.close();
    }

    /**
     * The map screen passes degrees times 1e6; for example 37983810 and 23727539 become 37.98381
     * and 23.727539 when a favourite is made.
     */
    public static void setLastLatLng(int lat, int lng) {
        last_lat = lat;
        last_lng = lng;
    }

    /**
     * Open means the inflated view is visible; with no view yet it reports closed, which
     * MapActivity's back handling relies on.
     */
    public boolean isOpen() {
        return side_bar != null && side_bar.getVisibility() == View.VISIBLE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        side_bar = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        // Starts hidden, so the side bar stays closed until open runs.
        side_bar.setVisibility(View.GONE);

        // A tap on the side_bar_outside view closes the side bar without opening anything.
        side_bar.findViewById(R.id.side_bar_outside).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        side_bar.findViewById(R.id.side_bar_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), CallsActivity.class));
            }
        });

        side_bar.findViewById(R.id.side_bar_payment_cards).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The payments page address is fetched fresh on each tap, with the app's server
                // and group ids; the dialog appears only when the answer arrives.
                ZalnoRiaHandler.getPaymentsUrl(getActivity(), getString(R.string.server_id), getString(R.string.group_id)).enqueue(new Callback<PaymentInfoUrl>() {
                    @Override
                    public void onResponse(Call<PaymentInfoUrl> call, Response<PaymentInfoUrl> response) {
                        // A missing body or any nonzero resultCode counts as failure, and nothing
                        // is opened.
                        if (response.body() == null || response.body().getResultCode() != 0) {
                            Toast.makeText(getActivity(), R.string.something_went_wrong, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The address goes into a static field of PaymentsWebView, so it has to be
                        // set before the dialog is shown.
                        PaymentsWebView.paymentsURL = response.body().getPaymentsURL();
                        PaymentsWebView fragment = new PaymentsWebView();
                        fragment.setPerformPayment(false, 0, 0, null);
                        fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                        fragment.show(getFragmentManager(), "presentation_dialog_fragment");
                    }

                    @Override
                    public void onFailure(Call<PaymentInfoUrl> call, Throwable t) {
                        Toast.makeText(getActivity(), R.string.something_went_wrong, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        side_bar.findViewById(R.id.side_bar_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_in_container(new AccountFragment());
            }
        });

        side_bar.findViewById(R.id.side_bar_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_in_container(new SettingsFragment());
            }
        });

        side_bar.findViewById(R.id.side_bar_contact_us).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_in_container(new ContactUsFragment());
            }
        });

        side_bar.findViewById(R.id.side_bar_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ApplicationInfoDialogFragment().show(getFragmentManager(), "application_info_dialog_fragment");
            }
        });

        side_bar.findViewById(R.id.side_bar_tutorial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PresentationDialogFragment().show(getFragmentManager(), "presentation_dialog_fragment");
            }
        });

        side_bar.findViewById(R.id.side_bar_campaigns).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CampaignsListDialogFragment campaignsListDialogFragment = new CampaignsListDialogFragment();
                campaignsListDialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                campaignsListDialogFragment.show(getFragmentManager(), "campaigns_list_dialog_fragment");
            }
        });

        side_bar.findViewById(R.id.side_bar_add_favorite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new place goes at the last position passed to setLastLatLng, each stored
                // integer divided by 1e6; before any call that position is 0, 0.
                Favorite favorite = new Favorite(new LatLng(last_lat / 1e6, last_lng / 1e6), Favorite.FavoriteType.GENERAL);
                Intent intent = new Intent("gr.iqtaxi.client.CREATE_FAVORITE_ACTION");
                intent.putExtra("favoriteKey", favorite);
                // Sent locally; a receiver registered through registerReceiver for this action
                // handles it, and with none registered nothing happens.
                LocalBroadcastManager.getInstance(app_context).sendBroadcast(intent);
            }
        });

        return side_bar;
    }

    private void open() {
        // What the side bar offers depends on the server's settings of the signed-in user.
        side_bar.findViewById(R.id.side_bar_payment_cards).setVisibility(ServerSettingHandler.paymentEnabled(getActivity()) ? View.VISIBLE : View.GONE);
        side_bar.findViewById(R.id.side_bar_campaigns).setVisibility(ServerSettingHandler.campaignsEnabled(getActivity()) ? View.VISIBLE : View.GONE);
        side_bar.findViewById(R.id.side_bar_cities).setVisibility(ServerSettingHandler.citiesEnabled(getActivity()) ? View.VISIBLE : View.GONE);
        // show_cities reads the visibility set just above, so the order matters: called earlier,
        // it would use the setting from the previous open.
        show_cities();
        // Favourites load asynchronously, so the rows from the last load stay until the answer
        // replaces them.
        load_favorites();
        side_bar.setVisibility(View.VISIBLE);
    }

    private void close() {
        side_bar.setVisibility(View.GONE);
    }

    /** Account, settings and contact us take the map's place until back is pressed. */
    private void show_in_container(Fragment fragment) {
        // Closes first, so the new screen isn't covered by the side bar.
        close();
        // Added to the back stack, so back pops the screen and the map returns instead of the
        // activity finishing.
        getFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }

    /** The cities saved by the map screen; a tap shows the city's contact page. */
    private void show_cities() {
        LinearLayout list = (LinearLayout) side_bar.findViewById(R.id.side_bar_cities_list);
        // Cleared before the checks below, so a hidden or missing city list doesn't keep rows from
        // an earlier open.
        list.removeAllViews();
        JSONArray cities = CitiesHandler.cities_jArray(getActivity());
        // With no saved cities, or with cities turned off in the server settings, the list stays
        // empty.
        if (cities == null || side_bar.findViewById(R.id.side_bar_cities).getVisibility() != View.VISIBLE)
            return;
        for (int i = 0; i < cities.length(); i++) {
            JSONObject item = cities.optJSONObject(i);
            // Entries that aren't JSON objects are skipped.
            if (item == null)
                continue;
            // Absent keys become empty strings or false through the opt methods; the remaining
            // constructor slots get null and 0.
            final City city = new City(item.optString("id"), item.optString("name"), null, null,
                    item.optBoolean("support_sms"), item.optBoolean("support_internet"), item.optString("contact_us_url"), 0);
            TextView row = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.side_bar_list_item, list, false);
            row.setText(city.getName());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CityDialogFragment.newInstance(city).show(getFragmentManager(), "city_dialog_fragment");
                }
            });
            list.addView(row);
        }
    }

    /** The passenger's favourite places from the server; a tap edits one on the map. */
    private void load_favorites() {
        // Service.isNewAPIAvailable chooses which back end holds the favourites; both paths end in
        // show_favorites.
        if (Service.isNewAPIAvailable(getActivity())) {
            PoisHandler.sharedInstance(getActivity()).get(new BaseServiceHandler.OnResultReadyListener<POIResults.POI_Response>() {
                @Override
                public void onResultReady(POIResults.POI_Response result, int statusCode, int errorCode) {
                    // A null result clears the list and shows no rows.
                    show_favorites(result == null ? null : result.getFav());
                }
            });
        } else {
            FavoritesHandler.sharedInstance().favorites(UserProfileHandler.token(getActivity()), new BaseServiceHandler.OnResultsReadyListener<Favorite>() {
                @Override
                public void onResultsReady(Favorite[] results) {
                    show_favorites(results);
                }
            });
        }
    }

    private void show_favorites(Favorite[] favorites) {
        LinearLayout list = (LinearLayout) side_bar.findViewById(R.id.side_bar_favorites_list);
        // Cleared on every load, so reopening doesn't add the same rows twice.
        list.removeAllViews();
        if (favorites == null)
            return;
        for (final Favorite favorite : favorites) {
            TextView row = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.side_bar_list_item, list, false);
            row.setText(favorite.getDescription());
            // The row's left icon comes from the favourite's type.
            row.setCompoundDrawablesWithIntrinsicBounds(favorite.getType().getDrawable(), 0, 0, 0);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped Favorite goes under the same "favoriteKey" as the create intent,
                    // so only the action name tells the two broadcasts apart.
                    Intent intent = new Intent("gr.iqtaxi.client.EDIT_FAVORITE_ACTION");
                    intent.putExtra("favoriteKey", favorite);
                    LocalBroadcastManager.getInstance(app_context).sendBroadcast(intent);
                }
            });
            list.addView(row);
        }
    }
}
