/*
 * Exposes the analytics API as static methods backed by one AppLogImpl that is built when the
 * class loads and kept in a final field, so every caller in the process shares it. Setup goes
 * through initWithConfig or initWithActivity. Each holds the class lock, lets only the first call
 * through, gives an empty app id a default and then hands the config to the instance. Every other
 * method forwards its arguments to that instance and returns its result unchanged, without
 * consulting the initialized flag, so calls made before setup reach the instance as they are.
 */
package analytics;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import e.d_2;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import v5.AppLogImpl;
import v5.Reporter;
import v5.Utils;

import i5.DataHandler;
import k5.DataCallback;
import l5.Settings;
import o5.Monitor;
import r5.ResultCallback;

/**
 * Static entry point that forwards every call to one default {@link AppLogApi} instance.
 */
public final class AppLogFacade {

    /**
     * Guard shared by both init methods. It is volatile so that a write made under the lock is
     * visible to threads that read it without taking the lock. Within this class it only ever goes
     * from false to true and is never reset.
     */
    public static volatile boolean initialized = false;

    /**
     * Built once during class initialization, which the JVM runs a single time, so creating it
     * needs no extra locking. Being final, it can't be swapped for another implementation later.
     */
    public static final AppLogApi instance = createInstance();

    /**
     * Returns a fresh AppLogImpl on each call. Only the instance field above is wired to the
     * static methods here, so an object obtained by calling this directly is not the one they
     * forward to.
     */
    public static AppLogApi createInstance() {
        return new AppLogImpl();
    }

    /**
     * Gives direct access to the object the static methods forward to. Interface methods with no
     * static wrapper in this class, such as setUid, setRetryCount or isPrivacyMode, are reachable
     * only through it.
     */
    public static AppLogApi getInstance() {
        return instance;
    }

    /**
     * Checks if API is initialized
     *
     * @return true if initialized
     */
    public static boolean isInitializedFlag() {
        // Asks the instance instead of reading the initialized field, so the two are tracked
        // separately. The field turns true before the instance's own init runs, so the two need
        // not agree.
        return instance.isInitialized();
    }

    /**
     * Checks if API is started
     * See {@link #start()}
     *
     * @return true if started
     */
    public static boolean isStarted() {
        return instance.isStarted();
    }

    /**
     * Initializes the default instance once; later calls only warn and return.
     * An empty app id is replaced by "applog_stats".
     *
     * @param context context
     * @param config  app config
     */
    public static void initWithConfig(@NonNull Context context, @NonNull AppConfig config) {
        // Locking on the class makes the flag check and the flag write one step, so two threads
        // calling at once can't both get past the check. initWithActivity takes the same lock.
        synchronized (AppLogFacade.class) {
            // When the helper returns true for the current flag, the method leaves at once, so a
            // second call touches neither the config nor the instance.
            if (Utils.warnIfInitialized(initialized, "Default AppLog is initialized, please create another instance by `AppLog.newInstance()`")) {
                return;
            }
            // Set before the instance is initialized. If that call throws, the flag stays true and
            // every later init attempt through this class still returns early.
            initialized = true;
            // TextUtils.isEmpty is true for both null and a zero-length id, so null or "" becomes
            // "applog_stats" while an id like "1234" is kept. The change is made on the caller's
            // own config object.
            if (TextUtils.isEmpty(config.getAppId())) {
                config.setAppId("applog_stats");
            }
            // Runs while the lock is still held, so a concurrent init call waits until this one
            // finishes before it sees the flag.
            instance.initWithConfig(context, config);
        }
    }

