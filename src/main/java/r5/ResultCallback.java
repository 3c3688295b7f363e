package r5;

import analytics.ErrorCallback;
import analytics.JsonCallback;

/**
 * Gets the reply of a request, or the host and error when none came.
 */
public interface ResultCallback extends JsonCallback, ErrorCallback {
}
