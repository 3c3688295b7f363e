package analytics;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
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

import v5.NetworkClient;
import v5.ParamsFactory;
import v5.Plugin;
import v5.Reporter;

import r5.ResultCallback;
import i5.DataHandler;
import k5.DataCallback;
import l5.Settings;
import o5.Monitor;

/**
 * AppLog API interface
 */

public interface AppLogApi {

    /**
     * On the default instance, AppLogFacade makes sure initWithConfig or initWithActivity runs at
     * most once.
     */
    boolean isInitialized();

    boolean isReady();

    boolean isStarted();

    boolean isEnabled();

    /**
     * @param context LogContext
     */
    void setContext(Context context);

    void setApplicationContext(Context context);

    Context getContext();

    /**
     * Initialize API with config
     *
     * @param context context
     * @param config  application config
     */
    void initWithConfig(@NonNull Context context, @NonNull AppConfig config);

    /**
     * @param activity calling activity
     */
    void initWithActivity(@NonNull Context context, @NonNull AppConfig config, Activity activity);

    void startActivity();

    void start();

    String getRegion();

    String getLanguage();

    void setLanguage(String lang);

    AppConfig getConfig();

    String getDeviceModel();

    /**
     * Returns a DataHandler, while setHeaderProvider takes a HeaderProvider, so a getter result
     * cannot be passed back to the setter.
     */
    DataHandler getHeaderProvider();

    void setHeaderProvider(HeaderProvider provider);

    Map<String, String> getHeaderParams();

    ParamsFactory getParamsFactory();

    void setAutoTrack(boolean isAutoTrack);

    /**
     * @return String
     */
    String getChannel();

    void setChannel(String channel);

    void setBrand(String brand);

    /**
     * @param value AppKey
     */
    void setAppKey(String value);

    Monitor getMonitor();

    Reporter getReporter();

    NetworkClient getNetworkClient();

    Settings getSettings();

    void setExtraParams(HashMap<String, Object> params);

    void setCarrier(String carrier);

    boolean isAutoTrack();

    /**
     * @param page activity
     */
    void trackPage(Activity page);

    /**
     * @param activity activity
     */
    void trackActivity(Activity activity, JSONObject data);

    /**
     * @param dialog dialog
     * @param event  event title
     */
    void trackDialog(Dialog dialog, String event);

    /**
     * @param activity activity
     * @param param    value
     */
    void startActivityTrack(Activity activity, int param);

    /**
     * @param event name
     */
    void trackEvent(@NonNull String event);

    /**
     * @param event  name
     * @param params extended params
     */
    void logEvent(@NonNull String event, @Nullable JSONObject params);

    /**
     * @param event  name
     * @param params extended params
     */
    void sendEvent(@NonNull String event, @Nullable JSONObject params);

    /**
     * @param info Json data
     */
    void setDeviceInfo(JSONObject info);

    /**
     * @param title title
     */
    void setTag(Object item, String title);

    /**
     * @param key   key
     * @param value value
     */
    void setProperty(String key, Object value);

    /**
     * @param event  name
     * @param params extended params
     */
    void trackEventWithBundle(@NonNull String event, @Nullable Bundle params);

    /**
     * @param event      name
     * @param params     extend params
     * @param delayMills delay
     */
    void sendDelayed(@NonNull String event, @Nullable JSONObject params, int delayMills);

    /**
     * @param event      name
     * @param params     extend params
     * @param delayMills delay
     */
    void trackEventDelayed(@NonNull String event, @Nullable Bundle params, int delayMills);


    /**
     * @param param    param data
     * @param callback result callback
     */
    void sendWithCallback(JSONObject param, ResultCallback callback);

    void sendWithHeaders(Context context, Map<String, String> headers, boolean event, DeviceInfo info);

    void sendJson(JSONObject json);

    /**
     * @param name   name
     * @param params param
     */
    void sendWithParams(String name, JSONObject params);

    /**
     * @param event  event
     * @param params param
     */
    void sendRawEvent(Object event, JSONObject params);

    void flushCache();

    void clearCache();

    void flush();

    void sendWithRetry(JSONObject json, ResultCallback callback);

    void setReferrer(String referrer);

    /**
     * A boxed Long, so callers can pass null here, unlike a primitive long.
     */
    void setUid(Long uid);

    void setUserId(String userId);

    /**
     * @return String
     */
    String getUserUniqueId();

    /**
     * @param user custom user data
     */
    void setUserInfo(JSONObject user);

    void setUserObject(Object user);

