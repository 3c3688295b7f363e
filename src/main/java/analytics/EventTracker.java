/*
 * Listener notified either with view labels, two long values and a string, or with a label plus
 * optional JSON.
 */
package analytics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * 事件跟踪器
 */
public interface EventTracker {

    void onEventDetail(@NonNull String viewType, @NonNull String viewLabel, String label, long key, long event, String data);

    void onEvent(@NonNull String label, @Nullable JSONObject data);

}
