/*
 * Shows a tutorial page from the server in a WebView inside a title-less dialog with a Cancel
 * button. onCreateView builds the page address from the stored tutorial base URL and the user's
 * language, then loads it. Once the WebView has been measured with a height, its width is set to a
 * fixed ratio of that height. Links tapped inside the page are passed to whichever app handles the
 * URL instead of loading in place.
 */
package com.example.kostas.iqtaxi;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

public class PresentationDialogFragment extends DialogFragment {
    View rootView;
    SharedPreferences shared_preferences;

    String hour_str, minutes_str, day_str, month_str, year_str;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        shared_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        rootView = inflater.inflate(R.layout.dialog_fragment_presentation, container, false);

        Button cancel_button = (Button)rootView.findViewById(R.id.presentation_cancel_button);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("IQTaxi", "Cancel Clicked");
                dismiss();
            }
        });

        WebView app_info_webview = (WebView)rootView.findViewById(R.id.presentation_web_view);

        app_info_webview.getSettings().setJavaScriptEnabled(true);
        app_info_webview.setClickable(true);
        app_info_webview.setFocusableInTouchMode(true);
        app_info_webview.setHorizontalScrollBarEnabled(false);
        app_info_webview.clearCache(true);

        //We load the web view with customer info
        String info_url = ServerSettingHandler.customer_tutorial_url(getActivity())+"index.aspx";
        // index.aspx is appended with no separator, so the stored base must end with one. Worked
        // example: a base ending in a slash and language en give that base followed by
        // index.aspx?lang=en.
        info_url += "?lang=" + UserProfileHandler.user_language(getActivity());
        Log.i("IQTaxi","info_url: "+info_url);
        app_info_webview.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        app_info_webview.loadUrl(info_url);

        // Sizes are not known yet in onCreateView, so the size is set just before a draw, once the
        // WebView has been measured.
        app_info_webview.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                int height = app_info_webview.getMeasuredHeight();
                int _width = 0;
                if (height!=0 ){
                    // Removed on the first non-zero height, so the size is set once and later
                    // layout passes do not change it again.
                    app_info_webview.getViewTreeObserver().removeOnPreDrawListener( this );
                    ViewGroup.LayoutParams layoutParams = app_info_webview.getLayoutParams();
                    //width is 0.512 of the measured height
                    _width = layoutParams.width = (int) (0.512*height);
                    layoutParams.height=height;
                    app_info_webview.setLayoutParams(layoutParams);
                    Log.i("IQTaxi","width : "+_width+" height : "+height);
                }
                // Returning false cancels the current draw pass, including passes where the height
                // is still 0, so the next pass uses the new layout parameters.
                return false;
            }
        });


        app_info_webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //without this all links are opened on the internal browser
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Returning true stops the WebView from loading the URL itself; the first page
                // loaded through loadUrl is not routed here.
                startActivity(intent);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.i("IQTaxi","started loading");

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.i("IQTaxi","finished loading");
            }
        });






        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // request a window without the title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The title feature above is requested before the fragment attaches its content view,
        // which Android requires; the animation style goes on the window attributes.
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_up_down_animation;
        return dialog;
    }



}
