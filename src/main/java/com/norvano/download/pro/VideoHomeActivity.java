/*
 * Home screen that loads a remote ad and app configuration, sets up banner ads, and routes menu
 * taps to the video search, gallery and help screens, showing interstitial ads on some taps.
 * onCreate binds views and calls loadConfig, which reuses the JSON cached in SharedPreferences
 * when it was saved under today's weekday name, and otherwise posts to the config server through
 * Volley. Both paths copy values such as ad type, ad frequencies and the ad-first flag into static
 * AppUtils fields, which the click path reads later. Taps on tracked items advance a shared click
 * counter. On chosen counts an AdMob or StartApp ad is shown, and the feature opens once that ad
 * closes or fails.
 */
package com.norvano.download.pro;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import comman.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as its own click listener: onClick compares the clicked view against the stored TextView
 * references by identity.
 */
public class VideoHomeActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView videoSearchText;
    private TextView galleryText;
    private TextView helpText;
    private TextView shareAppText;
    private TextView rateUsText;

    // which feature waits for the permission result (1 = video search, 2 = gallery)
    private int pendingRequest = 0;

    CoordinatorLayout rootLayout;
    /**
     * Set in bindViews and read by loadConfig and setupAdViews; the editor below is reassigned
     * each time something is written.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    /**
     * Name of the preferences file that holds the cached config under the keys LANGUAGES, DAY_NAME
     * and ad_type.
     */
    String prefsName = "ResDetails";
    /**
     * English weekday name, computed in loadConfig before any fetch and written as DAY_NAME when a
     * fetched config is saved.
     */
    String todayName = null;
    String cachedConfig = null;
    String cachedDayName = null;

    /**
     * Installed version code, overwritten in onCreate; the default of 17 stays only if the package
     * lookup fails. It is compared with the server's app_version to decide whether to show the
     * update dialog.
     */
    int appVersionCode = 17;
    String versionName = "17";
    /**
     * Store or download link taken from the config and used by share, rate and the update dialog;
     * it stays null until a config has been applied.
     */
    String shareAppUrl = null;
    String moreAppUrl = null;
    /**
     * Tag under which the config request is added to the shared Volley queue.
     */
    String requestTag = "string_req";

    /**
     * The first container holds the AdMob banner; the second is shown instead when StartApp is the
     * chosen ad type or the banner fails to load.
     */
    LinearLayout layAdContainer_1, layAdContainer_2;
    AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_maewrerrin);

        // Initialize ADMOB
        MobileAds.initialize(this, getResources().getString(R.string.app_id));

        // Initialize StartApp
        StartAppAd.disableSplash();
        StartAppSDK.init(this, getResources().getString(R.string.start_app_ads_id), false);

        // call to reference all views
        bindViews();

        // The boolean result is not used here; openFeature checks again before it opens search or
        // gallery.
        AppUtils.checkPermission(VideoHomeActivity.this);
        try {

            // The real version code replaces the default; on NameNotFoundException both defaults
            // stay and startup continues.
            appVersionCode= this.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            versionName = AppController.getVersion(VideoHomeActivity.this);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Must run after bindViews, because it uses rootLayout for the snackbar and prefs for the
        // cache.
        loadConfig();

    }

    // BIND ALL VIEWS AND SHARED PREFERENCES
    private void bindViews() {
        // get instance of shared preferences
        prefs = getSharedPreferences(prefsName, MODE_PRIVATE);

        rootLayout = findViewById(R.id.coordinatorLayout);

        videoSearchText = findViewById(R.id.txt_video_searching);
        galleryText = findViewById(R.id.txt_gallery);
        helpText = findViewById(R.id.txt_help);
        rateUsText = findViewById(R.id.txt_rate_us);
        shareAppText = findViewById(R.id.txt_share_app);

        // set onclick listener on each textview
        videoSearchText.setOnClickListener(this);
        galleryText.setOnClickListener(this);
        helpText.setOnClickListener(this);
        shareAppText.setOnClickListener(this);
        rateUsText.setOnClickListener(this);

        layAdContainer_1 = findViewById(R.id.lyt_ad_view_1);
        layAdContainer_2 = findViewById(R.id.lyt_ad_view_2);

    }

    @Override
    public void onClick(View view) {

        // Search, gallery and help go through handleItemClick so they count toward ad display;
        // share and rate act at once without touching the counter.
        if (view == videoSearchText) {
            handleItemClick(view);
        } else if (view == galleryText) {
            handleItemClick(view);
        } else if (view == helpText) {
            handleItemClick(view);
        } else if (view == shareAppText) {
            // Share and rate both receive shareAppUrl, which is still null if no config has been
            // applied yet.
            AppUtils.ShareApp(VideoHomeActivity.this, shareAppUrl);
        } else if (view == rateUsText) {
            AppUtils.RateUs(VideoHomeActivity.this, shareAppUrl);
        }
    }

    /**
     * Entry point for configuration, called from onCreate and from the snackbar's RETRY action.
     * Offline, it only shows a persistent snackbar, so ads are not set up until a retry succeeds.
     * Online, it sets up banners first, then applies the cached config or fetches a fresh one.
     */
    void loadConfig() {
        if (!AppUtils.isNetworkConnected(VideoHomeActivity.this)) {
            Snackbar snackbar = Snackbar
                    .make(rootLayout, getResources().getString(R.string.no_internet_connection), Snackbar.LENGTH_INDEFINITE)
                    .setAction("RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Retry re-enters from the top, so connectivity is checked again and
                            // the snackbar appears again if the device is still offline.
                            loadConfig();
                        }
                    });

            // Changing background color
            snackbar.getView().setBackgroundColor(getResources().getColor(R.color.snack_light_red));
            snackbar.show();
            // Changing action button text color
            snackbar.setActionTextColor(Color.YELLOW);
            View sbView = snackbar.getView();
            // Looks up the design library's snackbar text view to color the message white.
            TextView textView = sbView.findViewById(android.support.design.R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);

        } else {

            // setup ads for page
            setupAdViews();

            // Full config JSON saved by fetchRemoteConfig under the key LANGUAGES.
            cachedConfig = prefs.getString("LANGUAGES", null);

            cachedDayName = prefs.getString("DAY_NAME", null);

            Date date = Calendar.getInstance().getTime();

            // The weekday name is formatted in English whatever the device locale, so comparing it
            // with the saved DAY_NAME does not depend on language settings. Matching uses the
            // weekday name alone: a config saved on a Monday is reused on any day named Monday.
            todayName = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(date.getTime());

            // The cached config is reused only when a non-empty day name was saved and equals
            // today's name. Otherwise, or when the cached JSON is missing or empty, a network
            // fetch is made.
            if (cachedDayName != null && !cachedDayName.isEmpty()
                    && cachedDayName.equals(todayName)) {

                if (cachedConfig != null && !cachedConfig.isEmpty()) {

                    try {
                        JSONObject mainJson = new JSONObject(cachedConfig);
                        // optString returns an empty string for an absent key, so the isEmpty
                        // checks below are what leave the existing AppUtils values in place.
                        String code = mainJson.optString("code");
                        AppUtils.fb_banner = mainJson.optString("fb_banner");
                        AppUtils.fb_interstitial = mainJson.optString("fb_interstitial");
                        shareAppUrl = mainJson.optString("share_app_url");
                        moreAppUrl = mainJson.optString("more_app_url");

                        String ads_type = mainJson.optString("ad_type");
                        if (ads_type != null && !ads_type.isEmpty()) {
                            AppUtils.ad_type = ads_type;
                        }

                        String ad_first = mainJson.optString("is_ad_first");
                        // From config, is_ad_first is only ever set to true; any other value
                        // leaves the current flag, which showAlternatingAd toggles.
                        if (ad_first != null && !ad_first.isEmpty()
                                && ad_first.equals("true")) {
                            AppUtils.is_ad_first = true;
                        }

                        String first_view = mainJson.optString("first_view");
                        if (first_view != null && !first_view.isEmpty()) {
                            // A non-numeric value throws NumberFormatException. The catch below
                            // handles it, which skips every later field and the notice-or-refetch
                            // decision.
                            AppUtils.first_view = Integer.parseInt(first_view);
                        }

                        String last_view = mainJson.optString("last_view");
                        if (last_view != null && !last_view.isEmpty()) {
                            AppUtils.last_view = Integer.parseInt(last_view);
                        }

                        String start_video = mainJson.optString("start_app_video");
                        if (start_video != null && !start_video.isEmpty()) {
                            AppUtils.start_app_video = Integer.parseInt(start_video);
                        }


                        // Code "1" marks the cached config as usable, so only the notice is shown.
                        // Any other code, including an absent one, triggers a fresh fetch. The
                        // cached path never reads app_version, so the update dialog only follows a
                        // fetch.
                        if (code.equals("1")) {
                            // if notice message is not empty then show AlertDailog Box
                            String notice_message = mainJson.optString("notice_message");
                            if (notice_message != null && !notice_message.isEmpty()) {
                                showNoticeDialog(notice_message);
                            }

                        } else {

                            // fetch new values from server
                            fetchRemoteConfig();
                        }
                    } catch (Exception e) {
                        // Malformed cached JSON is only logged and no fetch follows, so the
                        // current static values stay in effect.
                        e.printStackTrace();
                    }

                } else {
                    // fetch new values from server
                    fetchRemoteConfig();
                }

            } else {
                // fetch new values from server
                fetchRemoteConfig();
            }

        }

    }

    /**
     * Posts to the configuration URL. On success it applies the values, checks for a newer app
     * version, caches the JSON with today's name and shows any notice. A non-cancelable progress
     * dialog blocks the screen until the success or error listener dismisses it. Called from
     * loadConfig after todayName has been set.
     */
    void fetchRemoteConfig() {
        final ProgressDialog progressDialog = new ProgressDialog(VideoHomeActivity.this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading...");
        progressDialog.show();
        // The URL comes from the config.url system property and falls back to the built-in address
        // when that property is not set.
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                System.getProperty("config.url", "https://config.example/ads/ads_video.php"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        parseResponse(response);
                    }

                    public void parseResponse(String response) {

                        // parse the response
                        if (progressDialog.isShowing()) {
                            // Dismissed before parsing, so a parse failure below cannot leave the
                            // dialog blocking the screen.
                            progressDialog.dismiss();
                        }

                        try {
                            JSONObject mainJson = new JSONObject(response);
                            AppUtils.fb_banner = mainJson.optString("fb_banner");
                            AppUtils.fb_interstitial = mainJson.optString("fb_interstitial");
                            shareAppUrl = mainJson.optString("share_app_url");
                            moreAppUrl = mainJson.optString("more_app_url");

                            // The server version is compared with the installed version code. For
                            // example, app_version "18" against 17 shows the update dialog, while
                            // "17" does nothing.
                            String app_version = mainJson.optString("app_version");
                            if (app_version != null && !app_version.isEmpty()) {
                                try {
                                    int appversion = Integer.parseInt(app_version);

                                    if (appversion > appVersionCode) {
                                        showUpdateDialog();
                                    }
                                } catch (NumberFormatException e) {
                                    // A non-numeric app_version is only logged here, so the
                                    // remaining fields are still applied.
                                    e.printStackTrace();
                                }
                            }

                            String ads_type = mainJson.optString("ad_type");
                            if (ads_type != null && !ads_type.isEmpty()) {
                                AppUtils.ad_type = ads_type;
                            }

                            String ad_first = mainJson.optString("is_ad_first");
                            if (ad_first != null && !ad_first.isEmpty()
                                    && ad_first.equals("true")) {
                                AppUtils.is_ad_first = true;
                            }

                            String first_view = mainJson.optString("first_view");
                            if (first_view != null && !first_view.isEmpty()) {
                                // Unlike app_version, a bad number here escapes to the outer
                                // catch, which skips saving to preferences and the notice.
                                AppUtils.first_view = Integer.parseInt(first_view);
                            }

                            String last_view = mainJson.optString("last_view");
                            if (last_view != null && !last_view.isEmpty()) {
                                AppUtils.last_view = Integer.parseInt(last_view);
                            }

                            String start_video = mainJson.optString("start_app_video");
                            if (start_video != null && !start_video.isEmpty()) {
                                AppUtils.start_app_video = Integer.parseInt(start_video);
                            }

                            // save all new config into shared preferences
                            editor = getSharedPreferences(prefsName, MODE_PRIVATE).edit();
                            // The whole response is cached, so loadConfig's cached path can read
                            // the same keys next time. ad_type is also stored on its own for
                            // setupAdViews to read on the next load.
                            editor.putString("LANGUAGES", mainJson.toString());
                            editor.putString("DAY_NAME", todayName);
                            // An absent ad_type is saved as an empty string, which setupAdViews
                            // ignores.
                            editor.putString("ad_type", ads_type);
                            editor.apply();

                            // if notice message is not empty then show AlertDailog Box
                            String notice_message = mainJson.optString("notice_message");
                            if (notice_message != null && !notice_message.isEmpty()) {
                                showNoticeDialog(notice_message);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // On failure nothing is cached, so the next loadConfig tries the network
                        // again.
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.server_error_msg), Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", "PARAM_TOKEN_PLACEHOLDER");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("token", "HEADER_TOKEN_PLACEHOLDER");
                return headers;
            }
        };

        // Adding request to request queue
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                AppUtils.timeout * 1000,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addToRequestQueue(stringRequest, requestTag);
    }

    /**
     * Shows server-supplied HTML text in a custom dialog at 80% of screen width, for example 864
     * px on a 1080 px wide screen. The transparent window background lets the layout's own shape
     * show. The user can close it with the OK text or by cancelling.
     */
    private void showNoticeDialog(String alertMessage) {
        int width = getResources().getDisplayMetrics().widthPixels;
        final Dialog dialog = new Dialog(VideoHomeActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.a_msglert);
        dialog.getWindow().setLayout((int) (width * 0.8), RelativeLayout.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);

        TextView text_desc = dialog.findViewById(R.id.txt_desc);

        // FROM_HTML_MODE_COMPACT exists only from API 24; older devices use the single-argument
        // fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            text_desc.setText(Html.fromHtml(alertMessage, Html.FROM_HTML_MODE_COMPACT));  // for 24 api and more
        } else {
            text_desc.setText(Html.fromHtml(alertMessage));  // or for older api
        }


        TextView text_ok = dialog.findViewById(R.id.txt_ok);
        text_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Non-cancelable dialog asking the user to update. Its OK text is the only control, and it
     * leads to the store link.
     */
    private void showUpdateDialog() {
        String msg_app_update = "Please Update this App & get the new & more features<br><br>" +
                "then press <b> OK </b> button after update the New App " +
                "and enjoying with new APP";

        if (shareAppUrl != null && !shareAppUrl.isEmpty()) {
            // When shareAppUrl points somewhere that does not contain this package name, the text
            // asks the user to install a different app instead.
            if (!shareAppUrl.contains(getPackageName())) {
                msg_app_update = "Please Install the new App because this app can't available on PLAY STORE" +
                        "<br><br>So, press <b> OK </b> button then after download the new app and enjoying " +
                        "with new App<br>";
            }
        }

        int width = getResources().getDisplayMetrics().widthPixels;
        final Dialog dialog = new Dialog(VideoHomeActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.a_msglert);
        dialog.getWindow().setLayout((int) (width * 0.8), RelativeLayout.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);

        TextView text_desc = dialog.findViewById(R.id.txt_desc);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            text_desc.setText(Html.fromHtml(msg_app_update, Html.FROM_HTML_MODE_COMPACT));  // for 24 api and more
        } else {
            text_desc.setText(Html.fromHtml(msg_app_update));  // or for older api
        }

        TextView text_ok = dialog.findViewById(R.id.txt_ok);
        text_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The market URI for this package is the fallback; a non-empty shareAppUrl from
                // the config takes precedence.
                String appStoreUrl = "market://details?id=" + getPackageName();

                if (shareAppUrl != null && !shareAppUrl.isEmpty()) {
                    appStoreUrl = shareAppUrl;
                }

                // All preferences are cleared, removing the cached config and day name, so the
                // next loadConfig fetches from the server.
                editor = getSharedPreferences(prefsName, MODE_PRIVATE).edit();
                editor.clear();
                editor.apply();

                Uri uri = Uri.parse(appStoreUrl);

                Intent appStoreIntent = new Intent(Intent.ACTION_VIEW, uri);

                // If no app can handle the URI, startActivity throws ActivityNotFoundException and
                // a snackbar reports it; the dialog stays open.
                try {
                    startActivity(appStoreIntent);
                } catch (ActivityNotFoundException ex) {
                    Snackbar snackbar = Snackbar
                            .make(rootLayout, "Unable to find market app", Snackbar.LENGTH_INDEFINITE);

                    // Changing background color
                    snackbar.getView().setBackgroundColor(getResources().getColor(R.color.snack_light_red));
                    snackbar.show();

                    // Changing action button text color
                    snackbar.setActionTextColor(Color.YELLOW);
                    View sbView = snackbar.getView();
                    TextView textView = sbView.findViewById(android.support.design.R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                }
            }
        });
        dialog.show();

    }

    /**
     * Picks the banner provider. A saved ad_type from preferences overrides the static value. Any
     * value other than exactly "startapp", including none, loads an AdMob banner in the first
     * container. It runs in loadConfig before the cached config is parsed, so it sees the ad_type
     * stored by the last fetch.
     */
    void setupAdViews() {

        String ad_type = prefs.getString("ad_type", null);
        if (ad_type != null && !ad_type.isEmpty()) {
            AppUtils.ad_type = ad_type;
        }

        if (AppUtils.ad_type == null || AppUtils.ad_type.isEmpty() ||
                !AppUtils.ad_type.equals("startapp")) {

            layAdContainer_1.setVisibility(View.VISIBLE);
            layAdContainer_2.setVisibility(View.GONE);

            // Find the AdView and load the request.
            adView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Code to be executed when an ad request fails.
                    layAdContainer_1.setVisibility(View.GONE);
                    layAdContainer_2.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdOpened() {
                    // Code to be executed when an ad opens an overlay that
                    // covers the screen.
                }

                @Override
                public void onAdLeftApplication() {
                    // Code to be executed when the user has left the app.
                }

                @Override
                public void onAdClosed() {
                    // Code to be executed when when the user is about to return
                    // to the app after tapping on an ad.
                }
            });


        } else {

            // setup start app banner
            layAdContainer_1.setVisibility(View.GONE);
            layAdContainer_2.setVisibility(View.VISIBLE);

        }

    }

    // OPEN THE CLICKED FEATURE
    private void openFeature(View view) {

        if (view == videoSearchText) {
            // Recorded before the permission check, so a later permission result can start the
            // matching activity.
            pendingRequest = 1;
            if (AppUtils.checkPermission(VideoHomeActivity.this)) {
                Intent intent = new Intent(this, VideoSearchActivity.class);
                startActivity(intent);

            } else {
                // When the check fails the feature is not opened; only this toast is shown.
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.info_permission_denied), Toast.LENGTH_LONG).show();
            }

        } else if (view == galleryText) {
            pendingRequest = 2;

            if (AppUtils.checkPermission(VideoHomeActivity.this)) {
                Intent intent = new Intent(this, VideoGalleryActivity.class);
                startActivity(intent);

            } else {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.info_permission_denied), Toast.LENGTH_LONG).show();
            }

        } else if (view == helpText) {
            // Help needs no permission and opens directly.
            Intent intent = new Intent(this, HelpActivity.class);
            startActivity(intent);

        } else if (view == shareAppText) {
            AppUtils.ShareApp(VideoHomeActivity.this, shareAppUrl);
        } else if (view == rateUsText) {
            AppUtils.RateUs(VideoHomeActivity.this, shareAppUrl);
        }
    }

    /**
     * Counts taps on search, gallery and help in the shared AppUtils.cnt_click. When the count
     * hits first_view or last_view, an ad is shown and the feature opens from the ad callbacks;
     * otherwise it opens at once. Example with first_view 2 and last_view 5: tap 1 opens, tap 2
     * shows an ad, taps 3 and 4 open, and tap 5 shows an ad and resets the count to 2.
     */
    private void handleItemClick(View view) {

        AppUtils.cnt_click++;

        if (AppUtils.cnt_click == AppUtils.first_view ||
                AppUtils.cnt_click == AppUtils.last_view) {

            // A missing ad type and any unmatched value, including "startapp", use the StartApp
            // path; "admob" and "both" are matched ignoring case.
            if (AppUtils.ad_type == null || AppUtils.ad_type.isEmpty()) {
                showStartAppAd(view);

            } else if (AppUtils.ad_type.equalsIgnoreCase("admob")) {
                showInterstitialAd(view);

            } else if (AppUtils.ad_type.equalsIgnoreCase("both")) {
                showAlternatingAd(view);

            } else {
                showStartAppAd(view);
            }

            // Resetting to first_view rather than zero makes ads repeat every last_view minus
            // first_view taps after the first cycle, every third tap in the 2-and-5 example.
            if (AppUtils.cnt_click == AppUtils.last_view) {
                AppUtils.cnt_click = AppUtils.first_view;
            }
        } else {
            openFeature(view);
        }
    }

    /**
     * Used for ad type "both". It shows AdMob when is_ad_first is true and StartApp otherwise,
     * then flips the flag, so consecutive ad taps alternate: AdMob, StartApp, AdMob.
     */
    private void showAlternatingAd(View view) {
        if (AppUtils.is_ad_first) {
            showInterstitialAd(view);
        } else {
            showStartAppAd(view);
        }
        AppUtils.is_ad_first = !AppUtils.is_ad_first;
    }

    /**
     * Loads a fresh AdMob interstitial for each ad tap and shows it as soon as it loads. The
     * feature opens only when the ad is closed. A load failure falls back to the StartApp path,
     * which opens the feature after its own ad.
     */
    private void showInterstitialAd(final View view) {
        final InterstitialAd interstitialAd = new InterstitialAd(this);


        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ads));

        AdRequest adRequest = new AdRequest.Builder().build();
        // Load the InterstitialAd and set the adListener.
        interstitialAd.loadAd(adRequest);

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                showStartAppAd(view);
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
                openFeature(view);
            }
        });

    }

    /**
     * Chooses between a StartApp video and an interstitial using a second shared counter, so every
     * start_app_video-th StartApp ad is a video. With start_app_video 3, calls 1 and 2 give
     * interstitials, call 3 a video, calls 4 and 5 interstitials and call 6 a video.
     */
    private void showStartAppAd(View view) {
        AppUtils.cnt_click_video++;

        if (AppUtils.cnt_click_video % AppUtils.start_app_video == 0) {
            showStartAppVideoAd(view);
        } else {
            showStartAppInterstitial(view);
        }
    }

    /**
     * Loads and immediately shows a StartApp interstitial. The feature opens when the ad is
     * hidden, cannot be displayed, or fails to load, so in each of those cases the tap still
     * reaches its screen.
     */
    private void showStartAppInterstitial(final View view) {
        final StartAppAd startAppAd = new StartAppAd(VideoHomeActivity.this);
        startAppAd.loadAd(new AdEventListener() {
            @Override
            public void onReceiveAd(Ad ad) {

                startAppAd.showAd(new AdDisplayListener() {
                    @Override
                    public void adHidden(Ad ad) {
                        openFeature(view);
                    }

                    @Override
                    public void adDisplayed(Ad ad) {
                    }

                    @Override
                    public void adClicked(Ad ad) {
                    }

                    @Override
                    public void adNotDisplayed(Ad ad) {
                        openFeature(view);
                    }
                });
            }

            @Override
            public void onFailedToReceiveAd(Ad arg0) {
                openFeature(view);
            }
        });


    }

    /**
     * Same flow as showStartAppInterstitial, but the ad is loaded in VIDEO mode.
     */
    private void showStartAppVideoAd(final View view) {
        final StartAppAd videoAd = new StartAppAd(VideoHomeActivity.this);

        videoAd.loadAd(StartAppAd.AdMode.VIDEO, new AdEventListener() {
            @Override
            public void onReceiveAd(Ad ad) {

                videoAd.showAd(new AdDisplayListener() {
                    @Override
                    public void adHidden(Ad ad) {
                        openFeature(view);
                    }

                    @Override
                    public void adDisplayed(Ad ad) {

                    }

                    @Override
                    public void adClicked(Ad ad) {

                    }

                    public void adNotDisplayed(Ad ad) {
                        openFeature(view);
                    }

                });
            }

            public void onFailedToReceiveAd(Ad ad) {
                openFeature(view);
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // permission was granted, yay! Do the job
            if (pendingRequest == 1) {
                // call video search activity
                Intent intent = new Intent(this, VideoSearchActivity.class);
                startActivity(intent);
            } else if (pendingRequest == 2) {
                // call gallery activity
                Intent intent = new Intent(this, VideoGalleryActivity.class);
                startActivity(intent);
            }
        } else {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.info_permission_denied), Toast.LENGTH_LONG).show();
        }

    }


}
