/*
 * main sets two system properties, config.url and start.taps, and then runs this class as a JUnit
 * test in the same JVM, so the Robolectric test reads its inputs from those properties. run
 * restores the saved preferences, counts the Volley requests in flight through a queue listener,
 * applies any leading network taps, and launches the activity. It then alternates tap and show.
 * show waits in settle until the requests and the main looper are idle, prints the new state, and
 * records any permission prompt in the prompt field, which a later grant or deny tap uses up. The
 * preferences are written back only after the last tap.
 */
package com.norvano.download.pro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import configserver.ConfigServer;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command. Usage: StartApp CONFIG.json|down [TAP...]
 *
 * Serves CONFIG.json from the config server stand-in on a loopback port (with "down", nothing
 * listens there), points the app's config.url setting at it, and launches the manifest's launcher
 * activity on Robolectric as a device would. It then plays the taps in order: an entry (search,
 * gallery, help, share, rate), ok (the dialog's button), retry (the snackbar's action), grant or
 * deny (the pending permission prompt), offline or online (the device's network; before any other
 * tap, the network that the app starts with). After the launch
 * and each tap it prints the screen and what was started. The preferences are kept in
 * target/device-prefs.properties from one run to the next, as a device keeps them.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * The permission request intent that the activity starts carries the permission names under
     * this key. show uses the key to tell a prompt apart from a real screen, and tap reads the
     * names back from it.
     */
    static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    /**
     * A relative path, resolved against the working directory of the run.
     */
    static final File SAVED_PREFS = new File("target/device-prefs.properties");

    /**
     * The launched activity; every entry tap, snackbar lookup and started-intent check goes
     * through it.
     */
    private Activity home;
    /**
     * The pending permission intent, set by show and cleared by grant or deny; null means no
     * prompt is waiting.
     */
    private Intent prompt;
    /**
     * Captured before any network tap so that online can put the same NetworkInfo back.
     */
    private NetworkInfo onlineNetwork;
    /**
     * The toast count and log index already printed, so show reports only what is new since the
     * last screen.
     */
    private int toasts;
    private int logs;
    /**
     * Incremented on QUEUED and decremented on FINISHED; settle waits for it to reach 0.
     */
    private final AtomicInteger requestsInFlight = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        ConfigServer server = null;
        // With no arguments at all, or with down, no server is started.
        if (args.length > 0 && !args[0].equals("down")) {
            server = new ConfigServer(Paths.get(args[0]), 0);
            System.setProperty("config.url", server.url());
        } else {
            // Binding port 0 makes the OS pick a free port, and closing it at once leaves an
            // address where nothing listens, so the app's request fails to connect.
            ServerSocket socket = new ServerSocket(0);
            socket.close();
            System.setProperty("config.url", "http://127.0.0.1:" + socket.getLocalPort() + ConfigServer.PATH);
        }
        System.out.println("config url: " + System.getProperty("config.url"));
        // Everything after the first argument becomes the tap list; Math.min keeps the copy range
        // valid when args is empty. For example, {cfg.json, search, ok} gives "search ok".
        System.setProperty("start.taps", String.join(" ", Arrays.copyOfRange(args, Math.min(1, args.length), args.length)));
        // Runs in the same JVM, so the properties set above are visible to run.
        Result result = new JUnitCore().run(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        if (server != null) {
            server.stop();
        }
        // Exit code 0 only when the test passed; System.exit also ends any threads still running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("ResDetails", Context.MODE_PRIVATE);
        Properties saved = new Properties();
        if (SAVED_PREFS.exists()) {
            // Properties holds only strings, so every restored value is put back as a string,
            // whatever type it had when it was saved.
            saved.load(new FileReader(SAVED_PREFS));
        }
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : saved.stringPropertyNames()) {
            editor.putString(key, saved.getProperty(key));
        }
        // commit writes synchronously, so the values are in place before the activity reads them.
        editor.commit();
        // The listener sees every request on the app's one shared queue, which is exactly what
        // settle needs to count.
        AppController.getInstance().getRequestQueue().addRequestEventListener(new RequestQueue.RequestEventListener() {
            @Override
            public void onRequestEvent(com.android.volley.Request<?> request, int event) {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                    requestsInFlight.incrementAndGet();
                } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                    requestsInFlight.decrementAndGet();
                }
            }
        });

        // Read before any offline tap can set it to null.
        onlineNetwork = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        String taps = System.getProperty("start.taps", "").trim();
        // An empty property gives an empty list rather than one empty tap, since "".split(" ")
        // yields [""].
        List<String> toPlay = new ArrayList<>(Arrays.asList(taps.isEmpty() ? new String[0] : taps.split(" ")));
        // offline or online before any other tap is the device's state when the app starts
        while (!toPlay.isEmpty() && (toPlay.get(0).equals("offline") || toPlay.get(0).equals("online"))) {
            System.out.println("device " + toPlay.get(0));
            setOnline(app, toPlay.remove(0).equals("online"));
        }
        // Resolving through the package manager starts whichever activity the manifest marks as
        // MAIN and LAUNCHER, without naming a class here.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        System.out.println("launch " + launcher.activityInfo.name);
        // setup takes the activity through create, start and resume until it is visible, as a
        // device launch would.
        home = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch)
                .setup().get();
        show();
        // show runs after every tap, so each printed screen reflects that tap and whatever it
        // started.
        for (String tap : toPlay) {
            System.out.println("\n> tap " + tap);
            tap(tap);
            show();
        }

        // Cleared first so that keys the app removed, as when the update dialog's ok clears the
        // preferences, are not saved again.
        saved.clear();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // String.valueOf turns other types into text, such as true into "true", and they come
            // back as strings on the next run.
            saved.setProperty(entry.getKey(), String.valueOf(entry.getValue()));
        }
        saved.store(new FileWriter(SAVED_PREFS), "preferences ResDetails");
    }

    private void tap(String tap) {
        String[] entries = {"search", "gallery", "help", "share", "rate"};
        int[] ids = {R.id.txt_video_searching, R.id.txt_gallery, R.id.txt_help, R.id.txt_share_app, R.id.txt_rate_us};
        // The two arrays are parallel: "help" gives index 2 and so R.id.txt_help; any tap that is
        // not an entry gives -1.
        int entry = Arrays.asList(entries).indexOf(tap);
        if (entry >= 0) {
            home.findViewById(ids[entry]).performClick();
        } else if (tap.equals("ok")) {
            // The shown list is in the order the dialogs appeared. Reversing it clicks ok on the
            // newest dialog that is still showing, and break limits the tap to one click.
            List<Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
            Collections.reverse(dialogs);
            for (Dialog dialog : dialogs) {
                if (dialog.isShowing() && dialog.findViewById(R.id.txt_ok) != null) {
                    dialog.findViewById(R.id.txt_ok).performClick();
                    break;
                }
            }
        } else if (tap.equals("retry")) {
            // Null when no snackbar has been made; isShown also rules out one that has already
            // gone.
            View retry = home.findViewById(android.support.design.R.id.snackbar_action);
            if (retry != null && retry.isShown()) {
                retry.performClick();
            }
        } else if ((tap.equals("grant") || tap.equals("deny")) && prompt != null) {
            // The system's answer comes back as the prompt's activity result.
            String[] names = prompt.getStringArrayExtra(PERMISSION_NAMES);
            // New int arrays start at 0, which is PERMISSION_GRANTED, so grant leaves them as they
            // are and deny fills them with PERMISSION_DENIED.
            int[] results = new int[names.length];
            if (tap.equals("grant")) {
                // Grant also marks the permission as held by the application, so later checks
                // succeed as well, not only this answer.
                shadowOf(home.getApplication()).grantPermissions(names);
            } else {
                Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            }
            shadowOf(home).receiveResult(prompt, Activity.RESULT_OK, new Intent().putExtra(PERMISSION_NAMES, names)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
            // Cleared so that a second grant or deny without a new prompt does nothing.
            prompt = null;
        } else if (tap.equals("offline") || tap.equals("online")) {
            setOnline(home, tap.equals("online"));
        } else {
            System.out.println("(nothing to tap for " + tap + ")");
        }
    }

    private void setOnline(Context context, boolean online) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what AppUtils.isNetworkConnected treats as offline.
        shadowOf(cm).setActiveNetworkInfo(online ? onlineNetwork : null);
    }

    /** Lets the network answer and the main looper run until the screen is still. */
    private void settle() throws InterruptedException {
        // The 30 second cap keeps a request that never finishes from hanging the run; after it,
        // the screen is printed as it stands.
        long end = System.currentTimeMillis() + 30000;
        do {
            // idle runs the tasks posted to the main looper, and the sleep gives Volley's network
            // threads time to answer. The loop runs at least once even when nothing is in flight.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (requestsInFlight.get() > 0 && System.currentTimeMillis() < end);
        // One more pass runs whatever the last response posted back.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void show() throws Exception {
        settle();
        System.out.println("[" + home.getTitle() + "]");
        print(home.findViewById(android.R.id.content));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("  dialog:");
                print(dialog.getWindow().getDecorView());
            }
        }
        // Only the latest toast is printed, so if two appeared since the last screen, the first of
        // them is not shown.
        if (toasts < ShadowToast.shownToastCount()) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        // logs persists across calls, so each entry is looked at once; only the three ad tags are
        // printed.
        for (; logs < ShadowLog.getLogs().size(); logs++) {
            ShadowLog.LogItem item = ShadowLog.getLogs().get(logs);
            if (item.tag.equals("AdView") || item.tag.equals("InterstitialAd") || item.tag.equals("StartAppAd")) {
                System.out.println("  ad: " + item.tag + " " + item.msg);
            }
        }
        Intent started;
        // Drains the started-activity queue, so each intent is reported exactly once.
        while ((started = shadowOf(home).getNextStartedActivity()) != null) {
            if (started.hasExtra(PERMISSION_NAMES)) {
                prompt = started;
                System.out.println("  permission prompt: " + Arrays.toString(started.getStringArrayExtra(PERMISSION_NAMES)));
                continue;
            }
            System.out.println("  started: " + describe(started));
            // Only intents with a component become screens. Implicit ones, such as the share
            // chooser or a market link, are only described, and the opened screen is not kept.
            if (started.getComponent() != null) {
                Activity screen = Robolectric.buildActivity(
                        Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
                System.out.println("  opened screen [" + screen.getTitle() + "]");
            }
        }
    }

    private static String describe(Intent intent) {
        // For example ".HelpActivity" for a component, otherwise the action string.
        String text = intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction();
        if (intent.getData() != null) {
            text += " " + intent.getData();
        }
        if (intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
            text += " text=\"" + intent.getStringExtra(Intent.EXTRA_TEXT) + "\"";
        }
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        return inner == null ? text : text + " of " + describe(inner);
    }

    /** Prints the visible texts, and the ids of visible views from the app's own layouts. */
    private void print(View view) {
        // A view that is not visible is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view.getId() > 0
                && home.getResources().getResourcePackageName(view.getId()).equals(home.getPackageName())) {
            System.out.println("  [" + home.getResources().getResourceEntryName(view.getId()) + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
