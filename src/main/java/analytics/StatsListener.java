/*
 * Listener that receives reports as strings or JSON, event records, named events and JSON results.
 * Only the string report may throw JSONException.
 */
package analytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统计事件监听器
 */
public interface StatsListener {

    void onReport(boolean isDebug, String action, String category, String label, String param, String extra, String data) throws JSONException;

    void onJsonReport(boolean isDebug, JSONObject data);

    void onEventRecord(String category, String event, String param);

    void onNamedEvent(String type, String name);

    void onJsonResult(boolean delivered, JSONObject result);
}
