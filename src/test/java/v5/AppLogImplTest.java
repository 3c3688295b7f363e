/*
 * Tests AppLogApi instances under Robolectric, with the test class itself as event, stats,
 * session, result and plugin listener. Each callback appends a tagged string such as "saved:a" to
 * seen, so tests can assert the exact order of callbacks. Most instances send through a request
 * handler that records headers and a copy of each body instead of using the network, and answers
 * with the reply field. One test swaps in the real network client against a local HttpServer to
 * see status codes and host order.
 */
package v5;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Button;
import android.widget.TextView;

import analytics.*;
import com.sun.net.httpserver.HttpServer;
import r5.ResultCallback;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.*;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AppLogImplTest implements EventTracker, StatsListener, SessionListener, ResultCallback, Plugin {

    /**
     * Copy-on-write because expect reads it in a polling loop while callbacks may add to it from
     * other threads.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();
    /**
     * Filled by the recording handler; sent() polls it with a timeout, so a missing upload fails
     * the test after five seconds.
     */
    private final BlockingQueue<JSONObject> bodies = new LinkedBlockingQueue<>();
    private final List<Map<String, String>> headers = new CopyOnWriteArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Volatile so a value set by a test is seen by the handler on whichever thread sends.
     */
    private volatile String reply = "{}"; // null: the host fails
    private AppLogApi api;

    @Before
    public void setUp() {
        api = instance();
    }

    /** A started instance whose requests reach this test. */
    private AppLogApi instance() {
        AppLogApi instance = AppLogFacade.createInstance();
        instance.initWithConfig(app, new AppConfig("app"));
        // Headers and a reparsed copy of the body are recorded before the failure check, so even
        // requests that fail can be inspected.
        instance.setRequestHandler((url, body, h) -> {
            headers.add(h);
            bodies.add(new JSONObject(body.toString()));
            if (reply == null) {
                throw new IOException("down");
            }
            return new JSONObject(reply);
        });
        instance.setHostList(Collections.singletonList("http://collector"), true);
        instance.start();
        return instance;
    }

    private JSONObject sent() throws InterruptedException {
        // Blocks up to five seconds; null means no request arrived in that time.
        JSONObject body = bodies.poll(5, TimeUnit.SECONDS);
        assertNotNull("no request", body);
        return body;
    }

    private JSONArray sentEvents() throws InterruptedException, JSONException {
        api.flush();
        return sent().getJSONArray("events");
    }

    private JSONObject header() throws Exception {
        // Tracks a throwaway event so the flush produces a request whose header can be read.
        api.trackEvent("x");
        api.flush();
        return sent().getJSONObject("header");
    }

    private void expect(String entry) throws InterruptedException {
        // Polls every 10 ms and fails after 500 tries, about five seconds, naming the missing
        // entry and what was seen.
        for (int i = 0; !seen.contains(entry); i++) {
            assertTrue(entry + " not in " + seen, i < 500);
            Thread.sleep(10);
        }
    }

    @Test
    public void initOnceThroughFacade() {
        // The empty app id is expected to read back as "applog_stats", and the second
        // initWithConfig with "other" to be ignored.
        AppConfig config = new AppConfig("");
        AppLogFacade.initWithConfig(app, config);
        AppLogFacade.initWithConfig(app, new AppConfig("other"));
        AppLogFacade.start();
        assertTrue(AppLogFacade.isInitializedFlag() && AppLogFacade.isReady() && AppLogFacade.isStarted());
        assertEquals("applog_stats", AppLogFacade.getAppId());
        assertSame(app, AppLogFacade.getContext());
    }

    @Test
    public void startActivityStartsPluginsAndTracksTheActivity() {
        // The activity is only built, not created; startActivity is expected to start the plugin
        // first, then report the activity as a page through onEventRecord and onNamedEvent, while
        // isEnabled stays false.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        AppLogApi other = AppLogFacade.createInstance();
        other.initWithActivity(activity, new AppConfig("app"), activity);
        other.addPlugin(this);
        other.addStatsListener(this);
        other.startActivity();
        assertTrue(other.isStarted() && other.getSessionId() != null);
        assertFalse(other.isEnabled());
        assertEquals(Arrays.asList("plugin", "record:page:page", "named:page:android.app.Activity"), seen);
        // Passing the activity still leaves getContext returning the application.
        other.setAppContext(activity);
        assertSame(app, other.getContext());
    }

    @Test
    public void trackedEventsReachListenersAndUpload() throws Exception {
        api.addEventListener(this);
        api.addStatsListener(this);
        // The filter drops only "dropped", so of the five sends (a, dropped, b, raw 42, c) four
        // reach the body, with the raw id at index 2 as the string "42".
        api.setEventFilter((event, params) -> !event.equals("dropped"));
        api.setEventExtras(new JSONObject().put("screen", "home"));
        Bundle bundle = new Bundle();
        bundle.putInt("n", 2);
        api.trackEvent("a");
        api.trackEvent("dropped");
        api.trackEventWithBundle("b", bundle);
        api.sendRawEvent(42, null);
        api.sendEvent("c", null);
        // No flush is called; the test expects the four events to be uploaded anyway.
        JSONArray events = sent().getJSONArray("events");
        assertEquals(4, events.length());
        assertEquals("42", events.getJSONObject(2).getString("event"));
        // Bundle values and the event extras are expected to merge into one params string, bundle
        // key first.
        assertEquals("{\"n\":2,\"screen\":\"home\"}", events.getJSONObject(1).getString("params"));
        assertEquals("c", api.getLastEventName());
        assertTrue(seen.containsAll(Arrays.asList("event:a", "record:event:a")) && !seen.contains("event:dropped"));
    }

    @Test
    public void delayedEventIsRecordedAfterTheDelay() {
        api.sendDelayed("later", null, 1000);
        // Advancing the main looper 999 ms and then 1 ms checks that the event is recorded exactly
        // at the 1000 ms delay and not before.
        ShadowLooper.idleMainLooper(999, TimeUnit.MILLISECONDS);
        assertNull(api.getLastEventName());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals("later", api.getLastEventName());
    }

    @Test
    public void uploadsTryHostsInOrderAndKeepFailedEvents() throws Exception {
        // Binds an ephemeral local port; /fail answers 500 and any other path 200 with {}.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            seen.add("hit:" + path);
            exchange.sendResponseHeaders(path.equals("/fail") ? 500 : 200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        server.start();
        try {
            String fail = "http://127.0.0.1:" + server.getAddress().getPort() + "/fail";
            // The recording handler is replaced by the instance's own network client, so real HTTP
            // statuses decide success.
            api.setRequestHandler(api.getNetworkClient());
            api.setHostList(Collections.singletonList(fail), true);
            api.addSessionListener(this);
            api.trackEvent("a");
            api.flush();
            api.setRetryCount(1);
            api.sendWithRetry(new JSONObject(), this);
            expect("error:" + fail);
            api.setHostList(Collections.singletonList(fail.replace("fail", "")), false);
            api.flush();
            api.sendWithCallback(new JSONObject(), this);
            expect("reply:{}");
            // The first flush fails and keeps a; sendWithRetry with one retry hits /fail twice and
            // then reports the error. After the second setHostList every request still tries /fail
            // before /, so a is sent on the next flush. That makes the five hits on fail the
            // monitor counts: 1 + 2 + 1 + 1.
            assertEquals(Arrays.asList("saved:a", "hit:/fail", "failed:a", "hit:/fail", "hit:/fail", "error:" + fail,
                    "hit:/fail", "hit:/", "sent:a", "hit:/fail", "hit:/", "reply:{}"), seen);
            assertEquals(5, api.getMonitor().getCount(fail));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cachedEventsComeBackInANewInstance() throws Exception {
        api.trackEvent("kept");
        // flushCache stores the unsent event; a new instance is expected to upload it once
        // started.
        api.flushCache();
        instance();
        assertEquals("kept", sent().getJSONArray("events").getJSONObject(0).getString("event"));
    }

    @Test
    public void requestHeadersJoinInOrder() throws Exception {
        api.setParams(Collections.singletonMap("A", "1"));
        api.setHeaderProvider(info -> new HashMap<>(Collections.singletonMap("B", info.getIdentifier())));
        api.trackEvent("a");
        api.sendWithHeaders(app, Collections.singletonMap("A", "3"), true, new DeviceInfo("dev", "inst"));
        JSONObject body = sent();
        assertEquals("dev", body.getJSONObject("header").getString("device_id"));
        assertEquals(1, body.getJSONArray("events").length());
        // Expected: the per-call A=3 wins over setParams' A=1, and the provider gets the
        // instance's own device info, so B is its device id, while the body header takes device_id
        // from the DeviceInfo passed in. TreeMap sorts the keys so the string is stable.
        assertEquals("{A=3, B=" + api.getDeviceId() + "}", new TreeMap<>(headers.get(0)).toString());
    }

    @Test
    public void headerFieldsShowInTheNextRequest() throws Exception {
        api.setChannel("ch");
        api.setCustomProperty("plan", "free");
        api.setCommonParams(new JSONObject().put("brand", "common"));
        api.setBrand("br");
        api.setParamsProvider(() -> Collections.singletonMap("channel", "provided"));
        api.setLanguage("fr");
        JSONObject header = header();
        // The params provider's channel wins over setChannel, and the common params' brand wins
        // over setBrand.
        assertEquals("provided", header.getString("channel"));
        assertEquals("common", header.getString("brand"));
        assertEquals("free", header.getJSONObject("custom").getString("plan"));
        assertEquals("fr", header.getString("language"));
        assertEquals("app", header.getString("app_id"));
        // A null language falls back to the default locale's language.
        api.setLanguage(null);
        assertEquals(Locale.getDefault().getLanguage(), api.getLanguage());
    }

    @Test
    public void userFieldsShowInTheHeader() throws Exception {
        api.setUserId("u");
        api.setUid(7L);
        api.setUid(null);
        api.setAccount(new Account("me", "type"));
        JSONObject header = header();
        assertEquals("u", header.getString("user_unique_id"));
        assertEquals("me", header.getString("account"));
        // Setting uid back to null after 7 is expected to drop the field from the header entirely.
        assertFalse(header.has("uid"));
    }

    @Test
    public void deviceIdsAreKeptAndGuardedByPermission() {
        String id = api.getDeviceId();
        AppLogApi second = instance();
        // A second instance on the same application reads the same stored device id.
        assertEquals(id, second.getDeviceId());
        // Without READ_PHONE_STATE the default is returned; once the permission is granted, the
        // device id; with false and an empty DeviceInfo, the default again.
        assertEquals("def", api.getDeviceInfo(app, "def", true, null));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals(id, api.getDeviceInfo(app, "def", true, null));
        assertEquals("def", api.getDeviceInfo(app, "def", false, new DeviceInfo("", "")));
    }

    @Test
    public void sessionChangesAfterTimeoutAndListenersCanLeave() throws Exception {
        api.addSessionListener(this);
        String first = api.getSessionId();
        api.startSession();
        api.trackEvent("a");
        String second = api.getSessionId();
        assertNotEquals(first, second);
        // A zero timeout and a 5 ms pause make the next event start a new session; after the
        // listener is removed, c is not reported.
        api.setSessionTimeout(0);
        Thread.sleep(5);
        api.trackEvent("b");
        assertNotEquals(second, api.getSessionId());
        api.removeSessionListener(this);
        api.trackEvent("c");
        assertEquals(Arrays.asList("saved:a", "saved:b"), seen);
    }

    @Test
    public void hooksSeeEachBody() throws Exception {
        api.addStatsListener(this);
        api.addJsonCallback(body -> seen.add("json"));
        // The data handler strips events before sending; the callbacks are expected in the order
        // json, jsonReport:false, result:true.
        api.setDataHandler(body -> body.remove("events"));
        api.sendJson(new JSONObject("{\"events\":[]}"));
        assertFalse(sent().has("events"));
        expect("result:true");
        assertEquals(Arrays.asList("json", "jsonReport:false", "result:true"), seen);
    }

    @Test
    public void remoteConfigIsKeptAndRead() throws Exception {
        reply = "{\"config\": {\"rate\": 5, \"name\": null}}";
        api.setDataCallback(config -> seen.add(config.toString()));
        api.sendJson(new JSONObject());
        sent();
        expect("{\"rate\":5,\"name\":null}");
        AppLogApi second = instance();
        // A later instance reads the config back, so it is stored. getValue gives null for a JSON
        // null rather than the default, and getValueAs gives the default when the stored Integer
        // is not a String.
        assertEquals("{\"rate\":5,\"name\":null}", second.getRemoteConfig().toString());
        assertEquals(Integer.valueOf(5), second.getValue("rate", 0));
        assertNull(second.getValue("name", "def"));
        assertEquals("def", second.getValue("absent", "def"));
        assertEquals("def", second.getValueAs("rate", "def", String.class));
        api.setAbTestValue("s1", "snap");
        assertEquals("snap", header().getJSONObject("ab_test").getString("s1"));
    }

    @Test
    public void privacyKeysAreLeftOut() throws Exception {
        api.setPrivacyKeys(new String[] {"email"});
        api.setPrivacyMode(true, "opt out");
        api.logEvent("a", new JSONObject().put("email", "x").put("item", "y"));
        assertEquals("{\"item\":\"y\"}", sentEvents().getJSONObject(0).getString("params"));
    }

    @Test
    public void encryptedBodyDecryptsToWhatListenersSaw() throws Exception {
        api.setAppKey("key");
        api.setEncryptEnabled(true);
        api.addJsonCallback(body -> seen.add(body.toString()));
        api.sendJson(new JSONObject().put("a", 1));
        // The body is expected as Base64 of a 16-byte IV followed by AES/CBC/PKCS5 ciphertext,
        // keyed by the SHA-256 of the app key; the plaintext must equal the JSON the callback saw.
        byte[] data = Base64.decode(sent().getString("encrypted"), Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] key = MessageDigest.getInstance("SHA-256").digest("key".getBytes(StandardCharsets.UTF_8));
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
        assertEquals(seen.get(0), new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8));
    }

    @Test
    public void debugModeUploadsEachEventAndLogs() throws Exception {
        api.setDebugMode(true);
        api.setLogEnabled(true);
        api.addStatsListener(this);
        api.trackEvent("now");
        // In debug mode the event is uploaded without a flush, and the stats listener gets a debug
        // JSON report.
        assertEquals("now", sent().getJSONArray("events").getJSONObject(0).getString("event"));
        expect("jsonReport:true");
        assertFalse(ShadowLog.getLogsForTag("AppLog").isEmpty());
    }

    @Test
    public void pluginAddedAfterStartStartsAtOnce() {
        api.addPlugin(this);
        // The instance was started in setUp, so adding a plugin now starts it at once.
        assertEquals(Collections.singletonList("plugin"), seen);
    }

    /**
     * An activity that supplies PageInfo, whose path, title and extras are expected in its page
     * params.
     */
    public static class Shop extends Activity implements PageInfo {
        public String path() {
            return "/shop";
        }

        public String title() {
            return "Shop";
        }

        public JSONObject getExtras() {
            return new JSONObject(Collections.singletonMap("tab", "1"));
        }
    }

    @Test
    public void pagesAndDialogsAreTracked() throws Exception {
        api.addStatsListener(this);
        Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
        api.setAutoTrack(true);
        Shop shop = Robolectric.buildActivity(Shop.class).setup().get();
        api.setAutoTrack(false);
        api.setTag(plain, "Home");
        api.startActivityTrack(plain, 3);
        api.trackDialog(new Dialog(plain), "rate");
        api.ignoreClasses(Shop.class);
        api.trackPage(shop);
        // plain is set up before auto tracking and Shop while it is on, so only Shop is tracked on
        // its own. After ignoreClasses, trackPage(shop) is expected to add nothing, which gives
        // three events: Shop, plain tracked by hand with tag Home and param 3, and the dialog.
        JSONArray events = sentEvents();
        assertEquals(3, events.length());
        assertEquals("{\"class\":\"" + Shop.class.getName() + "\",\"path\":\"\\/shop\",\"tab\":\"1\",\"title\":\"Shop\"}",
                events.getJSONObject(0).getString("params"));
        assertEquals("{\"class\":\"android.app.Activity\",\"title\":\"Home\",\"param\":3}", events.getJSONObject(1).getString("params"));
        assertEquals("rate", events.getJSONObject(2).getString("event"));
        assertTrue(seen.contains("named:dialog:rate"));
    }

    @Test
    public void viewsAreTrackedWithTheirInfo() throws Exception {
        api.addEventListener(this);
        api.addStatsListener(this);
        Button button = new Button(app);
        button.setId(7);
        api.setViewLabel(button, "buy");
        api.setTag(button, "Buy now");
        api.trackView(button);
        api.ignoreViews(TextView.class);
        api.trackView(new TextView(app));
        // The id is set to 7 so the view info is fixed. The ignored TextView adds no event, and
        // although onReport throws, the record callback and a stats count of 1 are still expected.
        assertEquals("{\"class\":\"android.widget.Button\",\"id\":7,\"title\":\"Buy now\",\"label\":\"buy\"}", api.getViewInfo(button).toString());
        assertEquals(1, sentEvents().length());
        assertTrue(seen.containsAll(Arrays.asList("detail:buy", "report:buy", "record:view:click")));
        assertEquals(1, api.getMonitor().getCount("stats"));
        api.setTrackedView(button);
        assertTrue(api.isViewTracked(button) && !api.isViewTracked(new Button(app)));
    }

    @Test
    public void deepLinkIsTrackedAndHandedOn() throws Exception {
        api.setCallback(payload -> seen.add(payload.value));
        api.handleDeepLink(Uri.parse("app://open?campaign=winter"));
        assertEquals(Collections.singletonList("app://open?campaign=winter"), seen);
        // The callback gets the raw link, and the event params hold the query parameters plus the
        // whole link.
        assertEquals("{\"campaign\":\"winter\",\"link\":\"app:\\/\\/open?campaign=winter\"}", sentEvents().getJSONObject(0).getString("params"));
    }

    @Test
    public void crashIsSavedAndHandedOn() throws Exception {
        // The default handler is replaced and restored in finally so later tests keep the
        // original.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> seen.add("previous"));
        try {
            api.setCrashCallback(null);
            // The default handler is fetched again after each setCrashCallback; with a null
            // callback only the previous handler is expected to run, and with one set, the
            // callback gets the first trace line before the previous handler.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            api.setCrashCallback(payload -> seen.add(payload.value.split("\n")[0]));
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
        assertEquals(Arrays.asList("previous", "java.lang.IllegalStateException: boom", "previous"), seen);
        instance();
        // Both crashes are expected to be saved and uploaded by the next instance.
        assertEquals(2, sent().getJSONArray("events").length());
    }

    @Test
    public void locationIsTracked() throws Exception {
        api.trackLocation(1.5f, 2.5f, "gps");
        assertEquals("{\"lat\":1.5,\"lng\":2.5,\"provider\":\"gps\"}", sentEvents().getJSONObject(0).getString("params"));
    }

    public void onEventDetail(String viewType, String viewLabel, String label, long key, long event, String data) {
        seen.add("detail:" + viewLabel);
    }

    public void onEvent(String label, JSONObject data) {
        seen.add("event:" + label);
    }

    public void onReport(boolean isDebug, String action, String category, String label, String param, String extra, String data) throws JSONException {
        seen.add("report:" + label);
        // Throws after recording so viewsAreTrackedWithTheirInfo can check that a failing listener
        // does not stop tracking.
        throw new JSONException("listener failed");
    }

    public void onJsonReport(boolean isDebug, JSONObject data) {
        seen.add("jsonReport:" + isDebug);
    }

    public void onEventRecord(String category, String event, String param) {
        seen.add("record:" + category + ":" + event);
    }

    public void onNamedEvent(String type, String name) {
        seen.add("named:" + type + ":" + name);
    }

    public void onJsonResult(boolean delivered, JSONObject result) {
        seen.add("result:" + delivered);
    }

    /**
     * The session callbacks' tags give the saved, failed and sent trace asserted in the retry and
     * session tests.
     */
    public void onEventSent(long ts, String event, JSONObject params) {
        seen.add("sent:" + event);
    }

    public void onEventFailed(long ts, String event) {
        seen.add("failed:" + event);
    }

    public void onEventSaved(long ts, String event, JSONObject params) {
        seen.add("saved:" + event);
    }

    /**
     * ResultCallback tags, matched by expect in the retry test.
     */
    public void onJson(JSONObject data) {
        seen.add("reply:" + data);
    }

    public void onError(String service, Throwable e) {
        seen.add("error:" + service);
    }

    public void start(AppLogApi instance) {
        seen.add("plugin");
    }
}
