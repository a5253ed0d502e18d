package com.example.kostas.iqtaxi;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import definitions.LanguageHandler;
import definitions.UserProfileHandler;

import gcm.GCM;

import misc.GeocodingUtils;

/**
 * The launcher: the side bar and the map screen, or the login screen while no user is signed in.
 * Every notification of the app reopens it; a signed-in start skips the login (autologin).
 */
public class MapActivity extends Activity implements GCM.GCMDelegate {

    /** True while the activity is in the foreground. */
    public static boolean active = false;
    /** The latest MapActivity, for code that runs without one at hand. */
    public static Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;

        LanguageHandler.Init(this);
        LanguageHandler.sharedInstance(this).changeAppLanguage(savedInstanceState);

        setContentView(R.layout.activity_map);

        GeocodingUtils.Init(this);
        GCM.Init(getString(R.string.gcm_sender_id), this, this);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.navigation_drawer, new NavigationDrawerFragment(), "navigation_drawer_fragment")
                    .commit();

            if (UserProfileHandler.autologin(this) && UserProfileHandler.user_profile(this) != null) {
                open_map(getIntent().getStringExtra("change_to_wait"));
                handle_push_intent(getIntent());
            } else {
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, new LogInFragment(), "login_fragment")
                        .commit();
            }
        }
    }

    /**
     * Puts a new map screen in the container; change "yes" starts it waiting for the taxis of the
     * call just placed (a repeated call from the calls list).
     */
    public void open_map(String change) {
        MapContainerFragment map_container_fragment = new MapContainerFragment();
        if (change != null) {
            Bundle args = new Bundle();
            args.putString("change", change);
            map_container_fragment.setArguments(args);
        }
        getFragmentManager().beginTransaction()
                .replace(R.id.container, map_container_fragment, "map_container_fragment")
                .commit();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (getFragmentManager().findFragmentByTag("map_container_fragment") == null)
            return;
        if (intent.hasExtra("change_to_wait"))
            open_map(intent.getStringExtra("change_to_wait"));
        handle_push_intent(intent);
    }

    /** A tapped notification: a message is shown in the app, a campaign opens the campaigns list. */
    private void handle_push_intent(Intent intent) {
        if ("push_notification".equals(intent.getType()) && intent.getBundleExtra("push_extras") != null) {
            show_incoming_message(this, intent.getBundleExtra("push_extras"));
        } else if ("campaigns_list".equals(intent.getType())) {
            CampaignsListDialogFragment campaignsListDialogFragment = new CampaignsListDialogFragment();
            campaignsListDialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
            campaignsListDialogFragment.show(getFragmentManager(), "campaigns_list_dialog_fragment");
        }
    }

    /**
     * Shows a pushed message (the extras of the push) in a dialog; it may be called from any
     * thread.
     */
    public static void show_incoming_message(final Activity activity, final Bundle extras) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IncomingMessageDialogFragment incomingMessageDialogFragment = new IncomingMessageDialogFragment();
                incomingMessageDialogFragment.setArguments(extras);
                incomingMessageDialogFragment.show(activity.getFragmentManager(), "incoming_message_dialog_fragment");
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        activity = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        active = false;
    }

    @Override
    public void onBackPressed() {
        // An open side bar closes first.
        if (NavigationDrawerFragment.getInstance() != null && NavigationDrawerFragment.getInstance().isOpen()) {
            NavigationDrawerFragment.change_visibility_side_bar();
            return;
        }
        super.onBackPressed();
    }

    /*************** GCM.GCMDelegate ***************/
    @Override
    public void CGMRegistrationCompleted(String regid) {
        UserProfileHandler.save_gcm_id(getGCMContext(), regid);
    }

    @Override
    public void GCMRegistationFailed(String message) {
        Log.i("GCM", "Registration failed: " + message);
    }

    @Override
    public Context getGCMContext() {
        return getApplicationContext();
    }
}
