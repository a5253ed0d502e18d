/*
 * Lists the passenger's active campaigns in a dialog. onCreateView wires the list and close
 * button, then calls get_campaigns only when Service.isNewAPIAvailable is false. get_campaigns
 * sends one GET carrying the language and the encoded token. Its response handler builds a
 * UserRank from the rank and points fields and shows the rank name with the available points. It
 * then fills campaigns and a list of display names in the same order, so a tap at position n
 * passes campaigns.get(n) with user_rank to the campaign dialog. campaign() and localised() turn
 * each JSON entry into a Campaign, preferring the localised fields.
 */
package com.example.kostas.iqtaxi;

import PelteVex.Service;

import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.util.ArrayList;

import misc.LangTools;
import misc.MiscUtils;

import objects.Campaign;
import objects.UserRank;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The active campaigns (Campains.aspx, tp=get) with the passenger's rank and points; a tap opens
 * the campaign (CampaignDialogFragment, who_called 2). Campaigns exist only on the legacy server.
 */
public class CampaignsListDialogFragment extends DialogFragment {

    /**
     * Holds only the active campaigns, in the same order as the adapter's names, so a list
     * position indexes it directly.
     */
    ArrayList<Campaign> campaigns = new ArrayList<>();
    /**
     * Set by the response handler before the adapter exists, so the list has no rows to tap until
     * it is set.
     */
    UserRank user_rank;
    ListView list;
    TextView points;

    public CampaignsListDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_fragment_campaigns_list, container, false);
        list = (ListView) v.findViewById(R.id.campaigns_list);
        points = (TextView) v.findViewById(R.id.campaigns_list_points);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position matches campaigns because inactive entries are skipped for both
                // lists alike.
                CampaignDialogFragment campaign_dialog = CampaignDialogFragment.newInstance(campaigns.get(position), user_rank, 2);
                // The style must be set before show() to take effect for the dialog.
                campaign_dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                campaign_dialog.show(getFragmentManager(), "campaign_dialog_fragment");
            }
        });

        v.findViewById(R.id.campaigns_list_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // With the new API no request is made, and the list stays without an adapter.
        if (Service.isNewAPIAvailable(getActivity())) {
            Log.d("No support !!!", "Campaings is not supported with new API");
        } else {
            get_campaigns();
        }
        return v;
    }

    private void get_campaigns() {
        // Uri.encode keeps any reserved characters in the token from breaking the query string.
        String url = ServerSettingHandler.web_server_url(getActivity()) + "Campains.aspx?tp=get&lang=" + LangTools.getLangToSend(getActivity())
                + "&token=" + Uri.encode(UserProfileHandler.token(getActivity()));
        // Volley delivers both listeners on the main thread, which is why they touch the views
        // directly.
        Volley.newRequestQueue(getActivity()).add(new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A non-zero resultCode shows the server error alert and leaves the
                            // list empty; a missing resultCode throws and is only printed.
                            if (response.getInt("resultCode") != 0) {
                                MiscUtils.AlertDialogBasedOnResult(getString(R.string.extras_server_error), getActivity(), null);
                                return;
                            }
                            JSONObject rank = response.getJSONObject("rank");
                            int points_total = response.getInt("points_total");
                            int points_used = response.getInt("points_used");
                            // Available points are derived as total minus used; for example, total
                            // 120 and used 45 give 75 in the points text.
                            user_rank = new UserRank(rank.getInt("id"), rank.getString("RankName"), rank.getString("RankName_EN"), rank.getString("RankName_EL"),
                                    rank.getString("image_url"), rank.getInt("pointsMin"), rank.getInt("pointsMax"), points_total, points_total - points_used, points_used);
                            points.setText(getString(R.string.campaign_rank_points, user_rank.getRank_name(), user_rank.getPoints_available()));

                            ArrayList<String> names = new ArrayList<>();
                            JSONArray c = response.getJSONArray("campaigns");
                            for (int i = 0; i < c.length(); i++) {
                                // Inactive entries are skipped before anything is added. An entry
                                // without "active" throws and stops the loop: the campaigns added
                                // so far stay in the field, but no adapter is set.
                                if (!c.getJSONObject(i).getBoolean("active")) continue;
                                Campaign campaign = campaign(c.getJSONObject(i));
                                campaigns.add(campaign);
                                // A cost above zero is shown through campaign_cost. A cost of 0,
                                // or the -1 used when pointsCost is absent, shows the plain name.
                                names.add(campaign.getPointsCost() > 0 ? getString(R.string.campaign_cost, campaign.getName(), campaign.getPointsCost()) : campaign.getName());
                            }
                            // The adapter is set once, after the loop, so a JSON error partway
                            // through leaves the list without rows.
                            list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or parse failures of the request show the same alert as a
                        // non-zero resultCode.
                        MiscUtils.AlertDialogBasedOnResult(getString(R.string.extras_server_error), getActivity(), null);
                    }
                }));
    }

    /**
     * A campaign of the answer, in the user's language where the server gives it ("loc" fields);
     * absent targets get the map screen's "no restriction" values.
     */
    static Campaign campaign(JSONObject c) throws JSONException {
        // Required keys use get* and throw when absent. Optional targeting and points fields use
        // opt* defaults (-999 for TargetGroupID, -1 for the others), so a missing one does not
        // fail the entry. claims is passed on as the JSONArray itself.
        return new Campaign(c.getInt("id"), c.getBoolean("ShowOnFirstScreen"), localised(c, "locName", "CampaignName"),
                c.getString("date_start"), c.getString("date_end"), c.getBoolean("active"),
                localised(c, "locURL", "CampaignURL"), localised(c, "locImg", "CampaignImg"), localised(c, "locTerms", "CampaignTerms"),
                c.getInt("CampaignType"), c.optInt("TargetGroupID", -999), c.optInt("TargetSex", -1), c.optInt("TargetAgeGroup", -1),
                c.optDouble("TargetLocationLng", -1), c.optDouble("TargetLocationLat", -1), c.optInt("TargetLocationDistMeters", -1),
                c.optInt("TargetUsserGroup", -1), c.optInt("TargetUserRank", -1), c.optInt("pointsToActivate", -1), c.optInt("pointsCost", -1),
                c.optInt("MultiClaimMaxCount", -1), c.getJSONArray("claims"),
                c.getBoolean("ParticipateEnabled"), c.getBoolean("InfoEnabled"), c.getBoolean("TermsEnabled"), c.getBoolean("ShareEnabled"),
                c.getBoolean("InviteEnabled"), localised(c, "locShareText", "ShareText"), localised(c, "locShareLink", "ShareLink"));
    }

    /**
     * Returns loc_key's value when present and not null, otherwise key's value, otherwise an empty
     * string. For example, a null locName with CampaignName "Summer" gives "Summer".
     */
    private static String localised(JSONObject c, String loc_key, String key) throws JSONException {
        if (!c.isNull(loc_key)) return c.getString(loc_key);
        return c.isNull(key) ? "" : c.getString(key);
    }
}
