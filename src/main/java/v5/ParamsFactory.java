/*
 * Builds the header field map from the AppLogApi instance given to the constructor, plus the OS
 * release from Build.VERSION. Every getParams call reads the values afresh into a new HashMap, so
 * changes on the instance show in the next call.
 */
package v5;

import android.os.Build;

import analytics.AppLogApi;
import analytics.ParamsProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * The built-in header fields, read from the instance.
 */
public class ParamsFactory implements ParamsProvider {

    private final AppLogApi api;

    public ParamsFactory(AppLogApi api) {
        this.api = api;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("app_id", api.getAppId());
        params.put("device_id", api.getDeviceId());
        params.put("install_id", api.getInstallId());
        params.put("device_model", api.getDeviceModel());
        params.put("os_version", Build.VERSION.RELEASE);
        params.put("app_version", api.getAppVersion());
        params.put("version_code", api.getVersionCode());
        params.put("language", api.getLanguage());
        params.put("region", api.getRegion());
        return params;
    }
}
