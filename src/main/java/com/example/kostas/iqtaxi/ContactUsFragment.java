/*
 * Builds the contact screen from public information provided by the server: three ListViews for
 * phones, websites and emails, and a WebView whose HTML is chosen by the user's saved language.
 * Each list is filled the same way: the JSONArray from ServerSettingHandler is copied into
 * strings, and only a non-empty result gets a ContactUsAdapter and a height fixed to row height
 * times item count. The WebView then loads the localized HTML and asks its parent not to intercept
 * its touches.
 */
package com.example.kostas.iqtaxi;

import Adapters.ContactUsAdapter;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ContactUsFragment extends Fragment{

    public ContactUsFragment()
    {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_contact_us, container, false);

        // Type 0 is passed to every ServerSettingHandler call. PHONE_LIST and WEBSITE_LIST, and
        // the literal 3 for emails, are the list codes handed to ContactUsAdapter.
        Integer CHOOSE_PUBLIC_INFORMATION_TYPE_IN_SERVER = 0;
        Integer PHONE_LIST = 1;
        Integer WEBSITE_LIST = 2;

        //SET THE PHONE ListView
        ListView listContactUsPhones = (ListView) v.findViewById(R.id.contact_us_phone_list);
        JSONArray contactUsPhones = ServerSettingHandler.publicInfo_phones(getActivity(), CHOOSE_PUBLIC_INFORMATION_TYPE_IN_SERVER);

        ArrayList<String> phones = new ArrayList<>();
        // A null array and an empty one both leave phones empty, so the list gets no adapter and
        // keeps its layout height. An element that throws JSONException is skipped, and the loop
        // goes on.
        if (contactUsPhones != null) {
            int len = contactUsPhones.length();
            for (int i = 0; i < len; i++) {
                try {
                    phones.add(contactUsPhones.get(i).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!phones.isEmpty()) {
            //create the adapter to show in the listView the phones
            Log.i("IQTaxi", "phones list: " + phones);
            ContactUsAdapter arrayAdapterPhones = new ContactUsAdapter(getActivity(), R.layout.contact_us_row, phones, PHONE_LIST);
            listContactUsPhones.setAdapter(arrayAdapterPhones);

            //Get the height of the row
            View listRow = inflater.inflate(R.layout.contact_us_row, container, false);
            // The row is inflated against container without being attached, so its layout params
            // carry the row layout's declared height. This gives a usable pixel value only if the
            // row layout declares a fixed height.
            ViewGroup.LayoutParams rowParams = listRow.getLayoutParams();
            Log.i("row height", String.valueOf(rowParams.height));

            //now change the listView's height according to the number and taller of rows you want
            ViewGroup.LayoutParams listViewParams = listContactUsPhones.getLayoutParams();
            // The list is sized to hold every row: 3 phones with a 120 px row give 360 px, so all
            // entries show without the ListView scrolling on its own.
            listViewParams.height = rowParams.height * phones.size();
            listContactUsPhones.setLayoutParams(listViewParams);
            listContactUsPhones.requestLayout();
        }

        //SET THE WEBSITE ListView
        ListView listContactUsWebsites = (ListView) v.findViewById(R.id.contact_us_website_list);
        JSONArray contactUsWebsites = ServerSettingHandler.publicInfo_websites(getActivity(), CHOOSE_PUBLIC_INFORMATION_TYPE_IN_SERVER);

        ArrayList<String> websites = new ArrayList<>();
        if (contactUsWebsites != null) {
            int len = contactUsWebsites.length();
            for (int i = 0; i < len; i++) {
                try {
                    // Same conversion as for the phones: each element's toString is added, and
                    // elements that fail are skipped.
                    websites.add(contactUsWebsites.get(i).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!websites.isEmpty()) {
            //create the adapter to show in the listView the websites
            Log.i("IQTaxi", "websites list: " + websites);
            ContactUsAdapter arrayAdapterWebsites = new ContactUsAdapter(getActivity(), R.layout.contact_us_row, websites, WEBSITE_LIST);
            listContactUsWebsites.setAdapter(arrayAdapterWebsites);

            //Get the height of the row
            View listRow = inflater.inflate(R.layout.contact_us_row, container, false);
            ViewGroup.LayoutParams rowParams = listRow.getLayoutParams();
            Log.i("row height", String.valueOf(rowParams.height));

            //now change the listView's height according to the number and taller of rows you want
            ViewGroup.LayoutParams listViewParams = listContactUsWebsites.getLayoutParams();
            // Same height rule as the phone list.
            listViewParams.height = rowParams.height * websites.size();
            listContactUsWebsites.setLayoutParams(listViewParams);
            listContactUsWebsites.requestLayout();
        }

        //SET THE EMAIL ListView
        ListView listContactUsEmails = (ListView) v.findViewById(R.id.contact_us_email_list);
        JSONArray contactUsEmails = ServerSettingHandler.publicInfo_emails(getActivity(), CHOOSE_PUBLIC_INFORMATION_TYPE_IN_SERVER);

        ArrayList<String> emails = new ArrayList<>();
        if (contactUsEmails != null) {
            int len = contactUsEmails.length();
            for (int i = 0; i < len; i++) {
                try {
                    emails.add(contactUsEmails.get(i).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!emails.isEmpty()) {
            //create the adapter to show in the listView the emails
            Log.i("IQTaxi", "emails list: " + emails);
            // 3 is the email list code, alongside PHONE_LIST 1 and WEBSITE_LIST 2.
            ContactUsAdapter arrayAdapterEmails = new ContactUsAdapter(getActivity(), R.layout.contact_us_row, emails, 3);
            listContactUsEmails.setAdapter(arrayAdapterEmails);

            //Get the height of the row
            View listRow = inflater.inflate(R.layout.contact_us_row, container, false);
            ViewGroup.LayoutParams rowParams = listRow.getLayoutParams();
            Log.i("row height", String.valueOf(rowParams.height));

            //now change the listView's height according to the number and taller of rows you want
            ViewGroup.LayoutParams listViewParams = listContactUsEmails.getLayoutParams();
            listViewParams.height = rowParams.height * emails.size();
            listContactUsEmails.setLayoutParams(listViewParams);
            listContactUsEmails.requestLayout();
        }

        final String html_defined;

        final WebView contact_us_webview = (WebView) v.findViewById(R.id.contact_us_webview);

        // JavaScript is enabled for the loaded HTML. clearCache(true) also removes cached disk
        // files, and the software layer type draws this WebView without hardware acceleration.
        contact_us_webview.getSettings().setJavaScriptEnabled(true);
        contact_us_webview.setClickable(true);
        contact_us_webview.setFocusableInTouchMode(true);
        contact_us_webview.setHorizontalScrollBarEnabled(false);
        contact_us_webview.setVerticalScrollBarEnabled(true);
        contact_us_webview.clearCache(true);

        contact_us_webview.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

        // HTML is picked by the user's saved language; loaded with a base URL, so the WebView
        // reads it as it stands (loadData would take "%" and "#" as URL escapes).
        html_defined = ServerSettingHandler.localized_infoHTML(getActivity(), CHOOSE_PUBLIC_INFORMATION_TYPE_IN_SERVER, UserProfileHandler.user_language(getActivity()));
        Log.i("IQTaxi", "html_string: " + html_defined);

        // Both the base URL and the history URL are null. UTF-8 is given in the content type and
        // as the encoding, so non-Latin text in the HTML is read as UTF-8.
        contact_us_webview.loadDataWithBaseURL(null, html_defined, "text/html; charset=UTF-8", "UTF-8", null);


        contact_us_webview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                contact_us_webview.getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        // On each touch the WebView asks its parent to stop intercepting the event stream, so a
        // scrolling parent does not take over gestures inside the HTML. Returning false leaves the
        // WebView's normal touch handling in place.
        contact_us_webview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                contact_us_webview.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        return v;
    }


}
