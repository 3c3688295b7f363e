/*
 * Supplies a string-to-string map of parameters each time it is called.
 */
package analytics;

import java.util.Map;

public interface ParamsProvider {

    Map<String, String> getParams();
}
