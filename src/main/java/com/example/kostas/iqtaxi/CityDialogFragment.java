package com.example.kostas.iqtaxi;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import objects.City;

/**
 * Creates a DialogFragment to display the city's contact page.
 */
public class CityDialogFragment extends DialogFragment {

    /**
     * Bundle key for the serialized City; newInstance and onCreateView must use the same key.
     */
    private static final String CITY_KEY = "city_key";
    private City mCity;

    public CityDialogFragment() {
        // Required empty public constructor
    }

    /**
     * In case we need to send arguments to the fragment on creation, we should use a method in order to have fragment recreation work
     * @param city the city object which is clicked
     * @return an instance of the fragment along with a bundle that has our city
     */
    public static CityDialogFragment newInstance(City city){
        CityDialogFragment fragment = new CityDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(CITY_KEY, city);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Assumes the fragment was built by newInstance; without the arguments this throws.
        mCity = (City) getArguments().getSerializable(CITY_KEY);
        Log.i("IQTaxi", "contact url: " + mCity.getContact_url());

        View v = inflater.inflate(R.layout.dialog_fragment_city, container, false);

        //Initialize views first
        TextView mTitleCity = (TextView) v.findViewById(R.id.city_title);
        mTitleCity.setText(mCity.getName());

        ImageView mBackArrow = (ImageView) v.findViewById(R.id.back_button);
        mBackArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        //Create a webview to view its contact url
        WebView mContactUrlCity = (WebView) v.findViewById(R.id.city_webview);
        mContactUrlCity.getSettings().setJavaScriptEnabled( true );
        mContactUrlCity.setClickable(true);
        mContactUrlCity.setFocusableInTouchMode(true);
        mContactUrlCity.setHorizontalScrollBarEnabled(false);
        mContactUrlCity.clearCache(true);

        String url = mCity.getContact_url();

        // This client is replaced by the one set below, so only the later one takes effect.
        mContactUrlCity.setWebViewClient(new WebViewClient());

        // Software rendering for this view only.
        mContactUrlCity.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        mContactUrlCity.setWebChromeClient(new WebChromeClient());

        mContactUrlCity.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //showing the link to the new interface
                view.loadUrl(url);
                // Returning true after loading the URL ourselves keeps every link inside this
                // WebView instead of opening a browser.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // indicate that it started loading the web
                Log.i("IQTaxi", "started loading");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // indicate that it finished loading the web
                Log.i("IQTaxi", "finished loading");
            }
        });

        // Loaded after the clients are set so the first page already goes through the override.
        mContactUrlCity.loadUrl(url);

        // if we are in API 17 or higher and the current layout direction is  RTL
        // rotate arrows to be correct RTL.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1
                && getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            // Left to Right -- reverse as it is RTL
            mBackArrow.setScaleX(-1);

        }

        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Must be requested before the dialog's content is set, which is why it sits here and not
        // in onCreateView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // set the animation for from right to left on LTR languages and for from left to right on RTL languages
        // for API 17 and later only.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1
                && getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            // Left to Right -- reverse as it is RTL
            dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_right_left_animation;

        } else {
            // Right to Left, as it is LTR
            dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_left_right_animation;
        }

        return dialog;
    }

    @Override
    public void onDismiss (DialogInterface dialog) {
        super.onDismiss(dialog);
        Log.i("IQTaxi", "dismissing");

    }

}