    /**
     * Same as {@link #initWithConfig(Context, AppConfig)}, additionally passing the calling activity.
     *
     * @param activity call activity
     */
    public static void initWithActivity(@NonNull Context context, @NonNull AppConfig config, Activity activity) {
        // Uses the same lock and flag as initWithConfig, so whichever of the two runs first wins
        // and the other only warns. The warning text differs only in the alternative it suggests.
        synchronized (AppLogFacade.class) {
            if (Utils.warnIfInitialized(initialized, "Default AppLog is initialized, please create another instance by `new AppLogInstance()`")) {
                return;
            }
            initialized = true;
            if (TextUtils.isEmpty(config.getAppId())) {
                config.setAppId("applog_stats");
            }
            // The activity is passed on untouched. Only context and config are marked non-null, so
            // this method puts no constraint on activity.
            instance.initWithActivity(context, config, activity);
        }
    }

    public static void startActivityTrack(Activity activity, int param) {
        instance.startActivityTrack(activity, param);
    }

    /**
     * @param data open link
     */
    public static void handleDeepLink(Uri data) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException {
        // The five checked exceptions declared by the interface pass straight through. Callers
        // must handle them even though this method adds no logic.
        instance.handleDeepLink(data);
    }

    public static void startActivity() {
        instance.startActivity();
    }

    /**
     * Like every forwarding method here, this does not check the initialized field. Whether
     * calling start before init is accepted is left to the instance.
     */
    public static void start() {
        instance.start();
    }

    public static void setContext(Context context) {
        instance.setContext(context);
    }

    /**
     * @param enabled true if you need it
     */
    public static void setEncryptEnabled(boolean enabled) {
        instance.setEncryptEnabled(enabled);
    }

    public static boolean isEncryptEnabled() {
        return instance.isEncryptEnabled();
    }

    /**
     * Adds a listener for stats
     *
     * @param listener listener
     */
    public static void addStatsListener(StatsListener listener) {
        instance.addStatsListener(listener);
    }

    /**
     * Removes a listener for stats
     *
     * @param listener listener
     */
    public static void removeStatsListener(StatsListener listener) {
        instance.removeStatsListener(listener);
    }

    /**
     * @param filter event filter
     */
    public static void setEventFilter(EventFilter filter) {
        instance.setEventFilter(filter);
    }

    public static void setCallback(@Nullable ActionCallback handler) {
        instance.setCallback(handler);
    }

    @d_2
    public static void setCrashCallback(@Nullable ActionCallback callback) {
        instance.setCrashCallback(callback);
    }

    /**
     * Adds a listener for custom events
     *
     * @param tracker listener
     */
    public static void addEventListener(EventTracker tracker) {
        instance.addEventListener(tracker);
    }

    /**
     * Removes a listener for custom events
     *
     * @param tracker listener
     */
    public static void removeEventListener(EventTracker tracker) {
        instance.removeEventListener(tracker);
    }

    /**
     * Adds a listener for session
     *
     * @param listener listener
     */
    public static void addSessionListener(SessionListener listener) {
        instance.addSessionListener(listener);
    }

    /**
     * Removes a listener for session
     *
     * @param listener listener
     */
    public static void removeSessionListener(SessionListener listener) {
        instance.removeSessionListener(listener);
    }

    /**
     * @param provider provider
     */
    public static void setParamsProvider(ParamsProvider provider) {
        instance.setParamsProvider(provider);
    }

    public static ParamsProvider getParamsProvider() {
        return instance.getParamsProvider();
    }

    public static Map<String, String> getParams() {
        // Reads getHeaderParams on the instance. This getter and setParams below call differently
        // named interface methods, so whether a value set there is read back here depends on the
        // instance.
        return instance.getHeaderParams();
    }

    public static void setParams(Map<String, String> params) {
        instance.setParams(params);
    }

    /**
     * Adds a listener for JSON requests
     *
     * @param callback listener
     */
    public static void addJsonCallback(JsonCallback callback) {
        instance.addJsonCallback(callback);
    }

    public static void setRequestHandler(Reporter handler) {
        instance.setRequestHandler(handler);
    }

    public static void setDataCallback(DataCallback callback) {
        instance.setDataCallback(callback);
    }

