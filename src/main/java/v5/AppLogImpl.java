/*
 * Collects analytics events and header fields and posts them as JSON to a list of hosts. Tracking
 * calls funnel into record(), which filters, adds extras, renews the session after a timeout and
 * appends to an in-memory queue that flushCache persists and initWithConfig restores. flush() and
 * the direct sends run on a single-thread executor, where send() strips private keys, shows the
 * body to handlers and listeners, may encrypt a copy and tries each host through the reporter.
 * initWithConfig must run first to set up ids, prefs and remote config, and flush sends only after
 * start() with a host set.
 */
package v5;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings.Secure;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import analytics.ActionCallback;
import analytics.AppConfig;
import analytics.AppLogApi;
import analytics.DeviceInfo;
import analytics.EventFilter;
import analytics.EventTracker;
import analytics.HeaderProvider;
import analytics.IdProvider;
import analytics.JsonCallback;
import analytics.PageInfo;
import analytics.ParamsProvider;
import analytics.SessionListener;
import analytics.StatsListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import i5.DataHandler;
import k5.DataCallback;
import l5.Settings;
import o5.Monitor;
import r5.ResultCallback;

/**
 * Records events in a queue and uploads them as JSON to the hosts, on one background thread.
 */
public class AppLogImpl implements AppLogApi {

    /**
     * Log tag shared by log() debug lines and the privacy-mode info line.
     */
    private static final String TAG = "AppLog";

    /**
     * Pending events: record() appends on the caller's thread while upload() snapshots and removes
     * on the uploader thread, so a copy-on-write list is used, whose iterators do not throw on
     * concurrent change.
     */
    private final List<JSONObject> queue = new CopyOnWriteArrayList<>();
    /**
     * Tried in list order on every round in send(); while empty, isEnabled is false so flush does
     * nothing, and direct sends fail with the no-host error.
     */
    private final List<String> hosts = new CopyOnWriteArrayList<>();
    /**
     * The listener lists are copy-on-write, so adding or removing during a forEach callback or
     * from another thread does not disturb the iteration in progress.
     */
    private final List<EventTracker> eventTrackers = new CopyOnWriteArrayList<>();
    private final List<SessionListener> sessionListeners = new CopyOnWriteArrayList<>();
    private final List<StatsListener> statsListeners = new CopyOnWriteArrayList<>();
    private final List<JsonCallback> jsonCallbacks = new CopyOnWriteArrayList<>();
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    /**
     * Matched by exact class in isIgnoredClass, so a subclass of an ignored class is still
     * tracked.
     */
    private final Set<Class<?>> ignoredClasses = new HashSet<>();
    // Keyed weakly, so that no page, dialog or view is kept alive here
    private final Map<Object, String> titles = new WeakHashMap<>();
    /**
     * Per-view label, tag, name, extras and params from the setView methods, merged into
     * getViewInfo.
     */
    private final Map<View, JSONObject> viewData = new WeakHashMap<>();
    /**
     * Weak set: a view drops out once garbage collected; only setTrackedView and isViewTracked use
     * it.
     */
    private final Set<View> trackedViews = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
    /**
     * One thread, so uploads and direct sends run one at a time in submission order.
     */
    private final ExecutorService uploader = Executors.newSingleThreadExecutor();
    /**
     * Used by sendDelayed, so delayed events are recorded on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // The header fields that the setters put
    private final JSONObject fields = new JSONObject();
    /**
     * Default reporter; getNetworkClient still returns it after setRequestHandler has swapped the
     * reporter.
     */
    private final NetworkClient networkClient = new NetworkClient();
    /**
     * Supplies the base layer of every header built by header().
     */
    private final ParamsFactory paramsFactory = new ParamsFactory(this);
    private final Monitor monitor = new Monitor();

