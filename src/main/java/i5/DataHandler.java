package i5;

import analytics.JsonCallback;

/**
 * Gets each request body before it is sent, and may change it in place.
 */
public interface DataHandler extends JsonCallback {
}