    public static void setDataHandler(DataHandler handler) {
        instance.setDataHandler(handler);
    }

    public static void setAutoTrack(boolean enabled) {
        instance.setAutoTrack(enabled);
    }

    public static boolean isAutoTrack() {
        return instance.isAutoTrack();
    }

    public static void trackActivity(Activity activity, JSONObject param) {
        instance.trackActivity(activity, param);
    }

    /**
     * @param page activity
     */
    public static void trackPage(Activity page) {
        instance.trackPage(page);
    }

    public static void trackDialog(Dialog dialog, String name) {
        instance.trackDialog(dialog, name);
    }

    /**
     * @param view view to track
     */
    public static void trackView(View view) {
        instance.trackView(view);
    }

    public static void ignoreViews(Class<?>... cls) {
        // The varargs array is forwarded as a single array, so a call with no arguments passes an
        // empty array, not null.
        instance.ignoreViews(cls);
    }

    public static boolean isIgnoredClass(Class<?> cls) {
        return instance.isIgnoredClass(cls);
    }

    /**
     * @param view view
     * @return JSONObject
     */
    public static JSONObject getViewInfo(View view) {
        return instance.getViewInfo(view);
    }

    public static void setTrackedView(View view) {
        instance.setTrackedView(view);
    }

    public static boolean isViewTracked(View view) {
        return instance.isViewTracked(view);
    }

    public static void setViewExtras(View view, JSONObject param) {
        instance.setViewExtras(view, param);
    }

    public static void setViewParams(View view, JSONObject param) {
        instance.setViewParams(view, param);
    }

    public static void setViewLabel(View view, String label) {
        instance.setViewLabel(view, label);
    }

    public static void setViewTag(View view, String tag) {
        instance.setViewTag(view, tag);
    }

    public static void setViewName(View view, String name) {
        instance.setViewName(view, name);
    }

    /**
     * @return JSONObject
     */
    @Nullable
    public static JSONObject getRemoteConfig() {
        // Marked nullable, so callers must check for null before reading keys from the result.
        return instance.getRemoteConfig();
    }

    public static void flush() {
        instance.flush();
    }

    public static void flushCache() {
        instance.flushCache();
    }

    public static void clearCache() {
        instance.clearCache();
    }

    public static void sendWithRetry(JSONObject param, ResultCallback callback) {
        instance.sendWithRetry(param, callback);
    }

    public static void sendWithCallback(JSONObject json, ResultCallback callback) {
        instance.sendWithCallback(json, callback);
    }

    public static void sendWithHeaders(Context context, Map<String, String> headers, boolean event, DeviceInfo deviceInfo) {
        instance.sendWithHeaders(context, headers, event, deviceInfo);
    }

    public static void sendJson(JSONObject json) {
        instance.sendJson(json);
    }


    public static void sendWithParams(String name, JSONObject param) {
        instance.sendWithParams(name, param);
    }


    public static void sendRawEvent(Object event, JSONObject params) {
        instance.sendRawEvent(event, params);
    }

    /**
     * @param lat      纬度
     * @param lng      经度
     * @param provider 位置信息提供者
     */
    public static void trackLocation(float lat, float lng, String provider) {
        // Latitude and longitude arrive as float, which keeps about seven significant digits. Near
        // 116 degrees the spacing between adjacent floats is about 0.0000076, so finer precision
        // is lost before the instance sees the values.
        instance.trackLocation(lat, lng, provider);
    }

    /**
     * @return String
     */
    public static String getChannel() {
        return instance.getChannel();
    }

    public static void setChannel(String channel) {
        instance.setChannel(channel);
    }

    public static void setBrand(String brand) {
        instance.setBrand(brand);
    }

    /**
     * @param key   key
     * @param value value
     */
    public static void setProperty(String key, Object value) {
        instance.setProperty(key, value);
    }

