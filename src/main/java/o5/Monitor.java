/*
 * Counts errors per service name and keeps the most recent Throwable; every method synchronizes on
 * the instance so threads see consistent values.
 */
package o5;

import analytics.ErrorCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts errors per service and keeps the last one.
 */
public class Monitor implements ErrorCallback {

    private final Map<String, Integer> counts = new HashMap<>();
    private Throwable lastError;

    @Override
    public synchronized void onError(String service, Throwable e) {
        // merge starts an unseen service at 1, else adds 1: two calls give 2.
        counts.merge(service, 1, Integer::sum);
        lastError = e;
    }

    public synchronized int getCount(String service) {
        return counts.getOrDefault(service, 0);
    }

    public synchronized Throwable getLastError() {
        return lastError;
    }
}
