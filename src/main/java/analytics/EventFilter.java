package analytics;

import org.json.JSONObject;

public interface EventFilter {

    /**
     * @return false to drop the event
     */
    boolean isKept(String event, JSONObject params);
}