    /**
     * @param id unique id
     */
    public static void setUserId(String id) {
        instance.setUserId(id);
    }

    public static void setUserObject(Object user) {
        instance.setUserObject(user);
    }

    /**
     * @param account user account
     */
    public static void setAccount(Account account) {
        instance.setAccount(account);
    }

    /**
     * @param user custom user data
     */
    public static void setUserInfo(JSONObject user) {
        instance.setUserInfo(user);
    }

    /**
     * @param title title
     */
    public static void setTag(Object item, String title) {
        instance.setTag(item, title);
    }

    /**
     * @param value AppKey
     */
    public static void setAppKey(String value) {
        instance.setAppKey(value);
    }

    /**
     * @param referrer refer tag
     */
    public static void setReferrer(String referrer) {
        instance.setReferrer(referrer);
    }

    public static void ignoreClasses(Class<?>... cls) {
        // Forwards to ignoreClasses, an interface method separate from ignoreViews. A call with no
        // arguments likewise passes an empty array.
        instance.ignoreClasses(cls);
    }

    /**
     * @return String
     */
    @Deprecated
    public static String getOldDeviceId() {
        // Marked deprecated here as it is on the interface, but a call still reaches the instance.
        return instance.getOldDeviceId();
    }

    /**
     * @param value oaid
     */
    public static void setOaid(String value) {
        instance.setOaid(value);
    }

    public static void startSession() {
        instance.startSession();
    }

    public static void setSessionTimeout(long timeout) {
        instance.setSessionTimeout(timeout);
    }

    public static void setPrivacyMode(boolean enabled, String remark) {
        // No static getter for this mode exists in this class; read it back through
        // getInstance().isPrivacyMode().
        instance.setPrivacyMode(enabled, remark);
    }

    /**
     * Checks if API is enabled
     *
     * @return true if enabled
     */
    public static boolean isEnabled() {
        return instance.isEnabled();
    }

    public static AppConfig getConfig() {
        return instance.getConfig();
    }

    public static String getSessionId() {
        return instance.getSessionId();
    }

    public static Context getContext() {
        return instance.getContext();
    }


    public static String getInstallId() {
        return instance.getInstallId();
    }

    public static Monitor getMonitor() {
        return instance.getMonitor();
    }

    public static String getAbTestKey() {
        return instance.getAbTestKey();
    }

    public static void setAbTestKey(String key) {
        instance.setAbTestKey(key);
    }

    public static Settings getSettings() {
        return instance.getSettings();
    }

    public static void setExtraParams(HashMap<String, Object> map) {
        instance.setExtraParams(map);
    }

    public static boolean isReady() {
        return instance.isReady();
    }

    /**
     * Returns the application id
     *
     * @return app id
     */
    public static String getAppId() {
        return instance.getAppId();
    }

    /**
     * @param json info
     */
    public static void setHeader(JSONObject json) {
        instance.setHeader(json);
    }

    /**
     * @return app version
     */
    public static String getAppVersion() {
        return instance.getAppVersion();
    }

    /**
     * @return String
     */
    public static String getDeviceId() {
        return instance.getDeviceId();
    }


    /**
     * @return String
     */
    public static String getUserUniqueId() {
        return instance.getUserUniqueId();
    }

    public static void setHostList(List<String> hostList, boolean replace) {
        instance.setHostList(hostList, replace);
    }

    public static Reporter getReporter() {
        return instance.getReporter();
    }

    public static String getDeviceModel() {
        return instance.getDeviceModel();
    }

    public static String getRegion() {
        return instance.getRegion();
    }

    /**
     * T is inferred from defValue at the call site. The result is marked nullable, so callers must
     * handle null whatever default they pass.
     */
    @Nullable
    public static <T> T getValue(String key, T defValue) {
        return instance.getValue(key, defValue);
    }

