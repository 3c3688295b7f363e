/*
 * Listener for sent, failed and saved events, each given a timestamp and a name.
 */
package analytics;

import org.json.JSONObject;

public interface SessionListener {

    void onEventSent(long ts, String event, JSONObject params);

    void onEventFailed(long ts, String event);

    void onEventSaved(long ts, String event, JSONObject params);
}
