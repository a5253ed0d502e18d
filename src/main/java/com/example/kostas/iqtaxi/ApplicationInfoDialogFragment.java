/*
 * Builds a centered, title-less dialog that shows the installed app version and a web page for the
 * app's about section. onCreateDialog first prepares the window and its fade animation.
 * onCreateView then fills the inflated layout, sets up the close button and picks a language code
 * from the device locale. It loads an about URL whose host depends on the server settings. After
 * the first load, link taps in the page are handed to other apps instead of the web view.
 */
package com.example.kostas.iqtaxi;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import definitions.ServerSettingHandler;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog showing the app version and the about page in a web view.
 */
public class ApplicationInfoDialogFragment extends DialogFragment {

    @Override
    public void onStart() {
        super.onStart();

        // safety check
        if (getDialog() == null)
            return;

    }
    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the window is re-centered each time the dialog returns to the
        // foreground; this assumes the fragment is shown as a dialog, since getDialog() is
        // dereferenced without a check.
        getDialog().getWindow().setGravity(Gravity.CENTER);

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A transparent window background lets only the inflated layout's own background show.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Window features must be requested before content is set, or the call throws;
        // onCreateView runs before the fragment's view becomes the dialog content.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);

        View v = inflater.inflate(R.layout.dialog_fragment_app_info, container, false);

        // set full app name
        PackageInfo pInfo = null;
        try {
            // Flags 0 fetch only basic package data, which includes versionName; if the lookup
            // fails, the name view keeps whatever text the layout gives it.
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            TextView tv_app_name = (TextView) v.findViewById(R.id.app_info_full_name_version);
            tv_app_name.setText(getString(R.string.app_info_full_name_version, pInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // set listener for the close button
        Button closeBtn = (Button) v.findViewById(R.id.app_information_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        // set up the web view
        WebView myWebView = (WebView) v.findViewById(R.id.app_info_web_view);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.setClickable(true);
        myWebView.setFocusableInTouchMode(true);
        myWebView.setHorizontalScrollBarEnabled(false);
        // Passing true also clears disk-cached files, so the about page is fetched from the
        // network rather than served from cache.
        myWebView.clearCache(true);

        // set the local specific about link
        JSONObject locales = new JSONObject();
        try {
            locales.put("en", "en_US");
            locales.put("el", "el_GR");
            locales.put("tr", "tr_TR");
            locales.put("de", "de_DE");
            locales.put("es", "es_ES");
            locales.put("bg", "bg_BG");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String appLanguage; // the language to be used with the url
        // before API 21 the raw locale string is used; from API 21 on it is mapped
        // through the table above, falling back to the raw locale string
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Locale current = getResources().getConfiguration().locale;
            Log.i("RideHub", "current language: " + current.toString());
            appLanguage = current.toString();
        } else {
            try {
                // The lookup key is the full locale string, so a bare "de" maps to "de_DE", while
                // "de_AT" or "fr_FR" is not a key, throws, and falls through to the raw string
                // below.
                appLanguage = locales.getString(getResources().getConfiguration().locale.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                appLanguage = getResources().getConfiguration().locale.toString();
            }
            Log.i("RideHub", "current language: " + appLanguage);
        }


        String currentWebServerURL = ServerSettingHandler.web_server_url(getActivity());
        String currentPostFixURL = ServerSettingHandler.postfix_url(getActivity());
        // The server URL and postfix are joined only to test which host family is configured.
        String appSpecificAboutLocation = String.format(Locale.US,"%s%s", currentWebServerURL, currentPostFixURL);
        String aboutFolderName = getString(R.string.about_folder_name);
        String aboutPageURL;
        // If the joined URL contains the EU host, the EU about page is used; any other setting,
        // including an empty one, falls to the default host.
        if (appSpecificAboutLocation.contains("ridehub-eu.example")) {
            // The folder name comes from a string resource and the language goes into the lang
            // query parameter, e.g. folder "X" with "de_DE" gives
            // ".../Customer/X/about/index.aspx?lang=de_DE".
            aboutPageURL = String.format(Locale.US,"http://ridehub-eu.example/Customer/" + aboutFolderName + "/about/index.aspx?lang=%s", appLanguage);
            Log.i("RideHub", "eu");
        } else {
            aboutPageURL = String.format(Locale.US,"http://ridehub.example/Customer/" + aboutFolderName + "/about/index.aspx?lang=%s", appLanguage);
            Log.i("RideHub", "com");
        }
        Log.i("RideHub", aboutPageURL);

        // render the web view in software
        myWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        myWebView.loadUrl(aboutPageURL);
        myWebView.setWebViewClient(new WebViewClient(){


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // open every link outside the dialog
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Each link the page navigates to is sent to an external viewer; if no app can
                // handle it, the error is only logged and nothing opens.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                // Returning true stops the web view from loading the link itself, so the dialog
                // keeps showing the about page.
                return true;
            }


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.i("RideHub","started loading");
            }

            // Lacks the annotation but still overrides the client callback; like onPageStarted it
            // only logs.
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.i("RideHub", "finished loading");
            }
        });


        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // request a window without the title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // apply the fade in/out animation
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_fade_in_out_animation;

        return dialog;
    }
}