    /**
     * Takes the target class as well, so the type can be stated explicitly when defValue is null
     * and inference has nothing to work from.
     */
    public static <T> T getValueAs(String key, T defValue, Class<T> type) {
        return instance.getValueAs(key, defValue, type);
    }

    /**
     * isDebug and isDebugLogging below forward to two separate interface methods, just as
     * setDebugMode and setLogEnabled do.
     */
    public static boolean isDebug() {
        return instance.isDebug();
    }

    public static boolean isDebugLogging() {
        return instance.isDebugLogging();
    }

    public static void setDebugMode(boolean enabled) {
        instance.setDebugMode(enabled);
    }

    public static void setCarrier(String carrier) {
        instance.setCarrier(carrier);
    }

    public static void setHeaderProvider(HeaderProvider provider) {
        instance.setHeaderProvider(provider);
    }

    public static void setAppContext(Context context) {
        instance.setAppContext(context);
    }

    public static String getVersionCode() {
        return instance.getVersionCode();
    }

    public static String getLastEventName() {
        return instance.getLastEventName();
    }

    public static void setCommonParams(JSONObject commonParams) {
        instance.setCommonParams(commonParams);
    }

    public static JSONObject getCommonParams() {
        return instance.getCommonParams();
    }

    public static void setEventExtras(JSONObject eventExtras) {
        instance.setEventExtras(eventExtras);
    }

    public static void setAbTestValue(String strategy, String snapshotKey) {
        instance.setAbTestValue(strategy, snapshotKey);
    }

    public static void setCustomProperty(String key, String value) {
        instance.setCustomProperty(key, value);
    }

    public static void setCustomTag(String tag) {
        instance.setCustomTag(tag);
    }

    public static void setLanguage(String lang) {
        instance.setLanguage(lang);
    }

    public static void setSource(String source) {
        instance.setSource(source);
    }

    public static void setLogEnabled(boolean flag) {
        instance.setLogEnabled(flag);
    }

    /**
     * Tracks the event
     *
     * @param event name
     */
    public static void trackEvent(@NonNull String event) {
        instance.trackEvent(event);
    }

    /**
     * @param event  name
     * @param params extended params
     */
    public static void logEvent(@NonNull String event, @Nullable JSONObject params) {
        instance.logEvent(event, params);
    }

    /**
     * @param event  name
     * @param params extended params
     */
    public static void sendEvent(@NonNull String event, @Nullable JSONObject params) {
        instance.sendEvent(event, params);
    }

    /**
     * @param event  name
     * @param params extended params
     */
    public static void trackEventWithBundle(@NonNull String event, @Nullable Bundle params) {
        instance.trackEventWithBundle(event, params);
    }

    /**
     * @param event      type
     * @param params     extended params
     * @param delayMills delay
     */
    public static void sendDelayed(@NonNull String event, @Nullable JSONObject params, int delayMills) {
        // The delay is an int, so the largest value it can carry is 2147483647. Nothing is checked
        // here, so a negative value reaches the instance unchanged.
        instance.sendDelayed(event, params, delayMills);
    }

    /**
     * @param event      type
     * @param params     extended params
     * @param delayMills delay
     */
    public static void trackEventDelayed(@NonNull String event, @Nullable Bundle params, int delayMills) {
        instance.trackEventDelayed(event, params, delayMills);
    }

    /**
     * @param info Json data
     */
    public static void setDeviceInfo(JSONObject info) {
        instance.setDeviceInfo(info);
    }

    public static String getDeviceInfo(Context context, String defValue, boolean isCheckPermission, DeviceInfo info) {
        // Returns whatever the instance produces. How defValue and isCheckPermission are applied
        // is decided there, not in this class.
        return instance.getDeviceInfo(context, defValue, isCheckPermission, info);
    }

    public static JsonCallback getEncryptor() {
        // Returns a JsonCallback, the same type that addJsonCallback accepts.
        return instance.getEncryptor();
    }

}
