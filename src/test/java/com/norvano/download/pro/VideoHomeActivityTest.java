/*
 * The AppUtils fields are static and outlive a single test, so setUp puts them back to their
 * defaults before each one. Each test writes the config file inside launch, builds the activity,
 * and calls settle, which waits until the request count kept by the queue listener reaches 0 and
 * the main looper is idle. Assertions then read the preferences, the showing dialogs, the
 * snackbar, the started intents and the ad log tags through the helpers. In tearDown the server
 * and the shared queue are stopped so no request carries over into the next test.
 */
package com.norvano.download.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import comman.AppUtils;
import configserver.ConfigServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the home screen as the manifest starts it, with config from the config server stand-in on a
 * loopback port, and reads what the screen, the preferences and the started intents show.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoHomeActivityTest {

    /**
     * Gives each test its own config.json, which is removed afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final AtomicInteger requestsInFlight = new AtomicInteger();
    private ConfigServer server;
    private File config;
    private NetworkInfo onlineNetwork;
    private VideoHomeActivity activity;

    @Before
    public void setUp() throws Exception {
        // Without these resets, counts and settings from an earlier test would change when ads
        // show in this one.
        AppUtils.ad_type = "";
        AppUtils.is_ad_first = false;
        AppUtils.first_view = 0;
        AppUtils.last_view = 0;
        AppUtils.start_app_video = 3;
        AppUtils.cnt_click = 0;
        AppUtils.cnt_click_video = 0;
        config = folder.newFile("config.json");
        // The server serves the file at this path, so rewriting the file in launch changes what
        // the next request receives.
        server = new ConfigServer(config.toPath(), 0);
        // Points the app's config request at this test's server.
        System.setProperty("config.url", server.url());
        // Captured while the device is still online, so that setOnline(true) can restore it.
        onlineNetwork = connectivity().getActiveNetworkInfo();
        // Listens on the app's one queue for the whole test; the queue is stopped in tearDown.
        AppController.getInstance().getRequestQueue().addRequestEventListener(new RequestQueue.RequestEventListener() {
            @Override
            public void onRequestEvent(Request<?> request, int event) {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                    requestsInFlight.incrementAndGet();
                } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                    requestsInFlight.decrementAndGet();
                }
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
        AppController.getInstance().getRequestQueue().stop();
    }

    // ---- helpers

    /** A server config: code 1, admob, no ads on clicks, no notice, with the given key/value pairs. */
    private static String json(String... pairs) throws Exception {
        // All values are strings, even the numbers. Pairs override base keys through put, so
        // json("first_view", "2") serves first_view "2".
        JSONObject json = new JSONObject("{\"code\":\"1\",\"ad_type\":\"admob\",\"first_view\":\"0\","
                + "\"last_view\":\"0\",\"app_version\":\"17\",\"share_app_url\":\"market://details?id=x.y\"}");
        // Pairs are key and value in turn; an odd count throws ArrayIndexOutOfBoundsException when
        // it reads the missing value.
        for (int i = 0; i < pairs.length; i += 2) {
            json.put(pairs[i], pairs[i + 1]);
        }
        return json.toString();
    }

    private VideoHomeActivity launch(String serverConfig) throws Exception {
        // Written before the activity is built, so its first request gets exactly this content.
        Files.write(config.toPath(), serverConfig.getBytes(StandardCharsets.UTF_8));
        activity = Robolectric.buildActivity(VideoHomeActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Lets the config request answer and the main looper run. */
    private void settle() throws InterruptedException {
        // The 20 second cap keeps a request that never finishes from hanging the test.
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives Volley's threads time to answer before the looper runs again.
            Thread.sleep(10);
        } while (requestsInFlight.get() > 0 && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void setOnline(boolean online) {
        shadowOf(connectivity()).setActiveNetworkInfo(online ? onlineNetwork : null);
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ResDetails", Context.MODE_PRIVATE);
    }

    private static String today() {
        // The full English weekday, such as "Monday", which is the form the tests compare with
        // DAY_NAME; Locale.ENGLISH keeps the device locale from changing it.
        return new SimpleDateFormat("EEEE", Locale.ENGLISH).format(new Date());
    }

    private void grantStorage() {
        // Granted before launch, so the entries open at once instead of waiting on a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void click(int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        // settle lets any ad and started activity caused by the click be recorded before the test
        // reads them.
        settle();
    }

    /** The texts of the dialogs that are showing, newest last. */
    private String dialogTexts() {
        StringBuilder texts = new StringBuilder();
        // Two showing dialogs with texts A and B give "A|B|"; none give "". Dialogs without
        // txt_desc, such as the progress dialog, are skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView desc = dialog.findViewById(R.id.txt_desc);
            if (dialog.isShowing() && desc != null) {
                texts.append(desc.getText()).append('|');
            }
        }
        return texts.toString();
    }

    private String nextStarted() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null && intent.getData() == null
                && !intent.hasExtra(Intent.EXTRA_INTENT)) {
            intent = shadowOf(activity).getNextStartedActivity(); // the permission prompt
        }
        if (intent == null) {
            return null;
        }
        return intent.getComponent() != null ? intent.getComponent().getShortClassName()
                : intent.getAction() + " " + intent.getData();
    }

    private int adsShown(String tag) {
        // The tests treat each log entry under an ad tag as one ad shown.
        return ShadowLog.getLogsForTag(tag).size();
    }

    private String snackbarText() {
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        // Null when no snackbar has been made.
        return text == null ? null : text.getText().toString();
    }

    // ---- one test a job

    @Test
    public void launchBindsHomeScreenAsksPermissionAndReadsVersion() throws Exception {
        // The base config's app_version is 17, which is the value the two version fields are
        // checked against below.
        launch(json());
        int[] entries = {R.id.txt_video_searching, R.id.txt_gallery, R.id.txt_help, R.id.txt_rate_us, R.id.txt_share_app};
        for (int id : entries) {
            TextView entry = activity.findViewById(id);
            assertTrue(entry.getText().length() > 0);
            assertTrue(entry.hasOnClickListeners());
        }
        // No grant was given, so launching alone asks for the storage permission.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(17, activity.appVersionCode);
        assertEquals("17", activity.versionName);
    }

    @Test
    public void fetchedConfigFillsAppUtilsIsSavedForTodayAndShowsNotice() throws Exception {
        // String values from the config end up as the int and boolean fields checked below.
        launch(json("fb_banner", "fb1", "fb_interstitial", "fb2", "ad_type", "both", "is_ad_first", "true",
                "first_view", "2", "last_view", "5", "start_app_video", "4", "notice_message", "Hello <b>all</b>"));
        assertEquals(1, server.requests());
        assertEquals("fb1", AppUtils.fb_banner);
        assertEquals("fb2", AppUtils.fb_interstitial);
        assertEquals("both", AppUtils.ad_type);
        assertTrue(AppUtils.is_ad_first);
        assertEquals(2, AppUtils.first_view);
        assertEquals(5, AppUtils.last_view);
        assertEquals(4, AppUtils.start_app_video);
        // LANGUAGES holds the whole response, with the notice markup kept raw; the dialog then
        // shows it without the tags, as "Hello all".
        assertEquals("Hello <b>all</b>", new JSONObject(prefs().getString("LANGUAGES", "")).getString("notice_message"));
        assertEquals(today(), prefs().getString("DAY_NAME", null));
        assertEquals("both", prefs().getString("ad_type", null));
        assertEquals("Hello all|", dialogTexts());
        // The first dialog shown is the loading dialog, and it is gone by the time the response
        // has been handled.
        Dialog loading = ShadowDialog.getShownDialogs().get(0);
        assertTrue(loading instanceof ProgressDialog);
        assertFalse(loading.isShowing());
    }

    @Test
    public void cachedConfigOfTodayWithCodeOneMakesNoRequest() throws Exception {
        // A cached config with today's weekday and code 1 is used without a request, so first_view
        // is 3 from the cache and not the served 0.
        prefs().edit().putString("LANGUAGES", json("notice_message", "cached", "first_view", "3"))
                .putString("DAY_NAME", today()).commit();
        launch(json("notice_message", "from server"));
        assertEquals(0, server.requests());
        assertEquals(3, AppUtils.first_view);
        assertEquals("cached|", dialogTexts());
    }

    @Test
    public void noNetworkShowsSnackbarAndRetryFetchesWhenBack() throws Exception {
        // Offline before launch: a snackbar appears instead of a request.
        setOnline(false);
        launch(json());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_internet_connection), snackbarText());
        TextView retry = activity.findViewById(android.support.design.R.id.snackbar_action);
        assertEquals("RETRY", retry.getText().toString());
        assertEquals(0, server.requests());

        // The retry action only fetches once the device is back online.
        setOnline(true);
        retry.performClick();
        settle();
        assertEquals(1, server.requests());
        assertEquals(today(), prefs().getString("DAY_NAME", null));
    }

    @Test
    public void bannerUsesContainerOneForAdmobAndTwoOnFailureOrStartApp() throws Exception {
        View one;
        View two;
        launch(json());
        one = activity.findViewById(R.id.lyt_ad_view_1);
        two = activity.findViewById(R.id.lyt_ad_view_2);
        assertEquals(View.VISIBLE, one.getVisibility());
        assertEquals(View.GONE, two.getVisibility());
        assertEquals(1, adsShown("AdView"));

        // the network drops before the banner's answer comes
        ActivityController<VideoHomeActivity> controller = Robolectric.buildActivity(VideoHomeActivity.class).create();
        setOnline(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, controller.get().findViewById(R.id.lyt_ad_view_1).getVisibility());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.lyt_ad_view_2).getVisibility());
        // Restored so the next launch can go online again.
        setOnline(true);

        // The first launch cached today's config with code 1, so this launch uses the cache and
        // not the served file; the preference is set directly so that startapp is in effect.
        prefs().edit().putString("ad_type", "startapp").commit();
        launch(json("ad_type", "startapp"));
        assertEquals(View.GONE, activity.findViewById(R.id.lyt_ad_view_1).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lyt_ad_view_2).getVisibility());
    }

    @Test
    public void searchGalleryAndHelpOpenWithAndWithoutInterstitial() throws Exception {
        grantStorage();
        // With first_view 1 and last_view 3, search is click 1 and shows an ad, gallery is click 2
        // and shows none, and help is click 3 and shows the second ad.
        launch(json("first_view", "1", "last_view", "3"));
        click(R.id.txt_video_searching);
        assertEquals(".VideoSearchActivity", nextStarted());
        assertEquals(1, adsShown("InterstitialAd"));
        click(R.id.txt_gallery);
        assertEquals(".VideoGalleryActivity", nextStarted());
        assertEquals(1, adsShown("InterstitialAd"));
        click(R.id.txt_help);
        assertEquals(".HelpActivity", nextStarted());
        assertEquals(2, adsShown("InterstitialAd"));
        assertEquals("Help", Robolectric.buildActivity(HelpActivity.class).setup().get().getTitle().toString());
    }

    @Test
    public void shareAppSendsTheConfigLinkThroughAChooser() throws Exception {
        launch(json("share_app_url", "market://details?id=a.b"));
        click(R.id.txt_share_app);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Skips the permission prompt from launch to reach the chooser; if no chooser was started,
        // the null ends the test with an error.
        while (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("market://details?id=a.b", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateUsOpensTheStorePage() throws Exception {
        launch(json("share_app_url", "market://details?id=a.b"));
        click(R.id.txt_rate_us);
        assertEquals(Intent.ACTION_VIEW + " market://details?id=a.b", nextStarted());
    }

    @Test
    public void updateDialogShowsOnlyForAHigherVersionAndOkClearsPrefsAndOpensStore() throws Exception {
        // A served version equal to 17 shows no update dialog.
        launch(json("app_version", "17"));
        assertEquals("", dialogTexts());

        // Cleared so the next launch fetches again instead of reusing today's cached config with
        // version 17.
        prefs().edit().clear().commit();
        launch(json("app_version", "18", "share_app_url", "market://details?id=com.norvano.download.pro"));
        assertTrue(dialogTexts().startsWith("Please Update this App"));
        // The config is saved even when an update is due.
        assertNotNull(prefs().getString("LANGUAGES", null));
        Dialog update = ShadowDialog.getLatestDialog();
        update.findViewById(R.id.txt_ok).performClick();
        // ok clears every preference and then opens the config's store link.
        assertTrue(prefs().getAll().isEmpty());
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.norvano.download.pro", nextStarted());
    }

    @Test
    public void permissionAnswerOpensPendingScreenOrShowsToast() throws Exception {
        launch(json());
        // Without a grant, the click does not open the gallery and the denied toast shows.
        click(R.id.txt_gallery);
        String denied = RuntimeEnvironment.getApplication().getString(R.string.info_permission_denied);
        assertEquals(denied, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();

        // Request code 1 matches AppUtils.PERMISSION_REQUEST_CODE; a granted answer opens the
        // gallery that was waiting.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(".VideoGalleryActivity", nextStarted());
        assertNull(ShadowToast.getTextOfLatestToast());

        // A denied answer shows the toast again, and nothing is started.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(denied, ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }

    // ---- the rules the jobs rest on

    @Test
    public void nonNumericFirstViewAbortsTheParseSoNothingIsSaved() throws Exception {
        // "two" does not parse as a number, and the handling stops there, so neither the config
        // nor the notice is saved or shown.
        launch(json("first_view", "two", "notice_message", "never"));
        assertNull(prefs().getString("LANGUAGES", null));
        assertEquals("", dialogTexts());
    }

    @Test
    public void otherCodeOrOtherWeekdayRefetches() throws Exception {
        // Even with today's weekday, a cached code other than 1 fetches again.
        prefs().edit().putString("LANGUAGES", json("code", "0")).putString("DAY_NAME", today()).commit();
        launch(json("notice_message", "fresh"));
        assertEquals(1, server.requests());
        assertEquals("fresh|", dialogTexts());

        // Any weekday that differs from today works.
        String otherDay = today().equals("Monday") ? "Tuesday" : "Monday";
        prefs().edit().putString("LANGUAGES", json()).putString("DAY_NAME", otherDay).commit();
        launch(json());
        assertEquals(2, server.requests());
        assertEquals(today(), prefs().getString("DAY_NAME", null));
    }

    @Test
    public void serverErrorShowsToastAndCachesNothing() throws Exception {
        // Stopped before launch, so the config request fails to connect.
        server.stop();
        launch(json());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.server_error_msg),
                ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getAll().isEmpty());
    }

    @Test
    public void clickCountShowsAdsOnFirstAndLastViewThenResetsToFirstView() throws Exception {
        grantStorage();
        // start_app_video 100 keeps every StartApp ad in these six clicks a non-video. The counts
        // go 1, 2 (ad), 3, 4 (ad, reset to 2), 3, 4 (ad, reset to 2), which gives the ads listed
        // below and ends at 2.
        launch(json("ad_type", "startapp", "first_view", "2", "last_view", "4", "start_app_video", "100"));
        int[] adsAfterClick = {0, 1, 1, 2, 2, 3};
        for (int adsExpected : adsAfterClick) {
            click(R.id.txt_help);
            assertEquals(".HelpActivity", nextStarted());
            assertEquals(adsExpected, adsShown("StartAppAd"));
        }
        assertEquals(2, AppUtils.cnt_click);
    }

    @Test
    public void adTypeBothAlternatesFromIsAdFirstAndUnknownFallsBackToStartApp() throws Exception {
        grantStorage();
        // With first_view 1 and last_view 2, each click after the first reaches last_view and
        // shows an ad. is_ad_first true makes the order interstitial, StartApp, interstitial.
        launch(json("ad_type", "both", "is_ad_first", "true", "first_view", "1", "last_view", "2"));
        click(R.id.txt_help);
        assertEquals(1, adsShown("InterstitialAd"));
        assertEquals(0, adsShown("StartAppAd"));
        click(R.id.txt_help);
        assertEquals(1, adsShown("StartAppAd"));
        click(R.id.txt_help);
        assertEquals(2, adsShown("InterstitialAd"));

        // An unknown ad_type on the fourth ad click shows a StartApp ad and no interstitial.
        AppUtils.ad_type = "other";
        click(R.id.txt_help);
        assertEquals(2, adsShown("InterstitialAd"));
        assertEquals(2, adsShown("StartAppAd"));
    }

    @Test
    public void everyStartAppVideoThAdIsAVideo() throws Exception {
        grantStorage();
        // With first_view 1 and last_view 2, all four clicks show an ad, and with start_app_video
        // 2 the second and fourth of them are videos.
        launch(json("ad_type", "startapp", "first_view", "1", "last_view", "2", "start_app_video", "2"));
        for (int i = 0; i < 4; i++) {
            click(R.id.txt_help);
        }
        String[] shown = new String[4];
        for (int i = 0; i < 4; i++) {
            shown[i] = ShadowLog.getLogsForTag("StartAppAd").get(i).msg;
        }
        assertFalse(shown[0].startsWith("video"));
        assertTrue(shown[1].startsWith("video"));
        assertFalse(shown[2].startsWith("video"));
        assertTrue(shown[3].startsWith("video"));
    }

    @Test
    public void failedInterstitialFallsBackToStartAppAndTheFeatureStillOpens() throws Exception {
        grantStorage();
        launch(json("first_view", "1", "last_view", "2"));
        // Going offline after launch means neither ad network shows anything, yet the click is
        // still counted and search still opens.
        setOnline(false);
        click(R.id.txt_video_searching);
        assertEquals(1, AppUtils.cnt_click_video);
        assertEquals(0, adsShown("InterstitialAd") + adsShown("StartAppAd"));
        assertEquals(".VideoSearchActivity", nextStarted());
    }

    @Test
    public void updateOkWithoutMarketAppShowsSnackbar() throws Exception {
        launch(json("app_version", "99"));
        // checkActivities(true) makes startActivity throw when nothing handles the intent, as on a
        // device without a market app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to find market app", snackbarText());
    }
}
