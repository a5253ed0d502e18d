/*
 * Fetches the list of campaigns from the web server, filters it against this build's group, the
 * device's current address and the user's rank, and may then show the newest matching campaign in
 * a full-screen dialog. get_first_screen_campaigns builds a GET URL from JSON parameters and
 * queues it on the shared Volley queue. The response callback runs later, fills user_rank and
 * campaigns_list, and decides whether to open CampaignDialogFragment. The location check depends
 * on current_address_results being filled before the response arrives. The two loader methods only
 * toggle getting_taxi_positions and then call time_to_nearest_taxi.
 */
package com.example.kostas.iqtaxi;
import PelteVex.Service;
import android.app.Fragment;
import android.location.Address;
import android.net.Uri;
import android.util.Log;
import android.widget.CompoundButton;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;
import definitions.VisitedCampaign;

import interfaces.GetCallDetailsIF;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import map.MapWrapperMapFragment;
import misc.JsonParamsToString;
import misc.LangTools;
import misc.MiscUtils;
import objects.Campaign;
import objects.UserRank;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import views.Slider;

/**
 * Fragment holding the map screen. It also acts as the listener for the map, the slider and a
 * compound button, so their callbacks arrive on this one object.
 */
public class MapContainerFragment extends Fragment implements GetCallDetailsIF, MapWrapperMapFragment.OnMapReadyListener, Slider.OnItemChangedListener, CompoundButton.OnCheckedChangeListener {


    /**
     * Static, so one Volley queue is shared by every instance. It must be created before
     * get_first_screen_campaigns runs, because that method adds its request to it without
     * checking.
     */
    public static RequestQueue queue_request;

    /**
     * Filled only by the campaigns response callback. It stays null until a successful response
     * has been parsed.
     */
    UserRank user_rank;
    /**
     * Holds only the campaigns that passed every filter in the response callback, in server order.
     */
    ArrayList<Campaign> campaigns_list;

    /**
     * Set to true or false by the show and hide loader methods just before each call to
     * time_to_nearest_taxi.
     */
    boolean getting_taxi_positions = false;

    /**
     * Only the first entry is used, as the device position for location-targeted campaigns. When
     * this is null or empty, every campaign that has a location target is rejected.
     */
    List<Address> current_address_results;