    /**
     * Posts once per host attempt in send(); replaceable through setRequestHandler.
     */
    private Reporter reporter = networkClient;
    private Context context;
    private AppConfig config;
    private Settings settings;
    /**
     * Null until initWithConfig; holds device_id, install_id and the event cache, which is why
     * flushCache and clearCache check it.
     */
    private SharedPreferences prefs;
    private Activity initActivity;
    /**
     * Volatile so a write on one thread is seen by readers on others.
     */
    private volatile boolean initialized;
    private volatile boolean started;
    private boolean autoTrack;
    /**
     * When true, record() flushes after every event, and stats listeners get the flag in
     * onJsonReport and onReport.
     */
    private boolean debug;
    private boolean logEnabled;
    private boolean encryptEnabled;
    /**
     * When true, send() strips privacyKeys from a copy of each request body.
     */
    private boolean privacyMode;
    /**
     * Keeps the default uncaught-exception handler installed at most once; later setCrashCallback
     * calls only swap crashCallback.
     */
    private boolean crashHandlerSet;
    private String[] privacyKeys = new String[0];
    private String deviceId;
    private String installId;
    private String sessionId;
    private String lastEventName;
    private String abTestKey;
    /**
     * 0 until the first event, which is why record() skips the timeout check then.
     */
    private long lastEventTime;
    /**
     * Gap in milliseconds after which the next event opens a new session; default 30 minutes,
     * 1,800,000 ms.
     */
    private long sessionTimeout = 30 * 60 * 1000L;
    /**
     * Extra rounds over all hosts, used only by sendWithRetry; the default 3 gives 4 rounds.
     */
    private int retryCount = 3;
    private JSONObject commonParams;
    /**
     * Merged into every event after the filter has run, so the filter does not see these keys and
     * they overwrite event params of the same name.
     */
    private JSONObject eventExtras;
    /**
     * HTTP headers for every request; send() copies it before adding provider and per-call
     * headers.
     */
    private Map<String, String> params = new HashMap<>();
    private HeaderProvider headerProvider;
    private ParamsProvider paramsProvider;
    private EventFilter eventFilter;
    private DataHandler dataHandler;
    private DataCallback dataCallback;
    private ActionCallback callback;
    private ActionCallback crashCallback;

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public boolean isReady() {
        // deviceId is assigned only in initWithConfig, so this turns true once init has run.
        return deviceId != null;
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public boolean isEnabled() {
        // Gates flush() only; direct sends through sendAsync do not check it.
        return started && !hosts.isEmpty();
    }

    @Override
    public void setContext(Context context) {
        // Keeps the context as given, unlike setApplicationContext; getOldDeviceId and packageInfo
        // read this field.
        this.context = context;
    }

    @Override
    public void setApplicationContext(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void setAppContext(Context context) {
        setApplicationContext(context);
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void initWithConfig(Context context, AppConfig config) {
        // The application context is kept, so an Activity passed here is not retained and the
        // Application check below can succeed.
        this.context = context.getApplicationContext();
        this.config = config;
        settings = new Settings(this.context);
        // Must come before storedId, which reads and writes this file.
        prefs = this.context.getSharedPreferences("applog", Context.MODE_PRIVATE);
        // Each id comes from prefs or, on first run, a fresh random UUID that is saved, so both
        // stay fixed across launches while app data is kept.
        deviceId = storedId("device_id");
        installId = storedId("install_id");
        try {
            // Restores events saved by flushCache ahead of any new ones; a missing cache parses as
            // an empty array.
            JSONArray cached = new JSONArray(prefs.getString("cache", "[]"));
            for (int i = 0; i < cached.length(); i++) {
                queue.add(cached.getJSONObject(i));
            }
        } catch (JSONException e) {
            // A corrupt cache goes to the monitor; entries parsed before the bad one stay queued.
            monitor.onError("cache", e);
        }
        // Removed whether or not parsing worked, so the same events are not restored again on the
        // next init.
        prefs.edit().remove("cache").apply();
        // Lifecycle callbacks need the Application; PageTracker records only while autoTrack is
        // on.
        if (this.context instanceof Application) {
            ((Application) this.context).registerActivityLifecycleCallbacks(new PageTracker());
        }
        // Set last, so isInitialized turns true only after ids, cache and callbacks are in place.
        initialized = true;
    }

    @Override
    public void initWithActivity(Context context, AppConfig config, Activity activity) {
        // Stored before init so startActivity can record this activity as the first page.
        initActivity = activity;
        initWithConfig(context, config);
    }

    @Override
    public void start() {
        // Set before plugins start and before flush, which needs it to send anything.
        started = true;
        // Every start opens a new session id, and each call to start() starts every plugin again.
        startSession();
        plugins.forEach(plugin -> plugin.start(this));
        // Sends events restored from the cache or recorded before start, when a host is set.
        flush();
    }

    @Override
    public void startActivity() {
        start();
        if (initActivity != null) {
            trackPage(initActivity);
        }
    }

    @Override
    public AppConfig getConfig() {
        return config;
    }

    @Override
    public String getAppId() {
        // Null when no config was given, e.g. before init.
        return config == null ? null : config.getAppId();
    }

    @Override
    public void trackEvent(String event) {
        // These tracking entry points all go through record() with the event category.
        record("event", event, null);
    }

    @Override
    public void logEvent(String event, JSONObject params) {
        record("event", event, params);
    }

    @Override
    public void trackEventWithBundle(String event, Bundle params) {
        // A null Bundle becomes empty params.
        record("event", event, toJson(params));
    }

    @Override
    public void sendEvent(String event, JSONObject params) {
        // Records and flushes at once; while not started or with no hosts the event just stays
        // queued.
        record("event", event, params);
        flush();
    }

    @Override
    public void sendRawEvent(Object event, JSONObject params) {
        // A null event object gives the name "null".
        record("event", String.valueOf(event), params);
    }

    @Override
    public void sendDelayed(String event, JSONObject params, int delayMills) {
        // Runs on the main thread after delayMills ms; timestamp and session are those current
        // when it runs, not when it was scheduled.
        mainHandler.postDelayed(() -> record("event", event, params), delayMills);
    }

    @Override
    public void trackEventDelayed(String event, Bundle params, int delayMills) {
        // The Bundle is converted at call time, not when the delay ends.
        sendDelayed(event, toJson(params), delayMills);
    }

    @Override
    public void trackLocation(float lat, float lng, String provider) {
        record("event", "location", json("lat", lat, "lng", lng, "provider", provider));
    }

    @Override
    public void handleDeepLink(Uri uri) {
        // Every query parameter becomes a param; getQueryParameter gives the first value of a
        // repeated name, and a parameter named link is then overwritten by the full URI.
        JSONObject query = new JSONObject();
        for (String name : uri.getQueryParameterNames()) {
            put(query, name, uri.getQueryParameter(name));
        }
        put(query, "link", uri.toString());
        record("event", "deep_link", query);
        // The callback gets the full URI even when the filter dropped the event.
        if (callback != null) {
            callback.onAction(new ActionCallback.Payload(uri.toString()));
        }
    }

    @Override
    public void setCallback(ActionCallback handler) {
        callback = handler;
    }

    @Override
    public void setCrashCallback(ActionCallback callback) {
        crashCallback = callback;
        if (crashHandlerSet) {
            return;
        }
        crashHandlerSet = true;
        // Captured so the earlier or system handler still runs after this one, keeping normal
        // crash handling.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            // Records the crash, then writes the whole queue synchronously to prefs, since the
            // process may die before any upload; the next initWithConfig restores it.
            record("event", "crash", json("message", String.valueOf(error)));
            flushCache();
            if (crashCallback != null) {
                // The callback gets the full stack trace text, not just the message stored in the
                // event.
                crashCallback.onAction(new ActionCallback.Payload(Log.getStackTraceString(error)));
            }
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        });
    }

    @Override
    public void setEventFilter(EventFilter filter) {
        eventFilter = filter;
    }

    @Override
    public void setEventExtras(JSONObject extras) {
        eventExtras = extras;
    }

    @Override
    public String getLastEventName() {
        return lastEventName;
    }

    /**
     * The one path that every tracked event takes.
     */
    private void record(String category, String event, JSONObject params) {
        // Top-level keys are copied into a new object, so the filter, extras and listeners do not
        // add keys to the caller's JSONObject.
        JSONObject p = new JSONObject();
        merge(p, params);
        // Returning false drops the event before any session change, queueing or listener call.
        if (eventFilter != null && !eventFilter.isKept(event, p)) {
            log("filtered " + event);
            return;
        }
        merge(p, eventExtras);
        long ts = System.currentTimeMillis();
        // && binds tighter than ||: a new session when none exists, or when the gap exceeds
        // sessionTimeout; e.g. last event at 1,000,000 ms and now 2,900,000 ms gives 1,900,000 >
        // 1,800,000, so a new session.
        if (sessionId == null || lastEventTime > 0 && ts - lastEventTime > sessionTimeout) {
            startSession();
        }
        lastEventTime = ts;
        lastEventName = event;
        // Built after the session check so the event carries the current sessionId.
        queue.add(event(event, p, ts));
        log("recorded " + event);
        // Listeners run on the caller's thread after queueing and get the same params object that
        // sits in the queue.
        eventTrackers.forEach(tracker -> tracker.onEvent(event, p));
        statsListeners.forEach(listener -> listener.onEventRecord(category, event, p.toString()));
        sessionListeners.forEach(listener -> listener.onEventSaved(ts, event, p));
        if (debug) {
            flush();
        }
    }

    @Override
    public void setHostList(List<String> hostList, boolean replace) {
        // replace=false appends, so a host given twice is kept and tried twice per round.
        if (replace) {
            hosts.clear();
        }
        hosts.addAll(hostList);
    }

    @Override
    public void flush() {
        // The header is built now on the caller's thread, while the events are taken later on the
        // uploader thread.
        if (isEnabled() && !queue.isEmpty()) {
            upload(header(null), true, null);
        }
    }

    @Override
    public void flushCache() {
        if (prefs != null) {
            // commit writes synchronously, which the crash handler relies on; the in-memory queue
            // is left as it is.
            prefs.edit().putString("cache", new JSONArray(queue).toString()).commit();
        }
    }

    @Override
    public void clearCache() {
        queue.clear();
        if (prefs != null) {
            prefs.edit().remove("cache").apply();
        }
    }

    @Override
    public void sendJson(JSONObject json) {
        // Sends the JSON as given, without header or queue, over one round of hosts.
        sendAsync(json, 1, null);
    }

    @Override
    public void sendWithParams(String name, JSONObject params) {
        JSONObject p = new JSONObject();
        merge(p, params);
        // A one-event request with the current header; the event is not queued, so nothing is kept
        // if no host answers.
        sendAsync(json("header", header(null), "events", new JSONArray().put(event(name, p, System.currentTimeMillis()))), 1, null);
    }

    @Override
    public void sendWithCallback(JSONObject param, ResultCallback callback) {
        sendAsync(param, 1, callback);
    }

    @Override
    public void sendWithRetry(JSONObject json, ResultCallback callback) {
        // 1 + retryCount rounds; e.g. 3 retries and 2 hosts allow up to 8 posts.
        sendAsync(json, 1 + retryCount, callback);
    }

    @Override
    public void sendWithHeaders(Context context, Map<String, String> headers, boolean event, DeviceInfo info) {
        // Uploads the queue when event is true, with info's ids in the header and the given
        // headers added last.
        upload(header(info), event, headers);
    }

    @Override
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    @Override
    public int getRetryCount() {
        return retryCount;
    }

    @Override
    public Reporter getReporter() {
        return reporter;
    }

    @Override
    public void setRequestHandler(Reporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public NetworkClient getNetworkClient() {
        return networkClient;
    }

    private void sendAsync(JSONObject body, int tries, ResultCallback callback) {
        // Runs on the uploader thread; no header is added to the body.
        uploader.execute(() -> send(body, null, tries, callback));
    }

    /**
     * Sends a request of the header and, when withQueue is set, the queued events; sent events leave
     * the queue.
     */
    private void upload(JSONObject header, boolean withQueue, Map<String, String> headers) {
        uploader.execute(() -> {
            // Snapshot taken on the uploader thread, so events recorded before the task runs are
            // included and later ones wait for the next upload.
            List<JSONObject> events = withQueue ? new ArrayList<>(queue) : Collections.<JSONObject>emptyList();
            boolean sent = send(json("header", header, "events", new JSONArray(events)), headers, 1, null) != null;
            if (sent) {
                // Only the snapshot leaves the queue; JSONObject does not override equals, so
                // removal matches these very objects and events queued meanwhile stay.
                queue.removeAll(events);
            }
            // On failure the events stay queued and each listener hears onEventFailed once per
            // event.
            for (JSONObject event : events) {
                for (SessionListener listener : sessionListeners) {
                    if (sent) {
                        listener.onEventSent(event.optLong("ts"), event.optString("event"), event.optJSONObject("params"));
                    } else {
                        listener.onEventFailed(event.optLong("ts"), event.optString("event"));
                    }
                }
            }
        });
    }

    /**
     * The one path that every request takes; returns the reply, or null when no host answered.
     */
    private JSONObject send(JSONObject request, Map<String, String> extraHeaders, int tries, ResultCallback callback) {
        // Stripping works on a copy so queued events and the caller's JSON keep their keys.
        JSONObject body = privacyMode ? copy(request) : request;
        if (privacyMode) {
            strip(body);
        }
        // The data handler may change the body in place; the callbacks, listeners and post below
        // see its changes.
        if (dataHandler != null) {
            dataHandler.onJson(body);
        }
        jsonCallbacks.forEach(jsonCallback -> jsonCallback.onJson(body));
        statsListeners.forEach(listener -> listener.onJsonReport(debug, body));
        JSONObject out = body;
        // Encryption works on another copy, so the callbacks and listeners here, and onJsonResult
        // on failure, see plaintext.
        if (encryptEnabled) {
            out = copy(body);
            getEncryptor().onJson(out);
        }
        // Later putAll wins: per-call headers override the provider's, which override those from
        // setParams.
        Map<String, String> headers = new HashMap<>(params);
        if (headerProvider != null) {
            headers.putAll(headerProvider.getHeaders(new DeviceInfo(deviceId, installId)));
        }
        if (extraHeaders != null) {
            headers.putAll(extraHeaders);
        }
        String host = null;
        // Reported when hosts is empty or tries is 0, since the loop then posts nothing.
        Exception error = new IOException("no host to send to");
        // Hosts are tried in order within each round with no pause, and the first reply ends it;
        // e.g. tries 2 with hosts A and B posts A, B, A, B at most.
        for (int i = 0; i < tries; i++) {
            for (String h : hosts) {
                try {
                    JSONObject reply = reporter.post(h, out, headers);
                    onReply(reply, callback);
                    return reply;
                } catch (IOException | JSONException e) {
                    // Each failure is logged and counted per host; the last failure's host and
                    // error are what the callback finally gets.
                    log("failed " + h + ": " + e);
                    monitor.onError(h, e);
                    host = h;
                    error = e;
                }
            }
        }
        statsListeners.forEach(listener -> listener.onJsonResult(false, body));
        if (callback != null) {
            callback.onError(host, error);
        }
        return null;
    }

    private void onReply(JSONObject reply, ResultCallback callback) {
        log("reply " + reply);
        statsListeners.forEach(listener -> listener.onJsonResult(true, reply));
        // A reply carrying a config object replaces the stored remote config that getRemoteConfig
        // and getValue read.
        JSONObject remote = reply.optJSONObject("config");
        if (remote != null) {
            if (settings != null) {
                settings.setValue(remote.toString());
            }
            if (dataCallback != null) {
                dataCallback.onJson(remote);
            }
        }
        if (callback != null) {
            callback.onJson(reply);
        }
    }

    /**
     * ParamsFactory's params, the setters' fields, the common params, then the ParamsProvider's.
     */
    private JSONObject header(IdProvider ids) {
        // Later merges overwrite same-named keys, so the ParamsProvider beats common params, which
        // beat setter fields, which beat the factory's params.
        JSONObject header = new JSONObject(paramsFactory.getParams());
        merge(header, fields);
        merge(header, commonParams);
        if (paramsProvider != null) {
            merge(header, new JSONObject(paramsProvider.getParams()));
        }
        // Given ids override any device_id or install_id from the layers above.
        if (ids != null) {
            put(header, "device_id", ids.getIdentifier());
            put(header, "install_id", ids.getToken());
        }
        // Returned as a copy so later setter calls do not alter a header already handed to an
        // upload.
        return copy(header);
    }

    @Override
    public void setParams(Map<String, String> params) {
        // Copied so later changes to the caller's map do not leak in; getHeaderParams returns this
        // copy itself.
        this.params = new HashMap<>(params);
    }

    @Override
    public Map<String, String> getHeaderParams() {
        return params;
    }

    @Override
    public void setHeaderProvider(HeaderProvider provider) {
        headerProvider = provider;
    }

    @Override
    public String getChannel() {
        // Null when no channel was set.
        return fields.optString("channel", null);
    }

    @Override
    public void setChannel(String channel) {
        put(fields, "channel", channel);
    }

    @Override
    public void setBrand(String brand) {
        put(fields, "brand", brand);
    }

    @Override
    public void setAppKey(String value) {
        put(fields, "app_key", value);
    }

    @Override
    public void setCarrier(String carrier) {
        put(fields, "carrier", carrier);
    }

    @Override
    public String getLanguage() {
        // Falls back to the device locale's language when none was set.
        return fields.optString("language", Locale.getDefault().getLanguage());
    }

    @Override
    public void setLanguage(String lang) {
        put(fields, "language", lang);
    }

    @Override
    public String getRegion() {
        // The device locale's country; no setter affects it.
        return Locale.getDefault().getCountry();
    }

    @Override
    public void setSource(String source) {
        put(fields, "source", source);
    }

    @Override
    public void setReferrer(String referrer) {
        put(fields, "referrer", referrer);
    }

    @Override
    public void setCustomTag(String tag) {
        put(fields, "custom_tag", tag);
    }

    @Override
    public void setCustomProperty(String key, String value) {
        // Stored in a nested custom object, created on first use.
        put(child(fields, "custom"), key, value);
    }

    @Override
    public void setProperty(String key, Object value) {
        // wrap converts maps, collections and arrays to their JSON forms before storing.
        put(fields, key, JSONObject.wrap(value));
    }

    @Override
    public void setHeader(JSONObject header) {
        // Top-level keys of header overwrite same-named fields; other fields are kept.
        merge(fields, header);
    }

    @Override
    public void setExtraParams(HashMap<String, Object> params) {
        merge(fields, new JSONObject(params));
    }

    @Override
    public void setDeviceInfo(JSONObject info) {
        merge(fields, info);
    }

    @Override
    public void setCommonParams(JSONObject header) {
        // Kept by reference, so later changes to the caller's object show up in the next header.
        commonParams = header;
    }

    @Override
    public JSONObject getCommonParams() {
        return commonParams;
    }

    @Override
    public void setParamsProvider(ParamsProvider provider) {
        paramsProvider = provider;
    }

    @Override
    public ParamsProvider getParamsProvider() {
        return paramsProvider;
    }

    @Override
    public ParamsFactory getParamsFactory() {
        return paramsFactory;
    }

    @Override
    public void setUserId(String userId) {
        put(fields, "user_unique_id", userId);
    }

    @Override
    public String getUserUniqueId() {
        return fields.optString("user_unique_id", null);
    }

    @Override
    public void setUid(Long uid) {
        // A null uid removes the key, as put does for any null value.
        put(fields, "uid", uid);
    }

    @Override
    public void setUserInfo(JSONObject user) {
        put(fields, "user_info", user);
    }

    @Override
    public void setUserObject(Object user) {
        put(fields, "user", JSONObject.wrap(user));
    }

    @Override
    public void setAccount(Account account) {
        // Only the account name is stored.
        put(fields, "account", account.name);
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public String getInstallId() {
        return installId;
    }

    @Override
    @Deprecated
    public String getOldDeviceId() {
        // Needs a context set first; reads the Android ID from secure settings.
        return Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
    }

    @Override
    public void setOaid(String advId) {
        put(fields, "oaid", advId);
    }

    @Override
    public String getDeviceModel() {
        return Build.MODEL;
    }

    @Override
    public String getAppVersion() {
        PackageInfo info = packageInfo();
        return info == null ? null : info.versionName;
    }

    @Override
    public String getVersionCode() {
        PackageInfo info = packageInfo();
        return info == null ? null : String.valueOf(info.versionCode);
    }

    @Override
    public String getDeviceInfo(Context context, String defValue, boolean isCheckPermission, DeviceInfo info) {
        // The identifier is info's device id when info is given, else this instance's.
        String id = (info != null ? info : new DeviceInfo(deviceId, installId)).getIdentifier();
        // Falls back to defValue when the id is empty or, with isCheckPermission, when
        // READ_PHONE_STATE is not granted to the caller or this app.
        if (TextUtils.isEmpty(id) || isCheckPermission
                && context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return defValue;
        }
        return id;
    }

    /**
     * Null when the package manager does not know this package.
     */
    private PackageInfo packageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private String storedId(String key) {
        String id = prefs.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(key, id).apply();
        }
        return id;
    }

    @Override
    public void startSession() {
        // Only replaces the id; lastEventTime is kept, so the timeout still counts from the last
        // event.
        sessionId = UUID.randomUUID().toString();
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public void setSessionTimeout(long timeout) {
        // Takes effect at the next record(); 0 makes every event more than 1 ms after the previous
        // one open a new session.
        sessionTimeout = timeout;
    }

    @Override
    public void addSessionListener(SessionListener listener) {
        sessionListeners.add(listener);
    }

    @Override
    public void removeSessionListener(SessionListener listener) {
        sessionListeners.remove(listener);
    }

    @Override
    public void addEventListener(EventTracker tracker) {
        eventTrackers.add(tracker);
    }

    @Override
    public void removeEventListener(EventTracker tracker) {
        eventTrackers.remove(tracker);
    }

    @Override
    public void addStatsListener(StatsListener listener) {
        statsListeners.add(listener);
    }

    @Override
    public void removeStatsListener(StatsListener listener) {
        statsListeners.remove(listener);
    }

    @Override
    public void addJsonCallback(JsonCallback callback) {
        jsonCallbacks.add(callback);
    }

    @Override
    public void setDataHandler(DataHandler handler) {
        dataHandler = handler;
    }

    @Override
    public void setDataCallback(DataCallback callback) {
        dataCallback = callback;
    }

    @Override
    public DataHandler getHeaderProvider() {
        return dataHandler;
    }

    @Override
    public DataCallback getDataHandler() {
        return dataCallback;
    }

    @Override
    public Settings getSettings() {
        return settings;
    }

    @Override
    public JSONObject getRemoteConfig() {
        // Parsed anew on each call; null before init, before any config was stored, or when the
        // text does not parse.
        String text = settings == null ? null : settings.getValue();
        try {
            return text == null ? null : new JSONObject(text);
        } catch (JSONException e) {
            monitor.onError("settings", e);
            return null;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getValue(String key, T defValue) {
        JSONObject remote = getRemoteConfig();
        // has() is true for a key mapped to JSON null, which returns null rather than defValue.
        if (remote == null || !remote.has(key)) {
            return defValue;
        }
        Object value = remote.opt(key);
        // The cast is unchecked, so a wrong T fails only where the caller uses the value;
        // getValueAs checks the type instead.
        return value == JSONObject.NULL ? null : (T) value;
    }

    @Override
    public <T> T getValueAs(String key, T defValue, Class<T> type) {
        Object value = getValue(key, defValue);
        // E.g. a string value read with Integer.class gives defValue, as does a missing key.
        return type.isInstance(value) ? type.cast(value) : defValue;
    }

    @Override
    public String getAbTestKey() {
        return abTestKey;
    }

    @Override
    public void setAbTestKey(String key) {
        abTestKey = key;
    }

    @Override
    public void setAbTestValue(String strategy, String snapshotKey) {
        // Stored in a nested ab_test object, created on first use.
        put(child(fields, "ab_test"), strategy, snapshotKey);
    }

    @Override
    public void setPrivacyKeys(String[] keys) {
        // Kept by reference and applied at send time; keys are matched exactly.
        privacyKeys = keys;
    }

    @Override
    public void setPrivacyMode(boolean enabled, String remark) {
        privacyMode = enabled;
        // Logged with the remark even while debug logging is off.
        Log.i(TAG, "privacy mode " + enabled + ": " + remark);
    }

    @Override
    public boolean isPrivacyMode() {
        return privacyMode;
    }

    /**
     * Removes the privacy keys from every object in o.
     */
    private void strip(Object o) {
        // Recurses through arrays and objects of any depth; other values are left alone.
        if (o instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) o).length(); i++) {
                strip(((JSONArray) o).opt(i));
            }
        } else if (o instanceof JSONObject) {
            // Keys are removed before descending, so stripped subtrees are not visited.
            for (String key : privacyKeys) {
                ((JSONObject) o).remove(key);
            }
            for (Iterator<String> keys = ((JSONObject) o).keys(); keys.hasNext(); ) {
                strip(((JSONObject) o).opt(keys.next()));
            }
        }
    }

    @Override
    public void setEncryptEnabled(boolean enabled) {
        encryptEnabled = enabled;
    }

    @Override
    public boolean isEncryptEnabled() {
        return encryptEnabled;
    }

    /**
     * Replaces a body in place by {"encrypted": Base64(IV + AES/CBC)}, the key being the SHA-256 of
     * the app key, else of the app id.
     */
    @Override
    public JsonCallback getEncryptor() {
        return body -> {
            try {
                // The app_key header field is used when set, else the app id; its SHA-256 digest
                // gives a 32-byte AES-256 key.
                String key = fields.optString("app_key", getAppId());
                // No IV is passed, so the cipher picks a random one on each call, which is why it
                // is written ahead of the ciphertext.
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8")), "AES"));
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                data.write(cipher.getIV());
                // The whole body text, UTF-8 encoded and PKCS5 padded.
                data.write(cipher.doFinal(body.toString().getBytes("UTF-8")));
                // Clears the body in place so the passed object ends up holding only the encrypted
                // field.
                for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                    keys.next();
                    keys.remove();
                }
                body.put("encrypted", Base64.encodeToString(data.toByteArray(), Base64.NO_WRAP));
            } catch (GeneralSecurityException | IOException | JSONException e) {
                // Errors are counted under encrypt, and the body is then sent as it stands.
                monitor.onError("encrypt", e);
            }
        };
    }

    @Override
    public void setDebugMode(boolean debug) {
        this.debug = debug;
    }

    @Override
    public boolean isDebug() {
        return debug;
    }

    @Override
    public void setLogEnabled(boolean flag) {
        logEnabled = flag;
    }

    @Override
    public boolean isDebugLogging() {
        return logEnabled;
    }

    @Override
    public Monitor getMonitor() {
        return monitor;
    }

    private void log(String message) {
        // Only debug lines go through here; the privacy-mode line logs regardless.
        if (logEnabled) {
            Log.d(TAG, message);
        }
    }

    @Override
    public void addPlugin(Plugin plugin) {
        // A plugin added after start() is started at once; one added before is started by start().
        plugins.add(plugin);
        if (started) {
            plugin.start(this);
        }
    }

    @Override
    public void setAutoTrack(boolean isAutoTrack) {
        autoTrack = isAutoTrack;
    }

    @Override
    public boolean isAutoTrack() {
        return autoTrack;
    }

    @Override
    public void trackPage(Activity page) {
        trackPage(page, null);
    }

    @Override
    public void trackActivity(Activity activity, JSONObject data) {
        trackPage(activity, data);
    }

    @Override
    public void startActivityTrack(Activity activity, int param) {
        trackPage(activity, json("param", param));
    }

    @Override
    public void trackDialog(Dialog dialog, String event) {
        // Exact-class match, as for pages and views.
        if (isIgnoredClass(dialog.getClass())) {
            return;
        }
        // Title comes from setTag; none leaves the key out.
        record("dialog", event, json("class", dialog.getClass().getName(), "title", titles.get(dialog)));
        statsListeners.forEach(listener -> listener.onNamedEvent("dialog", event));
    }

    @Override
    public void setTag(Object item, String title) {
        // Weak keys: the title goes away with its object; pages, dialogs and views read titles
        // from here.
        titles.put(item, title);
    }

    @Override
    public void ignoreClasses(Class<?>... classes) {
        Collections.addAll(ignoredClasses, classes);
    }

    @Override
    public boolean isIgnoredClass(Class<?> cls) {
        return ignoredClasses.contains(cls);
    }

    private void trackPage(Activity activity, JSONObject data) {
        if (isIgnoredClass(activity.getClass())) {
            return;
        }
        String name = activity.getClass().getName();
        JSONObject page = json("class", name);
        // String.valueOf turns a null title into "null".
        String title = String.valueOf(activity.getTitle());
        // A PageInfo activity supplies its own path, title and extras; its title replaces the
        // activity title.
        if (activity instanceof PageInfo) {
            PageInfo info = (PageInfo) activity;
            put(page, "path", info.path());
            title = info.title();
            merge(page, info.getExtras());
        }
        // A title set with setTag wins over both, even a null one, which leaves the key out.
        put(page, "title", titles.containsKey(activity) ? titles.get(activity) : title);
        // data is merged last, so it overrides class, path, title and extras.
        merge(page, data);
        record("page", "page", page);
        statsListeners.forEach(listener -> listener.onNamedEvent("page", name));
    }

    private class PageTracker implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityResumed(Activity activity) {
            // Resume fires on each return to an activity, so a page event is recorded each time it
            // comes to the front.
            if (autoTrack) {
                trackPage(activity);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    @Override
    public void trackView(View view) {
        if (isIgnoredClass(view.getClass())) {
            return;
        }
        // Class, id, setTag title and the setView values.
        JSONObject info = getViewInfo(view);
        record("view", "click", info);
        String viewType = info.optString("class");
        String label = info.optString("label");
        // lastEventTime is the click's timestamp if record() kept it, else the previous event's.
        eventTrackers.forEach(tracker -> tracker.onEventDetail(viewType, label, info.optString("tag", null), view.getId(), lastEventTime, info.toString()));
        for (StatsListener listener : statsListeners) {
            // Each listener is called in its own try, so a JSONException from one does not stop
            // the rest.
            try {
                listener.onReport(debug, "click", viewType, label, info.optString("name", null), null, info.toString());
            } catch (JSONException e) {
                monitor.onError("stats", e);
            }
        }
    }

    @Override
    public void ignoreViews(Class<?>... classes) {
        ignoreClasses(classes);
    }

    @Override
    public JSONObject getViewInfo(View view) {
        // A null title leaves the key out; setView values merged after it can override class, id
        // or title.
        JSONObject info = json("class", view.getClass().getName(), "id", view.getId(), "title", titles.get(view));
        merge(info, viewData.get(view));
        return info;
    }

    @Override
    public void setTrackedView(View view) {
        trackedViews.add(view);
    }

    @Override
    public boolean isViewTracked(View view) {
        return trackedViews.contains(view);
    }

    @Override
    public void setViewExtras(View view, JSONObject extras) {
        setViewValue(view, "extras", extras);
    }

    @Override
    public void setViewParams(View view, JSONObject params) {
        setViewValue(view, "params", params);
    }

    @Override
    public void setViewLabel(View view, String label) {
        setViewValue(view, "label", label);
    }

    @Override
    public void setViewTag(View view, String tag) {
        setViewValue(view, "tag", tag);
    }

    @Override
    public void setViewName(View view, String name) {
        setViewValue(view, "name", name);
    }

    private void setViewValue(View view, String key, Object value) {
        // The per-view object is created on first use.
        JSONObject data = viewData.get(view);
        if (data == null) {
            viewData.put(view, data = new JSONObject());
        }
        put(data, key, value);
    }

    private JSONObject event(String name, JSONObject params, long ts) {
        // session_id is whatever is current when built; null before any session, which leaves the
        // key out.
        return json("event", name, "params", params, "ts", ts, "session_id", sessionId);
    }

    private JSONObject json(Object... pairs) {
        JSONObject o = new JSONObject();
        // Takes key, value pairs in turn and needs an even count; a null value leaves its key out.
        for (int i = 0; i < pairs.length; i += 2) {
            put(o, (String) pairs[i], pairs[i + 1]);
        }
        return o;
    }

    private void put(JSONObject o, String key, Object value) {
        try {
            // Android's JSONObject.put rejects NaN and infinite numbers, e.g. a NaN latitude from
            // trackLocation; such failures are counted under json instead of thrown.
            o.put(key, value);
        } catch (JSONException e) {
            monitor.onError("json", e);
        }
    }

    private void merge(JSONObject to, JSONObject from) {
        if (from != null) {
            // Shallow: nested objects and arrays are shared between both objects, not copied.
            for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
                String key = keys.next();
                put(to, key, from.opt(key));
            }
        }
    }

    private JSONObject child(JSONObject o, String key) {
        // A value under key that is not an object is replaced by a new empty object.
        JSONObject child = o.optJSONObject(key);
        if (child == null) {
            put(o, key, child = new JSONObject());
        }
        return child;
    }

    private static JSONObject copy(JSONObject o) {
        try {
            // Deep copy through the text form, so no nested object is shared with the original.
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            // Wrapped as unchecked so callers need no catch.
            throw new IllegalStateException(e);
        }
    }

    private JSONObject toJson(Bundle bundle) {
        JSONObject o = new JSONObject();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                // Each value goes through wrap, so lists and arrays become JSON arrays.
                put(o, key, JSONObject.wrap(bundle.get(key)));
            }
        }
        return o;
    }
}
