/*
 * Holds the app id, which callers read and may replace after construction.
 */
package analytics;

/**
 * The app's config.
 */
public class AppConfig {

    private String appId;

    public AppConfig(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
