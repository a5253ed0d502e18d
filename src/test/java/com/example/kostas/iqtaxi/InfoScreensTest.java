/*
 * Drives the contact-us screen reached from the map's side bar, against a StandInServer started
 * with the new-API flag. Each test unlocks the drawer and opens the side bar before tapping the
 * contact-us entry. The first test taps each one-row list through tapRow and checks the intent the
 * activity would start and the HTML given to the webview. The second rewrites the stored server
 * settings before opening the screen.
 */
package com.example.kostas.iqtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import definitions.ServerSettingHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

/** F2 contact us, opened from the side bar: its rows dial, open and mail, and its page shows as the server wrote it. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {
    private StandInServer server;
    private MapActivity app;

    @Before
    public void openSideBar() throws Exception {
        // The drawer lock is set through a static call, and MapScreenTest sets it to 1, so it is
        // reset here before the side bar is opened.
        NavigationDrawerFragment.lock_unlock(0);
        server = StandInServer.start(8088, true);
        app = Phone.map();
        app.findViewById(R.id.bottom_bar_show).performClick();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Taps the list's one row; the screen the phone is asked to open. */
    private Intent tapRow(int list) {
        ListView rows = app.findViewById(list);
        assertEquals(1, rows.getChildCount());
        rows.getChildAt(0).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void contactUsRowsDialOpenAndMailTheServersPublicInfo() throws Exception {
        app.findViewById(R.id.side_bar_contact_us).performClick();
        Phone.idle(500);
        Intent dial = tapRow(R.id.contact_us_phone_list);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+302100000000", dial.getDataString());
        Intent site = tapRow(R.id.contact_us_website_list);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.company.example", site.getDataString());
        Intent mail = tapRow(R.id.contact_us_email_list);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@company.example", mail.getDataString());
        // The page is compared as the raw string handed to loadDataWithBaseURL, so any change to
        // the server's HTML before loading fails here.
        assertEquals("<p>Taxis, day and night.</p>", shadowOf((WebView) app.findViewById(R.id.contact_us_webview)).getLastLoadDataWithBaseURL().data);
    }

    /** The server's settings as login stored them, with other public info. */
    private void storePublicInfo(String info) throws Exception {
        // Starts from the settings already saved, so only publicInfoArray changes and the rest of
        // the server info stays as stored.
        JSONObject settings = ServerSettingHandler.server_info(app);
        // With org.json, putting null removes the key, so a null argument leaves the stored
        // settings with no publicInfoArray at all.
        settings.put("publicInfoArray", info == null ? null : new JSONArray(info));
        ServerSettingHandler.save_server_settings(app, new JSONObject().put("ServerInfo", settings));
    }

    @Test
    public void contactUsOpensWhenThePublicInfoHasNotThePassengersLanguageOrIsMissing() throws Exception {
        // The only localised entry is de_DE, so the passenger's language finds no infoHTML: the
        // phone row still shows, but the webview gets null data.
        storePublicInfo("[{\"phone\": [\"+302100000000\"], \"localisedData\": {\"de_DE\": {\"infoHTML\": \"<p>Taxi</p>\"}}}]");
        app.findViewById(R.id.side_bar_contact_us).performClick();
        Phone.idle(500);
        assertEquals(1, ((ListView) app.findViewById(R.id.contact_us_phone_list)).getChildCount());
        assertNull(shadowOf((WebView) app.findViewById(R.id.contact_us_webview)).getLastLoadDataWithBaseURL().data);

        // The side bar has to be opened again from the map before the contact-us entry can be
        // tapped a second time.
        app.getFragmentManager().popBackStackImmediate(); // back to the map
        storePublicInfo(null);
        app.findViewById(R.id.bottom_bar_show).performClick();
        app.findViewById(R.id.side_bar_contact_us).performClick();
        Phone.idle(500);
        // With no publicInfoArray, the screen still opens, and both lists stay empty.
        assertEquals(0, ((ListView) app.findViewById(R.id.contact_us_phone_list)).getChildCount());
        assertEquals(0, ((ListView) app.findViewById(R.id.contact_us_email_list)).getChildCount());
    }
}
