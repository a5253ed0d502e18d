/*
 * Builds a dialog from a Campaign and the passenger's UserRank, showing or hiding the web page,
 * participate, terms and share controls by the campaign's enabled flags. Claiming sends a GET to
 * the legacy server; on success the points line is recomputed from the answer and the participate
 * button is hidden, while a refusal or a network error re-enables it and shows an alert. The
 * inputs are passed in fields by newInstance, not in arguments, and onCreateView reads them
 * without checks, so the fragment must be created through newInstance.
 */
package com.example.kostas.iqtaxi;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;
import definitions.VisitedCampaign;

import java.util.Locale;

import misc.LangTools;
import misc.MiscUtils;

import objects.Campaign;
import objects.UserRank;

import org.json.JSONObject;

/**
 * A campaign: its picture, page and terms, the passenger's rank and points, and taking part in
 * it (Campains.aspx, tp=claim), or sharing it. who_called 1 is the first screen's popup, which
 * marks the campaign visited so that it is offered once; 2 is the campaigns list.
 */
public class CampaignDialogFragment extends DialogFragment {

    Campaign campaign;
    /**
     * Its points_available is changed in place after a claim, so the caller's object sees the new
     * balance too.
     */
    UserRank user_rank;
    int who_called;
    /**
     * Kept so claim can rewrite the rank and points line once the answer arrives.
     */
    TextView points;

    public CampaignDialogFragment() {
        // Required empty public constructor
    }

    public static CampaignDialogFragment newInstance(Campaign campaign, UserRank user_rank, int who_called) {
        CampaignDialogFragment fragment = new CampaignDialogFragment();
        // Kept in fields: the campaign's claims are a JSONArray, which a Bundle can't hold
        fragment.campaign = campaign;
        fragment.user_rank = user_rank;
        fragment.who_called = who_called;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_fragment_campaign, container, false);

        // Only the first-screen popup records the visit, under a key such as "campaign_7" for
        // campaign id 7.
        if (who_called == 1)
            VisitedCampaign.save_visited_campaign(getActivity(), String.format(Locale.US, "campaign_%d", campaign.getCampaignID()));

        ((TextView) v.findViewById(R.id.campaign_title)).setText(campaign.getName());
        // An empty image address skips loading, so the image view stays as the layout set it.
        if (!campaign.getImg().isEmpty())
            Picasso.with(getActivity()).load(campaign.getImg()).into((ImageView) v.findViewById(R.id.campaign_image));
        points = (TextView) v.findViewById(R.id.campaign_points);
        // The format string takes the rank name and the points available, in that order.
        points.setText(getString(R.string.campaign_rank_points, user_rank.getRank_name(), user_rank.getPoints_available()));

        WebView page = (WebView) v.findViewById(R.id.campaign_webview);
        if (campaign.getInfoEnabled()) {
            // A plain WebViewClient keeps link taps inside this view instead of handing them to a
            // browser.
            page.setWebViewClient(new WebViewClient());
            page.loadUrl(campaign.getUrl());
        } else {
            page.setVisibility(View.GONE);
        }

        final Button participate = (Button) v.findViewById(R.id.campaign_participate);
        participate.setVisibility(campaign.getParticipateEnabled() ? View.VISIBLE : View.GONE);
        participate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled before the request so repeated taps can't send several claims; each
                // failure path turns it back on.
                participate.setEnabled(false);
                claim(participate);
            }
        });

        Button terms = (Button) v.findViewById(R.id.campaign_terms);
        terms.setVisibility(campaign.getTermsEnabled() ? View.VISIBLE : View.GONE);
        terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.campaign_terms)
                        .setMessage(campaign.getTerms())
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });

        Button share = (Button) v.findViewById(R.id.campaign_share);
        share.setVisibility(campaign.getShareEnabled() ? View.VISIBLE : View.GONE);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // Text and link joined by one space form the shared message.
                intent.putExtra(Intent.EXTRA_TEXT, campaign.getShareText() + " " + campaign.getShareLink());
                startActivity(Intent.createChooser(intent, getString(R.string.campaign_share)));
            }
        });

        v.findViewById(R.id.campaign_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return v;
    }

    /**
     * Takes part in the campaign; the server takes its cost from the passenger's points and
     * answers with the points left.
     */
    private void claim(final Button participate) {
        // The token is URL-encoded; the id is a number and the language code comes from LangTools.
        String url = ServerSettingHandler.web_server_url(getActivity()) + "Campains.aspx?tp=claim&token="
                + Uri.encode(UserProfileHandler.token(getActivity())) + "&id=" + campaign.getCampaignID()
                + "&lang=" + LangTools.getLangToSend(getActivity());
        Volley.newRequestQueue(getActivity()).add(new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A missing resultCode counts as 1, so only an explicit 0 means the claim
                        // succeeded.
                        if (response.optInt("resultCode", 1) == 0) {
                            // Points left are total minus used, for example 120 total and 50 used
                            // give 70; a missing field reads as 0.
                            user_rank.setPoints_available(response.optInt("points_total") - response.optInt("points_used"));
                            points.setText(getString(R.string.campaign_rank_points, user_rank.getRank_name(), user_rank.getPoints_available()));
                            // Hidden, not just disabled, so the same campaign can't be claimed
                            // twice from this dialog.
                            participate.setVisibility(View.GONE);
                            Toast.makeText(getActivity(), R.string.campaign_claimed, Toast.LENGTH_LONG).show();
                        } else {
                            participate.setEnabled(true);
                            // The server's reason text is shown and the button is usable again for
                            // a retry.
                            MiscUtils.AlertDialogBasedOnResult(response.optString("result"), getActivity(), null);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or parse error: the claim counts as not done and can be retried.
                        participate.setEnabled(true);
                        MiscUtils.AlertDialogBasedOnResult(getString(R.string.extras_server_error), getActivity(), null);
                    }
                }));
    }
}
