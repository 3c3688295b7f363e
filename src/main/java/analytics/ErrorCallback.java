/*
 * Callback that receives a service name string and a Throwable.
 */
package analytics;

public interface ErrorCallback {
    void onError(String service, Throwable e);
}
