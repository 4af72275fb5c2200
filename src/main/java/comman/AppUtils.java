/*
 * The static fields here are shared by every screen in the process, so a value written when the
 * config arrives stays until the process ends or something assigns it again. checkPermission only
 * starts the prompt, and the answer reaches the calling activity later. ShareApp and RateUs both
 * pass their link through storeUrl, so the two always open the same address.
 */
package comman;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.norvano.download.pro.R;

/**
 * Ad settings filled from the server config, the click counters read by the home screen, and the
 * permission, share, rate and network helpers.
 */
public class AppUtils {

    /**
     * Strings from the server config; the ad_type values used in the tests are admob, startapp and
     * both.
     */
    public static String fb_banner = "";
    public static String fb_interstitial = "";
    public static String ad_type = "";
    public static boolean is_ad_first = false;

    // Clicks that show an ad; 0 shows none until the config sets them.
    public static int first_view = 0;
    public static int last_view = 0;
    // Every start_app_video-th StartApp ad is a video. It is a divisor, so it is never 0.
    public static int start_app_video = 3;
    /**
     * Running counts kept across screens. In the test with first_view 2 and last_view 4, six
     * clicks end at cnt_click 2, so the count drops back to first_view after reaching last_view.
     */
    public static int cnt_click = 0;
    public static int cnt_click_video = 0;
    // Request timeout in seconds.
    public static int timeout = 20;

    /**
     * The answer to the prompt comes back to onRequestPermissionsResult with this same code, 1.
     */
    public static final int PERMISSION_REQUEST_CODE = 1;

    /**
     * True when the storage permission is held. Otherwise it is asked for, the answer comes back in
     * the activity's onRequestPermissionsResult, and this returns false.
     */
    public static boolean checkPermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The request is asynchronous: false is returned at once, before the user has answered.
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        return false;
    }

    // The config's link, or this package's store page when the config gave none.
    private static String storeUrl(Activity activity, String url) {
        if (url != null && !url.isEmpty()) {
            return url;
        }
        return "market://details?id=" + activity.getPackageName();
    }

    public static void ShareApp(Activity activity, String url) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        shareIntent.putExtra(Intent.EXTRA_TEXT, storeUrl(activity, url));
        // createChooser wraps the send intent in an ACTION_CHOOSER intent that carries it as
        // EXTRA_INTENT.
        activity.startActivity(Intent.createChooser(shareIntent, "Share via"));
    }

    public static void RateUs(Activity activity, String url) {
        Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl(activity, url)));
        // If no installed app handles the link's scheme, startActivity throws
        // ActivityNotFoundException; it is caught so a toast shows instead of a crash.
        try {
            activity.startActivity(rateIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "Unable to find market app", Toast.LENGTH_LONG).show();
        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, so that case counts
        // as offline, and so does a network that exists but is not connected.
        return networkInfo != null && networkInfo.isConnected();
    }
}
