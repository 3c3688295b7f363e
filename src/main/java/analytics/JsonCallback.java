/*
 * Callback that is handed one JSONObject on each call to onJson.
 */
package analytics;

import org.json.JSONObject;

public interface JsonCallback {

    void onJson(JSONObject data);
}