    /**
     * Sends one asynchronous request and returns at once. All parsing, filtering and any dialog
     * happen later in the Volley callbacks, so callers must not expect campaigns_list to be filled
     * when this returns.
     */
    public void get_first_screen_campaigns() {

        // The list is replaced on every call, so a second call drops the earlier results even
        // before its own response arrives.
        campaigns_list = new ArrayList<>();

        String url;

        final String lang;

        lang = LangTools.getLangToSend(getActivity());

        // With the new API no request is sent, and campaigns_list stays empty.
        if(Service.isNewAPIAvailable(getActivity())) {

            Log.d("No support !!!" , "Campaings is not supported with new API");

        } else {
            JSONObject parameters = new JSONObject();

            try {
                parameters.put("tp", "get");
                parameters.put("lang", lang);
                // The token is URI-encoded before it goes into the JSON, so it is already escaped
                // when it becomes part of the query string.
                parameters.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (parameters.toString() != null) {
                // The first '&' becomes '?', which starts the query string that is appended after
                // the page name on the next line.
                url = JsonParamsToString.convertToString(parameters).replaceFirst("&", "?");
                // The page name is joined directly to the configured server URL, so that setting
                // has to end with the separator the page path needs.
                url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), "Campains.aspx") + url;

                debug("Campaigns list URL: " + url);

                // All parameters travel in the URL. The request body is null.
                JsonObjectRequest jor = new JsonObjectRequest(Request.Method.GET, url, null,
                        new Response.Listener<JSONObject>() {  // When everything goes OK

                            @Override
                            public void onResponse(JSONObject response) {
                                debug("Response of campaigns list: " + response);
                                int status;


                                try {
                                    // A missing or non-integer resultCode is not treated as a
                                    // crash. It falls back to 9999, which sends the response down
                                    // the error branch below.
                                    status = response.getInt("resultCode");
                                } catch (JSONException e) {
                                    e.printStackTrace();

                                    status = 9999;
                                }

                                debug("campaigns list status: " + status);

                                // Only a resultCode of 0 is parsed. Any other value only logs
                                // "ERROR", and the user sees nothing.
                                if (status == 0) {  // If everything is OK

                                    debug("SUCCESS");

                                    try {

                                        // "rank" is required. If it is missing, getJSONObject
                                        // throws and control jumps to the catch at the end, so no
                                        // campaigns are parsed.
                                        JSONObject rank_json = response.getJSONObject("rank");

                                        if (rank_json != null) {

                                            Integer rank_id = rank_json.getInt("id");
                                            String rank_name = rank_json.getString("RankName");
                                            String rank_img_url = rank_json.getString("image_url");
                                            Integer points_min = rank_json.getInt("pointsMin");
                                            Integer points_max = rank_json.getInt("pointsMax");
                                            String rank_name_en = rank_json.getString("RankName_EN");
                                            String rank_name_el = rank_json.getString("RankName_EL");
                                            Integer points_total = response.getInt("points_total");
                                            Integer points_used = response.getInt("points_used");
                                            // The available points are worked out here, not read
                                            // from the server. For example, points_total 120 and
                                            // points_used 20 give 100 available.
                                            Integer points_available = points_total - points_used;
                                            user_rank = new UserRank(rank_id, rank_name, rank_name_en, rank_name_el, rank_img_url, points_min, points_max, points_total, points_available, points_used);
                                        } else {
                                            user_rank = new UserRank(null, "", "", "", "", null, null, null, 0, null);
                                        }

                                        // Every campaign object must carry the keys read with
                                        // plain getInt, getBoolean or getString. One missing key
                                        // throws and ends the whole loop.
                                        JSONArray c = response.getJSONArray("campaigns");
                                        for (int i = 0; i < c.length(); i++) {
                                            Integer ID = c.getJSONObject(i).getInt("id");
                                            Boolean ShowOnFirstScreen = c.getJSONObject(i).getBoolean("ShowOnFirstScreen");
                                            String CampaignName = c.getJSONObject(i).getString("CampaignName");
                                            String date_start = c.getJSONObject(i).getString("date_start");
                                            String date_end = c.getJSONObject(i).getString("date_end");
                                            Boolean active = c.getJSONObject(i).getBoolean("active");
                                            String CampaignURL = c.getJSONObject(i).getString("CampaignURL");
                                            String CampaignImg = c.getJSONObject(i).getString("CampaignImg");
                                            String CampaignTerms = c.getJSONObject(i).getString("CampaignTerms");
                                            Integer CampaignType = c.getJSONObject(i).getInt("CampaignType");

                                            // Each optional target field that is absent or JSON
                                            // null gets a sentinel value. The filter below reads
                                            // -999 for the group and -1 for the rest as "no
                                            // restriction".
                                            Integer TargetGroupID;
                                            if (!c.getJSONObject(i).isNull("TargetGroupID")) {
                                                TargetGroupID = c.getJSONObject(i).getInt("TargetGroupID");
                                            } else {
                                                TargetGroupID = -999;
                                            }

                                            Integer TargetSex;
                                            if (!c.getJSONObject(i).isNull("TargetSex")) {
                                                TargetSex = c.getJSONObject(i).getInt("TargetSex");
                                            } else {
                                                TargetSex = -1;
                                            }

                                            Integer TargetAgeGroup;
                                            if (!c.getJSONObject(i).isNull("TargetAgeGroup")) {
                                                TargetAgeGroup = c.getJSONObject(i).getInt("TargetAgeGroup");
                                            } else {
                                                TargetAgeGroup = -1;
                                            }

                                            Double TargetLocationLng;
                                            if (!c.getJSONObject(i).isNull("TargetLocationLng")) {
                                                TargetLocationLng = c.getJSONObject(i).getDouble("TargetLocationLng");
                                            } else {
                                                // This gives -1.0, so the equality test against -1
                                                // in the location check matches.
                                                TargetLocationLng = Integer.valueOf(-1).doubleValue();
                                            }

                                            Double TargetLocationLat;
                                            if (!c.getJSONObject(i).isNull("TargetLocationLat")) {
                                                TargetLocationLat = c.getJSONObject(i).getDouble("TargetLocationLat");
                                            } else {
                                                TargetLocationLat = Integer.valueOf(-1).doubleValue();
                                            }

                                            Integer TargetLocationDistMeters;
                                            if (!c.getJSONObject(i).isNull("TargetLocationDistMeters")) {
                                                TargetLocationDistMeters = c.getJSONObject(i).getInt("TargetLocationDistMeters");
                                            } else {
                                                TargetLocationDistMeters = -1;
                                            }
                                            Integer TargetUserGroup;
                                            // The key is read exactly as spelled here. A server
                                            // field with any other spelling counts as absent and
                                            // gives -1.
                                            if (!c.getJSONObject(i).isNull("TargetUsserGroup")) {
                                                TargetUserGroup = c.getJSONObject(i).getInt("TargetUsserGroup");
                                            } else {
                                                TargetUserGroup = -1;
                                            }

                                            Integer TargetUserRank;
                                            if (!c.getJSONObject(i).isNull("TargetUserRank")) {
                                                TargetUserRank = c.getJSONObject(i).getInt("TargetUserRank");
                                            } else {
                                                TargetUserRank = -1;
                                            }

                                            Integer pointsToActivate;
                                            if (!c.getJSONObject(i).isNull("pointsToActivate")) {
                                                pointsToActivate = c.getJSONObject(i).getInt("pointsToActivate");
                                            } else {
                                                pointsToActivate = -1;
                                            }

                                            Integer pointsCost;
                                            if (!c.getJSONObject(i).isNull("pointsCost")) {
                                                pointsCost = c.getJSONObject(i).getInt("pointsCost");
                                            } else {
                                                pointsCost = -1;
                                            }

                                            Integer MultiClaimMaxCount;
                                            if (!c.getJSONObject(i).isNull("MultiClaimMaxCount")) {
                                                MultiClaimMaxCount = c.getJSONObject(i).getInt("MultiClaimMaxCount");
                                            } else {
                                                MultiClaimMaxCount = -1;
                                            }

                                            // "claims" is required. Its length later decides
                                            // whether the dialog may open.
                                            JSONArray claims = c.getJSONObject(i).getJSONArray("claims");

                                            // Each localized field falls back to its base field
                                            // when it is null or absent. The Campaign object is
                                            // always built from the loc versions.
                                            String locName;
                                            if (!c.getJSONObject(i).isNull("locName")) {
                                                locName = c.getJSONObject(i).getString("locName");
                                            } else {
                                                locName = CampaignName;
                                            }

                                            String locURL;
                                            if (!c.getJSONObject(i).isNull("locURL")) {
                                                locURL = c.getJSONObject(i).getString("locURL");
                                            } else {
                                                locURL = CampaignURL;
                                            }

                                            String locImg;
                                            if (!c.getJSONObject(i).isNull("locImg")) {
                                                locImg = c.getJSONObject(i).getString("locImg");
                                            } else {
                                                locImg = CampaignImg;
                                            }

                                            String locTerms;
                                            if (!c.getJSONObject(i).isNull("locTerms")) {
                                                locTerms = c.getJSONObject(i).getString("locTerms");
                                            } else {
                                                locTerms = CampaignTerms;
                                            }

                                            // These five flags are required keys, and getBoolean
                                            // throws if any of them is missing.
                                            Boolean ParticipateEnabled = c.getJSONObject(i).getBoolean("ParticipateEnabled");
                                            Boolean InfoEnabled = c.getJSONObject(i).getBoolean("InfoEnabled");
                                            Boolean TermsEnabled = c.getJSONObject(i).getBoolean("TermsEnabled");
                                            Boolean ShareEnabled = c.getJSONObject(i).getBoolean("ShareEnabled");
                                            Boolean InviteEndabled = c.getJSONObject(i).getBoolean("InviteEnabled");

                                            // Share text and link default to empty strings, and
                                            // the localized share fields then fall back to these
                                            // values.
                                            String sharetext;
                                            if (!c.getJSONObject(i).isNull("ShareText")) {
                                                sharetext = c.getJSONObject(i).getString("ShareText");
                                            } else {
                                                sharetext = "";
                                            }

                                            String sharelink;
                                            if (!c.getJSONObject(i).isNull("ShareLink")) {
                                                sharelink = c.getJSONObject(i).getString("ShareLink");
                                            } else {
                                                sharelink = "";
                                            }

                                            String locSharetext;
                                            if (!c.getJSONObject(i).isNull("locShareText")) {
                                                locSharetext = c.getJSONObject(i).getString("locShareText");
                                            } else {
                                                locSharetext = sharetext;
                                            }

                                            String locSharelink;
                                            if (!c.getJSONObject(i).isNull("locShareLink")) {
                                                locSharelink = c.getJSONObject(i).getString("locShareLink");
                                            } else {
                                                locSharelink = sharelink;
                                            }


                                            //  Area determination for campaigns
                                            boolean valid_group_id;
                                            boolean valid_sex = true;
                                            boolean valid_age = true;
                                            boolean valid_loc;
                                            boolean valid_usergroup = true;
                                            boolean valid_userrank;


                                            // A group target passes when it is absent (-999) or
                                            // when its decimal text equals the group_id string
                                            // resource. For example, TargetGroupID 7 passes only
                                            // if that resource is "7".
                                            if (!(TargetGroupID == -999 || String.format(Locale.US, "%d", TargetGroupID).equals(getResources().getString(R.string.group_id)))) {

                                                debug("not valid_group_id: " + TargetGroupID);

                                                valid_group_id = false;
                                            } else {
                                                valid_group_id = true;
                                            }

                                            // If any one of longitude, latitude or distance is
                                            // missing, the campaign has no location limit at all.
                                            if (TargetLocationLng == -1 || TargetLocationLat == -1 || TargetLocationDistMeters == -1) {

                                                valid_loc = true;
                                            } else {

                                                Address address;
                                                Double lng;
                                                Double lat;
                                                Double radius;

                                                // With a target location but no known address, the
                                                // campaign is rejected.
                                                if (current_address_results != null && current_address_results.size() > 0) {

                                                    address = current_address_results.get(0);

                                                    lng = address.getLongitude();
                                                    lat = address.getLatitude();

                                                    debug("lon: " + lng + " lat: " + lat + " called from side bar");

                                                    // The distance in metres is turned into a half-width
                                                    // in degrees around the target point, which forms a
                                                    // rectangle rather than a circle.
                                                    radius = 1d * TargetLocationDistMeters;

                                                    Double earthRadius = 111120.d;
                                                    Double degree = 111319.9d;

                                                    // mLat is the radius divided by 111120, and mLng
                                                    // also divides by the cosine of the target latitude,
                                                    // so the east-west half-width grows toward the
                                                    // poles. Example: 1000 m at latitude 38.0 gives mLat
                                                    // ≈ 0.0090, and a divisor of ≈ 87722 gives mLng ≈
                                                    // 0.0114.
                                                    Double mLat = radius / earthRadius;
                                                    Double mLng = (radius / (degree * Math.cos(Math.toRadians(TargetLocationLat))));
                                                    // When the divisor is exactly zero, the division
                                                    // above would give infinity. mLng is then replaced
                                                    // by 1e-22, which makes the allowed longitude range
                                                    // almost a single value.
                                                    if (degree * Math.cos(Math.toRadians(TargetLocationLat)) == 0.d) {
                                                        mLng = 1e-22;
                                                    }

                                                    Double lat_max = TargetLocationLat + mLat;
                                                    Double lat_min = TargetLocationLat - mLat;

                                                    Double lon_max = TargetLocationLng + mLng;
                                                    Double lon_min = TargetLocationLng - mLng;

                                                    debug(" lat_min: " + lat_min + " lon_min: " + lon_min);
                                                    debug(" lat_max: " + lat_max + " lon_max: " + lon_max);

                                                    // The bounds are inclusive on all four sides.
                                                    // Continuing the example, latitudes from about
                                                    // 37.991 to 38.009 pass.
                                                    if (lat >= lat_min && lat <= lat_max && lng >= lon_min && lng <= lon_max) {

                                                        valid_loc = true;

                                                    } else {

                                                        valid_loc = false;
                                                    }

                                                } else {

                                                    valid_loc = false;
                                                }
                                            }

                                            // A rank target passes only when its decimal text
                                            // equals the text of the user's rank id, which comes
                                            // from the rank object parsed above.
                                            if (TargetUserRank != -1) {

                                                if (!String.format(Locale.US, "%d", TargetUserRank).equals(user_rank.getRank_id().toString())) {

                                                    debug("not valid_userrank: " + TargetUserRank);

                                                    valid_userrank = false;
                                                } else {
                                                    valid_userrank = true;
                                                }

                                            } else {
                                                valid_userrank = true;
                                            }


                                            boolean valid = false;

                                            if (!active) {

                                                debug("not active: " + active);

                                            }


                                            // Only these five conditions decide whether a campaign
                                            // is kept. A campaign must also be marked for the
                                            // first screen.
                                            if (active && valid_group_id && valid_loc && valid_userrank && ShowOnFirstScreen) {

                                                valid = true;
                                            } else {

                                                debug("not all valid: active: " + active + " valid_group_id :" + valid_group_id + " valid_sex :" + valid_sex + " valid_age :" + valid_age + " valid_loc :" + valid_loc + " valid_usergroup :" + valid_usergroup + " valid_userrank :" + valid_userrank + " ShowOnFirstScreen :" + ShowOnFirstScreen);
                                            }


                                            if (valid) {

                                                // The localized name, URL, image, terms and share
                                                // fields are passed to Campaign, not the base ones.
                                                Campaign camp = new Campaign(ID, ShowOnFirstScreen, locName, date_start, date_end, active, locURL, locImg, locTerms, CampaignType, TargetGroupID, TargetSex, TargetAgeGroup, TargetLocationLng, TargetLocationLat, TargetLocationDistMeters, TargetUserGroup, TargetUserRank, pointsToActivate, pointsCost, MultiClaimMaxCount, claims, ParticipateEnabled, InfoEnabled, TermsEnabled, ShareEnabled, InviteEndabled, locSharetext, locSharelink);
                                                campaigns_list.add(camp);
                                            }
                                        }

                                        // The last kept campaign is chosen, so with three matches
                                        // the one at index 2 is offered.
                                        if (campaigns_list.size() > 0) {

                                            Campaign campaign = campaigns_list.get(campaigns_list.size() - 1);

                                            CampaignDialogFragment newFragment = CampaignDialogFragment.newInstance(campaign, user_rank, 1);
                                            // Style 0 is combined with the full_screen_dialog
                                            // theme for the dialog window.
                                            newFragment.setStyle(0, R.style.full_screen_dialog);

                                            // The visited lookup key is built from the campaign
                                            // id. For example, id 42 gives "campaign_42".
                                            String key = String.format(Locale.US, "campaign_%d", campaign.getCampaignID());
                                            String visited = VisitedCampaign.visited_campaign(getActivity(), key);

                                            // The dialog opens only when the lookup returns an
                                            // empty string and the campaign has no claims. Nothing
                                            // here records the visit, so the lookup result only
                                            // changes if it is stored somewhere else.
                                            if (visited.equals("") && campaign.getClaims().length() == 0) {
                                                debug("not visited " + key);
                                                newFragment.show(getFragmentManager(), "campaign_dialog_fragment");
                                            } else {
                                                debug("visited " + key);
                                                if (!visited.equals("")) {
                                                    debug("already visited");
                                                }

                                                if (campaign.getClaims().length() != 0) {
                                                    debug("already claimed");
                                                }
                                            }
                                        }

                                    } catch (JSONException e) {
                                        // A parse failure also skips the dialog step. Campaigns
                                        // added before the failure stay in campaigns_list.
                                        e.printStackTrace();
                                    }
                                } else { //  Something went wrong
                                    debug("ERROR");
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Network or HTTP failures show the service_unavailable alert. A
                                // non-zero resultCode does not show this alert.
                                MiscUtils.AlertDialogBasedOnResult(getResources().getString(R.string.service_unavailable), getActivity(), null);
                                debug("ERROR");
                            }
                        });
                // Volley sends the request asynchronously, and both listeners are called back
                // later.
                queue_request.add(jor);
            }
        }
    }

    /**
     * The flag is set before time_to_nearest_taxi runs, so that call sees the updated value.
     */
    public void showCallOutLoaderGettingTaxiPositions() {
        getting_taxi_positions = true;
        time_to_nearest_taxi();
    }

    /**
     * This mirrors the show method: the flag is cleared first, then the same method is called
     * again.
     */
    public void hideCallOutLoaderGettingTaxiPositions() {
        getting_taxi_positions = false;
        time_to_nearest_taxi();
    }


}
