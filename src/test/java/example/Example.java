/*
 * Drives one AppLog instance through the static facade as an app would. It starts the instance on
 * a Robolectric activity, sends to the URL in the "collector" system property, and sets user,
 * channel and common header fields. It then records pages, a dialog, a labelled view, events, a
 * deep link and a location. flushAndWait uploads pending data and blocks until the StatsListener
 * reports a result, in three rounds: plain, with privacy mode leaving out the email key, and with
 * encryption. It ends by printing the device id beside a second instance's and the remote config.
 */
package example;

import static analytics.AppLogFacade.*;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.widget.Button;

import analytics.AppConfig;
import analytics.AppLogApi;
import analytics.StatsListener;

import java.util.Collections;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example app, run by README's second command against the collector stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Starts with no permits; onJsonResult releases one per upload result and flushAndWait takes
     * one, pairing each flush with its reply.
     */
    private final Semaphore replies = new Semaphore(0);

    @Test
    public void run() throws Exception {
        Activity first = Robolectric.buildActivity(Activity.class).create().get();
        initWithActivity(first, new AppConfig("example_app"), first);
        // Without the property, the local port 8765 is used.
        setHostList(Collections.singletonList(System.getProperty("collector", "http://localhost:8765/")), true);
        setUserId("user-42");
        setChannel("example_channel");
        setCustomProperty("plan", "free");
        setCommonParams(new JSONObject().put("build", "debug"));
        setAutoTrack(true);
        addStatsListener(new StatsListener() {
            public void onReport(boolean isDebug, String action, String category, String label, String param, String extra, String data) {
            }

            public void onJsonReport(boolean isDebug, JSONObject data) {
            }

            public void onEventRecord(String category, String event, String param) {
            }

            public void onNamedEvent(String type, String name) {
            }

            public void onJsonResult(boolean delivered, JSONObject reply) {
                System.out.println((delivered ? "reply: " : "not delivered: ") + reply);
                replies.release();
            }
        });
        startActivity();
        // Two more activities are built and set up after auto tracking is on, so they pass through
        // the activity lifecycle while tracking is enabled.
        Robolectric.buildActivity(Activity.class).setup();
        Robolectric.buildActivity(Activity.class).setup();
        trackDialog(new Dialog(first), "rate_dialog");
        Button button = new Button(first);
        setViewLabel(button, "buy");
        trackView(button);
        trackEvent("app_open");
        logEvent("purchase", new JSONObject().put("item", "book").put("email", "a@example.com"));
        handleDeepLink(Uri.parse("example://open?campaign=winter"));
        trackLocation(52.52f, 13.4f, "gps");
        flushAndWait();

        // Privacy keys are set on the instance returned by getInstance, since the facade is not
        // called for them here.
        getInstance().setPrivacyKeys(new String[] {"email"});
        setPrivacyMode(true, "user opted out");
        // The same event as before, logged again now that email is a privacy key and privacy mode
        // is on, so this upload should carry only the item.
        logEvent("purchase", new JSONObject().put("item", "pen").put("email", "a@example.com"));
        flushAndWait();
        setEncryptEnabled(true);
        trackEvent("secret");
        flushAndWait();
        // A separate instance initialised with the same app id, used only to compare its device id
        // with the facade's.
        AppLogApi second = createInstance();
        second.initWithConfig(first, new AppConfig("example_app"));
        System.out.println("device id: " + getDeviceId() + ", in a second instance: " + second.getDeviceId());
        System.out.println("remote config: " + getRemoteConfig());
    }

    private void flushAndWait() throws InterruptedException {
        flush();
        // The tryAcquire result is ignored, so a missing reply delays the run by at most ten
        // seconds rather than failing it.
        replies.tryAcquire(10, TimeUnit.SECONDS);
    }
}