    void setEventFilter(EventFilter filter);

    /**
     * @param advId oaid
     */
    void setOaid(String advId);

    @Deprecated
    String getOldDeviceId();

    String getDeviceId();

    String getInstallId();

    void setAccount(Account account);

    String getAppId();

    String getVersionCode();

    String getAppVersion();

    void startSession();

    String getAbTestKey();

    void setAbTestKey(String key);

    void setAbTestValue(String strategy, String snapshotKey);

    void setSessionTimeout(long timeout);

    void setDebugMode(boolean debug);

    boolean isDebugLogging();

    void setLogEnabled(boolean flag);

    String getSessionId();

    String getLastEventName();

    void setSource(String source);

    boolean isDebug();

    /**
     * defValue is the fallback string, and isCheckPermission is the third argument.
     */
    String getDeviceInfo(Context context, String defValue, boolean isCheckPermission, DeviceInfo info);

    /**
     * Callers must handle null even when they supply a non-null defValue.
     */
    @Nullable
    <T> T getValue(String key, T defValue);

    <T> T getValueAs(String key, T defValue, Class<T> type);

    /**
     * @param enabled true if you need it
     */
    void setEncryptEnabled(boolean enabled);

    boolean isEncryptEnabled();

    JsonCallback getEncryptor();

    void setCallback(@Nullable ActionCallback handler);

    @d_2
    void setCrashCallback(@Nullable ActionCallback callback);

    void addPlugin(Plugin plugin);

    /**
     * Adds a listener for custom events
     *
     * @param tracker listener
     */
    void addEventListener(EventTracker tracker);

    /**
     * Removes a listener for custom events
     *
     * @param tracker listener
     */
    void removeEventListener(EventTracker tracker);

    /**
     * Adds a listener for session
     *
     * @param listener listener
     */
    void addSessionListener(SessionListener listener);

    /**
     * Removes a listener for session
     *
     * @param listener listener
     */
    void removeSessionListener(SessionListener listener);

    /**
     * @param provider provider
     */
    void setParamsProvider(ParamsProvider provider);

    ParamsProvider getParamsProvider();

    void setParams(Map<String, String> params);

    /**
     * Adds a listener for JSON requests
     *
     * @param callback listener
     */
    void addJsonCallback(JsonCallback callback);

    /**
     * Adds a listener for stats
     *
     * @param listener listener
     */
    void addStatsListener(StatsListener listener);

    /**
     * Removes a listener for stats
     *
     * @param listener listener
     */
    void removeStatsListener(StatsListener listener);

    /**
     * Returns a DataCallback, the type that setDataCallback takes, not the DataHandler given to
     * setDataHandler.
     */
    DataCallback getDataHandler();

    void setRequestHandler(Reporter reporter);

    /**
     * AppLogFacade has no forwarder for this or getRetryCount. Reach them through getInstance().
     */
    void setRetryCount(int retryCount);

    int getRetryCount();

    void setDataHandler(DataHandler handler);

    void setDataCallback(DataCallback callback);

    void setCommonParams(JSONObject header);

    JSONObject getCommonParams();

    void setHeader(JSONObject header);

    /**
     * @param view view to track
     */
    void trackView(View view);

    void ignoreViews(Class<?>... classes);

    void ignoreClasses(Class<?>... classes);

    boolean isIgnoredClass(Class<?> cls);

    JSONObject getViewInfo(View view);

    void setTrackedView(View view);

    boolean isViewTracked(View view);

    void setViewExtras(View view, JSONObject extras);

    void setViewParams(View view, JSONObject params);

    void setViewLabel(View view, String label);

    void setViewTag(View view, String tag);

    void setViewName(View view, String name);

    /**
     * @return JSONObject
     */
    @Nullable
    JSONObject getRemoteConfig();

    void setEventExtras(JSONObject extras);

    void setAppContext(Context context);

    void setCustomProperty(String key, String value);

    void setCustomTag(String tag);

    void setPrivacyKeys(String[] keys);

    void setPrivacyMode(boolean enabled, String remark);

    boolean isPrivacyMode();

    /**
     * replace chooses whether hostList replaces the current hosts or is added to them.
     */
    void setHostList(List<String> hostList, boolean replace);

    /**
     * Declares checked reflection and JSON exceptions, so every caller must catch them or declare
     * them too.
     */
    void handleDeepLink(Uri uri) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException;

    /**
     * @param lat      纬度
     * @param lng      经度
     * @param provider 位置信息提供者
     */
    void trackLocation(float lat, float lng, String provider);

}
