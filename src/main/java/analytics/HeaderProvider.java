/*
 * Supplies a string-to-string map built from the given DeviceInfo.
 */
package analytics;

import java.util.HashMap;

public interface HeaderProvider {

    HashMap<String, String> getHeaders(DeviceInfo info);

}
