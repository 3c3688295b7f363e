package k5;

import analytics.JsonCallback;

/**
 * Gets each new remote config.
 */
public interface DataCallback extends JsonCallback {
}
