package v5;

import analytics.AppLogApi;

public interface Plugin {

    /**
     * Called with the instance when it starts, or at once when added after that.
     */
    void start(AppLogApi instance);
}
